/*
 * Shows a car's unhandled traffic violations as a selectable list, totals their fines with any
 * active offer, and takes the user through owner-detail checks and payment with the BeeCloud BCPay
 * SDK. Start-up loads stored owner details and registers for traffic-manager messages. Tapping pay
 * fetches the server's owner requirements for the selected violations and may send the user to
 * CarOwnerInfoActivity; otherwise it shows a confirm dialog and then a channel sheet.
 * createPayOrder asks the traffic manager for orders and computes the amount, and requestPayment
 * hands that amount to the SDK. The payment outcome arrives through payCallback and the handler,
 * or through onResume after the payment app returns, and both lead to queryOrdersAfterPay, which
 * opens the detail screen.
 */
package com.bririrex.app.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beecloud.BCPay;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwner;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwnerInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.FavorableInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.OwnerCarPlate;
import com.bririrex.app.sdk.bz.paiyouq.model.ViolationOrderInfo;
import com.bririrex.app.sdk.bz.report.config.ViolationTestConfig;
import com.bririrex.app.sdk.bz.report.model.ViolationInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.ThreadUtil;
import com.bririrex.app.ui.helper.DisplayHelper;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the header, footer, action bar and every row's select area, and
 * as a MsgListener for message id 1245186 registered in onCreate.
 */
public class CarOwnerPayActivity extends InternetNeedActivity implements View.OnClickListener,MsgListener{
    private ActionBar actionBar;
    
    private ListView payListView ;
    
    private TextView ownerNameText ;
    private TextView ownerPhoneText ;
    private View ownerEditLayout ;
    
    private TextView selectText ;
    private TextView totalMoneyText ;
    private TextView favorableMoneyText ;
    private TextView orderMoneyText ;
    private TextView allMoneyText ;
    private View allTipInfoLayout ;
    private TextView allPayforText ;
    
    /**
     * Read from the launching intent; its id and plate are used in every owner and order query
     * below.
     */
    private CarInfo carInfo ;
    private CarOwnerInfo carOwnerInfo;           //车主信息
    private CarOwner carOwner;                   //车主需填写信息
    /**
     * Queue of remote image paths, shared by the UI thread and the download worker; both sides
     * lock on this list before touching it.
     */
    private List<String> downloadPaths ;
    /**
     * True while a download worker is draining downloadPaths, so that at most one worker is
     * started at a time.
     */
    private boolean isDownloadingCovers;
    /**
     * Values set in this class: -1 when the stored-owner load failed, -2 when the owner
     * requirement query failed, 0 when no stored details exist, 1 when stored details exist, and 2
     * when server-required details are being edited.
     */
    private int ownerInfoState ;                 //本地是否有车主信息的状态
    /**
     * Set to 11 or 21 by the channel sheet; requestPayment switches on it.
     */
    private int payChannel = 11; //默认微信支付
    protected BottomDialog payDialog;
    /**
     * Taken from the last entry returned by queryOrders and passed to the SDK as the bill number.
     */
    private String payOrderId;//支付订单
    private String[] orderIds; //罚单id
    /**
     * Integer amount built in createPayOrder from each order's amount times 100, minus the summed
     * favourable values.
     */
    private int payMoney;  //总额 
    
    /**
     * Replaced in initData by the car's unhandled list; the adapter rows index into it directly.
     */
    public List<ViolationInfo> violations = new ArrayList<ViolationInfo>();
    /**
     * Starts with every violation selected and is toggled per row; it feeds the totals and the ids
     * sent to the server.
     */
    private List<ViolationInfo> selectedViolations = new ArrayList<ViolationInfo>();
    private ViolationListAdapter violationAdapter;
    
    /**
     * Built from the selection in queryCarOwnerVioInfo and reused by createPayOrder, so the order
     * covers the selection as it was at that query.
     */
    private String[] thirdIds;
    /**
     * Set just before an SDK payment call and cleared by the callback; onResume uses it to check
     * the order status when the user comes back from the payment app without a callback.
     */
    private boolean isHasCalledPay = false;
    /**
     * Prevents a second status query while one is running, since both the callback and onResume
     * can start one.
     */
    private boolean isQueryingOrders = false;
    private ProgressDialog progressDialog;
    private FavorableInfo favorableInfo;

    /**
     * initViews must run before initData, because initData writes into the header, footer and
     * bottom-bar views that initViews looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_owner_pay_layout);
        initViews();
        initActionBar();
        initData();
        // Paired with unregisterAll in onDestroy; messages arrive in onMessage.
        SdkCore.getInstance().trafficMgr.register(1245186, this);
    }
    
    @Override
    protected void onNetworkChanged(boolean hasNet) {}

    /**
     * Headers and footers are attached here, before initData sets the adapter, so the list shows
     * them around the violation rows.
     */
    private void initViews(){
        payListView = (ListView)findViewById(R.id.pay_listview);
    
        View headerView = View.inflate(this, R.layout.car_owner_pay_heed_layout, null);
        ownerNameText = (TextView)headerView.findViewById(R.id.pay_owner_name);
        ownerPhoneText = (TextView)headerView.findViewById(R.id.pay_owner_phone);
        ownerEditLayout = headerView.findViewById(R.id.pay_owner_edit_layout);
        selectText = (TextView)headerView.findViewById(R.id.pay_select_text);
        payListView.addHeaderView(headerView);
        
        View footView = View.inflate(this, R.layout.car_owner_pay_foot_layout, null);
        totalMoneyText = (TextView)footView.findViewById(R.id.pay_total_money);
        favorableMoneyText = (TextView)footView.findViewById(R.id.pay_favorable_money);
        orderMoneyText = (TextView)footView.findViewById(R.id.pay_order_money);
        payListView.addFooterView(footView);
        
        allMoneyText = (TextView)findViewById(R.id.pay_all_money);
        allTipInfoLayout = findViewById(R.id.pay_all_tip_info_layout);
        allPayforText = (TextView)findViewById(R.id.pay_all_payfor);
        
        ownerEditLayout.setOnClickListener(this);
        allTipInfoLayout.setOnClickListener(this);
        allPayforText.setOnClickListener(this);
        
        // One cancelable progress dialog is shared by every async step: the owner query, order
        // creation, payment and the status check.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sim_rateplan_purchase_wait_tip));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        initCustomActionBar();
    }

