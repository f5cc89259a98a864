/*
 * Shows a paged list of either goods orders or violation orders, chosen by the "order_list_type"
 * extra, in a pull-to-refresh list. onCreate reads the mode first, then looks up the views, wires
 * the click and pull-up listeners, and installs the matching adapter and starts the first load, in
 * that order, because each step uses fields the earlier one sets. Both loaders fetch the next page
 * of 10 in the background, merge it into a new list without duplicates, and swap it into the field
 * the adapter reads. Tapping an unfinished goods order opens OrderActivity. Tapping a violation
 * order opens its detail screen for result, and that result later replaces or deletes the entry in
 * place.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.goodsmgr.model.GoodsInfo;
import com.bririrex.app.sdk.bz.goodsmgr.model.OrderInfo;
import com.bririrex.app.sdk.bz.goodsmgr.model.ReceiverAddr;
import com.bririrex.app.sdk.bz.paiyouq.model.ViolationOrderInfo;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OrderListActivity extends AbsActionbarActivity {

	private Context            context;
	private ActionBar          actionBar;
	private LinearLayout       emptyLayout;
	private ProgressBar progressBar;
    private PullToRefreshListView pullRefreshListView;

    private BaseAdapter adapter;
    /**
     * Read by OrderAdapter on every call. Replaced as a whole by updateOrders instead of being
     * changed in place.
     */
    private List<OrderInfo>   orders = new ArrayList<>();
    /**
     * Read by ViolationOrderAdapter. Replaced by updateViolationOrders, but changed in place by
     * onActivityResult.
     */
    private List<ViolationOrderInfo> violationOrders = new ArrayList<>();
    /**
     * 0 selects goods orders and 1 selects violation orders. It defaults to 0 when the extra or
     * the whole bundle is missing.
     */
    private int orderListType = 0;

    @Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		context = this;

		// Must run first: the mode it sets decides the adapter, the loader, the click handling and
		// the title.
		initBundleData();
		// Finds the list, empty and progress views, which the next two calls need to be non-null.
		startVerifyPhoneActivity();
		checkAppInitialized();
		saveRunningTime();

		// Only sets up the action bar: the up arrow and a title that depends on the mode.
		onDeviceConfirmed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed child screen leaves the list untouched.
		if(resultCode != RESULT_OK){
			return;
		}


		switch (requestCode) {
			// Request code 100 is the one startActivityForResult uses when a violation order is
			// tapped.
			case 100:
				{
				ViolationOrderInfo orderInfo = data.getParcelableExtra("bundle_data_info");
				boolean isDelOrder = data.getBooleanExtra("is_del_order",false);
				if (orderInfo != null) {
					// If the child returns no order, the switch falls to the return below, so
					// super is not called for code 100 either way.
					adapter.notifyDataSetInvalidated();
					Iterator<ViolationOrderInfo> iterator = violationOrders.iterator();
					while (iterator.hasNext()) {
						ViolationOrderInfo temp = iterator.next();
						// Entries are matched by orderId, not by equals, so the returned copy can
						// replace the stale one.
						if (!temp.orderId.equals(orderInfo.orderId)){
							continue;
						}
						boolean remove = violationOrders.remove(temp);
						Logger.info("OrderListActivity","violationOrderInfos remove = "+remove+" isDelOrder="+isDelOrder);
						// When the child reports a deletion, the entry is only removed. Otherwise
						// the updated copy is added back and the list is re-sorted using
						// ViolationOrderInfo's own ordering, so it does not simply land at the
						// end.
						if (!isDelOrder) {
							boolean add = violationOrders.add(orderInfo);
							Logger.info("OrderListActivity","violationOrderInfos add = "+add);
							Collections.sort(violationOrders);
						}
						// Leaving right after changing the list is required: advancing this
						// iterator after violationOrders.remove would throw
						// ConcurrentModificationException on the ArrayList.
						break;
					}
					adapter.notifyDataSetChanged();
					break;
				}
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onDeviceConfirmed() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(isOrderMode()?R.string.order_list_title:R.string.mine_order));
	}

	private void saveRunningTime() {
		// Only one branch runs per mode. For any other orderListType, taps do nothing.
		pullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(isOrderMode()){
					// The item is read through the ListView's own adapter, not the adapter field,
					// so the position is resolved by whatever adapter the ListView currently
					// holds.
					ListView listView = pullRefreshListView.getRefreshableView();
					OrderInfo item = (OrderInfo) listView.getAdapter().getItem(position);
					if (item != null) {
						// Completed orders are shown but cannot be opened.
						if(!item.isOrderComplete()){
							Intent it = new Intent(OrderListActivity.this, OrderActivity.class);
							it.putExtra("extra_flag", 103);
							it.putExtra("extra_order", (Parcelable) item);
							startActivity(it);
						}
					}
				}else if(isViolationMode()){
					ListView listView = pullRefreshListView.getRefreshableView();
					ViolationOrderInfo item = (ViolationOrderInfo) listView.getAdapter().getItem(position);
					if (item != null) {
							Intent it = new Intent(OrderListActivity.this, ViolationOrderActiviyt.class);
							it.putExtra("violation_order", item);
							// Code 100 routes the returned order back to onActivityResult.
							startActivityForResult(it, 100);
					}
				}
			}
		});

        pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if(isOrderMode()) {
					loadOrders(false);
				}else if(isViolationMode()){
					loadViolationOrders(false);
				}
			}
		});
	}

	private void checkAppInitialized() {
        // An unknown orderListType still gets an OrderAdapter, but neither loader below runs, so
        // the list stays on emptyLayout.
        adapter = isOrderMode()?new OrderAdapter(this):isViolationMode()?new ViolationOrderAdapter(this):new OrderAdapter(this);
		pullRefreshListView.setEmptyView(emptyLayout);
        pullRefreshListView.setAdapter(adapter);
        if(isOrderMode()) {
			loadOrders(true);
		}else if(isViolationMode()){
			loadViolationOrders(true);
		}
	}

    private void loadOrders(final  boolean showLoading) {
		TaskExecutor.execute(new AsyncTask(){
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
				// The progress bar is only shown for the first load. updateOrders hides it either
				// way.
				if(showLoading) {
					showProgress();
				}
            }
			

			@Override
            protected Object doInBackground(Object[] params) {
                return fetchOrders(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                updateOrders((List<OrderInfo>)result);
            }
            
            // Loads the next page of 10 and appends the entries not yet shown
            protected List<OrderInfo> fetchOrders(Object ...params){
                List<OrderInfo> result = null;
                // The page number comes from how many orders are already shown. With 23 orders,
                // 23/10 + 1 = 3, so page 3 is requested. Because 20 also maps to page 3,
                // refetching a page is expected.
                int page = orders.size()/10 + 1;
                List<OrderInfo> newItems = SdkCore.getInstance().goodsOrderManager.fetchOrders(-1, page, 10);
                // the receiver addresses that an opened order offers
                SdkCore.getInstance().goodsOrderManager.fetchAddresses();
                // An empty page returns the current list itself, so updateOrders just reassigns
                // the same object and the pull indicator is cleared.
                if (newItems.isEmpty()) {
                    result = orders;
                } else {
                    result = new ArrayList<OrderInfo>();
                    result.addAll(orders);
                    for (OrderInfo item : newItems) {
                        // Skips entries already in the list by equals. For example, if 23 are
                        // shown and page 3 holds items 21 to 30, items 21 to 23 are dropped and 7
                        // are appended.
                        if(!result.contains(item)){
                            result.add(item);
                        }
                    }
                }
                return result;
            }
            
            protected void updateOrders(List<OrderInfo> result){
                hideProgress();
                // Ends the pull-up animation, whether or not anything new arrived.
                pullRefreshListView.onRefreshComplete();
                // The adapter is told the old data is invalid before the field it reads is
                // swapped. notifyDataSetChanged then redraws the rows from the new list.
                adapter.notifyDataSetInvalidated();
                orders = result;
                adapter.notifyDataSetChanged();
            }
            
		});
	}

	private void loadViolationOrders(final  boolean showLoading) {
		new BackgroundTask(){

			@Override
			protected void onPostExecute(Object result) {
				updateViolationOrders((List<ViolationOrderInfo>)result);
			}

			@Override
			protected Object doInBackground(Object param) {
				return fetchViolationOrders(param);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(showLoading) {
					showProgress();
				}
			}

			// Loads the next page of 10 and appends the entries not yet shown
			protected List<ViolationOrderInfo> fetchViolationOrders(Object param){
				List<ViolationOrderInfo> result = null;
				int page = violationOrders.size()/10 + 1;
				List<ViolationOrderInfo> newItems = SdkCore.getInstance().trafficMgr.queryOrdersByPage(page, 10);
				// Unlike fetchOrders, this also treats a null result as "nothing new" and keeps
				// the current list.
				if (newItems == null || newItems.isEmpty()) {
					result = violationOrders;
				} else {
					result = new ArrayList<>();
					result.addAll(violationOrders);
					for (ViolationOrderInfo item : newItems) {
						if(!result.contains(item)){
							result.add(item);
						}
					}
				}
				return result;
			}

			protected void updateViolationOrders(List<ViolationOrderInfo> result){
				hideProgress();
				pullRefreshListView.onRefreshComplete();
				// Follows the same invalidate, swap and notify order as updateOrders, on
				// violationOrders.
				adapter.notifyDataSetInvalidated();
				violationOrders = result;
				adapter.notifyDataSetChanged();
			}
		};
	}

	private void startVerifyPhoneActivity() {
		// Despite the method name, this only looks up the three views. It must run before any
		// listener or adapter touches them.
		pullRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_orderlist);
		emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		progressBar = (ProgressBar) findViewById(R.id.wait_progress);
	}

	private void initBundleData() {
		Bundle extrasBundle = getIntent().getExtras();
		if (extrasBundle != null) {
			orderListType = extrasBundle.getInt("order_list_type",0);
		}
		Logger.info("OrderListActivity","initBundleData orderListType = "+orderListType);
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

    private boolean isOrderMode(){
    	return orderListType == 0;
    }

	private boolean isViolationMode(){
		return orderListType == 1;
	}

	/**
	 * Maps a violation order status to its label. Status 2 gives "completed", 4 gives "refund
	 * failed", and 0, 1, 3, 5 and any unknown value give "handling".
	 */
	public String showWriteSettingsPrompt(int orderCheckStatus) {
		String title = getString(R.string.violation_order_status_handling);
		switch (orderCheckStatus) {
			case 0:
			case 1:
			case 3://退款中
			case 5:
			default:
				title = getString(R.string.violation_order_status_handling);
				break;
			case 2: //已完成
				title = getString(R.string.violation_order_status_handle_completed);
				break;
			case 4: //失败(退款)
				title = getString(R.string.violation_order_status_refund_fail);
				break;
		}
		return title;
	}

	/**
	 * Draws goods orders straight from the outer orders field, so it always reflects the latest
	 * list that updateOrders installed.
	 */
	public class OrderAdapter extends BaseAdapter{
        
        private Context context;

        public OrderAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The null check keeps the count at 0 if orders is ever null.
            return orders == null?0:orders.size();
        }

        @Override
        public Object getItem(int position) {
            return getOrder(position);
        }

        public OrderInfo getOrder(int position){
            return orders.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // The id is just the position, so it does not identify an order across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	OrderViewHolder holder;
            // Row views are inflated once and recycled. The holder stored in the tag saves the
            // findViewById lookups on reuse.
            if(convertView == null){
            	holder = new OrderViewHolder();
                convertView = View.inflate(context, R.layout.item_orderlist_layout, null);
                holder.ivGoodsImage = (VNetworkImageView)convertView.findViewById(R.id.order_goods_iv);
                holder.tvGoodsName = (TextView)convertView.findViewById(R.id.goods_name);
                holder.tvPrize = (TextView)convertView.findViewById(R.id.goods_prize_tv);
                holder.tvAvailableDate = (TextView)convertView.findViewById(R.id.order_available_date);
                holder.ivPrizeFlag = (ImageView) convertView.findViewById(R.id.prize_flag);
                holder.tvCode = (TextView)convertView.findViewById(R.id.order_code);
                holder.tvDate = (TextView)convertView.findViewById(R.id.order_date);
				holder.tvLocation = (TextView)convertView.findViewById(R.id.order_loc);
				holder.tvEms = (TextView)convertView.findViewById(R.id.order_ems);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.order_status);
                convertView.setTag(holder);
            }else{
            	holder = (OrderViewHolder) convertView.getTag();
            }
            OrderInfo order = getOrder(position);
            // Only the first goods entry of an order is shown. Orders with a null or empty
            // goldItem list get only their order fields bound, with the goods text and picture
            // cleared.
            if(order!=null && order.goldItem != null && order.goldItem.size()>0){
                GoodsInfo goodsInfo = order.goldItem.get(0);
                bindGoodsInfo(holder, order, goodsInfo);
				bindPrize(holder, goodsInfo);
				bindAvailableDate(holder, order);
				bindPrizeFlag(holder, order);
				bindLocation(holder, order);
				bindStatus(holder, order);
            }else if(order != null){
				holder.ivGoodsImage.setImageBitmap(null);
				holder.tvGoodsName.setText("");
				holder.tvPrize.setText("");
				holder.tvCode.setText(StringUtils.isEmpty(order.code)?"":order.code);
				holder.tvDate.setText(TimeUtils.formatDateTime(order.createTime,false));
				bindAvailableDate(holder, order);
				bindPrizeFlag(holder, order);
				bindLocation(holder, order);
				bindStatus(holder, order);
            }
            return convertView;
        }

		private void bindPrize(OrderViewHolder holder, GoodsInfo goodsInfo) {
			int[] prizes = goodsInfo.getPrize();
			// Only the first element of the prize array is shown, as plain decimal text.
			String prize= ""+prizes[0];
			holder.tvPrize.setText(prize);
		}

		private void bindGoodsInfo(OrderViewHolder holder, OrderInfo order, GoodsInfo goodsInfo) {
            holder.tvCode.setText(StringUtils.isEmpty(order.code)?"":order.code);
            holder.ivGoodsImage.setImageUrl(ImageUrlUtils.getDefaultImgUrl(goodsInfo.coverPath));
			holder.tvDate.setText(TimeUtils.formatDateTime(order.createTime,false));
            holder.tvGoodsName.setText(StringUtils.isEmpty(goodsInfo.name)?"":goodsInfo.name);
		}

		private void bindStatus(OrderViewHolder holder, OrderInfo order) {
			if(order.isOrderComplete()){
				holder.tvStatus.setText(R.string.task_complete_text);
				holder.tvStatus.setTextColor(getResources().getColor(R.color.black_2f));
			}else{
				holder.tvStatus.setText(R.string.order_list_uncomplete);
				holder.tvStatus.setTextColor(getResources().getColor(R.color.comm_layout_bg_theme));
			}
		}

		private void bindPrizeFlag(OrderViewHolder holder, OrderInfo order) {
			// The prize flag appears only for type 0 orders. GONE also frees its space in the row.
			holder.ivPrizeFlag.setVisibility(order.type == 0?View.VISIBLE:View.GONE);
		}

		private void bindAvailableDate(OrderViewHolder holder, OrderInfo order) {
			// For type 0 the validity range runs from createTime to endTime. Other types use
			// INVISIBLE, which keeps the row height stable.
			if(order.type == 0) {
				String start = TimeUtils.formatDateTime(order.createTime, false);
				String end = TimeUtils.formatDateTime(order.endTime, false);
				String availableDate = String.format(getString(R.string.order_list_availdate_text), start, end);
				holder.tvAvailableDate.setText(availableDate);
				holder.tvAvailableDate.setVisibility(View.VISIBLE);
			}else{
				holder.tvAvailableDate.setVisibility(View.INVISIBLE);
			}
		}

		private void bindLocation(OrderViewHolder holder, OrderInfo order) {
			ReceiverAddr addr = order.receiverAddr;
			if(addr != null){
				if(!StringUtils.isEmpty(addr.location)){
					// Every hyphen is stripped from the location, so "A-B-C" is shown as "ABC".
					holder.tvLocation.setText(addr.location.replaceAll("-",""));
				}else{
					holder.tvLocation.setText("");
				}
			}else{
				holder.tvLocation.setText("");
			}
            holder.tvEms.setText(StringUtils.isEmpty(order.ems)?"":order.ems);
		}

	}

    static class OrderViewHolder {
        private VNetworkImageView ivGoodsImage;
        private TextView tvGoodsName;
        private TextView tvPrize;
        private TextView tvAvailableDate;
        private ImageView ivPrizeFlag;
        private TextView tvCode;
        private TextView tvDate;
        private TextView tvLocation;
        private TextView tvEms;
        private TextView tvStatus;
    }

	static class ViolationViewHolder {
		private TextView tvOrderId;
		private TextView tvDate;
		private TextView tvStatus;
		private ImageView ivType;
		private TextView tvType;
		private TextView tvPlate;
		private TextView tvAccount;
		private TextView tvRefundStatus;
	}

	/**
	 * Draws violation orders from the outer violationOrders field, in the same way as OrderAdapter
	 * does for orders.
	 */
	public class ViolationOrderAdapter extends BaseAdapter {

		private Context context;

		public ViolationOrderAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return violationOrders == null?0:violationOrders.size();
		}

		@Override
		public Object getItem(int position) {
			return getViolationOrder(position);
		}

		public ViolationOrderInfo getViolationOrder(int position){
			return violationOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViolationViewHolder holder;
			if(convertView == null){
				holder = new ViolationViewHolder();
				convertView = View.inflate(context, R.layout.item_violation_orderlist_layout, null);
				holder.tvOrderId = (TextView)convertView.findViewById(R.id.tv_order_id_txt);
				holder.tvDate = (TextView)convertView.findViewById(R.id.tv_date_txt);
				holder.tvStatus = (TextView)convertView.findViewById(R.id.tv_order_status);
				holder.ivType = (ImageView)convertView.findViewById(R.id.iv_order_type);
				holder.tvType = (TextView)convertView.findViewById(R.id.tv_order_type);
				holder.tvPlate = (TextView)convertView.findViewById(R.id.tv_order_plate);
				holder.tvAccount = (TextView)convertView.findViewById(R.id.tv_account);
				holder.tvRefundStatus = (TextView)convertView.findViewById(R.id.tv_order_refund_status);
				convertView.setTag(holder);
			}else{
				holder = (ViolationViewHolder) convertView.getTag();
			}
			ViolationOrderInfo order = getViolationOrder(position);
			if(order != null){
				holder.tvOrderId.setText(order.orderId);
				holder.tvDate.setText(TimeUtils.formatDefault(order.createTime,true));
				// The main status label comes from the activity's status mapping. The refund label
				// below is set separately.
				holder.tvStatus.setText(OrderListActivity.this.showWriteSettingsPrompt(order.status));
				holder.tvPlate.setText(order.plate);
				// The amount the user paid is passed as a Float into the localized fine pattern
				// through MessageFormat.
				holder.tvAccount.setText(MessageFormat.format(OrderListActivity.this.getString(R.string.violation_fine_txt), Float.valueOf(order.userPayNum)));
				// The extra refund label appears only for status 3 or 4, and is hidden otherwise
				// so recycled rows do not keep it.
				if(isRefundStatus(order.status)){
					holder.tvRefundStatus.setVisibility(View.VISIBLE);
					holder.tvRefundStatus.setText(getRefundStatusText(order.status));
				}else{
					holder.tvRefundStatus.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		private int getRefundStatusText(int status) {
			// Status 4 shows the "already refunded" text, and every other status, in practice 3,
			// shows "refund applied".
			int id = R.string.violation_order_status_apply_refund;
			switch (status){
				case 4:
					id = R.string.order_already_refund;
					break;
			}
			return id;
		}

		private boolean isRefundStatus(int status) {
			boolean result = false;
			switch (status){
				case 3://退款中
				case 4://失败（退款）
					result = true;
					break;
			}
			return result;
		}
	}

	 private void showProgress(){
        // Checking the visibility first skips a redundant setVisibility when several loads
        // overlap.
        if(progressBar.getVisibility() != View.VISIBLE){
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    
    private void hideProgress(){
        // GONE rather than INVISIBLE, so the bar takes no layout space once the load finishes.
        if(progressBar.getVisibility() != View.GONE){
            progressBar.setVisibility(View.GONE);
        }
    }

}
