/*
 * Presents a bottom dialog for picking a plate prefix from a grid of provinces, read line by line
 * from a bundled asset, and a grid of 24 city letters. The chosen pair is shown in a label and
 * pushed to an optional Converter callback. The two PlateGridAdapter instances share state through
 * the outer handler: provinceSelected, selectedCommonCar and trafficArea. A province tap takes
 * effect only when trafficArea lists cities for that province. Drawing its selected cell sets
 * selectedCommonCar, and the redrawn city grid then selects that province's first listed city or
 * falls back to province index 1. City cells can be picked only when selectedCommonCar lists them.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.usermgr.model.traffic.TrafficSupportArea;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.widget.dialog.BottomDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationPlateNumberHandler extends AbsHandlerView {
	private View             contentView;
	public TextView         selectTextView;
    private GridView		shortNameGrid;
    private GridView		cityLetterGrid;

    
	private  BottomDialog    plateDialog;
	private int itemSize;//车牌字母数字等 item 宽
	int columnCount = 8;//8列
	//车号省份城市等
	public boolean provinceSelected = false;
	/**
	 * Runs after super(activity) returns and before the constructor body, so it relies on the
	 * inherited context already being set. The body uses this list for the row count and for the
	 * letters of item 0.
	 */
	public ArrayList<PlateNumberItem> plateNumbers = getPlateNumberList();
	public PlateGridAdapter nameAdapter;
	public PlateGridAdapter cityAdapter;
	private TrafficSupportArea.CommonCarBean selectedCommonCar;
	private Converter         selectTextCallback;
	/**
	 * Set from outside. While it is null, no province is selectable and selectedCommonCar is never
	 * set.
	 */
	public TrafficSupportArea trafficArea;
	
	public LocationPlateNumberHandler(Activity activity) {
		super(activity);
		DisplayMetrics metric;
		int horSize,verSize;
		
		contentView = View.inflate(activity, R.layout.onroad_report_plate_nmber, null);
		shortNameGrid = (GridView) contentView.findViewById(R.id.short_name_gridview);
		cityLetterGrid = (GridView) contentView.findViewById(R.id.city_letter_gridview);
		selectTextView = (TextView) contentView.findViewById(R.id.select_text);
		//调整车牌布局比例
		metric = DisplayUtils.getDisplayMetrics(activity);
		horSize = activity.getResources().getDimensionPixelSize(R.dimen.report_gridview_hor_size);
		verSize = activity.getResources().getDimensionPixelSize(R.dimen.report_gridview_ver_size);
		//横竖两个维度使用最小值
		itemSize = (Math.min(metric.widthPixels, metric.heightPixels)-horSize*2-horSize*(columnCount+1))/columnCount;
		
		// Rows are the ceiling of the province count over 8, so 31 provinces give 31/8+1 = 4 rows
		// and 32 give exactly 4. The height then adds one verSize between each pair of rows.
		int row = plateNumbers.size()/columnCount+1;
		if(plateNumbers.size()%columnCount==0){
			row = plateNumbers.size()/columnCount;
		}
		LinearLayout.LayoutParams lp =  (LinearLayout.LayoutParams) shortNameGrid.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		lp.height = itemSize*row+(row-1)*verSize;
		shortNameGrid.setLayoutParams(lp);
		
		// The letter grid always holds the 24 letters of PlateNumberItem, so it needs exactly 3
		// rows.
		row = 24/columnCount;
		lp =  (LinearLayout.LayoutParams)cityLetterGrid.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		lp.height = itemSize*row+(row-1)*verSize;
		cityLetterGrid.setLayoutParams(lp);
		
		plateDialog = new BottomDialog(activity, contentView);
		plateDialog.setOutsideCancelable(true);
		plateDialog.setAlignBottom(true);

		nameAdapter = new PlateGridAdapter(plateNumbers, 0, true);
		// The city grid starts on index 1 while the province grid starts on 0. Its letters come
		// from the first province, so the asset must yield at least one line or get(0) throws.
		cityAdapter = new PlateGridAdapter(plateNumbers.get(0).letters, 1, false);
		
		shortNameGrid.setAdapter(nameAdapter);
		shortNameGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.debug("PlateNumberHandler", "onItemClick position = "+position+", nameAdapter.selectIndex = "+nameAdapter.selectIndex);
				// Re-tapping the selected province does nothing, and a province without listed
				// cities cannot be chosen. Invalidating the city grid makes its getView pick the
				// new province's first city.
				if (nameAdapter.selectIndex != position){
					Logger.debug("PlateNumberHandler", "onItemClick nameAdapter.isProvinceSelector(position) = "+nameAdapter.isProvinceSelector(position));
					if (nameAdapter.isProvinceSelector(position)){
						provinceSelected = true;
						nameAdapter.selectIndex = position;
						setSelectText(getSelectText());
						cityAdapter.notifyDataSetInvalidated();
						nameAdapter.notifyDataSetInvalidated();
					}
				}
			}
		});
		cityLetterGrid.setAdapter(cityAdapter);
		cityLetterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only letters listed for selectedCommonCar can be picked. Clearing
				// provinceSelected stops the city adapter from redoing its province lookup on
				// later redraws, and only the city grid needs redrawing.
				if (cityAdapter.selectIndex != position) {
					if (cityAdapter.isCitySelectable(position)) {
						provinceSelected = false;
						cityAdapter.selectIndex = position;
						setSelectText(getSelectText());
						cityAdapter.notifyDataSetInvalidated();
					}
				}
			}
		});

		contentView.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LocationPlateNumberHandler.this.dismiss();
			}
		});
	}

	public void show(){
		plateDialog.requestShow();
	}
	
	public boolean isShowing(){
		return plateDialog.isShowing();
	}
	
	public void dismiss(){
		plateDialog.dismiss();
	}
	
	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onCreate(Bundle savedState) {
	}
	
	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
		
	}
	
	/**
	 * 设置车牌号更新回调
	 */
	public void setOnSelectTextChangeCallBack(Converter callback) {
		// Pushes the current text at once, so the caller starts in step with the dialog before any
		// tap.
		selectTextCallback = callback;
		if (selectTextCallback != null) {
			selectTextCallback.convert(getSelectText());
		}
	}
    
    /**
     * Joins the trimmed short name of the selected province with the selected letter. An
     * out-of-range index adds an empty string. With city index 1 and a province whose short name
     * is Q, the result is QB.
     */
    public String getSelectText() {
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append(nameAdapter.getItemText(nameAdapter.selectIndex).trim()).append(cityAdapter.getItemText(cityAdapter.selectIndex).trim());
    	return stringBuilder.toString();
    }
	
	public void setSelectText(String content) {
		selectTextView.setText(content);
		if (selectTextCallback != null) {
			selectTextCallback.convert(content);
		}
	}
	
	/** 车牌省份 */
	public class PlateNumberItem {
		public String   name;
		public String   shortName;
		ArrayList<String> letters = new ArrayList<String>();
		PlateNumberItem(String input) {
			try {
				JSONObject json = new JSONObject(input);
				name = json.optString("name");
				shortName = json.optString("short");
				json.optJSONArray("letters");
				String[] letter = {"A","B","C","D","E","F","G","H","J","K","L","M","N","P","Q","R","S","T","U","V","W","X","Y","Z"};
				for (int i = 0; i < letter.length; i++) {
					letters.add(letter[i]);
				}
			} catch (JSONException e) {
			}
		}
		
		@Override
		public String toString() {
			return shortName;
		}
	}
	
	/**
	 * Builds one PlateNumberItem per line, in file order, which fixes each province's grid
	 * position. On an IOException it logs the error and returns the items read so far.
	 */
	private ArrayList<PlateNumberItem> getPlateNumberList() {
		BufferedReader reader = null;
		ArrayList<PlateNumberItem> plateNumbers = new ArrayList<LocationPlateNumberHandler.PlateNumberItem>();
		try {
			reader = new BufferedReader(
					new InputStreamReader(context.getAssets().open("china_plate_number")));
			String temp = null;  
			while((temp = reader.readLine()) != null) {  
				plateNumbers.add(new PlateNumberItem(temp));
			}
		} catch (IOException e) {
			Logger.error("PlateNumberHandler", e);
		} finally {
			IoUtils.closeQuietly(reader);
		}
		return plateNumbers;
	}
	
	public class PlateGridAdapter extends BaseAdapter {
		
		/**
		 * Index of the highlighted cell. The outer click listeners and the city getView write it
		 * directly.
		 */
		public int selectIndex;
		public List   items;
		HashSet<ViewHolder> holders = new HashSet<LocationPlateNumberHandler.PlateGridAdapter.ViewHolder>();
		/**
		 * Chooses province or city behaviour. The province branches cast items to a list of
		 * PlateNumberItem.
		 */
		private boolean isProvince = false;
		
		public PlateGridAdapter(List items, int selectIndex, boolean isProvince) {
			super();
			this.items = items;
			this.selectIndex = selectIndex;
			this.isProvince = isProvince;
		}

		@Override
		public int getCount() {
			return items==null?0:items.size();
		}
		
		public String getItemText(int position){
			if(items != null && position >= 0 && items.size() > position){
				return  items.get(position).toString();
			}
			return "";
		}

		@Override
		public Object getItem(int position) {
			return getItemText(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder{
			View itemView;
			TextView letterText;
			int position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				holder.itemView = View.inflate(context, R.layout.onroad_griditem_car_letter, null);
				holder.letterText = (TextView) holder.itemView.findViewById(R.id.letter_text);
				convertView = holder.itemView;
				convertView.setTag(holder);
				holders.add(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}		
			// Views are recycled through the tag holder, so the position, colours, text and
			// listener below are reset on every call.
			holder.position = position;

			// Runs for each city cell drawn while a province change is pending. It selects the
			// index of the province's first listed city, or, if none matches, moves the province
			// grid to index 1 and redraws both grids.
			if (!isProvince && provinceSelected) {
				for (int i = 0; i < items.size(); i++) {
					if (null != selectedCommonCar && selectedCommonCar.getCitys().size() > 0 && selectedCommonCar.getCitys().get(0).equals(items.get(i))) {
						selectIndex = i;
						setSelectText(getSelectText());
						break;
					} else {
						// Falls back to index 1 once; with index 1 already selected nothing is
						// invalidated, so the grids stop redrawing each other.
						if (i == items.size() - 1 && nameAdapter.selectIndex != 1) {
							provinceSelected = true;
							nameAdapter.selectIndex = 1;
							setSelectText(getSelectText());
							cityAdapter.notifyDataSetInvalidated();
							nameAdapter.notifyDataSetInvalidated();
						}
					}
				}
			}

			if (position == selectIndex) {
				holder.letterText.setTextColor(context.getResources().getColor(R.color.comm_text_color_white));
				holder.letterText.setBackgroundResource(R.drawable.bg_shape_plate_number_theme);
				// Drawing the selected province cell is what sets selectedCommonCar, so city
				// selectability depends on the province grid having drawn first: the layout puts
				// it above the letters.
				if (isProvince && trafficArea != null) {
					List<TrafficSupportArea.CommonCarBean> commonCars = trafficArea.getCommonCar();
					// If several beans share the prefix, the last match becomes selectedCommonCar.
					for (TrafficSupportArea.CommonCarBean bean : commonCars) {
						if (isProvince) {
							if (((ArrayList<PlateNumberItem>) items).get(position).shortName.equals(bean.getPrefix())) {
								selectedCommonCar = bean;
							}
						}
					}
				}
			} else {
				// Unselected cells are black on white when selectable and white on gray otherwise.
				// Provinces are checked with isProvinceSelector and letters with isCitySelectable.
				if (isProvince) {
					if (isProvinceSelector(position)) {
						holder.letterText.setTextColor(context.getResources().getColor(R.color.black_full));
						holder.letterText.setBackgroundResource(R.drawable.bg_shape_plate_number_white);
					} else {
						holder.letterText.setTextColor(context.getResources().getColor(R.color.comm_text_color_white));
						holder.letterText.setBackgroundResource(R.drawable.bg_shape_plate_number_gray);
					}
				} else {
					if (isCitySelectable(position)) {
						holder.letterText.setTextColor(context.getResources().getColor(R.color.black_full));
						holder.letterText.setBackgroundResource(R.drawable.bg_shape_plate_number_white);
					} else {
						holder.letterText.setTextColor(context.getResources().getColor(R.color.comm_text_color_white));
						holder.letterText.setBackgroundResource(R.drawable.bg_shape_plate_number_gray);
					}
				}
			}

			holder.letterText.setText(getItemText(position));
			// The text view takes the tap itself. It passes the tap to the grid's
			// performItemClick, so the same selection checks run as for an item click.
			holder.letterText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isProvince) {
						shortNameGrid.performItemClick(null, position, getItemId(position));
					} else {
						cityLetterGrid.performItemClick(null, position, getItemId(position));
					}
				}
			});
			
			return convertView;
		}
		
		/**
		 * True only when trafficArea lists a common car whose prefix equals this province's short
		 * name and which has at least one city. Valid only on the province adapter, whose items
		 * are PlateNumberItem.
		 */
		public boolean isProvinceSelector(int position) {
			if (trafficArea != null) {
				for (TrafficSupportArea.CommonCarBean commonCarBean : trafficArea.getCommonCar()) {
					if (((ArrayList<PlateNumberItem>) items).get(position).shortName.equals(commonCarBean.getPrefix())) {
						if (commonCarBean.getCitys().size() > 0) {
							return true;
						}
					}
				}
			}
			return false;
		}
		
		/**
		 * Checks the letter at this position in the city adapter's items, whichever adapter it is
		 * called on, against the cities of selectedCommonCar. Returns false until a province cell
		 * has been drawn as selected.
		 */
		public boolean isCitySelectable(int position) {
			if (selectedCommonCar != null) {
				for (String city : selectedCommonCar.getCitys()) {
					if (city.equals(cityAdapter.items.get(position))) {
						return true;
					}
				}
			}
			return false;
		}
		
	}
}
