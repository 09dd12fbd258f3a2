/*
 * Inflates a filter row with a name, a count and an icon into a parent; setName and setNum take
 * plain strings, so callers format the count.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;

public class MenuFilterViewItem {
    public View self;
    public TextView txt_name;
    public TextView txt_num;
    public ImageView imgView;
    public MenuFilterViewItem(Context ctx, LinearLayout parent) {

        final View view = LayoutInflater.from(ctx).inflate(R.layout.part_menu_filter, null);
        txt_name = view.findViewById(R.id.txt_name);
        txt_num = view.findViewById(R.id.txt_num);
        imgView = view.findViewById(R.id.img);
        // Every row starts with this same icon; imgView is public so callers can change it.
        imgView.setImageResource(R.drawable.ic_cate_all_on);


        parent.addView(view);
        this.self = view;
    }

    public void setName(String str) {
        txt_name.setText(str);
    }

    public void setNum(String str) {
        txt_num.setText(str);
    }


    public View getView() {
        return self;
    }
}
