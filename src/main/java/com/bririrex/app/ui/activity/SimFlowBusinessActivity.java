/*
 * Runs the SIM data plan purchase page: it loads the card's main plans and add-on packs, shows
 * them on two swipeable pages, and takes the chosen plan through limit checks, order creation and
 * payment. onCreate builds the views and both fragments, then a background task fills and sorts
 * the plan lists and hands them to the fragments. The confirm button starts a chain: startPay
 * reads the current fragment's choices, checkPurchaseLimit queries limits off the UI thread, an
 * optional expiry warning may ask for confirmation, createPreOrder registers the order, and doPay
 * opens Alipay or WeChat through BCPay. The pay result comes back through payCallback and
 * payResultHandler, or through onResume when hasCalledPay is still set. Either way saveRunningTime
 * waits and then asks the server whether tradeId was paid.
 */
package com.bririrex.app.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beecloud.BCPay;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.vod.model.SimRatePlan;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.helper.TradeIdGenerator;
import com.bririrex.app.ui.fragment.AbsSimFlowHandleFragment;
import com.bririrex.app.ui.fragment.SimIncrementFlowFragment;
import com.bririrex.app.ui.fragment.SimMainFlowHandleFragment;
import com.bririrex.app.ui.widget.MyViewPager;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.dialog.FlowHandleSuccessDialog;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SIM卡流量套餐购买页面
 *
 */
public class SimFlowBusinessActivity extends AbsActionbarActivity implements View.OnClickListener{
    /** SIM 卡 */
    public Device currentSim;
    /** SIM 卡套餐业务服务*/
    private VodService simBizService;
    /** 主套餐列表 */
    private List<SimRatePlan> mainRatePlans;
    /** 增值包列表 */
    private List<SimRatePlan> incrementRatePlans;
    /** 套餐处理碎片 */
    private AbsSimFlowHandleFragment[] handleFragments = new AbsSimFlowHandleFragment[2];
    /** 等待进度对话框 */
    private ProgressDialog progressDialog;
    /** SIM卡套餐流量业务成功后对话框*/
    private FlowHandleSuccessDialog purchaseSuccessDialog;
    /** 主套餐/增值包切换tab*/
    private LinearLayout mainFlowTab;
    /**
     * Tab for page index 1; onClick maps its id to page 1, as mainFlowTab maps to page 0.
     */
    private LinearLayout incrementFlowTab;
    /** viewpager控件*/
    private MyViewPager pager;
    /** 套餐碎片页面适配器*/
    private FragmentAdapter pagerAdapter;
    /** ViewPager页面（第一个、第二个）切换监听器*/
    private PageChangeListener pageChangeListener;
    /** 当前页面索引index*/
    private int currentPage = 0;
    /** 等待购买/续费 套餐*/
    private SimRatePlan selectedRatePlan;
    /** 购买的月份*/
    private int buyMonths;
    /** 支付方式 */
    private int payType = 10;
    /** 是否选择积分优惠 */
    private boolean useDiscount;
    /** 优惠率*/
    public double discountRate;
    /** 当前账号积分抵扣可用金额*/
    public double availableBalance;
    /** 可用的积分数*/
    public int extraCount;
    /** 购买价格 */
    public BigDecimal price;
    /** 一次最多购买的月数 */
    public int maxMonths = 12;
    /** 套餐购买需支付的钱（扣除积分抵扣金额后的）*/
    public TextView payPriceView;
    /** "确认充值"按钮*/
    private Button confirmPayButton;
    /** Activity上下文*/
    private Context context;
    /** 碎片界面1的tab状态背景*/
    private ImageView mainFlowStateView;
    /** 碎片界面2的tab状态背景*/
    private ImageView incrementFlowStateView;
    /** 碎片界面1的tab标题*/
    private TextView mainFlowTitleView;
    /** 碎片界面2的tab标题*/
    private TextView incrementFlowTitleView;
    /**
     * Resolved once in onCreate from comm_theme_color; updateTabStyle gives it to the title of the
     * selected tab.
     */
    private int activeColor;
    /**
     * Resolved once in onCreate from gray_80; updateTabStyle gives it to the title of the tab that
     * is not selected.
     */
    private int inactiveColor;
    /**
     * Set by startPay to the fragment of the current page. doPay later reads usePoints and
     * deductionPoints from it, so doPay depends on startPay having run first in the same purchase.
     */
    public AbsSimFlowHandleFragment currentFragment = null;
    /** 生成tradeId*/
    private String tradeId = "";
    /** 判断是否已经去了支付平台*/
    private boolean hasCalledPay = false;
    /** 是否正在请求购买数据 */
    private boolean isPurchasing = false;
    /** 即将到期提醒天数*/
    private static int expiryAlarmDays = 10;
    /** 预创建订单支付的参数*/
    private HashMap<String, String> preOrderParams = new HashMap<String, String>();

