/*
 * Inflates a single text view, appends it to the given parent, and offers setters for its text,
 * bold style and visibility.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;

public class TextViewItem{
    public View self;
    public TextView text;
    public TextViewItem(Context context, LinearLayout parent, String t) {
        this(context, parent);
        // Null keeps the layout's text; the two-argument constructor has already added the view to
        // the parent.
        if(t != null) {
            text.setText(t);
        }
    }

    public TextViewItem(Context context, LinearLayout parent) {
        LayoutInflater inflater=LayoutInflater.from(context);
        self = inflater.inflate(R.layout.part_text, null);

        text = self.findViewById(R.id.text);
        parent.addView(self);
    }

    public void show() {
        self.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE takes the view out of the layout, so surrounding views close the gap; show brings
        // it back.
        self.setVisibility(View.GONE);
    }

    public void setVisibility(boolean isShow){
        if(isShow){
            show();
        }else{
            hide();
        }
    }

    public void setText(String t) {
        text.setText(t);
    }

    public View getView() {
        return self;
    }

    public void setTypefaceBold() {
        text.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
