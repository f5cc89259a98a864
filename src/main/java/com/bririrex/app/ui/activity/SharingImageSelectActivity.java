/*
 * Lets the user pick up to a set number of images from the device's MediaStore, browsing them in a
 * three-column grid either as the 100 newest images or one bucket (album) at a time, chosen from a
 * popup list. A CursorLoader feeds the grid adapter, while a background query groups every image
 * by bucket id to build the popup list. In the newest-images view the grid gets an extra first
 * tile that launches the camera, and the new photo is added to the selection when it returns.
 * Tapping a thumbnail opens ImagePagerSelectActivity, whose returned list replaces the shared
 * selection. The chosen paths go back to the caller through the result intent, or on to
 * ShareEditActivity.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.VersionUtil;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.PopupHelper;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 分享|图片选择
 */
public class SharingImageSelectActivity extends AbsActionbarActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, MsgListener {

    /**
     * Single loader id shared by initLoader, restartLoader and destroyLoader, so each bucket
     * switch reuses one loader slot.
     */
    private static int loaderId = 101;

    private ActionBar actionBar;
    private View customActionView;
    private TextView bucketNameText;
    private TextView selectCompleteText;
    /**
     * Upper bound on selected paths, overridable by the "select_max_num" extra; the value 1
     * switches taps to single-choice replace mode.
     */
    private int maxSelectNum = 9;
    /**
     * When true, the complete button refuses an empty selection and then opens ShareEditActivity
     * before finishing.
     */
    private boolean selectInterEditPage = false;
    /** 是否选封面更换*/
    private boolean selectVideoCover = false;
    /** 视频封面*/
    private String videoCoverPath;
    /**
     * Only decides whether the pager is started with "stem_from" 5 or 0.
     */
    private boolean selectInterFilter;
    /**
     * Becomes true after the first pick from the bucket popup; loadBucketImages then restarts the
     * loader instead of initialising it.
     */
    private boolean bucketPicked = false;

    private PopupWindow bucketPopup;
    private List<Bucket> buckets;

    private GridView imageGrid;
    public int itemHeight = 0;
    private CursorAdapter gridAdapter;
    private CursorLoader cursorLoader;
    private DisplayMetrics displayMetrics;
    private ItemClickListener itemClickListener;
    /**
     * -1 means the newest-images view, which adds the camera tile at grid position 0; any other
     * value is a MediaStore bucket id.
     */
    private int selectedBucketId = -1;
    private String completeFormat;
    private BucketAdapter bucketAdapter;
    /**
     * Shared selection of file paths; read by the grid, the pager launcher, the result intent and
     * the complete-count text. Null and empty strings are never added.
     */
    private List<String> selectedPaths;
    private Context context;
    private ContentResolver contentResolver;

    private MediaCacheManager mediaManager;
    private String[] imageProjection = { Media.DATA, Media.LATITUDE, Media.LONGITUDE, Media._ID, Media.DATE_ADDED, Media.BUCKET_ID };
    private Bucket recentBucket;
    /**
     * Content Uri of the empty MediaStore row inserted before launching the camera; it is deleted
     * again if the capture is abandoned.
     */
    private Uri captureUri;
    /**
     * Uri actually passed to the camera as EXTRA_OUTPUT: a file Uri on SDK M and below, otherwise
     * the same content Uri.
     */
    private Uri newCaptureUri;
    /**
     * capturing and pausedDuringCapture let the delayed check in captureImage tell whether the
     * camera activity really came to the front.
     */
    private boolean capturing;
    private boolean pausedDuringCapture;
    /**
     * Written as a side effect of PictureAdapter.getCount; false when the newest-images cursor is
     * empty, which stops the bucket popup from opening.
     */
    private boolean hasImages = true;
    /**
     * Paths the grid found in MediaStore but not on disk; filled lazily while binding and passed
     * to videoDao.deleteFiles in onDestroy.
     */
    private Set<String> missingFiles;
    /**
     * Holder of the most recently selected tile, used in single-choice mode to clear the previous
     * tick before a new path is added.
     */
    private GridItemHolder lastSingleTag;

