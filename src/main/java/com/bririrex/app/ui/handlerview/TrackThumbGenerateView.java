/*
 * Generates thumbnail images for recorded motion tracks by drawing each track on a map and saving
 * the map's snapshot. onResume calls ensureStarted, which loads tracks in an AsyncTask and then
 * calls startThumbWork. startThumbWork submits a named task that, track by track, builds a
 * polyline and bounds, registers a ThumbSnapshot as the map's image listener, polls for its
 * bitmap, and writes the bitmap to disk and to the track database. The started flag keeps runs
 * from overlapping; it is cleared when loading finds nothing or when the work task finishes. The
 * work loop stops early once the activity is no longer resumed.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.fennera.gazer.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.map.BaseMapAdapter;
import com.bririrex.app.sdk.map.MapApi;
import com.bririrex.app.sdk.map.MapConfig;
import com.bririrex.app.sdk.map.baidu.GoogleMapAdapter;
import com.bririrex.app.sdk.bz.cluster.LatLngBoundsBuilder;
import com.bririrex.app.sdk.bz.cluster.MarkerWrapper;
import com.bririrex.app.sdk.bz.cluster.OverlayFactory;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.widget.VMapView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 轨迹缩略图生成视图
 */
public class TrackThumbGenerateView extends AbsHandlerView {
    MotionTrackManager trackManager;
    public ArrayList<MotionTrack> tracks;
    BaseMapAdapter mapAdapter;
    MainActivity activity;
    /**
     * This holds the polyline currently drawn on the map; it is removed before the next track's
     * line is added, so each snapshot shows only one track.
     */
    Object trackOverlay;
    /**
     * The start and end markers are created once in initMarkers and moved to each track's first
     * and last point.
     */
    MarkerWrapper startMarker, endMarker;
    /**
     * Set while a load or thumbnail run is in progress; ensureStarted reads it so that a second
     * run does not start.
     */
    boolean started = false;
    // 区分是否第一次载入
    private boolean firstLoad = true;
    private Context context;

    public TrackThumbGenerateView(Context ctx) {
        super(ctx);
        this.context = ctx;
        // The context must be a MainActivity, since the cast fails otherwise and the activity is
        // later asked whether it is resumed.
        activity = (MainActivity) ctx;

        trackManager = MotionTrackManager.init();
        // initMap looks up the map view in the activity's layout, so the activity must already
        // contain track_thumb_mapview.
        initMap();
    }

    private void initMap() {
        // 获取地图适配器
        VMapView mapView = (VMapView) activity.findViewById(R.id.track_thumb_mapview);
        mapAdapter = mapView.getAdapter();
        mapAdapter.setTrafficEnabled(false);
        mapAdapter.convertMarker(OverlayFactory.createPolygon(1));
        initMarkers();
    }

