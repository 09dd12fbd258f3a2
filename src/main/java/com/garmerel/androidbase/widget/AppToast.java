/*
 * Shows a long toast near the bottom of the screen from an inflated custom layout whose TextView
 * receives the text.
 */
package com.garmerel.androidbase.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerel.androidbase.R;

public class AppToast extends Toast {

    private TextView text;
    public AppToast(Context context) {
		super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.widget_toast, null);
        text = layout.findViewById(R.id.text);
        // The y offset of 100 lifts the toast above the bottom edge.
        this.setGravity(Gravity.BOTTOM, 0, 100);
        this.setDuration(LENGTH_LONG);
        this.setView(layout);
	}

    /**
     * Both setText overloads write to the inflated TextView instead of Toast's own text handling.
     */
    @Override
    public void setText(CharSequence s) {
        text.setText(s);
    }

    @Override
    public void setText(int resId) {
        text.setText(resId);
    }
}
