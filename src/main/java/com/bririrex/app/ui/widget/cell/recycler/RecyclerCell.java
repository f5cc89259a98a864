/*
 * Base for a RecyclerView cell: createViewHolder inflates the layout unattached, lets the subclass
 * wire its views, keeps the root, and wraps it in an ItemHolder that points back to this cell.
 */
package com.bririrex.app.ui.widget.cell.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclerCell {

    private Context context;
    private View itemView;

    public View getItemView() {
        return itemView;
    }

    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        this.context = context;
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(getLayoutId(),parent,false);
        // itemView is still null at this point, so subclasses must use the passed view.
        onViewCreated(v);
        itemView = v;
        ItemHolder holder = new ItemHolder(v,this);
        return holder;
    }

    protected abstract void onViewCreated(View view);

    protected abstract int getLayoutId();

    public static class ItemHolder extends RecyclerView.ViewHolder{
        /**
         * Lets CellAdapter pass the cell, not the holder, to the binder's bind.
         */
        public RecyclerCell cell;
        public ItemHolder(View itemView, RecyclerCell cell) {
            super(itemView);
            this.cell = cell;
        }
    }
}
