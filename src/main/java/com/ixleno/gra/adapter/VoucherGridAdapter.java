/*
 * Builds a grid of voucher cells from grid_voucher and reuses them through ViewHolder tags.
 * bindInfo sets the image, name, formatted points, currency and a three-line reference block. It
 * then uses the status string to choose between an optional banner and a locale-specific stamp
 * image. Tapping a cell serializes the whole voucher with Gson and sends it to GridEvent in a
 * "goVoucherDetail" bundle.
 */
package com.ixleno.gra.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.event.GridEvent;
import com.ixleno.gra.model.Voucher;
import com.ixleno.gra.util.AppImageLoader;
import com.ixleno.gra.util.UtilLang;

import java.util.ArrayList;
import java.util.Locale;

public class VoucherGridAdapter extends BaseAdapter {
    /**
     * Empty until setData, which keeps the caller's list reference, so getCount returns 0 before
     * the first call.
     */
    ArrayList<Voucher> data = new ArrayList<Voucher>();
    LayoutInflater inflater;
    Context context;
    GridEvent gridEvent;

    public VoucherGridAdapter(Context c, GridEvent gridEvent) {
        this.context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.gridEvent = gridEvent;
    }

    public void setData(ArrayList<Voucher> a) {
        this.data = a;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = null;
        ViewHolder holder;
        if (convertView != null)
            v = convertView;

        if (v == null) {
            v = inflater.inflate(R.layout.grid_voucher, null);
            holder = initViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        try {
            bindInfo(holder, v, position, data.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    public void bindInfo(final ViewHolder holder, View mainView, final int position, final Voucher obj) {
        // Clears a recycled cell's image before loadImg is asked for the new one, so the previous
        // voucher's picture is not left in place.
        holder.img.setImageDrawable(null);

        AppImageLoader.loadImg(obj.PromotionImagePath, holder.img);

        holder.txt_desc.setText(obj.PromotionName);

        holder.txt_value.setText(App.me.formatPoint(obj.Points));
        holder.txt_type.setText(obj.Currency);


        // Builds three label-and-value lines, each ending in a newline, so the text ends with a
        // trailing line break. A null RedemptionCode shows as "null" through string concatenation.
        String refStr = context.getResources().getString(R.string.TXT_PROMO_Valid_From) + ": " + obj.duration() + "\n" + context.getResources().getString(R.string.TXT_VOUCHER_Redemption_Code) + ": " + obj.RedemptionCode + "\n" + context.getResources().getString(R.string.TXT_VOUCHER_Item_Name) + ": " + obj.getItemName() + "\n";
        Common.d("refStr" + refStr);
        holder.txt_ref.setText(refStr);

        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString("action", "goVoucherDetail");
                // Sends the full voucher as JSON under "target", unlike the "targetId" key the
                // other adapters use, so the receiver gets the fields as they were at bind time.
                bundle.putString("target", new Gson().toJson(obj));
                gridEvent.onClick(v, position, bundle);
            }
        });

        // Only the text is updated here, and the status checks below decide whether the banner is
        // visible.
        if (obj.Banner != null)
            holder.txt_expired.setText(obj.Banner);
        // A null Status reads as "". A status outside these four hides both the banner and the
        // stamp, as a new cell does, so the cell keeps nothing of its previous bind.
        if (obj.status().equals("Active")) {
            holder.txt_expired.setVisibility(obj.Banner == null ? View.GONE : View.VISIBLE);
            holder.img_icon.setVisibility(View.GONE);
        } else if (obj.status().equals("Consumed")) {
            holder.txt_expired.setVisibility(View.GONE);
            holder.img_icon.setVisibility(View.VISIBLE);
            // Locale.equals matches only a locale equal to Locale.ENGLISH, with no country or
            // variant. For example, a current language of en_US would pick the _chs image, and the
            // same rule applies to the two stamps below.
            holder.img_icon.setImageResource(UtilLang.getCurLang().equals(Locale.ENGLISH) ? R.drawable.chop_used : R.drawable.chop_used_chs);
        } else if (obj.status().equals("Expired")) {
            holder.txt_expired.setVisibility(View.GONE);
            holder.img_icon.setVisibility(View.VISIBLE);
            holder.img_icon.setImageResource(UtilLang.getCurLang().equals(Locale.ENGLISH) ? R.drawable.chop_expired : R.drawable.chop_expired_chs);
        } else if (obj.status().equals("Voided")) {
            holder.txt_expired.setVisibility(View.GONE);
            holder.img_icon.setVisibility(View.VISIBLE);
            holder.img_icon.setImageResource(UtilLang.getCurLang().equals(Locale.ENGLISH) ? R.drawable.chop_voided : R.drawable.chop_voided_chs);
        } else {
            holder.txt_expired.setVisibility(View.GONE);
            holder.img_icon.setVisibility(View.GONE);
        }


    }

    public ViewHolder initViewHolder(View mainView) {
        ViewHolder vh = new ViewHolder();
        vh.txt_label = mainView.findViewById(R.id.txt_label);
        vh.img = mainView.findViewById(R.id.img);
        vh.txt_desc = mainView.findViewById(R.id.txt_desc);
        vh.txt_value = mainView.findViewById(R.id.txt_value);
        vh.txt_type = mainView.findViewById(R.id.txt_type);
        vh.txt_expired = mainView.findViewById(R.id.txt_expired);
        vh.txt_ref = mainView.findViewById(R.id.txt_ref);
        // img_icon holds the status stamp that bindInfo shows for consumed, expired and voided
        // vouchers.
        vh.img_icon = mainView.findViewById(R.id.img_icon);
        return vh;
    }

    public class ViewHolder {
        ImageView img, img_icon;
        TextView txt_label, txt_desc, txt_value, txt_type, txt_expired, txt_ref;
    }
}
