/*
 * Inflates a checkbox row, an icon chosen by the caller plus a label, into a parent; setReadOnly
 * greys it out.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;

public class CheckBoxItem {
    public View self;
    public TextView text;
    public ImageView check_box;

    public CheckBoxItem(Context ctx, LinearLayout parent, String text, int drawable) {
        final View view = LayoutInflater.from(ctx).inflate(R.layout.part_check_box, null);

        this.text= view.findViewById(R.id.text);
        check_box = view.findViewById(R.id.check_box);
        // drawable is a resource id for the box icon; this class never changes it on taps.
        check_box.setImageResource(drawable);


        if(text != null) {
            // Null text keeps the label from the layout.
            this.text.setText(text);
        }

        parent.addView(view);
        this.self = view;
    }



    public void setReadOnly(boolean readOnly) {
        // Only true has an effect; false does not restore the original icon or colour.
        if(readOnly) {
            check_box.setImageResource(R.drawable.checkbox_greycircle);
            text.setTextColor(Color.GRAY);
        }
    }

    public View getView() {
        return self;
    }

}