    /**
     * Reads the car from the intent, starts the stored-owner load in the background, preselects
     * all unhandled violations and fills the header count and the money totals.
     */
    private void initData(){
        Intent intent = getIntent();
        carInfo = intent.getParcelableExtra("report_carinfo_data");
        favorableInfo = SdkCore.getInstance().trafficMgr.favorableInfo;
        loadCarOwnerInfo(false);

        // With no car extra, violations stays the empty initial list and no adapter is set.
        if (carInfo != null) {
            violations = carInfo.getUnHandleList();
            selectedViolations.addAll(violations);
            downloadPaths = new ArrayList<String>();
            violationAdapter = new ViolationListAdapter();
            payListView.setAdapter(violationAdapter);
            selectText.setText(MessageFormat.format(getString(R.string.violation_car_user_info_pay_tip_text),
                    violations.size(), 0));
        }
        // Zero amounts are shown first, and refreshFineTotals then overwrites them with the real
        // sums.
        showAmounts(0, 0f, 0f, 0f);
        // This overwrites the text set above; because every violation starts selected, both counts
        // are equal at launch.
        selectText.setText(MessageFormat.format(getString(R.string.violation_car_user_info_pay_tip_text),
                violations.size(), selectedViolations.size()));
        refreshFineTotals();
    }

