/*
 * Builds a checkout screen for a list of goods priced in gold and submits it as an order. onCreate
 * reads the goods or an existing order from the launching intent according to an integer mode. It
 * shows the goods through an inner list adapter, totals the first prize value of every item, and
 * preselects the default receiver address from the SDK's order manager. The address picker returns
 * through onActivityResult, and onResume re-matches the chosen address id against the manager's
 * list. The exchange button requires an address, submits orderInfo on a background task and, on
 * success, opens the completion screen with the server's returned order.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.goodsmgr.model.GoodsInfo;
import com.bririrex.app.sdk.bz.goodsmgr.model.OrderInfo;
import com.bririrex.app.sdk.bz.goodsmgr.model.ReceiverAddr;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends AbsActionbarActivity implements View.OnClickListener{
	
	private GoodsAdapter adapter;
	private ListView orderList;
	private TextView totalGoldsText, exchangeBtn;
	private Context context;
	/**
	 * Shared with GoodsAdapter, which reads this field directly; in mode 102 it is the same list
	 * object as orderInfo.goldItem.
	 */
	private List<GoodsInfo> goodsList = new ArrayList<GoodsInfo>();
	private LinearLayout addLocLayout,detailAddrLayout, addrLayout ;
	private TextView receiverNameText, receiverPhoneText, receiverLocText;
	private ActionBar actionBar;
	
	/**
	 * Launch mode from the "extra_flag" intent extra. 101 and 103 carry an existing order, 102
	 * carries a goods list, and only 102 deducts gold after a successful submit.
	 */
	private int mode = 0;
	private OrderInfo orderInfo;
	private String remark;
	/**
	 * Address id that onResume looks for in the manager's list. It stays -1 until an order's
	 * address or a picked address supplies one.
	 */
	private long addrId = -1;
	
	
	
	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		context = this;
		// Views must be found before the adapter, total and address steps write to them, and the
		// intent must be read before the adapter and total use goodsList.
		findViews();
		saveRunningTime();
		initAdapter();
		bindClickListeners();
		checkAppInitialized();
		onDeviceConfirmed();
	}
	
    private void onDeviceConfirmed() {

    	actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.order_title));
    }
	
	private void saveRunningTime(){
		// Mode 101 or 103 reuses the parcelled order and its items and address id. Mode 102 wraps
		// the parcelled goods list in a new order of type 1. Any other mode leaves orderInfo null.
		mode = getIntent().getIntExtra("extra_flag", 0);
		switch (mode) {
		case 101:
		case 103:
			orderInfo = (OrderInfo) getIntent().getParcelableExtra("extra_order");
			if(orderInfo.goldItem!=null) goodsList = orderInfo.goldItem;
			//订单地址信息
			if(orderInfo.receiverAddr!=null) addrId = orderInfo.receiverAddr.id;
			break;
		case 102:
			goodsList = getIntent().getParcelableArrayListExtra("extra_goods_list");
			orderInfo = new OrderInfo();
			orderInfo.goldItem = goodsList;
			orderInfo.type = 1;
			break;
		default:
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
	
	private void checkAppInitialized() {
		updateTotalGolds();
		startVerifyPhoneActivity();
	}
	
	/**
	 * Shows the first address the manager flags as default, which also sets
	 * orderInfo.receiverAddr. addrId is left unchanged, so onResume keeps this choice unless
	 * addrId matches an entry.
	 */
	private void startVerifyPhoneActivity() {
		List<ReceiverAddr> addrList = SdkCore.getInstance().goodsOrderManager.addresses;
		if(addrList==null||addrList.isEmpty()) return;
		for (ReceiverAddr addr : addrList) {
			if(addr.isDefaultLoc()){
				showAddr(addr);
				return;
			}
		}
	}
	
	private void updateTotalGolds() {
		String totalStr = calcTotalGolds();
		totalGoldsText.setText(totalStr);
	}

	/**
	 * Sums only element 0 of each item's prize array. For example, items priced 100 and 250 give
	 * "350"; a null list gives "0".
	 */
	private String calcTotalGolds() {
		int total = 0;
		if(goodsList!=null){
			for (GoodsInfo goodsInfo : goodsList) {
				total += goodsInfo.getPrize()[0];
			}
		}
		return total + "";
	}

	private void bindClickListeners() {
		addrLayout.setOnClickListener(this);
		exchangeBtn.setOnClickListener(this);		
	}

	private void initAdapter() {
		
		adapter = new GoodsAdapter(this);
		orderList.setAdapter(adapter);
	}

	private void findViews() {
		addLocLayout = (LinearLayout) findViewById(R.id.add_loc_layout);
		totalGoldsText = (TextView) findViewById(R.id.total_golds);
		exchangeBtn = (TextView) findViewById(R.id.exchange_order_btn);
		orderList = (ListView) findViewById(R.id.order_list);
		
		detailAddrLayout = (LinearLayout) findViewById(R.id.detail_addr_layout);
		receiverNameText = (TextView) findViewById(R.id.receiver_name);
		receiverLocText = (TextView) findViewById(R.id.receiver_loc);
		receiverPhoneText = (TextView) findViewById(R.id.receiver_phone);
		addrLayout = (LinearLayout) findViewById(R.id.addr_layout);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshSelectedAddr();
		
	}

	/**
	 * Runs after onCreate and after returning from the picker. An empty or missing list clears the
	 * address so submit is blocked. A list with no entry matching addrId leaves the current
	 * display as it is.
	 */
	private void refreshSelectedAddr() {
		List<ReceiverAddr> addrList = SdkCore.getInstance().goodsOrderManager.addresses;
		if(addrList==null||addrList.isEmpty()) {
			showAddr((ReceiverAddr)null);
			return;
		}
		for (ReceiverAddr addr : addrList) {
			if(addr.id==addrId){
				showAddr(addr);
				return;
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.addr_layout:
			intent = new Intent(this, ReceiverLocListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 7 is the one onActivityResult handles to receive the picked address.
			startActivityForResult(intent, 7);
			break;
		case R.id.exchange_order_btn:
            if (checkAddrValid()) {
            	submitOrder();
            }
            break;
		}
	}
    
    private boolean checkAddrValid(){
       // receiverAddr is only set through showAddr, so this fails whenever no address is shown.
       if (orderInfo.receiverAddr == null) {
            ToastUtil.showShortRes(R.string.order_loc_toast);
            return false;
        }
        return true;
    }
	
    private void submitOrder(){
    	TaskExecutor.execute(new AsyncTask<Object, Void, ValueHolder<OrderInfo>>() {
    		
			protected ValueHolder<OrderInfo> doInBackground(Object... params) {
				// The remark and status are written on the worker thread just before sending, so
				// they reflect the state at submit time.
				fillOrderInfo();
				return SdkCore.getInstance().goodsOrderManager.submitOrder(orderInfo);
			};
			
			protected void onPostExecute(ValueHolder<OrderInfo> result) {
				showResult(result);
			}

			protected void showResult(ValueHolder<OrderInfo> result) {
				// A null value means failure. Tag 0 selects the order-number failure message, and
				// any other tag the network error message.
				if(result.value!=null){
					deductGold(result.value);
					Intent intent = new Intent(OrderActivity.this , OrderCompleteActivity.class);
					intent.putExtra("extra_order", (Parcelable) result.value);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}else {
					if(result.tag == 0){
						ToastUtil.showShortRes(R.string.order_num_fail_text);
					}else{
						ToastUtil.showShortRes(R.string.svr_network_err);
					}
				}
			};
		});
    }
    
    /**
     * Totals the returned order's items the same way calcTotalGolds does, then adjusts the
     * in-memory current user only.
     */
    private void deductGold(OrderInfo order) {
        if (order != null && order.goldItem != null) {
            int total = 0;
            for (GoodsInfo goods : order.goldItem) {
                total += goods.getPrize()[0];
            }
            User user = SdkCore.getInstance().userMgr.getCurrentUser();
            // Orders reopened in modes 101 and 103 are not charged again. For example, two items
            // priced 100 and 250 in mode 102 lower gold by 350.
            if (mode == 102){
                //购买商品，扣金币
            	user.grade.gold -= total;
            }
        }
    }
	
	
	private void fillOrderInfo() {
		if(!StringUtils.isEmpty(remark)){
			orderInfo.remark = remark;
		}
		orderInfo.status = 3;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			//选择了地址信息
			case 7:
				// Storing the id matters because onResume runs after this callback and re-selects
				// the address by addrId.
				ReceiverAddr addr = data.getParcelableExtra("extra_addr");
				addrId = addr.id;
				showAddr(addr);
				break;
			default:
				break;
			}
		}

    }
	/**
	 * Keeps the order's receiver in step with what is displayed. Null shows the "add location"
	 * layout and clears the receiver; otherwise the detail layout is filled in.
	 */
	private void showAddr(ReceiverAddr addr){
		if(addr==null){
			if(orderInfo!=null) orderInfo.receiverAddr = addr;
			addLocLayout.setVisibility(View.VISIBLE);
			detailAddrLayout.setVisibility(View.GONE);
		}else{
			if(orderInfo!=null) orderInfo.receiverAddr = addr;
			addLocLayout.setVisibility(View.GONE);
			detailAddrLayout.setVisibility(View.VISIBLE);
			String name = String.format(getString(R.string.order_receiver_name), addr.recipient);
			String loc = String.format(getString(R.string.order_loc), addr.location);
			
			receiverNameText.setText(StringUtils.isEmpty(name)?"":name);
			receiverPhoneText.setText(StringUtils.isEmpty(addr.phoneNo)?"":addr.phoneNo);
			// Every hyphen is removed from the formatted location, e.g. "A-B-C" becomes "ABC".
			receiverLocText.setText(StringUtils.isEmpty(loc)?"":loc.replaceAll("-",""));
		}
	}
	
	
	private static class ViewHolder {
		VNetworkImageView coverImage;
		TextView nameText, prizeText, expiryDateText;
		ImageView prizeFlagImage;
		EmojiconEditText remarkEdit;
	}

	/**
	 * Renders one row per item in the activity's goodsList, with no copy of its own.
	 */
	private class GoodsAdapter extends BaseAdapter {
		private Context context;

		@Override
		public Object getItem(int position) {
			return getGoods(position);
		}
		
		public GoodsAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return goodsList == null ? 0 : goodsList.size();
		}

		public GoodsInfo getGoods(int i) {
			return goodsList.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Row views are recycled through the ViewHolder stored in the view's tag, so each bind
		 * method must set every field again, including visibility, for the new position.
		 */
		public View getView(int i, View view, ViewGroup viewgroup) {

			ViewHolder vh;
			if (view == null) {
				vh = new ViewHolder();
				view = View.inflate(context, R.layout.item_order_layout, null);
				vh.coverImage = (VNetworkImageView) view.findViewById(R.id.order_good_iv);
				vh.nameText = (TextView) view.findViewById(R.id.goods_name);
				vh.prizeText = (TextView) view.findViewById(R.id.goods_prize);
				vh.expiryDateText = (TextView) view
						.findViewById(R.id.goods_expiry_date);
				vh.prizeFlagImage = (ImageView) view.findViewById(R.id.flag_prize_iv);
				vh.remarkEdit = (EmojiconEditText) view.findViewById(R.id.order_remark_edit);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			GoodsInfo game = getGoods(i);
			bindName(vh, game);
			bindPrize(vh, game);
			bindPrizeFlag(vh, game);
			bindValidDate(vh);
			return view;
		}

		private void bindName(ViewHolder vh, GoodsInfo game) {
			vh.nameText.setText(game.name);
			if(!StringUtils.isEmpty(game.coverPath)) 
				vh.coverImage.setImageUrl(ImageUrlUtils.getDefaultImgUrl(game.coverPath));
		}
		
		/**
		 * The validity period comes from the whole order, so every row shows the same dates. It is
		 * hidden unless both the start and end times are positive.
		 */
		private void bindValidDate(ViewHolder vh) {
			if (orderInfo!=null){
				if(orderInfo.startTime > 0 && orderInfo.endTime > 0){
					vh.expiryDateText.setVisibility(View.VISIBLE);
					vh.expiryDateText.setText(String.format(getString(R.string.order_list_availdate_text), TimeUtils.formatDateTime(orderInfo.startTime, false), 
							TimeUtils.formatDateTime(orderInfo.endTime, false)));
				}else{
					vh.expiryDateText.setVisibility(View.INVISIBLE);
				}
			}else{
				vh.expiryDateText.setVisibility(View.INVISIBLE);
			}
		}

		private void bindPrizeFlag(ViewHolder vh, GoodsInfo game) {
			if(game.isPrize()){
				vh.prizeFlagImage.setVisibility(View.VISIBLE);
			}else{
				vh.prizeFlagImage.setVisibility(View.INVISIBLE);
			}
		}

		private void bindPrize(ViewHolder vh, GoodsInfo game) {
			// The row shows the same first prize element that is summed into the total.
			String prize = game.getPrize()[0] + "";
			vh.prizeText.setText(
					String.format(
							getString(R.string.gold_num_text),
							prize));
		}
	}

}
