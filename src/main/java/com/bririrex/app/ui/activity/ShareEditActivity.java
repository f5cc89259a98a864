/*
 * Lets the user edit a share post (photos, a recorded motion track with photos, or one compressed
 * video) and then preview or upload it. `parseIntent` picks the mode from the intent and aliases
 * `resObjs` to the list owned by the `ShareTransferManager` singleton. The image grid, the map
 * markers, the location picker and `buildResfrag` all read that same list, so any change made
 * through the manager appears in all of them. `onCreate` wires views, data and listeners in a
 * fixed order. `buildResfrag` then turns the form state into the shared `resfrag` field, which
 * `publish` hands to `ShareUploadHandler` and `preview` hands to a detail activity.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.gps.model.TrackPair;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.map.BaseMapAdapter;
import com.bririrex.app.sdk.map.MapApi;
import com.bririrex.app.sdk.bz.cluster.CameraState;
import com.bririrex.app.sdk.bz.cluster.ClusterItem;
import com.bririrex.app.sdk.bz.cluster.LatLngBoundsBuilder;
import com.bririrex.app.sdk.bz.cluster.MarkerWrapper;
import com.bririrex.app.sdk.bz.cluster.OverlayFactory;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.bz.resmgr.resource.ResourceManager;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.transfer.TransferCallback;
import com.bririrex.app.sdk.bz.transfer.share.ShareTransferManager;
import com.bririrex.app.sdk.bz.video.StatusListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.handlerview.ShareUploadHandler;
import com.bririrex.app.ui.handlerview.ddsport.SportHelper;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.SpanHelper;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.helper.WeChatAuth;
import com.bririrex.app.ui.share.SharePlatform;
import com.bririrex.app.ui.video.VideoOperateMgr;
import com.bririrex.app.ui.widget.OnRoadDriveScoreLayout;
import com.bririrex.app.ui.widget.VMapView;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.gridview.DragReorderAdapter;
import com.bririrex.app.ui.widget.gridview.VGridView;
import com.bririrex.app.ui.widget.switcher.Switch;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ShareEditActivity extends InternetNeedActivity
		implements View.OnClickListener {
	protected InputMethodManager inputMethodManager;
	private View overlayLayout;
	private ScrollView rootScrollView;
	private View themeLayout, themeCancelBtn;
	private VNetworkImageView themeCoverImg;
	private EmojiconEditText storyDescEdit;
	private EmojiconEditText themeDescEdit;
	private TextView themeStoryNumText, themeReleaseTimeText,
			themeDescWordNumText, storyDescWordNumText;

	/**
	 * Pixel edge used as both width and height when decoding or requesting the theme cover image.
	 */
	private int themeCoverSize;
	private VGridView imageGridView;
	private GridImageAdapter gridAdapter;
	/**
	 * Set once in `initViews` from the screen width. `GridImageAdapter` uses these values to size
	 * each thumbnail and the total grid height.
	 */
	private int gridSpacing, gridItemSize;
	private TextView imageGridHint;
	private RelativeLayout trackSelectLayout;
	private TextView trackSelectText;

	private Context context;
	private boolean isVideo;
	private String srcVideoPath;
	private String zipVideoPath;
	private boolean videoShare;
	private LoadingDialog progressDialog = null;

	private View mapView;
	private BaseMapAdapter traceMapHelper;
	/**
	 * Bounds of the geotagged images, rebuilt only by `refreshMarkers(true)`. It stays null until
	 * the first rebuild, and the locate button checks for that null.
	 */
	private LatLngBoundsBuilder trackBounds;
	/**
	 * Handle of the polyline that joins the image positions outside track mode. Each overlay
	 * rebuild removes it and draws it again, so there is at most one line at a time.
	 */
	private Object mapOverlay;
	private OnRoadDriveScoreLayout driveScoreLayout;
	private View waitView;
	/**
	 * Input for clustering: one item per geotagged image, sized to the measured marker view. It is
	 * refilled only on an overlay rebuild; zoom changes recluster the existing items.
	 */
	private List<ClusterItem> markerItems = new ArrayList<ClusterItem>();
	/**
	 * Marker handles returned by `convertMarker` for the current clusters. `refreshMarkers`
	 * removes every one of them before drawing new ones, so none are left stale.
	 */
	private List<Object> markers = new ArrayList<Object>();

	private View locationLayout, locationPopupView;
	private ImageView locationImg;
	private TextView locationText;
	private BottomDialog locationDialog;
	private ListView locationListView;
	/**
	 * Filled by `LocationAdapter.notifyDataSetChanged` from the manager and reduced to one entry
	 * per short address.
	 */
	private List<VLocationInfo> locationList = new ArrayList<VLocationInfo>();
	/**
	 * Null means no location is attached. `buildResfrag` then writes an empty address and a fixed
	 * coordinate pair instead.
	 */
	private VLocationInfo selectedLocation;
	private LocationAdapter locationAdapter;

	private BottomDialog themeDialog;
	private EmojiconTextView themeNewText;
	private EmojiconTextView themeAppendText;
	private View themeView;

	private ImageView moreBtnImg;
	private Switch permissionSwitch;
	private WeChatAuth weChatAuth;

	/**
	 * The same list instance as `resObjManager.resObjs`, so `loadObjects` and `toggleSelect`
	 * change it directly. In video mode index 0 holds the single video object, and several methods
	 * read `get(0)` on that basis.
	 */
	private ArrayList<ResObj> resObjs; // 可编辑资源对象
	private boolean isTrackMode; // 轨迹模式下不能增加，不能重新排序
	private Resfrag resfrag;
	/**
	 * Story returned by `findById(-1L)` on a background task. It stays null when the lookup throws
	 * or finds nothing, and then the append option is never shown.
	 */
	private Resfrag parentStory;
	private MotionTrack motionTrack;
	/**
	 * Cleared once the parent story would have 10 or more children, counting the new one.
	 */
	boolean canAppend = true;
	/**
	 * Parent's child count plus one for the story being shared. It stays 0 when the parent has no
	 * child list.
	 */
	private int childStoryCount;
	private String videoResolution;

	/**
	 * Starts as the video thumbnail from the intent and is replaced by the first path returned
	 * from the cover picker. The "new story" action uses it as the default cover in video mode.
	 */
	private String coverPath;
	private boolean sportOpen;
	/**
	 * Set only when the sport file next to the source video really exists on disk. It is forwarded
	 * to the video preview.
	 */
	private String sportDataPath;
	private TransferCallback resObjListener;
	private ShareTransferManager resObjManager;
	private MenuItem saveMenuItem, previewMenuItem;
	private ShareUploadHandler shareManager;
	private ImageView videoCoverImage;
	private VideoOperateService videoTaskManager;

	private boolean videoFiltered;
	private long videoDuration;

	private String wordNumHint;
	String loadingText;
	private boolean isPublishing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Everything below must run in this order. `parseIntent` fills `resObjs` and `resfrag`,
		// which `initViews` (through `loadVideoCover`) and `initData` read. `bindListeners` needs
		// the views from `initViews`, and it creates the `resObjListener` that `onResume` later
		// passes to `startTransfer`.
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Keeps the keyboard closed on entry and pans rather than resizes the window when it
		// opens, so the map and grid sizes computed below stay valid.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		setContentView(R.layout.share_edit_image_activity);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getSupportActionBar().setTitle(R.string.share_edit_image_title);
		context = this;
		resObjManager = ShareTransferManager.getInstance();
		// The null second argument is passed as given. This handler both holds the selected sync
		// platform and performs the upload.
		shareManager = new ShareUploadHandler(context, null);
		videoTaskManager = VideoOperateService.getInstance(getApplicationContext());
		loadingText = getString(R.string.share_video_compressing);
		// Must come before `initViews`. The video cover loader started there walks `resObjs`,
		// which this call fills.
		parseIntent();
		initViews();
		initData();
		bindListeners();
		initCustomActionBar();
		SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(
				StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_PAGE));
	}

	/**
	 * Finds the views and sizes the grid, map and video cover from the screen width. It also
	 * builds the two bottom dialogs (location and theme) from inflated layouts, and starts loading
	 * the video cover.
	 */
	private void initViews() {
		rootScrollView = (ScrollView) findViewById(R.id.root_scroll_view);
		waitView = findViewById(R.id.wait_view_layout);
		overlayLayout = findViewById(R.id.overlay_layout);
		themeLayout = findViewById(R.id.theme_layout);
		themeCoverImg = (VNetworkImageView) findViewById(R.id.theme_cover_img);
		themeDescEdit = (EmojiconEditText) findViewById(R.id.theme_desc_edit);
		themeStoryNumText = (TextView) findViewById(R.id.theme_story_num_text);
		themeReleaseTimeText = (TextView) findViewById(R.id.theme_release_time_text);
		themeDescWordNumText = (TextView) findViewById(R.id.theme_desc_word_num_text);
		themeCancelBtn = findViewById(R.id.theme_cancel_btn);

		themeCoverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// This tag records whether the theme panel is a new story (true) or an append (false).
		// `publish`, `preview` and `buildResfrag` cast it to `Boolean`, so it must never be left
		// null.
		themeLayout.setTag(false);
		themeCoverSize = getResources()
				.getDimensionPixelSize(R.dimen.share_theme_cover_size);

		storyDescEdit = (EmojiconEditText) findViewById(R.id.story_desc_edit);
		storyDescWordNumText = (TextView) findViewById(R.id.story_desc_word_num_text);
		storyDescWordNumText.setVisibility(View.GONE);

		imageGridHint = (TextView) findViewById(R.id.image_grid_hint);
		trackSelectText = (TextView) findViewById(R.id.image_track_select_text);
		trackSelectLayout = (RelativeLayout) findViewById(R.id.image_track_select_layout);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		gridSpacing = getResources()
				.getDimensionPixelSize(R.dimen.album_file_item_vertical_spacing);
		int marginSpacing = getResources()
				.getDimensionPixelSize(R.dimen.onroad_share_margin_border_spacing);
		// Four columns with three gaps and two outer margins. For example, width 1080 with spacing
		// 10 and margin 20 gives (1080 - 30 - 40) / 4 = 252 px per cell.
		gridItemSize = (metrics.widthPixels - gridSpacing * 3
				- marginSpacing * 2) / 4;
		imageGridView = (VGridView) findViewById(R.id.image_girdView);
		imageGridView.setNumColumns(4);
		gridAdapter = new GridImageAdapter();
		imageGridView.setAdapter(gridAdapter, true);
		imageGridView.setOnItemClickListener(gridAdapter);
		imageGridView.setVerticalScrollBarEnabled(false);

		// map helper
		VMapView trackMapView = (VMapView) findViewById(R.id.trace_map_wrapper);
		traceMapHelper = trackMapView.getAdapter();
		mapView = traceMapHelper.getMapView();
		traceMapHelper.setTrafficEnabled(false);
		traceMapHelper.setCompassEnabled(false);
		traceMapHelper.setCompassEnabled(false);
		traceMapHelper.setBuildingsEnabled(false);
		traceMapHelper.setZoomEnabled(false);
		// Gives the map view the scroll view that contains it.
		trackMapView.setParentView(rootScrollView);
		// set map layout
		FrameLayout traceMapParentOuterLayout = (FrameLayout) findViewById(
				R.id.trace_map_parent_layout);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) traceMapParentOuterLayout
				.getLayoutParams();
		// Map frame width is the screen width minus the left margin on both sides, and height is
		// 16:9 of that. For example, 1080 with margin 24 gives width 1032 and height 1032 * 9 / 16
		// = 580.
		layoutParams.width = metrics.widthPixels - layoutParams.leftMargin * 2;
		layoutParams.height = layoutParams.width * 9 / 16;
		traceMapParentOuterLayout.setLayoutParams(layoutParams);
		traceMapHelper.convertMarker(OverlayFactory.createPolygon(1));

		videoCoverImage = (ImageView) findViewById(R.id.video_cover_image);
		FrameLayout.LayoutParams temLayoutParams = (FrameLayout.LayoutParams) videoCoverImage.getLayoutParams();
		temLayoutParams.width = metrics.widthPixels - DisplayUtils.dpToPx(this, 16.0F) * 2;
		// Height is taken from the map frame's width, not from the cover's own width, so both
		// boxes get the same 16:9 height.
		temLayoutParams.height = layoutParams.width * 9 / 16;
		videoCoverImage.setLayoutParams(temLayoutParams);
		// `loadVideoCover` reads the decode size from this tag, so the tag must be set before that
		// call.
		videoCoverImage.setTag(temLayoutParams);
		videoCoverImage.setOnClickListener(this);
		loadVideoCover();

		locationLayout = findViewById(R.id.location_layout);
		locationImg = (ImageView) findViewById(R.id.location_img);
		locationText = (TextView) findViewById(R.id.location_text);
		locationPopupView = View.inflate(this,
				R.layout.share_edit_choose_location_layout, null);
		locationListView = (ListView) locationPopupView
				.findViewById(R.id.location_listview);
		locationAdapter = new LocationAdapter();
		locationListView.setAdapter(locationAdapter);
		locationDialog = new BottomDialog(this, locationPopupView);
		locationDialog.setMatchWidth(true);
		// Taps outside the dialog do not close it. Only back or the delete entry close it; the
		// theme dialog below is set up the same way.
		locationDialog.setOutsideCancelable(false);

		permissionSwitch = (Switch) findViewById(R.id.permission_switch);
		moreBtnImg = (ImageView) findViewById(R.id.more_btn_img);

		themeView = View.inflate(this, R.layout.share_edit_choose_theme_layout,
				null);
		themeNewText = (EmojiconTextView) themeView
				.findViewById(R.id.theme_new_text);
		themeAppendText = (EmojiconTextView) themeView
				.findViewById(R.id.theme_append_text);
		themeDialog = new BottomDialog(this, themeView);
		themeDialog.setMatchWidth(true);
		themeDialog.setOutsideCancelable(false);

		driveScoreLayout = (OnRoadDriveScoreLayout) findViewById(R.id.onroad_drive_score);

		findViewById(R.id.share_video_publish_bt)
				.setOnClickListener(ShareEditActivity.this);
	}


	/**
	 * Decides among three modes: video, track (a `Resfrag` with a motion track arrives in the
	 * intent) or plain photos. It sets `isTrackMode` and `resfrag.contentType`, builds the single
	 * video object, and points `resObjs` at the manager's list.
	 */
	private void parseIntent() {
		isVideo = getIntent().getBooleanExtra("extra_video_flag",
				false);
		ResObj video;
		if (isVideo) {
			isTrackMode = false;
			resfrag = new Resfrag();
			video = new ResObj();
			videoShare = getIntent()
					.getBooleanExtra("extra_video_share", false);
			sportOpen = getIntent().getBooleanExtra(
					"extra_video_isopen_sport", false);
			srcVideoPath = getIntent()
					.getStringExtra("extra_src_video_path");
			zipVideoPath = getIntent()
					.getStringExtra("extra_zip_video_path");
			videoResolution = getIntent()
					.getStringExtra("extra_video_resolution");
			videoFiltered = getIntent().getBooleanExtra(
					"extra_video_filtered", false);

			video.createTime = System.currentTimeMillis();
			video.thumbPath = getIntent()
					.getStringExtra("extra_video_cover");
			coverPath = video.thumbPath;
			// The uploaded file is the compressed copy; the source path is kept only for sport
			// data, video info and the cover chooser.
			video.localPath = zipVideoPath;
			video.isH265Video = SportFileUtils
					.isMarkedSportFile(FileUtils.getFileName(video.localPath));
			video.duration = getIntent().getLongExtra(
					"extra_video_duration", 0L);
			video.type = 2;
			video.name = FileUtils.getFileName(zipVideoPath);
			// Renames the upload, e.g. "f_video_1.mp4" becomes "f_share_1.mp4". Names without the
			// prefix are kept as they are.
			if (video.name.contains("f_video_")) {
				video.name = video.name.replace("f_video_",
						"f_share_");
			}
			video.des = "";
			// Sport data is attached when this is a video share or the sport overlay is off. The
			// template type follows from the sport file path even when that file does not exist.
			if (videoShare || !sportOpen) {
				String resSportPath = SportHelper
						.getSportFilePath(srcVideoPath);
				video.resourcePathLocal = resSportPath;
				video.occurrenceTime = System.currentTimeMillis();
				video.templateType = SportHelper.getVideoSourceType(resSportPath);

				// `sportDataPath` is set only when the file exists, so the preview never receives
				// a path to a missing file.
				if (!StringUtils.isEmpty(resSportPath) && new File(resSportPath).exists()) {
					sportDataPath = resSportPath;
				}
			}
			ResObj.formatLocation(video, null, new VLatLng("0000.00000", "00000.00000", 0));

			resfrag.contentType = 1;

			videoDuration = video.duration;
			// When the video service reports the source as local, the object is marked
			// uncompressed and its quality comes from the source resolution. At least 2K also sets
			// the fragment's `typeId` to 3.
			VideoOperateMgr.VideoInfo videoInfo = VideoOperateMgr.getInstance().getVideoInfo("file://" + srcVideoPath);
			if(videoInfo != null && videoInfo.isLocal){
				video.isCompressed = false;
				video.quality = VideoOperateService.getResolutionLevel(videoResolution);
				if(VideoOperateService.isAtLeast2K(videoResolution)){
					resfrag.typeId = 3;
				}
			}

			// For a still-compressed video whose resolution level is 6, the thumbnail is cropped
			// from the bottom and scaled to 1920x1080 in place, overwriting its own file.
			if(VideoOperateService.getResolutionLevel(videoResolution) == 6 && video.isCompressed) {
				ImageUtils.cropBottomAndScale(video.thumbPath, video.thumbPath, 1920, 1080);
			}

			Logger.i("ShareEditActivity", "video srcVideoPath = " + srcVideoPath + ", duration = " + video.duration
					+ ",zipVideoPath=" + zipVideoPath+",src videoResolution="+videoResolution+",video.isCompressed="+video.isCompressed
					+",video.quality="+video.quality);

		} else {
			// With no video flag, a parcelable fragment means track mode. Its track is kept so
			// `drawTrack` can render it and save a new thumbnail.
			resfrag = (Resfrag) getIntent().getParcelableExtra("extra_resfrag");
			if (resfrag != null) {
				isTrackMode = true;
				motionTrack = resfrag.track;
				// 清空track的缩略图,因为需要重新截图
				motionTrack.thumbUrl = null;
				resfrag.contentType = 2;
				video = null;
			} else {
				isTrackMode = false;
				resfrag = new Resfrag();
				resfrag.contentType = 0;
				video = null;
			}
		}

		// From here on, `resObjs` and the manager share one list. Multi-select is on only in track
		// mode, and the cap of 9 matches the limit shown in the grid's toast.
		resObjs = resObjManager.resObjs;
		resObjManager.multiSelect = isTrackMode;
		resObjManager.maxSelectCount = 9;

		// Added after the aliasing above, so the video object goes into the manager's list where
		// the grid and `buildResfrag` find it.
		if(isVideo){
			resObjs.add(video);
		}
	}

	/**
	 * Shows the video cover or the map-and-grid block depending on mode, and loads the first
	 * images. It resets both word counters and the theme panel, looks up a parent story on a
	 * background task, picks the default sync platform and starts as public.
	 */
	private void initData() {
		if (isVideo) {
			findViewById(R.id.map_and_image_layout).setVisibility(View.GONE);
			findViewById(R.id.video_cover_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.map_and_image_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.video_cover_layout).setVisibility(View.GONE);

			if (isTrackMode) {
				imageGridHint.setText(R.string.share_edit_track_hint);
				// Only photos whose files still exist are loaded. A track whose photos were all
				// deleted gives an empty array, and the grid then shows no cells in track mode.
				ArrayList<String> file2s = new ArrayList<String>();

				for(ResObj resObj : resfrag.resobjs){
					if(new File(resObj.localPath).exists()){
						file2s.add(resObj.localPath);
					}
				}


				driveScoreLayout.setVisibility(View.VISIBLE);
				driveScoreLayout.setData(resfrag);
				onImagesSelected(file2s.toArray(new String[file2s.size()]));
				drawTrack();
			} else {
				String[] selectFiles = getIntent()
						.getStringArrayExtra("select_result_list");
				if (selectFiles != null) {
					imageGridHint.setText(R.string.share_edit_image_hint);
					onImagesSelected(selectFiles);
				}
			}
		}


		wordNumHint = getString(R.string.comm_word_num_hint);
		// The counters show remaining characters over the limit, so an empty field shows the full
		// limit.
		storyDescWordNumText.setText(MessageFormat.format(wordNumHint, "2000/2000"));
		themeDescWordNumText.setText(MessageFormat.format(wordNumHint, "40/40"));
		themeLayout.setVisibility(View.GONE);
		themeLayout.setTag(false);
		String titleStr = getString(R.string.share_edit_theme_new);
		Spanned tipsSpanned = SpanHelper.buildStyledText(context,
				getString(R.string.share_edit_theme_new_hint),
				R.style.share_edit_theme_title_style);
		themeNewText.setStrings(titleStr, tipsSpanned);
		// 默认没有
		themeView.findViewById(R.id.theme_append_layout).setVisibility(View.GONE);
		// The database lookup runs off the UI thread. The append option stays hidden (see the
		// layout call above) unless a parent story is found.
		TaskExecutor.execute(new AsyncTask<Object, Object, Resfrag>() {
			@Override
			protected Resfrag doInBackground(Object... params) {
				try {
					parentStory = SdkCore.getInstance().userMgr.paiyouqService.storyDao
							.findById(-1L);
				} catch (Exception ignored) {}
				return parentStory;
			}

			@Override
			protected void onPostExecute(Resfrag parent) {
				if (parentStory != null) {
					if (parentStory.childStorys != null) {
						childStoryCount = parentStory.childStorys.size() + 1;
					}
					themeView.findViewById(R.id.theme_append_layout)
							.setVisibility(View.VISIBLE);
					// For example, 9 existing children give a count of 10, which disables
					// appending and greys the icon and text.
					canAppend = childStoryCount < 10;
					ImageView imageView = (ImageView) themeView
							.findViewById(R.id.theme_append_img);
					imageView.setImageResource(canAppend
							? R.drawable.share_edit_theme_append
							: R.drawable.share_edit_theme_append_grey);

					String appendStr = getString(R.string.share_edit_theme_append);
					Spanned appendSpanned = SpanHelper.buildColoredText(context,
							appendStr, R.color.comm_text_color_white,
							canAppend ? R.style.share_edit_theme_text_style
									: R.style.share_edit_theme_text_disable_style);

					String tipsStr = " " + getString(R.string.share_edit_theme_tips)
							+ " ";
					Spanned appendTipsSpanned = SpanHelper.buildColoredText(context,
							tipsStr,
							canAppend ? R.color.comm_text_color_blue
									: R.color.comm_text_tips,
							R.style.share_edit_theme_tag_style);
					String parentTitle = StringUtils.parseEmojiCodes(parentStory.title).toString();
					Spanned parentTitleSpanned = SpanHelper.buildStyledText(context,
							parentTitle, R.style.share_edit_theme_title_style);

					themeAppendText.setStrings(appendSpanned, appendTipsSpanned,
							parentTitleSpanned);
				}
			}
		});

		weChatAuth = new WeChatAuth();
		// Overseas builds show Facebook, Twitter and WhatsApp with nothing preselected;
		// `updateSyncButtons(null)` only clears the selection. Other builds show QQ and preselect
		// WeChat Moments when WeChat is installed, or Weibo otherwise.
		if (GlobalConfig.overseas) {
			updateSyncButtons(null);
			findViewById(R.id.sync_facebook_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.sync_twitter_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.sync_whatsapp_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.sync_qq_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.sync_facebook_layout).setVisibility(View.GONE);
			findViewById(R.id.sync_twitter_layout).setVisibility(View.GONE);
			findViewById(R.id.sync_whatsapp_layout).setVisibility(View.GONE);
			findViewById(R.id.sync_qq_layout).setVisibility(View.VISIBLE);
			if (weChatAuth.isWeChatInstalled()) {
				updateSyncButtons(findViewById(R.id.sync_weixin_moment_layout));
			} else {
				updateSyncButtons(findViewById(R.id.sync_sina_weibo_layout));
			}
		}

		// Public by default. The switch tag is still null here, so `updatePermission` leaves the
		// sync platform chosen just above in place.
		permissionSwitch.setChecked(true);
		updatePermission(true);
	}

	/**
	 * In track mode only, reads the GPS file and draws the route with start and end markers. Once
	 * the map is ready it fits the camera to the route, then saves the map snapshot as the track
	 * thumbnail and stores it in the track database.
	 */
	private void drawTrack() {
		if (isTrackMode) {
			// `parseIntent` clears `thumbUrl` before this runs, so on this path the wait view
			// covers the map until the snapshot is saved or the route cannot be drawn.
			if (StringUtils.isEmpty(motionTrack.thumbUrl) || !new File(motionTrack.thumbUrl).exists()) {
				waitView.setVisibility(View.VISIBLE);
			}

			try {
				TrackPair trackPair = new TrackPair();
				List<VLatLng> points = !StringUtils.isEmpty(motionTrack.gpsDataPath) ? MapUtils
						.loadLatLngsWithBounds(new File(motionTrack.gpsDataPath), trackPair)
						: null;
				if (points != null) {
					motionTrack.bounds = new LatLngBoundsBuilder();
					// A route needs at least two points. With fewer, bounds are created but
					// nothing is drawn and no snapshot listener is set.
					if (points.size() >= 2) {
						// Long routes are cut to their first 9999 points. For example, 12000
						// points keep indices 0 to 9998, so bounds and line cover only that part.
						if (points.size() >= 10000)
							points = points.subList(0, 9999);
						for (VLatLng point : points) {
							motionTrack.bounds.include(point);
						}
						Object polylineOption;
						if (GlobalConfig.googleMap) {
							List<LatLng> googleLatLngs = MapUtils.toGoogleLatLngs(points);
							polylineOption = new PolylineOptions().width(6)
									.color(OverlayFactory.defaultColor())
									.addAll(googleLatLngs);
						}else{
							List<com.baidu.mapapi.model.LatLng> baiduLatLngs = MapUtils.toBaiduLatLngs(points);
							polylineOption = new com.baidu.mapapi.map.PolylineOptions()
									.width(6)
									.color(OverlayFactory.defaultColor()).points(baiduLatLngs);
						}

						traceMapHelper.convertMarker(polylineOption);
						VLatLng start;
						VLatLng end;
						// Start and end are read back from the built options, the first and last
						// of the same points drawn in the line, for whichever map library is
						// active.
						if (GlobalConfig.googleMap) {
							PolylineOptions options = (PolylineOptions) polylineOption;
							start = new VLatLng(options.getPoints().get(0));
							end = new VLatLng(options.getPoints().get(options.getPoints().size() - 1));

						}else{
							com.baidu.mapapi.map.PolylineOptions options = (com.baidu.mapapi.map.PolylineOptions) polylineOption;
							start = new VLatLng(options.getPoints().get(0));
							end = new VLatLng(options.getPoints().get(options.getPoints().size() - 1));
						}

						View startMarkerView = View.inflate(getAppContext(),
								R.layout.track_marker_pup, null);
						startMarkerView.setBackgroundResource(
								R.drawable.track_point_type_start);
						Object markerOption;
						if (GlobalConfig.googleMap) {
							BitmapDescriptor bitmap = BitmapDescriptorFactory
									.fromBitmap(MapUtils.viewToBitmap(startMarkerView));
							markerOption = new MarkerOptions()
									.position(start.toGoogle()).icon(bitmap).anchor(0.5f, 0.5f);
						}else{
							com.baidu.mapapi.map.BitmapDescriptor bitmap = com.baidu.mapapi.map.BitmapDescriptorFactory
									.fromView(startMarkerView);
							markerOption = new com.baidu.mapapi.map.MarkerOptions()
									.position(start.toBaidu()).icon(bitmap).anchor(0.5f, 0.5f);
						}
						traceMapHelper.convertMarker(markerOption);

						View endMarkerView = View.inflate(getAppContext(),
								R.layout.track_marker_pup, null);
						endMarkerView.setBackgroundResource(
								R.drawable.track_point_type_end);
						if (GlobalConfig.googleMap) {
							BitmapDescriptor bitmap = BitmapDescriptorFactory
									.fromBitmap(MapUtils.viewToBitmap(endMarkerView));
							markerOption = new MarkerOptions()
									.position(end.toGoogle()).icon(bitmap).anchor(0.5f, 0.5f);
						}else{
							com.baidu.mapapi.map.BitmapDescriptor bitmap = com.baidu.mapapi.map.BitmapDescriptorFactory
									.fromView(endMarkerView);
							markerOption = new com.baidu.mapapi.map.MarkerOptions()
									.position(end.toBaidu()).icon(bitmap).anchor(0.5f, 0.5f);
						}
						traceMapHelper.convertMarker(markerOption);
						// `onReady` fits the camera to the route. `onImage` receives a map
						// snapshot and turns it into the track's thumbnail.
						traceMapHelper.setImageLoadListener(new MapApi.ImageLoadListener() {
							@Override
							public void onLoadStart() {
								if (motionTrack.bounds != null) {
									VLatLng centerPoint = motionTrack.bounds.getCenter();
									float zoomLevel = motionTrack.bounds.calcZoom(mapView.getWidth(), mapView.getHeight(), motionTrack.bounds);

									// Before layout the map width is 0, which would give a useless
									// zoom. In that case the smaller screen side and the fixed
									// track map height dimension are used instead.
									if(mapView.getWidth() == 0 ){
										DisplayMetrics metrics = DisplayUtils.getRealDisplayMetrics(getAppContext());
										int min = Math.min(metrics.widthPixels, metrics.heightPixels);
										int max = getResources().getDimensionPixelSize(R.dimen.track_mapview_height);
										zoomLevel = motionTrack.bounds.calcZoom(min,
												max, motionTrack.bounds);
									}

									traceMapHelper.setCenter(centerPoint, zoomLevel, 1);
								}
							}

							@Override
							public void onLoaded(Bitmap bitmap) {
								// Works only while the wait view is up. After the first saved
								// snapshot hides it, later snapshots are ignored, and nothing is
								// written while the screen is not visible.
								if(isActivityResumed() && waitView.getVisibility() != View.GONE) {
									String file = StoreManager.getThumbDirFromPath(motionTrack.gpsDataPath)
											+ "MotionTrack_" + MapUtils.formatTime(motionTrack.createTime, false) + "_thumb.JPG";

									// On success the path is stored on the track and in the track
									// database and the overlay is removed. If the bitmap cannot be
									// saved, the activity closes.
									if(FileUtils.saveBitmap(bitmap, 0, file) && new File(file).exists()){
										motionTrack.thumbUrl = file;
										MotionTrackManager.init().trackDb.setThumbUrl(motionTrack.id, motionTrack.thumbUrl);
										waitView.setVisibility(View.GONE);
									}else{
										finish();
									}
								}
							}
						});
					} else {
						waitView.setVisibility(View.GONE);
					}
				} else {
					waitView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Logger.e("ShareEditActivity", e);
				waitView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void initCustomActionBar() {
		super.initCustomActionBar();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View view = getLayoutInflater().inflate(R.layout.share_video_custom_layout, null);
		view.findViewById(R.id.edit_title).setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.share_video_save_text))
				.setText(R.string.comm_btn_preview);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		layout.gravity = Gravity.CENTER_HORIZONTAL;
		actionBar.setCustomView(view, layout);
		ViewParent parent = view.getParent();
		if (parent instanceof Toolbar) {
			((Toolbar) parent).setPadding(0,0,0,0);
			((Toolbar) parent).setContentInsetsAbsolute(0,0);
		}
		findViewById(R.id.share_video_back_ly).setOnClickListener(this);
		findViewById(R.id.share_video_save_ly).setOnClickListener(this);

		ResourceManager mgr = SdkCore.getInstance().resourceMgr;
		// For the BelteTix variant, once resources are ready, the bar background comes from the
		// resource pack when its folder exists, scaled to 1242x132. If the folder is missing the
		// layout's own background stays.
		if (mgr.resourceReady
				&& GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix) {
			StringBuilder path = new StringBuilder();
			path.append(StoreManager.resourceDir).append("old_resource").append("/").append(mgr.getOldResDir()).append("/");
			if(new File(path.toString()).exists()) {
				Drawable customBackgroud = mgr.loadDrawableSized(this,
						path.toString() + "navBar_background.png", 1242, 132);
				view.findViewById(R.id.root).setBackgroundDrawable(customBackgroud);
			}
		}else {
			view.findViewById(R.id.root).setBackgroundColor(ContextCompat.getColor(this, R.color.comm_theme_color));
		}
	}

	/**
	 * Attaches click handling to the form and both dialogs, the length limits and counters, touch
	 * blocking on the wait view, and the map's zoom and marker-tap hooks. It also creates the
	 * callback that receives locations from the transfer manager.
	 */
	private void bindListeners() {
		themeCoverImg.setOnClickListener(this);
		themeCancelBtn.setOnClickListener(this);
		findViewById(R.id.location_mode_btn).setOnClickListener(this);
		locationLayout.setOnClickListener(this);
		locationPopupView.findViewById(R.id.location_delete_text)
				.setOnClickListener(this);
		permissionSwitch.setOnClickListener(this);
		findViewById(R.id.sync_facebook_layout).setOnClickListener(this);
		findViewById(R.id.sync_twitter_layout).setOnClickListener(this);
		findViewById(R.id.sync_whatsapp_layout).setOnClickListener(this);
		findViewById(R.id.sync_weixin_moment_layout).setOnClickListener(this);
		findViewById(R.id.sync_sina_weibo_layout).setOnClickListener(this);
		findViewById(R.id.sync_qq_layout).setOnClickListener(this);
		moreBtnImg.setOnClickListener(this);
		themeView.findViewById(R.id.theme_new_layout).setOnClickListener(this);
		themeView.findViewById(R.id.theme_append_layout).setOnClickListener(this);

		// The filter stops input past 40 characters. The counter shows what is left, e.g. 15 typed
		// characters shows "25/40".
		themeDescEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
		themeDescEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before,
			                          int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				themeDescWordNumText.setText(MessageFormat.format(wordNumHint,
						(40 - editable.length()) + "/40"));
			}
		});

		// Same scheme for the story text with a limit of 2000, e.g. 150 typed characters shows
		// "1850/2000".
		storyDescEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
		storyDescEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before,
			                          int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				storyDescWordNumText.setText(MessageFormat.format(wordNumHint,
						(2000 - editable.length()) + "/2000"));
			}
		});

		// Returning true swallows every touch, so the map and form under the wait view cannot be
		// used until the snapshot is saved.
		waitView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Reclusters the markers only when the zoom level really changes, without rebuilding the
		// bounds or the polyline. Pans keep the same zoom and do nothing. `lastZoom` is captured
		// when each gesture starts.
		traceMapHelper.setStatusListener(new MapApi.MapStatusListener() {
			float lastZoom;

			@Override
			public void onMapStatusChangeStart(CameraState cameraPosition) {
				if (traceMapHelper.getMapStatus() != null) {
					lastZoom = traceMapHelper.getMapStatus()
							.getZoom();
				}
			}

			@Override
			public void onMapStatusChange(CameraState cameraPosition) {
				if (cameraPosition != null && lastZoom != cameraPosition
						.getZoom()) {
					refreshMarkers(false);
					lastZoom = cameraPosition.getZoom();
				}
			}

			@Override
			public void onMapStatusChangeFinish(CameraState cameraPosition) {

			}
		});
		traceMapHelper.setMarkerFilter(new MapApi.MarkerFilter() {

			// Tapping a marker that carries a "key_path" opens the preview at that image, and true
			// consumes the tap. Markers without it, such as the track start and end, return false.
			@Override
			public boolean accept(MarkerWrapper wrapper) {
				boolean isCapture = false;
				if (wrapper.hasInfo()) {
					String path = wrapper.getInfo("key_path");
					if (!StringUtils.isEmpty(path)) {
						gridAdapter.openPreview(resObjManager.findByPath(path));
						isCapture = true;
					}
				}
				return isCapture;
			}
		});

		// Both bottom dialogs share this callback, so the dim overlay is shown while either is
		// open.
		BottomDialog.ShowDismissCallback dialogCallback = new BottomDialog.ShowDismissCallback() {

			@Override
			public void onShow() {
				overlayLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDismiss() {
				overlayLayout.setVisibility(View.GONE);
			}
		};
		themeDialog.setCallback(dialogCallback);
		locationDialog.setCallback(dialogCallback);

		// Transfer callbacks are posted to the UI thread before touching the adapter. A newly
		// created location is selected at once, which also closes the dialog and updates the
		// location row.
		resObjListener = new TransferCallback() {

			@Override
			public void onTransferCreated(final VLocationInfo location) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						locationAdapter.selectLocation(location);
						locationAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onFinished() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						locationAdapter.notifyDataSetChanged();
					}
				});
			}
		};
	}

	/**
	 * Invalidates the grid, lets the manager load the paths into the shared list, then resizes the
	 * grid and rebuilds the markers from the new positions. In track mode it also updates the
	 * selected-count label.
	 */
	private void onImagesSelected(String[] selectFiles) {
		gridAdapter.notifyDataSetInvalidated();
		resObjManager.loadObjects(selectFiles);
		gridAdapter.notifyDataSetChanged();
		refreshMarkers(true);

		if (isTrackMode) {
			trackSelectText.setText(MessageFormat.format(
					getString(R.string.comm_title_choice_nums),
					resObjManager.getSelectedObjs().size()));
		}
	}

	/**
	 * With `updateOverlay` true it rebuilds the cluster items, the bounds and, outside track mode,
	 * the connecting line and camera fit. It then always clusters `markerItems` for the current
	 * map state and draws one marker per group; zoom changes call it with false to recluster only.
	 */
	private void refreshMarkers(boolean updateOverlay) {
		try {
			for (Object m : markers)
				traceMapHelper.removeMarker(m);
			markers.clear();

			if (updateOverlay) {
				// The marker view is measured once so every cluster item has the real on-screen
				// marker size, which clustering needs to decide when markers overlap.
				View markerView = View.inflate(this, R.layout.track_marker_pup, null);
				int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				markerView.measure(measureSpec, measureSpec);
				int markerWidth = markerView.getMeasuredWidth();
				int markerHeight = markerView.getMeasuredHeight();

				trackBounds = new LatLngBoundsBuilder();
				markerItems.clear();
				List<VLatLng> points = new ArrayList<VLatLng>();
				for (ShareTransferManager.ResItem resItem : resObjManager.getPositionedItems()) {
					points.add(resItem.geoPoint);
					trackBounds.include(resItem.geoPoint);
					markerItems.add(new ClusterItem(resItem.geoPoint,markerWidth,markerHeight).setData(resItem.path));
				}
				if (mapOverlay != null) {
					traceMapHelper.removeMarker(mapOverlay);
					mapOverlay = null;
				}
				// A connecting line needs at least two positioned images, and track mode never
				// draws one because the route is already on the map. The camera is fitted only
				// when some image has a position.
				if (!isTrackMode &&  points.size() > 1) {
					Object polylineOption;
					if (GlobalConfig.googleMap) {
						List<LatLng> googleLatLngs = MapUtils.toGoogleLatLngs(points);
						polylineOption = new PolylineOptions().width(6)
								.color(OverlayFactory.defaultColor())
								.addAll(googleLatLngs);
					}else{
						List<com.baidu.mapapi.model.LatLng> baiduLatLngs = MapUtils.toBaiduLatLngs(points);
						polylineOption = new com.baidu.mapapi.map.PolylineOptions()
								.width(6)
								.color(OverlayFactory.defaultColor()).points(baiduLatLngs);
					}

					mapOverlay = traceMapHelper.convertMarker(polylineOption);
				}
				if (!isTrackMode && trackBounds.getCenter() != null) {
					float zoomLevel = trackBounds.calcZoom(mapView.getWidth(), mapView.getHeight(), trackBounds);
					traceMapHelper.setCenter(trackBounds.getCenter(), zoomLevel, 1);
				}
			}

			Map<ClusterItem, ClusterItem.ClusterGroup> clusterMarkers = ClusterItem.cluster(traceMapHelper.getOverlay(), markerItems);
			for (Map.Entry<ClusterItem, ClusterItem.ClusterGroup> entry : clusterMarkers.entrySet()) {
				View markerView = View.inflate(getAppContext(), R.layout.track_marker_pup, null);
				// Groups with more than one image get the numbered background and their count,
				// e.g. "3". Single markers keep the plain layout.
				if (entry.getValue().count > 1) {
					markerView.setBackgroundResource(R.drawable.track_marker_normol);
					((TextView) markerView.findViewById(R.id.num_text))
							.setText("" + entry.getValue().count);
				}
				Bundle extras = new Bundle();
				// The first item's data, the image path, is attached so a marker tap can open the
				// preview. Google markers carry it in the snippet and Baidu markers in an extras
				// bundle; both are read back through `MarkerWrapper`.
				extras.putString("key_path",entry.getValue().getFirst().toString());
				Object markerOptions;
				if (GlobalConfig.googleMap) {
					BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
							.fromBitmap(MapUtils.viewToBitmap(markerView));
					markerOptions = new MarkerOptions()
							.position(entry.getKey().center.toGoogle()).icon(bitmapDescriptor)
							.snippet(MarkerWrapper.joinInfo("key_path",entry.getValue().getFirst().toString()));
				}else{
					com.baidu.mapapi.map.BitmapDescriptor bitmapDescriptor = com.baidu.mapapi.map.BitmapDescriptorFactory
							.fromView(markerView);
					markerOptions = new com.baidu.mapapi.map.MarkerOptions()
							.position(entry.getKey().center.toBaidu()).icon(bitmapDescriptor)
							.extraInfo(extras);
				}

				markers.add(traceMapHelper.convertMarker(markerOptions));
			}
		} catch (Exception ioe) {
			Logger.e( "ShareEditActivity",ioe);
		}
	}

	/**
	 * Writes the form state into the shared `resfrag` and returns that same object, so preview and
	 * publish change one instance. For a video preview, `resobjs` is a new list of `clone()`
	 * results whose `localPath` is the zip path. Otherwise it is the manager's selected list.
	 */
	private Resfrag buildResfrag(boolean isPreview) {
		if (isPreview && isVideo) {
			resfrag.resobjs = new ArrayList<ResObj>();
			for(ResObj resObj : resObjManager.getSelectedObjs()){
				ResObj temObj = resObj.clone();
				temObj.localPath = zipVideoPath;
				resfrag.resobjs.add(temObj);
			}
		}else {
			resfrag.resobjs = resObjManager.getSelectedObjs();
		}
		if (StringUtils.isEmpty(themeDescEdit.getString())) {
			resfrag.title = "";
		} else {
			resfrag.title = themeDescEdit.getString();
		}
		resfrag.storyShowType = 1;
		resfrag.des = storyDescEdit.getString();
		resfrag.coverPath = "";

		// The theme panel decides the final title. A new story (tag true) sets `storyShowType` 2
		// with the typed title and picked cover. An append takes the parent's id and title. A
		// hidden panel clears the parent id and the title.
		if (themeLayout.getVisibility() == View.VISIBLE) {
			if ((Boolean) themeLayout.getTag()) {
				// new story
				resfrag.storyShowType = 2;
				resfrag.title = themeDescEdit.getString();
				resfrag.coverPath = themeCoverImg.getTag().toString();
			} else {
				resfrag.parentStoryId = parentStory.id;
				resfrag.title = parentStory.title;
			}

		} else {
			resfrag.parentStoryId = 0L;
			resfrag.title = "";
		}


		if(isVideo) {
			if (!resObjs.isEmpty()) {
				ResObj resObj = resObjs.get(0);
				// When `mcLibFailed` is set and the video is uncompressed at resolution level 6,
				// its thumbnail is cropped to a 1.6 ratio in place before it can become the cover.
				if (VideoOperateService.mcLibFailed && !resObj.isCompressed && VideoOperateService.getResolutionLevel(videoResolution) == 6) {
					ImageUtils.cropByRatio(resObj.thumbPath, resObj.thumbPath, 1.6F);
				}
			}
		}

		// A cover picked for a new story wins. Otherwise video uses its thumbnail, a track with no
		// photos uses the track snapshot, and photos use the first photo in grid order.
		if (StringUtils.isEmpty(resfrag.coverPath)) {
			if (isVideo) {
				resfrag.coverPath = resObjs.get(0).thumbPath;
			}else if (isTrackMode && resObjs.isEmpty()) {
				resfrag.coverPath = motionTrack.thumbUrl;
			} else if (!resObjs.isEmpty()) {
				resfrag.coverPath = resObjs.get(0).localPath;
			}
		}

		resfrag.commitDate = System.currentTimeMillis();

		// With no selected location, an empty address and the fixed coordinate pair below are
		// stored.
		if (selectedLocation != null) {
			resfrag.location = selectedLocation.getShortAddress();
			resfrag.setLatlng(selectedLocation.toGpsInfo());
		} else {
			resfrag.location = "";
			resfrag.setLatlng(new VLatLng(999.0, 999.0, 0));
		}
		return resfrag;
	}

	/**
	 * Counts WeChat and WeChat Friend as one key, and Weibo as another, split by video or image.
	 * Other platforms and null record nothing.
	 */
	public void reportShareEvent(boolean isVideo, SharePlatform sharePlatform) {
		if (isVideo) {
			if (sharePlatform == SharePlatform.WeChat || sharePlatform == SharePlatform.WeChat_Friend) {
				SdkCore.getInstance().statisticMgr
						.recordEvent("weixinVideo");
			} else if (sharePlatform == SharePlatform.WeiBo) {
				SdkCore.getInstance().statisticMgr
						.recordEvent("weiboVideo");
			}
		} else {
			if (sharePlatform == SharePlatform.WeChat || sharePlatform == SharePlatform.WeChat_Friend) {
				SdkCore.getInstance().statisticMgr
						.recordEvent("weixinImg");
			} else if (sharePlatform == SharePlatform.WeiBo) {
				SdkCore.getInstance().statisticMgr
						.recordEvent("weiboImg");
			}
		}
	}

	/**
	 * A new story is rejected with a toast until it has both a title and a cover. Otherwise the
	 * share is counted, the fragment is built and the upload starts. In track mode, if photos
	 * exist but all are deselected, the user confirms first and the upload goes ahead with none.
	 */
	public void publish() {
		if (themeLayout.getVisibility() == View.VISIBLE
				&& (Boolean) themeLayout.getTag()
				&& (StringUtils.isEmpty(themeDescEdit.getString())
				|| themeCoverImg.getTag() == null)) {
			ToastUtil.showShortRes(
					R.string.share_edit_theme_cover_null);
		} else {
			SharePlatform sharePlatform = shareManager.getShareTarget();
			reportShareEvent(isVideo, sharePlatform);
			buildResfrag(false);
			if (isTrackMode && !resObjs.isEmpty ()&& resfrag.resobjs.isEmpty()) {
				// 所有图片都被取消选择时，先提示再上传
				final TwoButtonDialog dialog = DialogFactory.createInfoDialog(context,
						getString(R.string.share_edit_image_deselect));
				dialog.setConfirmClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						shareManager.startUpload(ShareEditActivity.this, resfrag, true, true);
					}
				});
				dialog.cancelable = true;
				dialog.show();
			}else {
				// For a compressed video, the quality is read again from the compressed file, with
				// "1920x1080" as the default resolution, so it matches what is uploaded.
				if (isVideo) {
					isPublishing = true;
					if(resObjs.get(0).isCompressed){
						videoResolution = VideoOperateService.getVideoResolution(resObjs.get(0).localPath , "1920x1080");
						resObjs.get(0).quality = VideoOperateService.getResolutionLevel(videoResolution);
					}
					SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(
							StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_ONROAD_TOTAL));
				}
				shareManager.startUpload(ShareEditActivity.this, resfrag, true, true);
				SdkCore.getInstance().deviceMgr.dispatch(2162689, this);
			}
		}
	}

	/**
	 * Runs the same new-story check as `publish`, builds the fragment for preview, and opens the
	 * matching detail screen with request code 5. The story screens receive either the new
	 * fragment or a parent copy containing it; otherwise the video detail screen gets sport data
	 * and an image cache size.
	 */
	public void preview() {
		if (themeLayout.getVisibility() == View.VISIBLE
				&& (Boolean) themeLayout.getTag()
				&& (StringUtils.isEmpty(themeDescEdit.getString())
				|| themeCoverImg.getTag() == null)) {
			ToastUtil.showShortRes(
					R.string.share_edit_theme_cover_null);
		} else {
			buildResfrag(true);

			if (themeLayout.getVisibility() == View.VISIBLE) {
				if ((Boolean) themeLayout.getTag()) {
					// new story
					Intent intent = new Intent(getBaseContext(),
							OnroadTravelDetailActivity.class);
					intent.putExtra("extra_resfrag", (Parcelable) resfrag);
					intent.putExtra("extra_show_mode", 3);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent, 5);
				} else {
					// Works on `clone()` of the parent. Removing and then adding `resfrag` puts it
					// in the child list once, at the end, even if an earlier preview already added
					// it.
					Resfrag story = parentStory.clone();
					if (story.childStorys == null) {
						story.childStorys = new ArrayList<Resfrag>();
					}
					story.childStorys.remove(resfrag);
					story.childStorys.add(resfrag);
					Intent intent = new Intent(getBaseContext(),
							OnroadTravelDetailActivity.class);
					intent.putExtra("extra_resfrag", (Parcelable) story);
					intent.putExtra("extra_show_mode", 3);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent, 5);
				}

			} else {

				Intent intent = new Intent(getBaseContext(),
						OnroadDetailActivityVideo.class);
				intent.putExtra("extra_resfrag", (Parcelable) resfrag);
				intent.putExtra("extra_show_mode", 3);
				intent.putExtra("extra_spourt_data", sportDataPath);
				DisplayMetrics displayMetrics = DisplayUtils.getRealDisplayMetrics(this);
				int cacheWidth = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
				// Cache size is the real screen width minus the spacing on both sides, at 16:9.
				// For example, 1080 with spacing 12 gives 1056 x 594.
				cacheWidth = displayMetrics.widthPixels - cacheWidth * 2;
				int cacheHeight = cacheWidth * 9 / 16;
				intent.putExtra("extra_image_cache_width", cacheWidth);
				intent.putExtra("extra_image_cache_height", cacheHeight);

				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 5);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match the `startActivityForResult` calls here: 12 theme cover picker, 13
		// image picker, 14 image pager, 17 video cover chooser. A result of 0 (`RESULT_CANCELED`)
		// leaves state unchanged for 12, 13 and 17.
		switch (requestCode) {
			case 12:
				if (resultCode == RESULT_CANCELED) {
					return;
				}
				String[] selectFiles;
				if (themeCoverImg.getTag() == null) {
					selectFiles = data.getStringArrayExtra("select_result_list");
				} else {
					selectFiles = data.getStringArrayExtra("select_result_list");
				}
				// Only the first returned path is used. It becomes both the new-story cover and
				// the `coverPath` field.
				if (selectFiles != null && selectFiles.length > 0) {
					coverPath = selectFiles[0];
					showThemeCover(true, coverPath);
				}
				break;
			case 13:
				if (resultCode == RESULT_CANCELED) {
					return;
				}
				selectFiles = data.getStringArrayExtra("select_result_list");
				onImagesSelected(selectFiles);
				break;
			case 14:
				// Runs for any result code. The grid and markers are rebuilt from the shared list
				// as the pager left it.
				gridAdapter.notifyDataSetInvalidated();
				gridAdapter.notifyDataSetChanged();
				refreshMarkers(true);
				break;
			case 17:
				if(resultCode == RESULT_CANCELED){
					return;
				}
				// The chosen cover replaces the video thumbnail, gets the same level-6 crop that
				// `parseIntent` applies, and is then decoded again for display.
				ResObj video = resObjs.get(0);
				video.thumbPath = data.getStringExtra("share_video_cover");
				if(VideoOperateService.getResolutionLevel(videoResolution) == 6 && video.isCompressed) {
					ImageUtils.cropBottomAndScale(video.thumbPath, video.thumbPath, 1920, 1080);
				}
				loadVideoCover();

				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open bottom dialog first; only with no dialog open does it ask before
		// leaving.
		if (locationDialog.isShowing()) {
			locationDialog.dismiss();
		} else if (themeDialog.isShowing()) {
			themeDialog.dismiss();
		} else {
			showExitConfirm();
		}
	}

	private void showExitConfirm() {
		final TwoButtonDialog dialog = DialogFactory.createInfoDialog(context,
				getString(R.string.share_edit_exit_hint));
		dialog.setConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.cancelable = true;
		dialog.show();
	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The map helper is stopped on every pause and restarted in `onResume`.
		traceMapHelper.onStop();

		// When a video share is closing, the source task's listener is removed and both paths get
		// no-op listeners, so later task callbacks reach nothing on this screen. The video library
		// is then stopped and local resources are refreshed.
		if (isFinishing() && isVideo) {
			videoTaskManager.removeListener(srcVideoPath);
			videoTaskManager.addListener(srcVideoPath, new NoopTaskListener());
			videoTaskManager.addListener(zipVideoPath, new NoopTaskListener());

			videoTaskManager.stopVideoLib();
			SdkCore.getInstance().mediaCacheManager.init();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		traceMapHelper.onResume();
		hideKeyboard();
		// Restarted on each resume with `resObjListener`, which feeds found locations into the
		// location picker.
		resObjManager.startTransfer(resObjListener);
	}

	@Override
	protected void onNetworkChanged(boolean networkAvailable) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Releases the shared transfer manager, whose list `resObjs` aliases, then marks the
			// compress folder with a .nomedia file and frees the map. Any failure is only logged.
			ShareTransferManager.release();
			FileUtils.createNoMediaFiles(StoreManager.compressDir, new String[]{".nomedia"});
			traceMapHelper.onDestroy();
			VideoOperateService.clearCache();
		} catch (Exception e) {
			Logger.e( "ShareEditActivity",e);
		}
	}

	@Override
	public void onClick(View v) {
		// This local shadows the `coverPath` field; the field is read below through `this`.
		String coverPath = null;
		// Every click closes the keyboard first, so dialogs and pickers never open under it.
		hideKeyboard();
		Intent intent;
		switch (v.getId()) {
			case R.id.location_mode_btn:
				// Recenters on the track bounds in track mode, otherwise on the image bounds. If
				// image bounds exist but no image has a position, a toast says there is no
				// location info.
				if (isTrackMode) {
					if(motionTrack.bounds != null && motionTrack.bounds.getCenter() != null) {
						float zoomLevel = motionTrack.bounds.calcZoom(mapView.getWidth(), mapView.getHeight(), motionTrack.bounds);
						traceMapHelper.setCenter(motionTrack.bounds.getCenter(), zoomLevel, 1);
					}
				}else {
					if (trackBounds != null && trackBounds.getCenter() != null) {
						float zoomLevel = trackBounds.calcZoom(mapView.getWidth(), mapView.getHeight(), trackBounds);
						traceMapHelper.setCenter(trackBounds.getCenter(), zoomLevel, 1);
					} else if (trackBounds != null && trackBounds.getCenter() == null) {
						ToastUtil.showShortRes(
								R.string.location_choose_no_location_info);
					}
				}
				break;
			case R.id.location_layout:
				locationAdapter.notifyDataSetChanged();
				// With no locations collected yet, the dialog stays closed and the transfer is
				// started again; a found location then selects itself through the callback.
				if (locationAdapter.getCount() > 0) {
					locationDialog.requestShow();
				} else {
					resObjManager.startTransfer(resObjListener);
				}
				break;
			case R.id.theme_new_layout:
				// The default cover is the video cover in video mode or the first image otherwise.
				// With an empty list it stays null, and `showThemeCover` then shows a placeholder.
				if (!resObjs.isEmpty()) {
					coverPath = isVideo ? this.coverPath : resObjs.get(0).localPath;
				}
				showThemeCover(true, coverPath);
				break;
			case R.id.location_delete_text:
				selectedLocation = null;
				locationDialog.dismiss();
				locationText
						.setText(
								getString(R.string.share_edit_location_hint));
				locationImg.setImageResource(R.drawable.share_edit_loaction_nor);
				locationText.setTextColor(getResources()
						.getColor(R.color.comm_text_hint_color));
				SdkCore.getInstance().statisticMgr
						.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DELETE_LOCATION));
				break;
			case R.id.theme_append_layout:
				if (canAppend) {
					showThemeCover(false, null);
				} else {
					// 10 is the same child limit that `initData` uses to set `canAppend`.
					ToastUtil.showLong(String
							.format(getString(
									R.string.share_edit_image_disable_add2lasttheme),
									10));
				}
				break;
			case R.id.theme_cover_img:
				// With no cover yet the full image picker opens. Otherwise the pager opens on the
				// current cover so it can be changed. Both return under request 12.
				if (themeCoverImg.getTag() == null) {
					intent = new Intent(context, SharingImageSelectActivity.class);
					intent.putExtra("select_max_num", 1);
					intent.putExtra("external_select_list", new String[0]);
					startActivityForResult(intent, 12);
				} else {
					intent = new Intent(context, ImagePagerSelectActivity.class);
					intent.putExtra("select_max_num", 1);
					intent.putExtra("external_select_list",
							new String[]{themeCoverImg.getTag().toString()});
					intent.putExtra("all_res_list", new String[]{themeCoverImg.getTag().toString()});
					intent.putExtra("start_position", 0);
					intent.putExtra("stem_from", 3);
					intent.putExtra("select_video_cover", isVideo);//选视频封面
					startActivityForResult(intent, 12);
				}
				break;
			case R.id.theme_cancel_btn:
				themeLayout.setVisibility(View.GONE);
				// The tag must go back to false here. `showThemeCover` clears the title only when
				// the tag is false, and `buildResfrag` treats a hidden panel as no theme.
				themeLayout.setTag(false);
				break;
			case R.id.video_cover_image:
				intent = new Intent(context, ShareVideoSettingCoverActivity.class);
				intent.putExtra("share_src_video_path", srcVideoPath);
				// The zip path, duration and current thumbnail come from the video object at index
				// 0; the source path comes from the intent.
				intent.putExtra("share_zip_video_path", resObjs.get(0).localPath);
				intent.putExtra("share_video_duration", resObjs.get(0).duration);
				intent.putExtra("share_video_cover", resObjs.get(0).thumbPath);
				startActivityForResult(intent, 17);
				break;
			case R.id.permission_switch:
				updatePermission(permissionSwitch.isChecked());
				break;
			case R.id.sync_facebook_layout:
			case R.id.sync_twitter_layout:
			case R.id.sync_whatsapp_layout:
			case R.id.sync_weixin_moment_layout:
			case R.id.sync_sina_weibo_layout:
			case R.id.sync_qq_layout:
				updateSyncButtons(v);
				break;
			case R.id.share_video_publish_bt:
				publish();
				break;
			case R.id.more_btn_img:
				themeDialog.requestShow();
				break;
			case R.id.share_video_back_ly:
				showExitConfirm();
				break;
			case R.id.share_video_save_ly:
				preview();
				break;
			default:
				break;
		}
	}

	/**
	 * Decodes the first video object's thumbnail at the cover box size off the UI thread and shows
	 * a placeholder when decoding fails.
	 */
	private void loadVideoCover(){
		TaskExecutor.execute(new AsyncTask<Object, Object, Bitmap>(){
			// Read when the task is created on the UI thread, from the tag set in `initViews`, so
			// the background decode never touches the view.
			FrameLayout.LayoutParams temLayoutParams = (FrameLayout.LayoutParams) videoCoverImage.getTag();
			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap decodedBitmap = null;
				try {
					for (ResObj video : resObjs) {
						if (video.type == 2) {
							decodedBitmap = ImageUtils.decodeScaled(
									video.thumbPath, temLayoutParams.width,
									temLayoutParams.height);
							break;
						}
					}
				} catch (OutOfMemoryError e) {
					CacheManager.fileCache.clearMemory();
					System.gc();
				} catch (Exception ignored) {
				}
				return decodedBitmap;
			}
			@Override
			protected void onPostExecute(Bitmap decodedBitmap) {
				if (decodedBitmap == null) {
					videoCoverImage.setImageResource(R.drawable.album_file_thumb_null_img);
				} else {
					videoCoverImage.setImageBitmap(decodedBitmap);
				}
			}
		});
	}

	/**
	 * `isStory` true sets up an editable new-story panel with `path` as its cover. False fills a
	 * read-only panel from `parentStory`. Both tags are written last, because the checks above
	 * read the previous values.
	 */
	private void showThemeCover(boolean isStory, final String path) {
		themeDialog.dismiss();
		themeLayout.setVisibility(View.VISIBLE);
		themeCoverImg.setEnabled(isStory);
		themeDescEdit.setEnabled(isStory);

		if (isStory) {
			themeDescEdit
					.setTextColor(getResources().getColor(R.color.comm_text_color_black));
			themeStoryNumText.setVisibility(View.GONE);
			themeReleaseTimeText.setVisibility(View.GONE);
			themeDescWordNumText.setVisibility(View.VISIBLE);

			// The title is cleared only when the panel was not already a new story, so reopening
			// "new" keeps the typed text.
			if (!(Boolean) themeLayout.getTag()) {
				themeDescEdit.setText("");
			}
			if (path == null) {
				themeCoverImg.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.album_file_thumb_null_img));
			} else if (!path.equals(themeCoverImg.getTag())) {
				TaskExecutor.execute(new AsyncTask<Object, Object, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Object... params) {
						Bitmap decodedBitmap = null;
						try {
							decodedBitmap = ImageUtils.decodeScaled(path,
									themeCoverSize, themeCoverSize);
						} catch (OutOfMemoryError e) {
							CacheManager.fileCache.clearMemory();
							System.gc();
						} catch (Exception ignored) {
						}
						return decodedBitmap;
					}

					@Override
					protected void onPostExecute(Bitmap decodedBitmap) {
						if (decodedBitmap == null) {
							themeCoverImg.setImageResource(R.drawable.album_file_thumb_null_img);
						} else {
							themeCoverImg.setImageBitmap(decodedBitmap);
						}
					}
				});
			}
		} else {
			themeDescEdit
					.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
			themeStoryNumText.setVisibility(View.VISIBLE);
			themeReleaseTimeText.setVisibility(View.VISIBLE);
			themeDescWordNumText.setVisibility(View.GONE);
			themeCoverImg.setImageUrl(ImageUrlUtils.getImgUrl(parentStory.coverPath,
					themeCoverSize, themeCoverSize));
			themeDescEdit.setString(parentStory.title);
			// Counts the new story too, e.g. 3 children show 4.
			int size = parentStory.childStorys == null ? 1 : parentStory.childStorys.size() + 1;
			themeStoryNumText
					.setText(MessageFormat.format(
							getString(R.string.share_edit_theme_story_size), size));
			themeReleaseTimeText.setText(TimeUtils.formatDateTime(parentStory.commitDate,true));
		}

		// In append mode the tag becomes null, and the new-story checks in `publish` and `preview`
		// do not apply.
		themeCoverImg.setTag(path);
		themeLayout.setTag(isStory);
	}

	/**
	 * Public sets `permissionType` 0, shows the sync row and restores the platform saved in the
	 * switch tag. Private sets 1, saves the current platform in the tag and clears it, so
	 * switching back brings it back.
	 */
	private void updatePermission(boolean isPublic) {
		findViewById(R.id.sync_share_layout).setVisibility(isPublic ? View.VISIBLE : View.GONE);

		if (isPublic) {
			resfrag.permissionType = 0;
			((ImageView) findViewById(R.id.open_img))
					.setImageResource(R.drawable.share_file_public_img);

			Object platform = permissionSwitch.getTag();
			if (platform != null) {
				shareManager.launchShareTarget((SharePlatform) platform);
			}
		} else {
			((ImageView) findViewById(R.id.open_img)).setImageResource(
					R.drawable.share_file_private_img);
			resfrag.permissionType = 1;
			permissionSwitch.setTag(shareManager.getShareTarget());
			shareManager.launchShareTarget((SharePlatform) null);
		}
	}

	/**
	 * Reads the current platform first, then greys every icon and label and clears the target. The
	 * tapped platform is then enabled unless it was already selected, so a second tap turns it
	 * off. An icon lights only when `launchShareTarget` returns true; null just clears.
	 */
	private void updateSyncButtons(View v) {
		SharePlatform selected = shareManager.getShareTarget();
		((ImageView) findViewById(R.id.sync_facebook))
				.setImageResource(R.drawable.share_facebook_off);
		((ImageView) findViewById(R.id.sync_twitter))
				.setImageResource(R.drawable.share_twitter_off);
		((ImageView) findViewById(R.id.sync_whatsapp))
				.setImageResource(R.drawable.share_whatsapp_off);
		((ImageView) findViewById(R.id.sync_weixin_moment))
				.setImageResource(R.drawable.share_moments_off);
		((ImageView) findViewById(R.id.sync_sina_weibo))
				.setImageResource(R.drawable.share_weibo_off);
		((ImageView) findViewById(R.id.sync_qq))
				.setImageResource(R.drawable.share_qq_off);
		((TextView) findViewById(R.id.sync_facebook_text))
				.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
		((TextView) findViewById(R.id.sync_twitter_text))
				.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
		((TextView) findViewById(R.id.sync_whatsapp_text))
				.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
		((TextView) findViewById(R.id.sync_weixin_moment_text))
				.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
		((TextView) findViewById(R.id.sync_sina_weibo_text))
				.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
		((TextView) findViewById(R.id.sync_qq_text))
				.setTextColor(getResources().getColor(R.color.gray_c4c4c4));

		shareManager.launchShareTarget((SharePlatform) null);

		if (v != null) {
			switch (v.getId()) {
				case R.id.sync_facebook_layout:
					if (selected != SharePlatform.Facebook) {
						if (shareManager
								.launchShareTarget(SharePlatform.Facebook)) {
							((ImageView) findViewById(R.id.sync_facebook))
									.setImageResource(R.drawable.share_facebook_on);
							((TextView) findViewById(R.id.sync_facebook_text))
									.setTextColor(getResources()
											.getColor(R.color.gray_80));
						}
					}
					break;
				case R.id.sync_twitter_layout:
					if (selected != SharePlatform.Twitter) {
						if (shareManager
								.launchShareTarget(SharePlatform.Twitter)) {
							((ImageView) findViewById(R.id.sync_twitter))
									.setImageResource(R.drawable.share_twitter_on);
							((TextView) findViewById(R.id.sync_twitter_text))
									.setTextColor(getResources()
											.getColor(R.color.gray_80));
						}
					}
					break;
				case R.id.sync_whatsapp_layout:
					if (selected != SharePlatform.WhatsApp) {
						if (shareManager
								.launchShareTarget(SharePlatform.WhatsApp)) {
							((ImageView) findViewById(R.id.sync_whatsapp))
									.setImageResource(R.drawable.share_whatsapp_on);
							((TextView) findViewById(R.id.sync_whatsapp_text))
									.setTextColor(getResources()
											.getColor(R.color.gray_80));
						}
					}
					break;
				case R.id.sync_weixin_moment_layout:
					// WeChat Moments cannot be chosen without WeChat installed; a toast appears
					// and the row stays off.
					if (!weChatAuth.isWeChatInstalled()) {
						ToastUtil.showShortRes(
								R.string.third_auth_wx_no_install);
					} else {
						if (selected != SharePlatform.WeChat) {
							if (shareManager
									.launchShareTarget(SharePlatform.WeChat)) {
								((ImageView) findViewById(R.id.sync_weixin_moment))
										.setImageResource(R.drawable.share_moments_on);
								((TextView) findViewById(R.id.sync_weixin_moment_text))
										.setTextColor(getResources()
												.getColor(R.color.gray_80));
							}
						}
					}
					break;
				case R.id.sync_sina_weibo_layout:
					if (selected != SharePlatform.WeiBo) {
						if (shareManager
								.launchShareTarget(SharePlatform.WeiBo)) {
							((ImageView) findViewById(R.id.sync_sina_weibo))
									.setImageResource(R.drawable.share_weibo_on);
							((TextView) findViewById(R.id.sync_sina_weibo_text))
									.setTextColor(getResources()
											.getColor(R.color.gray_80));
						}
					}
					break;
				case R.id.sync_qq_layout:
					if (selected != SharePlatform.QQ) {
						if (shareManager.launchShareTarget(SharePlatform.QQ)) {
							((ImageView) findViewById(R.id.sync_qq))
									.setImageResource(R.drawable.share_qq_on);
							((TextView) findViewById(R.id.sync_qq_text))
									.setTextColor(getResources()
											.getColor(R.color.gray_80));
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Drag-reorderable grid over the shared list. Outside track mode it has an extra trailing
	 * "add" cell. Tapping a cell opens the preview or the picker; the corner icon removes the
	 * image, or toggles its selection in track mode.
	 */
	class GridImageAdapter extends DragReorderAdapter
			implements View.OnClickListener, AdapterView.OnItemClickListener {

		@Override
		public void notifyDataSetChanged() {
			ViewGroup.LayoutParams imageLayoutParams = imageGridView.getLayoutParams();
			// Sets the grid's full height because the grid sits inside a scroll view. For example,
			// 5 cells give 2 rows, that is 2 cell heights plus 1 spacing; 8 cells take the
			// exact-multiple branch, that is 2 cell heights plus 2 spacings.
			if (getCount() % 4 == 0) {
				imageLayoutParams.height = ((getCount() / 4) * gridItemSize)
						+ ((getCount() / 4) * gridSpacing);
			} else {
				imageLayoutParams.height = ((getCount() / 4) + 1) * gridItemSize
						+ ((getCount() / 4) * gridSpacing);
			}
			imageGridView.setLayoutParams(imageLayoutParams);
			if (saveMenuItem != null) {
				saveMenuItem.setEnabled(!resObjs.isEmpty());
				previewMenuItem.setEnabled(!resObjs.isEmpty());
			}
			imageGridHint.setVisibility(getCount() == 0 ? View.GONE : View.VISIBLE);
			if (isTrackMode) {
				trackSelectLayout
						.setVisibility(getCount() == 0 ? View.GONE : View.VISIBLE);
				findViewById(R.id.image_track_select_bg)
						.setVisibility(getCount() == 0 ? View.GONE : View.VISIBLE);
			}

			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The extra slot is the add cell, so 3 photos give 4 cells outside track mode and 3
			// inside it.
			return resObjs.size() + (isTrackMode ? 0 : 1);
		}

		@Override
		public Object getItem(int index) {
			// Positions past the list are the add cell and return null, which `createItemView`,
			// `isItemDraggable` and `onItemClick` all test for.
			return index < resObjs.size() ? resObjs.get(index) : null;
		}

		@Override
		public void swapItems(int oldPosition, View oldView, int newPosition,
		                        View newView) {
			// Swaps in the shared list, so a drag changes the upload order and the default cover.
			Collections.swap(resObjs, oldPosition, newPosition);
		}

		@Override
		public void onDragStarted() {
			super.onDragStarted();
			// Stops the outer scroll view from taking the touch stream during a drag, and hands it
			// back when the drag ends.
			rootScrollView.requestDisallowInterceptTouchEvent(true);
		}

		@Override
		public void onDragEnded() {
			super.onDragEnded();
			rootScrollView.requestDisallowInterceptTouchEvent(false);
		}

		@Override
		public boolean isItemDraggable(int position) {
			// Track photos and the add cell cannot be dragged.
			return !isTrackMode && getItem(position) != null;
		}

		@Override
		public View createItemView(int position, View convertView) {
			ImageViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ImageViewHolder();
				convertView = View.inflate(context, R.layout.share_edit_image_grid_item, null);
				viewHolder.thumbView = (ImageView) convertView.findViewById(R.id.thumb_img);
				viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.delete_img);
				viewHolder.wordBadge = (ImageView) convertView.findViewById(R.id.word_img);
				viewHolder.deleteView.setOnClickListener(this);
				viewHolder.deleteView.setTag(viewHolder);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ImageViewHolder) convertView.getTag();
			}

			ViewGroup.LayoutParams params = viewHolder.thumbView.getLayoutParams();
			params.height = gridItemSize;
			viewHolder.thumbView.setLayoutParams(params);

			viewHolder.resObj = (ResObj) getItem(position);
			// In track mode the corner icon shows selection, not delete.
			if (isTrackMode) {
				if (resObjManager.isSelected(viewHolder.resObj)) {
					viewHolder.deleteView.setImageResource(R.drawable.share_edit_image_select);
				} else {
					viewHolder.deleteView.setImageResource(R.drawable.share_edit_image_unselect);
				}
			}
			if (viewHolder.resObj == null) {
				viewHolder.deleteView.setVisibility(View.GONE);
				viewHolder.wordBadge.setVisibility(View.GONE);
				viewHolder.thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				viewHolder.thumbView.setImageResource(R.drawable.share_edit_grid_more);
			} else {
				viewHolder.deleteView.setVisibility(View.VISIBLE);
				viewHolder.wordBadge
						.setVisibility(StringUtils.isEmpty(viewHolder.resObj.des) ? View.GONE
								: View.VISIBLE);
				viewHolder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				final ImageViewHolder holder = viewHolder;
				// Thumbnails are decoded at 200x200 off the UI thread. The object is captured at
				// start, and the result is applied only if the recycled holder still shows that
				// same object.
				TaskExecutor.execute(new AsyncTask<Object, Object, Bitmap>() {
					ResObj resObj = holder.resObj;

					@Override
					protected Bitmap doInBackground(Object... params) {
						Bitmap decodedBitmap = null;
						try {
							if (resObj != null) {
								decodedBitmap = ImageUtils.decodeScaled(
										holder.resObj.localPath, 200,
										200);
							}
						} catch (OutOfMemoryError e) {
							CacheManager.fileCache.clearMemory();
							System.gc();
						} catch (Exception ignored) {
						}
						return decodedBitmap;
					}

					@Override
					protected void onPostExecute(Bitmap decodedBitmap) {
						if (resObj == holder.resObj) {
							if (decodedBitmap == null) {
								holder.thumbView.setImageResource(R.drawable.album_file_thumb_null_img);
							} else {
								holder.thumbView.setImageBitmap(decodedBitmap);
							}
						}
					}
				});
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The corner icon's tag is its holder, set in `createItemView`.
			ImageViewHolder viewHolder = (ImageViewHolder) v.getTag();
			if (isTrackMode) {
				// A false result means the selection was refused, which the toast reports as the
				// limit of 9.
				if (resObjManager.toggleSelect(viewHolder.resObj)) {
					if (resObjManager.isSelected(viewHolder.resObj)) {
						viewHolder.deleteView
								.setImageResource(R.drawable.share_edit_image_select);
					} else {
						viewHolder.deleteView
								.setImageResource(R.drawable.share_edit_image_unselect);
					}
					if (isTrackMode) {
						trackSelectText.setText(MessageFormat.format(
								getString(R.string.comm_title_choice_nums),
								resObjManager.selectedObjs.size()));
					}
				} else {
					ToastUtil.showShort(MessageFormat.format(
							getString(R.string.svr_sync_max_img),
							9));
				}
			} else {
				// Brackets the manager change with invalidate and change, so the grid re-reads the
				// shared list and its height.
				gridAdapter.notifyDataSetInvalidated();
				resObjManager.toggleSelect(viewHolder.resObj);
				gridAdapter.notifyDataSetChanged();
			}
			// Markers follow the selection, so they are rebuilt after either branch.
			refreshMarkers(true);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ImageViewHolder viewHolder = (ImageViewHolder) view.getTag();
			if (viewHolder.resObj == null) {
				// goto select images
				Intent intent = new Intent(context, SharingImageSelectActivity.class);
				intent.putExtra("select_max_num", 9);
				if (resObjs.isEmpty()) {
					intent.putExtra("external_select_list", new String[0]);
				} else {
					String[] selectArray = new String[resObjs.size()];
					for (int i = 0; i < resObjs.size(); i++) {
						selectArray[i] = resObjs.get(i).localPath;
					}
					intent.putExtra("external_select_list", selectArray);
				}
				startActivityForResult(intent, 13);
			} else {
				openPreview(viewHolder.resObj);
			}
		}

		public void openPreview(ResObj resObj) {
			if (resObj != null) {
				Intent intent = new Intent(context, ImagePagerSelectActivity.class);
				intent.putExtra("select_max_num", 9);
				intent.putExtra("stem_from", 2);
				// The pager opens at the object's index in the shared list.
				intent.putExtra("start_position", resObjs.indexOf(resObj));
				startActivityForResult(intent, 14);
			}
		}

		class ImageViewHolder {
			public ImageView thumbView, wordBadge, deleteView;
			public ResObj resObj;
		}
	}

	/**
	 * Lists the locations collected by the transfer manager and marks the current choice. Choosing
	 * a row stores it in `selectedLocation` and updates the location row on the form.
	 */
	class LocationAdapter extends BaseAdapter implements View.OnClickListener {
		int itemHeight;

		public LocationAdapter() {
			View itemView = View.inflate(context,
					R.layout.share_edit_choose_location_item, null);
			int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			// An unattached item is measured once so the list height can be fixed to a number of
			// rows.
			itemView.measure(width, height);
			itemHeight = itemView.getMeasuredHeight();
		}

		@Override
		public int getCount() {
			return locationList == null || locationList.isEmpty() ? 0
					: locationList.size();
		}

		@Override
		public Object getItem(int position) {
			return locationList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void notifyDataSetChanged() {
			// Every refresh rebuilds the list from the manager and removes repeated short
			// addresses. It then fixes the list to 5 rows plus 1 px each; for example, 48 px items
			// give 245 px whatever the count.
			notifyDataSetInvalidated();
			locationList.clear();
			resObjManager.collectLocations(locationList, true);
			removeDuplicateLocations(locationList);
			ViewGroup.LayoutParams lp = locationListView.getLayoutParams();
			lp.height = (itemHeight + 1) * 5;
			locationListView.setLayoutParams(lp);
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LocationViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new LocationViewHolder();
				convertView = View.inflate(context,
						R.layout.share_edit_choose_location_item, null);
				viewHolder.locationTextView = (TextView) convertView
						.findViewById(R.id.location_text);
				viewHolder.selectedIcon = (ImageView) convertView
						.findViewById(R.id.location_cur_select_image);
				convertView.setOnClickListener(this);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (LocationViewHolder) convertView.getTag();
			}
			viewHolder.location = (VLocationInfo) getItem(position);
			viewHolder.position = position;
			viewHolder.locationTextView
					.setText(viewHolder.location.getShortAddress());

			// Matching uses `equals`, so a freshly collected entry equal to the selected one is
			// still marked.
			if (viewHolder.location.equals(selectedLocation)) {
				viewHolder.selectedIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.selectedIcon.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			LocationViewHolder viewHolder = (LocationViewHolder) v.getTag();
			selectLocation(viewHolder.location);
		}

		public void selectLocation(VLocationInfo location) {
			selectedLocation = location;
			// Also called from the transfer callback, so the dialog is closed even when the
			// selection did not come from a tap.
			locationDialog.dismiss();
			locationImg.setImageResource(R.drawable.share_edit_loaction_pre);
			locationText.setTextColor(getResources()
					.getColor(R.color.comm_text_color_black));
			locationText.setText(selectedLocation.getShortAddress());
		}

		class LocationViewHolder {
			public TextView locationTextView;
			public ImageView selectedIcon;
			public int position;
			public VLocationInfo location;
		}
	}

	/**
	 * Keeps the first entry for each short address in the original order and rewrites the given
	 * list in place. For example, A, B, A becomes A, B.
	 */
	private List<VLocationInfo> removeDuplicateLocations(List<VLocationInfo> locations) {
		List<VLocationInfo> list = new ArrayList<VLocationInfo>();
		HashSet<String> names = new HashSet<String>();
		for(int i = 0; i < locations.size(); i++){
			if(names.add(locations.get(i).getShortAddress())){
				list.add(locations.get(i));
			}
		}
		locations.clear();
		locations.addAll(list);
		return locations;
	}

	private void hideKeyboard() {
		// Focus goes to the root first so neither edit field keeps it, then the keyboard is hidden
		// for both fields' windows.
		storyDescEdit.getRootView().requestFocus();
		inputMethodManager.hideSoftInputFromWindow(
				themeDescEdit.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(
				storyDescEdit.getWindowToken(), 0);
	}

	// 仅用于替换视频任务的监听，不做任何处理
	static class NoopTaskListener implements StatusListener {

		@Override
		public void onStart(String key) {

		}

		@Override
		public void onCancel(String key) {

		}

		@Override
		public void onDone(String key) {

		}

		@Override
		public void onFinish(String key, int errorCode, Object rspData) {

		}

		@Override
		public void onProgress(String key, int position, long length, long fileSize, Object data) {

		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public void onFailure(String key) {

		}

		@Override
		public void onError(String key, String errorCode, String errorMsg) {

		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// On low memory the map helper is paused.
		traceMapHelper.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Passes the outgoing state bundle to the map helper's `onCreate`, as given.
		traceMapHelper.onCreate(outState);
	}
}
