/*
 * Inflates a menu row with an icon, title and subtitle into a parent; the icon comes from the
 * resource id passed in and can be replaced with setImgView.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;

public class MenuSelectionViewItem {
    public View self;
    public ImageView imgView;
    public TextView title;
    public TextView sub_title;

    public MenuSelectionViewItem(Context ctx, LinearLayout parent, int resId) {

        final View view = LayoutInflater.from(ctx).inflate(R.layout.part_menu_selection, null);
        title = view.findViewById(R.id.title);
        sub_title = view.findViewById(R.id.sub_title);
        imgView = view.findViewById(R.id.img);

        imgView.setImageResource(resId);

        parent.addView(view);
        this.self = view;
    }

    public void setText(String str) {
        // Setting the title also makes it visible; neither setter hides it again, so it stays
        // shown even if later set to empty text.
        title.setVisibility(View.VISIBLE);
        title.setText(str);
    }

    public void setSubTitle(String str) {
        sub_title.setText(str);
        sub_title.setVisibility(View.VISIBLE);
    }

    public void setImgView(int resId) {
        imgView.setImageResource(resId);
    }

    public View getView() {
        return self;
    }
}
