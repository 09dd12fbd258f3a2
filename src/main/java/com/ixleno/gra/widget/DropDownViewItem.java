/*
 * Shows a drop-down style button with an error hint below it, inflated into a parent. The button's
 * text holds the chosen value and getText reads it back, while setHasError, showErrorHint and
 * setErrorHint manage the hint.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;

public class DropDownViewItem {
    public View self;

    public TextView btn;
    public TextView hintView;
    /**
     * Holds only the constructor's initial string; setText does not update it.
     */
    String target;
    /**
     * Recorded by setHasError; nothing here clears it when the text changes.
     */
    boolean hasError;

    public DropDownViewItem(Context ctx, LinearLayout parent, String str) {
        final View view = LayoutInflater.from(ctx).inflate(R.layout.part_drop_down, null);

        btn = view.findViewById(R.id.btn);
        hintView = view.findViewById(R.id.hintView);



        if(str != null) {
            target = str;
            btn.setText(str);
        }
        // The error hint starts hidden.
        showErrorHint(false);


        parent.addView(view);
        this.self = view;
    }

    public String getText() {
        return btn.getText().toString();
    }

    public void setReadOnly(boolean readOnly) {
        // Only true has an effect: grey text and a grey end arrow; false leaves the current look.
        if(readOnly) {
            btn.setTextColor(Color.GRAY);
            btn.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_grey_down, 0);
        }
    }



    public void setText(String str) {
        btn.setText(str);
    }

    public void setEqualWidth() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 gives this view an equal share with other weighted siblings in a LinearLayout;
        // any earlier layout params are replaced.
        lp.weight = (float) 1.0;
        this.self.setLayoutParams(lp);
    }

    public View getView() {
        return self;
    }



    public void showErrorHint(boolean show)
    {
        hintView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setHasError(boolean hasError)
    {
        this.hasError = hasError;
        // Only visibility changes here; the hint text comes from setErrorHint.
        showErrorHint(hasError);
    }

    public void setErrorHint(String errorHint)
    {
        this.hintView.setText(errorHint);
    }
}
