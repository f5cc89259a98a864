/*
 * Shows downloaded, non-deleted videos from the video content provider in a three-column grid and
 * lets the user pick them, one by default or up to a limit passed in the launching intent. A
 * CursorLoader feeds VideoGridAdapter. Each bind starts a background task that fills the row's
 * VideoItemHolder with duration, resolution and local-file and sport flags, loads the cover with
 * Glide, and caches per-path results in three maps. Selection lives in a synchronized list of
 * paths, and lastSelectedHolder holds the row data that the complete button checks. In edit mode a
 * long clip goes to the crop screen; otherwise frames are extracted in the background while the
 * report editor opens, and outside edit mode the paths are returned as the activity result.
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
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.album.provider.VVideoDao;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.map.coord.MapUtils;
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
import java.util.List;

public class SharingExposureSelectActivity extends AbsActionbarActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, MsgListener {
	/**
	 * Bucket filter for reloadCursor; only a null filter or bucketId -1 builds a loader, any other
	 * value leaves the current one in place.
	 */
	private static class SelectFilter {
		int bucketId;
	}
	
	/**
	 * Per-row holder, stored as the tag of both the row view and its select marker so onItemClick
	 * and onClick get the same instance; newView sets the view fields and bindView and its
	 * background task fill the data fields.
	 */
	public static class VideoItemHolder {
		public ImageView coverImg;
		public ImageView videoTagImg;
		public ImageView selectTagImg;
		public String filePath;
		public boolean downloadFinished;
		public boolean hasLocalFile;
		public TextView durationTxt;
		public ImageView sportCoverImg;
		/** 标识当前任务是否加载成功 **/
		public boolean loaded = true;
		public String videoPath;
		public long duration;
		public String  resolution;
		public boolean hasSportInfo;
		/**
		 * Kept so that rebinding the row can cancel the load still running for the path it showed
		 * before.
		 */
		public AsyncTask<Object, Void, String> loadTask;
	}
	
	/**
	 * Taps on the row body try to play the video; taps on the marker are routed to onClick
	 * instead, because newView gives the marker its own listener.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
			//播放视频
			VideoItemHolder holder = (VideoItemHolder) arg1.getTag();
			addTask(holder);
		}
	}

	private CursorAdapter gridAdapter;
	private GridView gridView;
	private DisplayMetrics displayMetrics;
	
	private Context context; 
	private MediaCacheManager videoStore;
	private VideoOperateService eventSender;
	private ItemClickListener itemClickListener;
	
	/**
	 * One id shared by initLoader, restartLoader and destroyLoader, so all three act on the same
	 * loader.
	 */
	private static int loaderId = 102;
	private CursorLoader cursorLoader;
	private ContentResolver contentResolver;
	private boolean loaderInitialized = false;
	/**
	 * Picked paths in pick order; element 0 is the file the complete button checks for existence.
	 */
	private List<String> selectedPaths;
	/** 是否选择到编辑页面 */
	private boolean selectInterEditPage = false;
	/**
	 * These three caches are keyed by file path and filled by the row tasks; collectDurations also
	 * reads durationCache.
	 */
	private HashMap<String, Long> durationCache;
	private HashMap<String, String> resolutionCache;
	private HashMap<String,VideoFile> fileInfoCache;
	private List<SelectFilter> pendingFilters;
	
	/**
	 * Columns read by bindView and collectDurations; the selection in reloadCursor filters on the
	 * last two.
	 */
	private String[] projection = {
		"_id",
		"file_path",
		"create_date",
		"latitude",
		"longitude",
		"duration",
		"is_down_finish",
		"is_deleted"
	};
	//item列数
	private static final int columnNum = 3;
	/**
	 * Cover height in pixels, set in onDeviceConfirmed and applied to every cover in getView.
	 */
	public int itemSize = 0;
	
	/**
	 * A value of 1 means single-choice mode, where a new pick replaces the old one instead of
	 * being added.
	 */
	private int maxSelectNum = 1;
	private ActionBar actionBar;
	private String selectedCountFormat;
	private TextView selectedCountText;
	private PopupWindow popupWindow;
	private View customActionView;
	/**
	 * Data of the current pick, used by the complete button and openReportEdit; in multi-select
	 * mode it is the most recent pick.
	 */
	private VideoItemHolder lastSelectedHolder;
	
	private int selectedPosition = -1;
	private BitmapFactory.Options decodeOptions;
	/**
	 * Set on completion and read by the attachImagesAsync task; when null, the first report image
	 * is extracted from the video instead of copied.
	 */
	private ImageFile attachedImage;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Returns before any field is set up, which is why onDestroy checks popupWindow and
		// videoStore for null.
		if(!screenRotatable){
			finish();
			return;
		}
		// Order matters: onDeviceConfirmed creates the fields the later calls use, and
		// onSetupComplete creates selectedCountText before startVerifyPhoneActivity writes to it.
		enableGestures(true);
		onDeviceConfirmed();
		checkAppInitialized();
		saveRunningTime();
		onSetupComplete();
		startVerifyPhoneActivity();
		
		// A null filter loads every downloaded, non-deleted video.
		reloadCursor(null);
	}
	
	/**
	 * Initializes shared state (context, services, selection list, caches, itemSize, actionBar);
	 * it must run before the layout and action bar setup.
	 */
	private void onDeviceConfirmed(){
		context = this;
		videoStore = SdkCore.getInstance().mediaCacheManager;
		eventSender = SdkCore.getInstance().videoOperateService;
		contentResolver = getContentResolver();
		selectedPaths = Collections.synchronizedList(new ArrayList<String>());
		pendingFilters = new ArrayList<SelectFilter>();
		//grid item宽高
		int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.album_file_item_vertical_spacing);
		displayMetrics = this.getResources().getDisplayMetrics();
		// Splits the screen width across three columns after two gaps. Example: width 1080 and
		// spacing 6 give (1080 - 12) / 3 = 356.
		itemSize = (displayMetrics.widthPixels - (verticalSpacing * (columnNum - 1))) / columnNum;
		// Formatted with the number of selected paths by startVerifyPhoneActivity.
		selectedCountFormat = getString(R.string.share_select_vedio_num);
		actionBar = getSupportActionBar();
		
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inDither = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		durationCache = new HashMap<String, Long>();
		resolutionCache = new HashMap<String, String>();
		fileInfoCache = new HashMap<String,VideoFile>();
	}
	
	private void saveRunningTime(){
		setContentView(R.layout.sharing_vedio_select_activity_layout);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		actionBar.setDisplayHomeAsUpEnabled(false);
		gridView = (GridView)findViewById(R.id.file_layout_girdView);
		gridView.setNumColumns(columnNum);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setEmptyView(findViewById(R.id.tv_empty));
		// Starts without a cursor; the loader supplies one later through swapCursor, and until
		// then the empty view set above is shown.
		gridAdapter = new VideoGridAdapter(context, null, CursorAdapter.FLAG_AUTO_REQUERY);
		gridView.setAdapter(gridAdapter);
		itemClickListener = new ItemClickListener();
		gridView.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * Applies the launch extras: selection limit, preselected paths and edit-page mode. Missing
	 * extras keep the defaults of 1, none and false.
	 */
	private void checkAppInitialized() {
		Bundle extras = getIntent().getExtras();
		String []extraSelectList = null;
		if (extras != null) {
			maxSelectNum = extras.getInt("select_max_num", maxSelectNum);
			extraSelectList = extras.getStringArray("external_select_list");
			selectInterEditPage = extras.getBoolean("select_inter_editpage", false);
		}
		if(extraSelectList != null){
			for(String path : extraSelectList){
				// addSelectedPath does not check for duplicates, so the isSelected test here keeps
				// each path in the list once.
				if(!isSelected(path)){
					addSelectedPath(path);
				}
			}
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		return cursorLoader;
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		gridAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		updateCursor(loader, (Cursor)cursor);
	}
	
	public void updateCursor(Loader<Cursor> loader, Cursor cursor) {
		// CursorAdapter.swapCursor does not close the old cursor; the loader remains its owner.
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
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button returns RESULT_CANCELED with no data, unlike the cancel button,
			// which also returns the selected paths.
			setResult(RESULT_CANCELED);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@SuppressLint("InflateParams")
	@Override
	public void onSetupComplete() {
		super.onSetupComplete();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		customActionView = getLayoutInflater().inflate(R.layout.share_vedio_select_custom_layout, null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(customActionView, layout);
		selectedCountText = (TextView) customActionView.findViewById(R.id.bucket_name_text);
		selectedCountText.setVisibility(View.GONE);
		
		View completeBtn = customActionView.findViewById(R.id.select_complete_text);
		//设置背景颜色
		if(SdkCore.getInstance().resourceMgr.enabled && GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix) {
			completeBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.comm_transparent_00));
		}
		customActionView.findViewById(R.id.bucket_name_text_ly).setOnClickListener(this);
		customActionView.findViewById(R.id.select_complete_text_ly).setOnClickListener(this);
		customActionView.findViewById(R.id.comm_btn_cancel_ly).setOnClickListener(this);
	}
	
	@Override
	public boolean onMessage(int what, Object arg) {
		return false;
	}
	
	/**
	 * Null or empty paths are dropped, which is why removeSelectedPath and isSelected can treat
	 * them as absent.
	 */
	private void addSelectedPath(String path) {
		if (path != null && !path.isEmpty()) {
			selectedPaths.add(path);
		}
	}
	
	/**
	 * Scans the whole list for an equal path, then removes one equal element. When nothing
	 * matches, temp stays null and remove(null) leaves the list unchanged, since null is never
	 * added.
	 */
	private void removeSelectedPath(String path) {
		if (path != null && !path.isEmpty()) {
			String temp = null;
			for (String tempPath : selectedPaths) {
				if (path.equals(tempPath)) {
					temp = tempPath;
				}
			}
			selectedPaths.remove(temp);
		}
	}
	
	/**
	 * Linear scan by string equality; null or empty input is always false.
	 */
	private boolean isSelected(String path) {
		if (path != null && !path.isEmpty()) {
			for (String tempPath : selectedPaths) {
				if (path.equals(tempPath)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(popupWindow != null) {
			popupWindow.dismiss();
		}
		if(videoStore != null) {
			// Removes every listener this activity registered with the media cache manager.
			videoStore.unregisterAll(this);
		}
		getLoaderManager().destroyLoader(loaderId);
	}
	
	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only request code 6; any other code is ignored.
		switch (requestCode) {
		case 6:
			// Any result other than RESULT_CANCELED that carries select_result_list replaces the
			// whole selection with that list, skipping duplicates.
			if (resultCode != RESULT_CANCELED) {
				String []selectList = data.getStringArrayExtra("select_result_list");
				if (selectList != null) {
					selectedPaths.clear();
					for(String path : selectList){
						if(!isSelected(path)){
							addSelectedPath(path);
						}
					}
					// RESULT_OK returns the new selection straight to this activity's caller.
					// Other non-cancel codes keep the activity open with the count and marks
					// refreshed.
					if (resultCode == RESULT_OK) {
						setSelectionResult(true);
						finish();
					}
					startVerifyPhoneActivity();
					// Rebinding every row makes the select marks match the replaced list.
					gridAdapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Plays the video in LocalPlayerActivity as a one-item list at position 0. Until the row task
	 * has set hasLocalFile, and whenever the file is not local, a download-incomplete toast is
	 * shown instead.
	 */
	private void addTask(VideoItemHolder holder) {
		if(holder.downloadFinished && holder.hasLocalFile){
			Intent intent = new Intent(this, LocalPlayerActivity.class);
			String[] allPaths = new String[1]; 
			allPaths[0] = holder.videoPath;
			intent.putExtra("extra", allPaths);
			int position = 0;
			intent.putExtra("position", position);
			startActivity(intent);
		} else {
			ToastUtil.showLongRes(R.string.share_down_uncompleted);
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
	
	/**
	 * Writes the selection count into the action bar label; this needs onSetupComplete to have run
	 * first.
	 */
	private void startVerifyPhoneActivity() {
		selectedCountText.setText(MessageFormat.format(selectedCountFormat, selectedPaths.size()));
	}
	
	/**
	 * @param needToSaveResult
	 *            是否需要保存结果
	 */
	private void setSelectionResult(boolean needToSaveResult) {
		String []paths = selectedPaths.toArray(new String[selectedPaths.size()]);
		Intent intent = getIntent();
		intent.putExtra("select_result_list", paths);
		
		if (needToSaveResult == true) {
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
	}
	
	private void attachImagesAsync(final String thumbPath, final String path, final String res) {
		// In the background, writes the three report images to the fixed ReportEditActivity paths
		// and dispatches one event code after each step. An exception at any step skips the
		// remaining steps and their events and is only logged.
		TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
			
			protected Integer runInBackground(Object... params) {
				int result= 0;
				try {
					if(attachedImage != null) {
						//加上地图信息
						JpegGpsInfo gpsInfo = MapUtils.readExifGps(attachedImage.localUrl);
						Logger.info("SharingExposureSelectActivity","attachImage != null, gpsInfo = "+gpsInfo);
						FileUtils.copyFile(attachedImage.localUrl, ReportEditActivity.trafficEvtImagePath1, true);
						MapUtils.writeExifGps(VApplication.getAppContext(), ReportEditActivity.trafficEvtImagePath1, gpsInfo);
					}else{
						String outPutPath = ReportEditActivity.trafficEvtImagePath1;
						// If there is no attached photo, image 1 is a frame from the video taken
						// with argument 5.0f; images 2 and 3 use 2.0f and 8.0f.
						result = VideoOperateService.extractFrame(path,outPutPath, res,5.0f);
					}
					SdkCore.getInstance().videoOperateService.dispatch(196612, null);
				
					String outPutPath = ReportEditActivity.trafficEvtImagePath2;
					result = VideoOperateService.extractFrame(path,outPutPath, res,2.0f);
					SdkCore.getInstance().videoOperateService.dispatch(196613, null);
				
					String   output = ReportEditActivity.trafficEvtImagePath3;
					result = VideoOperateService.extractFrame(path,output, res,8.0f);
					SdkCore.getInstance().videoOperateService.dispatch(196614, null);
				}catch (Exception e){
					Logger.error("SharingExposureSelectActivity", e);
				}
				return result;
			}
			
			@Override
			protected Integer doInBackground(Object... params) {
				return runInBackground(params);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				applyResult(result);
			}
			
			protected void applyResult(Integer result) {
				super.onPostExecute(result);
			}
			
		});
		// Called right after the task is submitted, not from onPostExecute, so the report editor
		// can open while the images are still being written.
		openReportEdit();
	}
	
	/**
	 * Passes the current pick's path, duration and resolution plus the three image paths, then
	 * finishes. The caller must ensure lastSelectedHolder is non-null.
	 */
	private void openReportEdit() {
		Intent intent = new Intent(this, ReportEditActivity.class);
		intent.putExtra("extra_src_video_path", lastSelectedHolder.videoPath);
		intent.putExtra("extra_video_duration", lastSelectedHolder.duration);
		intent.putExtra("extra_video_resolution", lastSelectedHolder.resolution);
		intent.putExtra("extra_src_image_path1", ReportEditActivity.trafficEvtImagePath1);
		intent.putExtra("extra_src_image_path2", ReportEditActivity.trafficEvtImagePath2);
		intent.putExtra("extra_src_image_path3", ReportEditActivity.trafficEvtImagePath3);
		startActivity(intent);
		finish();
	}
	
	private void reloadCursor(SelectFilter filter) {
		//默认显示所有，单个设备显示全部
		if(filter == null || filter.bucketId == -1){
			// Shows rows with is_down_finish 1 and is_deleted 0, newest create_date first.
			cursorLoader = new CursorLoader(this, VVideoDao.CONTENT_URI, projection, "is_down_finish = ? and is_deleted = ?", new String[]{"1","0"}, "create_date desc");
			if (loaderInitialized) {
				getLoaderManager().restartLoader(loaderId, null, this);
			} else {
				getLoaderManager().initLoader(loaderId, null, this);
			}
		}
	}
	
	/**
	 * Returns one duration per selected path, in list order. Each comes from the cache, then a
	 * probe of the file, then the matching file_path row of the grid cursor. Example: an uncached
	 * path whose probe returns 0 and whose row holds a non-numeric duration gets 0; a path with no
	 * matching row also stays 0.
	 */
	private long[] collectDurations(){
		long[] allDurationArray = new long[selectedPaths.size()];
		long tempDuration;
		Cursor c = gridAdapter.getCursor();
		for(int i = 0; i < selectedPaths.size(); i++) {
			if(durationCache.containsKey(selectedPaths.get(i))){
				allDurationArray[i] = durationCache.get(selectedPaths.get(i));
			} else {
				tempDuration = VideoOperateService.getVideoDuration(selectedPaths.get(i));
				if(tempDuration > 0){
					allDurationArray[i] = tempDuration;
				} else if(c.moveToFirst()){
					String path, duration;
					
					int pathColumn = c.getColumnIndex("file_path");
					int durationColumn = c.getColumnIndex("duration");
					do {
						path = c.getString(pathColumn);
						if(selectedPaths.get(i).equals(path)){
							duration = c.getString(durationColumn);
							if(!StringUtils.isNumeric(duration))
								duration = "0";
							allDurationArray[i] = Long.parseLong(duration);
							break;
						}
					} while(c.moveToNext());
				}
			}
		}
		
		return allDurationArray;
	}
	
	private class VideoGridAdapter extends CursorAdapter{

		public VideoGridAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}
		
		@Override
		public int getCount() {
			return super.getCount();
		}
		
		@Override
		public Object getItem(int position) {
			return super.getItem(position);
		}
		
		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = newView(context, null, viewGroup);
			}
			VideoItemHolder holder = (VideoItemHolder) view.getTag();
			//设置图片高度
			android.view.ViewGroup.LayoutParams lp = holder.coverImg.getLayoutParams();
			lp.height = itemSize;
			holder.coverImg.setLayoutParams(lp);
			
			holder.sportCoverImg.getLayoutParams().height = itemSize;
			// The overlay receives the cover's LayoutParams instance, so both views end up
			// itemSize tall.
			holder.sportCoverImg.setLayoutParams(lp);
			
			Cursor c = getCursor();
			if (!c.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}
			bindView(view, context, c);
			return view;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final VideoItemHolder holder = (VideoItemHolder) view.getTag();
			final String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
			final String id = cursor.getString(cursor.getColumnIndex("_id"));
			String name = FileUtils.getFileName(filePath);
			// The sport overlay shows only for file names that start with f_sport_; gpsInfo below
			// is used only in the log line.
			holder.sportCoverImg.setVisibility(name.startsWith("f_sport_") ? View.VISIBLE : View.GONE);
			final String gpsInfo = cursor.getString(cursor.getColumnIndex("latitude"))+":"+cursor.getString(cursor.getColumnIndex("longitude"));
			// Rows with a null path or id keep whatever the recycled view last showed.
			if(filePath != null && id != null) {
				// A recycled row that held the last pick keeps that pick's data in a holder of its
				// own, so completion still works on the picked video and not on this row's.
				if(lastSelectedHolder == holder && !filePath.equals(holder.videoPath)) {
					lastSelectedHolder = new VideoItemHolder();
					lastSelectedHolder.selectTagImg = holder.selectTagImg;
					lastSelectedHolder.filePath = holder.filePath;
					lastSelectedHolder.videoPath = holder.videoPath;
					lastSelectedHolder.downloadFinished = holder.downloadFinished;
					lastSelectedHolder.hasLocalFile = holder.hasLocalFile;
					lastSelectedHolder.duration = holder.duration;
					lastSelectedHolder.resolution = holder.resolution;
				}
				//画选择标识
				int downloadFinishedIndex = cursor.getInt(cursor.getColumnIndex("is_down_finish"));
				// The loader query already requires is_down_finish = 1, so this is normally true.
				holder.downloadFinished = downloadFinishedIndex == 1;
				holder.videoPath = filePath;
				holder.selectTagImg.setVisibility(View.VISIBLE);
				holder.coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				//是否选中
				if (isSelected(filePath)) {
					holder.selectTagImg.setBackgroundResource(R.drawable.bg_select_tag);
					// In single-choice mode, rebinding the picked row makes its holder the current
					// pick again after it scrolls back into view.
					if(maxSelectNum == 1) {
						lastSelectedHolder = holder;
					}
				} else {
					holder.selectTagImg.setBackgroundResource(R.drawable.bg_unselect_tag);
				}

				// Reloads only when the row now shows a different path or the previous load found
				// no cover; rebinding the same loaded path does no work.
				if(!filePath.equals(holder.filePath) || !holder.loaded) {
					holder.filePath = filePath;
					//快速滑动的时候取消前面未完成的task
					if(holder.loadTask != null){
						// cancel(true) asks the previous task to stop. Its captured path no longer
						// equals holder.filePath, so the checks below keep it from writing this
						// row's resolution, flags or cover.
						holder.loadTask.cancel(true);
					}
					holder.loadTask = new AsyncTask<Object,Void,String>() {
						private VideoItemHolder itemHolder = holder;
						private String path = holder.filePath;
						long duration;
						@Override
						protected String doInBackground(Object... arg0) {
							return loadInBackground(arg0);
						}

						@Override
						protected void onPostExecute(String result) {
							applyResult(result);
						}

						@Override
						protected void onPreExecute() {
							//防止重新展示之前图片
							itemHolder.coverImg.setImageBitmap(null);

							super.onPreExecute();
						}
						// Duration comes from the cache or a probe; negative probes are not
						// cached, so they are retried on the next load. Resolution is probed with
						// a 1920x1080 default, cached as returned, and a null result falls back to
						// the default.
						protected String loadInBackground(Object ... vals) {
							//加载视频时长，先读取缓存
							if(durationCache.containsKey(holder.filePath)){
								duration = durationCache.get(holder.filePath);
							} else {
								duration = VideoOperateService.getVideoDuration(holder.filePath);
								if(duration >= 0){
									durationCache.put(holder.filePath, duration);
								}
							}
							holder.duration = duration;

							String resolution;
							if(resolutionCache.containsKey(holder.filePath)){
								resolution = resolutionCache.get(holder.filePath);
							}else {
								resolution = VideoOperateService.getVideoResolution(holder.filePath,"1920x1080");
								resolutionCache.put(holder.filePath, resolution);
							}
							if(path.equals(holder.filePath)) {
								holder.resolution = resolution==null?"1920x1080":resolution;

								Logger.info("SharingExposureSelectActivity", "path="+holder.filePath+",id="+id+",duation="+duration+",gosinfo="+gpsInfo+",holder.resolution="+holder.resolution);
							}

							VideoFile imgFile;
							if(fileInfoCache.containsKey(holder.filePath)){
								imgFile = fileInfoCache.get(holder.filePath);
							}else {
								// The database record is cached only when its duration is not
								// negative.
								imgFile = videoStore.videoDao.findByPath(holder.filePath);
								if(imgFile.duration >= 0){
									fileInfoCache.put(holder.filePath, imgFile);
								}
							}

							if(path.equals(holder.filePath)) {
								//加载球标
								int queryDataStatus = SportHelper.queryDataStatus(holder.filePath);
								holder.hasSportInfo = queryDataStatus >= 0;

								// hasLocalFile is true only when the record's isHidden is set and
								// the file exists on disk.
								holder.hasLocalFile = imgFile != null ? imgFile.isHidden : false;
								if(holder.hasLocalFile) {
									holder.hasLocalFile = new File(holder.filePath).exists();
								}
							}

							//加载图片
							imgFile = new VideoFile(new File(holder.filePath));
							if(imgFile.duration <= 0) {
								return null;
							} else {
								return imgFile.cacheImgUrl;
							}
						}

						protected void applyResult(String result) {
							// Durations of 0 or more are shown even when no cover was found.
							if(duration>=0){
								itemHolder.durationTxt.setText(TimeUtils.formatElapsedShort(duration));	
							}
							if(result == null) {
								itemHolder.loaded = false;	
							} else {
								itemHolder.loaded = true;
								if(path.equals(holder.filePath)) {
									// The video tag is visible only when sport data was found.
									holder.videoTagImg.setVisibility(!holder.hasSportInfo ? View.INVISIBLE : View.VISIBLE);	
									try {
										// Glide skips its disk cache here, because the image is
										// already a local file.
										Glide.with(SharingExposureSelectActivity.this.context).load(new File(result)).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.coverImg);
									} catch (Exception e) {
										Logger.error("SharingExposureSelectActivity", e);
									}
								}
							}
						}
					};
					TaskExecutor.execute(holder.loadTask);
				}
			}
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			VideoItemHolder holder = new VideoItemHolder();
			View v = View.inflate(SharingExposureSelectActivity.this, R.layout.share_vedio_griditem_layout, null);
			holder.coverImg = (ImageView) v.findViewById(R.id.file_cover_img);
			holder.selectTagImg = (ImageView) v.findViewById(R.id.select_tag_img);
			holder.durationTxt = (TextView) v.findViewById(R.id.video_duration_txt);
			holder.videoTagImg = (ImageView) v.findViewById(R.id.video_tag_img);
			holder.sportCoverImg = (ImageView) v.findViewById(R.id.file_sr_cover);
			holder.selectTagImg.setOnClickListener(SharingExposureSelectActivity.this);
			v.setTag(holder);
			//给点选择控件也设置holder
			holder.selectTagImg.setTag(holder);
			return v;
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.select_tag_img:
				// A tap on an unselected row selects it if there is room; single-choice mode
				// always has room, because it clears the list and unmarks the previous pick first.
				// A tap on a selected row deselects it, but lastSelectedHolder is left unchanged.
				// Example: with a limit of 3 and three picks, a fourth tap shows the limit toast
				// and changes nothing.
				VideoItemHolder holder = (VideoItemHolder) v.getTag();
				if (!isSelected(holder.filePath)) {
					if(maxSelectNum == 1 || selectedPaths.size() < maxSelectNum) {
						//仅仅选择一个文件
						if (maxSelectNum == 1) {
							//取消上张已经选择的照片
							selectedPaths.clear();
							if(lastSelectedHolder !=null) {
							   lastSelectedHolder.selectTagImg.setBackgroundResource(R.drawable.bg_unselect_tag);
							}
						}
						addSelectedPath(holder.filePath);
						holder.selectTagImg.setBackgroundResource(R.drawable.bg_select_tag);
						lastSelectedHolder = holder;
					}  else {
						ToastUtil.showLong(MessageFormat.format(getString(R.string.share_select_limit_vedio), maxSelectNum));
						// Skips the count refresh, since the selection did not change.
						break;
					}
				} else {
					removeSelectedPath(holder.filePath);
					holder.selectTagImg.setBackgroundResource(R.drawable.bg_unselect_tag);
				}
				startVerifyPhoneActivity();
				break;
			case R.id.comm_btn_cancel_ly:
				// Cancel still returns the current paths, under RESULT_CANCELED.
				setSelectionResult(false);
				finish();
				break;
			case R.id.select_complete_text_ly:
				//是否已经选中
				if (selectedPaths.size() <= 0) {
					ToastUtil.showLongRes(R.string.share_select_some_vedio);
					break;
				}
				//是否存在
				File file = new File(selectedPaths.get(0));
				boolean exist = file.exists();
				if(!exist) {
					ToastUtil.showLongRes(R.string.album_con_deleted_file);
					break;
				}
				if(lastSelectedHolder == null || !lastSelectedHolder.downloadFinished || !lastSelectedHolder.hasLocalFile){
					ToastUtil.showLongRes(R.string.share_down_uncompleted);
					break;
				}
				 if(FileUtils.isSmallStream(lastSelectedHolder.videoPath)){
					 ToastUtil.showLongRes(R.string.report_select_video_is_smallstream);
					 break;
				 }
				if(!isShareableFile(lastSelectedHolder.videoPath)){
					ToastUtil.showLongRes(R.string.report_unsport_tip);
					break;
				}
				
				// RESULT_OK is set before the edit-mode branch, so a clip that is too short leaves
				// the activity open with the OK result already set.
				setSelectionResult(true);
				if (selectInterEditPage) {
					// Under 5000 shows a toast; over 20000 goes to the crop screen; anything from
					// 5000 to 20000 (for example 12000) goes on to the report images.
					if(lastSelectedHolder.duration < 5000){
						ToastUtil.showShortRes(R.string.share_video_time_too_short);
						break;
					}
					
					if(lastSelectedHolder.duration > 20000) {
						// The crop screen receives the selected paths under all_res_list,
						// collectDurations for them, and a one-element resolution array holding
						// the current pick's resolution.
						String[] allPaths = selectedPaths.toArray(new String[selectedPaths.size()]);
						String[] allReses = new String[1]; 
						allReses[0] = lastSelectedHolder.resolution;
						Intent intent = new Intent(this, ShareVideoCropActivity.class);
						intent.putExtra("all_res_list", allPaths);
						intent.putExtra("all_duration_list", collectDurations());
						intent.putExtra("all_relution_list", allReses);
						intent.putExtra("is_from_SharingExposureSelectActivity", true);
						startActivity(intent);
						finish();
						break;
					}
					Logger.info("SharingExposureSelectActivity", "lastSelect.attchVedioPath = "+lastSelectedHolder.videoPath);
					attachedImage = SdkCore.getInstance().mediaCacheManager.imageDao.findByAttachVideoName(lastSelectedHolder.videoPath, true);
					// An attached photo is used only when its isHidden flag is set; otherwise
					// image 1 is extracted from the video.
					if(attachedImage != null && !attachedImage.isHidden) {
						attachedImage = null;
					}
					//复制照片
					attachImagesAsync(lastSelectedHolder.filePath,lastSelectedHolder.videoPath,lastSelectedHolder.resolution);
				} else {
					// Outside edit mode, completing just finishes and returns the RESULT_OK data
					// set above.
					finish();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Rejects a file whose name contains any of the four prefixes anywhere, not only at the start.
	 * Example: f_share_clip.mp4 returns false, and clip.mp4 returns true.
	 */
	private boolean isShareableFile(String path) {
		String name = FileUtils.getFileName(path);
		if(name.contains("f_video_")) return false;
		if(name.contains("f_network_")) return false;
		if(name.contains("f_sport_")) return false;
		if(name.contains("f_share_")) return false;
		return true;
	}
}
