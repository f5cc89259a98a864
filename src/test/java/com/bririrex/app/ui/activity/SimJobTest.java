package com.bririrex.app.ui.activity;

import static com.bririrex.app.ui.activity.ServiceJobs.idleUntil;
import static com.bririrex.app.ui.activity.ServiceJobs.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.model.SimHisFlowRecordPlan;
import com.bririrex.app.sdk.bz.vod.model.SimRatePlan;
import com.bririrex.app.ui.fragment.AbsSimFlowHandleFragment;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.fennera.gazer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The SIM job: from the Mine tab the connected camera's card is enabled, its usage and plans shown, a plan bought (the billing stand-in answers unpaid) and the card paused. */
@RunWith(RobolectricTestRunner.class)
public class SimJobTest {
    private Device camera;

    @Before
    public void start() throws Exception {
        CameraSteps.startCamera();
        ServiceJobs.startLoggedIn("sim@mail.com");
        // the camera added and connected: it reports its SIM card as the app asks for it
        CameraSteps.connect(CameraSteps.addCamera());
        camera = SdkCore.getInstance().deviceMgr.getDevList().get(0);
    }

    private static Adapter itemsOf(View pullToRefresh) {
        ListView list = (ListView) ((PullToRefreshListView) pullToRefresh).getRefreshableView();
        return list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
    }

