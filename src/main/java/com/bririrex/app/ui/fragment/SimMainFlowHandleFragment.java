/*
 * Purchase page that adds a month count to the SIM plan purchase. The add and subtract buttons
 * keep quantity between 1 and the host's maxMonths, and each change updates the month text, the
 * price and the list of months covered. The price is plan price times quantity, rounded to 2
 * places, minus the point discount when points are used, and it is written to the host's pay label
 * and price. When purchaseDate is null, the covered months start from today using a cutoff on the
 * 26th; otherwise they start from purchaseDate.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class SimMainFlowHandleFragment extends AbsSimFlowHandleFragment implements View.OnClickListener{

    //购买月份
    public Calendar purchaseDate; //购买时间
    private LinearLayout monthLayout;
    private ImageView addMonthBtn, subMonthBtn;
    private TextView purchaseMonthText, purchaseMonthTip;

    public SimMainFlowHandleFragment(Activity activity){
        super(activity);
    }

    public SimMainFlowHandleFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews and bindListeners need the rootView that the base onCreateView sets up.
        super.onCreateView(inflater, container, savedInstanceState);
        initViews();
        bindListeners();
        return rootView;
    }

    private void initViews() {
        monthLayout = (LinearLayout) rootView.findViewById(R.id.purchase_month_layout);
        // The month picker row is made visible here, since this page lets the user choose months.
        monthLayout.setVisibility(View.VISIBLE);
        addMonthBtn = (ImageView) rootView.findViewById(R.id.buy_month_add);
        subMonthBtn = (ImageView) rootView.findViewById(R.id.buy_month_sub);
        purchaseMonthText = (TextView) rootView.findViewById(R.id.purchase_month);
        purchaseMonthTip = (TextView) rootView.findViewById(R.id.purchase_month_tip);
    }

    private void bindListeners(){
        addMonthBtn.setOnClickListener(this);
        subMonthBtn.setOnClickListener(this);
    }

    /**
     * Builds the tip that lists each month covered by the purchase, starting from purchaseDate or
     * from today.
     */
    private void refreshViews() {
        List<Integer> months = new ArrayList<Integer>();
        Calendar tempCalendar = Calendar.getInstance();
        if(purchaseDate == null){
            Calendar contrastCalendar = Calendar.getInstance();
            // The cutoff is 23:59:59 on the 26th of the current month, compared in whole seconds.
            contrastCalendar.set(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), 26, 23, 59, 59);
            // Before the cutoff the start steps back one month, so the first month listed is the
            // current one; on or after it, the first is next month. For example, with quantity 2,
            // the 10th of March lists 3 and 4, and the 28th of March lists 4 and 5.
            if(tempCalendar.getTimeInMillis()/1000 < contrastCalendar.getTimeInMillis()/1000){
                tempCalendar.add(Calendar.MONTH, -1);
            }
        }else{
            tempCalendar.setTimeInMillis(purchaseDate.getTimeInMillis());
        }

        for(int i=0; i<quantity; i++){
            tempCalendar.add(Calendar.MONTH, 1);
            // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; the year rolls over, so
            // December is followed by 1.
            months.add(tempCalendar.get(Calendar.MONTH) + 1);
        }

        String purchaseMonthTip_ = getLocalizedString(R.string.sim_rateplan_purchase_month_tip);
        Iterator<Integer> mt = months.iterator();
        while (mt.hasNext()) {
            purchaseMonthTip_ += mt.next() + getLocalizedString(R.string.comm_month) + "、";
        }

        // Each month is followed by the separator, and the last one is cut off.
        purchaseMonthTip.setText(purchaseMonthTip_.substring(0, purchaseMonthTip_.lastIndexOf("、")));
    }

    @Override
    public void onResume() {
        Logger.debug("SimMainFlowHandleFragment", "-----onResume()---isShow:" + shown);
        super.onResume();

        if(shown){
            refreshAll();
        }
    }

    private void refreshAll(){
        // Reprices first, then updates the month count, payment choices and month list.
        onSelectionChanged();
        updateMonthText();
        refreshPaymentChecks();
        refreshViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.buy_month_sub:
                // Decrementing stops at 1.
                if (quantity == 1){
                    quantity = 1;
                }else{
                    quantity--;
                }
                updateMonthText();
                onSelectionChanged();
                refreshViews();
                break;
            case R.id.buy_month_add:
                int maxMonths = businessActivity.maxMonths;
                // Incrementing stops at the host's maxMonths.
                if (quantity == maxMonths){
                    quantity = maxMonths;
                }else{
                    quantity++;
                }
                updateMonthText();
                onSelectionChanged();
                refreshViews();
                break;
        }
    }

    @Override
    public void onSelectionChanged() {
        calculateDeduction();
        updatePointDeductionTip();
        double pointDiscountConver = 0;
        BigDecimal dealTotalPrice;
        if(selectedPlan != null){
            Logger.debug("SimMainFlowHandleFragment", "refreshPurchasePrice() selectSimRatePlan:" + selectedPlan.toString());
            BigDecimal perPrice= new BigDecimal(String.valueOf(selectedPlan.getRatePlanPrice())); //每次售价
            // Price times quantity, rounded half up to 2 places. For example, 19.9 times 3 gives
            // 59.70, and with a points discount of 5 the deal total is 54.70.
            BigDecimal totalPrice = perPrice.multiply(new BigDecimal(quantity)); // 总售价
            totalPrice = totalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
            purchaseTotalPrice.setText("\u00a5" + totalPrice.toString());
            payTotalPrice.setText("\u00a5" + totalPrice.toString());
            pointDeductionPrice.setText("\u00a5" + (usePoints?pointDiscount:0));
            pointDiscountConver = (usePoints?pointDiscount:0);
            dealTotalPrice = totalPrice.subtract(new BigDecimal(String.valueOf(pointDiscountConver)));
        }else{
            purchaseTotalPrice.setText("\u00a50");
            payTotalPrice.setText("\u00a50");
            pointDeductionPrice.setText("\u00a50");
            dealTotalPrice = new BigDecimal(0);
        }

        businessActivity.payPriceView.setText(getLocalizedString(R.string.sim_flow_deal_total_price) + "\u00a5" + dealTotalPrice);
        businessActivity.price = dealTotalPrice;
    }

    private void updateMonthText() {
        purchaseMonthText.setText(String.valueOf(quantity));
    }

    @Override
    public void onTabAppear(boolean shown) {
        super.onTabAppear(shown);
        if (rootView != null) {
            if (shown) {
                Logger.debug("SimMainFlowHandleFragment", "tabFragmentAppear view!=null:");
                // Only reprices when the tab appears; unlike onResume, it leaves the month text
                // and month list as they are.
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
