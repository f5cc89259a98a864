/*
 * RecyclerView adapter whose items are CellBinder objects, each naming its cell class as a generic
 * type argument. getItemViewType reads that class by reflection, caches it per binder class and
 * registers it in cellClasses, whose index becomes the view type. onCreateViewHolder turns that
 * index back into a new cell instance, and onBindViewHolder hands the holder's cell to the item's
 * bind. RecyclerView asks for an item's view type before creating a holder for it, so cellClasses
 * is filled before it is read.
 */
package com.bririrex.app.ui.widget.cell.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CellAdapter<T extends CellBinder> extends RecyclerView.Adapter {

    protected List<T> items;
    private Map<Class<? extends CellBinder>, Class<? extends RecyclerCell>> cellClassCache = new HashMap<>();
    private List<Class<? extends RecyclerCell>> cellClasses = new ArrayList<>();
    private Context context;
    private Listener listener = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((RecyclerCell.ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public CellAdapter(Context context) {
        this.context = context;
    }

    protected T getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    /**
     * Copies the given objects into the adapter's own list, replacing earlier contents; null or
     * empty input leaves the list empty.
     */
    public void setItems(List<T> objects) {
        if(items != null) {
            items.clear();
        } else {
            items = new ArrayList<>();
        }
        if(objects != null && objects.size() != 0) {
            this.items.addAll(objects);
        }
        notifyDataSetChanged();
    }

    public RecyclerCell.ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        Class<? extends RecyclerCell> clazz = cellClasses.get(viewType);
        try {
            // Cells are created with newInstance, so each cell class needs an accessible
            // no-argument constructor; one new cell is made per holder.
            RecyclerCell cell = clazz.newInstance();
            return cell.createViewHolder(context,parent);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void bindViewHolder(RecyclerCell.ItemHolder holder, int position) {
        T item = getItem(position);
        item.bind(context, holder.cell, position, this);
    }

    @Override
    public int getItemViewType(int position) {
        Class<? extends RecyclerCell> clazz = resolveCellClass(getItem(position));
        int idx = cellClasses.indexOf(clazz);
        return idx;
    }

    /**
     * Resolve the {@link CellBinder} <T> param
     */
    private Class<? extends RecyclerCell> resolveCellClass(CellBinder item) {
        Class clazz = cellClassCache.get(item.getClass());
        if (clazz == null) {
            // Only interfaces declared directly on the binder's class are inspected. Any type
            // argument that is a RecyclerCell subclass is taken, and if several are, the last one
            // wins. For MileageRankBinder that is RankItemHolder, and a second binder class using
            // the same cell reuses its index through the contains check.
            Type[] types = item.getClass().getGenericInterfaces();
            for (Type type : types) {
                if (type instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) type;
                    Type[] actualTypes = pt.getActualTypeArguments();
                    for (Type actualType : actualTypes) {
                        if (actualType instanceof Class && RecyclerCell.class.isAssignableFrom((Class) actualType)) {
                            clazz = (Class) actualType;
                            cellClassCache.put(item.getClass(), clazz);
                            if (!cellClasses.contains(clazz)) cellClasses.add(clazz);
                        }
                    }
                }
            }
        }
        return clazz;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public interface Listener {

    }
}
