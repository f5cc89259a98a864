package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cluster.CameraState;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.map.BaseMapAdapter;
import com.bririrex.app.sdk.map.MapApi;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.NetworkPlayerActivity;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.VMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * 路上-附近：地图上显示附近正在直播的摄像头，点击可观看直播
 */
public class OnRoadNearbyHandlerView extends AbsHandlerView implements MapApi.MarkerClickListener {
    VMapView mapView;
    BaseMapAdapter mapController;
    CameraState mapStatus;
    VodService vodService = SdkCore.getInstance().vodService;
    TextView retryBtn;
    View loadingView;
    VLatLng northeast, southwest;
    private TextView liveBtn;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    final List<VodDevice> devices = new ArrayList<>();

    public OnRoadNearbyHandlerView(Context context) {
        super(context);
        inflate(context, R.layout.onroad_nearby_handler_view, this);
        mapView = (VMapView) findViewById(R.id.nearby_map_view);
        retryBtn = (TextView) findViewById(R.id.nearby_live_retry_btn);
        loadingView = findViewById(R.id.nearby_live_loading);
        liveBtn = (TextView) findViewById(R.id.nearby_live_btn);
        mapController = mapView.getAdapter();
        mapController.setMarkerClickListener(this);
        mapStatus = MapUtils.jsonToMapStatus((String) PreferenceHelper.getValue("onroad_nearby_last_map_status_tagstring", null));
        if (mapStatus == null) {
            mapStatus = mapController.getMapStatus();
        }
        findViewById(R.id.nearby_my_location_btn).setOnClickListener(new OnRoadNearbyMyLocationClickListener(this));
        // 地图停止移动后查询可见范围内的设备
        mapController.setStatusListener(new MapApi.MapStatusListener() {
            public void onMapStatusChange(CameraState status) {
            }

            public void onMapStatusChangeStart(CameraState status) {
            }

            public void onMapStatusChangeFinish(CameraState status) {
                mapStatus = status;
                VLatLng ne = mapController.getLatLngFromPoint(new Point(mapView.getWidth(), 0));
                VLatLng sw = mapController.getLatLngFromPoint(new Point(0, mapView.getHeight()));
                if (ne != null && sw != null) {
                    northeast = ne;
                    southwest = sw;
                    queryNearbyDevices(ne, sw, true);
                }
            }
        });
    }

    /** 正在分享（直播中）时不再显示重试按钮 */
    void setRetryBtnVisibility(boolean sharing) {
        retryBtn.setVisibility(sharing ? View.GONE : View.VISIBLE);
    }

    void postToUi(Runnable r) {
        uiHandler.post(r);
    }

    void startVodPlayerActivity(final VodDevice device) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                Intent intent = new Intent(context, NetworkPlayerActivity.class);
                intent.putExtra("extra_video_URL", device.rtmpUrl);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /** 查询可视范围内的设备，在地图上标出，并把第一个设备设为当前直播对象 */
    void queryNearbyDevices(final VLatLng northeast, final VLatLng southwest, final boolean showTip) {
        TaskExecutor.execute(new AsyncTask<Object, Object, List<VodDevice>>() {
            @Override
            protected List<VodDevice> doInBackground(Object... params) {
                return vodService.searchDevices(northeast, southwest, 0);
            }

            @Override
            protected void onPostExecute(List<VodDevice> result) {
                devices.clear();
                if (result != null) {
                    devices.addAll(result);
                }
                if (devices.isEmpty()) {
                    if (showTip) {
                        ToastUtil.showShortRes(R.string.device_title_nearby_nofound_device);
                    }
                    liveBtn.setVisibility(View.GONE);
                    return;
                }
                for (VodDevice dev : devices) {
                    View marker = inflate(context, R.layout.track_marker_pup, null);
                    marker.setTag(dev);
                    mapController.addMarker(marker, new VLatLng(dev.latitude, dev.longitude, 1), 0);
                }
                selectDevice(devices.get(0));
            }
        });
    }

    void selectDevice(VodDevice device) {
        OnRoadNearbyLiveClickListener listener = new OnRoadNearbyLiveClickListener(this, device);
        liveBtn.setVisibility(View.VISIBLE);
        liveBtn.setText(device.bindvyouUserName);
        liveBtn.setOnClickListener(listener);
        retryBtn.setOnClickListener(listener);
        retryBtn.setVisibility(View.GONE);
    }

    @Override
    public boolean onMapPoiClick(Object marker) {
        if (marker instanceof View && ((View) marker).getTag() instanceof VodDevice) {
            selectDevice((VodDevice) ((View) marker).getTag());
            return true;
        }
        return false;
    }

    @Override
    public void onMapClick(VLatLng point) {
    }

    @Override
    public void onResume() {
        mapController.onResume();
    }

    @Override
    public void onPause() {
        mapController.onPause();
    }

    @Override
    public void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        mapController.onDestroy();
    }
}
