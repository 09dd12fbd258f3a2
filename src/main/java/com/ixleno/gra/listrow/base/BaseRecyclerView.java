/*
 * RecyclerView subclass that adds no behaviour. Its three constructors pass their arguments
 * straight to the matching RecyclerView constructors, which also lets it be declared in XML
 * layouts.
 */
package com.ixleno.gra.listrow.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class BaseRecyclerView extends RecyclerView {

    // Constructor
    public BaseRecyclerView(Context context) {
        super(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
