/*
 * Inflates a row with a label, a point value and a currency value, appends it to the given parent,
 * and keeps the views as public fields for callers to fill.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;

public class PointRowViewItem {
    public View self;
    public TextView txt_label;
    public TextView txt_point;
    public TextView txt_currency;
    public LinearLayout layout_container;
    public PointRowViewItem(Context context, LinearLayout parent){
        LayoutInflater inflater=LayoutInflater.from(context);
        self = inflater.inflate(R.layout.part_point, null);

        txt_label = self.findViewById(R.id.txt_label);
        txt_point = self.findViewById(R.id.txt_point);
        txt_currency = self.findViewById(R.id.txt_currency);
        layout_container = self.findViewById(R.id.layout_container);

        parent.addView(self) ;
    }

    public void setContainer(){
        // Replaces the container's background with the grey border drawable; no method here
        // removes it again.
        layout_container.setBackgroundResource(R.drawable.border_grey);
    }

    public View getView() {
        return self;
    }
}
