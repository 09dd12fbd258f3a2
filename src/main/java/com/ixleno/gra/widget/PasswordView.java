/*
 * Builds a password field from an inflated layout holding an EditText and an eye icon, and
 * switches the text between masked and plain each time the icon is tapped. The constructor
 * inflates the layout into this view, applies an optional text size from XML, starts masked and
 * wires the click handler. showPassword does the switching and is shared by the click handler and
 * outside callers. The other methods pass text, hint and watchers straight to the inner EditText.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixleno.gra.R;

public class PasswordView extends LinearLayout{
    ImageView showPasswordView;
    EditText inputView;
    /**
     * Last state chosen by the icon click; false at creation, so the field starts masked. Direct
     * calls to showPassword do not change it, so the next tap flips from this stored value.
     */
    boolean show;
    public PasswordView(Context context)
    {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PasswordView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater=LayoutInflater.from(context);
        // Inflating with this as root attaches the layout's children to this LinearLayout, so the
        // findViewById calls below can reach them.
        View view = inflater.inflate(R.layout.view_password, this);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PasswordView,defStyleAttr, 0);
        // A text_size of 0, the default when the attribute is absent, keeps the layout's own size;
        // any other value goes to setTextSize, which reads it in scaled pixels, so 18 gives 18sp.
        int text_size = typedArray.getInt(R.styleable.PasswordView_text_size, 0);
        typedArray.recycle();
        inputView = findViewById(R.id.inputView);
        showPasswordView = findViewById(R.id.showPasswordView);
        if(text_size != 0)
            inputView.setTextSize(text_size);
        showPassword(show);
        showPasswordView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show = !show;
                showPassword(show);
            }
        });
    }

    public void setText(String text) {
        this.inputView.setText(text);
    }

    public void setHint(String hint) {
        this.inputView.setHint(hint);
    }

    public EditText getInputView(){
        return this.inputView;
    }

    public String getText() {
        return this.getInputView().getText().toString();
    }

    public void showPassword(boolean show) {
        if(show){
            inputView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }else {
            inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        showPasswordView.setSelected(show);
        // Swapping the transformation method can move the cursor, so it is put back after the last
        // character.
        inputView.setSelection(inputView.getText().length());
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        inputView.addTextChangedListener(textWatcher);
    }
}
