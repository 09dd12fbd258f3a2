/*
 * Inflates a profile row, sets its label, shows or hides the edit icon and appends the row to the
 * given parent. Callers fill in the value through setText or the public fields.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;

public class ProfileInfoViewItem {
    public View self;
    public TextView txt_label;
    public TextView txt_value;
    public ImageView txt_edit;
    public ImageView subIconImageView;
    public ProfileInfoViewItem(Context context, LinearLayout parent, String label, boolean isCanEdit){
        LayoutInflater inflater=LayoutInflater.from(context);
        self = inflater.inflate(R.layout.part_profile_row, null);

        txt_label = self.findViewById(R.id.txt_label);
        txt_value = self.findViewById(R.id.txt_value);
        txt_edit = self.findViewById(R.id.txt_edit);
        subIconImageView = self.findViewById(R.id.subIconImageView);

        txt_label.setText(label);
        // INVISIBLE rather than GONE keeps the icon's space, so rows with and without an edit icon
        // line up the same way.
        txt_edit.setVisibility(isCanEdit ? View.VISIBLE : View.INVISIBLE);

        parent.addView(self) ;
    }

    public void setText(String value) {
        txt_value.setText(value);
    }

    public View getView() {
        return self;
    }
}