    /**
     * Replaces the default bar with a custom view that has a back area and a service-notice link.
     */
    @Override
    public void initCustomActionBar() {
        super.initCustomActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View viewActionBar = getLayoutInflater().inflate(R.layout.violation_query_custom_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(viewActionBar, params);
        TextView tv_tip = (TextView) viewActionBar.findViewById(R.id.tv_back);
        TextView tv_pay_explain = (TextView) viewActionBar.findViewById(R.id.tv_pay_explain);
        View rl_pay_explain = viewActionBar.findViewById(R.id.rl_pay_explain);
        ViewParent parent = viewActionBar.getParent();
        // Clearing the Toolbar padding and insets lets the custom view fill the full bar width.
        if (parent instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) parent;
            toolbar.setPadding(0, 0, 0, 0);
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        View back = viewActionBar.findViewById(R.id.rl_back);
        back.setOnClickListener(this);
        rl_pay_explain.setOnClickListener(this);
        tv_tip.setText(R.string.violation_pay);
        tv_pay_explain.setText(R.string.violation_car_user_info_pay_service_notice);
        rl_pay_explain.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
            // The holder is stored on the select area under this id in getView, and its position
            // is refreshed on every bind, so recycled rows toggle the violation they currently
            // show.
            case R.id.select_tag_img_layout:
                ViolationViewHolder vioHolder = (ViolationViewHolder)v.getTag(R.id.select_tag_img_layout);
                // Toggles membership in selectedViolations and the icon together; the header count
                // and totals are then recomputed, e.g. deselecting one of three gives a count of 3
                // total, 2 selected.
                if (!selectedViolations.contains(violations.get(vioHolder.position))) {
                    vioHolder.selectImage.setImageResource(R.drawable.vio_select_icon_pre);
                    selectedViolations.add(violations.get(vioHolder.position));
                } else {
                    vioHolder.selectImage.setImageResource(R.drawable.vio_select_icon_nor);
                    selectedViolations.remove(violations.get(vioHolder.position));
                }
                selectText.setText(MessageFormat.format(getString(R.string.violation_car_user_info_pay_tip_text),
                        violations.size(), selectedViolations.size()));
                refreshFineTotals();
                break;
            // For the failure states -1 and -2, the matching query is retried with pay=true, so a
            // successful retry calls performClick and returns to the else branch here.
            case R.id.pay_owner_edit_layout:
            	Logger.i("CarOwnerPayActivity", "ownerInfoState 1111 = " + ownerInfoState);
            	//查车主信息和查违章信息失败
            	if(ownerInfoState == -1) {
            		loadCarOwnerInfo(true);
            	} else if(ownerInfoState == -2) {
            		queryCarOwnerVioInfo(true);
            	} else {
            		Logger.i("CarOwnerPayActivity", "ownerInfoState 2222 = " + ownerInfoState);
                	Intent intent =new Intent(this, CarOwnerInfoActivity.class);
                	// In state 2 the server's requirement object is sent, with this car's id and
                	// plate attached to its data when that data exists.
                	if (ownerInfoState == 2) {
                		if (carOwner != null && carOwner.data != null) {
							OwnerCarPlate plate=new OwnerCarPlate();
                    		plate.id=carInfo.id;
                    		plate.plate=carInfo.plate;
                    		carOwner.data.setOwnerCarPlate(plate);
                    	}
                		intent.putExtra("carowner_need_info", (Parcelable) carOwner);
                	} else {
                		// In other states the stored details are sent, and an empty object is
                		// created if the load never produced one, so the editor always gets the
                		// car plate.
                		if (carOwnerInfo == null) {
                			carOwnerInfo = new CarOwnerInfo();
                			Logger.i("CarOwnerPayActivity", "carOwnerInfo new ");
						}
                		OwnerCarPlate plate=new OwnerCarPlate();
                		plate.id=carInfo.id;
                		plate.plate=carInfo.plate;
                		carOwnerInfo.setOwnerCarPlate(plate);
                		intent.putExtra("carowner_old_info", (Parcelable) carOwnerInfo);
                	}
                	intent.putExtra("info_state", ownerInfoState);
                	// Request code 3 is read back in onActivityResult to update the owner state
                	// and details.
                	startActivityForResult(intent,3);
            	}
                break;
            case R.id.pay_all_payfor:
                // Paying needs at least one selected violation; otherwise only a toast is shown.
                if (selectedViolations.isEmpty()) {
                	ToastUtil.showLongRes(R.string.violation_car_user_info_pay_null_tip);
                } else {
                    queryCarOwnerVioInfo(false);
                }
            	break;
            case R.id.rl_pay_explain:
                openDisclaimerWeb();
                break;
            case R.id.pay_all_tip_info_layout:
                openPaymentWeb();
                break;
            case R.id.rl_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }
    
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing WebActivity in the task instead of stacking
     * another one above it.
     */
    private void openPaymentWeb(){
        Intent intent = new Intent(this, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("web_url", getString(R.string.violation_payment_url));
        intent.putExtra("title", getString(R.string.violation_car_user_info_pay_info_text));
        startActivity(intent);
    }
    
    private void openDisclaimerWeb(){
        Intent intent = new Intent(this, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("web_url", getString(R.string.traffic_disclaimer));
        intent.putExtra("title", getString(R.string.violation_car_user_info_pay_service_notice));
        startActivity(intent);
    }
    
    /**
     * 显示违章金额
     */
    private void showAmounts(float totalFine, float favorableMoney, 
            float allMoney, float payMoney) {
        // All four amounts use the same format resource; the favourable one gets a leading minus
        // sign.
        totalMoneyText.setText(MessageFormat.format(
                getString(R.string.violation_fine_txt), totalFine));
        favorableMoneyText.setText("-"+MessageFormat.format(
                getString(R.string.violation_fine_txt), favorableMoney));
        orderMoneyText.setText(MessageFormat.format(
                getString(R.string.violation_fine_txt), allMoney));
        allMoneyText.setText(MessageFormat.format(
                getString(R.string.violation_fine_txt), payMoney));
    }
    
    /**
     * 查询车主信息和违章信息
     */
    private void queryCarOwnerVioInfo(final boolean pay) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }
            @Override
            protected Integer doInBackground(Void... voids) {
                int size = selectedViolations.size();
            	// The ids follow the current selection order, and the array is kept in thirdIds
            	// for createPayOrder.
            	thirdIds = new String[size];
            	for (int i = 0; i < size; i++) {
            		thirdIds[i] = selectedViolations.get(i).thirdId;
            	}
            	carOwner = SdkCore.getInstance().trafficMgr.queryOwner(thirdIds, carInfo.id);
            	return 0;
            };

            protected void onPostExecute(Integer result) {
                super.onPreExecute();
            	progressDialog.dismiss();
            	// A null result sets state -2, so the next tap on the owner area retries this
            	// query instead of opening the editor.
            	if (carOwner == null) {
            		ToastUtil.showLongRes(R.string.violation_car_user_info_self_info_fail);
            		ownerInfoState = -2;
                    Logger.i("CarOwnerPayActivity", "getCarOwnerVioInfo failed ownerInfoState = " + ownerInfoState);
            	} else {
            		// Only the failure state -2 is promoted to 2; any other state is left as it
            		// is.
            		if (ownerInfoState == -2) ownerInfoState = 2;
            		fillOwnerInfo(carOwner.data);
            		downloadCoverImages(carOwner.data);
            		// Missing required details open the edit prompt. Otherwise, with pay true the
            		// tap on the owner area is repeated, which opens the editor; with pay false
            		// the payment confirm dialog is shown.
            		if(needOwnerInfoEdit()) {
            			showEditOwnerInfoDialog();
            		} else {
            			if(pay) ownerEditLayout.performClick();
                        else showPayInfoDialog();
            		}
            	}
            };
        });
    }
    
    /**
     * 查询车主信息
     */
    private void loadCarOwnerInfo(final boolean pay) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Integer doInBackground(Void... voids) {
            	return SdkCore.getInstance().trafficMgr.removeOwner(carInfo.id);
            };

            protected void onPostExecute(Integer result) {
                super.onPreExecute();
            	if (result == 0) {
            		carOwnerInfo = SdkCore.getInstance().trafficMgr.carOwnerInfo;
                    // State 1 means at least one of the ten checked fields holds a value, and
                    // state 0 means none does.
                    if (hasOwnerInfo(carOwnerInfo)) {
                    	ownerInfoState = 1;
					} else {
						ownerInfoState = 0;
					}
                    Logger.i("CarOwnerPayActivity", "getCarOwnerInfo ownerInfoState = " + ownerInfoState);
                    fillOwnerInfo(carOwnerInfo);
                    downloadCoverImages(carOwnerInfo);
                    // With pay true, after a retry, the owner tap is repeated so the editor opens
                    // with the freshly loaded details.
                    if (pay) ownerEditLayout.performClick();
            	} else if (result == -1) {
            		ToastUtil.showLongRes(R.string.violation_car_user_info_self_info_fail);
            		ownerInfoState = -1;
                    Logger.i("CarOwnerPayActivity", "getCarOwnerInfo failed ownerInfoState = " + ownerInfoState);
            	}
            };
        });
    }
    
    /**
     * 显示车主信息
     */
    private void fillOwnerInfo(CarOwnerInfo ownerInfo){
    	if (ownerInfo != null) {
    		if (!StringUtils.isEmpty(ownerInfo.ownerName)) {
    			ownerNameText.setText(ownerInfo.ownerName);
    		}
    		if (!StringUtils.isEmpty(ownerInfo.ownerPhone)) {
    			ownerPhoneText.setText(DisplayHelper.maskPhone(ownerInfo.ownerPhone));
    		}
    	}
    }
    
    /**
     * Returns true as soon as any of the ten fields is non-empty; the argument must not be null,
     * because its fields are read directly.
     */
    private boolean hasOwnerInfo(CarOwnerInfo ownerInfo) {
		return ((!StringUtils.isEmpty(ownerInfo.ownerName))
		        || (!StringUtils.isEmpty(ownerInfo.ownerPhone))
		        || (!StringUtils.isEmpty(ownerInfo.filePhone))
				|| (!StringUtils.isEmpty(ownerInfo.ownerCard))
				|| (!StringUtils.isEmpty(ownerInfo.driverLicenceCard))
				|| (!StringUtils.isEmpty(ownerInfo.driverLicenceFileNum))
				|| (!StringUtils.isEmpty(ownerInfo.drivingLicensePath) )
				|| (!StringUtils.isEmpty(ownerInfo.drivingSecondLicensePath))
				|| (!StringUtils.isEmpty(ownerInfo.majorViolationPath))
				|| (!StringUtils.isEmpty(ownerInfo.majorSecondViolationPath)));
    }
    
    /**
     * 下载车主图片
     */
    private void downloadCoverImages(CarOwnerInfo ownerInfo) {
    	synchronized (downloadPaths) {
	        if (!StringUtils.isEmpty(ownerInfo.drivingLicensePath)
	                &&!FileUtils.exists(ownerInfo.getLocalDrivingLicensePath())
	                && !downloadPaths.contains(ownerInfo.drivingLicensePath)) {
	        	downloadPaths.add(ownerInfo.drivingLicensePath);
	        }
	        if (!StringUtils.isEmpty(ownerInfo.drivingSecondLicensePath)
	                &&!FileUtils.exists(ownerInfo.getLocalDrivingSecondLicensePath())
	                && !downloadPaths.contains(ownerInfo.drivingSecondLicensePath)) {
	        	downloadPaths.add(ownerInfo.drivingSecondLicensePath);
	        }
	        if (!StringUtils.isEmpty(ownerInfo.majorViolationPath)
	                &&!FileUtils.exists(ownerInfo.getLocalMajorViolationPath())
	                && !downloadPaths.contains(ownerInfo.majorViolationPath)) {
	        	downloadPaths.add(ownerInfo.majorViolationPath);
	        }
	        if (!StringUtils.isEmpty(ownerInfo.majorSecondViolationPath)
	                &&!FileUtils.exists(ownerInfo.getLocalMajorSecondViolationPath())
	                && !downloadPaths.contains(ownerInfo.majorSecondViolationPath)) {
	            downloadPaths.add(ownerInfo.majorSecondViolationPath);
	        }
	
	        // Nothing to do when the queue is empty; when a worker is already running, it drains
	        // the paths added just above.
	        if (downloadPaths.isEmpty() | isDownloadingCovers) {
	            return;
	        }
	        // Only onSuccess acts. It moves the file from the temp dir to the owner dir under the
	        // same file name, then dispatches message 1245185 with a null argument through the
	        // user manager.
	        final TransferListener listener = new TransferListener() {
	            
	            @Override
	            public void onTotal(long contentLength) {}
	            
	            @Override
	            public void onSuccess(String savePath) {
	                File downFile = new File(savePath);
	                File destFile = new File(StoreManager.ownerDir+FileUtils.getFileName(savePath));
	                downFile.renameTo(destFile);
	                SdkCore.getInstance().userMgr.dispatch(1245185, null);
	            }
	            
	            @Override
	            public void onProgress(long currentLength) {}
	            
	            @Override
	            public boolean isCancelled() {
	                return false;
	            }
	            
	            @Override
	            public void onFailure(String errMsg) {}
	            
	            @Override
	            public void onError(TransportError ex) {}
	        };
	        // Set under the lock and before submit, so a call made at the same time cannot start a
	        // second worker.
	        isDownloadingCovers = true;
	        new NamedTask("download_car_owner_cover_thread") {
	            
	            @Override
	            public void execute() {
	                // Each pass pauses, takes the head of the queue under the lock, and downloads
	                // outside the lock, so callers adding paths never wait on the network.
	                while (true) {
	                    try {
	                        ThreadUtil.sleep(30);
	                        // The removal happens under the same lock that guards the additions.
	                        String url;
	                        synchronized (downloadPaths) {
	                            // The flag is cleared inside the lock at the moment the queue is
	                            // seen empty, so a later add either finds a running worker or
	                            // starts a new one.
	                            if (downloadPaths.isEmpty()) {
	                                isDownloadingCovers = false;
	                                break;
	                            }
	                            url = downloadPaths.remove(0);
	                        }
	                        // Downloads go to a temp file named after the remote file, and the
	                        // listener moves it once the download succeeds.
	                        File downFile = new File(StoreManager.tmpDir+FileUtils.getFileName(url));
	                        // An IOException drops that path and the loop goes on to the next one.
	                        new HttpDownloader().download(url, downFile, listener, false);
	                    } catch (IOException ex) {
	                    }
	                }
	            }
	            
	            @Override
	            protected void onFinish() {
	                isDownloadingCovers = false;
	            }
	        }.submit();
        }
    }
    
    /**
     * 完善客户信息的提示
     */
    private void showEditOwnerInfoDialog() {
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this,
                getString(R.string.edit_user_input_owner_info_tip));
        dialog.setConfirmText(getString(R.string.edit_user_input_owner_info_comfig));
        dialog.setCancelText(getString(R.string.comm_btn_cancel));
        dialog.setInfoCentered(true);
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            	ownerInfoState = 2;
                Logger.i("CarOwnerPayActivity", "showMoreOwnerInfoDlg ownerInfoState = " + ownerInfoState);
            	Intent intent =new Intent(CarOwnerPayActivity.this, CarOwnerInfoActivity.class);
            	intent.putExtra("carowner_need_info", (Parcelable) carOwner);
            	intent.putExtra("info_state", ownerInfoState);
            	startActivityForResult(intent,3);
            }
        });
        dialog.show();
    }
    
    /**
     * 支付的提示
     */
    private void showPayInfoDialog() {
        final TwoButtonDialog dialog = new TwoButtonDialog(this, getString(R.string.violation_car_user_info_pay_title_info),
                1);
        dialog.setTitle(getString(R.string.violation_car_user_info_pay_title_tip));
        dialog.setConfirmText(getString(R.string.edit_user_input_pay_comfig));
        dialog.setCancelText(getString(R.string.comm_btn_cancel));
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showPayChannelDialog();
            }
        });
        dialog.show();
    }

    /**
     * 是否需要填写数据
     */
    private boolean needOwnerInfoEdit(){
    	boolean isNeedOwnerInfo = false;
    	if((carOwner.rule.ownerName > 0)&&(StringUtils.isEmpty(carOwner.data.ownerName))) {
    		isNeedOwnerInfo= true;
    	}if((carOwner.rule.ownerPhone > 0)&&(StringUtils.isEmpty(carOwner.data.ownerPhone))) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.driverLicenceCard > 0)&&(StringUtils.isEmpty(carOwner.data.driverLicenceCard))) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.ownerCard > 0)&&(StringUtils.isEmpty(carOwner.data.ownerCard))) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.driverLicenceFileNum > 0)&&(StringUtils.isEmpty(carOwner.data.driverLicenceFileNum))) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.filePhone > 0)&&(StringUtils.isEmpty(carOwner.data.filePhone))) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.carRegisterNum > 0)&&(StringUtils.isEmpty(carOwner.data.carRegisterNum))) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.driverBarCode > 0)&&(StringUtils.isEmpty(carOwner.data.driverBarCode))) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.driveBarCodeFileNum > 0)&&(StringUtils.isEmpty(carOwner.data.driveBarCodeFileNum))) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.drivingLicensePath > 0)&&(StringUtils.isEmpty(carOwner.data.drivingLicensePath) )) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.drivingSecondLicensePath > 0)&&(StringUtils.isEmpty(carOwner.data.drivingSecondLicensePath))) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.majorViolationPath > 0)&&(StringUtils.isEmpty(carOwner.data.majorViolationPath))) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.majorSecondViolationPath > 0)&&(StringUtils.isEmpty(carOwner.data.majorSecondViolationPath))) {
    		isNeedOwnerInfo= true;
    	} if((carOwner.rule.frameNum > 0)&&(!StringUtils.isEmpty(carOwner.data.frameNum)) && (carOwner.data.frameNum.length() != carOwner.rule.frameNum)) {
    	} if((carOwner.rule.engineNum > 0)&&(!StringUtils.isEmpty(carOwner.data.engineNum)) && (carOwner.data.engineNum.length() != carOwner.rule.engineNum)) {
    	}
    	return isNeedOwnerInfo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3:
                	ownerInfoState = data.getIntExtra("info_state", 0);
                    Logger.i("CarOwnerPayActivity", "onActivityResult ownerInfoState = " + ownerInfoState);

                    if (ownerInfoState == 2) {
						carOwner = data.getParcelableExtra("carowner_need_info");
						if(carOwner != null && carOwner.data != null){
							fillOwnerInfo(carOwner.data);
						}
					} else if(ownerInfoState == 1){
						carOwnerInfo = data.getParcelableExtra("carowner_old_info");
						if (carOwnerInfo != null){
							fillOwnerInfo(carOwnerInfo);
						}
					}
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Builds a new bottom sheet on each call. Every handled tap closes it, and the channel taps
     * set payChannel to 11 or 21 before creating the order.
     */
    private void showPayChannelDialog(){
        View.OnClickListener clickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.buttom_layout:
                    case R.id.cancel_dlg_layout:
                        if (payDialog != null && payDialog.isShowing()) {
                            payDialog.dismiss();
                        }
                        break;
                    case R.id.pay_wechat:
                        if (payDialog != null && payDialog.isShowing()) {
                            payDialog.dismiss();
                        }
                        payChannel = 11;
                        createPayOrder();
                        break;
                    case R.id.pay_alipay:
                        if (payDialog != null && payDialog.isShowing()) {
                            payDialog.dismiss();
                        }
                        payChannel = 21;
                        createPayOrder();
                        break;
                    default:
                        break;
                }
            }
        };
        View payDlg = View.inflate(this, R.layout.pay_buttom_dlg_layout, null);
        View tv_wechat = payDlg.findViewById(R.id.pay_wechat);
        View tv_unionpay = payDlg.findViewById(R.id.pay_alipay);
        View tv_cancel = payDlg.findViewById(R.id.cancel_dlg_layout);
        View buttom_layout = payDlg.findViewById(R.id.buttom_layout);
        tv_wechat.setOnClickListener(clickListener);
        tv_unionpay.setOnClickListener(clickListener);
        tv_cancel.setOnClickListener(clickListener);
        buttom_layout.setOnClickListener(clickListener);
        payDialog = new BottomDialog(this, payDlg, true);
        payDialog.setDimBackground(true);
        payDialog.requestShow();
    }
    
    private void createPayOrder(){
        // The progress shown here stays open into requestPayment, or is closed by
        // showFavorableDialog or by the failure branch.
        progressDialog.show();
        TaskExecutor.execute(new AsyncTask<Void, Void, List<ViolationOrderInfo>>() {
            protected List<ViolationOrderInfo> doInBackground(Void... voids) {
                long favorableInfoId = 0;
                // Offer id 0 is sent when no offer is active.
                if(favorableInfo != null && favorableInfo.isUse == 1) {
                	favorableInfoId = favorableInfo.id;
                }
                // Uses carOwner and thirdIds from the latest queryCarOwnerVioInfo run.
                return SdkCore.getInstance().trafficMgr.queryOrders(carOwner, thirdIds, favorableInfoId);
            }

            protected void onPostExecute(List<ViolationOrderInfo> result) {
                super.onPostExecute(result);
                if (result != null && !result.isEmpty()) {
                    int size = result.size();
                    orderIds = new String[size];
                    payMoney = 0;
                    int isFavorable = 0;
                    int favorableMoney = 0;
                    // After the loop, payOrderId and isFavorable hold the values from the last
                    // entries that set them, while payMoney and favorableMoney are sums over all
                    // entries.
                    for (int i = 0; i < size; i++) {
                    	orderIds[i] = result.get(i).orderId;
                    	payOrderId = result.get(i).payOrderId;
                        // E.g. an amount of 120.5 adds 12050; the compound assignment narrows the
                        // float product to int.
                        payMoney += result.get(i).amount * 100;
                        favorableMoney += result.get(i).favourable;
                        // Status 0 maps to 0, statuses 1 and 2 map to 1, and status 3 maps to 2;
                        // any other status leaves the previous value.
                        if(result.get(i).favourableStatus == 0) {
                        	isFavorable = 0;
                        }else if(result.get(i).favourableStatus == 1 || result.get(i).favourableStatus == 2) {
                        	isFavorable = 1;//足额
                        }else if(result.get(i).favourableStatus == 3) {
                        	isFavorable = 2;  //剩余
                        }
                    }
                    // E.g. order totals of 12050 with favourable values summing to 500 give 11550.
                    payMoney = payMoney - favorableMoney;
                    if (isFavorable != 0) {
                    	showFavorableDialog(isFavorable);
                	} else {
                		requestPayment();
                	}
                } else {
                    Logger.i("CarOwnerPayActivity", "result null");
                    progressDialog.dismiss();
                    ToastUtil.showLongRes(R.string.violation_create_order_error);
                }
            }
        });
        
    }
    
    /**
     * Message 1 or 2 is chosen by isFavorable and filled with payMoney/100f, e.g. 11550 is shown
     * as 115.5. The text from the first ¥ to the end is colored red, so the resource text is
     * expected to contain ¥.
     */
    private void showFavorableDialog(int isFavorable) {
    	progressDialog.dismiss();
        //显示超额或者须知
    	String content;
    	if(isFavorable == 1) {
    		content = MessageFormat.format(getString(R.string.vio_favorable_over_info),
        			(payMoney/100f));
    	}else {
    		content = MessageFormat.format(getString(R.string.vio_favorable_udate_info),
    				(payMoney/100f));
    	}
    	int start = content.indexOf("¥");
    	int end = content.length();
    	Logger.i("CarOwnerPayActivity", "builder color=" + start+ " "+ end);
    	SpannableStringBuilder builder = new SpannableStringBuilder(content);
    	ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
    	builder.setSpan(redSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	
        final TwoButtonDialog dialog = new TwoButtonDialog(this, builder,
                1);
        dialog.setTitle(getString(R.string.violation_car_user_info_pay_title_tip));
        dialog.setConfirmText(getString(R.string.edit_user_input_pay_comfig));
        dialog.setCancelText(getString(R.string.comm_btn_cancel));
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown again because requestPayment runs the same way as on the
                // direct path, where the progress is still open.
                dialog.dismiss();
                progressDialog.show();
                requestPayment();
            }
        });
        dialog.show();
    }
    
    /**
     * Clears isHasCalledPay so that onResume does not query a second time, closes the progress,
     * and maps the SDK result string to a handler code: 7 for success, 6 for cancel, 8 for fail,
     * and 5 for unknown or any other string.
     */
    BCCallback payCallback = new BCCallback() {
        
        @Override
        public void done(BCResult result) {
            Logger.d("CarOwnerPayActivity", "-----BCCallback()---");
            isHasCalledPay = false;
            final BCPayResult payResult = (BCPayResult) result;
            progressDialog.dismiss();
            String resultStatus = payResult.getResult();
            Message msg = handler.obtainMessage();
            if (resultStatus.equals("SUCCESS")) {
                // 支付成功
                msg.what = 7;
            } else if (resultStatus.equals("CANCEL")) {
                // 支付取消
                msg.what = 6;
            } else if (resultStatus.equals("FAIL")) {
                // 支付失败，可以通过以下三个字段来定位失败原因
                String errMsg = "failed reason" + payResult.getErrCode() + " # "
                        + payResult.getErrMsg() + " # " + payResult.getDetailInfo();
                Logger.d("CarOwnerPayActivity", "BCPayResult.RESULT_FAIL:" + errMsg);
                msg.what = 8;
            } else if (resultStatus.equals("UNKNOWN")) {
                msg.what = 5;
            } else {
                msg.what = 5;
            }
            handler.sendMessage(msg);
        }
    };
    
    /**
     * Code 7 starts the order status check; codes 6, 8 and 5 only toast, and 8 and 5 show the same
     * message.
     */
    private WeakHandler<CarOwnerPayActivity> handler = new WeakHandler<CarOwnerPayActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7:
                    queryOrdersAfterPay();
                    break;
                case 6:
                    ToastUtil.showLongRes(R.string.sim_rateplan_pay_cancel);
                    break;
                case 8:
                    ToastUtil.showLongRes(R.string.sim_rateplan_pay_invalid_state);
                    break;
                case 5:
                    ToastUtil.showLongRes(R.string.sim_rateplan_pay_invalid_state);
                    break;
                default:
                    break;
            }
        }
    };
    
    private void requestPayment(){
        // Non-null values in ViolationTestConfig replace the first order id and the amount before
        // the request is built.
        if (ViolationTestConfig.testOrderId != null) {
        	if (orderIds.length > 0) {   
        		orderIds[0] = ViolationTestConfig.testOrderId;
        		Logger.e("CarOwnerPayActivity","violation test  orderId:"+ "orderId[0]="+ViolationTestConfig.testOrderId);   
        	}
		}
        if (ViolationTestConfig.testPayMoney!=null) {
           payMoney =Integer.valueOf(ViolationTestConfig.testPayMoney);
           Logger.e("CarOwnerPayActivity","violation test  orderId:"+ "payMoney="+payMoney);
        }
        // Extra fields sent with the payment, all as strings; the order ids are joined into one
        // string by StringUtils.join.
        Map<String, String> optional = new HashMap<String, String>();
        optional.put("orderIds", StringUtils.join(orderIds));
        optional.put("payOrderId", payOrderId);

        optional.put("orderType", String.valueOf(1));
        optional.put("totalFee", String.valueOf(payMoney));
        optional.put("buyDate", String.valueOf(System.currentTimeMillis()));
        optional.put("payChannel", String.valueOf(payChannel));
        optional.put("userId", String.valueOf(SdkCore.getInstance().userMgr.getCurrentUser().id));
        optional.put("carInfoId ", String.valueOf(carInfo.id));
        
        // The offer is read again from the traffic manager here, and ruleId is 0 when no offer is
        // active.
        FavorableInfo favorableInfo = SdkCore.getInstance().trafficMgr.favorableInfo;
        if (favorableInfo!=null && favorableInfo.isUse == 1) {
        	optional.put("ruleId",String.valueOf(favorableInfo.id));
        } else {
        	optional.put("ruleId",String.valueOf(0));
        }
         
        Logger.d("CarOwnerPayActivity", "mapOptional:"+optional.toString());
        switch (payChannel) {
            case 11:
                // The WeChat path runs only when the app is installed and supports payment;
                // otherwise a toast is shown and isHasCalledPay stays false, so onResume starts no
                // query.
                if (BCPay.isWXAppInstalledAndSupported()&&BCPay.isWXPaySupported()) {
                    // Set before the SDK call so that coming back to this screen from the payment
                    // app triggers a status check even when no callback arrives.
                    isHasCalledPay = true;
                    BCPay.getInstance(this).reqWXPaymentAsync(
                            getString(R.string.violation_pay), 
                            payMoney, 
                            payOrderId, 
                            optional, 
                            payCallback);
                } else {
                    ToastUtil.showLong(getString(R.string.sim_rateplan_handle_wxpay_no_ready));
                }
                // For WeChat the progress closes right after the request; for Alipay it stays open
                // until payCallback closes it.
                progressDialog.dismiss();
                break;
            case 21:
                isHasCalledPay = true;
                BCPay.getInstance(this).reqAliPaymentAsync(
                        getString(R.string.violation_pay),
                        payMoney, 
                        payOrderId, 
                        optional, 
                        payCallback);
                break;
            default:
                break;
        }
        Logger.d("CarOwnerPayActivity", "-----after pay---isHasCalledPay:"+isHasCalledPay);
    }
    
    @Override
    protected void onResume() {
        Logger.d("CarOwnerPayActivity", "-----onResume()---isHasCalledPay:"+isHasCalledPay);
        super.onResume();
        if (isHasCalledPay) {
            isHasCalledPay = false;
            queryOrdersAfterPay();
        }
    }
    
    /**
     * Skipped while a query is running or the screen is closing. The background step waits 10000
     * ms before querying by order ids; a non-empty result opens the detail screen and closes this
     * one, and an empty or null result only toasts.
     */
    private void queryOrdersAfterPay(){
        if (isQueryingOrders || isFinishing()) {
            return;
        }
        TaskExecutor.execute(new AsyncTask<Void, Void, List<ViolationOrderInfo>>() {
            protected void onPreExecute() {
                isQueryingOrders = true;
                if (!isFinishing()) progressDialog.show();
            };

            protected List<ViolationOrderInfo> doInBackground(Void... voids) {
                // An interrupted wait is logged and the query still runs.
                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                    Logger.d("CarOwnerPayActivity", e.getMessage());
                }
                return SdkCore.getInstance().trafficMgr.queryOrdersByPlates(orderIds);
            }
            
            protected void onPostExecute(List<ViolationOrderInfo> result) {
                if (!isFinishing()) {
                    progressDialog.dismiss();
                    if (result != null && result.size() >0 ) {
                        Intent intent = new Intent(CarOwnerPayActivity.this,CarOwnerPayDetailActivity.class);
                        intent.putParcelableArrayListExtra("order_detail_info", (ArrayList<? extends Parcelable>)result);
                        startActivityForResult(intent, 3);
                        // Finishing here removes this screen, so back from the detail screen does
                        // not return to it.
                        finish();
                    } else {
                        ToastUtil.showLongRes(R.string.sim_rateplan_pay_invalid_state);
                    }
                    isQueryingOrders = false;
                }
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SdkCore.getInstance().trafficMgr.unregisterAll(this);
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }
    
    @Override
    public boolean onMessage(int what, Object arg) {
        if (what == 1245186) {
        	if (null != arg && (Boolean)arg) {
    	    	SdkCore.getInstance().handler.post(new Runnable() {
    				@Override
    				public void run() {
    					refreshFineTotals();
    					violationAdapter.notifyDataSetChanged();
    				}
    			});	
			}
        }
        return true;
    }
    
    /**
     * Sums jkze over the selected violations as the total and works out the discount per violation
     * from the current offer; the payable amount is total minus discount.
     */
    private void refreshFineTotals() {
        favorableInfo = SdkCore.getInstance().trafficMgr.favorableInfo;
        float totalFine = 0;
        float favorableMoney = 0;
    	for (ViolationInfo violation : selectedViolations) {
    	    totalFine += violation.jkze;
    	    if (favorableInfo != null && favorableInfo.isUse == 1) {
    	        if (favorableInfo.code == 5001) {//抵额
                    // Code 5001 caps the discount at rule/100 per violation, e.g. rule 500 with
                    // dbf 3 gives 3 and with dbf 8 gives 5.
                    favorableMoney += Math.min(violation.dbf, (float)favorableInfo.rule / 100);
    	        }else if (favorableInfo.code == 5002 && favorableInfo.rule <= 100 && favorableInfo.rule >= 0) {//折扣
    	            // Code 5002 treats rule as a percentage between 0 and 100 that is kept, e.g.
    	            // dbf 200 with rule 80 gives a discount of 200 - 160 = 40; out-of-range rules
    	            // give no discount.
    	            favorableMoney += violation.dbf - (float)violation.dbf * (float)favorableInfo.rule / 100;
                }
            }
    	}
        float payable = totalFine - favorableMoney;
        // The same payable figure fills both the footer order amount and the bottom-bar amount.
        showAmounts(totalFine, favorableMoney, payable, payable);
    }

    /**
     * Rows map one to one onto violations; the header and footer are added by the ListView itself,
     * so the positions here are data indexes.
     */
    class ViolationListAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getViolation(position);
        }

        @Override
        public int getCount() {
            return violations.size();
        }

        public ViolationInfo getViolation(int position) {
            return violations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row and its holder once, wiring the select area to the activity's click
         * handler; recycled views reuse the holder from the view tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViolationViewHolder holder;
            if (convertView == null) {
                holder = new ViolationViewHolder();
                convertView = View.inflate(CarOwnerPayActivity.this, R.layout.car_owner_pay_item_layout, null);
                holder.selectImage = (ImageView) convertView.findViewById(R.id.select_tag_img);
                holder.selectLayout = convertView.findViewById(R.id.select_tag_img_layout);
                holder.contentText = (TextView) convertView.findViewById(R.id.vio_content_text);
                holder.locationText = (TextView) convertView.findViewById(R.id.vio_location_text);
                holder.timeText = (TextView) convertView.findViewById(R.id.vio_time_text);
                holder.pointText = (TextView) convertView.findViewById(R.id.vio_point_text);
                holder.fineText = (TextView) convertView.findViewById(R.id.vio_fine_text);
                holder.lateFeeText = (TextView) convertView.findViewById(R.id.vio_znj_text);
                holder.discountText = (TextView) convertView.findViewById(R.id.vio_cover_text);
                holder.favorableText = (TextView) convertView.findViewById(R.id.vio_favorable_text);
                holder.selectLayout.setOnClickListener(CarOwnerPayActivity.this);
                convertView.setTag(holder);
            } else {
                holder = (ViolationViewHolder) convertView.getTag();
            }
            
            ViolationInfo ite = getViolation(position);
            // Position and tag are refreshed on every bind, because a recycled row may now show a
            // different violation.
            holder.position = position;
            holder.selectLayout.setTag(R.id.select_tag_img_layout, holder);
            holder.contentText.setText(ite.violationBehavior);
            holder.locationText.setText(ite.violationLocation);
            holder.timeText.setText(ite.violationTime);
            holder.pointText.setText(MessageFormat.format(
                    getString(R.string.violation_deduct_point), ite.violationPoints));
            holder.fineText.setText(MessageFormat.format(
                    getString(R.string.pay_unit_text), ite.fine));
            holder.lateFeeText.setText(MessageFormat.format(
                    getString(R.string.pay_unit_text), ite.znj));
            // The strike-through flag is OR-ed into the paint's flags, so the dbf shown in this
            // text appears crossed out.
            holder.discountText.getPaint().setFlags(holder.discountText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
            holder.discountText.setText(MessageFormat.format(
                    getString(R.string.pay_unit_text), ite.dbf));
            if (selectedViolations.contains(violations.get(holder.position))) {
                holder.selectImage.setImageResource(R.drawable.vio_select_icon_pre);
            } else {
                holder.selectImage.setImageResource(R.drawable.vio_select_icon_nor);
            }
            // With an active offer the row shows the price after the offer, e.g. dbf 200 gives 195
            // under code 5001 with rule 500 and 160 under code 5002 with rule 80. The struck-out
            // original is visible only in this case; without an offer the plain dbf is shown.
            if (favorableInfo!=null && favorableInfo.isUse == 1) {
                float favorableText = 0f;
                if (favorableInfo.code == 5001) {//抵额
                    favorableText = ite.dbf - Math.min(ite.dbf, (float)favorableInfo.rule / 100);
                }else if (favorableInfo.code == 5002 && favorableInfo.rule <= 100 && favorableInfo.rule >= 0){//折扣
                    favorableText = (float)ite.dbf * (float)favorableInfo.rule / 100;
                }
                holder.favorableText.setText(MessageFormat.format(getString(R.string.pay_unit_text), favorableText));
                holder.discountText.setVisibility(View.VISIBLE);
            }else {
                holder.favorableText.setText(MessageFormat.format(getString(R.string.pay_unit_text), ite.dbf));
                holder.discountText.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
    
    /**
     * Caches a row's views plus the list position it currently shows, which onClick reads back
     * from the select area's tag.
     */
    class ViolationViewHolder {
        int position;
        ImageView selectImage;
        View selectLayout;
        TextView contentText;
        TextView locationText;
        TextView timeText;
        TextView pointText;
        TextView fineText;
        TextView lateFeeText;
        TextView discountText;
        TextView favorableText;
    }
}
