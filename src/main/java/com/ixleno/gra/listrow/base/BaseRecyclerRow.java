/*
 * Base for rows shown by BaseRecyclerAdapter. The view type name defaults to the simple class
 * name, so rows of one class share a holder type.
 */
package com.ixleno.gra.listrow.base;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerRow {

    public String getViewTypeName() { return getClass().getSimpleName(); }

    public abstract  RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void bindViewHolderData(RecyclerView.ViewHolder holder,int pos,BaseRecyclerEvent event);

}
