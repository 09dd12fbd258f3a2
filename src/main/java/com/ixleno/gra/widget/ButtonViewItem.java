/*
 * Wraps an inflated button layout whose TextView gets a red or grey border drawable. The
 * two-argument constructor only inflates and styles; the three-argument one also adds the view to
 * a parent.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;
import com.ixleno.gra.app.App;

public class ButtonViewItem {
    /**
     * Style codes compared by value in setStyle.
     */
    public static int RED = 1;
    public static int GREY = 2;
    public View self;
    public TextView btn;
    View contentView;
    public ButtonViewItem(Context ctx, LinearLayout parent, String label) {
        // Inflates and styles through the other constructor, then attaches the view.
        this(ctx, label);

        parent.addView(contentView);
        this.self = contentView;
    }

    /**
     * The label string becomes the button's text. Null keeps the layout's text. Every new button
     * starts red.
     */
    public ButtonViewItem(Context ctx, String label) {

        contentView = LayoutInflater.from(ctx).inflate(R.layout.part_button, null);
        btn = contentView.findViewById(R.id.btn);
        if(label != null)
           btn.setText(label);
        setStyle(RED);
        this.self = contentView;
    }



    // 1 = red border, 2 = grey border
    public void setStyle(int style) {
        // Any other value leaves the background as it is, but the padding below is still applied.
        if(style == RED) {
            this.btn.setBackgroundResource(R.drawable.red_border);
        }else if(style == GREY){
            this.btn.setBackgroundResource(R.drawable.grey_border);
        }

        // Setting a background resource can replace the view's padding with the drawable's own, so
        // the 8 dp padding is set again after every style change.
        int dp = App.dpToPx(8);
        btn.setPadding(dp, dp, dp, dp);

    }



    public View getView() {
        return self;
    }
}
