/*
 * Shows a bottom dialog in which the user picks a plate prefix from two grids: one grid of short
 * names read from the "china_plate_number" asset, and one grid of letters. Field initialization
 * fills the short-name list first. The constructor then sizes both grids from the screen's smaller
 * side and wires one LetterAdapter to each grid. A click in either grid moves that adapter's
 * selection, and the combined text (selected short name plus selected letter) goes to the
 * on-screen label and to any registered Converter.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlateNumberHandler extends AbsHandlerView {

  /**
   * Sets the cell width and both grid heights, so changing it re-flows the whole dialog.
   */
  int columnCount = 8;
  // 车牌号列表
  ArrayList<PlateNumber> plateNumbers = getPlateNumberList();
  private View rootView;
  private GridView shortNameGrid, cityLetterGrid;
  private BottomDialog dialog;

  private LetterAdapter shortNameAdapter;
  private LetterAdapter letterAdapter;

  private TextView selectTextView;
  /**
   * Height in pixels of every grid cell; computed once in the constructor and applied by
   * LetterAdapter.getView.
   */
  private int cellSize;
  /**
   * Receives every new selection text; may be null, and each use checks for that.
   */
  private Converter selectTextCallback;

  /**
   * Field initializers such as plateNumbers run after super(activity) returns and before this
   * body, so the list is already loaded when the grid sizing below reads its size.
   */
  public PlateNumberHandler(Activity activity) {
    super(activity);
    // 必须先加载view对象
    rootView = View.inflate(activity, R.layout.onroad_report_plate_nmber, null);
    shortNameGrid = (GridView) rootView.findViewById(R.id.short_name_gridview);
    cityLetterGrid = (GridView) rootView.findViewById(R.id.city_letter_gridview);
    selectTextView = (TextView) rootView.findViewById(R.id.select_text);
    rootView.findViewById(R.id.tv_gray_not_support_query).setVisibility(View.GONE);

    // 设置gridview的宽高
    DisplayMetrics dm = DisplayUtils.getDisplayMetrics(activity);
    int widthMargin = activity.getResources().getDimensionPixelSize(R.dimen.report_gridview_hor_size);
    int heightMargin = activity.getResources().getDimensionPixelSize(R.dimen.report_gridview_ver_size);
    // The width left after two outer margins and one margin per gap (columnCount + 1) is split
    // evenly. For example, a 1080 px side with a 10 px margin gives (1080 - 20 - 90) / 8 = 121 px,
    // with integer division dropping the remainder.
    cellSize = (Math.min(dm.widthPixels, dm.heightPixels) - widthMargin * 2 - widthMargin * (columnCount + 1)) / columnCount;
    // Rounds the row count up: 34 entries give 34 / 8 + 1 = 5 rows, while 32 entries hit the
    // exact-multiple branch and give 4.
    int rowCount = plateNumbers.size() / columnCount + 1;
    if (plateNumbers.size() % columnCount == 0)
      rowCount = plateNumbers.size() / columnCount;
    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) shortNameGrid.getLayoutParams();
    llp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    // Fixed height so the grid shows every row without scrolling: rows times cell size plus one
    // vertical margin between each pair of rows.
    llp.height = rowCount * cellSize + (rowCount - 1) * heightMargin;
    shortNameGrid.setLayoutParams(llp);

    // The letter grid always holds the 24 letters built in PlateNumber, so 24 / 8 = 3 rows.
    rowCount = 24 / columnCount;
    llp = (LinearLayout.LayoutParams) cityLetterGrid.getLayoutParams();
    llp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    llp.height = rowCount * cellSize + (rowCount - 1) * heightMargin;
    cityLetterGrid.setLayoutParams(llp);

    dialog = new BottomDialog(activity, rootView);
    dialog.setDimBackground(true);
    dialog.setAlphaEnabled(true);

    // Both grids start with index 0 selected, so the initial text is the first short name plus
    // "A".
    shortNameAdapter = new LetterAdapter(plateNumbers, 0);
    // Requires the asset to yield at least one line; every entry carries the same letter list, so
    // the first entry's list serves for all.
    letterAdapter = new LetterAdapter(plateNumbers.get(0).letters, 1);
    shortNameGrid.setAdapter(shortNameAdapter);
    cityLetterGrid.setAdapter(letterAdapter);
    rootView.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismissDialog();
      }
    });
  }

  public void showDialog() {
    dialog.requestShow();
  }

  public boolean isDialogShowing() {
    return dialog.isShowing();
  }

  public void dismissDialog() {
    dialog.dismiss();
  }

  @Override
  public void getView2() {

  }

  @Override
  public void onDestroy() {

  }

  /**
   * Pushes the current selection at once, so the caller starts in sync before any click.
   */
  public void setOnSelectTextChangeCallBack(Converter callback) {
    selectTextCallback = callback;
    if (selectTextCallback != null) {
      selectTextCallback.convert(getSelectText());
    }
  }

  /**
   * The short-name adapter holds PlateNumber objects, whose toString gives shortName, and the
   * letter adapter holds plain Strings; an out-of-range index yields "" for that part.
   */
  public String getSelectText() {
    return shortNameAdapter.getLetter(shortNameAdapter.selectedIndex) + letterAdapter.getLetter(letterAdapter.selectedIndex);
  }

  /**
   * Shows text in the dialog's label and forwards it to the callback when one is set.
   */
  public void displaySelectText(String text) {
    selectTextView.setText(text);
    if (selectTextCallback != null) {
      selectTextCallback.convert(text);
    }
  }

  class PlateNumber {
    String name, shortName;
    ArrayList<String> letters = new ArrayList<String>();

    /**
     * Parses one JSON line. If parsing fails, the exception is swallowed and the entry keeps null
     * names and an empty letter list.
     */
    PlateNumber(String itemJson) {
      super();
      try {
        JSONObject jObj = new JSONObject(itemJson);
        name = jObj.optString("name");
        shortName = jObj.optString("short");
        jObj.optJSONArray("letters");
        String[] letterArray = {"A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
            "Y", "Z",};
        for (int i = 0; i < letterArray.length; i++) {
          letters.add(letterArray[i]);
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
   * Serves a raw List whose items are shown through toString, which lets the same adapter type
   * back both grids.
   */
  public class LetterAdapter extends BaseAdapter implements View.OnClickListener {
    List plateNumbers;
    /**
     * Position of the highlighted cell; getSelectText reads it, so it must stay within the list
     * for a non-empty result.
     */
    int selectedIndex;
    HashSet<LetterViewHolder> viewHolders = new HashSet<LetterViewHolder>();

    public LetterAdapter(List plateNumbers, int selectedIndex) {
      super();
      this.plateNumbers = plateNumbers;
      this.selectedIndex = selectedIndex;
    }

    /**
     * Only a change of selection updates the label and callback and re-binds the cells; tapping
     * the current cell does nothing.
     */
    @Override
    public void onClick(View v) {
      LetterViewHolder holder = (LetterViewHolder) v.getTag();
      int position = holder.letterIndex;
      if (selectedIndex != position) {
        selectedIndex = position;
        displaySelectText(getSelectText());
        notifyDataSetChanged();
      }
    }

    @Override
    public int getCount() {
      return null == plateNumbers ? 0 : plateNumbers.size();
    }

    @Override
    public Object getItem(int i) {
      return getLetter(i);
    }

    public String getLetter(int i) {
      return (null != plateNumbers && i >= 0 && plateNumbers.size() > i ? plateNumbers.get(i).toString() : "");
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    /**
     * Cells are recycled, so each bind resets the height, the stored index and the highlight
     * rather than relying on what the recycled view last showed.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
      View view = convertView;
      LetterViewHolder holder = null;
      if (view == null) {
        holder = new LetterViewHolder();
        holder.rootView = View.inflate(context, R.layout.onroad_griditem_car_letter, null);
        holder.letterText = (TextView) holder.rootView.findViewById(R.id.letter_text);
        view = holder.rootView;
        view.setTag(holder);
        view.setOnClickListener(this);
        viewHolders.add(holder);
      } else {
        holder = (LetterViewHolder) view.getTag();
      }

      AbsListView.LayoutParams lp;
      // A fresh inflated view has no layout params yet, so new AbsListView params are made; a
      // recycled one just gets its height updated.
      if (holder.rootView.getLayoutParams() != null) {
        lp = (AbsListView.LayoutParams) holder.rootView.getLayoutParams();
        lp.height = cellSize;
        holder.rootView.setLayoutParams(lp);
      } else {
        lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, cellSize);
        holder.rootView.setLayoutParams(lp);
      }
      // The click handler reads this index from the view tag, so it must be refreshed on every
      // bind.
      holder.letterIndex = i;
      if (i == selectedIndex) {
        holder.letterText.setTextColor(context.getResources().getColor(R.color.comm_text_color_white));
        holder.letterText.setBackgroundResource(R.drawable.onroad_griditem_car_letter_pre);
      } else {
        holder.letterText.setBackgroundResource(R.drawable.onroad_griditem_car_letter_nor);
        holder.letterText.setTextColor(context.getResources().getColor(R.color.comm_text_color_theme));
      }
      holder.letterText.setText(getLetter(i));
      return view;
    }

    class LetterViewHolder {
      View rootView;
      TextView letterText;
      int letterIndex;
    }
  }

  /**
   * 读取车牌号列表
   */
  private ArrayList<PlateNumber> getPlateNumberList() {
    ArrayList<PlateNumber> numberList = new ArrayList<PlateNumber>();
    BufferedReader reader = null;
    try {
      // Each line of the asset is one JSON object and becomes one PlateNumber, in file order.
      reader = new BufferedReader(new InputStreamReader(context.getAssets().open("china_plate_number")));
      String itemJson;
      while (null != (itemJson = reader.readLine())) {
        numberList.add(new PlateNumber(itemJson));
      }
    } catch (IOException e) {
      // On a read error the entries read so far are kept and returned; the reader is closed in
      // every case.
      Logger.error("PlateNumberHandler", e);
    } finally {
      IoUtils.closeQuietly(reader);
    }
    return numberList;
  }

  @Override
  public void onCreate(Bundle savedInstState) {

  }

  @Override
  public void onStop() {

  }
}
