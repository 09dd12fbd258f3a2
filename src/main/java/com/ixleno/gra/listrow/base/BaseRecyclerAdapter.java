/*
 * Adapts a list of BaseRecyclerRow objects to RecyclerView, and each row creates and binds its own
 * holder. A view type is an index into typeList. getItemViewType maps a row's type name to that
 * index, and onCreateViewHolder maps the index back to the first row with the same name to build
 * the holder.
 */
package com.ixleno.gra.listrow.base;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private ArrayList<BaseRecyclerRow> rows;
    private ArrayList<String> typeList;

    public BaseRecyclerEvent event;

    public BaseRecyclerAdapter(ArrayList<BaseRecyclerRow> rows, ArrayList<String> typeList){
        this.rows = rows;
        this.typeList=typeList;

    }

    public void setEvent(BaseRecyclerEvent event){
        this.event=event;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for(int i=0;i<rows.size();i++) {
            if(typeList.get(viewType).equals(rows.get(i).getViewTypeName())){
                // The first row with a matching type name creates the holder, so all rows sharing
                // a name must use the same holder layout.
                return rows.get(i).onCreateViewHolder(parent);
            }
        }
        // Returns null when no row carries the requested type name.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each row binds its own data and receives the shared event listener, which may be null if
        // setEvent was never called.
        rows.get(position).bindViewHolderData(holder,position,event);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        for(int i=0;i<typeList.size();i++){
            if(typeList.get(i).equals(rows.get(position).getViewTypeName())){
                return i;
            }
        }
        // A row whose name is missing from typeList falls back to type 0.
        return 0;
    }
}
