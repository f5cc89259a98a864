package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.usermgr.LocalApiServer;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.fennera.gazer.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.concurrent.Callable;

/** The rank and SIM plan lists show what the server answers. */
@RunWith(RobolectricTestRunner.class)
public class ServiceListsTest {
    private static LocalApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalApiServer.start(); // the screens' server URLs are built on it, before the app starts
        assertNotNull(ServerUrls.trackRankUrl);
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        MediaJobsTest.waitFor(done, 15000);
    }

    /** The rank list puts the user's own entry first; a user outside the top ten is moved out of the list body. */
    @Test
    public void rankListShowsOwnRankFirst() throws Exception {
        server.answer(new URL(ServerUrls.trackRankUrl).getPath(), 200, "{\"scoreRank\":[{\"user\":{\"id\":2},\"rank\":1},"
                + "{\"user\":{\"id\":1},\"rank\":12}]}");
        StartedApp.start();
        User me = new User();
        me.id = 1;
        SplashStartTest.setField(SdkCore.getInstance().userMgr, "currentUser", me);
        TrackRankActivity a = Robolectric.buildActivity(TrackRankActivity.class).setup().get();
        idleUntil(() -> a.findViewById(R.id.rank_position) != null);
        RecyclerView list = (RecyclerView) a.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView first = (TextView) list.getChildAt(0).findViewById(R.id.rank_position);
        assertEquals(a.getString(R.string.track_rank_current_rank, 12), first.getText().toString());
    }

    /** The SIM plan screen lists the card's current plans from the server, a main plan described with its price, then the separator row. */
    @Test
    public void simPlanScreenShowsCurrentPlanWithPrice() throws Exception {
        server.answer(new URL(ServerUrls.simPurchasedRatePlanUrl).getPath(), 200, "{\"usingPlans\":[{\"expiryDate\":"
                + (System.currentTimeMillis() + 86400000L) + ",\"effectiveDate\":0,\"price\":30,\"flow\":1024,\"type\":1}],\"standbyPlans\":[]}");
        StartedApp.start();
        Device camera = new Device();
        camera.devUuid = "u";
        camera.bssid = "b";
        camera.simCardParamInfo.simCcid = "8986";
        SdkCore.getInstance().deviceMgr.getDevList().add(camera);
        SimRatePlanDetailActivity a = Robolectric.buildActivity(SimRatePlanDetailActivity.class,
                new Intent().putExtra("extra_uuid", "u").putExtra("extra_bssid", "b")).setup().get();
        ListView list = (ListView) ((PullToRefreshListView) a.findViewById(R.id.cur_month_flow)).getRefreshableView();
        Adapter plans = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        idleUntil(() -> plans.getCount() > 0);
        assertEquals(2, plans.getCount());
        View row = plans.getView(0, null, list);
        assertEquals(a.getString(R.string.sim_rateplan_detail_main_description, 30.0),
                ((TextView) row.findViewById(R.id.rateplan_description)).getText().toString());
        assertEquals(View.VISIBLE, plans.getView(1, null, list).findViewById(R.id.line).getVisibility());
    }
}
