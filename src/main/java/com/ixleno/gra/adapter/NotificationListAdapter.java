/*
 * Shows push messages, one list_notification row each, with the message text rendered as HTML.
 * Rows are reused through a ViewHolder tag in the same way as the other grid adapters. Tapping a
 * row reports to the GridEvent with a Bundle that names an action and a target, which come from
 * the message's promotion id and url.
 */
package com.ixleno.gra.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixleno.gra.R;
import com.ixleno.gra.event.GridEvent;
import com.ixleno.gra.model.Message;

import java.util.ArrayList;

public class NotificationListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Empty until setData, and setData keeps the caller's list reference.
     */
    ArrayList<Message> data = new ArrayList<Message>();
    GridEvent gridEvent;

    public NotificationListAdapter(Context c, GridEvent gridEvent) {
        this.context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.gridEvent = gridEvent;
    }

    public void setData(ArrayList<Message> a) {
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
            v = inflater.inflate(R.layout.list_notification, null);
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

    public void bindInfo(final ViewHolder holder, View mainView, final int position, final Message obj) {
        // Logs the raw content before it is rewritten, and a missing value is logged as "null".
        Log.d("content", obj.pushContent + "");
        // Turns literal backslash-n sequences into HTML line breaks before rendering. The message
        // field itself is rewritten, so later binds find nothing left to replace. A null
        // pushContent shows as an empty row, and the row still gets this message's tap.
        obj.pushContent = obj.pushContent == null ? "" : obj.pushContent.replace("\\n", "<br/>");
        // Html.fromHtml also interprets any other tags in the content. For example, Hi\nthere is
        // stored as Hi<br/>there and renders on two lines.
        holder.pushContentLabel.setText(Html.fromHtml(obj.pushContent));

        // Replaced on every bind, so a recycled row opens the message it now shows.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The two checks are independent. A message with both a promoID and a url fires
                // two onClick calls, the promotion one first, and a message with neither does
                // nothing when tapped.
                if (obj.promoID != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "goPromotionDetail");
                    bundle.putString("targetId", obj.promoID);
                    gridEvent.onClick(v, position, bundle);
                }
                if (obj.url != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "goBrowser");
                    bundle.putString("targetId", obj.url);
                    gridEvent.onClick(v, position, bundle);
                }

            }
        });
    }

    public ViewHolder initViewHolder(View mainView) {
        ViewHolder vh = new ViewHolder();
        vh.pushContentLabel = mainView.findViewById(R.id.pushContentLabel);
        return vh;
    }

    public class ViewHolder {
        TextView pushContentLabel;
    }

}
