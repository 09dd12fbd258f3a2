/*
 * Wraps a title-less dialog built from the part_relink_card layout that asks for a numeric PIN,
 * with a verify button and a red, centered verify-by-mobile text below the field. The constructor
 * builds everything once; show stores the card and opens the dialog with an empty PIN, and dismiss
 * closes it. This class attaches no click listeners; the close button, verify button and mobile
 * text are public fields.
 */
package com.ixleno.gra.manager;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.fragment.GRAFragment;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.PasswordViewItem;
import com.ixleno.gra.widget.TextViewItem;

public class RelinkCardView {
    public Dialog dialog;
    public ImageView btn_close;
    GRAFragmentActivity act;
    GRAFragment fragment;

    LinearLayout container;
    public PasswordViewItem pinView;
    public ButtonViewItem verifyView;
    public TextViewItem mobileView;

    public Card card;

    public RelinkCardView(GRAFragment fragment) {
        this.fragment = fragment;
        this.act = fragment.getFragmentActivity();

        dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.part_relink_card);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Back presses and outside taps do not close the dialog.
        dialog.setCancelable(false);
        // A transparent window background means only the layout's own drawing is visible around
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        btn_close = dialog.findViewById(R.id.btn_close);
        container = dialog.findViewById(R.id.container);

        pinView = new PasswordViewItem(act, container, act.getString(R.string.TXT_GRC_Drs_Pin));
        verifyView = new ButtonViewItem(act, container, act.getString(R.string.TXT_GRC_Verify_Now));
        mobileView = new TextViewItem(act, container, act.getString(R.string.TXT_GRC_Verify_By_Mobile));
        mobileView.text.setTextColor(act.getResources().getColor(R.color.main_red));
        mobileView.text.setGravity(Gravity.CENTER);

        pinView.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void show(Card card){
        this.card = card;
        // Clearing the PIN keeps an earlier entry from reappearing when the dialog is shown again
        // for another card.
        pinView.setText("");
        dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }

}