    /**
     * No message case is handled, so every message falls through to default; any exception is only
     * logged. onDestroy clears pending messages.
     */
    public WeakHandler<SharingImageSelectActivity> handler = new WeakHandler<SharingImageSelectActivity>(this) {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                default:
                    break;
                }
            } catch (Exception e) {
                Logger.error("SharingSelectActivity", e);
            }
        };
    };

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Called by LoaderManager when the cursor built in loadBucketImages is ready; it is handed
        // to the grid adapter.
        setCursor(loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // screenRotatable is not set in this class; when it is false the activity closes before
        // any view or loader is set up.
        if (!screenRotatable) {
            finish();
            return;
        }
        enableGestures(true);

        // The order below matters: fields and the action bar come first, then intent extras, then
        // the grid, then the custom action bar that creates selectCompleteText, which
        // updateCompleteText needs.
        onDeviceConfirmed();

        checkAppInitialized();

        saveRunningTime();

        onSetupComplete();

        updateCompleteText();
        
        // Null means the newest-images view, so the first load goes through initLoader.
        loadBucketImages(null);

        // bucketAdapter is still null here, so this only fills the shared buckets list in the
        // background without notifying any adapter.
        addTask(bucketAdapter);
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    private void onDeviceConfirmed() {
        // Only sets up fields; despite its name it inflates no views and makes no device calls.
        context = this;
        mediaManager = SdkCore.getInstance().mediaCacheManager;
        contentResolver = this.getContentResolver();

        selectedPaths = Collections.synchronizedList(new ArrayList<String>());
        buckets = new ArrayList<Bucket>();

        int spacing = getResources().getDimensionPixelSize(R.dimen.album_file_item_vertical_spacing);
        displayMetrics = getResources().getDisplayMetrics();
        // Three equal columns after subtracting two spacings, e.g. 1080 px wide with 6 px spacing
        // gives (1080 - 12) / 3 = 356 px, used as tile height and Glide size.
        itemHeight = (displayMetrics.widthPixels - spacing * 2) / 3;

        completeFormat = getString(R.string.share_select_complete);

        actionBar = getSupportActionBar();
    }

    private void saveRunningTime() {
        // Inflates the layout and wires the grid; needs context and itemHeight, so it must run
        // after onDeviceConfirmed.
        setContentView(R.layout.sharing_image_select_activity_layout);
        actionBar.setDisplayHomeAsUpEnabled(false);
        imageGrid = (GridView) findViewById(R.id.file_layout_girdView);
        imageGrid.setNumColumns(3);
        imageGrid.setVerticalScrollBarEnabled(false);
        // Starts with no cursor; the cursor arrives through onLoadFinished and is swapped in by
        // setCursor.
        gridAdapter = new PictureAdapter(context, null, CursorAdapter.FLAG_AUTO_REQUERY);
        imageGrid.setAdapter(gridAdapter);
        itemClickListener = new ItemClickListener();
        imageGrid.setOnItemClickListener(itemClickListener);
    }

    private void checkAppInitialized() {
        // Reads the caller's options; paths from "external_select_list" are preselected, with
        // duplicates, null and empty entries skipped.
        Bundle bundle = this.getIntent().getExtras();
        String[] selectedPaths = null;
        if (bundle != null) {
            maxSelectNum = bundle.getInt("select_max_num", maxSelectNum);
            selectedPaths = bundle.getStringArray("external_select_list");
            selectInterEditPage = bundle.getBoolean("select_inter_editpage", false);
            selectVideoCover = bundle.getBoolean("select_video_cover", false);
            videoCoverPath = bundle.getString("video_cover_path");
            selectInterFilter = bundle.getBoolean("select_inter_filter", false);
        }

        if (selectedPaths != null) {
            for (String path : selectedPaths) {
                if (!isSelectedPath(path)) {
                    addSelectedPath(path);
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Ignores the id and args and returns the loader already built in loadBucketImages, so
        // that field must be set before initLoader or restartLoader.
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the grid's cursor so the adapter no longer reads a cursor the loader is about to
        // close.
        gridAdapter.swapCursor(null);
    }

    public void setCursor(Loader<Cursor> loader, Cursor cursor) {
        gridAdapter.swapCursor(cursor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The up button returns RESULT_CANCELED with no result list, unlike the cancel button,
            // which attaches the current selection.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onSetupComplete() {
        super.onSetupComplete();

        // Replaces the whole action bar with a custom view holding the bucket name, the complete
        // counter and a cancel button, all routed to onClick.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        customActionView = getLayoutInflater().inflate(R.layout.share_image_select_custom_layout, null);

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(customActionView, layout);
        bucketNameText = (TextView) customActionView.findViewById(R.id.bucket_name_text);
        selectCompleteText = (TextView) customActionView.findViewById(R.id.select_complete_text);

        // Only for this resource and variant combination is the complete label given a transparent
        // background.
        if(SdkCore.getInstance().resourceMgr.enabled && GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix){
            selectCompleteText.setBackgroundColor(ContextCompat.getColor(this, R.color.comm_transparent_00));
        }

        customActionView.findViewById(R.id.bucket_name_text_ly).setOnClickListener(this);
        customActionView.findViewById(R.id.select_complete_text_ly).setOnClickListener(this);
        customActionView.findViewById(R.id.comm_btn_cancel_ly).setOnClickListener(this);
    }

    private void addSelectedPath(String path) {
        // Null and empty paths are ignored, so the list never holds them; callers check
        // isSelectedPath first to avoid duplicates.
        if (path != null && !path.isEmpty()) {
            selectedPaths.add(path);
        }
    }

    private void removeSelectedPath(String path) {
        // Finds the last equal entry, then removes that instance; when none matches, remove(null)
        // leaves the list unchanged because null is never stored.
        if (path != null && !path.isEmpty()) {
            String item = null;
            for (String tmp : selectedPaths) {
                if (path.equals(tmp)) {
                    item = tmp;
                }
            }
            selectedPaths.remove(item);
        }
    }

    private boolean isSelectedPath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        for (String tmp : selectedPaths) {
            if (path.equals(tmp)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Linear scan with equals; used when merging selected paths into the pager list so each path
     * appears once.
     */
    private boolean containsPath(String path, List<String> list) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        for (String tmp : list) {
            if (path.equals(tmp)) {
                return true;
            }
        }
        return false;
    }

    /** 是否启动拍照*/
    private boolean startVerifyPhoneActivity(){
        // True only in the newest-images view, the state in which the grid shows the camera tile
        // at position 0.
        return selectedBucketId == -1;
    }

    @SuppressLint("InflateParams")
    private void toggleBucketPopup(View attached) {
        // Acts as a toggle: a visible popup is closed and forgotten, otherwise a new one is built
        // from the current bucket list.
        if (bucketPopup != null && bucketPopup.isShowing()) {
            bucketPopup.dismiss();
            bucketPopup = null;
        } else {
            // refreshes hasImages
            gridAdapter.getCount();
            if (!hasImages) {
                return;
            }

            // Create Bucket

            bucketAdapter = new BucketAdapter(addTask(bucketAdapter));
            ListView listView = (ListView) getLayoutInflater().inflate(R.layout.share_bucket_pop_listview, null);
            listView.setVerticalScrollBarEnabled(false);
            listView.setAdapter(bucketAdapter);
            PopupHelper pop = new PopupHelper();
            Drawable bg = this.getResources().getDrawable(R.drawable.comm_transparent_bg_normal);

            //算上状态栏高度
            Rect frame = new Rect();
            this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // The popup is placed just under the action bar, counting the status bar height that
            // the visible frame's top reports.
            int topHeight = actionBar.getHeight() + frame.top;
            //算上选项的显示的底部
            Point position = new Point(0, topHeight);
            //算buckets列表的高度
            listView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // One measured row times the bucket count, capped at the screen height below the
            // popup's top, e.g. 120 px × 5 buckets = 600 px if that much room remains.
            int modifyHeight = Math.min(listView.getMeasuredHeight() * buckets.size(), displayMetrics.heightPixels - position.y);

            bucketPopup = pop.showAtPositionWithSize(this, attached, listView, position,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, modifyHeight), bg);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    bucketPopup.dismiss();
                    // Marks that a bucket was picked so a later return to the newest-images view
                    // restarts the loader instead of reusing the old one.
                    bucketPicked = true;
                    loadBucketImages(bucketAdapter.getBucket(position));
                    // Updated after loading; the grid's position-0 rule depends on this id, and
                    // the popup marks the matching row as selected.
                    selectedBucketId = bucketAdapter.getBucket(position).bucketId;
                    showBucketName(bucketAdapter.getBucket(position));
                }
            });
        }
    }

    private void showBucketName(Bucket bucket) {
        if (null != bucketNameText) {
            bucketNameText.setText(bucket.bucketName);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bucketPopup != null) {
            bucketPopup.dismiss();
        }

        // Tears down in reverse: listeners, pending handler work, then the loader, which releases
        // its cursor.
        mediaManager.unregisterAll(this);
        handler.clearMessages();
        this.getLoaderManager().destroyLoader(loaderId);

        // Paths the grid saw in MediaStore whose files no longer exist are handed to videoDao so
        // its records can be removed.
        if (missingFiles != null && missingFiles.size() > 0) {
            String[] noexistsFiles = new String[missingFiles.size()];
            missingFiles.toArray(noexistsFiles);
            SdkCore.getInstance().mediaCacheManager.imageDao.scanFiles(noexistsFiles);
            Logger.info("SharingSelectActivity", "notify not exists flies : " + missingFiles.toString());
        }
    }

    private void captureImage() {
        if (!VersionUtil.isCameraAvailable(this)) {
            return;
        }
        capturing = true;
        ContentValues values = new ContentValues();
        // Inserting empty values makes MediaStore allocate a row and a file path; that path is
        // read back to get the output file.
        captureUri = this.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);// 获取uri
        File file = new File(queryImagePath(captureUri));
        // Up to SDK M the camera gets a plain file Uri; newer versions get the content Uri itself.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            newCaptureUri = Uri.fromFile(file);
        } else {
            newCaptureUri = captureUri;
        }
        Logger.info("SharingSelectActivity", "doCapture captureCacheUri = " + captureUri + ", newCaptureCacheUri = " + newCaptureUri);
        // Ensures the parent folder exists before the camera writes into it.
        FileUtils.createDir(file.getParent());
        if (VersionUtil.isCameraAvailable(this)) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, newCaptureUri);
            // Request code 1 is matched in onActivityResult.
            startActivityForResult(capture, 1);
            // 500 ms later, if onPause never ran, the camera activity did not come up, so the
            // empty MediaStore row is deleted and the output Uri cleared; both flags reset either
            // way.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (capturing && !pausedDuringCapture) {
                        if (null != captureUri) {
                            getContentResolver().delete(captureUri, null, null);
                        }
                        newCaptureUri = null;
                    }
                    capturing = false;
                    pausedDuringCapture = false;
                }
            }, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (capturing) {
            // Tells the delayed check in captureImage that the camera took the foreground, so the
            // inserted row must be kept.
            pausedDuringCapture = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                if (captureUri != null && newCaptureUri != null) {
                    // On SDK M and below newCaptureUri is a file Uri whose path is the file; on
                    // newer versions it is a content Uri, so the real path is read from
                    // MediaStore.
                    String path = newCaptureUri.getPath();
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                        File file = new File(queryImagePath(newCaptureUri));
                        path = file.getPath();
                    }
                    Logger.info("SharingSelectActivity", "newCaptureCacheUri.getPath() = " + path);
                    if (path != null) {
                        // Scans the new file so it shows up in MediaStore and therefore in the
                        // grid.
                        MediaScannerConnection.scanFile(SharingImageSelectActivity.this, new String[] { path }, null, null);
                        // In multi-choice mode a full selection leaves the switch here, so the
                        // photo is saved and scanned but not selected.
                        if (maxSelectNum != 1 && selectedPaths.size() >= maxSelectNum) {
                            break;
                        }
                        // Single-choice mode replaces the previous pick, clearing its tick on the
                        // tile that still shows it.
                        if(maxSelectNum == 1){//清除上次的选择
                            if(lastSingleTag != null){
                                removeSelectedPath(lastSingleTag.path);
                                lastSingleTag.selectTagView.setBackgroundResource(R.drawable.bg_unselect_tag);
                            }
                        }
                        addSelectedPath(path);
                        updateCompleteText();
                    }
                    captureUri = null;
                    newCaptureUri = null;
                    gridAdapter.notifyDataSetChanged();
                }
            } else {
                // Cancelled or failed capture: the placeholder MediaStore row is removed so no
                // empty entry remains.
                if (captureUri != null) {
                    getContentResolver().delete(captureUri, null, null);
                }
                newCaptureUri = null;
            }
            break;
        case 5:// 已选的图片返回
            // Result from the pager: any code other than RESULT_CANCELED carries its final
            // selection, which replaces the local list, with duplicates dropped.
            if(resultCode != RESULT_CANCELED){
                String[] ss = data.getStringArrayExtra("select_result_list");
                if (null != ss) {
                    selectedPaths.clear();
                    for (String key : ss) {
                        if (!isSelectedPath(key)) {
                            addSelectedPath(key);
                        }
                    }
                    // RESULT_OK means the pager's own done action, so this activity also returns
                    // the list and closes; other codes only sync the grid and counter.
                    if(resultCode == RESULT_OK){//完成
                        setSelectResult(true);
                        finish();
                    }
                    updateCompleteText();
                    gridAdapter.notifyDataSetChanged();
                }
            }
            break;
        default:
            break;
        }
    }

    /** 打开浏览器*/
    private void openImagePager(GridItemHolder holder) {
        if (holder != null) {
            // In the newest-images view grid position 0 is the camera tile, so the pager index is
            // one lower, e.g. grid position 3 opens pager index 2.
            int selectPosition = holder.position;
            if (startVerifyPhoneActivity()) {
                selectPosition = holder.position - 1;
            }

            Intent statciImageIntent = new Intent(this, ImagePagerSelectActivity.class);
            if(selectInterFilter){
                statciImageIntent.putExtra("stem_from", 5);
            }else{
                statciImageIntent.putExtra("stem_from", 0);
            }
            statciImageIntent.putExtra("select_max_num", maxSelectNum);
            statciImageIntent.putExtra("start_position", selectPosition);//int
            // The pager gets the current selection and the full path list from collectAllPaths,
            // and answers with request code 5.
            statciImageIntent.putExtra("external_select_list", selectedPaths.toArray(new String[selectedPaths.size()]));
            statciImageIntent.putExtra("all_res_list", collectAllPaths());
            statciImageIntent.putExtra("select_inter_editpage", selectInterEditPage);
            startActivityForResult(statciImageIntent, 5);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void updateCompleteText() {
        // Fills the format with the selected count and the maximum, e.g. 3 of 9 formats with
        // arguments 3 and 9.
        selectCompleteText.setText(MessageFormat.format(completeFormat, selectedPaths.size(), maxSelectNum));
    }

    @Override
    public boolean onMessage(int msgType, Object obj) {
        return false;
    }

    private void setSelectResult(boolean done) {
        // The list is attached to the launching intent itself, which is returned as the result;
        // done picks RESULT_OK, otherwise RESULT_CANCELED.
        String[] ss = selectedPaths.toArray(new String[selectedPaths.size()]);
        Intent intent = this.getIntent();
        intent.putExtra("select_result_list", ss);
        if(done){
            this.setResult(RESULT_OK, intent);
        } else {
            this.setResult(RESULT_CANCELED, intent);
        }
    }

    private void openShareEdit() {
        // Sends the current selection to ShareEditActivity; onClick then finishes this activity.
        String[] ss = selectedPaths.toArray(new String[selectedPaths.size()]);
        Intent intent = new Intent(this, ShareEditActivity.class);
        intent.putExtra("select_result_list", ss);
        startActivity(intent);
    }

    private void loadBucketImages(Bucket bucket) {
        // Null or id -1 means the newest-images view; the text after "desc" lands in SQL ORDER BY,
        // e.g. "date_added desc limit 0, 100" keeps the 100 newest rows.
        if (bucket == null || bucket.bucketId == -1) {
            cursorLoader = new CursorLoader(this, Media.EXTERNAL_CONTENT_URI, imageProjection, null, null, "date_added desc limit " + 0 + ", " + String.valueOf(100));
            if (bucketPicked) {
                // initLoader would reuse an existing loader and ignore the new cursorLoader, so
                // once a bucket has been picked the loader must be restarted.
                this.getLoaderManager().restartLoader(loaderId, null, SharingImageSelectActivity.this);
            } else {
                this.getLoaderManager().initLoader(loaderId, null, SharingImageSelectActivity.this);
            }
        } else {
            // A real bucket gets every image in it, filtered by bucket id and newest first, with
            // no row limit.
            cursorLoader = new CursorLoader(this, Media.EXTERNAL_CONTENT_URI, imageProjection, Media.BUCKET_ID + " =?", new String[] { String.valueOf(bucket.bucketId) }, Media.DATE_ADDED + " desc ");
            this.getLoaderManager().restartLoader(loaderId, null, SharingImageSelectActivity.this);
        }
    }

    private List<Bucket> addTask(final BucketAdapter bucketAdapter) {
        // Groups every image by bucket off the UI thread, then rebuilds the shared buckets list on
        // the UI thread in onPostExecute.
        TaskExecutor.execute(new AsyncTask() {
            String[] projection = { Media._ID, Media.BUCKET_ID, Media.DATA, Media.BUCKET_DISPLAY_NAME, Media.DATE_ADDED };
            SparseArray<Bucket> bucketMap = new SparseArray<Bucket>();

            @Override
            protected Object doInBackground(Object[] arg0) {
                return queryBuckets(arg0);
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object result) {
                showBuckets((SparseArray<Bucket>) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected SparseArray<Bucket> queryBuckets(Object... params) {
                Cursor cursor = null;
                // Newest first, so the first row of each bucket is its newest image and becomes
                // its cover.
                cursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI, projection, null, null, Media.DATE_ADDED + " desc");
                recentBucket = null;
                if (cursor != null && cursor.moveToFirst()) {
                    int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    int nameCol = cursor.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
                    int bucketId = cursor.getColumnIndexOrThrow(Media.BUCKET_ID);

                    do {
                        String path = cursor.getString(dataCol);
                        String name = cursor.getString(nameCol);
                        String bid = cursor.getString(bucketId);

                        // The first row builds the virtual newest-images bucket with id -1, whose
                        // count is capped at 100 to match the grid's limit, e.g. 250 images give
                        // 100.
                        if (recentBucket == null) {
                            recentBucket = new Bucket(-1, getString(R.string.share_picture_bucket_recently));
                            recentBucket.coverPath = path;
                            recentBucket.imageCount = cursor.getCount() < 100 ? cursor.getCount() : 100;
                        }
                        // Bucket ids come back as strings and are parsed to int keys; each row
                        // adds one to its bucket, e.g. rows in A, A, B give A 2 and B 1.
                        Bucket bucket = bucketMap.get(Integer.parseInt(bid));
                        if (bucket == null) {
                            bucket = new Bucket(Integer.parseInt(bid), name);
                            bucket.coverPath = path;
                            bucketMap.put(bucket.bucketId, bucket);
                        }
                        bucket.imageCount++;
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }

                return bucketMap;
            }

            // Rebuilds the list in place so every adapter holding this list sees the change; the
            // newest-images bucket is first, the rest follow in SparseArray key order, i.e.
            // ascending bucket id.
            protected void showBuckets(SparseArray<Bucket> bucketMap) {
                if (bucketAdapter != null) {
                    bucketAdapter.notifyDataSetInvalidated();
                }
                buckets.clear();
                if (recentBucket != null) {
                    buckets.add(recentBucket);
                }
                for (int i = 0; i < bucketMap.size(); ++i) {
                    buckets.add(bucketMap.valueAt(i));
                }
                if (bucketAdapter != null) {
                    bucketAdapter.notifyDataSetChanged();
                }
            }
        });
        return buckets;
    }

    private String[] collectAllPaths() {
        ArrayList<String> all = new ArrayList<String>();
        // In the newest-images view with a video cover, that cover leads the list, matching grid
        // position 1.
        if(startVerifyPhoneActivity() && selectVideoCover && videoCoverPath != null){
            all.add(videoCoverPath);
        }
        Cursor cursor = gridAdapter.getCursor();
        if (cursor.moveToFirst()) {
            int dataColumn = cursor.getColumnIndexOrThrow(Media.DATA);
            do {
                all.add(cursor.getString(dataColumn));
            } while (cursor.moveToNext());
        }
        // Selected paths not shown in the grid, e.g. those from another bucket, are appended so
        // the pager can still show them.
        for (String path : selectedPaths) {
            if (!containsPath(path, all)) {
                all.add(path);
            }
        }
        
        // In the newest-images view the list is trimmed to its first 100 entries, matching the
        // loader's row limit.
        if(startVerifyPhoneActivity()){//选择最近相册的时候返回前100张照片
            while(all.size() > 100){
                all.remove(100);
            }
        }
        // The array is sized by the cursor's row count; toArray fills it in order.
        return all.toArray(new String[gridAdapter.getCursor().getCount()]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.select_tag_img:
            GridItemHolder holder = (GridItemHolder) v.getTag();
            // Selecting: single-choice mode always accepts and clears the previous pick;
            // multi-choice mode accepts only below the maximum, otherwise shows a limit toast and
            // changes nothing.
            if (!isSelectedPath(holder.path)) {// 选中
                if (maxSelectNum == 1 || selectedPaths.size() < maxSelectNum) {
                    if(maxSelectNum == 1){//清除上次的选择
                        selectedPaths.clear();
                        if(lastSingleTag != null){
                            lastSingleTag.selectTagView.setBackgroundResource(R.drawable.bg_unselect_tag);
                        }
                    }
                    addSelectedPath(holder.path);
                    holder.selectTagView.setBackgroundResource(R.drawable.bg_select_tag);
                    // Remembered in both modes, but only single-choice mode reads it back to clear
                    // the old tick.
                    lastSingleTag = holder;
                }else{
                    ToastUtil.showLong(MessageFormat.format(getString(R.string.share_select_limit_image), maxSelectNum));
                    break;
                }
            } else {
                removeSelectedPath(holder.path);
                holder.selectTagView.setBackgroundResource(R.drawable.bg_unselect_tag);
            }
            updateCompleteText();
            break;
        case R.id.bucket_name_text_ly:
            toggleBucketPopup(customActionView);
            break;
        case R.id.select_complete_text_ly:
            // Edit-page mode needs at least one image; otherwise the selection, even an empty one,
            // is returned with RESULT_OK.
            if (selectedPaths.size() <= 0 && selectInterEditPage) {
                ToastUtil.showLongRes(R.string.share_select_some_image);
            } else {
                setSelectResult(true);
                if (selectInterEditPage){
                    openShareEdit();
                }
                finish();
            }
            break;
        case R.id.comm_btn_cancel_ly:
            // Cancel still attaches the current selection to the RESULT_CANCELED intent.
            setSelectResult(false);
            finish();
            break;
        }
    }

    protected String queryImagePath(Uri uri) {
        // Reads the DATA column of the first row for the given Uri, i.e. the file path of one
        // MediaStore image.
        Cursor cursor = managedQuery(uri, new String[] { Media.DATA }, null, null, null);
        int dataColumn = cursor.getColumnIndexOrThrow(Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(dataColumn);
    }

    /**
     * Cursor adapter for the grid; in the newest-images view it shifts every cursor row down one
     * slot to make room for the camera tile at position 0.
     */
    private class PictureAdapter extends CursorAdapter {

        public PictureAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @SuppressLint("NewApi")
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Files missing on disk are recorded for cleanup and left without a thumbnail; files
            // that exist are removed from the missing set and drawn.
            GridItemHolder holder = (GridItemHolder) view.getTag();
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            if (path != null) {
                File file = new File(path);
                if (!file.exists()) {
                    if (missingFiles == null) {
                        missingFiles = new HashSet<String>();
                    }
                    missingFiles.add(path);
                } else {
                    if (missingFiles != null && missingFiles.contains(path)) {
                        missingFiles.remove(path);
                    }
                    showThumbnail(holder, path);
                }
            }
        }
        
        private void showThumbnail(final GridItemHolder holder, String path){
            // Selection ticks are refreshed on every bind because recycled views may show another
            // path's state.
            holder.selectTagView.setVisibility(View.VISIBLE);  
            holder.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (isSelectedPath(path)) {
                holder.selectTagView.setBackgroundResource(R.drawable.bg_select_tag);
                // In single-choice mode the tile showing the current pick is remembered, so a
                // later tap can clear its tick.
                if(maxSelectNum == 1){
                    lastSingleTag = holder;
                }
            } else {
                holder.selectTagView.setBackgroundResource(R.drawable.bg_unselect_tag);
            }
            
            // The early return skips reloading the same image into a recycled view, which avoids
            // blanking and re-decoding it while scrolling.
            if(path.equals(holder.path)){
                return;
            }
            holder.path = path;
            holder.coverView.setImageBitmap(null);
            try {
                // Glide decodes a square of itemHeight pixels with no disk cache, so only
                // memory-cached copies are reused.
                Glide.with(context).load(new File(holder.path)).override(itemHeight, itemHeight).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(holder.coverView);
            } catch (Exception e) {
                Logger.error("SharingSelectActivity", e);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            GridItemHolder holder = new GridItemHolder();
            View layout = View.inflate(SharingImageSelectActivity.this, R.layout.share_picture_griditem_layout, null);
            holder.coverView = (ImageView) layout.findViewById(R.id.file_cover_img);
            holder.selectTagView = (ImageView) layout.findViewById(R.id.select_tag_img);
            // The tick view routes clicks to the activity's onClick and carries the holder as its
            // tag so the click can find its path.
            holder.selectTagView.setOnClickListener(SharingImageSelectActivity.this);

            layout.setTag(holder);
            holder.selectTagView.setTag(holder);
            return layout;
        }

        @Override
        public int getCount() {
            int count;
            // In the newest-images view one extra slot is reported for the camera tile and one
            // more for the video cover tile when shown, e.g. 40 rows give 41, or 42 with the
            // cover; an empty cursor still gives 1 and clears hasImages.
            if (startVerifyPhoneActivity()) {
                if (super.getCount() == 0) {
                    hasImages = false;
                    // only the capture tile
                    count = 1;
                } else {
                    hasImages = true;
                    count = super.getCount() + (selectVideoCover ? 2 : 1);
                }
            } else {
                count = super.getCount();
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            if (startVerifyPhoneActivity()) {
                if (position == 0) {
                    return null;
                } else {
                    return super.getItem(position - 1);
                }
            } else {
                return super.getItem(position);
            }
        }

        @Override
        public long getItemId(int position) {
            if (startVerifyPhoneActivity()) {
                if (position == 0) {
                    // Fixed id for the camera tile; other positions report the id of the cursor
                    // row one slot earlier.
                    return 1000001L;
                } else {
                    return super.getItemId(position - 1);
                }
            } else {
                return super.getItemId(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Overrides CursorAdapter's getView so the camera and video-cover tiles can be
                // shown without a cursor row; views are created with a null cursor.
                convertView = newView(context, null, parent);
            }

            GridItemHolder holder = (GridItemHolder) convertView.getTag();
            ViewGroup.LayoutParams p = holder.coverView.getLayoutParams();
            // Forces each tile's cover to the computed square height.
            p.height = itemHeight;
            holder.coverView.setLayoutParams(p);
            holder.position = position;

            if (startVerifyPhoneActivity()) {
                if (position == 0) {
                    Glide.with(context).load(R.drawable.share_cupture).into(holder.coverView);
                    holder.selectTagView.setVisibility(View.GONE);  
                    // An empty path keeps the camera tile out of selection checks, since
                    // isSelectedPath rejects empty strings.
                    holder.path ="";
                } else {
                    if(selectVideoCover && position == 1){//视频封面
                        showThumbnail(holder, videoCoverPath);
                    }else{
                        // Cursor rows start after the camera tile, and also after the video cover
                        // tile when present, e.g. grid position 5 reads row 3 when a cover is
                        // shown.
                        int delta = selectVideoCover ? 2 : 1;
                        if (getCursor().moveToPosition(position - delta)) {
                            bindView(convertView, context, getCursor());
                        }
                    }
                }
            } else {
                if (getCursor().moveToPosition(position)) {
                    bindView(convertView, context, getCursor());
                }
            }

            return convertView;
        }

    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> view, View imageview, int position, long id) {
            // Position 0 in the newest-images view is the camera tile; every other tile opens the
            // pager at its position.
            if (position == 0 && startVerifyPhoneActivity()) {
                captureImage();
            } else {
                GridItemHolder holder = (GridItemHolder) imageview.getTag();
                openImagePager(holder);
            }
        }
    }

    /**
     * Per-tile view state stored as the tag of both the tile and its tick view; path is the shown
     * file, or "" for the camera tile.
     */
    public static class GridItemHolder {

        public String path;
        public ImageView coverView;
        public ImageView selectTagView;
        public boolean selected = false;
        public int position;
    }

    /**
     * One popup row: a MediaStore bucket id (-1 for newest images), display name, newest image as
     * cover, and image count.
     */
    private static class Bucket {

        int bucketId;
        String bucketName;
        String coverPath;
        int imageCount;

        public Bucket(int id, String name) {
            bucketId = id;
            bucketName = name;
        }
    }

    private class BucketAdapter extends BaseAdapter {

        /**
         * Holds the list it was built with; addTask returns the activity's shared list, so the
         * adapter sees refreshes made there.
         */
        private List<Bucket> buckets;
        BucketItemHolder holder;

        BucketAdapter(List<Bucket> buckets) {
            this.buckets = buckets;
        }

        @Override
        public int getCount() {
            int count = buckets != null ? buckets.size() : 0;
            return count;
        }

        @Override
        public Object getItem(int position) {
            return getBucket(position);
        }

        public Bucket getBucket(int position) {
            Bucket bucket = buckets != null ? buckets.get(position) : null;
            return bucket;
        }

        @Override
        public long getItemId(int position) {
            // Popup rows use the bucket id as their item id, -1 for the newest-images row.
            return buckets.get(position).bucketId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new BucketItemHolder();
                convertView = View.inflate(SharingImageSelectActivity.this, R.layout.share_bucket_pop_item, null);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.bucket_thumail);
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.selectMark = (ImageView) convertView.findViewById(R.id.bucket_select);
                holder.nameText = (TextView) convertView.findViewById(R.id.bucket_info_name);
                holder.countText = (TextView) convertView.findViewById(R.id.bucket_info_num);
                convertView.setTag(holder);
            }

            holder = (BucketItemHolder) convertView.getTag();
            // The cover path is stored as the thumbnail's tag so the async load below can check
            // the row was not reused for another bucket.
            holder.thumbnail.setTag(getBucket(position).coverPath);
            holder.nameText.setText(getBucket(position).bucketName);
            holder.countText.setText("" + getBucket(position).imageCount);
            // The row for the currently loaded bucket gets the selected mark.
            if (getBucket(position).bucketId == selectedBucketId) {
                holder.selectMark.setBackgroundResource(R.drawable.share_select_bg);
            } else {
                holder.selectMark.setBackgroundResource(R.drawable.share_un_select_bg);
            }
            // Each bind decodes the cover off the UI thread; onPreExecute clears the old bitmap
            // first so a recycled row does not show the wrong image.
            TaskExecutor.execute(new AsyncTask() {
                private ImageView thumbnail = holder.thumbnail;

                @Override
                protected Object doInBackground(Object[] arg0) {
                    return loadThumbnail(arg0);
                }

                @Override
                protected void onPostExecute(Object result) {
                    showThumbnail((Bitmap) result);
                }

                @Override
                protected void onPreExecute() {
                    thumbnail.setImageBitmap(null);
                }

                protected Bitmap loadThumbnail(Object... params) {
                    Bitmap thumbnailBitmap = null;
                    try {
                        // Scaled down to fit 100 × 100; an OutOfMemoryError or other failure
                        // yields null, and then nothing is drawn.
                        thumbnailBitmap = ImageUtils.decodeScaledFit(getBucket(position).coverPath, 100, 100, true);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        Logger.warn("SharingSelectActivity", "OutOfMemoryError");
                    } catch (Exception e) {
                        Logger.error("SharingSelectActivity", e);
                    }
                    return thumbnailBitmap;
                }

                protected void showThumbnail(Bitmap thumb) {
                    // Applies the bitmap only if the row still carries this bucket's cover path
                    // and the decode succeeded.
                    if (thumbnail.getTag() != null && thumbnail.getTag().equals(getBucket(position).coverPath) && thumb != null) {
                        thumbnail.setImageBitmap(thumb);
                    }
                }
            });

            return convertView;
        }

        private class BucketItemHolder {

            ImageView thumbnail;
            ImageView selectMark;
            TextView nameText;
            TextView countText;
        }
    }

}
