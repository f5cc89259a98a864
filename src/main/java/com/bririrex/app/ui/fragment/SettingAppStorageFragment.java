/*
 * Storage settings screen: the user sets a reserved-space threshold in megabytes and sees a pie
 * chart of image cache, video, other-app and free bytes. onStart posts refreshStorageStats, whose
 * AsyncTask gathers counts and sizes in the background. On the main thread it then runs
 * refreshChart to refill the shared chartSeries and chartRenderer, and creates or repaints the
 * chart and prompt texts. The save menu item runs saveDoorsill, which checks the input (at least
 * 50), caps it at the device total in MB, persists the config and refreshes. The chart click
 * listener highlights the tapped slice and the matching warning layout by index.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.album.provider.VImageDao;
import com.bririrex.app.sdk.bz.album.provider.VVideoDao;
import com.bririrex.app.sdk.bz.d.manager.VConfigManager;
import com.bririrex.app.sdk.bz.device2.CacheStorageInfo;
import com.bririrex.app.sdk.bz.device2.StoreStat;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.AlbumThumbActivity;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.SizeNumberFormat;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class SettingAppStorageFragment extends AbsFragment implements
        View.OnClickListener {
    private StoreManager                storageManager;
    private TextView localSdSizeText;
    private TextView overDoorsillHintText;
    private EditText storageNeedEditText;
    private TextWatcher sizeWatcher;
    private ImageView picCleanButton;
    private ImageView videoCleanButton;
    private GraphicalView chartView;
    private ViewGroup chartContainer;
    private TextView picPromptText;
    private TextView videoPromptText;
    private TextView resPathText;
    /**
     * Written inside doInBackground and read in onPostExecute, which runs only after the
     * background step has finished.
     */
    private StoreStat storageCounts;
    private CacheStorageInfo storageInfo;
    private boolean overDoorsill;
    private VConfigManager storageSettings;
    /**
     * These are created once per fragment and reused: refreshChart clears and refills both on
     * every refresh. Series item i is drawn with renderer i.
     */
    private CategorySeries chartSeries      = new CategorySeries("");
    private DefaultRenderer chartRenderer           = new DefaultRenderer();
    private View sizeWarnLayout;
    private ImageView overDoorsillAlarm;
    private View waitProgress;

    /**
     * The order is image, video, general warning, matching chart slice indices 0 to 2. The free
     * slice at index 3 has no entry here, so clicking it clears every background.
     */
    private List<View> warnLayouts = new ArrayList<View>(3);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(
                R.layout.setting_fragment_app_storage_layout, null);
        waitProgress = v.findViewById(R.id.wait_progress);
        storageSettings = SdkCore.getInstance().dataMgr;
        storageManager = SdkCore.getInstance().phoneMgr.storeManager;
        storageInfo = new CacheStorageInfo();
        storageNeedEditText = (EditText) v
                .findViewById(R.id.storage_need_et);
        overDoorsillHintText = (TextView) v.findViewById(R.id.doorsill_hint);
        overDoorsillAlarm = (ImageView) v.findViewById(R.id.doorsill_alarm);
        localSdSizeText = (TextView) v.findViewById(R.id.local_sd_size);
        sizeWarnLayout = v.findViewById(R.id.size_warn_promp_rl);
        // The list lives as long as the fragment while onCreateView can run again for a new view,
        // so it is cleared to drop views from the previous layout before adding three fresh ones.
        warnLayouts.clear();
        warnLayouts.add(v.findViewById(R.id.pic_ly));
        warnLayouts.add(v.findViewById(R.id.video_ly));
        warnLayouts.add(v.findViewById(R.id.gwarn_ly));
        picPromptText = (TextView) v.findViewById(R.id.pic_promp);
        videoPromptText = (TextView) v.findViewById(R.id.video_promp);
        picCleanButton = (ImageView) v.findViewById(R.id.pic_clean);
        videoCleanButton = (ImageView) v.findViewById(R.id.video_clean);
        picCleanButton.setOnClickListener(this);
        videoCleanButton.setOnClickListener(this);
        chartContainer = (RelativeLayout) v.findViewById(R.id.local_store_chart);
        // A new view needs a new chart, so the next onPostExecute creates one and adds it to this
        // container instead of repainting an old one.
        chartView = null;
        resPathText = (TextView) v.findViewById(R.id.res_path_text);
        resPathText.setText(StoreManager.rootDir);
        chartRenderer.setStartAngle(270f);
        chartRenderer.setDisplayValues(true);
        chartRenderer.setShowLegend(false);
        chartRenderer.setZoomEnabled(false);
        chartRenderer.setPanEnabled(false);

        // The saved threshold is shown before bindSizeWatcher attaches the watcher, so this
        // initial setText does not trigger the clamp logic.
        storageNeedEditText.setText(String.valueOf(storageSettings.config.appStorageSize));
        if (storageInfo.isOverDoorsill(storageSettings.config.appStorageSize)) {
            overDoorsillHintText.setText(getLocalizedString(R.string.storage_msg_arrive_doorsill_hint));
            overDoorsillHintText.setVisibility(View.VISIBLE);
            overDoorsillAlarm.setVisibility(View.VISIBLE);
        }else {
            // When the threshold is not exceeded, the hint and alarm are hidden only for the Gazer
            // build; otherwise they keep the visibility set in the layout.
            if (GlobalConfig.isGazer()) {
                overDoorsillHintText.setVisibility(View.GONE);
                overDoorsillAlarm.setVisibility(View.GONE);
            }
        }
        localSdSizeText.setText(String.valueOf(FileUtils.formatSize(storageInfo
                .getTotalBytes())));
        bindSizeWatcher();
        return v;
    }

    private void repaintChart() {
        chartView.repaint();
    }

    private void refreshStorageStats() {
        TaskExecutor.execute(new AsyncTask<Object, Void, Void>() {

            @Override
            protected void onPreExecute() {
                waitProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Object... params) {
                storageInfo.isSupported();
                VVideoDao vedao = SdkCore.getInstance().mediaCacheManager.videoDao;
                VImageDao idao = SdkCore.getInstance().mediaCacheManager.imageDao;
                // Only the stats lookup and updateStorageState run off the main thread; every view
                // change waits for onPostExecute.
                storageCounts = phoneManager.storeManager.getStoreStat(vedao, idao);
                storageManager.updateStorageState();
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // If the fragment is no longer visible when the task ends, no view is touched and
                // the progress indicator keeps whatever visibility it has.
                if (isVisible()) {
                    // refreshChart runs while chartView is still null on the first pass, so label
                    // colours and text size are set before getPieChartView builds the chart from
                    // chartRenderer.
                    refreshChart();
                    if (chartView == null) {
                        chartView = ChartFactory.getPieChartView(
                                getActivity(), chartSeries, chartRenderer);
                        chartRenderer.setClickEnabled(true);
                        ViewGroup.LayoutParams chartLy = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        chartContainer.addView(chartView, chartLy);
                    } else {
                        repaintChart();
                    }
                    chartView.setOnClickListener(chartClickListener);
                    // The format placeholders take the image count and then the cache directory
                    // size; the video prompt below follows the same pattern with record-directory
                    // values.
                    picPromptText.setText(MessageFormat.format(
                            getLocalizedString(R.string.storage_lable_pic_promp),
                            storageCounts.imageCount,
                            storageInfo.cacheDirSize));
                    // The clean button is only offered when there is something to delete: a count
                    // of 0 hides it.
                    picCleanButton
                            .setVisibility(storageCounts.imageCount == 0 ? RelativeLayout.GONE
                                    : RelativeLayout.VISIBLE);
                    videoPromptText.setText(MessageFormat.format(getLocalizedString(R.string.storage_lable_video_promp),
                            storageCounts.videoCount, storageInfo.recordDirSize));
                    videoCleanButton
                            .setVisibility(storageCounts.videoCount == 0 ? RelativeLayout.GONE
                                    : RelativeLayout.VISIBLE);
                    waitProgress.setVisibility(View.GONE);
                }
            }

        });
    }

    private void bindSizeWatcher() {
        sizeWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                try {
                    if (null != storageInfo) {
                        // Total bytes become whole megabytes by integer division. For example,
                        // 32,000,000,000 bytes gives 30517, so typing 40000 is replaced with
                        // 30517. That setText fires this method again, but 30517 is not greater,
                        // so it stops. Empty or non-numeric text throws in parseInt and is
                        // ignored.
                        int afterNumb = (int) (storageInfo.getTotalBytes() / 1024 / 1024);
                        if (Integer.parseInt(storageNeedEditText.getText()
                                .toString()) > afterNumb) {
                            storageNeedEditText
                                    .setText(String.valueOf(afterNumb));
                        }
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        this.storageNeedEditText.addTextChangedListener(sizeWatcher);
    }

    /**
     * Adds four slices in a fixed order (image, video, other apps, free), each followed by its
     * renderer, so the click listener's point index lines up with renderer index and warnLayouts.
     */
    private void refreshChart() {
        // Label colours and size are applied only before the chart exists, because the first chart
        // is built from this renderer right after this call.
        if (this.chartView == null) {
            this.chartRenderer.setTitleLabelsColor(getAppResources()
                    .getColor(R.color.comm_text_color_black));
            this.chartRenderer.setLabelsColor(getAppResources().getColor(
                    R.color.comm_text_color_black));
            this.chartRenderer.setLabelsTextSize(getAppResources()
                    .getDimensionPixelSize(R.dimen.font_chart));
        }
        SimpleSeriesRenderer r;
        SizeNumberFormat numfor = new SizeNumberFormat();
        this.chartSeries.clear();
        this.chartRenderer.removeAllRenderers();
        //计算预留空间
        storageInfo.reservedBytes = storageSettings.config.appStorageSize * 1024 * 1024;
        this.chartSeries.add(getLocalizedString(R.string.storage_lable_pic_lable),
                storageInfo.cacheDirSize);
        r = new SimpleSeriesRenderer();
        r.setChartValuesFormat(numfor);
        r.setColor(getAppResources().getColor(
                R.color.sdcard_storage_block_image));
        this.chartRenderer.addSeriesRenderer(r);

        this.chartSeries.add(getLocalizedString(R.string.storage_lable_video_lable),
                storageInfo.recordDirSize);
        r = new SimpleSeriesRenderer();
        r.setChartValuesFormat(numfor);
        r.setColor(getAppResources().getColor(
                R.color.sdcard_storage_block_video));
        this.chartRenderer.addSeriesRenderer(r);

            this.chartSeries.add(getLocalizedString(R.string.storage_lable_otherapp_lable),
                storageInfo.getOtherAppSize());
            r = new SimpleSeriesRenderer();
            r.setColor(Color.YELLOW);
            r.setDisplayBoundingPoints(true);
            r.setChartValuesFormat(numfor);
            chartRenderer.addSeriesRenderer(r);

        this.chartSeries.add(getLocalizedString(R.string.storage_lable_free_lable),
                storageInfo.getFreeBytes());
        r = new SimpleSeriesRenderer();
        // The free-space slice starts highlighted; a chart click later moves the highlight to
        // whichever slice was tapped.
        r.setHighlighted(true);
        r.setChartValuesFormat(numfor);

        // 如果低于预留空间，将空闲的可用空间，显示红色
        if (storageInfo.isOverDoorsill(storageSettings.config.appStorageSize)) {
            r.setColor(Color.RED);
            sizeWarnLayout.setVisibility(View.VISIBLE);
            overDoorsill = true;
        } else {
            r.setColor(Color.LTGRAY);
            sizeWarnLayout.setVisibility(View.GONE);
            overDoorsill = false;
        }
        updateDoorsillState(storageSettings.config.appStorageSize);

        // Added last so that it pairs with the free-space item at series index 3.
        this.chartRenderer.addSeriesRenderer(r);
    }

    /**
     * 饼图点击事件处理：高亮所选扇区及对应说明
     */
    private View.OnClickListener chartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null selection means the click did not land on a slice, and nothing changes.
            SeriesSelection seriesSelection = chartView
                    .getCurrentSeriesAndPoint();
            if (seriesSelection != null) {
                for (int i = 0; i < chartSeries.getItemCount(); i++) {
                    SimpleSeriesRenderer seriesRenderer = chartRenderer
                            .getSeriesRendererAt(i);
                    // Exactly one renderer, the one at the tapped point index, ends up
                    // highlighted.
                    seriesRenderer.setHighlighted(i == seriesSelection
                            .getPointIndex());
                }
                for (int i = 0; i < warnLayouts.size(); i++) {
                    warnLayouts.get(i).setBackgroundDrawable(
                            i == seriesSelection.getPointIndex() ? getAppResources()
                                    .getDrawable(
                                            R.drawable.setting_sel_storage_frame_solid)
                                    : null);
                }
                repaintChart();
            }
        }
    };


    @Override
    public void onStart() {
        super.onStart();
        // Posting defers the refresh until after onStart returns and the current main-thread
        // message has finished.
        VApplication.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshStorageStats();
            }
        });
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard of the threshold field before the screen loses focus.
        inputMethodManager.hideSoftInputFromWindow(
                storageNeedEditText.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override  
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {    
        inflater.inflate(R.menu.menu_save, menu);  
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        // The save item is always reported as handled, even when validation fails; every other
        // item goes to the superclass.
        switch (item.getItemId()) {
        case R.id.action_save_btn:
            saveDoorsill();
            break;
        default:
            processed = super.onOptionsItemSelected(item);
            return processed;
        }
        return true;
    }

    /**
     * Validates, caps and persists the threshold, then recomputes storage state and refreshes the
     * chart. Long.valueOf cannot throw here because checkStorageInput already parsed the same
     * text. Example: 40000 entered on a device with 30517 MB total is saved as 30517, and the
     * field is rewritten to match.
     */
    protected void saveDoorsill() {
        boolean checked = checkStorageInput();
        if (checked) {
            long newVal = Long.valueOf(storageNeedEditText.getText()
                    .toString());
            if (storageInfo != null) {
                int afterNumb = (int) (storageInfo.getTotalBytes() / 1024 / 1024);
                if (newVal > afterNumb) {
                    newVal = afterNumb;
                    storageNeedEditText.setText(String.valueOf(newVal));
                }
            }
            storageSettings.config.appStorageSize = newVal;
            // The edited config object is written through the dao before storage state is updated,
            // so updateStorageState and the refresh see the new value.
            storageSettings.dao
                    .update(storageSettings.config);
            SdkCore.getInstance().phoneMgr.storeManager.updateStorageState();
            refreshStorageStats();
            inputMethodManager.hideSoftInputFromWindow(
                    storageNeedEditText.getWindowToken(), 0);
            ToastUtil.showShortRes(R.string.comm_msg_save_success);
        }
    }

    /**
     * Returns true only for a parsable value of 50 or more. Empty text shows the under-size hint
     * through updateDoorsillState(0). Unparsable text returns false without changing the hint. A
     * value such as 30, or a negative one, shows the under-size hint mentioning 50.
     */
    private boolean checkStorageInput() {
        String doorsillText = storageNeedEditText.getText().toString();
        boolean checked = false;
        if (!StringUtils.isEmpty(doorsillText)) {
            long doorsillSize;
            try {
                doorsillSize = Long.valueOf(doorsillText);
            } catch (NumberFormatException e) {
                return false;
            }
            if (doorsillSize < 50) {
                checked = false;
                updateDoorsillState(doorsillSize);
            } else {
                checked = true;
            }
        } else {
            checked = false;
            updateDoorsillState(0);
        }
        return checked;
    }

    /**
     * 更新界面状态
     * @param doorsillSize
     */
    private void updateDoorsillState(long doorsillSize) {
        // 检测当前预留空间大小，更新提示状态
        if (doorsillSize < 50) { // 小于50M
            // Under 50 MB always shows the hint and alarm, whatever the build, with 50 filled into
            // the message.
            overDoorsillHintText.setText(String.format(
                    getLocalizedString(R.string.storage_exp_doorsill_undersize_error), 50));
            overDoorsillHintText.setVisibility(View.VISIBLE);
            overDoorsillAlarm.setVisibility(View.VISIBLE);
        }else if (!storageInfo.isOverDoorsill(doorsillSize)) { // 未超出实际可用空间的预留空间
            // A valid threshold that is not exceeded shows the explanation text and hides the
            // alarm; the Gazer build also hides the hint.
            overDoorsillHintText.setText(getLocalizedString(R.string.storage_exp_doorsill_explain));
            overDoorsillAlarm.setVisibility(View.GONE);
            if (GlobalConfig.isGazer()) {
                overDoorsillHintText.setVisibility(View.GONE);
            }
        }else {
            // 超过实际可用空间，提示重新设预留空间
            overDoorsillHintText.setText(getLocalizedString(R.string.storage_exp_edit_doorsill_error));
            // An exceeded threshold shows the alarm. The hint text is forced visible only for the
            // Gazer build; other builds keep its current visibility.
            overDoorsillAlarm.setVisibility(View.VISIBLE);
            if (GlobalConfig.isGazer()) {
                overDoorsillHintText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public String getTitle() {
        return getLocalizedString(R.string.setting_title_app_storage);
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.pic_clean:
                i = new Intent(getActivity(), AlbumThumbActivity.class);
                // Both buttons open the album in delete mode; the type extra is 0 for images and 1
                // for videos.
                i.putExtra("key_delete_mode_id", true);
                i.putExtra("key_delete_mode_type", 0);
                startActivity(i);
                break;
            case R.id.video_clean:
                i = new Intent(getActivity(), AlbumThumbActivity.class);
                i.putExtra("key_delete_mode_id", true);
                i.putExtra("key_delete_mode_type", 1);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void setInitialSavedState(Fragment.SavedState state) {
        super.setInitialSavedState(state);
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the watcher and the chart click listener so neither keeps running against this
        // fragment after it is destroyed.
        if (storageNeedEditText != null && sizeWatcher != null) {
            storageNeedEditText.removeTextChangedListener(sizeWatcher);
            storageNeedEditText = null;
            sizeWatcher = null;
        }
        if (chartView != null) {
            chartView.setOnClickListener(null);
        }
    }

}
