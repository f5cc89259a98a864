/*
 * Lets the user build a list of selected cities and hands it back to the caller when the screen
 * closes. A background task loads and sorts the provinces into a list indexed by a letter side
 * bar. A second background task looks up the current location and keeps the first two characters
 * of its province and city as match keywords. Picking a province either adds its first city
 * directly or opens CityListActivity under request code 47, whose result is added in
 * onActivityResult. The location row adds the city matched by those keywords. Every path writes
 * into selectedCityList, which the grid displays, a tap in the grid removes from, and finish
 * returns.
 */
package com.bririrex.app.ui.activity;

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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkApplication;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.report.model.ReportCity;
import com.bririrex.app.sdk.bz.report.model.ReportProvince;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.listview.SideBarList;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProvinceSelectedActivity extends AbsActionbarActivity implements View.OnClickListener{
	private ListView cityListView;
	private GridView gridLayout;
	private SelectedCityAdapter selectedCityAdapter;
	/**
	 * Filled once by showProvinces and read by ProvinceAdapter and the click handlers; list
	 * positions map one to one onto this list because the list view has no header rows.
	 */
	private List<ReportProvince> provinceList = new ArrayList<ReportProvince>();
	/**
	 * The selection returned by finish; addCity stops adding at five entries, but addCities adds
	 * intent-supplied cities without that limit.
	 */
	private List<ReportCity> selectedCityList=new ArrayList<ReportCity>();
	private ProvinceAdapter provinceAdapter;
	private RelativeLayout cityRelocationLayout;
	private LinearLayout updateLocationLayout;
	/**
	 * The first two characters of the located city and province, or null until a location with
	 * names of at least two characters arrives; they are matched with contains().
	 */
	private String locationCityKeyword;
	private String locationProvinceKeyword;
	private TextView autoLocationTv;
    private TextView selectCityNumberTv;
	
	private TextView dialogTv;
	private SideBarList sideBar;
	private ActionBar actionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.violation_province_list_activity);

		onDeviceConfirmed();

		// initViews must run before the following calls, since they use the adapters, the side bar
		// and the count label it assigns.
		initViews();
		checkAppInitialized();
		initSelectedCities();
		saveRunningTime();

		// Runs after the listeners are attached, so the location row can already trigger a fresh
		// lookup while this one is pending.
		locate();
	}

	private void onDeviceConfirmed() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.traffic_choose_city);
	}

	private void saveRunningTime() {
		cityRelocationLayout.setOnClickListener(this);
		updateLocationLayout.setOnClickListener(this);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReportProvince province = provinceList.get(position);
				//根据是否为北京，上海，天津，重庆跳转
				if(isDirectCity(province)){//是
					// Province names in isDirectCity's list have their own city added straight
					// away, without opening the city list screen.
					openProvince(province);
				}else{//否
					openCityList(province);
				}
			}

		});
		gridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions equal list indexes because the grid shows the first entries of
				// selectedCityList in order.
				selectedCityAdapter.removeCity(position);
			}
		});
		//搜索功能
		sideBar.setOnTouchingLetterChangedListener(new SideBarList.OnLetterChangedListener() {
			@Override
			public void onLetterChanged(String s) {
				//首字母查找
				int position = provinceAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					cityListView.setSelection(position);
				}
			}
		});
	}


	private void openProvince(final ReportProvince province){
		// If the province already carries its cities, the first one is used without a background
		// load.
		if(!province.childCitys.isEmpty()){
			selectedCityAdapter.addCity(province.childCitys.get(0));
		}else{
			TaskExecutor.execute(new AsyncTask<Object, Void, List<ReportCity>>() {
				
				@Override
				protected List<ReportCity> doInBackground(Object... params) {
					return loadInBackground(params);
				}
				
				@Override
				protected void onPostExecute(List<ReportCity> result) {
					showCities(result);
				}
				protected List<ReportCity> loadInBackground(Object... params) {
					List<ReportCity> citys =  SdkApplication.getInstance().trafficMgr.loadCities(province);
					return citys;
				}
				
				protected void showCities(List<ReportCity> citys) {
					// A null or empty result both end in the same unsupported-city toast, and
					// nothing is added.
					if (citys == null) {
    					ToastUtil.showShortRes(R.string.traffic_unsupport_city);
        				return;
        			}else if(citys.isEmpty()){
        				ToastUtil.showShortRes(R.string.traffic_unsupport_city);
        				return;
        			}
					ReportCity city = citys.get(0);
					selectedCityAdapter.addCity(city);
				}
			});
		}
	}
	
	private void openCityList(Parcelable province){
		Intent i = new Intent(this, CityListActivity.class);
		i.putExtra("extra_province_data", province);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code 47 must match the case in onActivityResult, or the chosen city is
		// dropped.
		startActivityForResult(i, 47);
	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}
	
	private void checkAppInitialized() {
		// Only starts the background province load; its result reaches the UI through
		// showProvinces.
		startVerifyPhoneActivity();
	}

	private void startVerifyPhoneActivity() {
		TaskExecutor.execute(new AsyncTask<Object, Void, List<ReportProvince>>() {
			
			@Override
			protected List<ReportProvince> doInBackground(Object... params) {
				return loadInBackground(params);
			}
			
			@Override
			protected void onPostExecute(List<ReportProvince> result) {
				showProvinces(result);
			}
			
			protected List<ReportProvince> loadInBackground(Object... params) {
				List<ReportProvince> provinces =  SdkApplication.getInstance().trafficMgr.loadProvinces();
				// If the remote list is missing or empty, the local copy is used; when both are
				// empty, the remote result is returned unsorted.
				if (provinces == null || provinces.isEmpty()) {
					List<ReportProvince> list = SdkApplication.getInstance().trafficMgr.getProvinceList();
					if (list == null || list.size()<=0) {
						// Returning null or an empty list here skips the sort; showProvinces then
						// leaves the list empty and the side bar untouched.
						return provinces;
					}
					Logger.i("ProvinceSelectedActivity", "解析出来的数据"+list.toString());
					provinces = list;
				}
				//将列表排序
				Collections.sort(provinces);
				return provinces;
			}
			
			protected void showProvinces(List<ReportProvince> provinces) {
				if(provinces != null && !provinces.isEmpty()){
					provinceList.addAll(provinces);
					provinceAdapter.notifyDataSetChanged();
					// The side bar becomes visible only once there is at least one province to
					// jump to.
					sideBar.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	// 是否是 直辖市
	private boolean isDirectCity(ReportProvince province) {
		String provinceName = province.province;
		String[] whiteList = {"北京","上海","重庆","天津"};
		for(String containsIsRegistered: whiteList){
			// A substring test, so a name that has a suffix after one of the four listed names
			// still counts.
			if(provinceName.contains(containsIsRegistered)){
				return true;
			}
		}
		return false;
	}


	private void initViews() {
		gridLayout = (GridView) findViewById(R.id.grid_layout);
		cityRelocationLayout = (RelativeLayout) findViewById(R.id.city_relocation_layout);
		updateLocationLayout = (LinearLayout) findViewById(R.id.update_location_layout);
		cityListView = (ListView) findViewById(R.id.city_list);
		selectCityNumberTv = (TextView) findViewById(R.id.select_city_number);
		autoLocationTv = (TextView)findViewById(R.id.auto_location_tv);
		provinceAdapter = new ProvinceAdapter();
        cityListView.setAdapter(provinceAdapter);
		selectedCityAdapter=new SelectedCityAdapter();
		gridLayout.setAdapter(selectedCityAdapter);
		
		sideBar = (SideBarList) findViewById(R.id.sideBar);
		dialogTv = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogTv);
		
    }
	private void initSelectedCities() {
		Intent i=getIntent();
		// May be null when the caller passes no cities; addCities then returns without changes.
		ArrayList<ReportCity> cities=i.getParcelableArrayListExtra("extra_other_activity_city");
		selectedCityAdapter.addCities(cities);
		// Shows the displayed count, which SelectedCityAdapter caps at five.
		showWriteSettingsPrompt(selectedCityAdapter.getCount());
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.city_relocation_layout:{
				selectProvinceByLocation();
			}
			break;
			case R.id.update_location_layout:{
				locate();
			}
			break;
		}
	}
	
	/**
	 * 通过省份关键字选择省份
	 */
	private void selectProvinceByLocation(){
		// Does nothing until both a province keyword and the province list are available, so
		// tapping before the location or the list arrives has no effect and shows no message.
		if(locationProvinceKeyword==null || locationProvinceKeyword.isEmpty() || provinceList.isEmpty()){
			return;
		}
		for(ReportProvince province : provinceList){
			// The first province whose name contains the two-character keyword is used; later
			// matches are ignored.
			if(province.province.contains(locationProvinceKeyword)){
				loadCitiesOf(province);
				return;
			}
		}
		ToastUtil.showShortRes(R.string.traffic_unsupport_city);
	}
	
	/**
	 * 根据省份信息选择城市列表
	 */
	private void loadCitiesOf(final ReportProvince province){
		TaskExecutor.execute(new AsyncTask<Object, Void, ReportCity>() {
			@Override
			protected ReportCity doInBackground(Object... params) {
				return loadInBackground(params);
			}
			
			@Override
			protected void onPostExecute(ReportCity result) {
				showCity(result);
			}
			protected void showCity(ReportCity city) {
				// Null means the city load failed, returned no cities, or had no city containing
				// the city keyword.
				if (city == null) {
    					ToastUtil.showShortRes(R.string.traffic_unsupport_city);
        					return;
				}
                Logger.i("ProvinceSelectedActivity",city.toString());
					selectedCityAdapter.addCity(city);
			}
			
			protected ReportCity loadInBackground(Object... params) {
				List<ReportCity> citys =  SdkApplication.getInstance().trafficMgr.loadCities(province);
				if(citys!=null && citys.size()>0){
					for(ReportCity city:citys){
						// The keyword field is read on the worker thread; a null keyword matches
						// nothing, so null is returned.
						if(locationCityKeyword!=null && city.cityname.contains(locationCityKeyword)){
							return city;
						}
					}
				}
				return null;
			}
			
		});
	}
	
	/**
	 * 请求SDK，获取当前位置
	 */
	private void locate(){
		TaskExecutor.execute(new AsyncTask<Object, Object, VLocationInfo>() {
			
			@Override
			protected VLocationInfo doInBackground(Object... params) {
				return loadInBackground(params);
			}
			
			@Override
			protected void onPostExecute(VLocationInfo result) {
				showLocation(result);
			}
			
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the lookup, so the label reads "locating" until
				// showLocation replaces it.
				autoLocationTv.setText(R.string.traffic_locating);
			}
			
			protected VLocationInfo loadInBackground(Object... params) {
				com.bririrex.app.sdk.SdkCore sdkApplication = SdkApplication.getInstance();
				VLocationInfo location = sdkApplication.locationMgr.getLocation(3);
				return location;
			}
			
			protected void showLocation(VLocationInfo location) {
				if(location != null){
					Logger.i("ProvinceSelectedActivity", location.toString());
					// Keywords change only for names of at least two characters; otherwise the
					// previous values are kept.
					if(!StringUtils.isEmpty(location.city) && location.city.length()>=2){
						locationCityKeyword = location.city.substring(0, 2);
					}
					if(!StringUtils.isEmpty(location.province) && location.province.length()>=2){
						locationProvinceKeyword = location.province.substring(0, 2);
					}
					
					// If the location has no city, the label keeps the "locating" text.
					if(!StringUtils.isEmpty(location.city)){
						autoLocationTv.setText(location.city);
					}
				}else{
					autoLocationTv.setText(R.string.traffic_locate_fail);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home: {
				// Goes through the overridden finish, so the selection is returned on
				// up-navigation as well.
				finish();
			}
			return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	private class ProvinceAdapter extends BaseAdapter implements  SectionIndexer {
		@Override
		public int getCount() {
			return provinceList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an empty list; otherwise position must be within range.
			return provinceList.isEmpty()?null:provinceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView==null){
				viewHolder=new ViewHolder();
				convertView = View.inflate(ProvinceSelectedActivity.this, R.layout.item_province_listview, null);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.location_name_tv);
				viewHolder.categoryView=(TextView) convertView.findViewById(R.id.tv_catagory);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			ReportProvince province= provinceList.get(position);
			// The section is the char code of prepro's upper-cased first letter; the header shows
			// only at the first row with that code, e.g. the second of two "S" provinces gets no
			// header.
			int section = getSectionForPosition(position);
			
            if (position == getPositionForSection(section)) {
            	viewHolder.categoryView.setVisibility(View.VISIBLE);
            	viewHolder.categoryView.setText(province.prepro);
            }else{
            	viewHolder.categoryView.setVisibility(View.GONE);
            }
            if(isDirectCity(province)){
            	viewHolder.nameView.setText(province.province + getString(R.string.traffic_illgal_city));
            }else{
            	viewHolder.nameView.setText(province.province + getString(R.string.traffic_illgal_province));
            }			
			return convertView;
		}

		
		@Override
		public Object[] getSections() {
			// No section array is provided; the side bar looks up positions through
			// getPositionForSection instead.
			return null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// A linear scan over all provinces, run on every getView call and every side-bar
			// letter change.
			for(int i=0;i<getCount();i++){
				ReportProvince province= provinceList.get(i);
				String prepro=province.prepro;
				// Upper-cased here and in getSectionForPosition, so a lower-case prepro still
				// matches its own header.
				char firstChar=prepro.toUpperCase().charAt(0);//首字母
				if(firstChar==sectionIndex){
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			ReportProvince province= provinceList.get(position);
			return (int) province.prepro.toUpperCase().charAt(0);
		}
	}
	
	private class SelectedCityAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getCity(position);
		}

		@Override
		public int getCount() {
			// At most five cells are shown; entries beyond five, possible through addCities, stay
			// in the list and are still returned by finish.
			if(selectedCityList.size()<=5){
				return selectedCityList.size();
			}
			return 5;
		}
		
		public ReportCity getCity(int position) {
			return selectedCityList.isEmpty()?null:selectedCityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView==null){
				viewHolder=new ViewHolder();
				convertView = View.inflate(ProvinceSelectedActivity.this, R.layout.item_selectedcity_listview, null);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.location_name_tv);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			ReportCity city= selectedCityList.get(position);
			viewHolder.nameView.setText(city.cityname);
			return convertView;
		}
		
		private void removeCity(int position) {
			if(getCount() == 0 || selectedCityList == null){
				return;
			}
            // Removal is by index into the full list; the count label is refreshed afterwards.
            selectedCityList.remove(position);
			notifyDataSetChanged();
			showWriteSettingsPrompt(getCount());
		}

		private void addCity(ReportCity city) {
			if(city == null || selectedCityList == null){
				return;
			}
			// Uses ReportCity's equals for the duplicate check: a duplicate shows a toast, while a
			// sixth new city is dropped without any message.
			if(!selectedCityList.contains(city)){
				if(selectedCityList.size()<5)
					selectedCityList.add(city);
			}else{
				ToastUtil.showShortRes(R.string.traffic_city_already_add);
			}
			// The grid and the count label refresh on every path, including the duplicate and full
			// cases.
			notifyDataSetChanged();
			showWriteSettingsPrompt(getCount());
		}
		
		private void addCities(List<ReportCity> citys) {
			if(citys == null || citys.size() == 0){
				return;
			}
			for(ReportCity city:citys){
				if(!selectedCityList.contains(city)){
					selectedCityList.add(city);
				}
			}
			notifyDataSetChanged();
			showWriteSettingsPrompt(getCount());
		}
		
	}

	static class ViewHolder{
		TextView nameView,categoryView;
	}
	/**
	 * 控制显示文字 添加或删除时改变选择城市个数
	 */
	private void  showWriteSettingsPrompt(int count){
		// The count is substituted into the pattern held in the traffic_selected_city_number
		// string resource.
		selectCityNumberTv.setText(MessageFormat.format(getString(R.string.traffic_selected_city_number), count));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or empty results are ignored, and the base class always sees the result
		// afterwards.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case 47:{
				// A missing extra yields null, which addCity ignores.
				ReportCity city = data.getParcelableExtra("extra_city_data");
                selectedCityAdapter.addCity(city);
			}break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		Intent i = new Intent();
		// The cast holds because the field was created as an ArrayList; setting the result here
		// covers every path that calls finish.
		i.putParcelableArrayListExtra("extra_selected_city", (ArrayList<? extends Parcelable>)selectedCityList);
		setResult(RESULT_OK, i);
		super.finish();
	}
}
