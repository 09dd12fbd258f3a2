/*
 * Inflates an option row with title, point value, currency and a redeem button into a parent; the
 * three-argument constructor fills the texts from a PromotionLine. btn_redeem is public and gets
 * no listener here, so callers attach one.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;
import com.ixleno.gra.model.PromotionLine;

public class OptionViewItem {
    public View self;

    public TextView txt_title;
    public TextView txt_point;
    public TextView txt_currency;
    public TextView btn_redeem;

    public OptionViewItem(Context ctx, LinearLayout parent, PromotionLine promotionLine) {
        // promotionLine must be non-null; its values are read right after inflation.
        this(ctx, parent);
        txt_title.setText(promotionLine.name());
        txt_point.setText(promotionLine.point());
        txt_currency.setText(promotionLine.currency());
    }

    public OptionViewItem(Context ctx, LinearLayout parent) {

        final View view = LayoutInflater.from(ctx).inflate(R.layout.part_option, null);
        txt_title = view.findViewById(R.id.txt_title);
        txt_point = view.findViewById(R.id.txt_point);
        txt_currency = view.findViewById(R.id.txt_currency);
        btn_redeem = view.findViewById(R.id.btn_redeem);

        parent.addView(view);

        this.self = view;
    }
}