    @Test
    public void aCardIsEnabledItsUsageAndPlansShownAPlanBoughtUnpaidAndTheCardPaused() throws Exception {
        ServiceJobs.tapMineRow(R.id.M6p_simcard_traffic_mange_row);
        SimManageActivity manage = Robolectric.buildActivity(SimManageActivity.class, opened(SimManageActivity.class)).setup().get();
        View enable = manage.findViewById(R.id.sim_enable_btn);
        idleUntil(() -> enable.getVisibility() == View.VISIBLE);
        StartedApp.tap(enable);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.user_know_btn) != null);
        Dialog gift = ShadowDialog.getLatestDialog();
        assertEquals(manage.getString(R.string.sim_first_activate_give_flow_tip, 3, "1.00G"),
                ((TextView) gift.findViewById(R.id.first_activate_give_flow_tip)).getText().toString());
        StartedApp.tap(gift.findViewById(R.id.user_know_btn));
        idleUntil(() -> camera.simCardParamInfo.dataTotalTraffic == 1024);

        // this month's usage: the free plan, nothing used
        StartedApp.tap(manage.findViewById(R.id.sim_flow_use_detail_ly));
        SimFlowHisRecordUsedActivity usage = Robolectric.buildActivity(SimFlowHisRecordUsedActivity.class,
                opened(SimFlowHisRecordUsedActivity.class)).setup().get();
        idleUntil(() -> itemsOf(usage.findViewById(R.id.sim_flow_pull_refresh_list)).getCount() > 0);
        SimHisFlowRecordPlan month = (SimHisFlowRecordPlan) itemsOf(usage.findViewById(R.id.sim_flow_pull_refresh_list)).getItem(0);
        assertEquals(1024, month.totalFlow, 0);
        assertEquals(0, month.usedFlow, 0);
        ListView months = (ListView) ((PullToRefreshListView) usage.findViewById(R.id.sim_flow_pull_refresh_list)).getRefreshableView();
        idleUntil(() -> months.findViewById(R.id.free_flow_data) != null);
        assertTrue(months.findViewById(R.id.free_flow_data).isShown()); // the month's row, its free plan's box

        ServiceJobs.scrollTo(manage.findViewById(R.id.ratePlan_more_layout));
        StartedApp.tap(manage.findViewById(R.id.ratePlan_more_layout));
        SimRatePlanDetailActivity detail = Robolectric.buildActivity(SimRatePlanDetailActivity.class,
                opened(SimRatePlanDetailActivity.class)).setup().get();
        idleUntil(() -> itemsOf(detail.findViewById(R.id.cur_month_flow)).getCount() > 0);
        assertEquals(SimRatePlan.FREE_RATE, ((com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan) itemsOf(detail.findViewById(R.id.cur_month_flow)).getItem(0))
                .getSimRatePlan().getRatePlanType());

        StartedApp.tap(manage.findViewById(R.id.sim_flow_handle_ly));
        SimFlowBusinessActivity buy = Robolectric.buildActivity(SimFlowBusinessActivity.class,
                opened(SimFlowBusinessActivity.class)).setup().get();
        AbsSimFlowHandleFragment main = (AbsSimFlowHandleFragment) buy.getSupportFragmentManager().getFragments().get(0);
        ViewGroup grid = (ViewGroup) main.getView().findViewById(R.id.rateplan_grid);
        idleUntil(() -> grid.getChildCount() == 2);
        assertTrue(!buy.isFinishing());
        // the open tab's title and the chosen (first) plan's name and price, in the theme colour
        StartedApp.readable(buy.findViewById(R.id.first_fragment_title));
        StartedApp.readable(grid.getChildAt(0).findViewById(R.id.rateplan_name));
        StartedApp.readable(grid.getChildAt(0).findViewById(R.id.rateplan_price));
        // the other (unchosen) plan's name and price read on its own box
        StartedApp.readable(grid.getChildAt(1).findViewById(R.id.rateplan_name));
        StartedApp.readable(grid.getChildAt(1).findViewById(R.id.rateplan_price));

        // 10 GB on top of the free 1 GB is over the month's purchase limit
        StartedApp.tap(grid.getChildAt(1).findViewById(R.id.root));
        StartedApp.tap(buy.findViewById(R.id.confirm_pay_btn));
        idleUntil(() -> buy.getString(R.string.sim_cur_month_purchase_flow_limit, "10G").equals(ServiceJobs.toast()));
        assertEquals(buy.getString(R.string.sim_cur_month_purchase_flow_limit, "10G"), ServiceJobs.toast());

        StartedApp.tap(grid.getChildAt(0).findViewById(R.id.root));
        StartedApp.tap(buy.findViewById(R.id.confirm_pay_btn));
        // in the last ten days before the 27th a main plan bought now is first warned of
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TwoButtonDialog
                && ShadowDialog.getLatestDialog().isShowing() || buy.getString(R.string.sim_rateplan_pay_invalid_state).equals(ServiceJobs.toast()));
        if (ShadowDialog.getLatestDialog() instanceof TwoButtonDialog && ShadowDialog.getLatestDialog().isShowing()) {
            StartedApp.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        }
        idleUntil(() -> buy.getString(R.string.sim_rateplan_pay_invalid_state).equals(ServiceJobs.toast()));
        assertEquals(buy.getString(R.string.sim_rateplan_pay_invalid_state), ServiceJobs.toast());

        // paused from the card's settings
        shadowOf(manage).clickMenuItem(R.id.action_sim_setting);
        SimFlowSettingActivity settings = Robolectric.buildActivity(SimFlowSettingActivity.class, opened(SimFlowSettingActivity.class)).setup().get();
        CompoundButton pause = (CompoundButton) settings.findViewById(R.id.setting_pause_simcard);
        StartedApp.tap(pause);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TwoButtonDialog && ShadowDialog.getLatestDialog().isShowing());
        StartedApp.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        idleUntil(() -> SimCardParamInfo.SIM_LIFE_STOP_STATE.equals(camera.simCardParamInfo.lifeState) && pause.isChecked());
        assertTrue(pause.isChecked());
    }

    /** The Setting row at the foot of the card's page answers a tap as the menu's settings item does: the card's settings, or the ask to enable the card first. */
    @Test
    public void theSettingRowOpensTheCardsSettingsOrAsksToEnableFirst() throws Exception {
        ServiceJobs.tapMineRow(R.id.M6p_simcard_traffic_mange_row);
        SimManageActivity manage = Robolectric.buildActivity(SimManageActivity.class, opened(SimManageActivity.class)).setup().get();
        ServiceJobs.scrollTo(manage.findViewById(R.id.setting_btn));
        StartedApp.tap(manage.findViewById(R.id.setting_btn));
        String enableFirst = manage.getString(R.string.sim_first_enable_tip);
        boolean[] answered = new boolean[1];
        idleUntil(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                answered[0] |= i.getComponent() != null && SimFlowSettingActivity.class.getName().equals(i.getComponent().getClassName());
            }
            return answered[0] |= enableFirst.equals(ServiceJobs.toast());
        });
        assertTrue("the Setting row did nothing", answered[0]);
    }
}
