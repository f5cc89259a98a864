/*
 * Shows one recorded drive on a map, with a swipeable pager of charts below it for score, speed,
 * elevation and point properties. onCreate reads the Resfrag from the intent and builds the views
 * in checkAppInitialized. It then calls startVerifyPhoneActivity either straight away or after
 * saveRunningTime has fetched fuller details from the server. startVerifyPhoneActivity trims the
 * page set, loads GPS data and the route in background tasks, and installs the marker tap filter
 * that opens point popups. Auto-play and the first-use tip run on CancelableTimers that post to
 * uiHandler. The snapshot button either opens a cached image or renders the map and chart views
 * into a JPEG through SnapshotCallback.
 */
package com.bririrex.app.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennera.gazer.R;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.map.BaseMapAdapter;
import com.bririrex.app.sdk.map.MapApi.ImageLoadListener;
import com.bririrex.app.sdk.map.MapApi.MarkerFilter;
import com.bririrex.app.sdk.bz.cluster.ClusterItem;
import com.bririrex.app.sdk.bz.cluster.ClusterItem.ClusterGroup;
import com.bririrex.app.sdk.bz.cluster.LatLngBoundsBuilder;
import com.bririrex.app.sdk.bz.cluster.MarkerWrapper;
import com.bririrex.app.sdk.bz.cluster.OverlayFactory;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackOptResult;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.settings.SingleFileManager;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.fragment.OnRoadFramgent;
import com.bririrex.app.ui.handlerview.ThirdPartyShareHandler;
import com.bririrex.app.ui.handlerview.TrackElevationView;
import com.bririrex.app.ui.handlerview.TrackPointPropertyView;
import com.bririrex.app.ui.handlerview.TrackSpeedView;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.statusbar.StatusBarUtil;
import com.bririrex.app.ui.widget.DriveScoreView;
import com.bririrex.app.ui.widget.MyViewPager;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.TrackSnapshotView;
import com.bririrex.app.ui.widget.VMapView;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * 行程详情界面
 */
public class TraceDetailActivity extends AbsActionbarActivity implements OnClickListener, MsgListener {
	/**
	 * The four chart pages. startVerifyPhoneActivity sets elevationView to null when the track's
	 * elevation is invalid, and propertyView to null when sensorStatus is 0, so most later uses
	 * check them for null first.
	 */
	private DriveScoreView scoreView;
	private TrackPointPropertyView propertyView;
	private TrackSpeedView speedView;
	private TrackElevationView elevationView;

	/**
	 * Share handler used only for remote tracks in shareTrack; local tracks go to
	 * ShareEditActivity instead.
	 */
	private ThirdPartyShareHandler shareHelper;
	/**
	 * Pixel size read from a dimension resource in checkAppInitialized and passed as both width
	 * and height of every ClusterItem built in refreshMarkers.
	 */
	private int thumbSize;
	
	/**
	 * Views of the point popup. inflatePointPopup replaces them on every marker tap. typeIcon and
	 * typeText are set only by the non-image layout, and captureImg and imgCount only by the image
	 * layout.
	 */
	private View popView;
	private ImageView typeIcon;	
	private TextView typeText;
	private ImageView closeBtn;
	private TextView pointTime;
	private TextView pointAddress;
	private TextView firstText;
	private TextView secondText;
	private TextView thirdText;
	private TextView fourthText;
	private VNetworkImageView captureImg;
	private TextView imgCount;
	/**
	 * Target size for the popup thumbnail, used both for the remote image URL and for decoding the
	 * local file. Set only in the image branch of inflatePointPopup, which runs before
	 * bindPointViews reads it.
	 */
	private int captureImgWidth, captureImgHeight;
	
	/**
	 * Created lazily by the first showPointDialog call and reused for later taps; onResume
	 * dismisses it if it is still showing.
	 */
	private BaseDialog pointDialog;

	/**
	 * Assigned on a background thread in prepareSnapshot and read afterwards by onPostExecute,
	 * openSnapshotDetail and SnapshotCallback. openSnapshotDetail needs it to be non-null.
	 */
	private SingleFileManager.SingleFileInfo snapshotFile;// 快照图
	/**
	 * Built in onCreate from the track's creation time and device, and passed to
	 * TrackDetailSnapshotActivity as the local save location.
	 */
	private String snapshotPath;
	private TrackSnapshotView snapshotView;

	private ImageView autoPlayBtn;
	/**
	 * Map adapter obtained from mapView. All markers, polylines, listeners and map lifecycle calls
	 * go through it.
	 */
	public BaseMapAdapter trackMapCtrl;
	public View mapContainer;
	private String fromActivity;
	// 从哪个模块进入本界面
	private int fromMode = 1;
	private VMapView mapView;
	/**
	 * The drive record passed in through "extra_resfrag". saveRunningTime may replace it with the
	 * server's version, and finish returns it to the caller as the result.
	 */
	private Resfrag resFrag;
	private MotionTrack track;

	/**
	 * Pager holding the chart pages. Paging is disabled in checkAppInitialized and enabled in
	 * startVerifyPhoneActivity once the page set is known.
	 */
	private MyViewPager dataPager;
	private TracePagerAdapter pagerAdapter;
	private View indicatorLayout;
	private ImageView firstIndicator, secondIndicator, thirdIndicator, fourthIndicator;
	private ImageView backBtn, shareBtn, moreBtn, deleteBtn, locationBtn, captureImgBtn;
	private LinkedList<Object> tempObjects = new LinkedList<Object>();

	/**
	 * ClusterItems for the event and image points. onResume clears the list and refreshMarkers
	 * rebuilds it before anchorManager clusters it into map markers.
	 */
	private List<ClusterItem> markerList = new ArrayList<ClusterItem>();
	private AnchorManager anchorManager = new AnchorManager();

	/**
	 * Pager positions of each chart; pageCount is the number TracePagerAdapter reports.
	 * startVerifyPhoneActivity sets a removed page to -1 so no position matches it. Example:
	 * invalid elevation gives pageCount 3, propertyPage 2 and elevationPage -1; if sensorStatus is
	 * also 0, pageCount becomes 2 and propertyPage -1.
	 */
	private int scorePage=0;
	private int speedPage=1;
	private int elevationPage=2;
	private int propertyPage=3;
	private int pageCount=4;
	/**
	 * Updated from onPageScrolled; it decides which chart an auto-play tick moves and whether the
	 * auto-play button switches pages.
	 */
	private int curPageIndex=0;
	
	private MotionTrackManager resManager=null;

	private int popLayoutType = 0;// 0--分析point布局，1--抓拍图point布局

	/**
	 * Route points from loadGpsTrack, capped at 9999 entries. The list stays empty until that load
	 * finishes, and the auto-play button does nothing while it is empty.
	 */
	private List<VLatLng> trackPoints = new ArrayList<VLatLng>();
	private boolean autoPlaying;
	/**
	 * Position in sampleIndexes of the next auto-play tick. stopAutoPlay leaves it unchanged so a
	 * paused playback resumes where it stopped; resetPlayback sets it back to 0.
	 */
	private int autoPlayIndex;

	/**
	 * trackMarker is the single marker moved during auto-play. selectedMarker is the last tapped
	 * anchor marker, which bindThumb compares against.
	 */
	private MarkerWrapper trackMarker;
	private MarkerWrapper selectedMarker;
	private CancelableTimer autoPlayTimer;

	/**
	 * Set when a local track's details were fetched from the server. Its images are then loaded
	 * from remotePath in the same way as a remote track's.
	 */
	private boolean queryFromServer;

	/**
	 * sampleIndexes holds the route indices visited by auto-play and is built once. gpsPoints
	 * holds the full GPS records that feed the speed and elevation charts.
	 */
	private List<Integer> sampleIndexes = new ArrayList<Integer>();
	private List<GpsRmcInfo> gpsPoints = new ArrayList<GpsRmcInfo>();

	/**
	 * Read from a preference in startVerifyPhoneActivity. showFirstUseTip clears it and the
	 * preference, so the capture tip appears once.
	 */
	private boolean firstEnter = true;
	private PopupWindow tipPopup;
	private CancelableTimer captureTipTimer;

