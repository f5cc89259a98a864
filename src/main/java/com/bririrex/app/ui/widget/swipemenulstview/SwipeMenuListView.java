package com.bririrex.app.ui.widget.swipemenulstview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows, when a SwipeMenuCreator is set, slide left under a horizontal swipe to
 * show the menu the creator built. A row opens when dragged past half the menu width; a tap on
 * a button reports (position, menu, button index) and closes the row unless the listener returns
 * true.
 */
public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private final int touchSlop;
    private float downX, downY;
    private Row touchedRow, openRow;
    private boolean swiping;
    private int startScroll;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
        menuItemClickListener = l;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new BaseAdapter() {
            {
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onInvalidated() {
                        notifyDataSetInvalidated();
                    }
                });
            }

            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public int getViewTypeCount() {
                return adapter.getViewTypeCount();
            }

            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            @Override
            public boolean isEnabled(int position) {
                return adapter.isEnabled(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (menuCreator == null) return adapter.getView(position, convertView, parent);
                Row row = convertView instanceof Row ? (Row) convertView : null;
                View content = adapter.getView(position, row == null ? null : row.content, parent);
                if (row == null || row.content != content) row = new Row(getContext(), content);
                row.position = position;
                row.scrollTo(0, 0);
                return row;
            }
        });
    }

    /** A row: the adapter's view at full width with the menu buttons to its right. */
    private class Row extends LinearLayout {
        final View content;
        final SwipeMenu menu;
        int position;

        Row(Context context, View content) {
            super(context);
            this.content = content;
            menu = new SwipeMenu(context);
            menuCreator.create(menu);
            addView(content);
            for (int i = 0; i < menu.items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = menu.items.get(i);
                ImageView button = new ImageView(context);
                button.setBackground(item.background);
                if (item.iconRes != 0) button.setImageResource(item.iconRes);
                button.setScaleType(ImageView.ScaleType.CENTER);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean keep = menuItemClickListener != null && menuItemClickListener.onMenuItemClick(position, menu, index);
                        if (!keep) scrollTo(0, 0);
                    }
                });
                addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            content.setLayoutParams(new LinearLayout.LayoutParams(w, content.getLayoutParams() == null ? LayoutParams.WRAP_CONTENT : content.getLayoutParams().height));
            super.onMeasure(MeasureSpec.makeMeasureSpec(w + menu.getWidth(), MeasureSpec.EXACTLY), heightMeasureSpec);
            setMeasuredDimension(w, getMeasuredHeight());
        }
    }

    /** Clamps a row's scroll to [0, menu width]. */
    static int clampScroll(int scroll, int menuWidth) {
        return Math.max(0, Math.min(menuWidth, scroll));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            int pos = pointToPosition((int) downX, (int) downY);
            View child = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
            touchedRow = child instanceof Row ? (Row) child : null;
            if (openRow != null && openRow != touchedRow) {
                openRow.scrollTo(0, 0);
                openRow = null;
            }
            startScroll = touchedRow == null ? 0 : touchedRow.getScrollX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchedRow == null) return super.onTouchEvent(ev);
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    touchedRow.scrollTo(clampScroll(startScroll - (int) dx, touchedRow.menu.getWidth()), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    boolean open = touchedRow.getScrollX() > touchedRow.menu.getWidth() / 2;
                    touchedRow.scrollTo(open ? touchedRow.menu.getWidth() : 0, 0);
                    openRow = open ? touchedRow : null;
                    swiping = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
