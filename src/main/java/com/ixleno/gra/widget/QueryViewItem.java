/*
 * Inflates a query block, appends it to the given parent, and lets callers add child views to its
 * inner container rather than to the block itself.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixleno.gra.R;

public class QueryViewItem {
    public View self;
    public LinearLayout container;
    public QueryViewItem(Context context, LinearLayout parent, String s) {
        // The string argument is ignored; this acts exactly like the two-argument constructor.
        this(context, parent);
    }

    public QueryViewItem(Context context, LinearLayout parent) {
        LayoutInflater inflater=LayoutInflater.from(context);
        self = inflater.inflate(R.layout.part_query, null);

        container = self.findViewById(R.id.container);

        parent.addView(self) ;
    }

    public View getView() {
        return self;
    }
    public LinearLayout getContainer() {
        return container;
    }

    public void addView(View view) {
        container.addView(view);
    }
}
