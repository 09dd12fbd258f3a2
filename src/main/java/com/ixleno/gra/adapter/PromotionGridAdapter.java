/*
 * Builds a grid of promotion cells from grid_promotion and reuses them through ViewHolder tags.
 * bindInfo sets the image, name, value, type and an optional banner. When App.me reports a login,
 * it also shows a favourite button whose state is read from App.me.objCache under a "FavList_" key
 * if one exists, and from the promotion otherwise. Taps on the cell and on the favourite button
 * reach GridEvent as Bundles carrying an "action" key. A cell tap by a logged-in user also sends a
 * "Deals_tap_deal" tracking event before the navigation event.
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

import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.event.GridEvent;
import com.ixleno.gra.model.Promotion;
import com.ixleno.gra.util.AppImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class PromotionGridAdapter extends BaseAdapter {
    ArrayList<Promotion> data = new ArrayList<Promotion>();
    LayoutInflater inflater;
    Context context;
    GridEvent gridEvent;

    public PromotionGridAdapter(Context c, GridEvent gridEvent) {
        this.context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.gridEvent = gridEvent;
    }

    public void setData(ArrayList<Promotion> a) {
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
            v = inflater.inflate(R.layout.grid_promotion, null);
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

    public void bindInfo(final ViewHolder holder, View mainView, final int position, final Promotion obj) {
        AppImageLoader.loadImg(obj.ImagePath, holder.img);

        holder.txt_desc.setText(obj.PromoName);

        holder.txt_value.setText(obj.value());
        holder.txt_type.setText(obj.type());

        // The text is set only when a banner exists. Visibility is set on every bind, so a
        // recycled cell hides a stale banner.
        if (obj.Banner != null)
            holder.txt_expired.setText(obj.Banner);
        holder.txt_expired.setVisibility(obj.Banner == null ? View.GONE : View.VISIBLE);

        if (App.me.isLogined()) {
            holder.btn_fav.setVisibility(View.VISIBLE);
            // a cached favourite state overrides the one delivered with the promotion
            if (App.me.objCache.containsKey("FavList_" + App.me.formatInteger(obj.ID))) {
                // The cached value goes through toString and parseBoolean, so anything other than
                // a case-insensitive "true" counts as not favourite. This branch passes obj.ID as
                // it is, the other branch passes formatInteger(obj.ID), and setFavBtn applies
                // formatInteger again before sending.
                setFavBtn(holder.btn_fav, Boolean.parseBoolean(App.me.objCache.get("FavList_" + App.me.formatInteger(obj.ID)).toString()), obj.ID, position);
            } else {
                setFavBtn(holder.btn_fav, obj.IsFavorite, App.me.formatInteger(obj.ID), position);
            }
        } else
            holder.btn_fav.setVisibility(View.GONE);

        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("action", "goPromotionDetail");
                bundle.putString("targetId", App.me.formatInteger(obj.ID));

                if (App.me.isLogined()) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("childid", App.me.formatInteger(obj.ID));
                    map.put("dealname", obj.PromoName);
                    // Both filter values fall back to empty strings, so the tracking map always
                    // has all four keys.
                    map.put("dealcurrency", App.me.currentFilter.selectedCurrency != null ? App.me.currentFilter.selectedCurrency.get("CurrencyCode").toString() : "");
                    map.put("dealcategory", App.me.currentFilter.selectedCategory != null ? App.me.currentFilter.selectedCategory.name() : "");
                    App.me.trackEvent("Deals_tap_deal", map);
                }

                // Navigation is sent whether or not the user is logged in, and only the tracking
                // call depends on the login.
                gridEvent.onClick(v, position, bundle);
            }
        });
    }

    public void setFavBtn(ImageView btn, final Boolean IsFavorite, final String ID, final int position) {
        try {
            // If a null Boolean arrives, unboxing throws inside this try block, and the button
            // keeps its previous image and listener.
            if (IsFavorite)
                btn.setImageResource(R.drawable.btn_fav_on);
            else
                btn.setImageResource(R.drawable.btn_fav_off);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "fav");
                    // The request is the opposite of the state shown: a button drawn on sends
                    // isFav "no", and one drawn off sends "yes". The state is captured at bind
                    // time, so a second tap before the next bind sends the same request again.
                    if (IsFavorite)
                        bundle.putString("isFav", "no");
                    else
                        bundle.putString("isFav", "yes");
                    bundle.putString("targetId", App.me.formatInteger(ID));
                    gridEvent.onClick(v, position, bundle);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ViewHolder initViewHolder(View mainView) {
        ViewHolder vh = new ViewHolder();
        vh.txt_label = mainView.findViewById(R.id.txt_label);
        vh.img = mainView.findViewById(R.id.img);
        vh.btn_fav = mainView.findViewById(R.id.btn_fav);
        vh.txt_desc = mainView.findViewById(R.id.txt_desc);
        vh.txt_value = mainView.findViewById(R.id.txt_value);
        vh.txt_type = mainView.findViewById(R.id.txt_type);
        vh.txt_expired = mainView.findViewById(R.id.txt_expired);
        return vh;
    }

    public class ViewHolder {
        ImageView img, btn_fav;
        TextView txt_label, txt_desc, txt_value, txt_type, txt_expired;
    }
}
