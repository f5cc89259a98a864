package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.support.v4.view.ViewPager;

/**
 * Tab row bound to a ViewPager: one icon tab per page (icons from a PageIconSource adapter),
 * an indicator line under the current page, and a click listener per tab. The center tab can
 * be made unselectable, so a click on it is only reported. Subclasses build the tab views
 * through addIconTab(int, Drawable) and recolour them in updateTabStyles(int).
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    public interface PageIconSource {
        Drawable getTabIcon(int position);

        Drawable getSelectedTabIcon(int position);
    }

    public interface OnPageClickListener {
        void onPageClick(int position);
    }

    /** tab container */
    protected LinearLayout tabsContainer;
    /** the pager */
    protected ViewPager pager;
    /** tab count */
    protected int tabCount;
    /** tab text size in pixels */
    protected int tabTextSize;
    /** icon size in pixels */
    protected int tabIconSize;
    /** whether tabs show their title under the icon */
    protected boolean showTabTitles = true;

    private int currentPosition;
    private float currentOffset;
    private boolean canSelectCenterItem = true;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private OnPageClickListener pageClickListener;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        tabTextSize = (int) (12 * density);
        tabIconSize = (int) (24 * density);
        indicatorPaint.setColor(0xff0bd5fe);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        if (pager.getAdapter() == null) throw new IllegalStateException("ViewPager does not have adapter instance.");
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int px) {
                currentPosition = position;
                currentOffset = offset;
                invalidate();
                if (delegatePageListener != null) delegatePageListener.onPageScrolled(position, offset, px);
            }

            @Override
            public void onPageSelected(int position) {
                updateTabStyles(position);
                if (delegatePageListener != null) delegatePageListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegatePageListener != null) delegatePageListener.onPageScrollStateChanged(state);
            }
        });
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        pageClickListener = listener;
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        if (pager == null || pager.getAdapter() == null) return;
        tabsContainer.removeAllViews();
        tabCount = pager.getAdapter().getCount();
        for (int pos = 0; pos < tabCount; pos++) {
            Drawable icon = pager.getAdapter() instanceof PageIconSource ? ((PageIconSource) pager.getAdapter()).getTabIcon(pos) : null;
            addIconTab(pos, icon);
        }
        currentPosition = pager.getCurrentItem();
        updateTabStyles(currentPosition);
    }

    /** Builds the view of tab pos; the base shows the bare icon. */
    protected void addIconTab(int pos, Drawable drawable) {
        ImageView iv = new ImageView(getContext());
        iv.setImageDrawable(drawable);
        addTab(pos, iv);
    }

    /** Adds the tab view: a click selects the page unless it is a center item that may not be selected. */
    protected void addTab(final int pos, View tab) {
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageClickListener != null) pageClickListener.onPageClick(pos);
                if (canSelectCenterItem || !isCenterPosition(pos)) pager.setCurrentItem(pos, false);
            }
        });
        tabsContainer.addView(tab, pos, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }

    /** Marks tab position as selected; the base swaps in the selected icon. */
    protected void updateTabStyles(int position) {
        if (!(pager.getAdapter() instanceof PageIconSource)) return;
        PageIconSource src = (PageIconSource) pager.getAdapter();
        for (int n = 0; n < tabCount && n < tabsContainer.getChildCount(); n++) {
            View tab = tabsContainer.getChildAt(n);
            if (tab instanceof ImageView) ((ImageView) tab).setImageDrawable(n == position ? src.getSelectedTabIcon(n) : src.getTabIcon(n));
        }
    }

    /** Whether tab pos shows its icon alone: the unselectable center item does. */
    protected boolean isIconOnlyTab(int pos) {
        return !canSelectCenterItem && isCenterPosition(pos);
    }

    /** The center of an odd number of tabs. */
    public boolean isCenterPosition(int position) {
        return tabCount % 2 == 1 && position == tabCount / 2;
    }

    public boolean getCanSelectCenterItem() {
        return canSelectCenterItem;
    }

    public void setPagerCanSelectCenterItem(boolean can) {
        canSelectCenterItem = can;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabCount == 0 || tabsContainer.getChildCount() <= currentPosition) return;
        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft(), right = tab.getRight();
        if (currentOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left = currentOffset * next.getLeft() + (1f - currentOffset) * left;
            right = currentOffset * next.getRight() + (1f - currentOffset) * right;
        }
        int h = getHeight();
        canvas.drawRect(left, h - tabIconSize / 8f, right, h, indicatorPaint);
    }
}
