/*
 * Reuses the part_relink_card dialog shell, here asking for a numeric one-time code instead of a
 * PIN. A message naming the mobile number sits above the field, with a verify button below. The
 * constructor builds the views once with an empty message; show fills the message for a given card
 * and number, clears the code field and opens the dialog, and dismiss closes it. Like the card
 * variant, the dialog is non-cancelable and this class attaches no click listeners.
 */
package com.ixleno.gra.manager;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.InputType;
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

public class RelinkWithMobileView {
    public Dialog dialog;
    public ImageView btn_close;
    GRAFragment fragment;
    GRAFragmentActivity act;
    public TextViewItem messageView;

    LinearLayout container;
    public PasswordViewItem pinView;
    public ButtonViewItem verifyView;
    public Card card;
    String mobileNumber;

    public RelinkWithMobileView(GRAFragment fragment) {
        this.fragment = fragment;
        this.act = fragment.getFragmentActivity();

        dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.part_relink_card);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        btn_close = dialog.findViewById(R.id.btn_close);
        container = dialog.findViewById(R.id.container);

        // Created empty because the number is only known when show is called.
        messageView = new TextViewItem(act, container, "");

        pinView = new PasswordViewItem(act, container, act.getString(R.string.TXT_GRC_Otp));
        verifyView = new ButtonViewItem(act, container, act.getString(R.string.TXT_GRC_Verify_Now));


        pinView.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void show(Card card, String mobile){
        this.card = card;
        this.mobileNumber = mobile;
        // The mobile number is substituted into the resource's format specifier first, and the
        // result is then parsed as HTML, so markup in the resource text is rendered rather than
        // shown literally.
        messageView.text.setText(Html.fromHtml(String.format(act.getString(R.string.TXT_GRC_Hint_Mobile_Link), mobile)));
        pinView.setText("");
        dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }

}
