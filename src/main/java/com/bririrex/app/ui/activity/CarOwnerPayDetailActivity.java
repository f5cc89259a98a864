/*
 * Shows the violation orders passed in the launching Intent as a list, one row per order with its
 * fine, fees and paid amount. A row's detail link opens that order in ViolationOrderActiviyt.
 * onCreate reads the parcelable list from the extras and binds it through OrderDetailAdapter,
 * which reuses rows via OrderItemHolder and tags each detail link with its order id for onClick to
 * read back. Back and the home button both leave through onBackPressed, which finishes
 * CarInfoDetailNewActivity's static instance and returns to UserCarListActivity.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.paiyouq.model.ViolationOrderInfo;

import java.text.MessageFormat;
import java.util.List;

public class CarOwnerPayDetailActivity extends InternetNeedActivity implements View.OnClickListener{

	private OrderDetailAdapter orderAdapter;
	private ListView orderListView;
	
	private List<ViolationOrderInfo> orderList;
	@Override
	protected void onNetworkChanged(boolean fromMobile) {
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_owner_pay_detail_layout);
		getSupportActionBar().setTitle(getString(R.string.order_detail_txt));
		Bundle extraBundle = getIntent().getExtras();
		// The list view and adapter are only set up when the Intent carries extras; without them
		// the layout stays empty.
		if(extraBundle != null){
			orderList = extraBundle.getParcelableArrayList("order_detail_info");
			orderListView = (ListView) findViewById(R.id.pay_detail_listview);
			orderAdapter = new OrderDetailAdapter();
			orderListView.setAdapter(orderAdapter);
		}
	}
	class OrderDetailAdapter extends BaseAdapter{

		@Override
		public Object getItem(int position) {
			return getOrder(position);
		}

		@Override
		public int getCount() {
			return orderList.size();
		}
		
		public ViolationOrderInfo getOrder(int position){
			return orderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderItemHolder holder;
			// Rows are inflated once and their views are cached in an OrderItemHolder tag. The
			// click listener is attached only at inflation because it is always the activity
			// itself.
			if(convertView == null){
				holder = new OrderItemHolder();
				convertView = View.inflate(CarOwnerPayDetailActivity.this, R.layout.car_pay_detail_item_layout, null);
				holder.orderNumText = (TextView) convertView.findViewById(R.id.order_num_text);
				holder.reasonText = (TextView) convertView.findViewById(R.id.order_num_reason_text);
				holder.locationText = (TextView) convertView.findViewById(R.id.order_num_loction_text);
				holder.timeText = (TextView) convertView.findViewById(R.id.order_num_time_text);
				holder.pointText = (TextView) convertView.findViewById(R.id.order_num_point_text);
				holder.fineText = (TextView) convertView.findViewById(R.id.order_num_fine_text);
				holder.coverText = (TextView) convertView.findViewById(R.id.order_num_cover_text);
				holder.reallyMoneyText = (TextView) convertView.findViewById(R.id.pay_really_money);
				holder.reallyMoneyDetailText = (TextView) convertView.findViewById(R.id.pay_really_money_detail);
				holder.favorableText = (TextView) convertView.findViewById(R.id.vio_favorable_text);
				holder.reallyMoneyDetailText.setOnClickListener(CarOwnerPayDetailActivity.this);
				convertView.setTag(holder);
			}else{
				holder = (OrderItemHolder) convertView.getTag();
			}
			ViolationOrderInfo orderInfo = getOrder(position);
			// The order id is stored under a resource-id key on every bind, not only at inflation,
			// because a recycled row must carry the id of the order it now shows. onClick reads it
			// back with the same key.
			holder.reallyMoneyDetailText.setTag(R.id.pay_really_money_detail, orderInfo.orderId);
			holder.orderNumText.setText(orderInfo.orderId);
			if(orderInfo.orderDetails != null){
				
				holder.reasonText.setText(orderInfo.orderDetails.violationBehavior);
				holder.locationText.setText(orderInfo.orderDetails.violationLocation);
				holder.timeText.setText(orderInfo.orderDetails.violationTime);
				holder.pointText.setText(MessageFormat.format(getString(R.string.violation_deduct_point), orderInfo.orderDetails.violationPoints));
				holder.fineText.setText(MessageFormat.format(getString(R.string.pay_unit_text), orderInfo.orderDetails.fine));
				holder.coverText.setText(MessageFormat.format(getString(R.string.pay_unit_text), orderInfo.orderDetails.dbf));
				holder.reallyMoneyText.setText(MessageFormat.format(getString(R.string.pay_unit_text), orderInfo.userPayNum));
				holder.reallyMoneyDetailText.setVisibility(View.VISIBLE);
				// Strike-through is applied on every bind, so a recycled row keeps the crossed-out
				// fee style whatever order it shows.
				holder.coverText.getPaint().setFlags(holder.coverText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				// With a discount, the fee stays visible and struck through, and the shown amount
				// is dbf minus favourable/100. For example, dbf 30 and favourable 500 give 30 -
				// 5.0 = 25.0. Without a discount, the struck fee is hidden and plain dbf is shown.
				if(orderInfo.orderDetails.favourable > 0){
					holder.coverText.setVisibility(View.VISIBLE);
					holder.favorableText.setText(MessageFormat.format(getString(R.string.pay_unit_text), orderInfo.orderDetails.dbf
							-(orderInfo.orderDetails.favourable/(float)100)));
				}else{
					holder.coverText.setVisibility(View.GONE);
					holder.favorableText.setText(MessageFormat.format(getString(R.string.pay_unit_text), orderInfo.orderDetails.dbf));
				}
			}else{
				// Orders without details hide the link that leads to ViolationOrderActiviyt.
				holder.reallyMoneyDetailText.setVisibility(View.GONE);
				holder.reasonText.setText("");
				holder.locationText.setText("");
				holder.timeText.setText("");
				holder.pointText.setText("");
				holder.fineText.setText("");
				holder.coverText.setText("");
				holder.reallyMoneyText.setText("");
				holder.favorableText.setText("");
			}
			return convertView;
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.pay_really_money_detail:{
				String  orderId = (String) v.getTag(R.id.pay_really_money_detail);
				Intent intent = new Intent(this,ViolationOrderActiviyt.class);
				// SINGLE_TOP reuses an instance of the target already at the top of the task
				// instead of stacking a second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("order_id", orderId);
				startActivity(intent);
			}
			break;
		}
	}
	class OrderItemHolder
	{
		TextView orderNumText;
		TextView reasonText;
		TextView locationText;
		TextView timeText;
		TextView pointText;
		TextView fineText;
		TextView coverText;
		TextView reallyMoneyText;
		TextView reallyMoneyDetailText;
		TextView favorableText;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// The home button goes through onBackPressed, so it takes the same exit route as the
			// back key.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	
	@Override
	public void onBackPressed() {
		// The static reference is null-checked because that activity may not be alive. Finishing
		// it before starting the car list removes it from the back stack.
		if(CarInfoDetailNewActivity.activity != null){
			CarInfoDetailNewActivity.activity.finish();
		}
		Intent intent = new Intent(this,UserCarListActivity.class);
		// CLEAR_TOP finishes any activities above an existing UserCarListActivity, so that
		// instance is brought back rather than stacked again; finish() then drops this screen too.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
