/*
 * Lets the user pick a car series from an expandable list, with one group per brand and that
 * brand's series as children, and returns the pick as an activity result. onCreate fetches and
 * sorts the brands from TrafficManager, binds BrandListAdapter and sets the title. It installs the
 * listeners last, since they need the views already found. Group clicks keep at most one brand
 * open, and a letter side bar jumps to the first brand with that initial. A child click records
 * the series and calls finish, whose override attaches it to the result.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.report.model.CarBrand;
import com.bririrex.app.sdk.bz.report.model.CarSeries;
import com.bririrex.app.sdk.bz.report.traffic.TrafficManager;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.widget.listview.SideBarList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CarTypeSelectedActivity extends AbsActionbarActivity {

	// service
	private TrafficManager carReportManager;
	// ui
	private ActionBar actionBar;
	private ExpandableListView expandableListView;
	private BrandListAdapter seriesAdapter;
	private SideBarList sideBar;
	private TextView dialogText;

	// data与存储相关
	private List<CarBrand> brands = new ArrayList<CarBrand>();
	/**
	 * Index of the expanded group, or -1 when all groups are collapsed; the group click listener
	 * and the letter side bar change it.
	 */
	private int selectedGroup = -1;
	/**
	 * Set by a child click and read by finish. It stays null when the screen is left by the home
	 * button, so no result is set then.
	 */
	private CarSeries selectedSeries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_type_selected);

		// Brands must be loaded and sorted before the adapter is bound, because the adapter reads
		// brands by index and the section headers follow the sorted order.
		loadBrands();
		startVerifyPhoneActivity();
		onDeviceConfirmed();
		saveRunningTime();

	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}

	private void onDeviceConfirmed() {

		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.violation_car_type);

	}


	private void saveRunningTime() {
		
		expandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() { // 当点击分组的时候

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						return false;
					}
				});

		// 选择后退出
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The series is looked up through the same getSeriesOfBrand call the adapter draws
				// from, so the child position maps to the entry shown.
				CarBrand brand = brands.get(groupPosition);
				selectedSeries = carReportManager
						.getSeriesOfBrand(brand).get(childPosition);
				finish();
				return true;
			}
		});

		// 自动折叠group,只能打开一个group
		expandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() { // 当点击分组的时候

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// There are three cases. With nothing open, the tapped group is expanded.
						// Tapping the open group again collapses it. With another group open, that
						// group is collapsed first. For example, with group 2 open, tapping group
						// 5 collapses 2, expands 5 and sets selectedGroup to 5. Returning true
						// consumes the click, so the list does not toggle the group a second time.
						if (selectedGroup == -1) {
							expandableListView.expandGroup(groupPosition);
							expandableListView.setSelectedGroup(groupPosition);// 设置选择的位置
							selectedGroup = groupPosition;
						} else if (selectedGroup == groupPosition) {
							expandableListView.collapseGroup(groupPosition);
							selectedGroup = -1;
						} else {
							expandableListView.collapseGroup(selectedGroup);
							expandableListView.expandGroup(groupPosition);
							expandableListView.setSelectedGroup(groupPosition);// 设置选择的位置
							selectedGroup = groupPosition; // 点击的是其它的组，那么把级别提到前面得分组展开
						}
						return true;
					}
				});

		// 字母索引栏：折叠所有分组并跳到对应字母的位置
		sideBar.setOnTouchingLetterChangedListener(new SideBarList.OnLetterChangedListener() {
			@Override
			public void onLetterChanged(String s) {
				// All groups are collapsed first so that flat list positions equal group indices,
				// which is what getPositionForSection returns. A position of -1 means no brand
				// starts with that letter, and the list stays where it is.
				checkAppInitialized();
				selectedGroup = -1;
				int position = seriesAdapter.getPositionForSection(s
						.charAt(0));
				if (position != -1) {
					expandableListView.setSelection(position);
				}
			}
		});
	}

	/**
	 * Collapses every group. The null checks make it do nothing before the list and adapter exist.
	 */
	private void checkAppInitialized() {
		if (seriesAdapter != null) {
			if (expandableListView != null) {
				for (int i = 0; i < seriesAdapter.getGroupCount(); i++) {
					expandableListView.collapseGroup(i);
				}
			}
		}
		
		
	}

	private void startVerifyPhoneActivity() {
		expandableListView = (ExpandableListView) findViewById(R.id.expandablelistview);

		seriesAdapter = new BrandListAdapter(this);
		expandableListView.setAdapter(seriesAdapter);
		expandableListView.setDivider(null);

		sideBar = (SideBarList) findViewById(R.id.sideBar);
		dialogText = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogText);
		
	}

	private void loadBrands() {
		carReportManager = SdkCore.getInstance().trafficMgr;
		brands = carReportManager.getCarBrands();
		Collections.sort(brands);

		// brand排序
	}

	static class BrandGroupHolder {
		public ImageView logoImage;
		public TextView brandText;
		public TextView categoryText;
		public ImageView arrowImage;
	}

	static class SeriesItemHolder {
		public TextView nameText;
	}

	class BrandListAdapter extends BaseExpandableListAdapter implements
			SectionIndexer {
		Context context;

		public BrandListAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getGroupCount() {
			return brands.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A brand whose series list is null reports zero children, so its group expands to
			// nothing.
			CarBrand brand = brands.get(groupPosition);
			List<CarSeries> seriess = carReportManager.getSeriesOfBrand(brand);
			return seriess == null ? 0 : seriess.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return brands.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			CarBrand brand = brands.get(groupPosition);
			List<CarSeries> seriess = carReportManager.getSeriesOfBrand(brand);
			return seriess == null || seriess.isEmpty() ? null : seriess
					.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final BrandGroupHolder holder;
			if (convertView == null) {
				holder = new BrandGroupHolder();
				convertView = View.inflate(context,
						R.layout.group_cartype_expandlist, null);
				holder.brandText = (TextView) convertView
						.findViewById(R.id.group_carBrand);
				holder.arrowImage = (ImageView) convertView
						.findViewById(R.id.group_arrow);
				holder.logoImage = (ImageView) convertView
						.findViewById(R.id.group_carLogo);
				holder.categoryText = (TextView) convertView
						.findViewById(R.id.tv_catagory);
				convertView.setTag(holder);
			} else {
				holder = (BrandGroupHolder) convertView.getTag();
			}
			;
			final CarBrand brand = brands.get(groupPosition);
			// The category header shows only on the first group whose preName starts with this
			// group's first character. The section is that character, and getPositionForSection
			// finds its first group. With preName initials A, B, B, headers show on groups 0 and 1
			// but not on group 2.
			int section = getSectionForPosition(groupPosition);
			int sPosition = getPositionForSection(section);
			if (groupPosition == sPosition) {
				holder.categoryText.setVisibility(View.VISIBLE);
				holder.categoryText.setText(brand
						.preName);
			} else {
				holder.categoryText.setVisibility(View.GONE);
			}

			// 获取图片
			Logger.debug("CarTypeSelectedActivity", brand.getShowLogoPath());
			// The logo is loaded from its path on a background task each time the group view is
			// bound. It is set only when a bitmap comes back and the view still shows this brand,
			// so a failed load leaves the view blank.
			holder.logoImage.setTag(brand);
			holder.logoImage.setImageBitmap(null);
			TaskExecutor.execute(new AsyncTask<Object, Object, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Object... params) {
					return ImageUtils.loadBitmap(brand.getShowLogoPath());
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					if(bitmap != null && holder.logoImage.getTag() == brand){
						holder.logoImage.setImageBitmap(bitmap);
					}
				}
			});
			holder.brandText.setText(brand.name);
			if (isExpanded) {
				holder.arrowImage.setImageResource(R.drawable.icon_arrow_up);
			} else {
				holder.arrowImage.setImageResource(R.drawable.icon_arrow_down);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			SeriesItemHolder holder;
			if (convertView == null) {
				holder = new SeriesItemHolder();
				convertView = View.inflate(context,
						R.layout.item_cartype_expandlist, null);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.child_name);
				convertView.setTag(holder);
			} else {
				holder = (SeriesItemHolder) convertView.getTag();
			}
			CarBrand brand = brands.get(groupPosition);
			CarSeries series = carReportManager.getSeriesOfBrand(brand).get(
					childPosition);

			holder.nameText.setText(series.name);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Scans from the top, so the first brand whose uppercased preName initial equals the
			// section character wins, and -1 is returned when none match. Every preName must be
			// non-empty, or charAt(0) throws.
			for (int i = 0; i < getGroupCount(); i++) {
				String sortStr = brands.get(i).preName;
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == sectionIndex) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// The section is the upper-cased first character of preName as an int, as in
			// getPositionForSection; for example, 'b' gives 66.
			return brands.get(position).preName.toUpperCase().charAt(0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void finish() {
		// A result is set only when a series was picked; otherwise the caller gets the default
		// cancelled result.
		if(selectedSeries != null){
			Intent intent = new Intent();
			intent.putExtra("extra_car_series", (Parcelable) selectedSeries);
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

}