    private void initMarkers() {
        // Both markers inflate the same layout and differ only in their start and end backgrounds.
        View startMarkerView = View.inflate(getContext(), R.layout.track_marker_pup, null);
        startMarkerView.setBackgroundResource(R.drawable.track_point_type_start);

        View endMarkerView = View.inflate(getContext(), R.layout.track_marker_pup, null);
        endMarkerView.setBackgroundResource(R.drawable.track_point_type_end);

        Object startMarkerOptns, endMarkerOptns;

        // On Google maps the icon is a bitmap rendered from the view, while the Baidu branch
        // builds the icon straight from the view. Both branches place the marker at the default
        // center with a centered anchor until a track moves it.
        if (mapAdapter instanceof GoogleMapAdapter) {
            BitmapDescriptor startBitmap = BitmapDescriptorFactory.fromBitmap(MapUtils
                    .viewToBitmap(startMarkerView));
            startMarkerOptns = new MarkerOptions().icon(startBitmap).visible(true)
                    .position(MapConfig.DEFAULT_CENTER.toGoogle()).anchor(0.5f, 0.5f);

            BitmapDescriptor endBitmap = BitmapDescriptorFactory.fromBitmap(MapUtils
                    .viewToBitmap(endMarkerView));
            endMarkerOptns = new MarkerOptions().icon(endBitmap).visible(true)
                    .position(MapConfig.DEFAULT_CENTER.toGoogle()).anchor(0.5f, 0.5f);
        } else {
            com.baidu.mapapi.map.BitmapDescriptor startBitmap = com.baidu.mapapi.map
                    .BitmapDescriptorFactory.fromView(startMarkerView);
            startMarkerOptns = new com.baidu.mapapi.map.MarkerOptions().icon(startBitmap)
                    .visible(true).position(MapConfig.DEFAULT_CENTER.toBaidu()).anchor(0.5f, 0.5f);

            com.baidu.mapapi.map.BitmapDescriptor endBitmap = com.baidu.mapapi.map
                    .BitmapDescriptorFactory.fromView(endMarkerView);
            endMarkerOptns = new com.baidu.mapapi.map.MarkerOptions().icon(endBitmap)
                    .visible(true).position(MapConfig.DEFAULT_CENTER.toBaidu()).anchor(0.5f, 0.5f);
        }

        // Wrapping the returned markers lets onLoadStart move them later with a VLatLng.
        startMarker = new MarkerWrapper(mapAdapter.convertMarker(startMarkerOptns));

        endMarker = new MarkerWrapper(mapAdapter.convertMarker(endMarkerOptns));

        mapAdapter.convertMarker(OverlayFactory.createPolygon(1));
    }

    @Override
    public void onStart() {
    }

