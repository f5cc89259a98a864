/*
 * Lists the cities of a province passed in the Intent and returns the tapped city to the caller as
 * an activity result. onCreate reads the province, sets the title and binds CityListAdapter with
 * an empty view. It then starts loading and installs the click listener. A background task uses
 * the province's own city list or asks TrafficManager for one, and the main thread appends the
 * result to cities and refreshes the adapter.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.report.model.ReportCity;
import com.bririrex.app.sdk.bz.report.model.ReportProvince;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class CityListActivity extends AbsActionbarActivity{
	//ui data
	private ActionBar actionBar;
	
	private ListView cityListView;
	private CityListAdapter cityAdapter;
	
	private ReportProvince province;
	private List<ReportCity> cities = new ArrayList<ReportCity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.violation_city_list_activity);
		
		// The province must be read first, because both the title and the background load depend
		// on it.
		readIntentData();
		onDeviceConfirmed();
		// The adapter must exist before refreshCities, since the load's onPostExecute notifies it.
		checkAppInitialized();
		
		refreshCities();
		
		saveRunningTime();
	}
	
	
	private void onDeviceConfirmed() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// The title is the province name followed by a suffix string. A missing province or an
		// empty name falls back to the generic choose-city title.
		if(province != null){
			if(!StringUtils.isEmpty(province.province)){
				actionBar.setTitle(province.province+this.getString(R.string.traffic_illgal_province));
			}else{
				actionBar.setTitle(R.string.traffic_choose_city);
			}
		}else{
			actionBar.setTitle(R.string.traffic_choose_city);
		}
		
	}


	private void saveRunningTime() {
		//点击后，回调
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returns the tapped city under "extra_city_data" with RESULT_OK. Leaving by the
				// home button sets no result, so the caller sees a cancel.
				ReportCity city = cities.get(position);
				Intent intent = new Intent();
				intent.putExtra("extra_city_data", (Parcelable) city);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}


	private void checkAppInitialized() {
		cityListView = (ListView) findViewById(R.id.city_listview);
		cityAdapter = new CityListAdapter();
		cityListView.setAdapter(cityAdapter);

		LinearLayout emptyView = (LinearLayout) findViewById(R.id.empty_layout);
		// The empty layout is shown whenever the adapter has no cities, including while the load
		// is still running and when nothing is found.
		cityListView.setEmptyView(emptyView);
		
	}


	private void startVerifyPhoneActivity() {
		TaskExecutor.execute(new AsyncTask<Object, Object, List<ReportCity>>() {
			@Override
			protected List<ReportCity> doInBackground(Object... params) {
				// Without a province the task returns null and onPostExecute adds nothing, so the
				// empty view stays.
				if(province == null){
					return null;
				}
				List<ReportCity> citys = province.childCitys;
				// TrafficManager is asked only when the province has no cities of its own. If it
				// also returns none, the province's empty list is returned as is.
				if(citys.isEmpty()){
					List<ReportCity> loaded = SdkCore.getInstance().trafficMgr.loadCities(province);
					if(loaded != null && loaded.size()>0){
						Logger.debug("CityListActivity", "解析出来的数据"+loaded.toString());
						return loaded;
					}
				}
				return citys;
			}
			
			@Override
			protected void onPostExecute(List<ReportCity> citys) {
				if(citys != null){//这里如果不用另外判断，当数据库返回的对象是 null的时候，这里也是null了
					// Appends on the main thread. The list starts empty and the task runs once per
					// onCreate, so cities are not added twice.
					cities.addAll(citys);
					cityAdapter.notifyDataSetChanged();
				}
			}
		});
		

	}


	private void refreshCities() {
		startVerifyPhoneActivity();
	}


	private void readIntentData() {
		Intent intent = this.getIntent();
		province = (ReportProvince) intent.getParcelableExtra("extra_province_data");
	}
	
	
	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	
	static class CityItemHolder
	{
		TextView nameText;
	}
	
	private class CityListAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CityItemHolder holder;
			if (convertView == null) {
				holder = new CityItemHolder();
				convertView = View.inflate(CityListActivity.this,
						R.layout.item_province_listview, null);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.location_name_tv);
				convertView.setTag(holder);
			} else {
				holder = (CityItemHolder) convertView.getTag();
			}
			ReportCity city = cities.get(position);
			// Each row shows the city name followed by a suffix string.
			holder.nameText.setText(city.cityname+CityListActivity.this.getString(R.string.traffic_illgal_city));
			
			return convertView;
		}
		
	}
}
