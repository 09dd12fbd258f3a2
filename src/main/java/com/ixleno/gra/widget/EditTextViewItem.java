/*
 * Inflates a text input with an error hint into a parent, using txt as the input's placeholder.
 * Error display shares hasError: setHasError(true) shows the hint, and the text watcher then
 * rechecks it after each edit, hiding it while the input has text and showing it again when
 * emptied. setlayoutParams and setEqualWidth each replace the row's sizing.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;
import com.ixleno.gra.app.App;

public class EditTextViewItem {

    public View self;
    public EditText edit_input;
    public TextView hintView;
    boolean hasError;

    public EditTextViewItem(Context ctx, LinearLayout parent, String txt) {
        self = LayoutInflater.from(ctx).inflate(R.layout.part_edittext, null);
        edit_input = self.findViewById(R.id.input);
        // This is the placeholder inside the input, not the error hint below it.
        edit_input.setHint(txt);
        hintView = self.findViewById(R.id.hintView);
        showErrorHint(false);
        parent.addView(self);

        edit_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only while flagged: after setHasError(true), typing "a" hides the hint and
                // deleting back to empty shows it again; hasError stays true until
                // setHasError(false).
                if(hasError)
                    showErrorHint(editable.toString().equals(""));
            }
        });
    }



    public View getView() {
        return self;
    }

    public String getText() {
        return edit_input.getText().toString();
    }

    public void setText(String str) {
        edit_input.setText(str);
    }

    public void setEqualWidth() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = (float) 1.0;
        // Weight 1 shares width equally with other weighted siblings; any earlier layout params
        // are replaced.
        this.self.setLayoutParams(lp);
    }

    public void setInputPasswordType() {
        // Masks the shown characters; the stored text is unchanged.
        edit_input.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public void setEditable(boolean editable) {
        // Disabling blocks editing of the input; the current text stays.
        edit_input.setEnabled(editable);
    }

    public void setlayoutParams() {
        // The row fills the width and wraps its height; the input gets 16 dp margins and 8 dp
        // padding on every side.
        self.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin = App.dpToPx(16);
        layoutParams.setMargins(margin, margin, margin, margin);
        edit_input.setLayoutParams(layoutParams);
        int padding = App.dpToPx(8);
        edit_input.setPadding(padding, padding, padding, padding);
    }

    public void setHasError(boolean hasError)
    {
        this.hasError = hasError;
        showErrorHint(hasError);
    }

    public void showErrorHint(boolean show)
    {
        hintView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    public void setErrorHint(String errorHint)
    {
        this.hintView.setText(errorHint);
    }


}
