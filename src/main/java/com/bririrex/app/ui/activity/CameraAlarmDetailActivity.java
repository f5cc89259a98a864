/*
 * Shows one camera alarm push message: it reads the message's JSON "extend" payload, puts the
 * alarm position on a map, fills in address lines and shows a preview picture, and lets the user
 * fetch a high-quality picture. The payload is read once in onCreate into alarmObj. Address
 * lookups, thumbnail downloads and quality downloads write their results back into alarmObj, and
 * saveAlarmExtend stores it in the push message, so a later visit reuses cached addresses and
 * files instead of fetching them again. Background work hands results to the main thread through
 * onPostExecute, runOnUiThread or the weak handler, and the boolean downloading stops a second
 * quality download from starting while one is running.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.map.coord.MapBootstrap;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.resmgr.resource.ResourceManager;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.request.RequestCallback;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.utils.GeocodeUtils;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.statusbar.StatusBarUtil;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.DownloadDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class CameraAlarmDetailActivity extends AbsActionbarActivity implements View.OnClickListener {

    private static final String TAG = "CameraAlarmDetailActivity";

    /**
     * Plays the preview: a local file, a cached thumbnail or a network URL, depending on the alarm
     * kind and what has been downloaded already.
     */
    private VNetworkImageView pictureView;
    private MapView mapView;
    private TextView downloadPictureTv;
    private TextView detailAddressTv;
    private TextView nearbyAddressTv;
    private ImageView locationModeBtn;
    private ImageView qualityImgIcon;

    private BaiduMap baiduMap;
    private UiSettings uiSettings;
    private BitmapDescriptor locationIcon;
    private MyLocationData myLocationData;
    /**
     * Set to COMPASS by initMap, so on screen the cycle starts in COMPASS, not in this NORMAL
     * value.
     */
    private MyLocationConfiguration.LocationMode locationMode = MyLocationConfiguration.LocationMode.NORMAL;
    /**
     * True only while updateMyLocation runs; the finally block there resets it even when the map
     * call throws.
     */
    private boolean settingLocation = false;
    /**
     * Parsed from the payload's latitude and longitude; initMap falls back to the default map
     * location when isValid() is false.
     */
    private VLatLng deviceLocation;
    private String picName;//停车抓拍时图片名字
    /**
     * Built by loadPreviewImage, and only for parking alarms; the picture click handler reads it
     * to open the same file full screen.
     */
    private String parkingAlarmPath;
    /**
     * Working copy of pushMsg.extend; every cached value (addresses, thumbLocalUrl,
     * quaImgLocalUrl, isDownQuaImg) is put here first and then written back by saveAlarmExtend.
     */
    private JSONObject alarmObj;
    private VPushMsg pushMsg;
    /**
     * True only when the payload says the quality image was downloaded and the file at
     * quaImgLocalUrl still exists, or after a download in this session finishes.
     */
    private boolean hasDownloadedImg;
    private Uri imgUri;
    /**
     * Set before a quality request starts; cleared on cancel, timeout, any result without a usable
     * url, JSON errors, a nonzero request id, or once the download dialog takes over.
     */
    private boolean downloading = false;
    private boolean isParkingAlarm = false;
    /**
     * Created on the first quality request and reused afterwards; the request callbacks dismiss
     * it.
     */
    private LoadingDialog waitingDialog;

    @SuppressLint("HandlerLeak")
    protected WeakHandler<CameraAlarmDetailActivity> handler = new WeakHandler<CameraAlarmDetailActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only what 5 is handled; any other code is ignored.
                case 5: {
                    // 下载完成
                    String out_path = (String) msg.obj;
                    onThumbDownloaded(out_path);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: saveRunningTime fills deviceLocation before initMap reads it, and
        // checkAppInitialized binds the views before initMap and onDeviceConfirmed use mapView and
        // the buttons.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_alarm_detail_layout);
        getSupportActionBar().setTitle(getString(R.string.camera_alarm_msg_theme));
        saveRunningTime();
        checkAppInitialized();
        initMap();
        onDeviceConfirmed();
    }

    /**
     * Attaches this activity as the click listener for the three clickable views; onClick tells
     * them apart by view id.
     */
    private void onDeviceConfirmed() {
        downloadPictureTv.setOnClickListener(this);
        locationModeBtn.setOnClickListener(this);
        pictureView.setOnClickListener(this);
    }

    /**
     * Reads the push message from the intent and sets the alarm state. A payload that fails to
     * parse becomes an empty object, so the later opt* lookups fall back to their defaults. If
     * "parkingtype" is present, the alarm counts as a parking alarm identified by picName.
     * Otherwise an earlier quality download is honoured only if its file still exists on disk.
     * Registers for device event 917510, which onMessage handles and onDestroy unregisters.
     */
    private void saveRunningTime() {
        Bundle extras = getIntent().getExtras();
        pushMsg = (VPushMsg) extras.getSerializable("extra_vPushMsg");
        Logger.debug(TAG, "initP() pushMsg:" + pushMsg.toString());
        try {
            alarmObj = new JSONObject(pushMsg.extend);
        } catch (Exception e) {
            Logger.debug(TAG, e);
            alarmObj = new JSONObject();
        }
        if (alarmObj.isNull("parkingtype")) {
            Logger.debug(TAG, "initP()alarmObj:" + alarmObj.toString());
            hasDownloadedImg = (alarmObj.optInt("isDownQuaImg") == 1);
            if (hasDownloadedImg) {
                imgUri = Uri.parse(alarmObj.optString("quaImgLocalUrl"));
                // The URI string is used directly as a file path, so a path that was deleted since
                // it was saved turns the flag off and the download button shows again.
                if (imgUri == null || !new File(imgUri.toString()).exists()) {
                    hasDownloadedImg = false;
                }
                Logger.debug(TAG, imgUri.toString());
            }
        } else {
            isParkingAlarm = true;
            picName = alarmObj.optString("picName");
        }
        double[] dlatlng = {alarmObj.optDouble("latitude"), alarmObj.optDouble("longitude")};
        // Both numbers are turned back into strings and run through parseDms, which returns the
        // parsed latitude and longitude in a two-element array.
        dlatlng = CoordinateUtil.parseDms(new String[]{String.valueOf(dlatlng[0]), String.valueOf(dlatlng[1])}, new double[2]);
        deviceLocation = new VLatLng(dlatlng[0], dlatlng[1], 0);
        SdkCore.getInstance().deviceMgr.register(917510, this);
    }

    /**
     * Looks up every view this screen uses; all later methods assume these fields are set.
     */
    private void checkAppInitialized() {
        pictureView = (VNetworkImageView) findViewById(R.id.remote_picture_iv);
        downloadPictureTv = (TextView) findViewById(R.id.remote_download_picture_tv);
        detailAddressTv = (TextView) findViewById(R.id.remote_detail_address_tv);
        nearbyAddressTv = (TextView) findViewById(R.id.remote_nearby_address_tv);
        mapView = (MapView) findViewById(R.id.map_view_lay);
        locationModeBtn = (ImageView) findViewById(R.id.remote_location_mode_btn);
        qualityImgIcon = (ImageView) findViewById(R.id.qualitImgIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Runs on every onResume. If either cached address key is missing, it geocodes deviceLocation
     * on a background task and caches the result in the payload; otherwise it shows the cached
     * strings. In both cases it then reloads the preview image.
     */
    @SuppressWarnings("deprecation")
    private void startVerifyPhoneActivity() {
        if (alarmObj.isNull("address") || alarmObj.isNull("addrNeBy")) {
            TaskExecutor.execute(new AsyncTask() {

                @Override
                protected void onPostExecute(Object result) {
                    showAddress((VLocationInfo) result);
                }

                // 更新控件中的位置地址
                protected void showAddress(VLocationInfo loc) {
                    if (loc == null) {
                        detailAddressTv.setText(getString(R.string.camera_alarm_location_not_found));
                    } else {
                        detailAddressTv.setText(getString(R.string.camera_alarm_location_tip) + loc.getFullAddress());
                        String addrNearby = getResources().getString(R.string.vod_remote_device_addr);
                        try {
                            // The nearby text uses the first business entry; if that lookup
                            // throws, the exception is caught before either put, so nothing is
                            // cached and the next visit geocodes again.
                            nearbyAddressTv.setText(String.format(addrNearby, loc.business.get(0)));
                            alarmObj.put("address", loc.getFullAddress());
                            alarmObj.put("addrNeBy", String.format(addrNearby, loc.business.get(0)));
                            saveAlarmExtend();
                        } catch (Exception e) {
                            Logger.debug(TAG, e);
                        }
                    }
                }

                @Override
                protected Object doInBackground(Object... params) {
                    return resolveAddress(params);
                }

                protected VLocationInfo resolveAddress(Object... params) {
                    VLocationInfo loc = GeocodeUtils.geocode(deviceLocation);
                    return loc;
                }
            });
        } else {
            detailAddressTv.setText(alarmObj.optString("address"));
            nearbyAddressTv.setText(alarmObj.optString("addrNeBy"));
        }
        loadPreviewImage();
    }

    /**
     * Picks one of three preview sources. A parking alarm uses a file under tmpDir/parkingalarm
     * and hides the download button. An alarm with an empty "url" shows no image and no controls.
     * Any other alarm goes through showNormalThumb.
     */
    private void loadPreviewImage() {
        if (isParkingAlarm) {
            // 停车抓拍
            parkingAlarmPath = StoreManager.tmpDir + "/parkingalarm/" + picName;
            File file = new File(parkingAlarmPath);
            if (file.exists()) {
                int width = getResources().getDimensionPixelSize(R.dimen.capture_thumb_width);
                // Both bounds come from the same dimension, so the target size is square.
                int height = getResources().getDimensionPixelSize(R.dimen.capture_thumb_width);
                // 显示停车本地图片
                Glide.with(this).load(file.getPath()).asBitmap().placeholder(R.drawable.parking_alarm_default)
                        .override(width, height)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(pictureView);
            } else {
                pictureView.setImageResource(R.drawable.parking_alarm_default);
                // When the file is missing, the device named by devbssid is asked to send it, but
                // only if it is known and available; onMessage later calls this method again,
                // which finds the file once it exists.
                String bssid = alarmObj.optString("devbssid");
                Device device = SdkCore.getInstance().deviceMgr.getDevByUuid(bssid);
                if (device != null && DeviceHelper.isAvailable(device)) {
                    SdkCore.getInstance().deviceMgr.downParkingEventPic(device, picName);
                }
            }
            downloadPictureTv.setVisibility(View.GONE);
            qualityImgIcon.setVisibility(View.VISIBLE);
        } else if (StringUtils.isEmpty(alarmObj.optString("url"))) {
            pictureView.setImageBitmap(null);
            downloadPictureTv.setVisibility(View.GONE);
            qualityImgIcon.setVisibility(View.GONE);
        } else {
            showNormalThumb();
        }
    }

    /**
     * Uses the local quality image if there is one and hides the download button. Otherwise it
     * tries the cached thumbnail file. If that file no longer decodes, its key is dropped and
     * saved, and the thumbnail is fetched again. The download button stays visible until a quality
     * image exists.
     */
    private void showNormalThumb() {
        if (hasDownloadedImg) {

            int nWidth = getResources().getDimensionPixelSize(R.dimen.capture_thumb_width);
            int nHeight = getResources().getDimensionPixelSize(R.dimen.capture_thumb_width);
            Bitmap bitmap = ImageUtils.decodeScaled(imgUri.toString(), nWidth, nHeight);
            pictureView.setImageBitmap(bitmap);
            downloadPictureTv.setVisibility(View.GONE);
            qualityImgIcon.setVisibility(View.VISIBLE);
        } else {
            if (!alarmObj.isNull("thumbLocalUrl")) {
                Bitmap b = ImageUtils.loadBitmap(alarmObj.optString("thumbLocalUrl"));
                if (b != null) {
                    pictureView.setImageBitmap(b);
                } else {
                    alarmObj.remove("thumbLocalUrl");
                    saveAlarmExtend();
                    loadRemoteThumb();
                }
            } else {
                loadRemoteThumb();
            }
            downloadPictureTv.setVisibility(View.VISIBLE);
            qualityImgIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the network image right away, then saves a copy in the background so later visits can
     * load it from disk.
     */
    private void loadRemoteThumb() {
        pictureView.setImageUrl(ImageUrlUtils.getDefaultImgUrl(alarmObj.optString("url")));

        String out_path = StoreManager.getCacheDirByPath(alarmObj.optString("deviceBssid")) + "camAlarmThumb/A";
        // The file name comes from the alarm's own time, e.g. cacheDir + "camAlarmThumb/A_" + 14
        // timestamp digits + "_thumb.jpg", so a given alarm always maps to the same path.
        out_path += "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(alarmObj.optLong("time")));
        out_path += "_thumb.jpg";

        final String fout_path = out_path;

        ThreadPoolManager.submitTask(new NamedTask("live_map_init_thread") {
            @Override
            public void execute() {
                SdkCore.getInstance().vodService.api.downloadFile(alarmObj.optString("url"), fout_path, new TransferListener() {
                    @Override
                    public void onTotal(long total) {
                    }

                    @Override
                    public void onProgress(long done) {
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }

                    @Override
                    public void onSuccess(String msg) {
                        // The download runs on a pool thread, so the result goes through the
                        // handler to update views on the main thread.
                        Message tMsg = Message.obtain();
                        tMsg.what = 5;
                        tMsg.obj = msg;
                        handler.sendMessage(tMsg);
                    }

                    @Override
                    public void onError(TransportError error) {

                    }

                    @Override
                    public void onFailure(String msg) {
                    }
                });
            }
        });
    }

    /**
     * Stores the downloaded path as thumbLocalUrl, saves it, then reloads the view from that path
     * so it shows the local copy.
     */
    private void onThumbDownloaded(String out_path) {
        Logger.debug("CameraAlarmDetailActivity", "onDownFinish localUrl:" + out_path.toString());
        try {
            alarmObj.put("thumbLocalUrl", out_path);
        } catch (Exception e) {
            Logger.debug("CameraAlarmDetailActivity", e);
        }
        saveAlarmExtend();
        pictureView.setImageBitmap(ImageUtils.loadBitmap(alarmObj.optString("thumbLocalUrl")));
    }

    /**
     * Turns off the scale and zoom controls, enables the location layer and centres on the default
     * location at zoom 17. It then sets COMPASS mode and places the marker at the alarm position
     * converted to map coordinates, or at the default location if that position is invalid.
     */
    private void initMap() {
        baiduMap = mapView.getMap();
        uiSettings = baiduMap.getUiSettings();
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        //设置定位图层
        baiduMap.setMyLocationEnabled(true);
        //设置地图中心点以及缩放级别
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(MapBootstrap.DEFAULT_LOCATION, 17));
        locationMode = MyLocationConfiguration.LocationMode.COMPASS;
        baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(locationMode, true, locationIcon));
        if (deviceLocation.isValid()) {
            updateMyLocation(deviceLocation.toBaidu(), 0);
        } else {
            updateMyLocation(MapBootstrap.DEFAULT_LOCATION, 0);
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /**
     * Shows loc as the location point with a fixed accuracy of 10 and the given bearing. A null
     * loc turns the location layer off instead. Exceptions from the map are only logged.
     */
    public void updateMyLocation(LatLng loc, float bear) {
        try {
            settingLocation = true;

            if (loc == null) {
                baiduMap.setMyLocationEnabled(false);
                return;
            }
            // Turns the layer back on when an earlier null call switched it off.
            if (!baiduMap.isMyLocationEnabled()) {
                baiduMap.setMyLocationEnabled(true);
            }

            myLocationData = new MyLocationData.Builder().accuracy(10).direction(bear).latitude(loc.latitude)
                    .longitude(loc.longitude).build();

            baiduMap.setMyLocationData(myLocationData);
        } catch (Exception e) {
            Logger.debug(TAG, e);
        } finally {
            settingLocation = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startVerifyPhoneActivity();
        updateActionBarTheme();
    }

    /**
     * Changes the theme only when old resources exist, a nav bar background is set and the build
     * variant matches. The status bar takes the configured colour, or the default theme colour
     * when that string is empty or null.
     */
    private void updateActionBarTheme() {
        ResourceManager resourceMgr = SdkCore.getInstance().resourceMgr;
        if (!resourceMgr.isOldResourceExists()) {
            return;
        }
        if (resourceMgr.navBarBackground != null && com.bririrex.app.sdk.GlobalConfig.variant == com.bririrex.app.sdk.GlobalConfig.AppVariant.BelteTix) {
            getSupportActionBar().setBackgroundDrawable(resourceMgr.navBarBackground);
            String color = resourceMgr.updateColor;
            if (null != color && !TextUtils.isEmpty(color)) {
                StatusBarUtil.setStatusBarColor(CameraAlarmDetailActivity.this, resourceMgr.parseColor(color));
            } else {
                StatusBarUtil.setStatusBarColor(CameraAlarmDetailActivity.this, getResources().getColor(R.color.comm_theme_color));
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // Cycles the location mode NORMAL → FOLLOWING → COMPASS → NORMAL and swaps the button
            // icon to match. Since initMap starts in COMPASS, the first tap gives NORMAL and the
            // second gives FOLLOWING.
            case R.id.remote_location_mode_btn: {
                if (baiduMap == null) {
                    break;
                }
                switch (locationMode) {
                    case NORMAL:
                        locationMode = MyLocationConfiguration.LocationMode.FOLLOWING;
                        locationModeBtn.setImageResource(R.drawable.mapmode_sel_follow);
                        baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(locationMode, true, locationIcon));
                        // On entering FOLLOWING, tilt and rotation are reset to 0 so the map is
                        // flat and faces north.
                        MapStatus status = new MapStatus.Builder().overlook(0).rotate(0).build();
                        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(status));
                        break;
                    case FOLLOWING:
                        locationMode = MyLocationConfiguration.LocationMode.COMPASS;
                        locationModeBtn.setImageResource(R.drawable.mapmode_sel_compass);
                        baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(locationMode, true, locationIcon));
                        break;
                    case COMPASS:
                        locationMode = MyLocationConfiguration.LocationMode.NORMAL;
                        locationModeBtn.setImageResource(R.drawable.mapmode_sel_normal);
                        baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(locationMode, true, locationIcon));
                        break;
                }
                break;
            }
            // Opens the full-screen pager only for a file that exists locally: the parking
            // picture, or the quality image for other alarms. A normal alarm with no quality image
            // leaves url empty, so the tap does nothing.
            case R.id.remote_picture_iv: {
                String url = "";
                if (isParkingAlarm) {
                    File file = new File(parkingAlarmPath);
                    if (file != null && file.exists()) {
                        url = parkingAlarmPath;
                    } else {
                        break;
                    }
                } else {
                    if (hasDownloadedImg) {
                        File file = new File(imgUri.toString());
                        if (file != null && file.exists()) {
                            url = imgUri.toString();
                        } else {
                            break;
                        }
                    }
                }
                if (!StringUtils.isEmpty(url)) {
                    // The pager gets a one-element array and starts at index 0.
                    String[] imgurs = new String[]{url};
                    intent = new Intent(CameraAlarmDetailActivity.this, ImagePagerActivity.class);
                    intent.putExtra("imgs_extr", imgurs);
                    intent.putExtra("img_pos", 0);
                    startActivity(intent);
                }
                break;
            }
            case R.id.remote_download_picture_tv: {
                // 下载之前检测网络连接
                SdkCore.getInstance().phoneMgr.networkManager.checkNetworkAndConnect(new CapabilityBase() {
                    @Override
                    public boolean checkSupport(boolean supported, boolean currentIsTemp) {
                        if (supported) {
                            startQualityDownload();
                        } else {
                            // 关掉提示网络正在连接中的对话框
                            BaseDialog.dismissDialog();
                            // Without network, a five-unit wait notice replaces the connecting
                            // dialog.
                            LoadingDialog dialog = LoadingDialog.create(CameraAlarmDetailActivity.this, getString(R.string.comm_con_wait_internet_switch));
                            dialog.setDuration(5);
                        }
                        return supported;
                    }

                    @Override
                    public void applyLevel(int state) {
                    }

                    @Override
                    public boolean isSupported() {
                        return false;
                    }

                    @Override
                    public void applyFlags(boolean shouldTipWaitting, boolean shouldTipResult) {
                        // 关掉提示网络正在连接中的对话框
                        BaseDialog.dismissDialog();
                        // When shouldTipWaitting is false, a failure toast is shown and nothing is
                        // downloaded.
                        if (!shouldTipWaitting) {
                            ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                            return;
                        }
                        startQualityDownload();
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    /**
     * Does nothing while a request is already running. Otherwise it shows a 10-unit wait dialog
     * and requests the quality snapshot on a background thread. Callback results come back through
     * runOnUiThread, and a usable url goes on to showDownloadCapture.
     */
    private void startQualityDownload() {
        if (!downloading) {
            downloading = true;
            TaskExecutor.execute(new AsyncTask() {

                @Override
                protected Object doInBackground(Object... params) {
                    return requestQuality(params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    handleResult((Integer) result);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (waitingDialog == null) {
                        waitingDialog = LoadingDialog.create(CameraAlarmDetailActivity.this, getString(R.string.comm_waiting));
                    }
                    waitingDialog.setDuration(10);
                }

                @SuppressWarnings("deprecation")
                protected Integer requestQuality(Object... params) {
                    Integer requestId = 0;
                    // If the cloud service is not connected, it is started and logged in before
                    // the request.
                    if (!SdkCore.getInstance().vodService.isCloudConnected()) {
                        SdkCore.getInstance().vodService.start();
                        SdkCore.getInstance().vodService.login("", "");
                    }
                    // The device comes from deviceUuid and the file name from qualitySnapFileName;
                    // both default to empty strings if the payload lacks them.
                    requestId = SdkCore.getInstance().vodService.requestImageDownload(
                            new VodDevice(alarmObj.optString("deviceUuid")), alarmObj.optString("qualitySnapFileName"),
                            new RequestCallback() {

                                @Override
                                public void onCancel() {
                                    Logger.info(TAG, "onError");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (waitingDialog != null) {
                                                waitingDialog.dismiss();
                                            }
                                            ToastUtil.showLongRes(R.string.camera_alarm_qualit_img_down_failed);
                                        }
                                    });
                                    // Runs on the callback's own thread, next to the UI work that
                                    // was posted, so it does not wait for the toast.
                                    downloading = false;
                                }

                                @Override
                                public void onResult(final String msg) {
                                    Logger.info(TAG, "startRemoteCapture onResponse msg = " + msg);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (waitingDialog != null) {
                                                    waitingDialog.dismiss();
                                                }
                                                JSONObject json = new JSONObject(msg);
                                                // A "simStatus" field replaces the url. Only the
                                                // "HALF_DEACTIVATED_NAME" value shows a tip; any
                                                // status releases the downloading flag.
                                                if (!json.isNull("simStatus")) {
                                                    downloading = false;
                                                    String simStatus = json.optString("simStatus");
                                                    if ("HALF_DEACTIVATED_NAME".equals(simStatus)) {
                                                        downloading = false;
                                                        ToastUtil.showLongRes(R.string.sim_first_activate_no_flow_tip);
                                                    }
                                                } else {
                                                    // A missing or empty url only clears the flag; no
                                                    // toast is shown.
                                                    if (!json.isNull("url")) {
                                                        String url = json.optString("url");
                                                        if (!StringUtils.isEmpty(url)) {
                                                            showDownloadCapture(url);
                                                        } else {
                                                            downloading = false;
                                                            Logger.info(TAG, "StringUtils.isEmpty(url)");
                                                        }
                                                    } else {
                                                        downloading = false;
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                downloading = false;
                                                Logger.error(TAG, e.toString());
                                            }
                                        }
                                    });

                                }

                                @Override
                                public void onTimeout() {
                                    Logger.info(TAG, "onTimeOut");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (waitingDialog != null) {
                                                waitingDialog.dismiss();
                                            }
                                            ToastUtil.showLongRes(R.string.camera_alarm_qualit_img_down_failed);
                                        }
                                    });
                                    downloading = false;
                                }
                            }, 15 * 1000);
                    return requestId;
                }

                // A nonzero return from requestImageDownload counts as an immediate failure. Zero
                // leaves downloading set until a callback clears it.
                protected void handleResult(Integer response) {
                    if (response != 0) {
                        downloading = false;
                        ToastUtil.showLongRes(R.string.camera_alarm_qualit_img_down_failed);
                    }
                }
            });
        }
    }

    /**
     * Writes the whole working JSON back into the push message and saves it. This is the only way
     * cached values reach the next opening of this screen.
     */
    private void saveAlarmExtend() {
        pushMsg.extend = alarmObj.toString();
        SdkCore.getInstance().pushMgr.updateMsg(pushMsg);
    }

    @SuppressWarnings("deprecation")
    protected void showDownloadCapture(String url) {
        Logger.debug(TAG, "showDownloadCapture url :" + url);
        if (StringUtils.isEmpty(url)) {
            Logger.info(TAG, "showDownloadCapture showDownloadCapture");
        } else {
            showDownloadDialog(url);
        }
    }

    /**
     * Builds a progress dialog sized to the screen and, while the activity is resumed, downloads
     * the url into local storage. On completion the preview switches to the quality image and its
     * path is saved.
     */
    private void showDownloadDialog(String localUrl) {
        Logger.debug(TAG, "createDownDlgCapture():");

        String msg = getString(R.string.down_capture_progress_ing);
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(this);
        final DownloadDialog dialog = new DownloadDialog(this, 100, msg);
        // In portrait the dialog is 93.6% wide and 25% high, e.g. 1080×1920 gives 1010×480. In
        // landscape it is 50% by 40%, e.g. 1920×1080 gives 960×432.
        if (metrics.widthPixels < metrics.heightPixels) {
            dialog.setLayoutSize((int) (metrics.widthPixels * 0.936), (int) (metrics.heightPixels * 0.25));
        } else {
            dialog.setLayoutSize((int) (metrics.widthPixels * 0.5), (int) (metrics.heightPixels * 0.4));
        }
        dialog.setMax(100);
        dialog.callback = new DownloadDialog.OnCompleteListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onComplete(String path) {
                Logger.debug(TAG, path.toString());
                downloadPictureTv.setVisibility(View.GONE);
                pictureView.setImageBitmap(ImageUtils.decodeScaled(path,
                        getResources().getDimensionPixelSize(R.dimen.capture_thumb_width),
                        getResources().getDimensionPixelSize(R.dimen.capture_thumb_width)));
                qualityImgIcon.setVisibility(View.VISIBLE);
                // These four lines bring the screen to the state saveRunningTime restores from
                // isDownQuaImg and quaImgLocalUrl on the next visit.
                hasDownloadedImg = true;
                imgUri = Uri.parse(path);
                try {
                    alarmObj.put("isDownQuaImg", 1);
                    alarmObj.put("quaImgLocalUrl", path);
                } catch (Exception e) {
                    Logger.debug(TAG, e);
                }
                Logger.debug(TAG, alarmObj.toString());
                saveAlarmExtend();
            }
        };
        if (isActivityResumed() && !isFinishing()) {

            String bssid = alarmObj.optString("deviceBssid");
            Device dev = SdkCore.getInstance().deviceMgr.getDevByUuid(bssid);
            Logger.info(TAG, "downed bssid = " + bssid + ", dev = " + dev + ", OTHER = " + StoreManager.imageDir + "other");
            String filename = "A";
            String lastPath = null;
            // A known device gets its own cache folder; otherwise the file goes to imageDir +
            // "other/". The name is "A_" plus the current 14-digit timestamp plus ".jpg".
            if (dev != null) {
                lastPath = StoreManager.getCacheDirByPath(bssid);
            } else {
                lastPath = StoreManager.imageDir + "other/";
            }
            String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            timeStr = "_" + timeStr;
            filename += timeStr + ".jpg";
            lastPath += filename;

            dialog.download(localUrl, lastPath, false, dev);
            // From here the dialog owns the transfer, so the flag is cleared and another request
            // may start.
            downloading = false;
        }
    }

    @Override
    public boolean onMessage(int what, Object arg0) {
        switch (what) {
            case 917510: {
                loadPreviewImage();
                break;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending thumbnail message so onThumbDownloaded does not touch views after
        // destruction, and removes the event registrations made in saveRunningTime.
        handler.clearMessages();
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
    }

}
