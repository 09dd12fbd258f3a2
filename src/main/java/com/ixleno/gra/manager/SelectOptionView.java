/*
 * Presents a non-cancelable dialog listing promotion option lines, each with a redeem button that
 * reports back through the GridEvent passed at construction. show rebuilds the list for the given
 * options and opens the dialog; the close button and dismiss both close it. A redeem click sends
 * the event the clicked view, the option's index, and a Bundle holding action "redeem" and the
 * option serialized by Gson under "target".
 */
package com.ixleno.gra.manager;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.event.GridEvent;
import com.ixleno.gra.fragment.GRAFragment;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.model.PromotionLine;
import com.ixleno.gra.widget.OptionViewItem;

import java.util.ArrayList;

public class SelectOptionView {
    public Dialog dialog;
    GRAFragmentActivity act;
    GRAFragment fragment;
    LinearLayout container;
    ImageView btn_close;
    GridEvent event;
    ArrayList<PromotionLine> options;
    public Card card;

    public SelectOptionView(GRAFragment fragment, GridEvent event) {
        this.event = event;
        this.fragment = fragment;
        this.act = fragment.getFragmentActivity();

        dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.part_select_option);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        btn_close = dialog.findViewById(R.id.btn_close);
        container = dialog.findViewById(R.id.container);
        // The close button is wired once here, while the option buttons are rebuilt on every show.
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    public void show(ArrayList<PromotionLine> options){
        // Clearing first stops rows from an earlier show from stacking under the new ones.
        container.removeAllViews();
        this.options = options;
        for(int i = 0; i < options.size(); i++){
            // A final copy of the loop index is captured so each listener reports its own row. An
            // empty list still opens the dialog, just with no rows.
            final int idx = i;
            OptionViewItem v = new OptionViewItem(fragment.getFragmentActivity(), container, options.get(i));
            v.btn_redeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putString("action","redeem");
                    args.putString("target", new Gson().toJson(options.get(idx)));
                    event.onClick(view, idx, args);
                }
            });
        }
        dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }

}
