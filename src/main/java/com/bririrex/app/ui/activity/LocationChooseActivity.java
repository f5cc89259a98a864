/*
 * Lets the user pick a place on a map and hands it back to the calling screen as an activity
 * result. Intent extras seed the address, city code and coordinates. If no coordinates were given,
 * onResume fetches the last known location once. Map and POI taps move a marker and schedule a
 * reverse geocode through retryRunnable 500 ms later. A successful geocode updates the shared
 * fields dataAddrs, cityCode, dataLat, dataLng and gpsType, refreshes the address panel and, in
 * report-edit mode, reloads the address list in the background; finish() packs those fields into
 * the result.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.MapPoi;
import com.fennera.gazer.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.map.BaseMapAdapter;
import com.bririrex.app.sdk.map.MapApi;
import com.bririrex.app.sdk.bz.cluster.MarkerWrapper;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.GeocodeUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.VMapView;

import java.util.ArrayList;
import java.util.List;

public class LocationChooseActivity extends AbsActionbarActivity implements View.OnClickListener{
    private Context context;
    private BaseMapAdapter mapAdapter;
    //穿透mapview的布局
    private View confirmLayout;
    private TextView locationText, nearbyText;
    private TextView confirmButton;
    /**
     * Set only by showLocationMarker and null until then, which is why the tap handlers and
     * updateMarkerInfo check it first.
     */
    private MarkerWrapper marker;
    /**
     * Last position passed to showLocationMarker; the location button moves the marker back here.
     */
    private VLatLng currentLocation;
    private ListView addrListView;
    private BaseAdapter addrAdapter;
    /**
     * Rows for AddressAdapter, either a plain address or "address---traffic" text; created in the
     * constructor so getCount works before any query returns, and rebuilt only on the UI thread in
     * onPostExecute.
     */
    private List<String> addressList;
    private View emptyView,popView;
    /**
     * Text from VLocationInfo.formatTemplate; a value made only of "/" characters is treated as no
     * address by the replaceAll checks.
     */
    private String dataAddrs;
    private int cityCode;
    /**
     * fromReportEdit shows the list and popup and enables the list query and menu-less mode;
     * showResult shows the confirm panel and hides the finish menu item.
     */
    private boolean fromReportEdit = false, showResult = false;
    /**
     * Set to the chosen row when that row has the "---" form, null for a plain row, and returned
     * under "trafficAddr".
     */
    private String trafficAddr;
    private double dataLat, dataLng;
    private int gpsType;
	/**
	 * True only after a successful geocode or a last-location result with a detailed address;
	 * isLocationInvalid requires it before confirming without a new geocode.
	 */
	private boolean addressResolved;
    // 选择删除时返回空地址
    private boolean deleteRequested = false; 
    // 仅在首次恢复界面时获取一次位置
    private boolean initPending = true;

    public LocationChooseActivity() {
        addressList = new ArrayList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.location_choose_activity_lay);
        getSupportActionBar().setTitle( R.string.location_choose_title);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mapLayout = (RelativeLayout) findViewById(R.id.mapview_ly);
        mapAdapter = ((VMapView) findViewById(R.id.map_view)).getAdapter();
        mapAdapter.setCompassEnabled(false);
        mapAdapter.setTrafficEnabled(false);
        mapAdapter.setRotateEnabled(false);
        // All gestures are off, so the map moves only through setCenter calls and taps only
        // reposition the marker.
        mapAdapter.setZoomEnabled(false);
        mapAdapter.setBuildingsEnabled(false);
        confirmLayout = findViewById(R.id.location_confirm_ly);
        // Consuming every touch keeps taps on the confirm panel from reaching the map underneath
        // and moving the marker.
        confirmLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        locationText = (TextView) findViewById(R.id.location_tv);
        nearbyText = (TextView) findViewById(R.id.location_nearby_tv);
        confirmButton = (TextView) findViewById(R.id.location_confirm_btn);
        confirmButton.setOnClickListener(this);
        // Inflated once and reattached above the marker by each updateMarkerInfo call.
        popView = View.inflate(context, R.layout.traffic_location_choose_pop_layout, null);
        addrListView = (ListView) findViewById(R.id.addr_listview);
        addrAdapter = new AddressAdapter();
        addrListView.setAdapter(addrAdapter);
        addrListView.setOnItemClickListener(new ItemClickListener());
        emptyView = findViewById(R.id.empty_view);
        addrListView.setEmptyView(emptyView);
        
        // Extras must be read first, because onDeviceConfirmed branches on fromReportEdit set
        // there.
        checkAppInitialized();
        onDeviceConfirmed();
    }
    
    /**
     * 根据来源切换地址列表的显示
     */
    private void onDeviceConfirmed(){
        // The map is always shown; the list and its container are shown only in report-edit mode.
        if(fromReportEdit){
            mapLayout.setVisibility(View.VISIBLE);
            addrListView.setVisibility(View.VISIBLE);
            findViewById(R.id.addr_listview_layout).setVisibility(View.VISIBLE);
        }else{
            mapLayout.setVisibility(View.VISIBLE);
            addrListView.setVisibility(View.GONE);
            findViewById(R.id.addr_listview_layout).setVisibility(View.GONE);
        }
    }
    
    private class AddressAdapter extends BaseAdapter {
        class AddressViewHolder{
         	TextView addrText;
         	TextView nearbyText;
            ImageView selectImage;
         	TextView trafficText;
        }
        /**
         * Scratch array reused by each getView call; holds the split parts of the current row.
         */
        String[] strs;
        
        @Override
        public int getCount() {
            return addressList.size();
        }

        @Override
        public Object getItem(int position) {
            return addressList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	AddressViewHolder holder;
        	if(convertView == null){
        		convertView = View.inflate(context, R.layout.address_listitem, null);
        		holder = new AddressViewHolder();
        		holder.addrText = (TextView) convertView.findViewById(R.id.addr_tv);
        		holder.nearbyText = (TextView) convertView.findViewById(R.id.addr_nearby_tv);
                holder.selectImage = (ImageView) convertView.findViewById(R.id.addr_sel_img);
                holder.trafficText = (TextView) convertView.findViewById(R.id.addr_nearby_traffic_tv);
        		convertView.setTag(holder);
        	}else{
        		holder = (AddressViewHolder) convertView.getTag();
        	}

            updateDistanceVisibility(position, holder);
        	// With two parts the second is split again on "-", so "A---Road-Bridge" shows "Road"
        	// as the address and "Bridge" as nearby text.
        	strs = addressList.get(position).split("---");//格式为:地址信息---附近交通信息
        	if(strs.length == 2){
                //traffic地址不显示城市名字
                strs = strs[1].split("-");
        		if(strs.length==2){
                    holder.addrText.setText(strs[0]);
            		holder.nearbyText.setVisibility(View.VISIBLE);
                    holder.nearbyText.setText(strs[1]);
                }
        	}else{
        		//正常地址直接显示，不显示附近信息
                holder.addrText.setText(addressList.get(position));
                holder.nearbyText.setVisibility(View.GONE);
        	}
        	// Tapping the check icon marks it and finishes with the fields as they stand.
        	holder.selectImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ImageView)v).setImageResource(R.drawable.comm_checkbox_press);
                    finish();
				}
			});
            return convertView;
        }

        /**
         * Traffic label is shown on every row when cityCode is 315; otherwise on every row but the
         * first when there is more than one. Example: three rows with cityCode 0 give row 0
         * INVISIBLE (space kept) and rows 1 and 2 VISIBLE. This matches saveRunningTime, which
         * puts the plain dataAddrs at index 0 except when cityCode is 315.
         */
        private void updateDistanceVisibility(int position, AddressViewHolder holder) {
            if (cityCode == 315) {
                holder.trafficText.setVisibility(View.VISIBLE);
                return;
            }

            if (getCount() > 1 && position != 0) {
                holder.trafficText.setVisibility(View.VISIBLE);
                return;
            }

            holder.trafficText.setVisibility(View.INVISIBLE);
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Marks the row's check icon, records trafficAddr when the row has the "---" form,
            // then returns the result.
            ImageView img = (ImageView)view.findViewById(R.id.addr_sel_img);
            img.setImageResource(R.drawable.comm_checkbox_press);
            
            //selected tarffic location
            if(addressList.get(position).split("---").length == 2){
            	trafficAddr = addressList.get(position);
            }else{
            	trafficAddr = null;
            }
            finish();
        }
    }
    /**
     * Runs only in report-edit mode: parses dataAddrs off the main thread, queries addrDao for
     * nearby addresses, and rebuilds addressList on the UI thread. Any exception is logged and
     * leaves the list null.
     */
    private void saveRunningTime() {
    	if(fromReportEdit){
	    	TaskExecutor.execute(new AsyncTask<Object, Object, List<String>>() {
				@Override
				protected List<String> doInBackground(Object... params ) {
	                List<String> list = null;
					try {
						Logger.d("test", "dataAddrs = " + dataAddrs +", street = " + new VLocationInfo(dataAddrs).street);
						VLocationInfo addr = new VLocationInfo(dataAddrs);
						// Street is the key when present, else district; the city argument is
						// cityCode plus 4096.
						list = SdkCore.getInstance().userMgr.paiyouqService.addressDao.queryAddresses(!TextUtils.isEmpty(addr.street) ? addr.street : addr.district, cityCode + 4096);
	                } catch (Exception e) {
	                	Logger.e("LocationChooseActivity", e.toString());
	                }
					return list;
				}

				@Override
				protected void onPostExecute(List<String> list) {
                    // The adapter is told before the list changes, and notifyDataSetChanged
                    // redraws it once the rebuild is done.
                    addrAdapter.notifyDataSetInvalidated();
                    if(list != null){
                        addressList.clear();
                        addressList.addAll(list);
                    }else{
                        //无法搜索到交通地址，仍然显示地址
                        addressList.clear();
                        // A null result keeps one fallback row, the full address of dataAddrs,
                        // unless it is empty once slashes are removed.
                        if(dataAddrs != null && !StringUtils.isEmpty(dataAddrs.replaceAll("/", ""))){
                            addressList.add(new VLocationInfo(dataAddrs).getFullAddress());
                        }
                    }
                    // dataAddrs is put first unless cityCode is 315. In the fallback case the list
                    // then holds both the raw text and its full-address form.
                    if(!StringUtils.isEmpty(dataAddrs)){
                    	if(cityCode != 315){
                    		addressList.add(0, dataAddrs);	
                    	}
                    }
                    addrAdapter.notifyDataSetChanged();
				}

			});
    	}
    }
    
    /**
     * Reads the launch extras; the longitude key is "dataLnt", the same key finish() writes back.
     */
    private void checkAppInitialized(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
        	dataAddrs = bundle.getString("dataAddrs");
            cityCode = bundle.getInt("dataCityCode");
            trafficAddr = bundle.getString("trafficAddr");
            dataLat = bundle.getDouble("dataLat", 0);
            dataLng = bundle.getDouble("dataLnt", 0);
            gpsType = bundle.getInt("gpsType", 0);
            fromReportEdit = bundle.getBoolean("is_from_reportedit", false);
            gpsValid = bundle.getBoolean("is_gps_valid", false);
            showResult = bundle.getBoolean("is_show_result", false);
        }
        // An existing address loads the list at once instead of waiting for a geocode.
        if(dataAddrs != null && !TextUtils.isEmpty(dataAddrs.replaceAll("/", ""))){
    		saveRunningTime();
        }

		// A latitude of 0 means no coordinates; otherwise the marker is placed now, and
		// startVerifyPhoneActivity later skips the location lookup.
		if (dataLat != 0) {
			showLocationMarker(new VLatLng(dataLat, dataLng, gpsType));
		}
    }
    
    /**
     * Called from every onResume. initPending makes the lookup one-shot, and it is cleared before
     * the task starts, so a result dropped while paused is not fetched again.
     */
    private void startVerifyPhoneActivity(){
        if(!initPending){
            return;
        }
        if(dataLat != 0){
            return;
        }
        initPending = false;

        TaskExecutor.execute(new AsyncTask<Object, Object, VLocationInfo>() {

            @Override
            protected VLocationInfo doInBackground(Object... params) {
                return SdkCore.getInstance().locationMgr.getLocation(3);
            }

            @Override
            protected void onPostExecute(VLocationInfo result) {
                if(!isActivityResumed()){
                    //界面已经不可见
                    return;
                }
                if(result != null) {
                	// A geocode is scheduled only when no address exists yet. It runs 500 ms
                	// later, after the fields below are set and showLocationMarker in this same
                	// callback has created the marker that retryRunnable needs.
                	if(dataAddrs == null || TextUtils.isEmpty(dataAddrs.replaceAll("/", ""))){
		                //尚无地址，执行反地理编码
		                handler.removeCallbacks(retryRunnable);
		                handler.postDelayed(retryRunnable, 500);
                	}
                	dataAddrs = result.formatTemplate();
                	cityCode = result.cityCode;
                    VLatLng gpsInfo = result.toGpsInfo();
                	dataLat = gpsInfo.latitude;
                	dataLng = gpsInfo.longitude;
                	gpsType = gpsInfo.gpsType;
                    Logger.d("LocationChooseActivity", "test dataLat = " + dataLat + ", dataLnt = " + dataLng);
                    
					showLocationMarker(gpsInfo);
					addressResolved = result.hasDetailedAddress();
                } else {
                    // With no last location, the default center is used, or the current map center
                    // converted to WGS84 when map status is available; any failure there is logged
                    // and the default kept.
                    VLatLng center = CoordinateUtil.getDefaultLocation();
                    try {
                    	if(mapAdapter.getMapStatus() != null){
                    		center = mapAdapter.getMapStatus().getCenter().toWgs84();
                    	}
                    } catch (Exception e) {
                        Logger.e("LocationChooseActivity", "initData().onPostExecute " + e);
                    }
                    showLocationMarker(center);
                }
            }
            
        });
    }

    /**
     * A null result hides the confirm panel. In report-edit mode the panel stays hidden and the
     * texts show the full address and the first business entry. In showResult mode the panel is
     * shown with the address only. Otherwise nothing changes.
     */
    private void showAddressInfo(VLocationInfo locationInfo){
        if(locationInfo == null){
            //通过经纬度获取地址信息失败
        	confirmLayout.setVisibility(View.GONE);
        	return;
        }
        
        if(fromReportEdit){
        	confirmLayout.setVisibility(View.GONE);
        	locationText.setText(locationInfo.getFullAddress());
        	if(locationInfo.business != null && !locationInfo.business.isEmpty() && locationInfo.business.get(0) != null){
        		nearbyText.setVisibility(View.VISIBLE);
                nearbyText.setText(String.format(getString(R.string.traffic_location_nearby), locationInfo.business.get(0)));
        	}else{
        		nearbyText.setVisibility(View.GONE);
        	}
        }else if(showResult){
        	confirmLayout.setVisibility(View.VISIBLE);
        	locationText.setText(locationInfo.getFullAddress());
        	nearbyText.setVisibility(View.GONE);
        }
    }

    private RelativeLayout mapLayout;
	private boolean gpsValid;
    
    /**
     * Consecutive failed geocodes from retryRunnable; reset to 0 on success.
     */
    private int retryCount;
    /**
     * With a limit of 2, the first failure reposts the runnable (count 1) and the second shows the
     * network error (count 2). Later failures show the error at once until a success resets the
     * count.
     */
    private final int maxRetries = 2;   //重试次数
    /**
     * Stores the position even when the map is disabled, then adds a background icon anchored at
     * (0.5, 0.53) and a pin above it, using Google Maps or Baidu classes per
     * GlobalConfig.googleMap. Only the pin is wrapped in marker, so taps move the pin while the
     * background stays at this position. Each call adds new map markers and rebinds the listeners.
     */
    private void showLocationMarker(VLatLng gpsInfo){
        currentLocation = gpsInfo;
        if(currentLocation == null || !mapAdapter.isEnabled()){
            return;
        }
        Object opt, opt1;
        if (GlobalConfig.googleMap) {
            BitmapDescriptor b = BitmapDescriptorFactory.fromResource(R.drawable.location_choose_marker);
            opt = new MarkerOptions().position(currentLocation.toGoogle()).icon(b);
            BitmapDescriptor b1 = BitmapDescriptorFactory.fromResource(R.drawable.location_choose_marker_bg);
            opt1 = new MarkerOptions().position(currentLocation.toGoogle()).icon(b1).anchor(0.5f, 0.53f);
        } else {
            com.baidu.mapapi.map.BitmapDescriptor b = com.baidu.mapapi.map.BitmapDescriptorFactory
                    .fromResource(R.drawable.location_choose_marker);
            opt = new com.baidu.mapapi.map.MarkerOptions().position(currentLocation.toBaidu()).icon(b).zIndex(1);
            com.baidu.mapapi.map.BitmapDescriptor b1 = com.baidu.mapapi.map.BitmapDescriptorFactory
                    .fromResource(R.drawable.location_choose_marker_bg);
            opt1 = new com.baidu.mapapi.map.MarkerOptions().position(currentLocation.toBaidu()).icon(b1).anchor(0.5f, 0.53f).zIndex(0);
        }
        mapAdapter.convertMarker(opt1);
        marker = new MarkerWrapper(mapAdapter.convertMarker(opt));
        
		// Centers the map on the new point at zoom 17.
		mapAdapter.setCenter(currentLocation, 17, 1);
        
        bindMapListeners();
        updateMarkerInfo();
    }
    /**
     * 地图点击监听
     */
    private void bindMapListeners(){
        findViewById(R.id.location_btn).setOnClickListener(this);
        mapAdapter.setMarkerClickListener(new MapApi.MarkerClickListener() {
            
            @Override
            public boolean onMapPoiClick(Object markerObj) {
            	if(!GlobalConfig.googleMap && marker != null){
            		MapPoi poi = (MapPoi)markerObj;
            		marker.setPosition(new VLatLng(poi.getPosition()));
            		updateMarkerInfo();
            		handler.removeCallbacks(retryRunnable);
					handler.postDelayed(retryRunnable, 500);
            	}
            	return false;
            }

            @Override
            public void onMapClick(VLatLng position) {
            	if(marker != null){
            		marker.setPosition(position);
            		updateMarkerInfo();
            		handler.removeCallbacks(retryRunnable);
					handler.postDelayed(retryRunnable, 500);
            	}
            }
        });
        
    }
    // 在标记上方显示弹出视图
    private void updateMarkerInfo(){
    	if(fromReportEdit && marker != null){
    		mapAdapter.onResume();
    		VLatLng latlng = marker.getPosition();
    		int markViewOffset = (int) (getAppContext().getResources().getDimension(R.dimen.onroad_shop_map_thumb_img_w) + 23.0F);
    		mapAdapter.addMarker(popView, latlng, - markViewOffset);
    	}
    }
    /**
     * Geocodes the marker position off the main thread, but only in report-edit or showResult mode
     * and once a marker exists. Success copies the result into the shared fields, updates the
     * panel and reloads the list.
     */
    private Runnable retryRunnable = new Runnable(){
        
        @Override
        public void run() {
            if((fromReportEdit || showResult) && marker != null){
				AsyncTask<Object, Object, VLocationInfo> task = new AsyncTask<Object, Object, VLocationInfo>() {

					@Override
					protected VLocationInfo doInBackground(Object... params) {
                        return GeocodeUtils.geocode(marker.getPosition());
                    }

                    @Override
					protected void onPostExecute(VLocationInfo vAddressInfo) {
						if (vAddressInfo == null) {
							addressResolved = false;
							retryCount++;
							if (retryCount < maxRetries) {
								try {
									handler.removeCallbacks(retryRunnable);
									handler.postDelayed(retryRunnable, 500);
								} catch (Exception e) {
									ToastUtil.showShortRes(R.string.svr_network_err);
								}
							} else {
								ToastUtil.showShortRes(R.string.svr_network_err);
							}
						} else {
							addressResolved = true;
							retryCount = 0;
							dataAddrs = vAddressInfo.formatTemplate();
							cityCode = vAddressInfo.cityCode;
							dataLat = vAddressInfo.lat;
							dataLng = vAddressInfo.lng;
							gpsType = vAddressInfo.gpsType;
							showAddressInfo(vAddressInfo);
							saveRunningTime();
						}
					}

				};
                TaskExecutor.execute(task);
            }
        }
    };

	/**
	 * True if any of the address, location, marker or resolved flag is missing; confirmSelection
	 * then geocodes again before finishing.
	 */
	private boolean isLocationInvalid() {
		if (StringUtils.isEmpty(dataAddrs) || currentLocation == null || marker == null || !addressResolved) {
			return true;
		}
		return false;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The confirm panel's button calls the same confirmSelection, so the finish item is hidden
        // and disabled in this mode.
        if (showResult) {
			MenuItem mi = menu.findItem(R.id.menu_finish);
        		mi.setVisible(false);
        		mi.setEnabled(false);
        	}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Report-edit mode has no menu; a choice is made by tapping a list row.
        if (!fromReportEdit) {
    		 getMenuInflater().inflate(R.menu.menu_location_choose, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        boolean ret = true;
        switch (menu.getItemId()) {
            // Calls super.finish() directly, skipping the overridden finish so no location data is
            // returned, only RESULT_CANCELED.
            case android.R.id.home:
            	Intent intent = new Intent();
        		setResult(Activity.RESULT_CANCELED, intent);
                super.finish();
                break;
            case R.id.menu_finish:
            	confirmSelection();
                break;
            case R.id.menu_delete:
            	// Makes finish() return an empty address and zero coordinates instead of the
            	// current fields.
            	deleteRequested = true;
            	finish();
            	break;
            default:
                ret = super.onOptionsItemSelected(menu);
                break;
        }
        return ret;
    }
    
    /**
     * Finishes at once when the state is already valid. Otherwise it geocodes the marker position
     * a single time, with no retry. On success it finishes with the new fields; on failure it
     * shows a toast and stays. A result that arrives after the screen stops being resumed is
     * dropped.
     */
    private void confirmSelection(){
    	if (!isLocationInvalid()) {
			finish();
			return;
		}
		if (marker == null)
			return;

		final VLatLng position = marker.getPosition();
		if (position == null) {
			return;
		}

		AsyncTask<Object, Object, VLocationInfo> task = new AsyncTask<Object, Object, VLocationInfo>() {

			@Override
			protected VLocationInfo doInBackground(Object... params) {
				return GeocodeUtils.geocode(position);
			}

			@Override
			protected void onPostExecute(VLocationInfo vAddressInfo) {
				if (!isActivityResumed()) {
					// 界面已经不可见
					return;
				}
				if (vAddressInfo == null) {
					ToastUtil.showShortRes(R.string.svr_network_err);
				} else {
					dataAddrs = vAddressInfo.formatTemplate();
					cityCode = vAddressInfo.cityCode;
					dataLat = vAddressInfo.lat;
					dataLng = vAddressInfo.lng;
					gpsType = vAddressInfo.gpsType;
					finish();
				}
			}

		};
		TaskExecutor.execute(task);
    }
    @Override
    public void onBackPressed() {
    	// Like the home button, back skips the overridden finish and returns RESULT_CANCELED with
    	// no data.
    	setResult(Activity.RESULT_CANCELED, new Intent());
        super.finish();
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.location_btn:
                //重新定位
                if(currentLocation != null){
                	// Moves the marker back to currentLocation, recenters on it and schedules the
                	// same debounced geocode used for map taps.
                	marker.setPosition(currentLocation);
                	updateMarkerInfo();
                	mapAdapter.setCenter(currentLocation, -1, 1);
                	handler.removeCallbacks(retryRunnable);
					handler.postDelayed(retryRunnable, 500);
                }
                break;
            case R.id.location_confirm_btn:
            	Logger.d("location_confirm_btn", "location_confirm_btn");
            	confirmSelection();
            	break;
            default:
                break;
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        if(deleteRequested){
            intent.putExtra("dataAddrs", "");
            intent.putExtra("dataLat", 0);
            intent.putExtra("dataLnt", 0);
            intent.putExtra("gpsType", gpsType);
        }else{
            intent.putExtra("dataAddrs", dataAddrs);
            intent.putExtra("trafficAddr", trafficAddr);
            intent.putExtra("dataCityCode", cityCode);
            intent.putExtra("dataLat", dataLat);
            intent.putExtra("dataLnt", dataLng);
            intent.putExtra("gpsType", gpsType);
        }
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroys the map and then clears the handler's queue so a posted retryRunnable does not
        // run afterwards; exceptions are ignored.
        super.onDestroy();
        try {
            mapAdapter.onDestroy();
            handler.clearMessages();
        } catch (Exception e) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapAdapter.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapAdapter.onCreate(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lifecycle calls are forwarded to the map adapter, which needs them in step with the
        // activity.
        mapAdapter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map is resumed before startVerifyPhoneActivity, whose callback may read mapAdapter's
        // status.
        mapAdapter.onResume();
        startVerifyPhoneActivity();
    }

	/**
	 * WeakHandler tied to this activity; used only to post and cancel retryRunnable.
	 */
	private WeakHandler<LocationChooseActivity> handler = new WeakHandler<LocationChooseActivity>(this) {

	};

}
