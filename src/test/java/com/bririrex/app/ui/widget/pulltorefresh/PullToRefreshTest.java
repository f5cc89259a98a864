package com.bririrex.app.ui.widget.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenu;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuCreator;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Which callback a refresh reaches, the pull gesture and its trigger distance, and swipe rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void refreshReachesTheCallbacksTheListenerImplements() {
        PullToRefreshListView list = new PullToRefreshListView(context);
        // a listener with only onRefresh (as CouponListActivity's) hears both ends
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("refresh");
            }
        });
        list.setRefreshing();
        assertTrue(list.isRefreshing());
        list.setRefreshing(); // ignored while refreshing
        assertEquals("[refresh]", calls.toString());
        list.onRefreshComplete();
        assertFalse(list.isRefreshing());

        calls.clear();
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("up");
            }
        });
        list.setRefreshing();
        assertEquals("[down]", calls.toString());
    }

    private static MotionEvent ev(int action, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
    }

    /** Drags from y 10 to y 10+dy through the view's own touch handling. */
    private static void drag(PullToRefreshBase<?> v, float dy) {
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 10));
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 10 + dy / 2));
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 10 + dy));
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 10 + dy));
    }

    @Test
    public void pullMustPassTheTriggerDistanceAndTheModeMustAllowTheEnd() {
        PullToRefreshListView list = new PullToRefreshListView(context);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("refresh");
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        int trigger = list.triggerDistance;

        drag(list, trigger); // half the finger travel counts: too short
        assertEquals(0, calls.size());
        drag(list, 2 * trigger + 20);
        assertEquals(1, calls.size());
        list.onRefreshComplete();

        list.setMode(PullToRefreshBase.Mode.DISABLED);
        drag(list, 4 * trigger);
        list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        drag(list, 4 * trigger); // a pull down is not a pull from the end
        assertEquals(1, calls.size());
        drag(list, -4 * trigger); // the empty list is also at its end
        assertEquals(2, calls.size());
    }

    @Test
    public void swipeMenuRowsCarryTheCreatedButtonsAndKeepTheAdapterItems() {
        PullToRefreshAndSwipeMenu menuList = new PullToRefreshAndSwipeMenu(context);
        menuList.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(context);
                item.setWidth(90);
                menu.addMenuItem(item);
            }
        });
        menuList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        assertEquals("b", menuList.getAdapter().getItem(2)); // after the pull's header row
        View row = menuList.getAdapter().getView(1, null, menuList.getRefreshableView());
        row.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, row.getMeasuredWidth()); // the menu lies beyond the row's width
        assertEquals(2, ((android.view.ViewGroup) row).getChildCount());
    }
}
