/*
 * Base for a view cell that inflates its layout without attaching it to the parent, lets the
 * subclass wire its child views, then keeps the root in itemView.
 */
package com.bririrex.app.ui.widget.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseCell<T> {
	protected Context context;
	public int position = -1;
	public View itemView;
    public View createView(Context context, ViewGroup parent) {
        this.context = context;
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(getLayoutId(),parent,false);
        // Runs before itemView is assigned, so subclasses must use the passed view here.
        onViewCreated(v);
        itemView = v;
        return v;
    }

    protected abstract void onViewCreated(View view);

    protected abstract int getLayoutId();

    public abstract void bind(Context context, T previous, T item, int pos, BaseCell adapter);
}
