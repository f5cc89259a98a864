/*
 * Shows several pages side by side: a ViewPager sits in the middle weighted slot between two empty
 * spacers, and with clipping off its neighbouring pages draw over the spacers. A transparent mask
 * above everything takes each touch and tracks its velocity. On release it either maps the touch
 * to an item for OnItemClickListener or turns the speed into a chain of WHAT_SCROLL messages that
 * move the pager one page per message, and it forwards the event to the pager as well. Pages come
 * from a GalleryAdapter wrapped in GalleryPagerAdapter; invalidating the adapter locks the
 * gallery, and notifying a change unlocks it and rebuilds every page.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.ui.helper.TouchHitTest;

import java.util.HashMap;
import java.util.LinkedList;

public class VGallery extends FrameLayout {

    /********************* 框体 *********************/
    private Context context;
    /**
     * Sits in the middle weighted slot; with clipping off, neighbouring pages draw over the
     * spacers beside it.
     */
    private GalleryPager pager;
    private View leftSpacer;
    private View rightSpacer;

    /********************* 展示布局 *********************/
    /**
     * 展示项数量
     */
    private int itemNum = 3;
    /**
     * Page margin in pixels, passed to setPageMargin and added to the spacing between items.
     */
    private int itemMargin = 4;
    /**
     * Holds the gallery width seen at the last layout; onLayout recomputes the spacer weights and
     * itemSpacing only when getWidth() differs from it.
     */
    private int itemWidth = 0;
    /**
     * 展示图片时实际间距
     */
    private int itemSpacing = 0;
    /**
     * Starts true, so touches and page creation stay off until setAdapter ends in
     * notifyDataSetChanged, which clears it.
     */
    private boolean locked = true;

    private GalleryPagerAdapter pagerAdapter;
    /**
     * Last view built for each position, used by the selection and click callbacks; destroyItem
     * does not remove entries.
     */
    private HashMap<Integer, View> viewCache = new HashMap<Integer, View>(15);

    /********************* 触摸手势 *********************/
    /**
     * 是否允许手势
     */
    private boolean gestureEnabled = true;
    /**
     * Fingers down minus ups and cancels; taps and flings are handled only when it is back to 0.
     */
    private int pressCount = 0;
    /**
     * Time of the last ACTION_DOWN; a press lasting 130 ms or more is not treated as a tap.
     */
    private long lastTouchTime;
    /**
     * 手指触摸速度监测
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();

    /********************* 触摸事件 *********************/
    private OnItemClickListener itemClickListener;
    private OnItemSelectedListener itemSelectedListener;

    public VGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        LinearLayout.LayoutParams lcp;
        LinearLayout.LayoutParams rcp;
        float r_itemNum;
        float r_itemMargin;

        if (itemWidth != getWidth()) {
            itemWidth = getWidth();
            lcp = (LinearLayout.LayoutParams) leftSpacer.getLayoutParams();
            rcp = (LinearLayout.LayoutParams) rightSpacer.getLayoutParams();
            
            // 整数相除
            r_itemMargin = itemMargin / this.itemWidth;
            // With the defaults itemNum 3, margin 4 and width 300: margin ratio 0, spacer weights
            // 1.0 each, total weight 3.0 and itemSpacing 300 / 3 + 4 = 104, one page width plus
            // the page margin, used by the click hit tests.
            r_itemNum = (float) (itemNum - 1) / 2.0f;
            lcp.weight = r_itemNum + r_itemMargin / 2.0f;
            rcp.weight = lcp.weight;
            float totalItemNum = 1.0f + 2.0f * lcp.weight;
            itemSpacing = (int) (this.itemWidth / totalItemNum) + itemMargin;
            leftSpacer.setLayoutParams(lcp);
            rightSpacer.setLayoutParams(rcp);
        }
    }

    private void initViews() {
        LinearLayout gallery = new LinearLayout(context);
        LinearLayout mask = new LinearLayout(context);

        leftSpacer = new View(context);
        rightSpacer = new View(context);
        pager = new GalleryPager(context);

        LayoutParams galleryP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LayoutParams maskP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gallery.setLayoutParams(galleryP);
        mask.setLayoutParams(maskP);
        gallery.addView(leftSpacer);
        gallery.addView(pager);
        gallery.addView(rightSpacer);
        gallery.setClipChildren(false);
        gallery.setOrientation(LinearLayout.HORIZONTAL);
        gallery.setGravity(Gravity.CENTER_HORIZONTAL);
        gallery.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        LinearLayout.LayoutParams leftSpacerP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams rightSpacerP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams pagerP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        leftSpacerP.weight = 1.0f;
        pagerP.weight = 1.0f;
        rightSpacerP.weight = 1.0f;
        leftSpacer.setLayoutParams(leftSpacerP);
        pager.setLayoutParams(pagerP);
        rightSpacer.setLayoutParams(rightSpacerP);

        // Both setters post their work through the handler, so the pager gets the margin and
        // offscreen limit on a later pass of the handler's queue.
        setItemMargin(itemMargin);
        setItemNum(itemNum);

        pager.setClipChildren(false);// Pager 各项布局是否跟随 Pager 裁剪
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(arg0, viewCache.get(arg0));
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // The spacers are redrawn on every scroll frame, since neighbouring pages are
                // drawn into their area.
                leftSpacer.invalidate();
                rightSpacer.invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                if(itemSelectedListener!=null){
                    itemSelectedListener.onScrollStateChanged(arg0);
                }
            }
        });

        mask.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The mask leaves the event unconsumed while the gallery is locked or gestures are
                // off.
                if (!gestureEnabled || locked) {
                    return false;
                }
                velocityTracker.addMovement(event);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressCount++;
                    lastTouchTime = System.currentTimeMillis();
                    // A new tracker for each press, so the fling speed only counts this gesture;
                    // the old one is recycled first.
                    velocityTracker.recycle();
                    velocityTracker = VelocityTracker.obtain();
                }else if(event.getAction() == MotionEvent.ACTION_CANCEL){
                    pressCount--;
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    pressCount--;
                   //先判断点击事件，再判断滑动事件
                    boolean consumed = dispatchItemClick(event);
                    
                    // A tap consumes the release; otherwise the release may start a fling, and
                    // either way the event still goes to the pager below.
                    if (!consumed) {
                        startFling();
                    }
                }
                
                // GalleryPager intercepts every event, so the pages' own child views never get
                // these touches; dragging is left to ViewPager.
                return pager.dispatchTouchEvent(event);
            }
        });
       addView(gallery,0);
       addView(mask,1);
    }

    private boolean dispatchItemClick(MotionEvent event) {
        boolean consumed = false;
        // A tap needs all fingers up, an adapter, an unlocked gallery and less than 130 ms since
        // ACTION_DOWN; anything else falls through to startFling.
        if ((pressCount > 0) || pagerAdapter == null || locked || System.currentTimeMillis() - lastTouchTime >= 130) {
            return consumed;
        }
        
        // With no listener the tap is still counted as consumed, so it never turns into a fling.
        if (itemClickListener == null) {
            consumed = true;
            return consumed;
        }
        
        int selection = pager.getCurrentItem();
        int offset = 0;
        int itemIdx = 0;
        // Left of the pager, item indices count back from the right spacer's edge, e.g.
        // itemSpacing 104, rightSpacer at x 200 and a touch at x 50: distance 150, index selection
        // - 1, offset 104 - 46 = 58.
        if (TouchHitTest.isInsideView(leftSpacer, event)) {
            offset = (int) (rightSpacer.getX() - event.getX()) % itemSpacing;
            offset = itemSpacing - offset;
            itemIdx = (int) (rightSpacer.getX() - event.getX()) / itemSpacing;
            itemIdx = selection - itemIdx;
            if (itemIdx >= 0) {
                itemClickListener.onItemClick(itemIdx, viewCache.get(itemIdx), offset, (int)event.getY());
            }
        }else if (TouchHitTest.isInsideView(rightSpacer, event)) {
            // Right of the pager, the count starts at the left spacer's width, e.g. width 100 and
            // a touch at x 250: distance 150, index selection + 1, offset 46; indices past the
            // last item are dropped.
            offset = (int) (event.getX() - leftSpacer.getWidth()) % itemSpacing;
            itemIdx = (int)(event.getX() - leftSpacer.getWidth()) / itemSpacing;
            itemIdx = selection + itemIdx;
            if (itemIdx < pagerAdapter.getCount()) {
                itemClickListener.onItemClick(itemIdx, viewCache.get(itemIdx), offset, (int)event.getY());
            }
        }else {
            // Inside the pager the selected item is reported with x measured from its left edge.
            offset = (int)(event.getX() - leftSpacer.getWidth());
            itemClickListener.onItemClick(selection, viewCache.get(selection), offset, (int)event.getY());
        }
        consumed = true;
        return consumed;
    }

    private void startFling() {
        if (pressCount > 0 || pagerAdapter == null || locked) {
            return;
        }
        
        // Velocity is in pixels per 100 ms and negated, so a leftward swipe gives a positive step
        // and moves toward higher indices.
        velocityTracker.computeCurrentVelocity(100);
        int velocityX = (int) -velocityTracker.getXVelocity();
        // Each 90 units count one page, e.g. 300 gives step 3 and three page moves after delays of
        // 40, 60 and 80 ms; under 90 in either direction no fling starts.
        int step = velocityX / 90;

        if(-1 < step && step < 1){
            return;
        }

        // executing scroll
        Message msg = handler.obtainMessage();
        msg.what = WHAT_SCROLL;
        msg.arg1 = step;
        handler.sendMessageDelayed(msg, getScrollDelay(msg.arg1));
    }

    private int getScrollDelay(int speed) {
        // Larger steps wait less; any magnitude above 5 keeps the 5 ms default, while 1 waits 80
        // ms.
        int delay = 5;
        switch (Math.abs(speed)) {
        case 1:
            delay = 80;
            break;
        case 2:
            delay = 60;
            break;
        case 3:
            delay = 40;
            break;
        case 4:
            delay = 20;
            break;
        case 5:
            delay = 10;
            break;
        }

        return delay;
    }

    private static final int WHAT_SCROLL = 1;
    private WeakHandler<VGallery> handler = new WeakHandler<VGallery>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SCROLL:
                    // Locking while a fling is queued stops the chain, since no further message is
                    // sent.
                    if (locked) {
                        return;
                    }
                    int sele = pager.getCurrentItem();
                    int scrollto = sele;
                    int max = pager.getAdapter().getCount();

                    if (msg.arg1 > 0) {
                        scrollto++;
                    } else {
                        scrollto--;
                    }
                    // The chain ends at either end of the list or when the remaining count reaches
                    // 0, so one fling moves at most |step| pages.
                    if (scrollto > -1 && scrollto < max) {
                        pager.setCurrentItem(scrollto, true);

                        Message next = handler.obtainMessage();
                        next.what = WHAT_SCROLL;
                        next.arg1 = msg.arg1 > 0 ? msg.arg1 - 1 : msg.arg1 + 1;
                        if (next.arg1 != 0) {
                            handler.sendMessageDelayed(next, getScrollDelay(next.arg1));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void setItemMargin(int margin) {
        // Negative margins are ignored; the new value reaches itemSpacing only at the next layout
        // with a changed width.
        if (margin >= 0) {
            itemMargin = margin;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pager.setPageMargin(itemMargin);
                    invalidate();
                }
            });
        }
    }

    public void setItemNum(int num) {
        if (num >= 1) {
            itemNum = num;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The pager keeps itemNum pages alive on each side of the current one, so the
                    // pages shown over the spacers are already built.
                    pager.setOffscreenPageLimit(itemNum);
                    invalidate();
                }
            });
        }
    }

    public void setGestureEnable(boolean enable) {
        gestureEnabled = enable;
    }
    
    /**
     * 自动滚动到指定项
     * @param which
     */
    public void setSelection(final int which) {
        // setAdapter must have been called first, as the range check reads pagerAdapter;
        // out-of-range indices are ignored.
        if (-1 < which && which < pagerAdapter.getCount()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(which);
                }
            });
        }
    }

    /**
     * @return 当前选中项
     */
    public int getSelection() {
        return pager.getCurrentItem();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        setOnItemSelectedListener(listener, true);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener, boolean firstCall) {
        itemSelectedListener = listener;
        if (firstCall) {
            // After 50 ms the current page is reported if its view is already cached; with
            // firstCall false nothing is reported until the page changes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int sele = pager.getCurrentItem();
                    if (viewCache.get(sele) != null && itemSelectedListener != null) {// 若选中项指定的视图已缓存，则直接调用
                                                                                      // OnItemSelectedListener
                        itemSelectedListener.onItemSelected(sele, viewCache.get(sele));
                    }
                }
            }, 50);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setAdapter(GalleryAdapter adapter) {
        if (adapter != null) {
            // Locks the pager adapter already attached to this adapter, if any; a new adapter has
            // none, so this does nothing.
            adapter.notifyDataSetInvalidated();
            pagerAdapter = new GalleryPagerAdapter(adapter);
            pager.setAdapter(pagerAdapter);
            // Routes to the new pager adapter, which unlocks the gallery and forces every page to
            // be rebuilt.
            adapter.notifyDataSetChanged();
        }
    }

    public GalleryAdapter getAdapter() {
        // Requires setAdapter to have been called.
        return pagerAdapter.adapter;
    }

    /**
     * 
     * pager 子类，增加锁定时禁用任何触摸操作的功能
     *
     */
    private class GalleryPager extends ViewPager {

        public GalleryPager(Context context) {
            super(context);
        }

        public boolean dispatchTouchEvent(MotionEvent ev) {
            // While locked every touch is swallowed and reported as handled.
            if (locked) {
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }

        public boolean onInterceptTouchEvent(MotionEvent e) {
            // Always intercepting keeps touches away from the pages' child views.
            return true;
        }

        public boolean onTouchEvent(MotionEvent e) {
            if (locked) {
                return true;
            }
            return super.onTouchEvent(e);
        }

    }

    /**
     * 
     * PagerAdapter 子类，通过 GalleryAdapter 加载视图
     * 
     *
     */
    private class GalleryPagerAdapter extends PagerAdapter {
        /**
         * True between notifyDataSetChanged and the observer's onChanged; getItemPosition then
         * answers POSITION_NONE, so the ViewPager discards every page.
         */
        boolean needsRefresh = false;

        LinkedList<View> recycledViews = new LinkedList<View>();
        GalleryAdapter adapter;

        public GalleryPagerAdapter(GalleryAdapter adapter) {
            this.adapter = adapter;
            adapter.pagerAdapter = this;
            registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // The refresh flag is cleared and, on a later handler pass, the current page
                    // is reported if its view is cached.
                    needsRefresh = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int sele = pager.getCurrentItem();
                            if (viewCache.get(sele) != null && itemSelectedListener != null) {
                                itemSelectedListener.onItemSelected(sele, viewCache.get(sele));
                            }
                        }
                    });
                }
            });
        }

        @Override
        public int getItemPosition(Object object) {
            return needsRefresh ? POSITION_NONE : super.getItemPosition(object);
        }

        /**
         * 解除锁定并强制重建所有项
         */
        @Override
        public void notifyDataSetChanged() {
            locked = false;
            needsRefresh = true;
            super.notifyDataSetChanged();
        }

        public void lock() {
            locked = true;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // Removed pages are queued for reuse as convertView in instantiateItem.
            recycledViews.addLast(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // While locked no view is created and null is returned as the page key.
            if (locked) {
                return null;
            }
            // The oldest recycled view, or null when none is left, is offered to the adapter as
            // convertView.
            View view = adapter.getView(position, pollRecycled(), container);
            container.addView(view);
            /** 缓存布局 */
            viewCache.put(position, view);
            
            return view;
        }

        View pollRecycled() {
            return recycledViews.isEmpty() ? null : recycledViews.removeFirst();
        }

    }

    /**
     * 跟踪滑动接口
     * 
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int position, View v);

        void onScrollStateChanged(int state);
    }

    /**
     * 点击事件接口
     *
     */
    public interface OnItemClickListener {
        /**
         * @param position 点击项位置
         * @param v 点击项视图
         * @param x 点击处相对该项的 x 偏移
         * @param y 点击处 y 坐标
         */
        void onItemClick(int position, final View v, int x, int y);
    }

    /**
     * 
     * 供 GalleryPagerAdapter 使用的数据适配器，负责创建各项 View
     * 
     */
    public static abstract class GalleryAdapter extends BaseAdapter {
        /**
         * Set by the GalleryPagerAdapter constructor; while it is null both notify methods below
         * do nothing.
         */
        private GalleryPagerAdapter pagerAdapter;

        /** 数据置空时执行 */
        @Override
        public void notifyDataSetInvalidated() {
            // Neither override calls the BaseAdapter version, so only the pager adapter hears
            // these notifications; invalidation locks the gallery instead of clearing it.
            if (pagerAdapter != null) {
                pagerAdapter.lock();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public abstract View getView(int position, View convertView, ViewGroup parent);
    }
}