    /**
     * The order matters here: currentSim and simBizService must be set before the loading task
     * reads them, and context must be set before the colors are resolved through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sim_flow_business);
        // The device is picked from the device manager by the extra_uuid and extra_bssid extras
        // that started this activity.
        currentSim = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(
                getIntent().getStringExtra("extra_uuid"),
                getIntent().getStringExtra("extra_bssid"));
        simBizService = SdkCore.getInstance().vodService;

        context = this;
        activeColor = context.getResources().getColor(R.color.comm_theme_color);
        inactiveColor = context.getResources().getColor(R.color.gray_80);

        // Must run before startVerifyPhoneActivity, because it creates both fragments, and the
        // loading task's onPostExecute casts handleFragments[0] and [1] to hand them the plans.
        checkAppInitialized();
        startVerifyPhoneActivity();
        bindClickListeners();
    }

    /**
     * Finds the views, attaches the two-page adapter and the swipe listener, and applies the
     * initial selection for page 0. It also creates the empty plan lists and the cancelable
     * waiting dialog used throughout the purchase chain.
     */
    private void checkAppInitialized() {
        mainFlowTab = (LinearLayout) findViewById(R.id.main_flow_handle_tab);
        incrementFlowTab = (LinearLayout) findViewById(R.id.increment_flow_handle_tab);
        pager = (MyViewPager) findViewById(R.id.pager);
        pagerAdapter = new FragmentAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentPage);
        pageChangeListener = new PageChangeListener();
        pager.setOnPageChangeListener(pageChangeListener);

        payPriceView = (TextView) findViewById(R.id.pay_price);
        confirmPayButton = (Button) findViewById(R.id.confirm_pay_btn);

        mainFlowStateView = (ImageView) findViewById(R.id.mian_flow_state);
        incrementFlowStateView = (ImageView) findViewById(R.id.increment_flow_state);
        mainFlowTitleView = (TextView) findViewById(R.id.first_fragment_title);
        incrementFlowTitleView = (TextView) findViewById(R.id.second_fragment_title);

        // refreshFragmentSelection calls getItem for both indices, and the first getItem call
        // fills every empty slot of handleFragments, so both fragments exist from this point on.
        refreshFragmentSelection();
        updateTabStyle();

