/*
 * Purchase page built on AbsSimFlowHandleFragment that sells one unit of the selected plan. It
 * shows this page's attention and rule texts and refreshes the point and payment choices when
 * shown. On every selection change it prices the plan once, minus the point discount when points
 * are used. The total is written to the host activity's pay label and stored in its price field.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.Logger;

import java.math.BigDecimal;

public class SimIncrementFlowFragment extends AbsSimFlowHandleFragment{

    public SimIncrementFlowFragment(Activity activity){
        super(activity);
    }

    /**
     * Public no-argument constructor, which Android uses to recreate the fragment; the other
     * constructor passes the activity to the base class.
     */
    public SimIncrementFlowFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super.onCreateView, because it uses rootView and the text views that the base
        // sets up.
        initViews();
        return rootView;
    }

    private void initViews() {
        payAttention.setText(getLocalizedString(R.string.sim_rateplan_purchase_increment_attention));
        payRules.setText(getLocalizedString(R.string.sim_rateplan_purchase_increment_tip));
    }

    @Override
    public void onResume() {
        Logger.debug("SimIncrementFlowFragment", "-----onResume()---isShow:" + shown);
        super.onResume();
        // Refreshes only when the base class marks the page as shown.
        if(shown){
            refreshAll();
        }
    }

    /**
     * Resets the texts, then the point choice, then the payment choices.
     */
    private void refreshAll(){
        initViews();
        refreshPointCheck();
        refreshPaymentChecks();
    }

    @Override
    public void onSelectionChanged() {
        // The deduction is computed and its tip updated before pointDiscount is read below.
        calculateDeduction();
        updatePointDeductionTip();
        double pointDiscountConver = 0;
        BigDecimal dealTotalPrice;
        if(selectedPlan != null){
            Logger.debug("SimIncrementFlowFragment", "refreshPurchasePrice() selectSimRatePlan:" + selectedPlan.toString());
            // Building from String.valueOf keeps the short decimal form of the double. The price
            // is rounded half up to 2 places: 29.9 becomes 29.90.
            BigDecimal perPrice = new BigDecimal(String.valueOf(selectedPlan.getRatePlanPrice())); //每次售价
            perPrice = perPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
            purchaseTotalPrice.setText("\u00a5" + perPrice.toString());
            payTotalPrice.setText("\u00a5" + perPrice.toString());
            pointDeductionPrice.setText("\u00a5" + (usePoints?pointDiscount:0));
            pointDiscountConver = usePoints?pointDiscount:0;
            // The discount is taken only when usePoints is set. For example, 29.90 minus 2.5 gives
            // a deal total of 27.40.
            dealTotalPrice = perPrice.subtract(new BigDecimal(String.valueOf(pointDiscountConver)));
        }else{
            purchaseTotalPrice.setText("\u00a50");
            payTotalPrice.setText("\u00a50");
            pointDeductionPrice.setText("\u00a50");
            // With no plan selected, every label shows zero and the host price is 0.
            dealTotalPrice = new BigDecimal(0);
        }

        businessActivity.payPriceView.setText(getLocalizedString(R.string.sim_flow_deal_total_price) + "\u00a5" + dealTotalPrice);
        // The host activity stores this amount as the price to pay.
        businessActivity.price = dealTotalPrice;
    }

    @Override
    public void onTabAppear(boolean shown) {
        super.onTabAppear(shown);
        // Before the view exists there is nothing to refresh, so only the base call runs.
        if (rootView != null) {
            if (shown) {
                Logger.debug("SimIncrementFlowFragment", "tabFragmentAppear view!=null:");
                refreshAll();
                // Reprices after the full refresh, so the labels match the current plan and point
                // choice.
                onSelectionChanged();
            }
        }
    }

    @Override
    protected boolean hasTitleBar() {
        return false;
    }

    @Override
    public String getTitle() {
        return getLocalizedString(R.string.sim_flow_pruchase_btn_txt);
    }
}
