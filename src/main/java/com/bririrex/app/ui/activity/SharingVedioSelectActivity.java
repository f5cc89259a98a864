/*
 * Lets the user pick downloaded videos from a three-column grid and hands the chosen file paths
 * back to the caller, or on to a crop screen. onCreate fills the fields, reads the preset
 * selection from the intent extras, builds the grid and a custom action bar, then starts a loader
 * whose cursor the grid adapter binds. Each cell fetches its duration and cover on a background
 * task, caching durations by path. Selection state lives in one shared list of paths that the tap
 * handler, the counter text and the result and crop intents all read. Files that no longer exist
 * on disk are collected while binding and reported to the video database when the activity is
 * destroyed.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.album.provider.VVideoDao;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.handlerview.ddsport.SportHelper;
import com.bririrex.app.ui.helper.ToastUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 视频分享视频选择Activity
 */
public class SharingVedioSelectActivity extends AbsActionbarActivity
        implements LoaderManager.LoaderCallbacks, View.OnClickListener, MsgListener {
    /**
     * Fixed id under which the video cursor loader is registered, restarted and destroyed.
     */
    private static int loaderId = 102;
    /**
     * Selected file paths in tap order; the order is kept in the result array and in the durations
     * passed to the crop page.
     */
    private List<String>         selectedPaths;
    private TextView             bucketNameText;
    private String               countFormat;
    private GridView             gridView;
    private CursorAdapter        gridAdapter;
    private CursorLoader         cursorLoader;
    /**
     * Decode options prepared once in onDeviceConfirmed: no dithering, 32-bit ARGB pixels.
     */
    private BitmapFactory.Options decodeOptions;
    private DisplayMetrics displayMetrics;
    /**
     * Side length in pixels of each square grid cell, computed once from the screen width.
     */
    public int                   itemSize = 0;
    private ContentResolver      contentResolver;
    private MediaCacheManager fileManager;
    /**
     * Created lazily on the first missing file; bindView adds and removes entries as rows are
     * bound, and onDestroy reports what remains.
     */
    private Set<String> missingPaths;
    private List<LoadRequest>    pendingRequests;
    private Context              context;
    private PopupWindow          popupWindow;
    private ActionBar    actionBar;
    private ItemClickListener    itemClickListener;
    private boolean              loaderStarted = false;
    /**
     * Holder of the currently selected cell, used in single-select mode so a new pick can clear
     * the old check mark.
     */
    private ItemHolder selectedTag;
    /**
     * Read from the intent and forwarded unchanged to the crop page.
     */
    private boolean              videoShare;
    //限制最多选几张
    private int maxSelectNum = 1;
    /**
     * 是否进入中间编辑页面
     */
    private boolean              interEditPage = false;
    /**
     * Not read or written by any method here.
     */
    private int                  selectedPosition = -1;
    private View customActionView;
    /**
     * Maps file path to duration; background tasks fill it and getDurations reads it before
     * probing files again.
     */
    private HashMap<String, Long> durationCache;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // When the inherited screenRotatable flag is false the activity finishes at once and none
        // of the setup below runs.
        super.onCreate(savedInstanceState);
        if (!screenRotatable) {
            finish();
        } else {
            enableGestures(true);
            // The order matters: fields such as context, actionBar and selectedPaths must exist
            // before the layout, the intent extras and the action bar are handled, and the counter
            // text needs bucketNameText from onSetupComplete.
            onDeviceConfirmed();
            checkAppInitialized();
            saveRunningTime();
            onSetupComplete();
            startVerifyPhoneActivity();
            // A null request always takes the full-query branch, so the grid is loaded on every
            // create.
            loadCursor(null);
        }
    }

    private void onDeviceConfirmed() {
        context = this;
        fileManager = SdkCore.getInstance().mediaCacheManager;
        contentResolver = getContentResolver();
        selectedPaths = Collections.synchronizedList(new ArrayList<String>());
        pendingRequests = new ArrayList<LoadRequest>();
        int grid_vertical_spaning = getResources().getDimensionPixelSize
                (R.dimen.album_file_item_vertical_spacing);
        displayMetrics = getResources().getDisplayMetrics();
        // Three columns share the width minus two spacings; for example 1080 px wide with 12 px
        // spacing gives (1080 - 24) / 3 = 352 px per cell.
        itemSize = (displayMetrics.widthPixels - grid_vertical_spaning * 2) / 3;
        countFormat = getString(R.string.share_select_vedio_num);
        actionBar = getSupportActionBar();
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inDither = false;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        durationCache = new HashMap<String, Long>();
    }

    private void saveRunningTime() {
        setContentView(R.layout.sharing_vedio_select_activity_layout);
        // 背景透明
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The up button is hidden because onSetupComplete replaces the action bar content with a
        // custom view.
        actionBar.setDisplayHomeAsUpEnabled(false);

        // 初始化视图组件.
        gridView = (GridView) findViewById(R.id.file_layout_girdView);
        gridView.setNumColumns(3);
        gridView.setEmptyView(findViewById(R.id.tv_empty));
        gridView.setVerticalScrollBarEnabled(false);
        // The adapter starts without a cursor; onLoadFinished swaps the loaded one in.
        gridAdapter = new VideoGridAdapter(context, null, CursorAdapter.FLAG_AUTO_REQUERY);
        gridView.setAdapter(gridAdapter);
        itemClickListener = new ItemClickListener();
        gridView.setOnItemClickListener(itemClickListener);
    }

    private void checkAppInitialized() {
        Bundle bundle = getIntent().getExtras();
        String[] external_select_list = null;
        if (bundle != null) {
            videoShare = bundle.getBoolean("extra_video_share");
            // The preset limit of 1 stays when the extra is absent, which keeps single-select
            // mode.
            maxSelectNum = bundle.getInt("select_max_num", maxSelectNum);
            external_select_list = bundle.getStringArray("external_select_list");
            interEditPage = bundle.getBoolean("select_inter_editpage", false);
        }
        if (external_select_list != null) {
            // Paths handed in by the caller become the initial selection; duplicates and null or
            // empty entries are skipped.
            for (String path : external_select_list) {
                if (!isPathSelected(path)) {
                    addSelectedPath(path);
                }
            }
        }
    }

    private void loadCursor(LoadRequest request) {
        // Only a null request or one with tagPosition -1 rebuilds the loader; any other request
        // does nothing.
        if (request==null||request.tagPosition==-1) {
            // Selects only rows marked fully downloaded and not deleted, newest create_date first.
            cursorLoader = new CursorLoader(this, VVideoDao.CONTENT_URI, projection,
                    "is_down_finish = ? and is_deleted = ?", new String[] {"1", "0"},
                    "create_date desc");
            // restartLoader drops the previous cursor and runs the new query; initLoader would
            // reuse an existing loader under the same id.
            if (loaderStarted) {
                getLoaderManager().restartLoader(loaderId, null, this);
            } else {
                getLoaderManager().initLoader(loaderId, null, this);
            }
        }
    }

    /**
     * Columns read later by name: file_path and _id in bindView, duration in getDurations.
     */
    private String[] projection = new String[] {"_id", "file_path", "create_date", "duration",
            "is_down_finish", "is_deleted"};

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Returns the loader built in loadCursor rather than creating one, so loadCursor must run
        // before the loader manager asks for it.
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {

        // Detaches the cursor so the grid does not read a closed one.
        gridAdapter.swapCursor(null);
    }

    /**
     * 加载完成
     *
     * @see #onCreateLoader(int, Bundle)
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {

        updateCursor(loader, (Cursor) data);
    }

    public void updateCursor(Loader<Cursor> loader, Cursor data) {

        // swapCursor, unlike changeCursor, does not close the previous cursor.
        gridAdapter.swapCursor(data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 菜单选项.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 响应按钮事件.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving through the home button reports a cancel without any result extras.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Per-cell view holder, stored as the tag of both the cell view and its select icon so click
     * handlers can reach it.
     */
    public static class ItemHolder {
        public AsyncTask<Object, Void, VideoFile> loadTask;
        public int     position;
        /**
         * Starts true so the first bind always launches a load task; applyResult sets it false
         * when no cover exists, letting rebinding the same path skip the query.
         */
        public boolean needsReload = true;
        public ImageView coverImage;
        public ImageView selectTagImage;
        public ImageView videoTagImage;
        public TextView  durationText;
        public String    path;
        public boolean isSportVideo;
        public ImageView sportCoverImage;
    }

    /**
     * The only field is tagPosition; loadCursor runs its query only when it is -1 or the request
     * is null.
     */
    private static class LoadRequest {
        int tagPosition;
    }

    private class VideoGridAdapter extends CursorAdapter {
        public VideoGridAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public int getCount() {

            int count = super.getCount();
            return count;
        }

        @Override
        public Object getItem(int position) {

            return super.getItem(position);
        }

        @Override
        public long getItemId(int position) {

            return super.getItemId(position);
        }

        /**
         * Handles view reuse itself: a fresh cell comes from newView, then every cell is resized
         * and bound to its cursor row.
         */
        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {

            View rowView = convertView;
            if (rowView == null) {
                rowView = newView(context, null, parent);
            }
            ItemHolder tag = (ItemHolder) rowView.getTag();
            ViewGroup.LayoutParams layoutParams = tag.coverImage.getLayoutParams();
            // Forces the cover height to itemSize so each cell is square.
            layoutParams.height = itemSize;
            tag.coverImage.setLayoutParams(layoutParams);
            tag.sportCoverImage.getLayoutParams().height = itemSize;
            tag.sportCoverImage.setLayoutParams(layoutParams);

            tag.position = position;
            // Moving the cursor before bindView is required, because bindView reads the current
            // row.
            if (!getCursor().moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            bindView(rowView, context, getCursor());
            return rowView;
        }

        /**
         * Updates the select icon and starts an async load of duration and cover for the row's
         * file, skipping the work when the cell already shows that path.
         */
        @SuppressLint("NewApi") @Override public void bindView(final View view, Context context,
                Cursor cursor) {

            ItemHolder holder = (ItemHolder) view.getTag();
            final String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
            final String fileId = cursor.getString(cursor.getColumnIndex("_id"));

            String name = FileUtils.getFileName(filePath);
            // A file name starting with "f_sport_" shows the extra sport cover overlay.
            holder.sportCoverImage.setVisibility(name.startsWith("f_sport_")?
                    View.VISIBLE:View.GONE);
            if (filePath == null || fileId == null) {
                return;
            }
            File file = new File(filePath);
            // A missing file is recorded and its cell is blanked, with the select icon hidden.
            if (!file.exists()) {
                if (missingPaths==null) {
                    missingPaths = new HashSet<String>();
                }
                missingPaths.add(filePath);
                if (holder.loadTask!=null) {
                    holder.loadTask.cancel(true);
                }
                holder.needsReload = true;
                holder.selectTagImage.setVisibility(View.INVISIBLE);
                holder.coverImage.setImageBitmap(null);
                holder.videoTagImage.setVisibility(View.INVISIBLE);
                holder.durationText.setText("");
            } else {
                // A file that reappears is dropped from the set, so onDestroy reports only paths
                // still missing.
                if (missingPaths!=null && missingPaths.contains(filePath)) {
                    missingPaths.remove(filePath);
                }
                holder.selectTagImage.setVisibility(View.VISIBLE);
                holder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (isPathSelected(filePath)) {
                    holder.selectTagImage.setBackgroundResource(R.drawable.bg_select_tag);
                    // In single-select mode remembering this holder lets the next tap on another
                    // cell clear this check mark.
                    if (maxSelectNum == 1) {
                        selectedTag= holder;
                    }
                } else {
                    holder.selectTagImage.setBackgroundResource(R.drawable.bg_unselect_tag);
                }
                // Same path with needsReload false means the cell already holds its final data and
                // no new task is needed.
                if (filePath.equals(holder.path)&&!holder.needsReload) {
                    return;
                }
                holder.path = filePath;
                // Cells are recycled while scrolling, so a running task for the former path is
                // cancelled before a new one starts.
                if (holder.loadTask!=null) {
                    holder.loadTask.cancel(true);
                }
                holder.loadTask = new AsyncTask<Object, Void, VideoFile>() {
                    long duration;
                    // Holder and path captured at start so the result can be checked against a
                    // cell that was rebound in the meantime.
                    private ItemHolder boundHolder = holder;
                    private String boundPath = holder.path;
                    @Override
                    protected VideoFile doInBackground(Object[] objects) {
                        return loadInBackground(objects);
                    }

                    @Override
                    protected void onPostExecute(VideoFile thumb) {
                        applyResult(thumb);
                    }

                    @Override
                    protected void onPreExecute() {
                        boundHolder.coverImage.setImageBitmap(null);
                        super.onPreExecute();
                    }

                    protected VideoFile loadInBackground(Object... params1) {
                        // The duration is taken from the cache or probed from the file; only
                        // values 0 or above are cached, so a failed probe is retried on the next
                        // bind.
                        Long cached;
                        synchronized (durationCache) {
                            cached = durationCache.get(holder.path);
                        }
                        if (cached != null) {
                            duration = cached;
                        }else{
                            duration = VideoOperateService.getVideoDuration(holder.path);
                            if (duration>=0) {
                                synchronized (durationCache) {
                                    durationCache.put(holder.path,duration);
                                }
                            }
                        }
                        Logger.debug("SharingVedioSelectActivity", "path=" + filePath + ",id=" + fileId+",duration="+duration);
                        VideoFile pair = SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(holder.path);
                        // A sport type of 0 or above marks the video as a sport video, which shows
                        // the video tag icon.
                        int sportFlag = SportHelper.queryDataStatus(holder.path);
                        holder.isSportVideo = sportFlag >= 0;
                        return pair;
                    }
                    protected void applyResult(VideoFile result) {
                        // A negative duration means the probe failed, and the duration text is
                        // left as it was.
                        if (duration>=0) boundHolder.durationText.setText(TimeUtils.formatElapsed(duration));
                        if (result == null || result.getThumbIfExists()==null) {
                            boundHolder.needsReload = false;
                        } else {
                            boundHolder.needsReload = true;
                            // The cover is applied only if the cell still holds the path this task
                            // was started for.
                            if (boundPath.equals(holder.path)) {
                                holder.videoTagImage.setVisibility(holder.isSportVideo?View.VISIBLE:View.INVISIBLE);
                                try {
                                    // Loads the cover file through the image loading chain sized
                                    // itemSize by itemSize into coverImage; any failure is logged
                                    // and the cell keeps a blank cover.
                                    Glide.with(SharingVedioSelectActivity.this.context)
                                            .load(new File(result.getThumbIfExists()))
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .override(itemSize, itemSize)
                                            .dontAnimate()
                                            .into(holder.coverImage);
                                }catch (Exception e){
                                    Logger.error("SharingVedioSelectActivity", e);
                                }

                            }
                        }
                    }

                };
                // Tasks run through TaskExecutor rather than on the UI thread.
                TaskExecutor.execute(holder.loadTask);
}
}

        /**
         * Builds a cell and its ItemHolder; the cursor argument is not used, which lets getView
         * call it with null.
         */
        @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {

            ItemHolder newTag = new ItemHolder();
            View view = View.inflate(SharingVedioSelectActivity.this, R.layout
                    .share_vedio_griditem_layout, null);
            newTag.coverImage = (ImageView) view.findViewById(R.id.file_cover_img);
            newTag.selectTagImage = (ImageView) view.findViewById(R.id.select_tag_img);
            newTag.videoTagImage = (ImageView) view.findViewById(R.id.video_tag_img);
            newTag.durationText = (TextView) view.findViewById(R.id.video_duration_txt);
            newTag.sportCoverImage = (ImageView) view.findViewById(R.id.file_sr_cover);
            // Taps on the select icon go to the activity's onClick, which reads the holder from
            // the icon's tag.
            newTag.selectTagImage.setOnClickListener(SharingVedioSelectActivity.this);
            view.setTag(newTag);
            newTag.selectTagImage.setTag(newTag);
            return view;
        }

    }

    /**
     * Replaces the action bar with a custom view holding the cancel, count and complete controls
     * and routes their clicks to onClick.
     */
    @SuppressLint("InflateParams") @Override public void onSetupComplete() {

        super.onSetupComplete();

        //自定义actionbar视图
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        customActionView= getLayoutInflater().inflate(R.layout.share_vedio_select_custom_layout,null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams( ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(customActionView, params);

        bucketNameText = (TextView) customActionView.findViewById(R.id.bucket_name_text);
        // The count view is hidden here, though its text is still updated on every selection
        // change.
        bucketNameText.setVisibility(View.GONE);
        View selectCompleteText = customActionView.findViewById(R.id.select_complete_text);
        // Only when the resource manager is enabled and the app variant is BelteTix does the complete
        // button get a transparent background.
        if (SdkCore.getInstance().resourceMgr.enabled
                && GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix) {
            selectCompleteText.setBackgroundColor(ContextCompat.getColor(this, R.color
                    .comm_transparent_00));
        }
        customActionView.findViewById(R.id.bucket_name_text_ly).setOnClickListener(this);
        customActionView.findViewById(R.id.select_complete_text_ly).setOnClickListener(this);
        customActionView.findViewById(R.id.comm_btn_cancel_ly).setOnClickListener(this);
    }

    /**
     * Null and empty paths are ignored; duplicates are not checked here, so callers test
     * isPathSelected first.
     */
    private void addSelectedPath(String path) {

        if (path == null || path.isEmpty()) {
            return;
        }
        selectedPaths.add(path);
    }

    /**
     * When nothing matches, removePath stays null and the remove changes nothing, since
     * addSelectedPath never stores null.
     */
    private void removeSelectedPath(String path) {

        if (path == null || path.isEmpty()) {
            return;
        }
        String removePath = null;
        for (String listPath : selectedPaths) {
            if (path.equals(listPath)) {
                removePath = listPath;
            }
        }
        selectedPaths.remove(removePath);
    }

    /**
     * Linear scan with equals; null or empty input counts as not selected.
     */
    private boolean isPathSelected(String path) {

        if (path == null || path.isEmpty()) {
            return false;
        }
        for (String listPath : selectedPaths) {
            if (path.equals(listPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isPathSelected, applied to any list.
     */
    private boolean containsPath(String path, List<String> list) {

        if (path == null || path.isEmpty()) {
            return false;
        }
        for (String listPath : list) {
            if (path.equals(listPath)) {
                return true;
            }
        }
        return false;
    }

    @Override protected void onDestroy() {

        super.onDestroy();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // Removes this activity from the cache manager's listeners.
        if (fileManager != null) {
            fileManager.unregisterAll(this);
        }
        getLoaderManager().destroyLoader(loaderId);
        // Paths collected by bindView are sent in one batch so the video database can handle the
        // vanished files.
        if (missingPaths!=null&&missingPaths.size()>0) {
            String[] missings = new String[missingPaths.size()];
            missingPaths.toArray(missings);
            SdkCore.getInstance().mediaCacheManager.videoDao.scanFiles(missings);
            Logger.debug("SharingVedioSelectActivity", "notify not exists flies : "+missingPaths.toString());
        }
    }

    /**
     * Reports to the base class that no device connection is needed for this screen.
     */
    @Override protected boolean isDeviceConnectionRequired() {

        return false;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 6 is handled; all other results are ignored.
        switch (requestCode) {
            case 6:
                if (resultCode != RESULT_CANCELED) {
                    String[] resultSelectedPaths = data
                            .getStringArrayExtra("select_result_list");
                    if (resultSelectedPaths != null) {
                        // The returned list replaces the current selection entirely, skipping
                        // duplicates.
                        selectedPaths.clear();
                        for (String path : resultSelectedPaths) {
                            if (!isPathSelected(path)) {
                                addSelectedPath(path);
                            }
                        }
                        // RESULT_OK passes the new selection straight back to this screen's caller
                        // and finishes; any other non-cancel code just refreshes the counter and
                        // the grid.
                        if (resultCode == RESULT_OK) {
                            returnSelection(true);
                             finish();
                        }
                        startVerifyPhoneActivity();
                        gridAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * The player gets every grid path plus selected paths not in the grid, and starts at the
     * tapped cell's position.
     */
    private void openPlayer(ItemHolder holder) {

        Intent intent = new Intent(this, LocalPlayerActivity.class);
        intent.putExtra("extra", getPlayPaths());
        intent.putExtra("position", holder.position);
        startActivity(intent);
    }

    @Override protected void onStop() {

        super.onStop();
    }

    @Override protected void onResume() {

        super.onResume();
    }

    private void startVerifyPhoneActivity() {

        // Fills the count format with the number of selected paths and puts it in the count text
        // view.
        bucketNameText.setText(MessageFormat.format(countFormat, selectedPaths.size()));
    }

    @Override public boolean onMessage(int arg0, Object arg1) {

        // Returns false, so no message is treated as handled.
        return false;
    }

    /**
     * 返回选择
     */
    private void returnSelection(boolean selectComplete) {

        // Writes the selection into the launching intent itself, so any extras the caller sent are
        // returned along with it.
        String[] resultSelectedPaths = new String[selectedPaths.size()];
        selectedPaths.toArray(resultSelectedPaths);
        Intent data = getIntent();
        data.putExtra("select_result_list", resultSelectedPaths);
        if (selectComplete) {
            setResult(RESULT_OK, data);
        }else {
            setResult(RESULT_CANCELED,data);
        }
    }

    /**
     * 打开video裁剪页面.
     */
    private void openCropPage() {
        // The crop page gets the selected paths with a matching durations array in the same order.
        String[] resultSelectedPaths = new String[selectedPaths.size()];
        selectedPaths.toArray(resultSelectedPaths);
        Intent intent = new Intent(this, ShareVideoCropActivity.class);
        intent.putExtra("all_res_list", resultSelectedPaths);
        intent.putExtra("all_duration_list", getDurations());
        intent.putExtra("extra_video_share", videoShare);
        startActivity(intent);
    }

    /**
     * For each selected path: cached duration first, then a fresh probe, then the cursor's
     * duration column; a path found nowhere stays 0.
     */
    private long[] getDurations(){

        final long[] selDurations = new long[selectedPaths.size()];
        Cursor cc = gridAdapter.getCursor();
        for (int i=0;i<selectedPaths.size();i++) {
            // Cached values may be 0, since the background task caches any duration of 0 or above.
            Long cached;
            synchronized (durationCache) {
                cached = durationCache.get(selectedPaths.get(i));
            }
            if (cached != null) {
                selDurations[i] = cached;
            }else {
                long duration = VideoOperateService.getVideoDuration(selectedPaths.get(i));
                // Only a positive probe is accepted; 0 or less falls through to the database
                // column.
                if (duration>0) {
                    selDurations[i] = duration;
                }else if (cc.moveToFirst()) {
                    int pathColumnIndex = cc.getColumnIndex("file_path");
                    int durationColumnIndex = cc.getColumnIndex("duration");
                    do
                    {
                        String filePath = cc.getString(pathColumnIndex);
                        if (selectedPaths.get(i).equals(filePath)) {
                            String durationStr = cc.getString(durationColumnIndex);
                            // A non-numeric column value becomes 0; for example a row holding
                            // "abc" gives a duration of 0 instead of a parse error.
                            if (!StringUtils.isNumeric(durationStr)) {
                                durationStr = "0";
                            }
                            selDurations[i] = Long.parseLong(durationStr);
                            break;
                        }
                    } while(cc.moveToNext());
                }
            }

        }
           // Example: selection [a, b] with a cached at 15000 and b probing -1 but stored as
           // "8000" gives [15000, 8000].
           return selDurations;
    }

    /**
     * 获取预览路径
     */
    private String[] getPlayPaths() {

        // Grid paths come first in cursor order, so a cell position indexes the same file in this
        // array.
        List<String> paths = new ArrayList<String>();
        Cursor cc = gridAdapter.getCursor();
        if (cc.moveToFirst()) {
            int pathColumnIndex = cc.getColumnIndexOrThrow("file_path");
            do {
                String filePath = cc.getString(pathColumnIndex);
                paths.add(filePath);
            } while (cc.moveToNext());
        }
        // Selected paths not in the grid are appended after the grid rows.
        for (String selectedPath : selectedPaths) {
            if (!containsPath(selectedPath, paths)) {
                paths.add(selectedPath);
            }
        }
        // toArray allocates a larger array when paths outgrow the cursor count; for example 3 rows
        // plus 1 extra selected path gives 4 entries.
        return paths.toArray(new String[gridAdapter.getCursor().getCount()]);
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Tapping anywhere on a cell outside the select icon opens the player.
            ItemHolder holder = (ItemHolder) view.getTag();
            openPlayer(holder);
        } // end of onItemClick()

    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_tag_img:
                // Toggles this cell's path in the selection; in single-select mode the limit is
                // not checked and a new pick replaces the old one.
                ItemHolder curHolder = (ItemHolder) v.getTag();
                if (!isPathSelected(curHolder.path)) {
                    if (maxSelectNum==1||selectedPaths.size() < maxSelectNum) {//单选模式下不限制选第2个,后面替换
                        // Clears the previous pick's path and icon so single-select keeps at most
                        // one entry.
                        if (maxSelectNum==1&&selectedTag!=null) {
                            selectedPaths.clear();
                            selectedTag.selectTagImage.setBackgroundResource(R.drawable.bg_unselect_tag);
                        }
                        addSelectedPath(curHolder.path);
                        curHolder.selectTagImage.setBackgroundResource(R.drawable.bg_select_tag);
                        // Set in multi-select mode as well, but only read when maxSelectNum is 1.
                        selectedTag =curHolder;
                    }else {
                        String toast = MessageFormat.format(getString(R.string
                                        .share_select_limit_vedio),
                                maxSelectNum);
                        ToastUtil.showShort(toast);
                        // Leaving here skips the counter update, since the selection did not
                        // change.
                        break;
                    }
                } else {
                    removeSelectedPath(curHolder.path);
                    curHolder.selectTagImage.setBackgroundResource(R.drawable.bg_unselect_tag);
                }
                startVerifyPhoneActivity();
                break;
            case R.id.comm_btn_cancel_ly:
                // Cancel still hands the current selection back, marked as RESULT_CANCELED.
                returnSelection(false);
                finish();
                break;
            case R.id.select_complete_text_ly:
                // An empty selection is rejected only when the edit page comes next.
                if (selectedPaths.size()<=0&&interEditPage) {
                    ToastUtil.showShortRes(R.string.share_select_some_vedio);
                }else{
                    // an empty selection is returned as is when not going on to the edit page
                    boolean missingSelected = false;
                    for (String selectedPath : selectedPaths) {
                        if (!new File(selectedPath).exists()) {
                            missingSelected = true;
                            break;
                        }
                    }
                    if (missingSelected) {
                        ToastUtil.showShortRes(R.string.album_con_deleted_file);
                    }else {
                        returnSelection(true);
                        // The crop page starts with the same selection, and this activity finishes
                        // either way.
                        if (interEditPage) {
                            openCropPage();
                        }
                        finish();
                    }

                }
                break;
            default:
                break;
        }
    }

}
