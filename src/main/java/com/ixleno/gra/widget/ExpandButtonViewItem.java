/*
 * Shows a label row with an up/down arrow; upDown records the state and swaps the arrow icon.
 * Nothing here expands content or listens for taps.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;

public class ExpandButtonViewItem {
    public View self;
    Context context;
    public TextView txt_label;
    public ImageView btn_up_down;
    /**
     * Starts true, so the arrow first points up.
     */
    boolean isUp = true;

    public ExpandButtonViewItem(Context context, LinearLayout parentLayout, String lblDesc) {

        this.context = context;
        final View view = LayoutInflater.from(context).inflate(R.layout.part_expand_button, null);
        txt_label = view.findViewById(R.id.txt_label);
        btn_up_down = view.findViewById(R.id.btn_up_down);
        txt_label.setText(lblDesc);
        upDown(isUp);
        parentLayout.addView(view);
        this.self = view;

    }

    public void upDown(boolean up) {
        isUp = up;
        // isUp is only read here to pick the icon.
        btn_up_down.setImageResource((isUp) ? R.drawable.btn_arrow2_up : R.drawable.btn_arrow2_down);
    }

    public View getView() {
        return self;
    }
}
