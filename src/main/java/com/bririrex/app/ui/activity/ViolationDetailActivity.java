/*
 * Shows the details of one traffic violation that arrives as a ViolationInfo Parcelable under the
 * Intent extra "bundle_data_info". onCreate reads that extra first and stops early if it is
 * missing, because readIntentData has already called finish(). Otherwise it runs a fixed sequence:
 * bind views, set the action bar title, fill the text fields, show or hide the pay row, and attach
 * the click listeners. The fill and visibility steps need both the bound views and a non-null
 * violationInfo, so they must keep coming after bindViews and the null check.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.report.model.ViolationInfo;
import com.bririrex.app.sdk.utils.Logger;

import java.text.MessageFormat;

/**
 * 违章详情
 */
public class ViolationDetailActivity extends InternetNeedActivity implements
		View.OnClickListener
{

	private static String TAG = "ViolationDetailActivity";
	/**
	 * Assigned only in readIntentData; null here means the extra was missing or of another type
	 * and the activity is already finishing.
	 */
	private ViolationInfo violationInfo;
	private ActionBar actionBar;

	// 视图
	private LinearLayout mapLayout;
	private TextView addTitleView;
	private TextView addView;

	private TextView reasonTitleView;
	private TextView reasonView;

	private TextView timeTitleView;
	private TextView timeView;

	private TextView fineTitleView;
	private TextView fineView;

	private TextView pointTitleView;
	private TextView pointView;

	private TextView handleStatusTitleView;
	private TextView handleStatusView;

	private View orderMoreButton;
	private View orderLayout;
	/** 缴费 */
	private View payLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.violtaton_activity_layout);
		// finish() inside readIntentData does not stop onCreate from continuing, which is why the
		// null check below is still needed.
		readIntentData();
		if (violationInfo == null)
		{
			return;
		}
		// bindViews must run before fillViews, updatePayVisibility and setListeners, since all
		// three use the bound fields.
		bindViews();
		setupActionBar();
		fillViews();
		updatePayVisibility();
		setListeners();
	}

	private void bindViews()
	{
		mapLayout = (LinearLayout) findViewById(R.id.map_ly);
		addTitleView = (TextView) findViewById(R.id.violatin_add_title);
		addView = (TextView) findViewById(R.id.violatin_add_tv);

		reasonTitleView = (TextView) findViewById(R.id.violatin_reason_title);
		reasonView = (TextView) findViewById(R.id.violatin_reason_tv);

		timeTitleView = (TextView) findViewById(R.id.violatin_time_title);
		timeView = (TextView) findViewById(R.id.violatin_time_tv);

		fineTitleView = (TextView) findViewById(R.id.violatin_fine_title);
		fineView = (TextView) findViewById(R.id.violatin_fine_tv);

		pointTitleView = (TextView) findViewById(R.id.violatin_point_title);
		pointView = (TextView) findViewById(R.id.violatin_point_tv);

		handleStatusTitleView = (TextView) findViewById(R.id.violation_handle_statu_title);
		handleStatusView = (TextView) findViewById(R.id.violation_handle_statu_tv);

		orderMoreButton = findViewById(R.id.order_more_btn);

		orderLayout = findViewById(R.id.order_ly);
		payLayout = findViewById(R.id.pay_ly);
	}

	private void setListeners()
	{
		orderLayout.setOnClickListener(this);
		payLayout.setOnClickListener(this);
	}

	private void setupActionBar()
	{
		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.violation_detail_title);
	}

	/**
	 * The cast to ViolationInfo throws if the extra holds another Parcelable type; the catch logs
	 * it and leaves violationInfo null, so the check below also covers that case.
	 */
	private void readIntentData()
	{
		try
		{
			Intent intent = getIntent();
			Parcelable p = intent.getParcelableExtra("bundle_data_info");
			violationInfo = (ViolationInfo) p;
		} catch (Exception e)
		{
			Logger.e(TAG, e.toString());
		}

		if (violationInfo == null)
		{
			finish();
		}
	}

	private void fillViews()
	{
		addView.setText(violationInfo.violationLocation);
		reasonView.setText(violationInfo.violationBehavior);
		timeTitleView.setText(getString(R.string.traffic_report_time));
		timeView.setText(violationInfo.violationTime);
		fineTitleView.setText(getString(R.string.violation_fine_title_2));
		// Appending "" makes setText take the CharSequence overload whatever type jkze has, so a
		// number is never read as a string resource id.
		fineView.setText(violationInfo.jkze + "");
		pointTitleView.setText(getString(R.string.violation_point_title_2));
		// MessageFormat puts violationPoints into the placeholders of the violation_deduct_point
		// string.
		pointView.setText(MessageFormat.format(
				getString(R.string.violation_deduct_point), violationInfo.violationPoints));
		handleStatusTitleView.setText(getString(R.string.traffic_report_time));
		// Maps handleStatus codes 1, 2, 3, 5 and 6 to their labels; every other value, 4 and 0
		// included, falls to the default "un_handle" label.
		switch (violationInfo.handleStatus)
		{
		case 1:
			handleStatusView.setText(R.string.violation_handle_status_un_pay);
			break;
		case 2:
			handleStatusView.setText(R.string.violation_handle_status_payed);
			break;
		case 3:
			handleStatusView.setText(R.string.violation_handle_status_handling);
			break;
		case 5:
			handleStatusView.setText(R.string.violation_handle_status_handled);
			break;
		case 6:
			handleStatusView.setText(R.string.violation_handle_status_handle_faild);
			break;
		default:
			handleStatusView.setText(R.string.violation_handle_status_un_handle);
		}
	}

	private void updatePayVisibility()
	{
		// The pay row is shown only while isHandled() is false, so a handled violation offers no
		// payment entry.
		if (violationInfo.isHandled())
		{
			payLayout.setVisibility(View.GONE);
		} else
		{
			payLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true without inflating anything, so the options menu has no items of its own.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
		// The action bar home/up button simply closes this screen.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View view)
	{
		// Only order_ly and pay_ly are registered in setListeners, so other ids never reach this
		// switch.
		switch (view.getId())
		{
		case R.id.order_ly:
			onOrderClick();
			break;
		case R.id.pay_ly:
			onPayClick();
			break;
		default:
			break;
		}
	}

	private void onOrderClick()
	{

	}

	private void onPayClick()
	{
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    protected boolean isDeviceConnectionRequired()
    {
        // Answers false to the base class's query, so this screen is not tied to a device
        // connection.
        return false;
    }

	@Override
	protected void onNetworkChanged(boolean network)
	{
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

}
