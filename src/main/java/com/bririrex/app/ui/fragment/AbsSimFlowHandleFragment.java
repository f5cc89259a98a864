/*
 * Base for rate-plan purchase screens: inflates one layout with a grid of SimRatePlan items, a
 * point-deduction toggle and alipay and wxpay choices, and keeps the selection in public fields
 * that subclasses read. Tapping a plan or the point toggle updates that state and calls the
 * abstract onSelectionChanged, while the payment toggles only repaint their icons.
 * calculateDeduction turns the user's points into a discount capped at the plan total, using a
 * per-point rate read from the host SimFlowBusinessActivity. The refresh in onResume and the
 * callback in setRatePlans run only while the shown flag is set.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.SimRatePlan;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.activity.SimFlowBusinessActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.bririrex.app.ui.widget.gridview.NoScrollGridView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class AbsSimFlowHandleFragment extends AbsTabFragment {
    /**
     * The click handler clears the other payment flag whenever one is toggled, so at most one of
     * wxpayChecked and alipayChecked is true, though both can be false.
     */
    public boolean wxpayChecked;
    protected ImageView wxpayCheckIcon;
    protected RelativeLayout purchaseRulesLayout;
    protected RelativeLayout wxpayCheckLayout;
    protected TextView payRules;
    protected TextView payAttention;
    /**
     * Set to the first plan by PlanAdapter.updatePlans and to the tapped plan by
     * planClickListener; getView highlights the item equal to it, and calculateDeduction does
     * nothing while it is null.
     */
    public SimRatePlan selectedPlan;
    protected View rootView;
    protected NoScrollGridView rateplanGrid;
    public AbsSimFlowHandleFragment.PlanAdapter planAdapter;
    protected TextView pointDeductionPrice;
    protected TextView purchaseTotalPrice;
    protected TextView payTotalPrice;
    protected RelativeLayout usePointCheck;
    protected ImageView usePointCheckIcon;
    protected TextView pointDeductionTip;
    protected RelativeLayout alipayCheckLayout;
    protected ImageView alipayCheckIcon;
    /**
     * Set through setShown; gates the refresh in onResume and the onSelectionChanged call in
     * setRatePlans.
     */
    protected boolean shown;
    public boolean alipayChecked;

    public boolean usePoints;
    /**
     * pointDiscount and deductionPoints are results of calculateDeduction shown by
     * updatePointDeductionTip; they keep their old values when the rate is negative or no plan is
     * selected.
     */
    public double pointDiscount;
    public int deductionPoints;
    /**
     * Multiplies the plan's ratePlanDiscount to form the total that points may offset.
     */
    public int quantity = 1;
    private java.util.List<SimRatePlan> planList = new ArrayList<SimRatePlan>();
    /**
     * One listener serves four views and dispatches on view id; only the point toggle calls
     * onSelectionChanged, so switching payment method never triggers a reprice.
     */
    private View.OnClickListener checkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.use_point_check:
                    usePoints = !usePoints;
                    refreshPointCheck();
                    onSelectionChanged();
                    break;
                case R.id.alipay_check_layout:
                    alipayChecked = !alipayChecked;
                    wxpayChecked = false;
                    refreshPaymentChecks();
                    break;
                case R.id.wxpay_check_layout:
                    alipayChecked = false;
                    wxpayChecked = !wxpayChecked;
                    refreshPaymentChecks();
                    break;
                case R.id.purchase_rules_layout:
                    // Opens the purchase rules page in WebActivity, taking both the URL and the
                    // title from string resources.
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("web_url", getLocalizedString(R.string.app_sim_rateplan_purchase_rules_url));
                    intent.putExtra("title", getLocalizedString(R.string.sim_rateplan_purchase_and_use_rule));
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * The tapped view is an item container whose tag getView set to its holder;
     * notifyDataSetChanged redraws every item so only the new selection keeps the highlighted
     * style.
     */
    private View.OnClickListener planClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.root:
                    PlanViewHolder holder = (PlanViewHolder) v.getTag();
                    selectedPlan = holder.plan;
                    planAdapter.notifyDataSetChanged();
                    onSelectionChanged();
                    // 刷新价格
                    break;
            }
        }
    };
    protected SimFlowBusinessActivity businessActivity;

    public AbsSimFlowHandleFragment() {
    }

    /**
     * Only this constructor sets businessActivity, and the cast throws ClassCastException for any
     * other activity type; with the no-arg constructor it stays null and calculateDeduction
     * changes nothing.
     */
    public AbsSimFlowHandleFragment(Activity activity) {
        businessActivity = (SimFlowBusinessActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView returns null but binds the activity and managers, so it must run
        // before inflating.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_sim_main_flow_handle, null);
        // initViews must come before bindListeners, which dereferences the views it looks up.
        initViews();
        bindListeners();
        return rootView;
    }

    private void initViews() {
        rateplanGrid = (NoScrollGridView) rootView.findViewById(R.id.rateplan_grid);
        // The adapter starts with an empty list until setRatePlans supplies plans.
        planAdapter = new AbsSimFlowHandleFragment.PlanAdapter(null);
        rateplanGrid.setAdapter(planAdapter);

        purchaseTotalPrice = (TextView) rootView.findViewById(R.id.purchase_total_price);
        payTotalPrice = (TextView) rootView.findViewById(R.id.pay_total_price);
        pointDeductionPrice = (TextView) rootView.findViewById(R.id.point_deduction_price);
        usePointCheck = (RelativeLayout) rootView.findViewById(R.id.use_point_check);
        usePointCheckIcon = (ImageView) rootView.findViewById(R.id.use_point_check_iv);
        pointDeductionTip = (TextView) rootView.findViewById(R.id.point_deduction_tip);
        // The selection defaults are reset each time the view is created, so earlier choices are
        // discarded.
        usePoints = false;

        alipayCheckLayout = (RelativeLayout) rootView.findViewById(R.id.alipay_check_layout);
        alipayCheckIcon = (ImageView) rootView.findViewById(R.id.alipay_check_icon);
        alipayChecked = true;// 默认选择支付宝支付

        wxpayCheckLayout = (RelativeLayout) rootView.findViewById(R.id.wxpay_check_layout);
        wxpayCheckIcon = (ImageView) rootView.findViewById(R.id.wxpay_check_icon);
        wxpayChecked = false;

        purchaseRulesLayout = (RelativeLayout) rootView.findViewById(R.id.purchase_rules_layout);
        payAttention = (TextView) rootView.findViewById(R.id.pay_attention);
        payRules = (TextView) rootView.findViewById(R.id.pay_rules);
    }

    private void bindListeners(){
        usePointCheck.setOnClickListener(checkClickListener);
        alipayCheckLayout.setOnClickListener(checkClickListener);
        wxpayCheckLayout.setOnClickListener(checkClickListener);
        purchaseRulesLayout.setOnClickListener(checkClickListener);
    }

    @Override
    public void onResume() {
        Logger.logDebug("AbsSimFlowHandleFragment", "onResume() isShow:" + shown);
        super.onResume();
        if (shown) {
            refreshViews();
        }
    }

    private void refreshViews() {
        // Order matters: the deduction is computed first because the tip and onSelectionChanged
        // read pointDiscount and deductionPoints.
        calculateDeduction();
        refreshPointCheck();
        updatePointDeductionTip();
        onSelectionChanged();
        refreshPaymentChecks();
    }

    public void updatePointDeductionTip() {
        int pointCount = SdkCore.getInstance().userMgr.getCurrentUser().point.totalPoints;
        // The format arguments are, in order, the user's total points, the points to deduct and
        // the discount prefixed with ¥.
        pointDeductionTip.setText(String.format(getLocalizedString(R.string.sim_rateplan_point_deducation_tip), pointCount
                , deductionPoints, "¥" + pointDiscount));
    }

    protected abstract void onSelectionChanged();

    public void refreshPaymentChecks() {
        refreshAlipayCheck();
        refreshWxpayCheck();
    }

    protected void refreshPointCheck() {
        usePointCheckIcon.setImageResource(usePoints ? R.drawable.flow_selected : R.drawable.no_select_state);
    }

    protected void refreshAlipayCheck() {
        alipayCheckIcon.setImageResource(alipayChecked ? R.drawable.flow_selected : R.drawable.no_select_state);
    }

    protected void refreshWxpayCheck() {
        wxpayCheckIcon.setImageResource(wxpayChecked ? R.drawable.flow_selected : R.drawable.no_select_state);
    }

    static class PlanViewHolder {
        TextView nameView;
        TextView priceView;
        RelativeLayout container;
        SimRatePlan plan;
    }

    public void setRatePlans(List<SimRatePlan> list) {
        // updatePlans ignores a null or empty list, keeping the previous plans and selection,
        // while planList still takes the argument.
        planAdapter.updatePlans(list);
        planList = list;
        if (shown) {
            onSelectionChanged();
        }
    }


    /**
     * Non-static so that it can write the fragment's selectedPlan and use its getContext and
     * string lookups.
     */
    private class PlanAdapter extends BaseAdapter {

        private List<SimRatePlan> plans;

        public PlanAdapter(List<SimRatePlan> defaultPlans) {
            if (defaultPlans == null) {
                plans = new ArrayList<SimRatePlan>();
            } else {
                plans = defaultPlans;
            }
        }

        public void updatePlans(List<SimRatePlan> list) {
            // A non-empty list replaces the plans and resets selectedPlan to its first item, so
            // each new list starts with its first plan selected.
            if (list != null && list.size() != 0) {
                selectedPlan = list.get(0);
                plans = list;
                notifyDataSetChanged();
            }

        }

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public Object getItem(int position) {
            return plans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the plan's own id as the item id.
            return plans.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlanViewHolder holder;
            // A new row is inflated and its views are cached in a holder; a recycled row reuses
            // the holder stored in its tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.sim_rateplan_item_for_buy, null);
                holder = new PlanViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.rateplan_name);
                holder.priceView = (TextView) convertView.findViewById(R.id.rateplan_price);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.root);
                convertView.setTag(holder);
            } else {
                holder = (PlanViewHolder) convertView.getTag();
            }
            SimRatePlan item = plans.get(position);
            holder.nameView.setText(formatFlow(item.getRatePlanFlow().doubleValue()));
            holder.priceView.setText(item.getRatePlanPrice() + getLocalizedString(R.string.sim_ratePlan_purchase_price_unit));

            // equals decides the highlight, so a plan from a new list matches the selection only
            // if SimRatePlan.equals treats them as equal.
            if (item.equals(selectedPlan)) {
                // set pre style
                holder.container.setBackgroundResource(R.drawable.sim_rateplan_pre_back);
                holder.nameView.setTextColor(getResources().getColor(R.color.comm_theme_color));
                holder.priceView.setTextColor(getResources().getColor(R.color.comm_theme_color));
            } else {
                // set nor style
                holder.container.setBackgroundResource(R.drawable.sim_rateplan_nor_back);
                holder.nameView.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
                holder.priceView.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
            }
            // The listener, tag and plan are set again on every bind because a recycled row may
            // now show a different plan; holder.plan links the tapped view back to its item.
            holder.container.setOnClickListener(planClickListener);
            holder.container.setTag(holder);
            holder.plan = item;

            return convertView;
        }

    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    public void calculateDeduction() {
        if (businessActivity != null) {
            double exchangeRate = businessActivity.availableBalance;// 1积分兑换的金额
            // Example at rate 0.01 and plan total 3.0: with 200 points, 2.0 ≤ 3.0, so all 200
            // points are used for a 2.0 discount; with 500 points, 5.0 > 3.0, so the discount is
            // capped at 3.0 and 300 points are deducted.
            if (exchangeRate > 0) {
                if (selectedPlan != null) {
                    User user = SdkCore.getInstance().userMgr.getCurrentUser();
                    double total = selectedPlan.ratePlanDiscount * quantity;
                    if (user.point.totalPoints  * exchangeRate <= total) {//总金额，抵扣不完
                        deductionPoints = user.point.totalPoints;
                        // Building the BigDecimal from String.valueOf keeps decimal rates exact,
                        // so 0.01 times 200 gives exactly 2.0.
                        pointDiscount = new BigDecimal(String.valueOf(exchangeRate)).multiply(new BigDecimal(deductionPoints)).doubleValue();
                    } else {
                        pointDiscount = total;
                        BigDecimal pdc11 = new BigDecimal(String.valueOf(pointDiscount));
                        BigDecimal pdc12 = new BigDecimal(String.valueOf(exchangeRate));
                        // divideToIntegralValue drops any fraction, so a total that is not a whole
                        // multiple of the rate deducts the whole number of points below it.
                        deductionPoints = pdc11.divideToIntegralValue(pdc12).intValue();
                    }
                }
            } else if (exchangeRate == 0) {
                // A zero rate clears both values, while a negative rate leaves them as they were.
                pointDiscount = 0;
                deductionPoints = 0;
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    private String formatFlow(double flowMB) {
        // Under 1024 the value is shown as whole MB, so 500.7 gives 500MB; up to 1024*1024 it is
        // divided by 1024 and truncated, so 1536 gives 1GB.
        if (flowMB < 1024) {
            return String.valueOf(String.valueOf(Double.valueOf(flowMB).intValue() + "MB"));
        } else if (flowMB < 1024 * 1024) {
            return String.valueOf(String.valueOf(Double.valueOf(flowMB / 1024).intValue() + "GB"));
        } else {
            return flowMB + "MB";
        }
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }



}
