/*
 * Grid that reorders items by long press and drag, working with a DragReorderAdapter. A long press
 * on a draggable item, with reordering enabled, snapshots it into a non-touchable PopupWindow near
 * the finger and calls startDrag. While dragging, the grid's own touch listener follows raw screen
 * coordinates. On move, it hit-tests, swaps with a newly hovered item and moves the popup. On up
 * or cancel, it waits 210 ms, longer than the 200 ms swap slide, then stops the drag and dismisses
 * the popup. Dragging works only after setAdapter(DragReorderAdapter, boolean).
 */
package com.bririrex.app.ui.widget.gridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.bririrex.app.sdk.handler.WeakHandler;

import java.lang.reflect.Field;

public class VGridView extends GridView implements View.OnTouchListener, AdapterView.OnItemLongClickListener {
	/**
	 * Pixel offset from the touch point to the popup's top-left corner, so the snapshot floats up
	 * and to the left of the finger.
	 */
	private static int dragOffsetX = -160;
	private static int dragOffsetY = -50;

	private View dragView;
	private DragReorderAdapter reorderAdapter;
	private boolean dragging = false;
	/**
	 * Raw screen coordinates of the latest touch; createDragView also uses them to place the popup
	 * at first.
	 */
	int[] touchLocation = new int[2];
	private PopupWindow dragPopup;
	private OnItemLongClickListener itemLongClickListener;
	private boolean reorderEnabled = false;

	/**
	 * Used only to post the delayed end of a drag.
	 */
	private WeakHandler<VGridView> dragHandler = new WeakHandler<VGridView>(this) {
	};

	public VGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Calls go to super because setOnItemLongClickListener is overridden to store the caller's
		// listener; the grid registers itself once here. A later setOnTouchListener call would
		// replace this listener.
		super.setOnTouchListener(this);
		super.setOnItemLongClickListener(this);
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		// Called from onItemLongClick after drag setup, so outside listeners still receive long
		// clicks.
		this.itemLongClickListener = listener;
	}

	public void setAdapter(DragReorderAdapter reorderAdapter, boolean reorderEnabled) {
		setAdapter(reorderAdapter);
		this.reorderAdapter = reorderAdapter;
		this.reorderEnabled = reorderEnabled;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touchLocation[0] = (int) event.getRawX();
		touchLocation[1] = (int) event.getRawY();

		if (dragging) {
			// The 210 ms delay lets a 200 ms swap slide and its end callback finish before
			// stopDrag clears the animations.
			if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
				dragHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						dragging = false;
						reorderAdapter.stopDrag(dragView);
						dragPopup.dismiss();
					}
				}, 210);
			} else if (MotionEvent.ACTION_MOVE == event.getAction()) {
				View hoverHolder = reorderAdapter.findViewAt(touchLocation[0], touchLocation[1]);
				if (hoverHolder != null) {
					// A swap happens only when the finger enters a different draggable view. That
					// view becomes the hidden slot, so dragView follows the finger.
					if (!dragView.equals(hoverHolder)) {
						reorderAdapter.swapViews(hoverHolder, dragView);
						dragView = hoverHolder;
					}
				}
				// A width and height of -1 keep the popup's current size while moving it.
				dragPopup.update(touchLocation[0] + dragOffsetX, touchLocation[1] + dragOffsetY, -1, -1);
			}
		}
		// Returning false lets the event go on to onTouchEvent.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The event is consumed during a drag, so the grid neither scrolls nor fires clicks.
		if (dragging) {
			return dragging;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// reorderEnabled is true only after setAdapter(DragReorderAdapter, boolean), which also
		// sets reorderAdapter.
		if (reorderEnabled && !dragging && reorderAdapter.isItemDraggable(position)) {
			dragView = view;
			dragging = true;
			createDragView(view);
			reorderAdapter.startDrag(dragView);
		}
		if (itemLongClickListener != null) {
			itemLongClickListener.onItemLongClick(parent, view, position, id);
		}
		// Always consumes the long press, so no item click follows it.
		return true;
	}

	private void createDragView(View view) {
		int viewWidth = getGridViewWidth();
		// Example: a 100x140 item in a 120 px column gives a 110x130 popup. The height is averaged
		// with the column width too.
		int viewAvergeWidth = (view.getWidth() + viewWidth) / 2;
		int viewAvergeHeight = (view.getHeight() + viewWidth) / 2;
		view.setDrawingCacheEnabled(true);
		// The bitmap is copied before the drawing cache is destroyed, so the snapshot outlives the
		// cache.
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache(true));
		view.destroyDrawingCache();
		view.setDrawingCacheEnabled(false);
		ViewGroup.LayoutParams localParams = new ViewGroup.LayoutParams(viewAvergeWidth, viewAvergeHeight);
		ImageView iv = new ImageView(getContext());
		iv.setLayoutParams(localParams);
		iv.setImageBitmap(Bitmap.createBitmap(bitmap));
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

		dragPopup = new PopupWindow(iv, viewAvergeWidth, viewAvergeHeight);
		dragPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dragPopup.setFocusable(false);
		// Not touchable, so every touch stays with the grid and keeps reaching onTouch.
		dragPopup.setTouchable(false);
		dragPopup.setOutsideTouchable(false);
		dragPopup.showAtLocation(this, Gravity.NO_GRAVITY, touchLocation[0] + dragOffsetX, touchLocation[1] + dragOffsetY);
		dragPopup.update();
	}

	private int getGridViewWidth() {
		if (Build.VERSION.SDK_INT >= 16) {
			return getColumnWidth();
		} else {
			// getColumnWidth() is not available before API 16, read the private field instead
			try {
				Field mColumnWidthField = GridView.class.getDeclaredField("mColumnWidth");
				mColumnWidthField.setAccessible(true);
				int value = (Integer) mColumnWidthField.get(this);
				mColumnWidthField.setAccessible(false);
				return value;
			} catch (NoSuchFieldException e) {
				// A missing or inaccessible field is rethrown unchecked, so a long press that
				// starts a drag fails loudly.
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

}
