/*
 * Shows one violation-payment order: its status, amounts, violation details, refund progress and a
 * single action button. onCreate reads the order that came in the Intent and draws it right away.
 * Every onResume, including the first, starts a background query through TrafficManager and
 * redraws the screen with the fresh order. The action button deletes orders in status 2 or 4 and
 * applies for a refund when canRefund is 1. Each path reports back through putResult, which writes
 * the current orderInfo and a delete flag into the result Intent.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.Refund;
import com.bririrex.app.sdk.bz.paiyouq.model.ViolationOrderInfo;
import com.bririrex.app.sdk.bz.report.model.ViolationInfo;
import com.bririrex.app.sdk.bz.report.traffic.TrafficManager;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.text.MessageFormat;
import java.util.List;

public class ViolationOrderActiviyt extends AbsActionbarActivity
{

	private TextView statusView;
	private TextView statusTipView;
	private ImageView statusIconView;

	private TextView orderIdView;
	private TextView orderTimeView;
	private TextView plateView;
	private TextView violationReasonView;
	private TextView violationLocationView;
	private TextView violationTimeView;
	private TextView deductPointView;
	private TextView fineView;// 罚款
	private TextView chargeView;/** 费用 */
	private TextView overdueFineView;
	private TextView payAccountView;
	private TextView payTypeView;
	private View refundLayout;
	private ImageView refundIconView;
	private TextView refundView;
    private TextView refundState1TimeView;
	private TextView refundState2TimeView;
    private TextView refundState1TitleView;
    private TextView refundState2TitleView;
    private TextView refundState2TipView;

	private TextView deleteOrApplyRefundView;
	private TextView favorableView;

	/**
	 * Starts as the Intent's order and is replaced whenever a background query returns a non-null
	 * order. Both click listeners and putResult read it, so it always holds the last order drawn.
	 */
	private ViolationOrderInfo orderInfo;
	private TrafficManager violationDao;
	/**
	 * -1 means no id was passed; this picks the getOrder route in onDeviceConfirmed.
	 */
	private int violationId = -1;
	/**
	 * Overwritten in saveRunningTime by the extra, which is null when the caller sent no
	 * "order_id".
	 */
	private String orderId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_violation_order);
		getSupportActionBar().setTitle(getString(R.string.order_detail_txt));
		// Must run first, because the view binding and the first draw below read the fields it
		// sets.
		saveRunningTime();
		checkAppInitialized();
		startVerifyPhoneActivity();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-queries on every resume, so the screen also refreshes after returning from another
		// screen.
		onDeviceConfirmed();
	}

	@Override
	protected boolean isDeviceConnectionRequired()
	{
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Back/up reports RESULT_CANCELED with the current order and is_del_order false.
			putResult(false, true);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Reads the three extras and keeps a reference to the shared TrafficManager used by all
	 * background tasks.
	 */
	private void saveRunningTime()
	{
		Intent intent = getIntent();
		orderInfo = intent.getParcelableExtra("violation_order");
		violationId = intent.getIntExtra("violation_id", -1);
		orderId = intent.getStringExtra("order_id");
		violationDao = SdkCore.getInstance().trafficMgr;
	}

	private void checkAppInitialized()
	{
		statusView = (TextView) findViewById(R.id.tv_order_status);
		statusTipView = (TextView) findViewById(R.id.tv_order_status_tip);
		statusIconView = (ImageView) findViewById(R.id.iv_order_status);

		orderIdView = (TextView) findViewById(R.id.tv_order_id);
		orderTimeView = (TextView) findViewById(R.id.tv_order_time);
		plateView = (TextView) findViewById(R.id.tv_order_plate);
		violationReasonView = (TextView) findViewById(R.id.tv_violation_reason);
		violationLocationView = (TextView) findViewById(R.id.tv_violation_location);
		violationTimeView = (TextView) findViewById(R.id.tv_violation_time);
		deductPointView = (TextView) findViewById(R.id.tv_deduct_point);
		fineView = (TextView) findViewById(R.id.tv_fine);
		chargeView = (TextView) findViewById(R.id.tv_charge);
		overdueFineView = (TextView) findViewById(R.id.tv_overdue_fine);
		payAccountView = (TextView) findViewById(R.id.tv_pay_account);
		payTypeView = (TextView) findViewById(R.id.tv_pay_type);
		refundLayout = findViewById(R.id.ll_refund);
		refundIconView = (ImageView) findViewById(R.id.iv_refund);
		refundView = (TextView) findViewById(R.id.tv_refund);
		deleteOrApplyRefundView = (TextView) findViewById(R.id.tv_del_or_apply_refund);

        refundState1TimeView = (TextView) findViewById(R.id.refund_state_1_time);
        refundState2TimeView = (TextView) findViewById(R.id.refund_state_2_time);
        refundState1TitleView = (TextView) findViewById(R.id.refund_state_1_title);
        refundState2TitleView = (TextView) findViewById(R.id.refund_state_2_title);
        refundState2TipView = (TextView) findViewById(R.id.refund_state_2_tip);

		favorableView = (TextView) findViewById(R.id.vio_favorable_text);
	}

	/**
	 * Draws the order from the Intent at once, so the screen is filled before the background query
	 * in onResume finishes.
	 */
	private void startVerifyPhoneActivity()
	{
		updateViews(orderInfo);
	}

	/**
	 * A null order leaves every view as it was. The values are joined with "" so setText uses its
	 * text overload, and a null field shows as the text "null".
	 */
	private void updateViews(ViolationOrderInfo orderInfo)
	{
		if (orderInfo == null)
		{
			return;
		}
		Logger.i("ViolationOrderActiviyt", "updateData orderInfo = " + orderInfo);

		statusView.setText(getStatusText(orderInfo.status));
		statusTipView.setText(orderInfo.reason + "");
		statusIconView.setImageResource(getStatusIconRes(orderInfo.status));

		orderIdView.setText(orderInfo.orderId + "");
		orderTimeView.setText(TimeUtils.formatDefault(orderInfo.createTime, true) + "");
		plateView.setText(orderInfo.plate + "");

		// The violation fields and the amount fields are filled only when orderDetails is present;
		// otherwise they keep their earlier text.
		ViolationInfo violationInfo = orderInfo.orderDetails;
		if (violationInfo != null)
		{
			violationReasonView.setText(violationInfo.violationBehavior + "");
			violationLocationView.setText(violationInfo.violationLocation + "");
			violationTimeView.setText(violationInfo.violationTime + "");
			deductPointView.setText(MessageFormat.format(
					getString(R.string.violation_deduct_point), violationInfo.violationPoints));

			fineView.setText(MessageFormat.format(getString(R.string.violation_fine_txt),
					violationInfo.fine));
			chargeView.setText(MessageFormat.format(getString(R.string.pay_unit_text),
					violationInfo.dbf));
			overdueFineView.setText(MessageFormat.format(getString(R.string.violation_fine_txt),
					violationInfo.znj));
			payAccountView.setText(MessageFormat.format(getString(R.string.violation_fine_txt),
					orderInfo.userPayNum));
            // Replaces the paint's whole flag set with STRIKE_THRU_TEXT_FLAG rather than adding to
            // the existing flags.
            chargeView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			// favourable is divided by 100 before subtraction, so it is in hundredths of dbf's
			// unit. Example: dbf 50 and favourable 1000 give 50 − 10.0 = 40.0, and the original
			// charge stays visible next to it.
			if (orderInfo.favourable > 0) {
                chargeView.setVisibility(View.VISIBLE);
				favorableView.setText(MessageFormat.format(getString(R.string.violation_fine_txt),
						violationInfo.dbf - orderInfo.favourable / 100.0f));
			} else {
                chargeView.setVisibility(View.GONE);
                favorableView.setText(MessageFormat.format(getString(R.string.violation_fine_txt),
                        violationInfo.dbf));
            }
		}

		// Pay types other than 11 and 21 show an empty string.
		payTypeView.setText(getPayTypeText(orderInfo.payType));

		// The refund block appears only for a non-null, non-empty refundPath.
		if (hasRefundRecords(orderInfo.refundPath))
		{
			refundLayout.setVisibility(View.VISIBLE);
			updateRefundProgress(orderInfo.refundPath);
		} else
		{
			refundLayout.setVisibility(View.GONE);
		}

		// The delete option takes priority: an order in status 2 or 4 never offers a refund, even
		// if canRefund is 1.
		if (showWriteSettingsPrompt(orderInfo.status))
		{
			deleteOrApplyRefundView.setVisibility(View.VISIBLE);
			deleteOrApplyRefundView.setText(R.string.order_del);
			deleteOrApplyRefundView.setOnClickListener(deleteOrderListener);
		} else if (isRefundable(orderInfo.canRefund))
		{
			deleteOrApplyRefundView.setVisibility(View.VISIBLE);
			deleteOrApplyRefundView.setText(R.string.order_apply_refund);
			deleteOrApplyRefundView.setOnClickListener(applyRefundListener);
		} else
		{
			deleteOrApplyRefundView.setVisibility(View.GONE);
		}
	}

	/**
	 * One record fills only state 1 and hides the second row and its connector line. With two or
	 * more records only the first two are used; they are ordered by place, and the views are
	 * filled only if the lower place is 1. A second record with time 0 hides its time, and one
	 * with an empty des hides its tip.
	 */
	private void updateRefundProgress(List<Refund> refunds)
	{
		if (refunds.size() == 1)
		{
		    findViewById(R.id.refund_state_2_layout).setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
            Refund refund = refunds.get(0);
            refundState1TimeView.setText(TimeUtils.formatDefault(refund.time, true));
            refundState1TitleView.setText(refund.title);
        } else if (refunds.size() > 1) {
            findViewById(R.id.refund_state_2_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.line).setVisibility(View.VISIBLE);
		    Refund refund1 = refunds.get(0);
            Refund refund2 = refunds.get(1);
            // 按 place 排序前两条记录
            if (refund1.place > refund2.place) {
                refund1 = refunds.get(1);
                refund2 = refunds.get(0);
            }
            if (refund1.place == 1) {
                refundState1TimeView.setText(TimeUtils.formatDefault(refund1.time, true));
                refundState1TitleView.setText(refund1.title);
                if (refund2.time == 0) {
                    refundState2TimeView.setVisibility(View.GONE);
                } else {
                    refundState2TimeView.setVisibility(View.VISIBLE);
                    refundState2TimeView.setText(TimeUtils.formatDefault(refund2.time, true));
                }
                refundState2TitleView.setText(refund2.title);
                if (StringUtils.isEmpty(refund2.des)) {
                    refundState2TipView.setVisibility(View.GONE);
                } else {
                    refundState2TipView.setVisibility(View.VISIBLE);
                    refundState2TipView.setText(refund2.des);
                }
            }
        }
	}

	/**
	 * Maps 11 and 21 to the labels shown on the order page; any other code gives "".
	 */
	private String getPayTypeText(int payType)
	{
		String text = "";
		switch (payType)
		{
		case 11:
			text = getString(R.string.order_pay_type_wechat);
			break;
		case 21:
			text = getString(R.string.order_pay_type_alipay);
			break;
		default:
			break;
		}
		return text;
	}

	/**
	 * Same codes as getPayTypeText but with the names used in the refund dialog; unknown codes
	 * give "".
	 */
	private String getPayTypeName(int payType)
	{
		String text = "";
		switch (payType)
		{
		case 11:
			text = getString(R.string.sim_rateplan_wxpay_name);
			break;
		case 21:
			text = getString(R.string.sim_rateplan_alipay_name);
			break;
		default:
			break;
		}
		return text;
	}

	/**
	 * @return 状态图标资源id
	 */
	private int getStatusIconRes(int status)
	{
		// Status 2 gets the success icon, 4 the refund icon, and every other status keeps the
		// process icon.
		int iconId = R.drawable.order_fprocess_icon;
		switch (status)
		{
		case 2:
			iconId = R.drawable.order_fsuccess_icon;
			break;
		case 4:
			iconId = R.drawable.order_frefund_icon;
			break;
		default:
			break;
		}
		return iconId;
	}

	/**
	 * @return 状态
	 */
	private String getStatusText(int status)
	{
		// Statuses 0, 1, 5 and any unknown value show "handling"; 2 is completed, 3 is refund in
		// progress, 4 is refund completed.
		String statusText = getString(R.string.violation_order_status_handling);
		switch (status)
		{
		case 0:
		case 1:
		case 5:
			statusText = getString(R.string.violation_order_status_handling);
			break;
		case 2:
			statusText = getString(R.string.violation_order_status_handle_completed);
			break;
		case 3:
			statusText = getString(R.string.violation_order_status_handling_refund);
			break;
		case 4:
			statusText = getString(R.string.violation_order_status_refund_completed);
			break;
		default:
			break;
		}
		return statusText;
	}

	public boolean hasRefundRecords(List<Refund> refunds)
	{
		return refunds != null && !refunds.isEmpty();
	}

	/**
	 * True for status 2 (completed) or 4 (refund completed); updateViews uses it to offer the
	 * delete action.
	 */
	public boolean showWriteSettingsPrompt(int status)
	{
		return status == 2
				|| status == 4;
	}

	/**
	 * Receives orderInfo.canRefund, not the order status; only the value 1 allows a refund.
	 */
	public boolean isRefundable(int status)
	{
		return status == 1;
	}

	/**
	 * Opens a dialog that lists the order id, time, pay channel and paid amount. Confirm dismisses
	 * it and runs removeOrder in the background; cancel only dismisses it.
	 */
	private View.OnClickListener applyRefundListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (orderInfo == null)
			{
				Logger.e("ViolationOrderActiviyt", "orderInfo == null");
				return;
			}
			final BaseDialog dialog = new BaseDialog(ViolationOrderActiviyt.this,
					"general_waiting_dlg");
			View mView = View.inflate(ViolationOrderActiviyt.this,
					R.layout.info_pay_refund_dlg_layout, null);

			TextView orderIdTxt = (TextView) mView.findViewById(R.id.info_order_id_text);
			TextView orderNubTxt = (TextView) mView.findViewById(R.id.info_order_nub_text);
			TextView backTxt = (TextView) mView.findViewById(R.id.info_order_back_text);
			TextView backMoneyTxt = (TextView) mView.findViewById(R.id.info_order_back_money_text);

			orderIdTxt.setText(orderInfo.orderId);
			orderNubTxt.setText(TimeUtils.formatDefault(orderInfo.createTime, true));
			backTxt.setText(getPayTypeName(orderInfo.payType));
			backMoneyTxt.setText(MessageFormat.format(getString(R.string.violation_fine_txt),
					orderInfo.userPayNum));

			mView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			mView.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					new BackgroundTask()
					{

						@Override
						protected void onPostExecute(Object result)
						{
							applyOrderResult((ViolationOrderInfo) result);
						}

						@Override
						protected Object doInBackground(Object params)
						{
							return queryOrderInBackground(params);
						}

						protected ViolationOrderInfo queryOrderInBackground(Object params)
						{
							// A return of 0 counts as success, and the order is then fetched again
							// by its id so the screen shows its new state; any other return, or an
							// empty query, gives null.
							if (violationDao.removeOrder(orderInfo.orderId) == 0)
							{
								List<ViolationOrderInfo> infos = violationDao
										.queryOrdersByPlates(new String[]{orderInfo.orderId});
								Logger.i("ViolationOrderActiviyt", "infos = " + infos);
								if (infos != null && infos.size() > 0)
								{
									return infos.get(0);
								}
							}
							return null;
						}

						protected void applyOrderResult(ViolationOrderInfo info)
						{
							if (info != null)
							{
								// On success the refreshed order is drawn and RESULT_OK is set, so
								// the previous page gets the updated order even if the user then
								// presses back through the system key.
								orderInfo = info;
								updateViews(orderInfo);
								putResult(false, false);
							} else
							{
								// A null result, from either a failed call or an empty query,
								// shows the refund-failed toast.
								ToastUtil.showLongRes(R.string.order_apply_refund_failed);
							}
						}
					};
				}
			});

			// 获取手机分辨率的高和宽
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Sizes the dialog from the shorter screen side so both orientations match. Example:
			// 1080×1920 gives 864×768, and 1920×1080 swaps the sides and also gives 864×768.
			int width = (int) (dm.widthPixels * 0.8);
			int height = (int) (dm.heightPixels * 0.4);
			if (dm.widthPixels > dm.heightPixels)
			{ // 根据旋转的角度定义
				width = (int) (dm.heightPixels * 0.8);
				height = (int) (dm.widthPixels * 0.4);
			}

			dialog.setContentView(mView, new ViewGroup.LayoutParams(width, height));
			dialog.cancelable = true;
			dialog.show();
		}
	};

	/**
	 * Asks for confirmation, then calls submitOrder with the order id in the background.
	 */
	private View.OnClickListener deleteOrderListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final TwoButtonDialog dialog = DialogFactory.createInfoDialog(
					ViolationOrderActiviyt.this, getString(R.string.violation_delete_order_tip));
			dialog.setInfoCentered(true);
			dialog.setConfirmClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					new BackgroundTask()
					{

						@Override
						protected void onPostExecute(Object result)
						{
							handleDeleteResult((Integer) result);
						}

						@Override
						protected Object doInBackground(Object params)
						{
							return deleteOrderInBackground(params);
						}

						protected Integer deleteOrderInBackground(Object params)
						{
							return violationDao.submitOrder(orderInfo.orderId);
						}

						protected void handleDeleteResult(Integer result)
						{
							// 0 means success: the result is set with is_del_order true and the
							// screen closes; any other value keeps the screen open and shows the
							// delete-failed toast.
							if (result == 0)
							{
								putResult(true, false);
								finish();
							} else
							{
								ToastUtil.showLongRes(R.string.order_del_failed);
							}
						}
					};
				}
			});
			dialog.cancelable = true;
			dialog.show();
		}
	};

	/**
	 * 后台重新查询订单并刷新界面。
	 */
	public void onDeviceConfirmed()
	{
		// Called on every onResume. It fetches the order off the main thread and applies it on the
		// main thread.
		new BackgroundTask()
		{

			@Override
			protected void onPostExecute(Object result)
			{
				applyOrderResult((ViolationOrderInfo) result);
			}

			@Override
			protected Object doInBackground(Object params)
			{
				return queryOrderInBackground(params);
			}

			protected ViolationOrderInfo queryOrderInBackground(Object params)
			{
				ViolationOrderInfo info = null;
				// Lookup priority: violationId through getOrder, then the orderId extra, then the
				// id of the order already held. If none of these applies, the result is null.
				if (violationId != -1)
				{
					info = violationDao.getOrder(violationId);
				} else
				{
					if (!StringUtils.isEmpty(orderId))
					{
						List<ViolationOrderInfo> infos = violationDao
								.queryOrdersByPlates(new String[]{orderId});
						Logger.i("ViolationOrderActiviyt", "infos = " + infos);
						if (infos != null && infos.size() > 0)
						{
							return infos.get(0);
						}
					} else if (orderInfo != null && !StringUtils.isEmpty(orderInfo.orderId))
					{
						List<ViolationOrderInfo> infos = violationDao
								.queryOrdersByPlates(new String[]{orderInfo.orderId});
						Logger.i("ViolationOrderActiviyt", "infos = " + infos);
						if (infos != null && infos.size() > 0)
						{
							return infos.get(0);
						}
					}
				}
				return info;
			}

			protected void applyOrderResult(ViolationOrderInfo info)
			{
				// A failed lookup keeps the current views and orderInfo and only shows a toast.
				if (info != null)
				{
					orderInfo = info;
					updateViews(orderInfo);
				} else
				{
					ToastUtil.showLongRes(R.string.violation_query_faild);
				}
			}
		};
	}

	/**
	 * 请用这个方法将数据传回上一页。
	 * 
	 * @param isDel
	 *            本页面是否删除了订单。
	 * @param isBack
	 *            是否只当后退而不更新数据
	 */
	private void putResult(boolean isDel, boolean isBack)
	{
		// Reuses the activity's own launch Intent as the result, so it also carries the caller's
		// original extras next to the order and the delete flag.
		Intent intent = getIntent();
		intent.putExtra("bundle_data_info", orderInfo);
		intent.putExtra("is_del_order", isDel);
		// isBack marks a plain back navigation with RESULT_CANCELED; refund and delete outcomes
		// return RESULT_OK.
		if (isBack)
		{
			setResult(Activity.RESULT_CANCELED, intent);
		} else
		{
			setResult(Activity.RESULT_OK, intent);
		}

	}

}
