/*
 * Base adapter for a drag-to-reorder grid. It tracks which item view shows which position and runs
 * the reorder animations. getView records each returned view and its position; findViewAt
 * hit-tests those views, and swapViews asks the subclass to swap the data, rebinds both views and
 * slides one onto the other. startDrag must come before any swap: it sets animating, which turns
 * notifyDataSetChanged into a no-op until stopDrag clears the flag and issues the postponed
 * refresh.
 */
package com.bririrex.app.ui.widget.gridview;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.Map;

public abstract class DragReorderAdapter extends BaseAdapter {

	/**
	 * Keys are views returned by getView and values are the last position each was bound to. A
	 * recycled view overwrites its old entry instead of adding a second one.
	 */
	private HashMap<View, Integer> viewPositions;

	/**
	 * Reused by findViewAt so hit-testing does not allocate on every move event.
	 */
	private int[] locationBuffer = new int[2];
	/**
	 * True from startDrag until stopDrag.
	 */
	private boolean animating = false;

	public DragReorderAdapter() {
		super();
		viewPositions = new HashMap<View, Integer>();
	}

	/**
	 * Does nothing unless both views were bound through getView. Example: holder1 at window x 0
	 * and holder2 at x 200 makes holder1 slide 200 px right over 200 ms. Fill-after holds it there
	 * until the end callback.
	 */
	final void swapViews(final View holder1, final View holder2) {

		if (viewPositions.containsKey(holder1) && viewPositions.containsKey(holder2)) {
			final int position1 = viewPositions.get(holder1);
			final int position2 = viewPositions.get(holder2);
			swapItems(position1, holder1, position2, holder2);
			// Rebinds holder2 to the already swapped data straight away. holder1 is rebound only
			// after its slide ends.
			getView(position2, holder2, null);

			int[] location1 = new int[2];
			int[] location2 = new int[2];
			holder1.getLocationInWindow(location1);
			holder2.getLocationInWindow(location2);
            TranslateAnimation translateAnimation = new TranslateAnimation(0,(location2[0]-location1[0]),0,(location2[1]-location1[1]));
            translateAnimation.setDuration(200);
            translateAnimation.setFillEnabled(true);
            translateAnimation.setFillAfter(true);
            holder1.startAnimation(translateAnimation);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The slid view is hidden and becomes the empty slot, while holder2 reappears
					// with its new data and rejoins the jiggle.
					hideView(holder1);
			        showView(holder2);
					getView(position1, holder1, null);
					holder2.clearAnimation();
			        holder2.startAnimation(createJiggleAnimation());
				}
			});

		}

	}

	final void hideView(View view) {
		view.setAlpha(0);
	}

	final void showView(View view) {
		view.setAlpha(1);
	}

	public void onDragStarted() {

	}

	public void onDragEnded() {

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Final so every item view passes through here and its position is recorded; findViewAt and
	 * swapViews depend on this map.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = createItemView(position, convertView);
		viewPositions.put(view, position);
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		// Suppressed during a drag so the grid does not rebind item views while swaps are
		// animating. stopDrag makes the postponed call.
		if (!animating) {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Every draggable tracked view jiggles, the dragged one included. The dragged view is then
	 * made invisible so the floating copy stands in for it.
	 */
	final void startDrag(View dragView) {
		animating = true;
		onDragStarted();
		for (Map.Entry<View, Integer> entry : viewPositions.entrySet()) {
			if (isItemDraggable(entry.getValue())) {
				entry.getKey().clearAnimation();
				entry.getKey().startAnimation(createJiggleAnimation());
			}
		}
		hideView(dragView);
	}

	/**
	 * Clears every animation, including held translations, and restores full alpha on all tracked
	 * views.
	 */
	final void stopDrag(View dragView) {
		for (View view : viewPositions.keySet()) {
			view.clearAnimation();
			view.setAlpha(1);
		}
		showView(dragView);
		// The flag must be cleared before notifying, or the refresh would be swallowed.
		animating = false;
		notifyDataSetChanged();
		onDragEnded();
	}

	final Animation createJiggleAnimation() {
		// Rocks between -1.5 and +1.5 degrees about the view's centre, reversing every 70 ms until
		// cleared.
		final RotateAnimation rotateAnimation = new RotateAnimation(-1.5f, 1.5f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setRepeatMode(Animation.REVERSE);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setDuration(70);
		rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		return rotateAnimation;
	}

	/**
	 * Strict bounds mean a point exactly on an edge misses. The first view hit decides: if it is
	 * not draggable, the method returns null without checking the others.
	 */
	final View findViewAt(int x, int y) {
		for (View view : viewPositions.keySet()) {
			view.getLocationInWindow(locationBuffer);
			if ((x > locationBuffer[0] && x < locationBuffer[0] + view.getWidth())
					&& (y > locationBuffer[1] && y < locationBuffer[1] + view.getHeight())) {
				if (isItemDraggable(viewPositions.get(view))) {
					return view;
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Every position is draggable by default; override to pin items in place.
	 */
	public boolean isItemDraggable(int position) {
		return true;
	}

	public abstract View createItemView(int position, View convertView);

	/**
	 * Must swap the data behind both positions before returning, because both views are rebound
	 * from it afterwards.
	 */
	public abstract void swapItems(int position1, View dragView, int position2, View hoverView);
}
