/*
 * Inflates one tab button, sets its text, gives it equal weight and appends it to the given
 * parent, so several tabs in a horizontal row share its width.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;

public class TabViewItem {
    public TextView btn;
    public View self;

    public TabViewItem(Context context, LinearLayout parent, String text) {
        LayoutInflater inflater=LayoutInflater.from(context);
        self = inflater.inflate(R.layout.part_tab, null);
        btn = self.findViewById(R.id.btn);
        // A null text keeps whatever the layout defines.
        if(text != null) {
            btn.setText(text);
        }

        android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Every tab built here gets weight 1, so three tabs each take a third of the width.
        lp.weight = 1;
        self.setLayoutParams(lp);

        parent.addView(self) ;
    }

    public View getView() {
        return self;
    }
}
