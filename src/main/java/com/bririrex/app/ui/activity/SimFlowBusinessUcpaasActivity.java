/*
 * Lets the user buy a data plan for one SIM card device: it shows the card's remaining data and
 * expiry, loads the plans on sale in the background, and shows them as a grid of recommended plans
 * plus a detail list for the selected one. Plans come back grouped in planMap. The grid holds one
 * plan per group, and selecting a cell swaps the detail list to that group. Buying runs as a
 * chain: pick a plan, pick a pay channel, create a server order, hand it to BCPay, and after
 * success wait and query the order's status. The flags hasCalledPay and isPaying are shared by the
 * pay callback, onResume and that status check, and decide when the check starts.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beecloud.BCPay;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.model.SimRatePlan;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.FlowHandleSuccessDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimFlowBusinessUcpaasActivity extends AbsActionbarActivity implements View.OnClickListener{

	private static int pageSize = 10;
	public Device simCardInfo;
	private VodService simService;
	public int queryResult;
	private Context context;
	private TextView simCardTypeView;
	private TextView flowSurplusView;
	private TextView flowUnitView;
	private TextView flowExpiryView;
	private GridView planGrid;
	private BaseAdapter recommendAdapter;
	private ListView planDetailList;
	private BaseAdapter detailAdapter;
	private View buyTipLayout;
	private DisplayMetrics displayMetrics;
	
	/**
	 * Plans filled in by querySalesRatePlans, grouped. Each key is the id of the plan that stands
	 * for its group in the grid, and each value is the group's full list, which the detail list
	 * shows.
	 */
	private HashMap<Long, List<SimRatePlan>> planMap = new HashMap<Long, List<SimRatePlan>>();
	/**
	 * One plan per planMap group, sorted. It backs the grid, and selectedIndex points into it.
	 */
	private List<SimRatePlan> recommendPlans = new ArrayList<SimRatePlan>();
	private List<SimRatePlan> detailPlans = new ArrayList<SimRatePlan>();
	/**
	 * The plan whose buy button was tapped last. createPreOrder reads its rate plan code, so it
	 * must be set before startPurchase runs.
	 */
	private SimRatePlan selectedPlan;
	private int itemWidth = 0;
	private int itemHeight = 0;
	/**
	 * Measured height of one detail row. 0 means not measured yet, and PlanDetailAdapter resizes
	 * the list only once it is non-zero.
	 */
	private int detailItemHeight = 0;
	/**
	 * Index of the highlighted grid cell. Starting at 0 makes the first sorted plan's group the
	 * first detail list shown.
	 */
	private int selectedIndex = 0;
	private ProgressDialog progressDialog;
	private FlowHandleSuccessDialog successDialog;
	private int payChannel = 10;// 支付方式 10:支付宝支付，11:微信支付
	
	private int pageIndex = 1;
	private HashMap<String, String> payParams = new HashMap<String, String>();
	/**
	 * Order filled in by createPayOrder. startPay and the later status query in onDeviceConfirmed
	 * both read its tradeId.
	 */
	private VodService.TradeResult preOrder;

	/**
	 * True from the moment a BCPay request is sent until payCallback runs. If the screen resumes
	 * while it is still true, onResume starts the order check itself.
	 */
	private boolean hasCalledPay = false;
	/**
	 * True while the order check task runs, so a second onDeviceConfirmed call in that time does
	 * nothing.
	 */
	private boolean isPaying = false;
	
	protected BottomDialog payDialog;
	
	/**
	 * Price of selectedPlan, rounded to two decimals when the buy button is tapped.
	 */
	public BigDecimal selectedPrice;
	
	/**
	 * 支付结果处理：7 为支付成功，之后延时查询订单状态
	 */
	private WeakHandler<SimFlowBusinessUcpaasActivity> payHandler = new WeakHandler<SimFlowBusinessUcpaasActivity>(this) {

		// The codes come from payCallback. 7 starts the delayed order check and 6 reports a
		// cancel. 5 and 8 show the same invalid-state message, so unknown and failed results look
		// alike to the user.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 5:
					ToastUtil.showLongRes(R.string.sim_rateplan_pay_invalid_state);
					break;
				case 6:
					ToastUtil.showLongRes(R.string.sim_rateplan_pay_cancel);
					break;
				case 7:
					onDeviceConfirmed();
					break;
				case 8:
					ToastUtil.showLongRes(R.string.sim_rateplan_pay_invalid_state);
					break;
			}
		};
	};
	
	/**
	 * 异步支付回调
	 */
	BCCallback payCallback = new BCCallback() {
		// Runs when BCPay reports the outcome. It clears hasCalledPay first so onResume will not
		// start another check, then turns the result into a payHandler code instead of acting
		// here. Any result string other than the four constants also maps to 5.
		public void done(BCResult bcResult) {
			Logger.info("SimFlowBusinessUcpaasActivity", "-----BCCallback()---");
			hasCalledPay = false;
			Logger.info("SimFlowBusinessUcpaasActivity", "-----BCCallback()---isHasCalledPay:"+hasCalledPay);
			final BCPayResult pay_result = (BCPayResult) bcResult;
			progressDialog.dismiss();
			String result = pay_result.getResult();
			Message msg = payHandler.obtainMessage();
			if (result.equals(BCPayResult.RESULT_SUCCESS)) {
				msg.what = 7;
			} else if (result.equals(BCPayResult.RESULT_CANCEL)) {
				msg.what = 6;
			} else if (result.equals(BCPayResult.RESULT_FAIL)) {
				// Failure details go only to the log. The user sees the generic message for code
				// 8.
				String failReason = "failed reason" + pay_result.getErrCode() + " # " + pay_result.getErrMsg() + " # "+ pay_result.getDetailInfo();
				Logger.info("SimFlowBusinessUcpaasActivity", "BCPayResult.RESULT_FAIL:" + failReason);
				msg.what = 8;
			} else if (result.equals(BCPayResult.RESULT_UNKNOWN)) {
				msg.what = 5;
			} else {
				msg.what = 5;
			}
			payHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Waits 10 seconds, then asks the server for the order's status. On status 1 it may refresh
	 * the card state and shows the success dialog; any other status shows a failure toast. Calls
	 * made while isPaying is set are ignored.
	 */
	private void onDeviceConfirmed() {
		if (!isPaying) {
			TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {

				@Override
				protected void onPreExecute() {
					isPaying = true;
					progressDialog.show();
				}

				@Override
				protected Integer doInBackground(Object... params) {
					try {
						// A fixed pause before the status query. An interrupt is only logged, and
						// the query still runs.
						Thread.sleep(10000);
					} catch (Exception e) {
						Logger.info("SimFlowBusinessUcpaasActivity" , e.getMessage());
					}
					int resultCode = 0;
					// Needs preOrder, which createPayOrder fills in before any pay request is
					// sent.
					int status = simService.queryAuditStatus(preOrder.tradeId);
					if (1 != status) {
						resultCode = 1;
					} else {
						// The card state is refreshed only when lifeState is not ACTIVATED_NAME,
						// so a card already in that state skips the extra call.
						if (!"ACTIVATED_NAME".equals(simCardInfo.simCardParamInfo.lifeState)) {
							SdkCore.getInstance().vodService.refreshSimState(simCardInfo);
						}
					}
					return resultCode;
				}

				@Override
				protected void onPostExecute(Integer result) {
					progressDialog.dismiss();
					if (result==0) {
						// Any earlier success dialog is closed before a new one replaces it.
						if (successDialog != null) {
							successDialog.dismiss();
							successDialog = null;
						}
						successDialog = new FlowHandleSuccessDialog(SimFlowBusinessUcpaasActivity.this);
						successDialog.setOnConfirmListener(new FlowHandleSuccessDialog.OnConfirmListener() {
							
							@Override
							public void onConfirm() {
								// Confirming the success dialog closes the purchase screen.
								finish();                                         
							}
						});
						// A screen closed during the wait has no window left for the dialog.
						if (!isFinishing() && !isActivityDestroyed()) {
							successDialog.show();
						}
					} else {
						ToastUtil.showLongRes(R.string.sim_rateplan_buy_pay_failed);
					}
					// Cleared on both outcomes, so a later payment can start another check.
					isPaying = false;
				}

			});
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The device is looked up by the uuid and bssid extras. The code below reads its
		// simCardParamInfo straight away, so the caller must pass extras that match a known
		// device.
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.sim_flow_pruchase_btn_txt);
		setContentView(R.layout.activity_sim_flow_business_ucpaas);
		simCardInfo = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"), getIntent().getStringExtra("extra_bssid"));
		simService = SdkCore.getInstance().vodService;
		context = this;
		// The views and sizes must exist before checkAppInitialized fills them and starts loading
		// the plans.
		saveRunningTime();
		checkAppInitialized();
	}

	/**
	 * 初始化控件
	 */
	private void saveRunningTime() {
		simCardTypeView = (TextView) findViewById(R.id.tv_sim_card_type); 
		flowSurplusView = (TextView) findViewById(R.id.tv_sim_flow_surplus); 
		flowUnitView = (TextView) findViewById(R.id.tv_sim_flow_surplus_unit); 
		flowExpiryView = (TextView) findViewById(R.id.tv_flow_expiry_date); 
		planGrid = (GridView) findViewById(R.id.grid_sim_card_plan); 
		planDetailList = (ListView) findViewById(R.id.listview_sim_card_plan_detail); 
		buyTipLayout = findViewById(R.id.ly_sim_card_buy_tip);
		buyTipLayout.setOnClickListener(this);
		recommendAdapter = new RecommendAdapter();
		planGrid.setAdapter(recommendAdapter);
		detailAdapter = new PlanDetailAdapter();
		planDetailList.setAdapter(detailAdapter);
		
		// Three columns match the divide-by-3 cell width below, so changing one means changing the
		// other.
		planGrid.setNumColumns(3);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.sim_rateplan_purchase_wait_tip));// 支付中，请耐心等待响应
		progressDialog.setIndeterminate(true);
		// Cancelable, so back closes the dialog. The request behind it keeps running.
		progressDialog.setCancelable(true);
		displayMetrics = getResources().getDisplayMetrics();
        int spaceWidth = getResources().getDimensionPixelSize(R.dimen.sim_card_flow_plan_padding);
        int gridViewPaddingLeftAndRight = 2 * getResources().getDimensionPixelSize(R.dimen.sim_card_flow_plan_padding);
        // Screen width minus two gaps and the two side paddings, split over three cells. With a
        // 1080 px width and 20 px padding: (1080 - 40 - 40) / 3 = 333 px wide, and 0.6 * 333 =
        // 199.8, which truncates to 199 px high.
        itemWidth = (displayMetrics.widthPixels - 2 * spaceWidth - gridViewPaddingLeftAndRight) / 3;
        itemHeight = (int) (0.6 * itemWidth);
        Logger.debug("SimFlowBusinessUcpaasActivity", "itemWidth = "+itemWidth+", itemHeight = "+itemHeight);
    }

	private void checkAppInitialized() {
		flowSurplusView.setText(SimCardParamInfo.getFlowShowStrWithNoUnit(simCardInfo.simCardParamInfo.dataRemainTraffic));
		// Values from 1024 up get the GB label and lower ones get MB. For example, 2048 shows GB
		// and 512 shows MB.
		flowUnitView.setText(simCardInfo.simCardParamInfo.dataRemainTraffic >= 1024?"GB":"MB");
		simCardTypeView.setText(showWriteSettingsPrompt(simCardInfo.simCardParamInfo.simCardType));
		// The expiry line is hidden for a card not yet activated. It shows an overdue notice when
		// the data has expired, and the formatted expiry date otherwise.
		if (simCardInfo.simCardParamInfo.isNotActivate()) {
			flowExpiryView.setVisibility(View.GONE);
		} else if (simCardInfo.simCardParamInfo.isFlowOverdue()){
			flowExpiryView.setVisibility(View.VISIBLE);
			flowExpiryView.setText(R.string.sim_card_flow_overdue_tip); 
		} else {
			flowExpiryView.setVisibility(View.VISIBLE);
			flowExpiryView.setText(MessageFormat.format(getString(R.string.sim_card_flow_expiry_date), formatDate(simCardInfo.simCardParamInfo.expiryDate)));
		}
		planGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Moving the selection reloads the detail list and redraws both adapters, so the
				// highlight moves and the detail list resizes.
				selectedIndex = position;
				updateDetailPlans();
				recommendAdapter.notifyDataSetChanged();
				detailAdapter.notifyDataSetChanged();
			}
		});
		TaskExecutor.execute(new AsyncTask<Object, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				String msg = getString(R.string.comm_con_waiting);
				BaseDialog.dismissAll();
				LoadingDialog.createDialog(context, msg).showWithTimeout(60);
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// Fills planMap in place for this card's ccid. The returned code is kept in
				// queryResult.
				queryResult = simService.querySalesRatePlans(planMap, simCardInfo.simCardParamInfo.simCcid,4);
				Logger.debug("SimFlowBusinessUcpaasActivity", "mapSimPlans = "+String.valueOf(planMap));
				
				// The grid list must be built before updateDetailPlans, which reads it through
				// selectedIndex.
				startVerifyPhoneActivity();
				updateDetailPlans();
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// When no plan group came back at all, the screen closes with an error toast.
				if (planMap.size()==0) {
					ToastUtil.showLongRes(R.string.sim_rateplan_bug_exception);
					finish();
				} else {
					if (recommendPlans.size() > 0) {
						// The grid gets an explicit height that covers every row plus the gaps
						// between them. For 7 plans: 7 / 3 = 2 full rows and 7 % 3 = 1 left over,
						// so 3 rows, giving 3 * itemHeight + 2 gaps.
						int row = recommendPlans.size() / 3;
						int col = recommendPlans.size() % 3;
						int totalRow = row + (col > 0 ? 1 : 0);
				        int height = totalRow * itemHeight + (totalRow - 1) * getResources().getDimensionPixelSize(R.dimen.sim_card_flow_plan_vertial_space);
				        ViewGroup.LayoutParams layoutParams = planGrid.getLayoutParams();
				        layoutParams.height = height;
				        planGrid.setLayoutParams(layoutParams);
					}
					recommendAdapter.notifyDataSetChanged();
					detailAdapter.notifyDataSetChanged();
				}
				// dismissAll runs on both paths, after the loading dialog was shown in
				// onPreExecute.
				BaseDialog.dismissAll();
			}
		});
    }
	
	private String formatDate(long time) {
		String lang = LanguageMgr.getCurrentLanguageTag();
		// Only the zh_CN tag gets the explicit year-month-day pattern. Every other language uses
		// TimeUtils.formatDateTime.
		if ("zh_CN".equals(lang)) {
			return TimeUtils.formatTime(time, "yyyy年MM月dd日", true);
		} else {
			return TimeUtils.formatDateTime(time, true);
		}

	}
	
	/**
	 * Clears and rebuilds recommendPlans. From each group it takes the first plan whose id equals
	 * the group key. A group with key 5 and plans 3, 5, 7 adds plan 5, and a group with no match
	 * adds nothing.
	 */
	private void startVerifyPhoneActivity() {
		recommendPlans.clear();
		for (Map.Entry<Long, List<SimRatePlan>> entry : planMap.entrySet()) {
			long key = entry.getKey();
			for (SimRatePlan plan : entry.getValue()) {
				if (key == plan.getId()) {
					recommendPlans.add(plan);
					break;
				}
			}
		}
		// Uses SimRatePlan's natural order, which sets both the grid order and the plan that
		// selectedIndex refers to.
		Collections.sort(recommendPlans);
		Logger.debug("SimFlowBusinessUcpaasActivity", "listSimPlanRecommon = "+recommendPlans);
	}
	
	/**
	 * Refills detailPlans with the group of the selected grid plan. An out-of-range index or a
	 * missing group leaves it empty.
	 */
	private void updateDetailPlans() {
		detailPlans.clear();
		if (selectedIndex < recommendPlans.size()) {
			long key = recommendPlans.get(selectedIndex).getId();
			List<SimRatePlan> tmpList = planMap.get(key);
			Logger.debug("SimFlowBusinessUcpaasActivity", "key = "+key+", tmpList = "+tmpList);
			if (tmpList != null) {
				detailPlans.addAll(tmpList);
			}
		}
		Logger.debug("SimFlowBusinessUcpaasActivity", "listSimPlansDetail = "+detailPlans);
	}
	
	@Override protected void onRestart() {
		Logger.info("SimFlowBusinessUcpaasActivity", "-----onRestart()---");
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		Logger.info("SimFlowBusinessUcpaasActivity", "-----onResume()---isHasCalledPay:"+hasCalledPay);
		super.onResume();
		// If a pay request is still marked as sent when the screen comes back, payCallback has not
		// run yet. The flag is cleared and the order check starts here instead.
		if (hasCalledPay) {
			hasCalledPay = false;
			onDeviceConfirmed();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Grid cells for recommendPlans. The cell at selectedIndex gets the pressed background and red
	 * text, and the others get the normal background and gray text.
	 */
	private class RecommendAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return recommendPlans.size() ;
		}

		@Override
		public Object getItem(int position) {
			return position<recommendPlans.size()?recommendPlans.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final RecommendViewHolder holder;
			if (null == convertView) {
				convertView = View.inflate(context, R.layout.sim_plan_item_for_pruchase, null);
				holder = new RecommendViewHolder();
				holder.rootView = convertView;
				holder.flowView = (TextView) convertView.findViewById(R.id.tv_plan_flow);
				holder.priceView = (TextView) convertView.findViewById(R.id.tv_plan_price); 
				convertView.setTag(holder);
			} else {
				holder = (RecommendViewHolder) convertView.getTag();
			}
			
			final SimRatePlan plan = recommendPlans.get(position);
			// The cell size is fixed after layout. A listener sets itemWidth and itemHeight once
			// layout params exist and then removes itself; while the params are still null it
			// stays registered.
			if (holder.rootView.getLayoutParams() == null || (holder.rootView.getLayoutParams().height != itemHeight)) {
				final View root = holder.rootView;
		        ViewTreeObserver vto = root.getViewTreeObserver();  
		        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
		            @SuppressLint("NewApi")
		            @Override  
		            public void onGlobalLayout() {  
		                ViewGroup.LayoutParams lp = root.getLayoutParams();  
		                if (lp != null){  
		                	lp.width = itemWidth;  
		                	lp.height = itemHeight;  
		                	root.setLayoutParams(lp);  
		                    ViewTreeObserver obs = root.getViewTreeObserver();  
		                    obs.removeOnGlobalLayoutListener(this);
		                }  
		            }  
		        });
			}
			if (selectedIndex == position) {
				holder.rootView.setBackgroundResource(R.drawable.comm_plan_bg_pre);
				holder.flowView.setTextColor(context.getResources().getColor(R.color.red_f36858));
				holder.priceView.setTextColor(context.getResources().getColor(R.color.red_f36858));
			} else {
				holder.rootView.setBackgroundResource(R.drawable.comm_plan_bg_nor);
				holder.flowView.setTextColor(context.getResources().getColor(R.color.gray_divider));
				holder.priceView.setTextColor(context.getResources().getColor(R.color.gray_divider));
			}
			
			// The flow label uses the same 1024 cut as the header: GB from 1024 up, MB below.
			holder.flowView.setText(SimCardParamInfo.getFlowShowStrWithNoUnit(plan.getRatePlanFlow().doubleValue(), true)+(plan.getRatePlanFlow().doubleValue() >= 1024?"GB":"MB"));
			holder.priceView.setText(plan.getRatePlanPrice()+context.getResources().getString(R.string.sim_card_plan_rmb));
			
			return convertView;
		}

	}
	
	private class RecommendViewHolder {
		private View rootView;
		private TextView flowView;
		private TextView priceView;
	}
	
	/**
	 * Rows for detailPlans, each with a buy button. It also sizes the ListView so that every row
	 * fits.
	 */
	private class PlanDetailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return detailPlans.size();
		}

		@Override
		public Object getItem(int position) {
			return position<detailPlans.size()?detailPlans.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Once a row has been measured, the list is made tall enough for all rows. For
			// example, 120 px rows and 4 plans give 480 px. Before that, the height is left as it
			// is.
			if (detailItemHeight != 0) {
				ViewGroup.LayoutParams layoutParams = planDetailList.getLayoutParams();
		        layoutParams.height = detailItemHeight * getCount();
		        Logger.debug("SimFlowBusinessUcpaasActivity", "listViewPlanDetail ly.height = "+layoutParams.height);
		        planDetailList.setLayoutParams(layoutParams);
			}
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DetailViewHolder holder;
			if (null == convertView) {
				convertView = View.inflate(context, R.layout.sim_plan_item_for_pruchase_detail, null);
				holder = new DetailViewHolder();
				holder.priceView = (TextView) convertView.findViewById(R.id.tv_plan_price);
				holder.originView = (TextView) convertView.findViewById(R.id.tv_plan_origion); 
				holder.validDateView = (TextView) convertView.findViewById(R.id.tv_plan_valid_date); 
				holder.buyButton = (TextView) convertView.findViewById(R.id.btn_plan_buy); 
				convertView.setTag(holder);
			} else {
				holder = (DetailViewHolder) convertView.getTag();
			}
			
			// Used only until the first measurement. A one-shot listener records this row's
			// height, then calls notifyDataSetChanged so the list is resized at once.
			if (detailItemHeight == 0) {
				final View itemView = convertView;
		        ViewTreeObserver vto = convertView.getViewTreeObserver();  
		        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
		            @SuppressLint("NewApi")
		            @Override  
		            public void onGlobalLayout() {  
		            	detailItemHeight = itemView.getHeight();
		            	Logger.debug("SimFlowBusinessUcpaasActivity", "detailItemHeight = "+detailItemHeight);
		            	
		            	ViewTreeObserver obs = itemView.getViewTreeObserver();  
		                    obs.removeOnGlobalLayoutListener(this);
		                    notifyDataSetChanged();
		            }  
		        }); 
			}
			final SimRatePlan plan = detailPlans.get(position);
			holder.priceView.setText(plan.getRatePlanPrice()+context.getResources().getString(R.string.sim_card_plan_rmb));
			holder.originView.setText(getRegionNameRes(plan));
			holder.validDateView.setText(getEffectText(plan.getEffectType(), plan.getDuration()));
			holder.buyButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores the plan and its price for the purchase chain, then asks for a pay
					// channel.
					selectedPlan = plan;
					selectedPrice = new BigDecimal(String.valueOf(selectedPlan.getRatePlanPrice()));
					// Built from the string form, so 9.995 stays exactly 9.995 and rounds half up
					// to 10.00, while 9.5 becomes 9.50.
					selectedPrice = selectedPrice.setScale(2,BigDecimal.ROUND_HALF_UP);
					showPayDialog();
				}
			});
			return convertView;
		}

		/**
		 * Regions 1 and 2 share one label. Any other region keeps the default label.
		 */
		private int getRegionNameRes(SimRatePlan plan) {
			int res = R.string.mine_setting_offmaps_all_city;
            switch (plan.getRegion()) {
                case 1:
                case 2:
                    res = R.string.sim_card_flow_region_world;
                    break;
                default:
                    break;
            }
            return res;
		}

	}
	
	private class DetailViewHolder {
		private TextView priceView;
		private TextView originView;
		private TextView validDateView;
		private TextView buyButton;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_pay_btn:
			// Runs the purchase chain with the current payChannel and selectedPlan.
			startPurchase();
			break;
		case R.id.ly_sim_card_buy_tip:
			Intent i = new Intent(this, WebActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The tip page's address comes from a string resource chosen by the card kind.
			i.putExtra("web_url", getString(simCardInfo.simCardParamInfo.isUcpaasCustomSimCard()?R.string.sim_card_ucpaas_flow_buy_tip:R.string.sim_card_flow_buy_tip));
			i.putExtra("title", getString(R.string.sim_flow_pruchase_btn_txt));
			startActivity(i);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the wait dialog before the background steps. Each step dismisses it on failure, and
	 * startPay dismisses it once a request is sent or refused.
	 */
	private void startPurchase() {
		progressDialog.show();
		checkPurchase();
	}
	
	/**
	 * doInBackground returns true, so onPostExecute goes on to createPreOrder.
	 */
	private void checkPurchase () {
		TaskExecutor.execute(new AsyncTask<Object, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... arg0) {
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (!result) {
					progressDialog.dismiss();
					ToastUtil.showLongRes(R.string.sim_rateplan_bug_exception);
				} else {
					createPreOrder();
				}
			}

		});
	}
	
	/**
	 * Sends the card's ccid and the selected plan's code to create an order. A return of 0 counts
	 * as success and leads to startPay; anything else leads to an error toast.
	 */
	private void createPreOrder() {
		// payParams is a field, so these keys overwrite the values from the previous attempt.
		payParams.put("iccid", simCardInfo.simCardParamInfo.simCcid);
		payParams.put("ratePlanCode", selectedPlan.getRatePlanCode());
		Logger.info("SimFlowBusinessUcpaasActivity", "doPayCreatePreOrder maps:"+payParams.toString());
		TaskExecutor.execute(new AsyncTask<Object, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... parm) {
				// A fresh result object each attempt, so this attempt starts with no tradeId from
				// an earlier order.
				preOrder = new VodService.TradeResult();
				return 0 == simService.createPayOrder(payParams, preOrder);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (!result) {
					progressDialog.dismiss();
					ToastUtil.showLongRes(R.string.sim_rateplan_bug_exception);
				} else {
					startPay(preOrder);
				}

			}

		});
	}

	/**
	 * Starts the BCPay request for the chosen channel. The order's tradeId is used both as the
	 * bill number and in the optional map.
	 */
	private void startPay(VodService.TradeResult preOder) {
		Map<String, String> mapOptional = new HashMap<String, String>();
		mapOptional.put("tradeId", preOder.tradeId);
		mapOptional.put("totalFee", preOder.totalFee + "");
		mapOptional.put("channelType", payChannel + "");
		mapOptional.put("orderType", String.valueOf(0));
		Logger.info("SimFlowBusinessUcpaasActivity", "mapOptional:" + mapOptional.toString());

		// The fee is scaled by 100 and truncated to an int, so 12.5 becomes 1250.
		int totalFee = (int) (preOder.totalFee * 100.0);
		Logger.info("SimFlowBusinessUcpaasActivity", "seclectPayStyle = " + payChannel + ", toPay:" + totalFee);
		switch (payChannel) {
		case 10:// 支付宝支付
			// Set before the request so that onResume can tell a payment request was sent.
			hasCalledPay = true;
			BCPay.getInstance(this).reqAliPaymentAsync(getString(R.string.sim_flow_purchase_title), totalFee, preOder.tradeId, mapOptional, payCallback);
			// The progress dialog is hidden as soon as the request is handed off. The result
			// arrives in payCallback.
			progressDialog.dismiss();
			break;
		case 11:// 微信支付
			Logger.debug("SimFlowBusinessUcpaasActivity", "BCPay.isWXAppInstalledAndSupported() = "+BCPay.isWXAppInstalledAndSupported() + ", BCPay.isWXPaySupported() = "+BCPay.isWXPaySupported());
			// Both support checks must pass. Otherwise a toast is shown and no request is sent.
			if (BCPay.isWXAppInstalledAndSupported() && BCPay.isWXPaySupported()) {
				hasCalledPay = true;
				BCPay.getInstance(this).reqWXPaymentAsync(getString(R.string.sim_flow_purchase_title), totalFee, preOder.tradeId, mapOptional, payCallback);
			} else {
				ToastUtil.showLong(getString(R.string.sim_rateplan_handle_wxpay_no_ready));
				progressDialog.dismiss();
			}
			break;
		default:
			break;
		}
		Logger.info("SimFlowBusinessUcpaasActivity", "-----after pay---isHasCalledPay:"+hasCalledPay);
	}

	/**
	 * When activity become started.
	 */
	@Override public void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		// Hides the progress dialog when the screen is no longer visible. onDeviceConfirmed shows
		// it again if it runs later.
		super.onStop();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued pay results so that none is handled after the screen is gone.
		payHandler.clearMessages();
	}
	
	/**
	 * 点击支付，弹出支付方式选择dialog
	 */
	private void showPayDialog() {
		// Both channel buttons close the sheet, set payChannel and start the purchase. The cancel
		// area and the outer layout only close the sheet.
		View.OnClickListener payBottomDialog = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.pay_wechat:
						if (null != payDialog && payDialog.isShowing()) {
							payDialog.dismiss();
						}
						payChannel = 11;
						startPurchase();
						break;
					case R.id.pay_alipay:
						if (null != payDialog && payDialog.isShowing()) {
							payDialog.dismiss();
						}
						payChannel = 10;
						startPurchase();
						break;
					case R.id.buttom_layout:
					case R.id.cancel_dlg_layout:
						if (null != payDialog && payDialog.isShowing()) {
							payDialog.dismiss();
						}
						break;
				}
			}
		};

		View v1 = View.inflate(this, R.layout.pay_buttom_dlg_layout, null);
		v1.findViewById(R.id.pay_wechat).setOnClickListener(payBottomDialog);
		v1.findViewById(R.id.pay_alipay).setOnClickListener(payBottomDialog);
		v1.findViewById(R.id.cancel_dlg_layout).setOnClickListener(payBottomDialog);
		v1.findViewById(R.id.buttom_layout).setOnClickListener(payBottomDialog);
		// A new sheet is built on each buy tap, with fresh listeners on the inflated view.
		payDialog = new BottomDialog(this, v1, true);
		payDialog.setDimBackground(true);
		payDialog.requestShow();
	}
	
	/**
	 * SIM 卡类型名称
	 */
	private String showWriteSettingsPrompt(int simCardType) {
		// Types 1 and 3 share the 4G label. Any other type gives an empty string, which leaves the
		// type view blank.
		String value = "";
		switch (simCardType) {
		case 1:
		case 3:
			value = getString(R.string.sim_card_beltetix_4g_type);
			break;
		}
		return value;
	}
	/**
	 * 生效方式 0、1、2 对应的文字，与有效期一起格式化
	 */
	private String getEffectText(int type, int duration) {
		// An unknown effect type leaves the label empty, but the template is still filled.
		String value = "";
		switch (type) {
		case 0:
			value = getString(R.string.sim_card_plan_effective_order);
			break;
		case 1:
			value = getString(R.string.sim_card_plan_effective_24hour);
			break;
		case 2:
			value = getString(R.string.sim_card_plan_effective_immediately);
			break;
		default:
			break;
		}
		 // The label and the duration are the template's first and second arguments. MessageFormat
		 // groups large numbers by locale, so a duration of 1000 prints as 1,000 in English.
		 return MessageFormat.format(getString(R.string.sim_card_plan_effective_date), value, duration);
	}
}