        // The lists start empty here and are filled only by the background task in
        // startVerifyPhoneActivity, which runs after this method.
        mainRatePlans = new ArrayList<SimRatePlan>();
        incrementRatePlans = new ArrayList<SimRatePlan>();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sim_rateplan_purchase_wait_tip));
        progressDialog.setIndeterminate(true);
        // Cancelable, so the user can dismiss the wait with the back key while a background step
        // is still running.
        progressDialog.setCancelable(true);
    }

    /**
     * Loads the card's plans in the background behind a loading dialog. It queries the main plans
     * first and the add-on packs second, then passes both lists, sorted, to their fragments.
     */
    private void startVerifyPhoneActivity() {
        AsyncTask<Object, Void, Boolean> asyncLoad = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                String progressMsg = getString(R.string.comm_con_waiting);
                // Other open dialogs are closed first so the loading dialog is the only one
                // showing.
                BaseDialog.dismissAll();
                LoadingDialog.create(context, progressMsg).show(60);
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                availableBalance = simBizService.getPointsDiscountRate();
                // the plans on sale for this card: main plans, then add-on packs
                HashMap<Long, List<SimRatePlan>> plans = new HashMap<Long, List<SimRatePlan>>();
                String iccid = currentSim.simCardParamInfo.simCcid;
                // The query fills the map and returns a number. A positive value becomes the
                // purchase month cap, for example 6 gives maxMonths 6, while 0 or less keeps the
                // default of 12.
                int months = simBizService.querySalesRatePlans(plans, iccid, SimRatePlan.MONTHLY_RATE);
                if (months > 0) maxMonths = months;
                // The map's keys are dropped and all plan lists are merged into one flat list.
                for (List<SimRatePlan> list : plans.values()) mainRatePlans.addAll(list);
                // The map is cleared so that the add-on query starts empty and no main plan ends
                // up in incrementRatePlans.
                plans.clear();
                simBizService.querySalesRatePlans(plans, iccid, SimRatePlan.INCREMENT_RATE);
                for (List<SimRatePlan> list : plans.values()) incrementRatePlans.addAll(list);
                // The result is always true; onPostExecute decides what to do from whether the
                // lists are empty.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // If either list came back empty, the page is closed and a plan error toast is
                // shown.
                if (mainRatePlans.size() == 0 || incrementRatePlans.size() == 0) {
                    finish();
                    ToastUtil.showLongRes(R.string.sim_rateplan_bug_exception);
                }
                BaseDialog.dismissAll();
                // Sorting uses SimRatePlan's own natural ordering.
                Collections.sort(mainRatePlans);
                Collections.sort(incrementRatePlans);
                ((SimMainFlowHandleFragment) handleFragments[0]).setRatePlans(mainRatePlans);
                ((SimIncrementFlowFragment) handleFragments[1]).setRatePlans(incrementRatePlans);
            }
        };
        TaskExecutor.execute(asyncLoad);
    }

    /**
     * 处理微信、支付宝支付结果（查询后台支付状态等耗时任务放到子线程中）
     */
    private void saveRunningTime() {
        // Both onResume and payResultHandler's message 7 can call this. The flag is set in
        // onPreExecute and cleared in onPostExecute, both on the UI thread, so a second call
        // during a running check returns at once.
        if (isPurchasing) {
            return ;
        }

        AsyncTask<Object, Void, Integer> asyncTask = new AsyncTask<Object, Void, Integer>() {
            @Override protected void onPreExecute() {
                isPurchasing = true;
                progressDialog.show();
            }

            @Override protected Integer doInBackground(Object... arg0) {
                Integer result;

                // 等待后台处理支付结果
                try {
                    // Waits a fixed ten seconds before the first and only status query, so the
                    // server has time to record the payment.
                    Thread.sleep(1000*10);
                } catch (Exception e) {
                    Logger.debug("SimFlowBusinessActivity", e.getMessage());
                }
                // Uses the tradeId set by createPreOrder. Status 1 counts as paid; any other value
                // is reported as a failed payment.
                int payStatus = simBizService.queryAuditStatus(tradeId);
                if (1 == payStatus) {
                    result = 0;
                    // After a paid order, the card's life state is refreshed through
                    // checkSimCardLifeState unless it is already "ACTIVATED_NAME".
                    if (!"ACTIVATED_NAME".equals(currentSim.simCardParamInfo.lifeState)) {
                        SdkCore.getInstance().vodService.checkSimCardLifeState(currentSim);
                    }
                } else{
                    result = 1;
                }
                return result;
            }

            @Override protected void onPostExecute(Integer value) {
                progressDialog.dismiss();
                if (value == 0) {
                    // Any earlier success dialog is closed before a new one replaces it, so at
                    // most one is showing.
                    if (purchaseSuccessDialog != null) {
                        purchaseSuccessDialog.dismiss();
                        purchaseSuccessDialog = null;
                    }
                    purchaseSuccessDialog = new FlowHandleSuccessDialog(SimFlowBusinessActivity.this);
                    purchaseSuccessDialog.setOnConfirmListener(new FlowHandleSuccessDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Confirming the success dialog closes the purchase page.
                            finish();
                        }
                    });
                    purchaseSuccessDialog.show();
                } else {
                    ToastUtil.showLongRes(R.string.sim_rateplan_buy_pay_failed);
                }
                // Cleared after both outcomes so that a later payment can be checked.
                isPurchasing = false;
            }
        };
        TaskExecutor.execute(asyncTask);
    }

    @Override
    protected void onRestart() {
        Logger.debug("SimFlowBusinessActivity", "-----onRestart()---");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Logs the flag before handling it, to follow the return from the payment app.
        Logger.debug("SimFlowBusinessActivity", "-----onResume()---isHasCalledPay:"+hasCalledPay);
        super.onResume();
        // hasCalledPay is still true when a payment app was launched but payCallback has not
        // cleared the flag. Returning to the page then starts a status check. The flag is cleared
        // first so the check runs only once.
        if (hasCalledPay) {
            hasCalledPay = false;
            saveRunningTime();
        }
    }

    /**
     * Marks only the fragment at currentPage as shown and all others as hidden; getItem returns
     * the cached instances, so no new fragments are made.
     */
    private void refreshFragmentSelection() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            AbsSimFlowHandleFragment fragment = (AbsSimFlowHandleFragment) pagerAdapter
                    .getItem(i);
            fragment.setShown(currentPage == i);
        }
    }

    private void bindClickListeners() {
        mainFlowTab.setOnClickListener(this);
        incrementFlowTab.setOnClickListener(this);
        confirmPayButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the page; any other item goes to the base class, and its result is
        // returned.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        // Tab taps set currentPage before moving the pager. onPageSelected may also run for the
        // same change, and it repeats the same style and selection updates, which give the same
        // result.
        switch (view.getId()) {
            case R.id.main_flow_handle_tab:
                currentPage = 0;
                pager.setCurrentItem(0);
                updateTabStyle();
                refreshFragmentSelection();
                break;
            case R.id.increment_flow_handle_tab:
                currentPage = 1;
                pager.setCurrentItem(1);
                updateTabStyle();
                refreshFragmentSelection();
                break;
            case R.id.confirm_pay_btn:
                startPay();
                break;
            default:
                break;
        }
    }

    /**
     * Only pages 0 and 1 change the styling; any other currentPage leaves the tabs as they are.
     */
    private void updateTabStyle() {
        if (currentPage == 0) {
            mainFlowStateView.setBackgroundColor(getResources().getColor(R.color.comm_theme_color));
            incrementFlowStateView.setBackgroundColor(getResources().getColor(R.color.shape_solid_nor_color));
            mainFlowTitleView.setTextColor(activeColor);
            incrementFlowTitleView.setTextColor(inactiveColor);
        } else if (currentPage == 1) {
            mainFlowStateView.setBackgroundColor(getResources().getColor(R.color.shape_solid_nor_color));
            incrementFlowStateView.setBackgroundColor(getResources().getColor(R.color.comm_theme_color));
            mainFlowTitleView.setTextColor(inactiveColor);
            incrementFlowTitleView.setTextColor(activeColor);
        }
    }

    /**
     * Opens the waiting dialog before the async chain. Every later failure path closes it, and a
     * successful path closes it once the payment request is sent.
     */
    private void startPay(){
        progressDialog.show();
        if (currentPage == 0) {
            currentFragment = handleFragments[currentPage];
            // The main page takes the month count from the fragment's quantity; an add-on pack is
            // always bought for one month.
            buyMonths = ((SimMainFlowHandleFragment) currentFragment).quantity;
        } else if (currentPage == 1) {
            currentFragment = handleFragments[currentPage];
            buyMonths = 1;
        }
        selectedRatePlan = currentFragment.selectedPlan;
        // Alipay wins if both boxes are checked. If neither is checked, payType becomes 9, and
        // doPay's switch then reaches its default branch without starting a payment.
        if (currentFragment.alipayChecked) {
            payType = 10;
        } else if (currentFragment.wxpayChecked){
            payType = 11;
        } else {
            payType = 9;
        }
        // The points choice and rate are copied now; doPay reads discountRate only when
        // useDiscount is true.
        useDiscount = currentFragment.usePoints;
        discountRate = currentFragment.pointDiscount;
        checkPurchaseLimit();
    }

    private void showExpiryAlarm(long spareDay) {
        // The warning text is a format string that receives the remaining day count.
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, String.format(getString(R.string.sim_purchase_rateplan_expiry_day_alarm), spareDay));
        dialog.autoDismiss = true;
        // Confirming continues the purchase with createPreOrder; cancelling only closes the
        // waiting dialog and ends the attempt.
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPreOrder();
                dialog.dismiss();
                // The waiting dialog is shown again because checkPurchaseLimit closed it before
                // showing this warning.
                progressDialog.show();
            }
        });
        dialog.setCancelCallback(new TwoButtonDialog.CancelCallback() {

            @Override public void onCancelled() {
                progressDialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Counts the days left before the 27th of the month, the cutoff this page uses for its expiry
     * warning.
     */
    private long calcSpareDay() {
        Calendar nowCa = Calendar.getInstance();
        Calendar endCa = Calendar.getInstance();
        long spareDay;
        if (nowCa.get(Calendar.DAY_OF_MONTH) <= 26) {
            // Day 20 gives 26 - 20 + 1 = 7; day 26 gives 1; day 1 gives 26.
            spareDay = 26 - nowCa.get(Calendar.DAY_OF_MONTH) + 1;
        } else {
            // After the 26th, the end is midnight at the start of the 27th of the next month, and
            // TimeUtils.toDays turns the millisecond gap into days.
            endCa.set(nowCa.get(Calendar.YEAR), nowCa.get(Calendar.MONTH), 27, 0, 0, 0);
            endCa.add(Calendar.MONTH, 1);
            spareDay = TimeUtils.toDays(endCa.getTimeInMillis()-nowCa.getTimeInMillis());
        }
        Logger.debug("SimFlowBusinessActivity", "spareDay:"+spareDay+" nowCa:"+nowCa.getTimeInMillis());
        return spareDay;
    }

    /**
     * Runs in this order: server limit query, local flow cap check, then the expiry warning. The
     * first check that fails ends the attempt with a toast, or with the warning dialog.
     */
    private void checkPurchaseLimit() {
        AsyncTask<Object, Void, Boolean> asyncTask = new AsyncTask<Object, Void, Boolean>() {

            @Override protected Boolean doInBackground(Object... arg0) {
                // A query result of 0 counts as success; any other value shows the plan error
                // toast.
                return (0 == simBizService.queryLimitBuyFlow(currentSim));
            }

            @Override protected void onPostExecute(Boolean result) {
                if (!result) {
                    progressDialog.dismiss();
                    ToastUtil.showLongRes(R.string.sim_rateplan_bug_exception);
                    return ;
                } else if (exceedsBuyLimit()) {
                    progressDialog.dismiss();
                    ToastUtil.showLong(String.format(getString(R.string.sim_cur_month_purchase_flow_limit),
                            StringUtils.formatStorage(currentSim.simCardParamInfo.LimitBuyMaxFlow)));
                    return ;
                }
                long spareDay = calcSpareDay();
                // && binds tighter than ||, so the warning applies to a type 2 plan, or to a type
                // 1 plan when the card has no main plan this month. With expiryAlarmDays 10, days
                // 17 to 26 give a count of 10 or less and show the warning, while day 16 gives 11
                // and does not.
                if (spareDay <= expiryAlarmDays && (selectedRatePlan.getRatePlanType() == 2 ||
                        selectedRatePlan.getRatePlanType() == 1 && !currentSim.simCardParamInfo.isMainPalnInCurMonth())) {
                    progressDialog.dismiss();
                    showExpiryAlarm(spareDay);
                    return ;
                } else {
                    createPreOrder();
                }
            }
        };
        TaskExecutor.execute(asyncTask);
    }

    private void createPreOrder(){
        // The tradeId is built from the ICCID and kept in a field. doPay sends it to BCPay and
        // saveRunningTime queries it, so it must stay the same from here until the status check.
        tradeId = TradeIdGenerator.appendTimestamp(currentSim.simCardParamInfo.simCcid);
        // preOrderParams is a field reused on every attempt; each put overwrites the same keys, so
        // no value from an earlier order stays behind.
        preOrderParams.put("ratePlanId", String.valueOf(selectedRatePlan.getId()));
        // the keys that the order call sends
        preOrderParams.put("iccid", currentSim.simCardParamInfo.simCcid);
        preOrderParams.put("ratePlanCode", selectedRatePlan.getRatePlanCode());
        preOrderParams.put("months", String.valueOf(buyMonths));
        // Both branches send the plan type as a string, so a type 1 plan sends "1" and a type 2
        // plan sends "2".
        if (selectedRatePlan.getRatePlanType()==1) {
            preOrderParams.put("buyType", String.valueOf(1));
        } else {
            preOrderParams.put("buyType", String.valueOf(selectedRatePlan.getRatePlanType()));
        }
        preOrderParams.put("tradeId", String.valueOf(tradeId));
        Logger.debug("SimFlowBusinessActivity", "doPayCreatePreOrder maps:" + preOrderParams.toString());
        AsyncTask<Object, Void, Boolean> asyncTask = new AsyncTask<Object, Void, Boolean>() {
            private VodService.TradeResult tradeResult;

            @Override protected Boolean doInBackground(Object... arg0) {
                tradeResult = new VodService.TradeResult();
                // Only a return value of 0 lets onPostExecute go on to doPay; anything else closes
                // the waiting dialog and shows the plan error toast.
                return (0 == simBizService.createPayOrder(preOrderParams, tradeResult));
            }

            @Override protected void onPostExecute(Boolean result) {
                if (!result) {
                    progressDialog.dismiss();
                    ToastUtil.showLongRes(R.string.sim_rateplan_bug_exception);
                } else {
                    doPay();
                }
            }
        };
        TaskExecutor.execute(asyncTask);
    }

    /**
     * The same plan and month test as the expiry warning, plus a cap check. For example, with 800
     * already used, a 300 plan and a cap of 1000, 800 + 300 > 1000 blocks the purchase.
     */
    private boolean exceedsBuyLimit() {
        return (selectedRatePlan.getRatePlanType() == 2 ||
                selectedRatePlan.getRatePlanType() == 1 && !currentSim.simCardParamInfo.isMainPalnInCurMonth()) &&
                currentSim.simCardParamInfo.dataTotalTraffic + selectedRatePlan.getRatePlanFlow() > currentSim.simCardParamInfo.LimitBuyMaxFlow;
    }

    /**
     * 执行购买流量套餐业务
     */
    private void doPay() {
        // Extra order data handed to BCPay with the payment request, alongside the title, amount
        // and tradeId.
        Map<String, String> mapOptional = new HashMap<String, String>();
        mapOptional.put("ratePlanId", String.valueOf(selectedRatePlan.getId()));
        // The discount sent is the fragment's point discount when points are used, and 0.0 when
        // they are not.
        mapOptional.put("discount", String.valueOf(useDiscount?discountRate:0.0));
        mapOptional.put("buy_months", String.valueOf(buyMonths));
        mapOptional.put("iccid", currentSim.simCardParamInfo.simCcid);
        mapOptional.put("buyDate", String.valueOf(System.currentTimeMillis()));
        mapOptional.put("pointsId", String.valueOf(SdkCore.getInstance().userMgr.getCurrentUser().point.id));
        // Reads usePoints straight from currentFragment, not from the useDiscount copy made in
        // startPay.
        if (currentFragment.usePoints) {
            mapOptional.put("deductionPoints", String.valueOf(currentFragment.deductionPoints));
        } else {
            mapOptional.put("deductionPoints", String.valueOf(0));
        }
        if (selectedRatePlan.getRatePlanType()==1) {
            mapOptional.put("buyType", String.valueOf(1));
        } else {
            mapOptional.put("buyType", String.valueOf(selectedRatePlan.getRatePlanType()));
        }
        Logger.debug("SimFlowBusinessActivity", "mapOptional:" + mapOptional.toString());
        // The price is scaled by 100 and the fraction is cut off: 12.50 becomes 1250, and 12.345
        // becomes 1234.
        int orderNum = price.multiply(new BigDecimal("100")).intValue();
        Logger.debug("SimFlowBusinessActivity", "orderNum:" + tradeId.toString());
        switch (payType) {
            case 10:
                hasCalledPay = true;
                // hasCalledPay is set before the request so that onResume can start a status check
                // if the user returns before payCallback runs. The waiting dialog is closed as the
                // payment app takes over.
                BCPay.getInstance(this).reqAliPaymentAsync(getString(R.string.sim_flow_purchase_title), orderNum, tradeId, mapOptional, payCallback);
                progressDialog.dismiss();
                break;
            case 11:
                // WeChat is used only when the app is installed and supports payment. Otherwise a
                // toast is shown and hasCalledPay stays false, so no status check follows.
                if (BCPay.isWXAppInstalledAndSupported() && BCPay.isWXPaySupported()) {
                    hasCalledPay = true;
                    BCPay.getInstance(this).reqWXPaymentAsync(getString(R.string.sim_flow_purchase_title), orderNum, tradeId, mapOptional, payCallback);
                } else {
                    progressDialog.dismiss();
                    ToastUtil.showLong(getString(R.string.sim_rateplan_handle_wxpay_no_ready));
                }
                break;
            default:
                break;
        }
        Logger.debug("SimFlowBusinessActivity", "-----after pay---isHasCalledPay:"+hasCalledPay);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override public void onStop() {
        super.onStop();
        // Closes the waiting dialog whenever the page stops, including while a payment app is in
        // front.
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // Tells the base activity that this page does not need a device connection.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued pay result messages so none of them are handled after the activity is
        // destroyed.
        payResultHandler.clearMessages();
    }

    /**
     * Turns payCallback's codes into UI actions: 7 (SUCCESS) starts the server status check, 6
     * (CANCEL) shows the cancel toast, and 5 and 8 (UNKNOWN, FAIL, anything else) show the invalid
     * state toast.
     */
    private WeakHandler<SimFlowBusinessActivity> payResultHandler = new WeakHandler<SimFlowBusinessActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    ToastUtil.showLongRes(R.string.sim_rateplan_pay_invalid_state);
                    break;
                case 6:
                    ToastUtil.showLongRes(R.string.sim_rateplan_pay_cancel);
                    break;
                case 7:
                    saveRunningTime();
                    break;
                case 8:
                    ToastUtil.showLongRes(R.string.sim_rateplan_pay_invalid_state);
                    break;
            }
        }
    };

    BCCallback payCallback = new BCCallback() {
        @Override
        public void done(final BCResult bcResult) {
            Logger.debug("SimFlowBusinessActivity", "-----BCCallback()---");
            // Clearing the flag here keeps onResume from starting a second check after the
            // callback has already reported a result.
            hasCalledPay = false;
            Logger.debug("SimFlowBusinessActivity", "-----BCCallback()---isHasCalledPay:"+hasCalledPay);
            final BCPayResult bcPayResult = (BCPayResult) bcResult;
            progressDialog.dismiss();
            //结果类型
            String result = bcPayResult.getResult();

            // The result goes through payResultHandler instead of being handled here, so the
            // toasts and saveRunningTime run on the handler's thread.
            Message msg = payResultHandler.obtainMessage();
            // Any result string other than the four named ones is also mapped to 5.
            if (result.equals("SUCCESS")) {
                msg.what = 7;
            }else if (result.equals("CANCEL")) {
                msg.what = 6;
            }else if (result.equals("FAIL")) {
                // FAIL details are only logged; the user sees the invalid state toast from message
                // 8.
                String reason = "failed reason" + bcPayResult.getErrCode() +" # " +
                        bcPayResult.getErrMsg() + " # "  + bcPayResult.getDetailInfo();
                Logger.debug("SimFlowBusinessActivity", "BCPayResult.RESULT_FAIL:"+reason);
                msg.what = 8;
            }else if (result.equals("UNKNOWN")) {
                msg.what = 5;
            } else {
                msg.what = 5;
            }
            payResultHandler.sendMessage(msg);
        }
    };

    /** Sim卡流量套餐购买碎片界面适配器 */
    private class FragmentAdapter extends FragmentPagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the cached fragment when one exists. On the first miss it creates every empty
         * slot in one pass, so page 1 exists even if only page 0 was asked for. Slot 0 also gets
         * the card's last purchase date.
         */
        @Override
        public Fragment getItem(int index) {
            Logger.debug("SimFlowBusinessActivity", "index:"+index);
            AbsSimFlowHandleFragment f = null;
            if (handleFragments[index] != null) {
                f = handleFragments[index];
            } else {
                for (int i = 0; i < handleFragments.length; i++) {
                    if (handleFragments[i] != null) continue;
                    switch (i) {
                        case 0:
                            f = new SimMainFlowHandleFragment(SimFlowBusinessActivity.this);
                            if (currentSim != null && currentSim.simCardParamInfo != null) {
                                ((SimMainFlowHandleFragment) f).purchaseDate = currentSim.simCardParamInfo.getLastBoughtRatePlanCal();
                            }
                            break;
                        case 1:
                            f = new SimIncrementFlowFragment(SimFlowBusinessActivity.this);
                            break;
                        default:
                            return null;
                    }
                    handleFragments[i] = f;
                }
                f = handleFragments[index];
            }
            return f;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the size of handleFragments.
            return 2;
        }
    }

    /** 碎片界面滑动监听切换*/
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int i) {
            // Swiping updates currentPage, the tab colors and the shown flags, the same steps a
            // tab tap performs.
            Logger.debug("SimFlowBusinessActivity", "onPageSelected i:" + i);
            currentPage = i;
            updateTabStyle();
            refreshFragmentSelection();
        }
    }
}