	/**
	 * Timer tasks only send empty messages here and leave the view work to this handler. Message 0
	 * is an auto-play tick, 1 opens the snapshot detail, and 2 dismisses the capture tip.
	 */
	private WeakHandler<TraceDetailActivity> uiHandler = new WeakHandler<TraceDetailActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Once every sample has been shown, resetPlayback stops the timer, rewinds and
				// hides the marker. Otherwise only the chart on the current page is moved. Each
				// sampleIndexes entry is a route index, so one value drives both the chart seek
				// and trackPoints.get.
				if (autoPlayIndex >= sampleIndexes.size()) {
					resetPlayback();
				} else {
					if (curPageIndex == speedPage && speedView!=null) {
						speedView.seekToIndex(sampleIndexes.get(autoPlayIndex));
					} else if (curPageIndex == elevationPage && elevationView!=null) {
						elevationView.seekToIndex(sampleIndexes.get(autoPlayIndex));
					}
					showAutoPlayMarker(trackPoints.get(sampleIndexes.get(autoPlayIndex)));
				}
				autoPlayIndex++;
				break;
			case 1:
				openSnapshotDetail();
				break;
			case 2:
				// Sent by the capture tip timer 5000 ms after the tip appears.
				tipPopup.dismiss();
				break;
			}
		}
	};
	
	/**
	 * Opens a full-screen pager for the popup thumbnail. bindPointViews stored the tapped point
	 * under the glide_image_holder tag and its cluster group, or null for a single point, under
	 * the capture_img tag.
	 */
	private OnClickListener thumbClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.capture_img:
				TrackPointData currPoint = (TrackPointData) captureImg.getTag(R.id.glide_image_holder);
				ClusterGroup group = (ClusterGroup) captureImg.getTag(R.id.capture_img);
				ResObj obj = resFrag.getResObjByTrackPoint(currPoint);
				// Remote tracks pass ResObj parcelables to OnroadImagesPagerActivity. Local tracks
				// pass local file paths to ImagePagerActivity, started for a result with request
				// code 0.
				if (isRemoteTrack()) {
					ArrayList<ResObj> resObjs = new ArrayList<ResObj>();
					resObjs.add(obj);
					if (group != null) {
						// The loop starts at 1 because the tapped point is the group's first
						// object (item.getFirst() in the marker filter) and was added above.
						// Points without a ResObj are skipped.
						for (int i = 1; i < group.objects.size(); i++) {
							TrackPointData temp = (TrackPointData) group.objects.get(i);
							ResObj tempObj = resFrag.getResObjByTrackPoint(temp);
							if (tempObj != null)
								resObjs.add(tempObj);
						}
					}
					Intent intent = new Intent(TraceDetailActivity.this, OnroadImagesPagerActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putParcelableArrayListExtra("imgs_extr", resObjs);
					intent.putExtra("img_pos", 0);
					startActivity(intent);
				} else {
					ArrayList<String> resObjs = new ArrayList<String>();
					resObjs.add(obj.localPath);
					if (group != null) {
						for (int i = 1; i < group.objects.size(); i++) {
							TrackPointData temp = (TrackPointData) group.objects.get(i);
							ResObj tempObj = resFrag.getResObjByTrackPoint(temp);
							if (tempObj != null)
								resObjs.add(tempObj.localPath);
						}
					}
					Intent intent = new Intent(TraceDetailActivity.this, ImagePagerActivity.class);
					intent.putExtra("imgs_extr", resObjs.toArray(new String[resObjs.size()]));
					intent.putExtra("img_pos", 0);
					startActivityForResult(intent, 0);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The order of steps matters. checkAppInitialized must create the chart views, pager and
	 * indicators before saveRunningTime's callback or startVerifyPhoneActivity touch them. The
	 * intent must carry "extra_resfrag", since track is read from it right away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trace_detail);
		
		StatusBarUtil.setStatusBarColor(TraceDetailActivity.this, Color.BLACK);

		// 判断是从哪个模块进入的
		fromActivity = getIntent().getStringExtra("from_which_activity");
		fromMode = getIntent().getIntExtra("from_which_mode", 1);

		resManager = MotionTrackManager.getInstance(this);
		shareHelper = new ThirdPartyShareHandler(this, null);

		resFrag = getIntent().getParcelableExtra("extra_resfrag");
		track = resFrag.track;
		// 按设备选择快照保存目录
		SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
		String simpleName = "ST_" + formater.format(track.createTime) + ".jpg";
		if (AlbumRegistry.containsDevName(track.devBssid)) {
			snapshotPath = StoreManager.getCacheDirForPath(track.devBssid, 0) + simpleName;
		} else {
			snapshotPath = StoreManager.getCacheDirForPath(null, 0) + simpleName;
		}

		checkAppInitialized();
		// Only local tracks whose flag asks for a server query wait for saveRunningTime. Remote
		// tracks and the rest go straight to startVerifyPhoneActivity.
		if (track.isNeedQueryFromSvr() && !isRemoteTrack()) {
			queryFromServer = true;
			saveRunningTime();
		} else {
			startVerifyPhoneActivity();
		}
	}

	/**
	 * True only for fromMode 3. That mode hides the capture button and skips the share button and
	 * the message registration.
	 */
	private boolean onDeviceConfirmed(){
		return fromMode==3;
	}
	
	/**
	 * Fetches full track details in the background and looks up the GPS file in the data cache
	 * under the key "userId@nickName". If the fetch fails the screen finishes. Otherwise resFrag
	 * and track are replaced, each chart is given the new data, and startup continues in
	 * startVerifyPhoneActivity.
	 */
	private void saveRunningTime() {
		TaskExecutor.execute(new AsyncTask<Object, Object, Resfrag>() {
			@Override
			protected Resfrag doInBackground(Object... params) {
				String gpsDataPath=resFrag.track.gpsDataPath;
				String filePath=CacheManager.dataCache.getCachedFile(resFrag.user.id+"@"+resFrag.user.nickName, gpsDataPath);
				Resfrag tmpRet= resManager.cloudTrackApi.fetchTrackDetail(resFrag);
				// The cached GPS path is written back only when the fetch succeeded and the cache
				// returned a non-empty path.
				if(tmpRet!=null&&!TextUtils.isEmpty(filePath)){
					resFrag.track.gpsDataPath=filePath;
				}
				return tmpRet;
			}

			@Override
			protected void onPostExecute(Resfrag result) {
				if(result==null){
					finish();
				}else{
					resFrag=result;
					track=resFrag.track;
					scoreView.setResfrag(resFrag);
					propertyView.setTrack(track);
					speedView.setResfrag(resFrag);
					elevationView.setTrack(track);
					startVerifyPhoneActivity();
				}
			}
		});
	}

	/**
	 * Configures the map with compass, traffic, zoom controls and buildings off, and creates the
	 * chart pages and pager. It also finds the indicator dots and buttons. The indicator is
	 * hidden, paging is disabled and the action buttons are hidden until startVerifyPhoneActivity
	 * decides which ones apply.
	 */
	private void checkAppInitialized() {
		snapshotView = (TrackSnapshotView) findViewById(R.id.trackSnapShotView);

		// 初始化地图模块
		mapView = (VMapView) findViewById(R.id.map_view);
		trackMapCtrl = mapView.getAdapter();
		mapContainer = trackMapCtrl.getMapView();
		trackMapCtrl.setCompassEnabled(false);
		trackMapCtrl.setTrafficEnabled(false);
		trackMapCtrl.setZoomEnabled(false);
		trackMapCtrl.setBuildingsEnabled(false);

		// 初始化各页面数据
		scoreView = new DriveScoreView(this, 1);
		scoreView.setResfrag(resFrag);
		speedView = new TrackSpeedView(this, resFrag);
		elevationView = new TrackElevationView(this, resFrag);

		propertyView = new TrackPointPropertyView(this, track);

		// 页面
		dataPager = (MyViewPager) findViewById(R.id.data_pager);
		pagerAdapter = new TracePagerAdapter();
		dataPager.setAdapter(pagerAdapter);
		// 指示器
		indicatorLayout = findViewById(R.id.indicator_layout);
		firstIndicator = (ImageView) findViewById(R.id.first_indicator);
		secondIndicator = (ImageView) findViewById(R.id.second_indicator);
		thirdIndicator = (ImageView) findViewById(R.id.third_indicator);
		fourthIndicator = (ImageView) findViewById(R.id.fourth_indicator);
		// Highlights the first dot; every page field still holds its default at this point.
		showWriteSettingsPrompt(0);
		indicatorLayout.setVisibility(View.GONE);
		dataPager.setScrollEenable(false);

		// 按钮
		backBtn = (ImageView) findViewById(R.id.back_btn);
		shareBtn = (ImageView) findViewById(R.id.share_btn);
		moreBtn = (ImageView) findViewById(R.id.more_btn);
		deleteBtn = (ImageView) findViewById(R.id.delete_btn);
		captureImgBtn = (ImageView) findViewById(R.id.capture_img_btn);
		backBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		captureImgBtn.setOnClickListener(this);
		shareBtn.setVisibility(View.GONE);
		moreBtn.setVisibility(View.GONE);
		deleteBtn.setVisibility(View.GONE);
		captureImgBtn.setVisibility(View.GONE);

		locationBtn = (ImageView) findViewById(R.id.iv_location);
		autoPlayBtn = (ImageView) findViewById(R.id.iv_auto_play);
		locationBtn.setOnClickListener(this);
		autoPlayBtn.setOnClickListener(this);
		thumbSize = getResources().getDimensionPixelSize(R.dimen.onroad_shop_map_thumb_img_w);
	}

	/**
	 * Fixes the page set from the track's data, then shows the indicator, enables paging and sets
	 * the buttons. It also starts the GPS-point load, the auto-play marker and the route load, and
	 * installs the marker tap filter.
	 */
	private void startVerifyPhoneActivity() {
		if (track.isElevationInvidlid()) {
			pageCount = 3;
			propertyPage=elevationPage;
			elevationPage=-1;
			elevationView=null;
		}

		// A sensorStatus of 0 also drops the property page, counting down from whatever the
		// elevation check left: 4 becomes 3, and 3 becomes 2.
		if (track.sensorStatus == 0) {
			if(pageCount == 4){
				pageCount = 3;
			}else if(pageCount == 3){
				pageCount = 2;
			}
			propertyPage=-1;
			propertyView=null;
		}
		if (pageCount == 3){
			fourthIndicator.setVisibility(View.GONE);
		} else if (pageCount == 2){
			fourthIndicator.setVisibility(View.GONE);
			thirdIndicator.setVisibility(View.GONE);
		}
		
		indicatorLayout.setVisibility(View.VISIBLE);
		fourthIndicator.setVisibility((pageCount == 4) ? View.VISIBLE : View.GONE);
		dataPager.setScrollEenable(true);
		// notifyDataSetChanged makes the adapter report the new pageCount. An offscreen limit
		// equal to pageCount keeps every chart view attached instead of destroying and re-adding
		// it.
		pagerAdapter.notifyDataSetChanged();
		dataPager.setOffscreenPageLimit(pageCount);
		dataPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int index, float ratio, int positon) {
				// onPageScrolled reports the left-most visible position while the user drags, so
				// curPageIndex and the highlighted dot follow the scroll.
				curPageIndex=index;
				Logger.debug("TraceDetailActivity", "BottomPagerChangerListner curViewIndex="+curPageIndex);
				showWriteSettingsPrompt(index);
			}

			@Override
			public void onPageScrollStateChanged(int index) {
			}
		});
		
		firstEnter = (Boolean) PreferenceHelper.getValue("app_first_into_tracedetailactivity_tagboolean",
		                true);
		// Local tracks not entered in mode 3 get the capture button, and the share button when the
		// onroad feature is supported. They also register for the message code that onMessage
		// handles; the registration is undone in onDestroy.
		if (!isRemoteTrack() && !onDeviceConfirmed()) {
			//支持行程增值功能才打开
			if(GlobalConfig.isOnroadSupported()) {
				shareBtn.setVisibility(View.VISIBLE);
			}else {
				shareBtn.setVisibility(View.GONE);
			}
			moreBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			captureImgBtn.setVisibility(View.VISIBLE);
			resManager.register(1052673, this);
		} else {
			shareBtn.setVisibility(View.GONE);
			moreBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			if (onDeviceConfirmed()) {
				captureImgBtn.setVisibility(View.GONE);
			} else {
				captureImgBtn.setVisibility(View.VISIBLE);
			}
		}
		// A sensorStatus of 0 hides the capture button whatever the branch above chose.
		if (track.sensorStatus == 0) {
			captureImgBtn.setVisibility(View.GONE);
		}

		// Loads the full GPS records for the charts once; the load is skipped if gpsPoints is
		// already filled or there is no path. Remote tracks read the file from the data cache
		// under the "userId@nickName" key. Both setters are null-checked because those pages may
		// have been removed.
		TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				if (gpsPoints.size() == 0 && track.gpsDataPath!=null) {
					String gpsDataPath=track.gpsDataPath;
					if (isRemoteTrack()) {
						gpsDataPath=CacheManager.dataCache.getCachedFile(resFrag.user.id + "@"+resFrag.user.nickName, gpsDataPath);
					}
					gpsPoints = MapUtils.loadTrackPoints(null, new File(gpsDataPath));
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (speedView != null) {
					speedView.setTrackPoints(gpsPoints);
				}
				if (elevationView != null) {
					elevationView.setTrackPoints(gpsPoints);
				}
			}
		});

		trackMapCtrl.convertMarker(OverlayFactory.createPolygon(0));
		initAutoPlayMarker();
		loadTrack();
		// Called with a tapped map marker. It looks up the cluster group by the marker's
		// "anchor_key" info and remembers the marker as selected. A single point opens a popup; a
		// multi-point group opens one only when its first point is an image. The filter returns
		// true for any key with a group, even when no popup is shown.
		trackMapCtrl.setMarkerFilter(new MarkerFilter() {
			@Override
			public boolean accept(MarkerWrapper amarker) {
				if (amarker.hasInfo()) {
					String anchorKey = amarker.getInfo("anchor_key");
					ClusterGroup item;
					synchronized (anchorManager) {
						item = anchorManager.findItem(anchorKey);
					}
					if (item != null) {
						if (item.getFirst() instanceof TrackPointData) {
							selectedMarker = amarker;
							TrackPointData currentPoint = (TrackPointData) item.getFirst();
							if (item.count == 1) {
								showPointPopup(currentPoint, null);
							} else if (item.count > 1 && currentPoint.type == TrackPointData.TYPE_IMAGE) {
								showPointPopup(currentPoint, item);
							}
						}
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Replaces any earlier tip timer, then asks uiHandler to dismiss the tip after 5000 ms.
	 */
	private void startCaptureTipTimer() {
		cancelCaptureTipTimer();
		captureTipTimer = new CancelableTimer("capture_img_tip");
		captureTipTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				uiHandler.sendEmptyMessage(2);
			}
		}, 5000);
	}
	
	/**
	 * Safe to call repeatedly: it does nothing once the timer field is null, and onDestroy relies
	 * on that.
	 */
	private void cancelCaptureTipTimer() {
		if (captureTipTimer != null) {
			captureTipTimer.cancel();
			captureTipTimer.purge();
			captureTipTimer = null;
		}
	}
	
	/**
	 * Runs 1000 ms after each onResume. The tip appears only while firstEnter is true and the
	 * capture button is visible, and the preference is cleared before it shows. Remote and local
	 * tracks use different layouts and different last arguments to showBelowAnchor.
	 */
	private void showFirstUseTip() {
		if (firstEnter && captureImgBtn.getVisibility() == View.VISIBLE) {
			firstEnter = false;
			PreferenceHelper.putValue("app_first_into_tracedetailactivity_tagboolean", false);
			if (isRemoteTrack()) {
				View layout = View.inflate(this, R.layout.trace_detail_capture_img_remote_tip, null);
				tipPopup = new PopupHelper().showBelowAnchor(this, captureImgBtn, layout, 4);
			} else {
				View layout = View.inflate(this, R.layout.trace_detail_capture_img_tip, null);
				tipPopup = new PopupHelper().showBelowAnchor(this, captureImgBtn, layout, 3);
			}
			startCaptureTipTimer();
		}
	}
	
	/**
	 * Returns without doing anything unless the Resfrag reports its data as ready. Local tracks go
	 * through ShareUtils' login callback to ShareEditActivity; remote tracks use the third-party
	 * share handler anchored on the tapped view.
	 */
	private void shareTrack(View v) {
		if(!(resFrag.isDataOk())) {
			return;
		}
		if (!isRemoteTrack()) {
			ShareUtils.shareFromActivity(this, new LoginGate.LoginCallback() {
				@Override
				public void onResult(boolean success) {
					Intent intent=new Intent(TraceDetailActivity.this,ShareEditActivity.class);
					intent.putExtra("extra_resfrag", (Parcelable) resFrag);
					startActivity(intent);
				}
			});
		} else {
			shareHelper.show(resFrag,v,null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// track.bounds is null until loadGpsTrack has read the route, so before then this button
		// does nothing. The zoom is computed from the map container's current size.
		case R.id.iv_location:// 定位到行程
			if (track.bounds != null) {
				try {
					VLatLng center = track.bounds.getCenter();
					float scalingSize = track.bounds.calcZoom(mapContainer.getWidth(), mapContainer.getHeight(),
					        track.bounds);
					trackMapCtrl.setCenter(center, scalingSize, 1);
				} catch (Exception e) {
				    Logger.exception("TraceDetailActivity", e);
				}
			}
			break;
		case R.id.iv_auto_play:
			// Ignored until the route is loaded; this also keeps startAutoPlay from dividing by
			// zero.
			if (trackPoints.size() == 0) {
				return;
			}
			autoPlaying = !autoPlaying;
			updateAutoPlayIcon();

			// When the track has no valid elevation, elevationPage is -1. So this switches the
			// pager to the speed page whenever playback is toggled from any other page.
			if (curPageIndex!=speedPage && track.isElevationInvidlid()) {
				if (curPageIndex==elevationPage) {
				} else {
					dataPager.setCurrentItem(speedPage);
				}
			}
			if (autoPlaying) {
				startAutoPlay();
			} else {
				stopAutoPlay();
			}
			break;

		case R.id.back_btn:
			finish();
			break;

		// Recenters the map on the whole route through the location button and stops any playback,
		// which hides the moving marker, before the snapshot is looked up or rendered.
		case R.id.capture_img_btn:// 抓拍图
			locationBtn.performClick();
			resetPlayback();
			prepareSnapshot();
			break;

		case R.id.share_btn:
			shareTrack(v);
			break;

		// Deletes only after confirmation. Result code 0 marks the Resfrag deleted and finishes,
		// so the caller gets it back through finish; code 1 shows a failure toast; any other code
		// leaves the screen as it is.
		case R.id.delete_btn:
			final TwoButtonDialog dialog = DialogFactory
					.createInfoDialog(TraceDetailActivity.this, getString(R.string.album_con_confirm_delete_file));
			dialog.setConfirmClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					int restCode=resManager.deleteResfrag(resFrag);
					if (restCode == 0) {
						resFrag.isDeleted=true;
						finish();
					} else if (restCode == 1) {
						ToastUtil.showShortRes(R.string.my_journey_journey_delete_fail);
					}
				}
			});
			dialog.forceShow = true;
			dialog.show();
			break;
		case R.id.more_btn:
			DialogInterface.OnClickListener btnslistener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					switch (index) {
					case 1:
						resManager.onResfragChange(resFrag, !resFrag.isEnshrine());
						if (resFrag.isEnshrine()) {
							resFrag.enshrineByMe = true;
							ToastUtil.showLongRes(R.string.onroad_msg_enshrine_success);
						} else {
							resFrag.enshrineByMe = false;
							ToastUtil.showLongRes(R.string.track_detail_enshrine_failed);
						}
						break;
					}
				}
			};
			String[] bts = new String[] { getString(R.string.comm_btn_delete) };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(bts, btnslistener);
			builder.show();
			break;

		default:
			break;
		}
	}

	/**
	 * 抓拍图
	 */
	private void prepareSnapshot() {
		// Looks up a cached snapshot named by hashing the device, the creation time and the
		// current language tag, so each language has its own image. The file is loaded off the UI
		// thread; an available file opens directly, otherwise showSnapshotFailed starts rendering
		// a new one.
		TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				String lang=LanguageMgr.getCurrentLanguageTag();
				String fileName=FileUtils.hashName(track.devBssid + "_"+track.createTime + "_"+lang);
				snapshotFile = SingleFileManager.createInfo(SingleFileManager.SingleFileType.snapshot_drive_track,
						fileName + ".jpg");
				snapshotFile.load(false);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (snapshotFile.isAvailable()) {
					openSnapshotDetail();
				} else {
					showSnapshotFailed();
				}
			}
		});
	}

	/**
	 * Closes open dialogs and shows a loading dialog with a timeout of 60. It shows the elevation
	 * panel in the snapshot layout only when the elevation page exists. It then registers
	 * SnapshotCallback as the map's image-load listener; the rest of the snapshot is built in
	 * onLoaded.
	 */
	private void showSnapshotFailed() {
		String text = getString(R.string.device_con_upgrade_bar_tip);
		BaseDialog.dismissAll();
		LoadingDialog dialog = LoadingDialog.create(this, text);
		dialog.showWithTimeout(60);

		snapshotView.setDriEleRlVisible(elevationView != null);
		trackMapCtrl.setImageLoadListener(new SnapshotCallback());
	}

	/**
	 * Passes two paths: snapshotPath as the local save location and the cache file path.
	 * snapshotFile must already be assigned, either by prepareSnapshot or before SnapshotCallback
	 * runs.
	 */
	private void openSnapshotDetail() {
		Intent intent = new Intent(TraceDetailActivity.this, TrackDetailSnapshotActivity.class);
		intent.putExtra("bitmap_save_local_url", snapshotPath);
		intent.putExtra("bitmap_cache_path", snapshotFile.filePath);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

	}

	private void showAutoPlayMarker(VLatLng position) {
		// A null position hides the marker and leaves it where it is.
		if (position == null) {
			trackMarker.setVisible(false);
			return;
		}
		if (!trackMarker.isVisible()) {
			trackMarker.setVisible(true);
		}
		trackMarker.setPosition(position);
	}

	/**
	 * Picks exactly 100 route indices spread evenly from 0 to N-1, built only once. Example with
	 * N=199: ratio=198/99=2, giving 0,2,4,...,198. With N=10, ratio is about 0.09, so indices
	 * repeat (0 six times, then 1, and so on), and playback lingers on each point.
	 */
	private void buildSampleIndexes() {
		if (sampleIndexes.size() == 0) {
			double ratio = (double) (trackPoints.size() - 1) / (100 - 1);
			int currentValue = 0;
			int factor = 1;
			while (currentValue < trackPoints.size() && factor <= 100) {
				sampleIndexes.add(currentValue);
				currentValue = (int) Math.round(ratio * factor);
				factor++;
			}
		}
	}

	/**
	 * Restarts the timer from the current autoPlayIndex with the first tick at once. The period is
	 * 10000/min(N,100) ms: 100 ms for routes of 100 points or more (about 10 s per pass), and 200
	 * ms for 50 points. With 100 samples, that 50-point route takes about 20 s.
	 */
	private void startAutoPlay() {
		stopAutoPlay();
		buildSampleIndexes();
		autoPlayTimer = new CancelableTimer("strat_auto_play");
		autoPlayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				uiHandler.sendEmptyMessage(0);
			}
		}, 0, 10 * 1000 / (trackPoints.size() < 100 ? trackPoints.size() : 100));
	}

	/**
	 * Only stops the timer. The index, the icon and the marker stay as they are, which is what
	 * lets a paused playback resume.
	 */
	private void stopAutoPlay() {
		if (autoPlayTimer != null) {
			autoPlayTimer.cancel();
			autoPlayTimer.purge();
			autoPlayTimer = null;
		}
	}

	/**
	 * Full stop: rewinds to the first sample, stops the timer and the chart indicators, sets the
	 * play icon and hides the moving marker.
	 */
	private void resetPlayback() {
		autoPlayIndex = 0;
		stopAutoPlay();
		if (speedView != null)
			speedView.stopIndicator();
		if (elevationView != null)
			elevationView.stopIndicator();
		autoPlaying = false;
		updateAutoPlayIcon();

		showAutoPlayMarker(null);
	}

	private void updateAutoPlayIcon() {
		autoPlayBtn
				.setImageResource(autoPlaying ? R.drawable.track_auto_strart_stop : R.drawable.track_auto_strart_play);
	}
	
	/**
	 * Builds the moving marker once from a layout view at a default VLatLng and hides it until the
	 * first tick. The options object is a Google Maps or Baidu type depending on
	 * GlobalConfig.googleMap, because convertMarker takes the map SDK's own options.
	 */
	private void initAutoPlayMarker() {
		if (trackMarker == null) {
			View bitmapView = View.inflate(getAppContext(), R.layout.track_maker_auto_play, null);
			Object options = null;
			if (GlobalConfig.googleMap) {
				com.google.android.gms.maps.model.BitmapDescriptor mapArrow = com.google.android.gms.maps.model.BitmapDescriptorFactory
						.fromBitmap(MapUtils.viewToBitmap(bitmapView));
				options = new MarkerOptions().position(new VLatLng().toGoogle()).icon(mapArrow).anchor(0.5f, 0.5f)
						.visible(true);
			} else {
				com.baidu.mapapi.map.BitmapDescriptor mapArrow = com.baidu.mapapi.map.BitmapDescriptorFactory
						.fromView(bitmapView);
				options = new com.baidu.mapapi.map.MarkerOptions().position(new VLatLng().toBaidu()).icon(mapArrow)
						.anchor(0.5f, 0.5f).visible(true);
			}
			trackMarker = new MarkerWrapper(trackMapCtrl.convertMarker(options));
			trackMarker.setVisible(false);
		}
	}

	/** 查看地图上的点 */
	private void showPointPopup(TrackPointData point, ClusterGroup item) {
		// The order of calls is required: bindPointViews writes into the views that
		// inflatePointPopup has just inflated, and showPointDialog shows that new popView.
		inflatePointPopup(point);
		bindPointViews(point, item);
		showPointDialog();
	}

	/**
	 * Reuses one dialog and gives it the new popView each time. The height comes from the layout
	 * type, 0 for the analysis layout and otherwise the capture layout, and the window is placed
	 * at the top with a fixed offset. The close listener is attached again each time because
	 * closeBtn belongs to the newly inflated view.
	 */
	private void showPointDialog() {
		pointDialog = pointDialog == null ? new BaseDialog(this, "track_point") : pointDialog;
		int popHeight = popLayoutType == 0 ? getResources().getDimensionPixelSize(R.dimen.track_detail_point_pop_height)
				: getResources().getDimensionPixelSize(R.dimen.track_detail_point_pop_capture_height);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, popHeight);
		pointDialog.setContentView(popView, layoutParams);
		Window dialogWindow = pointDialog.getWindow();
		WindowManager.LayoutParams lp = pointDialog.getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		lp.y = getResources().getDimensionPixelSize(R.dimen.track_point_dlg_distance_to_top);
		dialogWindow.setAttributes(lp);
		pointDialog.forceShow = true;
		pointDialog.show();
		pointDialog.setCanceledOnTouchOutside(true);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pointDialog.dismiss();
			}
		});
	}

	/**
	 * Inflates a fresh view on every tap. Only the fields of the chosen layout are reassigned, so
	 * the other layout's fields keep references from earlier taps.
	 */
	private void inflatePointPopup(TrackPointData point) {
		if (point.type != TrackPointData.TYPE_IMAGE) {
			popView = View.inflate(this, R.layout.trace_point_pop_layout, null);
			typeIcon = (ImageView) popView.findViewById(R.id.type_icon);
			typeText = (TextView) popView.findViewById(R.id.type_text);
			popLayoutType = 0;
		} else {
			popView = View.inflate(this, R.layout.track_point_pop_capture_layout, null);
			captureImg = (VNetworkImageView) popView.findViewById(R.id.capture_img);
			imgCount = (TextView) popView.findViewById(R.id.img_count);
			captureImg.setOnClickListener(thumbClickListener);
			captureImgWidth = getResources().getDimensionPixelSize(R.dimen.track_point_capture_img_width);
			captureImgHeight = getResources().getDimensionPixelSize(R.dimen.track_point_capture_img_height);
			popLayoutType = 1;
		}
		closeBtn = (ImageView) popView.findViewById(R.id.close_btn);
		pointTime = (TextView) popView.findViewById(R.id.point_time);
		pointAddress = (TextView) popView.findViewById(R.id.point_address);
		firstText = (TextView) popView.findViewById(R.id.first_text);
		secondText = (TextView) popView.findViewById(R.id.second_text);
		thirdText = (TextView) popView.findViewById(R.id.third_text);
		fourthText = (TextView) popView.findViewById(R.id.fourth_text);
	}

	/**
	 * Fills the popup header with the icon, title and colour for the point's type. Property points
	 * show duration, or duration and distance, in the first two texts; all other types show the
	 * current speed there. Image points load the thumbnail remotely or from a local file, and
	 * every point gets elevation, time and location.
	 */
	private void bindPointViews(TrackPointData point, ClusterGroup item) {
		if (point.type == TrackPointData.TYPE_ACCELERATION) {
			typeIcon.setImageResource(R.drawable.track_point_type_accelertion);
			typeText.setText(getString(R.string.track_detail_point_acceleration_title));
			typeText.setTextColor(this.getResources().getColor(R.color.color_blue_0bd5fe));
		} else if (point.type == TrackPointData.TYPE_BRAKES) {
			typeIcon.setImageResource(R.drawable.track_point_type_brake);
			typeText.setText(getString(R.string.track_detail_point_brakes_title));
			typeText.setTextColor(this.getResources().getColor(R.color.color_orange_eb6100));
		} else if (point.type == TrackPointData.TYPE_TURN) {
			typeIcon.setImageResource(R.drawable.track_point_type_turn);
			typeText.setText(getString(R.string.track_detail_point_turn_title));
			typeText.setTextColor(this.getResources().getColor(R.color.color_red_f31966));
		} else if (point.type == TrackPointData.TYPE_PROPERTY) {
			typeIcon.setImageResource(R.drawable.track_point_type_property);
			TrackPointData.CarPropertyData propertyData = point.parseCarPropertyData();
			if (propertyData.type == TrackPointData.CarPropertyData.UP_TYPE) {
				typeText.setText(getString(R.string.track_detail_point_acceleration_description, propertyData.propertyDes));
				secondText.setText(getString(R.string.track_detail_point_acceleration_duration));
				firstText.setText(StringUtils.formatOneDecimal(propertyData.duration) + "s");
			} else {
				typeText.setText(getString(R.string.track_detail_point_brakes_description, propertyData.propertyDes));
				secondText.setText(getString(R.string.track_detail_point_time_and_distance));
				firstText.setText(StringUtils.formatOneDecimal(propertyData.duration) + "s/" + propertyData.getDistanceStr());
			}
			typeText.setTextColor(this.getResources().getColor(R.color.color_green_8fc31f));
		} else if (point.type == TrackPointData.TYPE_IMAGE) {
			final ResObj obj = resFrag.getResObjByTrackPoint(point);
			// Remote and server-queried tracks load the image through Glide from a sized URL, with
			// the image's average colour as placeholder. Local tracks decode the file off the UI
			// thread; on OutOfMemoryError the decode returns null and the thumbnail is left empty.
			if (isRemoteTrack() || queryFromServer) {
				if(obj!=null) {
					Glide.with(TraceDetailActivity.this)
					.load(ImageUrlUtils.getImgUrl(obj.remotePath, captureImgWidth, captureImgHeight))
					.placeholder(new ColorDrawable(Color.parseColor("#"+OnRoadFramgent.toColorHex(obj.averageColor))))
					.diskCacheStrategy(DiskCacheStrategy.RESULT)
					.into(captureImg);
				}
			}else {
				if (obj != null) {
					TaskExecutor.execute(new AsyncTask<Object, Object, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Object... params) {
							try {
								return ImageUtils.decodeScaled(obj.localPath, captureImgWidth,
								        captureImgHeight);
							} catch (OutOfMemoryError error) {
								System.gc();
								return null;
							}
						}

						@Override
						protected void onPostExecute(Bitmap bmp) {
							captureImg.setImageBitmap(bmp);
						}
					});
				}
			}
			// The count includes the tapped point, so a single point shows 1 and a cluster of
			// three shows 3. The two tags are read back by thumbClickListener.
			int count = item == null ? 1 : item.count;// 算上自己
			captureImg.setTag(R.id.glide_image_holder, point);
			captureImg.setTag(R.id.capture_img, item);
			imgCount.setText(count + getString(R.string.picture_unit));
		}
		if (point.type!=TrackPointData.TYPE_PROPERTY) {
			secondText.setText(getString(R.string.track_detail_point_present_speed));
			// The stored speed is divided by 1000, converted with LengthUtils for the unit
			// setting, shown with one decimal and followed by the matching speed unit string.
			firstText.setText(StringUtils.formatOneDecimal(LengthUtils.convertDistance(point.speed/1000.0))
					+ getAppContext().getResources().getString(LengthUtils.speedUnitRes()));
		}
		// An elevation of exactly 10000.0 is shown as dashes, in feet or metres depending on the
		// length unit setting. Other values are converted and shown with one decimal and the unit.
		thirdText.setText(point.elevation == 10000.0 ? GlobalConfig.isLengthUnitImperial() ? "---.-ft" : "---.-m" : (StringUtils.formatOneDecimal(LengthUtils.convertLength(point.elevation)) + getAppContext().getResources().getString(LengthUtils.lengthUnitRes())));
		fourthText.setText(getString(R.string.track_detail_point_altitude));
		
		pointTime.setText(getString(R.string.track_detail_point_time) + TimeUtils.formatDefault(point.time, true));
		pointAddress.setText(getString(R.string.track_detail_point_location) + point.getLocation(true));
	}

	/**
	 * Highlights one of the four dots by comparing the position with the page fields. Removed
	 * pages hold -1 and never match, and any unmatched position, including 0, lights the first
	 * dot.
	 */
	private void showWriteSettingsPrompt(int curPageIndex){
		if (curPageIndex==speedPage) {
			firstIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
			secondIndicator.setImageResource(R.drawable.icon_track_indicator_sel);
			thirdIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
			fourthIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
		} else if (curPageIndex==elevationPage) {
			firstIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
			secondIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
			thirdIndicator.setImageResource(R.drawable.icon_track_indicator_sel);
			fourthIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
		}else if (curPageIndex==propertyPage) {
			firstIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
			secondIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
			thirdIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
			fourthIndicator.setImageResource(R.drawable.icon_track_indicator_sel);
		}else {
			firstIndicator.setImageResource(R.drawable.icon_track_indicator_sel);
			secondIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
			thirdIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
			fourthIndicator.setImageResource(R.drawable.icon_track_indicator_nor);
		}
	}

	private void loadTrack() {
		loadGpsTrack();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (pointDialog != null && pointDialog.isShowing()) {
			pointDialog.dismiss();
		}
		if (trackMapCtrl != null) {
			Logger.info("TraceDetailActivity", "trackMapCtrl != null");
			trackMapCtrl.onResume();
		}

		markerList.clear();
		refreshMarkers();
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showFirstUseTip();
			}
		}, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (trackMapCtrl != null) {
			trackMapCtrl.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resManager.unregisterAll(this);
		if (trackMapCtrl != null) {
			trackMapCtrl.onDestroy();
		}
		uiHandler.clearMessages();
		stopAutoPlay();
		cancelCaptureTipTimer();
	}

	/**
	 * 覆盖返回，把行程信息设置为结果返回
	 */
	@Override
	public void finish() {
		// The result is set on every exit, including back, whenever resFrag exists, so the caller
		// sees changes such as isDeleted or the enshrine flag.
		if (resFrag != null) {
			Intent intent = new Intent();
			intent.putExtra("extra_resfrag", (Parcelable) resFrag);
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}
	
	/**
	 * Skips start, end, first-GPS and last-GPS points, and property points that fail
	 * isPropertyValid. An image point is kept only if it has a ResObj and either an existing local
	 * file (local tracks not queried from the server) or a non-empty remotePath. Each kept point
	 * becomes a thumbSize-square ClusterItem, then anchorManager rebuilds the map markers.
	 */
	private void refreshMarkers() {
		for (final TrackPointData point : track.trackPointDatas) {
			if (point.type == TrackPointData.TYPE_END || point.type == TrackPointData.TYPE_START || point.type == TrackPointData.TYPE_GPS_FIRST || point.type == TrackPointData.TYPE_GPS_LAST
					|| (point.type == TrackPointData.TYPE_PROPERTY && !point.isPropertyValid()))
				continue;
			if (point.type == TrackPointData.TYPE_IMAGE) {
				ResObj obj = resFrag.getResObjByTrackPoint(point);
				if (obj == null)
					continue;
				if (!isRemoteTrack() && !queryFromServer) {
					File file = new File(obj.localPath);
					if (!file.exists() || !file.isFile())
						continue;
				} else if (StringUtils.isEmpty(obj.remotePath)) {
					continue;
				}
			}
			markerList.add(new ClusterItem(TrackPointData.getVMakerType(point.type), 
							new VLatLng(point.latitude, point.longitude, point.gpsType), 
							thumbSize, thumbSize).setData(point));
		}
		anchorManager.refreshAnchors();
	}

	/**
	 * A track counts as remote whenever its Resfrag is not a local one; this decides share, image
	 * source and GPS-file lookup throughout.
	 */
	private boolean isRemoteTrack() {
		return !(resFrag.isLocalResFrag());
	}

	/**
	 * Reads the route in the background and builds track.bounds and trackPoints there, then
	 * converts the points to the active map SDK's LatLng list. Fewer than 2 points, an empty path
	 * or any exception returns null and leaves the map empty. onPostExecute draws the route,
	 * recentres the map and shows the play and location buttons.
	 */
	private void loadGpsTrack() {
		TaskExecutor.execute(new AsyncTask<Object, Object, List>() {
			@Override
			protected List doInBackground(Object... params) {
				try {
					String gpsDataPath=resFrag.track.gpsDataPath;
					if (isRemoteTrack()) {
						gpsDataPath=CacheManager.dataCache.getCachedFile(resFrag.user.id +"@"+resFrag.user.nickName, gpsDataPath);
					}
					if (StringUtils.isEmpty(gpsDataPath)){
						return null;
					}
					File file = new File(gpsDataPath);
					List<VLatLng> latLngs = MapUtils.loadLatLngs(file);
					if(latLngs==null||latLngs.size()<2) {
						return null;
					}
					track.bounds = new LatLngBoundsBuilder();
					// Caps the route: a list of 10000 or more becomes its first 9999 points, so
					// 12000 points keep indices 0 to 9998, and bounds and playback cover only that
					// part.
					if (latLngs.size() >= 10000) {
						latLngs = latLngs.subList(0, 10000 - 1);
					}
					for (VLatLng latLng : latLngs) {
						track.bounds.include(latLng);
					}
					trackPoints = latLngs;
					return GlobalConfig.googleMap ? MapUtils.toGoogleLatLngs(latLngs) : MapUtils.toBaiduLatLngs(latLngs);
				} catch (Exception e) {
				    Logger.exception("TraceDetailActivity", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(List list) {
				if (list == null) {
					return;
				}
				try {
					View startBM = View.inflate(getAppContext(), R.layout.track_maker_start, null);
					View endBM = View.inflate(getAppContext(), R.layout.track_maker_end, null);
					Object lineOptions = null;
					Object startOptions = null;
					Object endOptions = null;
					if (GlobalConfig.googleMap) {
						com.google.android.gms.maps.model.LatLng first = (com.google.android.gms.maps.model.LatLng) list
								.get(0);
						com.google.android.gms.maps.model.LatLng last = (com.google.android.gms.maps.model.LatLng) list
								.get(list.size() - 1);
						lineOptions = new PolylineOptions().width(6).color(OverlayFactory.defaultColor()).addAll(list)
								.visible(true);
						com.google.android.gms.maps.model.BitmapDescriptor mapArrow = com.google.android.gms.maps.model.BitmapDescriptorFactory
								.fromBitmap(MapUtils.viewToBitmap(startBM));
						startOptions = new MarkerOptions().position(first).icon(mapArrow).anchor(0.5f, 0.5f)
								.visible(true);
						mapArrow = com.google.android.gms.maps.model.BitmapDescriptorFactory
								.fromBitmap(MapUtils.viewToBitmap(endBM));
						endOptions = new MarkerOptions().position(last).icon(mapArrow).anchor(0.5f, 0.5f).visible(true);
					} else {
						com.baidu.mapapi.model.LatLng first = (com.baidu.mapapi.model.LatLng) list.get(0);
						com.baidu.mapapi.model.LatLng last = (com.baidu.mapapi.model.LatLng) list.get(list.size() - 1);
						lineOptions = new com.baidu.mapapi.map.PolylineOptions().width(6).color(OverlayFactory.defaultColor())
								.points(list).visible(true);
						com.baidu.mapapi.map.BitmapDescriptor mapArrow = com.baidu.mapapi.map.BitmapDescriptorFactory
								.fromView(startBM);
						startOptions = new com.baidu.mapapi.map.MarkerOptions().position(first).icon(mapArrow)
								.anchor(0.5f, 0.5f).visible(true);
						mapArrow = com.baidu.mapapi.map.BitmapDescriptorFactory.fromView(endBM);
						endOptions = new com.baidu.mapapi.map.MarkerOptions().position(last).icon(mapArrow)
								.anchor(0.5f, 0.5f).visible(true);
					}
					// Removes the overlays of any earlier load before adding the polyline and the
					// start and end markers, so repeated loads do not stack them.
					if(track.overlays!=null) {
						for(Object overlay : track.overlays ) {
							trackMapCtrl.removeMarker(overlay);
						}
					}
					track.overlays=new ArrayList<Object>();
					track.overlays.add(trackMapCtrl.convertMarker(lineOptions));
					track.overlays.add(trackMapCtrl.convertMarker(startOptions));
					track.overlays.add(trackMapCtrl.convertMarker(endOptions));
					VLatLng center = track.bounds.getCenter();
					float scalingSize = track.bounds.calcZoom(mapContainer.getWidth(), mapContainer.getHeight(),
					        track.bounds);
					// A width of 0 means the map container has not been laid out yet. The zoom is
					// then recomputed from the smaller screen dimension and the fixed map height
					// resource.
					if (mapContainer.getWidth() == 0) {
						DisplayMetrics ps = DisplayUtils.getDisplayMetrics(getAppContext());
						int w = ps.widthPixels < ps.heightPixels ? ps.widthPixels : ps.heightPixels;
						int height = getResources().getDimensionPixelSize(R.dimen.track_mapview_height);
						scalingSize = track.bounds.calcZoom(w, height, track.bounds);
					}
					trackMapCtrl.setCenter(center, scalingSize, 1);
					autoPlayBtn.setVisibility(View.VISIBLE);
					locationBtn.setVisibility(View.VISIBLE);
					// Keeps the capture button hidden where startVerifyPhoneActivity hid it.
					if (!onDeviceConfirmed() && track.sensorStatus != 0) {
						captureImgBtn.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				    Logger.exception("TraceDetailActivity", e);
				}
			}
		});
	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}

	/**
	 * Holds an inflated marker view, its child views and the marker type it was built for, so a
	 * recycled holder is reused only for the same type.
	 */
	static class MarkerThumbHolder {
		View thumbView;
		ImageView contentImg;
		TextView numText;
		View numTextLayout;
		View rootView;
		int markerType;
	}

	/**
	 * Tracks one map marker per cluster anchor. anchorItems, anchorMarkers and anchorThumbs share
	 * the key "lat/lng-type", and recycledThumbs collects holders whose markers were removed.
	 */
	class AnchorManager {
		private HashMap<String, ClusterGroup> anchorItems = new HashMap<String, ClusterGroup>();
		private HashMap<String, MarkerWrapper> anchorMarkers = new HashMap<String, MarkerWrapper>();
		private HashMap<String, MarkerThumbHolder> anchorThumbs = new HashMap<String, MarkerThumbHolder>();
		private LinkedList<MarkerThumbHolder> recycledThumbs = new LinkedList<MarkerThumbHolder>();

		/**
		 * Returns null for a key not seen by any refresh; the marker filter then treats the tap as
		 * unhandled.
		 */
		public ClusterGroup findItem(String key) {
			return anchorItems.get(key);
		}

		/**
		 * Reuses a recycled holder of the same type when takeRecycledThumb offers one. Otherwise
		 * it inflates a new marker view with a centre-cropped image.
		 */
		private MarkerThumbHolder obtainThumb(int type) {
			MarkerThumbHolder thumb = takeRecycledThumb(type);
			if (thumb == null) {
				thumb = new MarkerThumbHolder();
				thumb.thumbView = View.inflate(TraceDetailActivity.this, R.layout.onroad_shop_marker_thumb, null);
				thumb.contentImg = (ImageView) thumb.thumbView.findViewById(R.id.content_img);
				thumb.rootView = thumb.thumbView.findViewById(R.id.root_view);
				thumb.markerType = type;
				thumb.numText = (TextView) thumb.thumbView.findViewById(R.id.num_text);
				thumb.numTextLayout = thumb.thumbView.findViewById(R.id.num_text_layout);
				thumb.contentImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				thumb.contentImg.setTag(thumb.thumbView);
			}
			return thumb;
		}

		/**
		 * Reuses a holder only when more than 2 are recycled and at least 3 of them have the
		 * requested type. It then takes the first matching one in list order and removes it.
		 * Example: two recycled holders of the type give null, and a new view is inflated.
		 */
		private MarkerThumbHolder takeRecycledThumb(int type) {
			MarkerThumbHolder fitThumb = null;
			int curCount = 0;
			if (recycledThumbs.size() > 2) {
				MarkerThumbHolder lastThumb = null;
				for (MarkerThumbHolder h : recycledThumbs) {
					if (h.markerType == type) {
						lastThumb = (lastThumb == null ? h : lastThumb);
						++curCount;
					}
				}
				if (curCount >= 3) {
					fitThumb = lastThumb;
				}
			}
			if (fitThumb != null) {
				recycledThumbs.remove(fitThumb);
			}
			return fitThumb;
		}

		/**
		 * Clusters markerList against the map's current overlay and creates or updates one marker
		 * per cluster. A new key gets a holder, a bound thumb view rendered as the marker icon and
		 * the "anchor_key" info the marker filter reads. A known key rebinds its holder and
		 * refreshes the icon. Keys missing from this pass are removed afterwards.
		 */
		public void refreshAnchors() {
			HashMap<ClusterItem, ClusterGroup> sample = ClusterItem.cluster(trackMapCtrl.getOverlay(), markerList);
			MarkerWrapper selectedAnchor = null;
			boolean isSelectedAnchor =false;
			HashSet<String> cachedKeys = new HashSet<String>();
			for (Map.Entry<ClusterItem, ClusterGroup> entry : sample.entrySet()) {
				ClusterItem anchor = entry.getKey();
				int num = entry.getValue().count;
				VLatLng center = anchor.center;
				// Example key: a centre of 1.5, 2.25 with type 8 gives "1.5/2.25-8". Two clusters
				// with the same centre and type share one marker.
				String key = center.latitude + "/" + center.longitude + "-" + anchor.type;
				Logger.debug("TraceDetailActivity", "anchorKey=" + key+",num="+num);
				cachedKeys.add(key);
				anchorItems.put(key, entry.getValue());
				MarkerThumbHolder thumb = anchorThumbs.get(key);
				if (thumb == null) {
					Bundle extra = new Bundle();
					extra.putString("anchor_key", key);
					thumb = obtainThumb(anchor.type);
					isSelectedAnchor = bindThumb(thumb, anchor, num, selectedAnchor);
					if (GlobalConfig.googleMap) {
						com.google.android.gms.maps.model.BitmapDescriptor mapArrow = com.google.android.gms.maps.model.BitmapDescriptorFactory
								.fromBitmap(MapUtils.viewToBitmap(thumb.thumbView));
						MarkerOptions options = new MarkerOptions().position(center.toGoogle()).icon(mapArrow);
						selectedAnchor = new MarkerWrapper(trackMapCtrl.convertMarker(options));
						selectedAnchor.setInfo("anchor_key", key);
					} else {
						com.baidu.mapapi.map.BitmapDescriptor mapArrow = com.baidu.mapapi.map.BitmapDescriptorFactory
								.fromView(thumb.thumbView);
						Logger.info("TraceDetailActivity", "anchor.getBaidu()"+center.toBaidu());
						com.baidu.mapapi.map.MarkerOptions options = new com.baidu.mapapi.map.MarkerOptions()
								.position(center.toBaidu()).icon(mapArrow).extraInfo(extra);
						selectedAnchor = new MarkerWrapper(trackMapCtrl.convertMarker(options));
					}
					anchorMarkers.put(key, selectedAnchor);
					anchorThumbs.put(key, thumb);
					thumb.thumbView.setTag(selectedAnchor);
				} else {
					selectedAnchor = anchorMarkers.get(key);
					selectedAnchor.addInfo("anchor_key", key);
					isSelectedAnchor = bindThumb(thumb, anchor, num, selectedAnchor);
					selectedAnchor.setIcon(thumb.thumbView);
				}
			}
			removeStaleAnchors(cachedKeys);
		}

		/**
		 * Collects the stale keys first and removes them in a second loop, because removing from
		 * anchorMarkers while iterating its entry set would fail. Each removed marker leaves the
		 * map and its holder goes to the recycle list.
		 */
		void removeStaleAnchors(HashSet<String> cachedKeys) {
			ArrayList<String> removeKeys = new ArrayList<String>();
			for (Map.Entry<String, MarkerWrapper> entry : anchorMarkers.entrySet()) {
				Logger.debug("TraceDetailActivity", "Key="+entry.getKey());
				if (!cachedKeys.contains(entry.getKey())) {
					Logger.debug("TraceDetailActivity", "empty Key="+entry.getKey());
					removeKeys.add(entry.getKey());
				}
			}
			for (String key : removeKeys) {
				MarkerWrapper marker = anchorMarkers.remove(key);
				marker.remove();
				recycledThumbs.add(anchorThumbs.remove(key));
			}
		}

		/**
		 * For groups of more than one, shows the count badge over the "more" background for types
		 * 4 to 8. For a single item, hides the image and sets the type's map icon. It returns true
		 * only for a single item of those types whose marker equals selectedMarker.
		 */
		boolean bindThumb(final MarkerThumbHolder thumb, ClusterItem anchor, int num, MarkerWrapper toSelectAnchor) {
			boolean isSelectedAnchor = false;
			if (num > 1) {
				thumb.numText.setText(num+"");
				thumb.numTextLayout.setVisibility(View.VISIBLE);
				thumb.contentImg.setVisibility(View.GONE);
				if(thumb.markerType == ClusterItem.TYPE_4) {
					thumb.rootView.setBackgroundResource(R.drawable.track_detail_capture_more_num_icon);
				}else if(thumb.markerType == ClusterItem.TYPE_5) {
					thumb.rootView.setBackgroundResource(R.drawable.track_detail_capture_more_num_icon);
				}else if(thumb.markerType == ClusterItem.TYPE_6) {
					thumb.rootView.setBackgroundResource(R.drawable.track_detail_capture_more_num_icon);
				}else if(thumb.markerType == ClusterItem.TYPE_7) {
					thumb.rootView.setBackgroundResource(R.drawable.track_detail_capture_more_num_icon);
				}else if(thumb.markerType == ClusterItem.TYPE_8) {
					thumb.rootView.setBackgroundResource(R.drawable.track_detail_capture_more_num_icon);
				}
			} else {
				thumb.numTextLayout.setVisibility(View.GONE);
				thumb.contentImg.setVisibility(View.VISIBLE);
				if(thumb.markerType == ClusterItem.TYPE_4) {
					thumb.contentImg.setVisibility(View.GONE);
					if (selectedMarker != null && selectedMarker.equals(toSelectAnchor)) {
						isSelectedAnchor = true;
						thumb.rootView.setBackgroundResource(R.drawable.track_point_type_accelertion_map);
					} else {
						thumb.rootView.setBackgroundResource(R.drawable.track_point_type_accelertion_map);
					}
				}else if(thumb.markerType == ClusterItem.TYPE_5) {
					thumb.contentImg.setVisibility(View.GONE);
					if (selectedMarker != null && selectedMarker.equals(toSelectAnchor)) {
						isSelectedAnchor = true;
						thumb.rootView.setBackgroundResource(R.drawable.track_point_type_turn_map);
					} else {
						thumb.rootView.setBackgroundResource(R.drawable.track_point_type_turn_map);
					}
				}else if(thumb.markerType == ClusterItem.TYPE_6) {
					thumb.contentImg.setVisibility(View.GONE);
					if (selectedMarker != null && selectedMarker.equals(toSelectAnchor)) {
						isSelectedAnchor = true;
						thumb.rootView.setBackgroundResource(R.drawable.track_point_type_property_map);
					} else {
						thumb.rootView.setBackgroundResource(R.drawable.track_point_type_property_map);
					}
				}else if(thumb.markerType == ClusterItem.TYPE_7) {
					thumb.contentImg.setVisibility(View.GONE);
					if (selectedMarker != null && selectedMarker.equals(toSelectAnchor)) {
						isSelectedAnchor = true;
						thumb.rootView.setBackgroundResource(R.drawable.track_point_type_brake_map);
					} else {
						thumb.rootView.setBackgroundResource(R.drawable.track_point_type_brake_map);
					}
				}else if(thumb.markerType == ClusterItem.TYPE_8) {
					thumb.contentImg.setVisibility(View.GONE);
					if (selectedMarker != null && selectedMarker.equals(toSelectAnchor)) {
						isSelectedAnchor = true;
						thumb.rootView.setBackgroundResource(R.drawable.track_point_type_image_map);
					} else {
						thumb.rootView.setBackgroundResource(R.drawable.track_point_type_image_map);
					}
				}
			}
			return isSelectedAnchor;
		}
	}

	/**
	 * Receives the rendered map bitmap and captures the score, speed, property and, if present,
	 * elevation views into snapshotView. The combined view is saved as a JPEG at the cache path
	 * and the result is opened. Any exception closes the loading dialog and shows a failure toast
	 * without opening anything.
	 */
	private class SnapshotCallback implements ImageLoadListener {
		@Override
		public void onLoadStart() {
		}

		@Override
		public void onLoaded(Bitmap mapBmp) {
			snapshotView.setMapBmp(mapBmp);
			try {
				snapshotView.setDriScoreBmp(ImageUtils.captureView(scoreView.getView()));
				snapshotView.setDriSpeedBmp(ImageUtils.captureView(speedView.getView()));
				snapshotView.setDriProperBmp(ImageUtils.captureView(propertyView.getView()));
				if (elevationView != null)
					snapshotView.setDriEleBmp(ImageUtils.captureView(elevationView.getView()));

				ImageUtils.saveJpeg(ImageUtils.captureView(snapshotView.getRootViewForBmp()), snapshotFile.filePath);
			} catch (Exception e) {
			    Logger.error("TraceDetailActivity", snapshotView.getWidth()+" snapshotView "+snapshotView.getHeight(), e);
				BaseDialog.dismissAll();
				ToastUtil.showLongRes(R.string.track_detail_snapshot_failed);
				return;
			}
			BaseDialog.dismissAll();
			openSnapshotDetail();
		}
	}

	/**
	 * Serves the long-lived chart views rather than creating pages. getCount follows pageCount, so
	 * notifyDataSetChanged must follow any change to it.
	 */
	private class TracePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}

		@Override
		public void setPrimaryItem(View container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Logger.debug("TraceDetailActivity", "position=" + position);
			View page = pageView(position);
			((ViewPager) container).addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void finishUpdate(View container) {
		}

		/**
		 * Maps a position to a chart using the page fields. Position 0 and any position that
		 * matches no field, since removed pages hold -1, fall through to the score view.
		 */
		private View pageView(int position) {
			View dataview=null;
			if (position == speedPage) {
				dataview=speedView.getView();
			} else if (position == elevationPage) {
				dataview=elevationView.getView();
			} else if (position == propertyPage) {
				dataview = propertyView.getView();
			}else {
				dataview=scoreView.getView();
			}
			return dataview;
		}
	}

	/**
	 * Handles the code registered in startVerifyPhoneActivity by posting to the application's main
	 * handler, so finish and the toast run there. A TrackOptResult of 0 marks the record deleted
	 * and finishes, 1 shows the delete failure toast, and the method returns false in every case.
	 */
	@Override
    public boolean onMessage(int what, final Object data){
		switch (what) {
		case 1052673: {
			VApplication.getInstance().mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(data instanceof TrackOptResult){
						TrackOptResult tmpRet=(TrackOptResult)data;
						if (tmpRet.result == 0) {
							resFrag.isDeleted=true;
							finish();
						} else if (tmpRet.result == 1) {
							ToastUtil.showShortRes(R.string.my_journey_journey_delete_fail);
						}
					}
				}
			});
			break;
		}
		}
		return false;
	}

}
