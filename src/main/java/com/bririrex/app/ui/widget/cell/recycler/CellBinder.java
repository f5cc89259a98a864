package com.bririrex.app.ui.widget.cell.recycler;

import android.content.Context;

/**
 * The first type argument must name a concrete RecyclerCell class; CellAdapter reads it by
 * reflection to pick the view type.
 */
public interface CellBinder<T extends RecyclerCell, Data> {
    /**
     * bind the data to the given cell instance
     * @param context the Context
     * @param cell the corresponding cell
     * @param pos index of the adapter
     * @param adapter the CellAdapter
     */
    void bind(Context context, T cell, int pos, CellAdapter adapter);

    /**
     * Binders keep the data themselves, so setData must be called before the binder is bound.
     */
    void setData(Data data);
}