    /**
     * The database query and file checks run in doInBackground, and onPostExecute then hands the
     * list to startThumbWork on the main thread.
     */
    private void loadTracksAsync() {
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // Only the first load after construction takes the filtered path below. Every
                // later load returns the queryValidByDate result unfiltered, and the checks in
                // startThumbWork then skip tracks that need no work.
                if (firstLoad)
                    firstLoad = false;
                else {
                    tracks = trackManager.trackDb.queryValidByDate();
                    return true;
                }

                tracks = trackManager.trackDb.queryWithoutThumb();

                // 移除没有轨迹文件路径的轨迹
                Pattern pattern = Pattern.compile("GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?.txt");
                for (Iterator<MotionTrack> iterator = tracks.iterator(); iterator.hasNext(); ) {
                    MotionTrack motionTrack = iterator.next();
                    // A track without a GPS data path cannot be drawn, so it is dropped from the
                    // list.
                    if (null == motionTrack.gpsDataPath) {
                        iterator.remove();
                        continue;
                    }

                    File file = new File(motionTrack.gpsDataPath);
                    // 重新对齐缓存目录,用时间命名
                    if (!file.exists()) {
                        String n = file.getName();
                        Matcher matcher = pattern.matcher(n);
                        if (matcher.matches()) {
                            String id = matcher.group(1) + "_" + matcher.group(2);
                            // The last dot-separated part of the parent directory name picks the
                            // subfolder under appTrackDir. For a parent ending in a.b, the rebuilt
                            // path is appTrackDir + b/ + id/ + the file name, and a file found
                            // there is renamed to the track's recorded path.
                            String[] dnames = file.getParent().split("\\.");
                            if (null != dnames && dnames.length > 1) {
                                String newPath = StoreManager.appTrackDir + dnames[dnames.length - 1] + "/" + id + "/" + n;
                                File newFile = new File(newPath);
                                // The result of renameTo is not checked, so the track stays in the
                                // list whether or not the rename succeeded.
                                newFile.renameTo(file);
                            }
                        }
                    }
                    // 已经生成过缩略图并存在,跳过
                    if (null != motionTrack.thumbUrl) {
                        File fileT = new File(motionTrack.thumbUrl);
                        if (fileT.exists()) {
                            iterator.remove();
                            continue;
                        }
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean res) {
                // A false result or an empty list ends the run here and clears started, so a later
                // resume can try again.
                if (!res || tracks.isEmpty()) {
                    started = false;
                    return;
                }
                startThumbWork();
            }
        });
    }

    private void startThumbWork() {
        mapAdapter.setCenter(null, 3.5f, 1);

        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(getContext());
        // The shorter screen side is used as the thumbnail width, so the width is the same in
        // portrait and landscape.
        final int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        // 缩略图高度取地图控件的高度
        final int height = getResources().getDimensionPixelSize(R.dimen.track_mapview_height);

        if (width == 0 || height == 0) return;

        new NamedTask("TrackThumbGenerateView_work") {
            @SuppressWarnings("unchecked")
            @Override
            public void execute() {
                // Tracks are handled one at a time, because each one waits for its own map
                // snapshot before the next line is drawn.
                for (final MotionTrack motionTrack : tracks) {
                    long start = System.currentTimeMillis();
                    // gps点数据丢失,跳过
                    if (StringUtils.isEmpty(motionTrack.gpsDataPath)) {
                        continue;
                    }
                    // 已经存在缩略图,跳过
                    if (!StringUtils.isEmpty(motionTrack.thumbUrl)) {
                        File fileT = new File(motionTrack.thumbUrl);
                        if (fileT.exists()) {
                            continue;
                        }
                    }
                    // Once the activity leaves the resumed state, this stops the whole run, not
                    // just the current track.
                    if (!activity.isActivityResumed()) {
                        break;
                    }
                    List<VLatLng> points = MapUtils.loadLatLngs(new File(motionTrack.gpsDataPath));
                    // 没有加载到轨迹点,跳过
                    if (points == null || points.size() < 2) {
                        Logger.debug("TrackThumbGenerateView", "doCreateThumb() not find valid latlng points: " + motionTrack.gpsDataPath);
                        continue;
                    }
                    // For example, 12000 loaded points are cut to the first 9999, so the end
                    // marker sits on point 9999 rather than on the last recorded point.
                    if (points.size() >= 10000) {
                        // 最多取 9999 个点
                        points = points.subList(0, 9999);
                    }
                    // The snapshot's onLoadStart reads these task fields, so they must hold this
                    // track's values before the listener is registered.
                    pathBuilder = new LatLngBoundsBuilder();
                    for (VLatLng latLng : points)
                        pathBuilder.include(latLng);
                    startPoint = points.get(0);
                    endPoint = points.get(points.size() - 1);

                    // Both map types use the same line width and color; only the options class and
                    // the point conversion differ.
                    if (mapAdapter instanceof GoogleMapAdapter) {
                        polylineOptions = new PolylineOptions()
                                .width(6).color(OverlayFactory.defaultColor())
                                .addAll(MapUtils.toGoogleLatLngs(points)).visible(true);
                    } else {
                        polylineOptions = new com.baidu.mapapi.map.PolylineOptions()
                                .width(6).color(OverlayFactory.defaultColor())
                                .points(MapUtils.toBaiduLatLngs(points)).visible(true);
                    }

                    Logger.debug("TrackThumbGenerateView", "doCreateThumb() " + FileUtils.getFileName(motionTrack.gpsDataPath) + " generate point and line ok, pointSize:" + points.size()
                            + " time:" + (System.currentTimeMillis() - start));
                    // onLoadStart draws this track's line and markers and fits the camera; onLoaded
                    // from the map then stores the bitmap.
                    final ThumbSnapshot snapshot = new ThumbSnapshot(motionTrack) {
                        @Override
                        public void onLoadStart() {
                            // 先移除上一次的轨迹线
                            if (trackOverlay != null) {
                                mapAdapter.removeMarker(trackOverlay);
                            }
                            trackOverlay = mapAdapter.convertMarker(polylineOptions);
                            startMarker.setPosition(startPoint);
                            endMarker.setPosition(endPoint);

                            VLatLng center = pathBuilder.getCenter();
                            float zoom = pathBuilder.calcZoom(width, height, pathBuilder);
                            mapAdapter.setCenter(center, zoom, 1);
                        }
                    };
                    mapAdapter.setImageLoadListener(snapshot);

                    Bitmap bt = snapshot.getBitmap();
                    // 等待截图完成
                    start = System.currentTimeMillis();
                    // The loop polls once per second and gives up after more than 10 seconds, or
                    // as soon as the activity is no longer resumed. In that case the track gets no
                    // thumbnail on this run.
                    while (null == bt) {
                        TimeUtils.sleep(1000);
                        bt = snapshot.getBitmap();
                        if (activity.isActivityResumed()) {
                            if (System.currentTimeMillis() - start > 10000) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    Logger.info("TrackThumbGenerateView", "doCreateThumb() " + FileUtils.getFileName(motionTrack.gpsDataPath)
                            + " snapshot time:" + (System.currentTimeMillis() - start) + " result:" + (bt != null));

                    // The bitmap is read again here rather than taken from bt, so a snapshot that
                    // arrives just after the loop ends is still saved; saveThumb ignores null.
                    saveThumb(motionTrack, snapshot.getBitmap());
                }
            }

            // This is per-track state shared between execute and the snapshot's onLoadStart, and
            // each loop iteration overwrites it.
            Object polylineOptions;
            LatLngBoundsBuilder pathBuilder;
            VLatLng startPoint, endPoint;

            @Override
            protected void onFinish() {
                // Clearing started lets ensureStarted begin a new run on a later onResume.
                started = false;
            }

            public void saveThumb(MotionTrack track, Bitmap bt) {
                if (bt != null) {
                    try {
                        String filePath = StoreManager.getThumbDirFromPath(track.gpsDataPath);
                        // The file is named from the track's creation time and placed in the thumb
                        // folder derived from the GPS data path.
                        String thumbPath = filePath + "MotionTrack_" + MapUtils.formatTime(track.createTime, false) + "_thumb.JPG";
                        boolean ret = FileUtils.saveBitmap(bt, 0, thumbPath);
                        // thumbUrl is set in memory and in the database only when the save reports
                        // success and the file exists. Otherwise the track's thumbUrl stays unset,
                        // so a later run can try it again.
                        if (ret && new File(thumbPath).exists()) {
                            track.thumbUrl = thumbPath;
                            trackManager.trackDb.setThumbUrl(track.id, track.thumbUrl);
                        }
                    } catch (Exception e) {
                        Logger.error("TrackThumbGenerateView", e);
                    }
                }
            }
        }.submit();

    }

    /**
     * Holds the last bitmap sent by the map for one track; getBitmap returns null until onLoaded
     * runs.
     */
    class ThumbSnapshot implements MapApi.ImageLoadListener {
        /**
         * The field is volatile because onLoaded writes it from the map callback while the work
         * loop polls it, possibly on another thread.
         */
        volatile Bitmap bt;
        MotionTrack motionTrack;

        ThumbSnapshot(MotionTrack motionTrack) {
            this.motionTrack = motionTrack;
        }

        @Override
        public void onLoadStart() {
        }

        @Override
        public void onLoaded(Bitmap bitmap) {
            this.bt = bitmap;
        }

        Bitmap getBitmap() {
            return bt;
        }
    }

    private void ensureStarted() {
        // This guard keeps a second load from starting while one is already running.
        if (started) return;
        started = true;
        loadTracksAsync();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onPause() {
        // Each lifecycle call on the map adapter is wrapped in a try block, so an exception from
        // the map is logged instead of reaching the activity.
        try {
            mapAdapter.onPause();
        } catch (Exception e) {
            Logger.error("TrackThumbGenerateView", e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            mapAdapter.onResume();
            // Every resume that finds no run in progress starts a new load, and that is how
            // pending thumbnails get generated.
            ensureStarted();
        } catch (Exception e) {
            Logger.error("TrackThumbGenerateView", e);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            mapAdapter.onStop();
        } catch (Exception e) {
            Logger.error("TrackThumbGenerateView", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            mapAdapter.onDestroy();
        } catch (Exception e) {
            Logger.error("TrackThumbGenerateView", e);
        }
    }
}
