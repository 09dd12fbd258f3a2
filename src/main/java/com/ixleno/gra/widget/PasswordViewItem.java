/*
 * Inflates a password row holding a PasswordView and an error text, appends it to the given
 * parent, and exposes setters for text, layout and error state. One flag drives the error text:
 * setHasError stores it and shows or hides the hint. While the flag is true, a text watcher hides
 * the hint once the field holds text and shows it again when the field is emptied.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;
import com.ixleno.gra.app.App;

public class PasswordViewItem {
    public View self;
    public PasswordView edit_input;
    public TextView hintView;

    /**
     * Set only through setHasError; the text watcher reads it on every edit.
     */
    boolean hasError;

    public PasswordViewItem(Context context, LinearLayout parent, String hint){
        LayoutInflater inflater=LayoutInflater.from(context);
        // Inflated without a root, so the parent's default layout params apply when the row is
        // added below, unless a setter replaces them later.
        self = inflater.inflate(R.layout.part_passwordviewitem, null);
        edit_input = self.findViewById(R.id.input);
        edit_input.setHint(hint);
        hintView = self.findViewById(R.id.hintView);
        // The error text starts hidden whatever the layout says.
        showErrorHint(false);

        parent.addView(self) ;

        edit_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(hasError) {
                    // Example: after setHasError(true), typing "a" hides the hint and deleting it
                    // shows the hint again; with the flag false, edits never change it.
                    showErrorHint(s.toString().equals(""));
                }
            }
        });
    }

    public View getView() {
        return self;
    }

    public String getText() {
        return this.edit_input.getText().toString();
    }

    public void setText(String text) {
        this.edit_input.setText(text);
    }

    public void setEqualWidth(){
        android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 lets siblings that also use weight 1 share the parent's space evenly.
        lp.weight = 1;
        self.setLayoutParams(lp);
    }

    public void setEditable(boolean editable) {
        edit_input.setEnabled(editable);
    }

    public void setlayoutParams(){

        android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        self.setLayoutParams(lp);

        android.widget.LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gives the inner field 16dp margins on every side and 8dp inner padding, converted to
        // pixels by App.dpToPx.
        int padding = App.dpToPx(16);
        lp2.setMargins(padding, padding, padding, padding);
        edit_input.setLayoutParams(lp2);
        padding = App.dpToPx(8);
        edit_input.setPadding(padding,padding,padding,padding);
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
        showErrorHint(hasError);
    }

    public void showErrorHint(boolean show){
        hintView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setErrorHint(String s) {
        hintView.setText(s);
    }

    public void setInputType(int type){
        edit_input.getInputView().setInputType(type);
    }

}
