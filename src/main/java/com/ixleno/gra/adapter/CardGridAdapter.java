/*
 * Builds a grid of card cells from a list of Card objects. Each cell inflates grid_grc once and
 * keeps its child views in a ViewHolder stored as the view's tag. getView reuses a recycled view
 * when it is given one, then bindInfo fills the text and image and picks the pending layout or the
 * points layout. The relink button calls back into the owning CardGridFragment with the cell's
 * position. setData replaces the list and asks the grid to redraw.
 */
package com.ixleno.gra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixleno.gra.R;
import com.ixleno.gra.fragment.CardGridFragment;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.util.AppImageLoader;

import java.util.ArrayList;

public class CardGridAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount returns 0 until setData is called. setData stores the caller's
     * list itself, not a copy, and must not receive null because getCount reads its size.
     */
    ArrayList<Card> data = new ArrayList<Card>();
    LayoutInflater inflater;
    Context context;
    CardGridFragment fragment;

    public CardGridAdapter(CardGridFragment aFragment) {
        this.fragment = aFragment;
        // The activity context is captured once here and is used for every string lookup in
        // bindInfo.
        this.context = aFragment.getFragmentActivity();
        inflater = (LayoutInflater) aFragment.getFragmentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(ArrayList<Card> a) {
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
        // The id is only the position, so ids do not stay with a card when setData reorders or
        // replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        ViewHolder holder;
        if (convertView != null)
            v = convertView;

        // A view reaches the else branch only when it was recycled, and it then carries the holder
        // tag set below, which the cast relies on.
        if (v == null) {
            v = inflater.inflate(R.layout.grid_grc, null);
            holder = initViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // Any exception while binding is printed and dropped, so a failing item can leave a cell
        // partly filled with the values of its earlier bind.
        try {
            bindInfo(holder, v, position, data.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    public void bindInfo(final ViewHolder holder, View mainView, final int position, Card obj) {
        // Concatenating with an empty string turns a null value into the text "null" rather than
        // throwing, and the same holds for the next three fields.
        holder.txt_name.setText("" + obj.name());
        holder.txt_type.setText("" + obj.type());
        holder.txt_time.setText("" + obj.lastUpdate());
        // The label resource, one space and the number are joined, so card number 1234 shows as
        // the label followed by " 1234".
        holder.txt_number.setText(context.getString(R.string.TXT_GRC_Card_Num) + " " + obj.cardNumber());
        AppImageLoader.loadImg("" + obj.imageUrl(), holder.img);

        // Cells are recycled, so both branches set the visibility of every point field and of the
        // relink button, and the tick image. Dropping one would leave the other state's layout on
        // screen.
        if (obj.isPending()) {
            // This replaces the type text set above, so a pending card shows the verification
            // message instead of its type.
            holder.txt_type.setText(mainView.getResources().getString(R.string.TXT_GRC_Pending_Verification));
            holder.btn_relink.setVisibility(View.VISIBLE);

            holder.txt_point_label.setVisibility(View.GONE);
            holder.txt_point.setVisibility(View.GONE);
            holder.txt_point_currrency.setVisibility(View.GONE);

            holder.txt_limited_point_label.setVisibility(View.GONE);
            holder.txt_limited_point.setVisibility(View.GONE);
            holder.txt_limited_point_currrency.setVisibility(View.GONE);

            holder.img_tick.setImageResource(R.drawable.btn_pending);
        } else {
            // A non-null updatePoints string takes precedence over point(), and
            // updateLimitedPoints takes precedence over limitedPoint() in the same way on the next
            // line.
            if (obj.updatePoints != null)
                holder.txt_point.setText(obj.updatePoints);
            else
                holder.txt_point.setText(obj.point());

            holder.txt_limited_point.setText(obj.updateLimitedPoints != null ? obj.updateLimitedPoints : obj.limitedPoint());
            holder.txt_point_currrency.setText("" + obj.currencyCode());
            holder.txt_limited_point_currrency.setText("" + obj.currencyCode());
            holder.btn_relink.setVisibility(View.GONE);

            holder.txt_point_label.setVisibility(View.VISIBLE);
            holder.txt_point.setVisibility(View.VISIBLE);
            holder.txt_point_currrency.setVisibility(View.VISIBLE);

            holder.txt_limited_point_label.setVisibility(View.VISIBLE);
            holder.txt_limited_point.setVisibility(View.VISIBLE);
            holder.txt_limited_point_currrency.setVisibility(View.VISIBLE);

            // Clears the pending tick a recycled cell may still show.
            holder.img_tick.setImageDrawable(null);
        }

        holder.txt_point_label.setText(context.getString(R.string.TXT_GRC_Points_Balance));
        holder.txt_limited_point_label.setText(context.getString(R.string.TXT_GRC_Limited_Points_Balance));
        holder.txt_time_label.setText(context.getString(R.string.TXT_ALL_Last_Updated));

        // A new listener is set on every bind, so the captured position always matches the item
        // now shown in this cell.
        holder.btn_relink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.relinkCard(position);
            }
        });

    }

    /**
     * Each lookup runs once per inflated cell. An id missing from the layout gives null here, and
     * bindInfo would then throw into the catch in getView.
     */
    public ViewHolder initViewHolder(View mainView) {
        ViewHolder vh = new ViewHolder();
        vh.img = mainView.findViewById(R.id.img);
        vh.txt_name = mainView.findViewById(R.id.txt_name);
        vh.txt_number = mainView.findViewById(R.id.txt_number);
        vh.img_tick = mainView.findViewById(R.id.img_tick);
        vh.txt_type = mainView.findViewById(R.id.txt_type);
        vh.btn_relink = mainView.findViewById(R.id.btn_relink);

        vh.txt_point_label = mainView.findViewById(R.id.txt_point_label);
        vh.txt_point = mainView.findViewById(R.id.txt_point);
        vh.txt_point_currrency = mainView.findViewById(R.id.txt_point_currrency);

        vh.txt_limited_point_label = mainView.findViewById(R.id.txt_limited_point_label);
        vh.txt_limited_point = mainView.findViewById(R.id.txt_limited_point);
        vh.txt_limited_point_currrency = mainView.findViewById(R.id.txt_limited_point_currrency);

        vh.txt_time_label = mainView.findViewById(R.id.txt_time_label);
        vh.txt_time = mainView.findViewById(R.id.txt_time);

        vh.mainView = mainView;
        return vh;
    }

    public class ViewHolder {
        View mainView;
        ImageView img, img_tick;
        TextView txt_name, txt_number, txt_type;
        TextView txt_point_label, txt_limited_point_label, txt_time_label;
        TextView txt_point, txt_limited_point, txt_time;
        TextView txt_point_currrency, txt_limited_point_currrency;
        TextView btn_relink;
    }
}
