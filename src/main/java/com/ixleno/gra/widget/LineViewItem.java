/*
 * Inflates a divider line layout, appends it to the parent, and exposes it through self and
 * getView.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixleno.gra.R;

public class LineViewItem {
    public View self;

    public LineViewItem(Context ctx, LinearLayout parent) {

        final View view = LayoutInflater.from(ctx).inflate(R.layout.part_line, null);
        parent.addView(view);
        this.self = view;
    }

    public View getView() {
        return self;
    }
}
