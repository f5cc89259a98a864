/*
 * Runs the app's main tabbed screen: a pager of tab fragments, a tab strip and an action bar that
 * each selected fragment can customise. Tab count and positions are fixed once per class load from
 * GlobalConfig, and both adapters build and cache fragments in the shared tabFragments array.
 * onCreate registers SDK listeners and, 100 ms later, builds every fragment and attaches pager and
 * strip; after that, page selection drives action-bar refresh, accelerometer listening and
 * per-fragment selection callbacks. SDK messages and events update tab icons, route device data to
 * the camera fragment and open player, settings or dialog screens. Request codes chain image
 * picking, capture and cropping through onActivityResult. A one-off decode test plays a local
 * h265.mp4 silently, samples frame rates through mainHandler and stores its verdict in
 * PhoneManager.decodeLevel.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.SpinnerAdapter;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.bz.device2.FaceImageInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.resmgr.model.ResourceModel;
import com.bririrex.app.sdk.bz.resmgr.resource.ResourceManager;
import com.bririrex.app.sdk.bz.track.service.LocationModule;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.PlayerException;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VersionUtil;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.fragment.AbsTabFragment;
import com.bririrex.app.ui.fragment.AlbumFragment;
import com.bririrex.app.ui.fragment.AlbumFragment2New;
import com.bririrex.app.ui.fragment.CamerasFragment;
import com.bririrex.app.ui.fragment.MineFragment;
import com.bririrex.app.ui.fragment.OnRoadFramgent;
import com.bririrex.app.ui.fragment.ShowShareFramgent;
import com.bririrex.app.ui.handlerview.ShareHandler;
import com.bririrex.app.ui.handlerview.TrackThumbGenerateView;
import com.bririrex.app.ui.handlerview.UpdateCheckHandler;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.third.nvt.NvtDevSettingActivity;
import com.bririrex.app.ui.third.roadeyes.fragment.MineFragmentRE;
import com.bririrex.app.ui.widget.MyViewPager;
import com.bririrex.app.ui.widget.PagerSlidingTabStrip;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.dialog.CameraAlarmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.ListInfoDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.dialog.ValueFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.videolan.libvlc.EventHandler;

@SuppressLint("NewApi")
public class MainActivity extends AbsActionbarActivity implements SensorEventListener, MsgListener {
    /**
     * One condition picks the whole layout and is repeated in every index below: simple edition or
     * no on-road support gives 3 tabs, otherwise 5.
     */
    private static final int tabCount = (GlobalConfig.isCustomDevice() || !GlobalConfig.isOnroadSupported()) ? 3 : 5;
    /**
     * Camera is 0 in both layouts, where both adapters put CamerasFragment.
     */
    private static final int cameraTabIndex = 0;
    /**
     * -1 marks "no on-road tab". Pager positions are never negative, so in the three-tab layout
     * currentTabIndex never equals this value and the repeat-click counter in setupTabListeners
     * stays at 0.
     */
    private static final int onRoadTabIndex = (GlobalConfig.isCustomDevice() || !GlobalConfig.isOnroadSupported())
            ? -1
            : 1;
    /**
     * Album sits at 1 of 3 or 3 of 5; handleAlbumBack and refreshActionBar use this position to
     * find the album fragment.
     */
    private static final int albumTabIndex = (GlobalConfig.isCustomDevice() || !GlobalConfig.isOnroadSupported()) ? 1 : 3;
    /**
     * Setting is always the last tab, 2 of 3 or 4 of 5. refreshActionBar gives it a right-aligned
     * custom view with the title shown.
     */
    private static final int settingTabIndex = (GlobalConfig.isCustomDevice() || !GlobalConfig.isOnroadSupported()) ? 2 : 4;
    /**
     * Filled by initTabTitles and read by both adapters' getPageTitle and by refreshActionBar. Its
     * length equals tabCount, so every index used must stay below it.
     */
    private final String[] tabTitles = new String[tabCount];
    /**
     * Shared cache between the activity and the pager adapters: getItem fills every empty slot at
     * once, and menus, action bar, icons and message routing all read the same instances from
     * here.
     */
    private AbsTabFragment[] tabFragments = new AbsTabFragment[tabCount];
    /**
     * Updated on page selection and re-read from the pager in refreshActionBar. It decides which
     * fragment gets selection callbacks, whether the sensor runs and whether repeat tab clicks are
     * counted.
     */
    private int currentTabIndex = cameraTabIndex;
    /**
     * Timestamp in milliseconds of the last back press that showed the exit toast; 0 makes the
     * first press always show the toast.
     */
    private long lastBackPressTime = 0;
    public PagerSlidingTabStrip tabStrip;
    private MyViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private ActionBar actionBar;
    private SpinnerAdapter spinnerAdapter;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private UpdateCheckHandler updateHandler;
    /**
     * Target size, format and output path of the image being picked or captured. It is set by
     * startAlbumIntent or startCameraIntent and read by every image branch of onActivityResult, so
     * those results rely on one of them having run first.
     */
    private FaceImageInfo pendingImageParams;
    /**
     * Single scratch file shared by the picker, camera and crop steps. Each new request deletes it
     * first so a stale image is not decoded as the new result.
     */
    private static final String faceImagePath = StoreManager.coverDir + "faceImage.jpg";
    /**
     * Static, so the value outlives this activity instance and is shared by any later MainActivity
     * in the same process.
     */
    private static boolean firstResume = true;
    /**
     * Static and set only when showCameraAlarms actually shows a dialog, so the alarm list appears
     * at most once per process after alarms exist.
     */
    private static boolean alarmShown = false;
    /**
     * Static and set only when showPushMessages shows pending messages; onResume checks it before
     * showing them again.
     */
    private static boolean cameraAlarmShown = false;
    // tab icon resource
    public boolean hasOnRoadNotice = false;
    private ResourceManager resourceManager;
    /**
     * True only after loadOldTabIcons produced all fourteen drawables; while false,
     * OnRoadTabAdapter falls back to the built-in drawable resources.
     */
    private boolean iconsLoaded;
    private Drawable onRoadNormalIcon, onRoadSelectIcon;
    private Drawable onRoadNewNormalIcon, onRoadNewSelectIcon;
    private Drawable cameraNormalIcon, cameraSelectIcon;
    private Drawable shareNormalIcon, shareSelectIcon;
    private Drawable albumNormalIcon, albumSelectIcon;
    private Drawable meNormalIcon, meSelectIcon;
    private Drawable meNewNormalIcon, meNewSelectIcon;
    PopupWindow sharePopup;
    /**
     * Consecutive clicks on the on-road tab while it is already current; reset to 0 by any click
     * made while another tab is current.
     */
    private int tabClickCount;
    private ShareHandler shareHandler;
    private TrackThumbGenerateView trackThumbView;
    /**
     * Consecutive unusable frame-rate readings in the decode test; after 61 in a row the test
     * gives up and records level 0.
     */
    private int invalidFpsCount = 0;
    /**
     * Frame-rate bounds in frames per second: readings above 32 are skipped as not yet settled,
     * and an average below 25 marks decoding as too slow.
     */
    private static float fpsHighThreshold = 32.0f, fpsLowThreshold = 25.0f;
    /**
     * Mirrors the last setSensorListening call so events still delivered after unregistering are
     * ignored by onSensorChanged.
     */
    private boolean sensorPaused = false;
    /**
     * Output and decode frame-rate samples collected in step by handleFpsStatistics; cleared when
     * a test starts and by resetFpsTest.
     */
    private List<Float> outputFpsSamples = new ArrayList<Float>();
    private List<Float> decodeFpsSamples = new ArrayList<Float>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(MainActivity.class.getSimpleName(), "-----onCreate-------");
        super.onCreate(savedInstanceState);
        // screenRotatable comes from the base activity; when it is false the activity finishes
        // before any listener is registered or layout inflated.
        if (!screenRotatable) {
            finish();
            return;
        }
        lockOrientation(false, false);
        setContentView(R.layout.activity_main);

        // checkTabResource must run before loadOldResources, because it is what assigns
        // resourceManager in the BelteTix variant, and loadOldResources reads that field.
        initTabTitles();
        checkTabResource();
        viewPager = (MyViewPager) findViewById(R.id.pager);
        // Same condition as the static tab indices, so the adapter's fixed positions and tabCount
        // agree with the indices used everywhere else.
        if (!GlobalConfig.isCustomDevice() && GlobalConfig.isOnroadSupported()) {
            pagerAdapter = new OnRoadTabAdapter(getSupportFragmentManager());
        } else {
            pagerAdapter = new DefaultTabAdapter(getSupportFragmentManager());
        }

        Logger.verbose(MainActivity.class.getSimpleName(), "mainVPAdapter:" + pagerAdapter + " " + true);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.main_tabs);
        actionBar = getSupportActionBar();
        // Adapter for the album selection modes; it is only handed to the action bar's list
        // navigation in setupTabListeners.
        spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.album_select_modes,
                android.R.layout.simple_spinner_dropdown_item);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Each registration here is matched by an unregister in onDestroy. Codes 786433, 265477
        // and 987137 are the ones onMessage handles.
        SdkCore.getInstance().deviceMgr.register(786433, this);
        SdkCore.getInstance().deviceMgr.register(265477, this);
        SdkCore.getInstance().deviceMgr.register(987137, this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The icon files read here come from earlier downloads; the check started in
        // checkTabResource runs in the background and affects later launches.
        loadOldResources();
        // Pager wiring is deferred by 100 ms, so during that window tabStrip has no pager and
        // tabFragments may still be empty.
        postDelayedToUi(new Runnable() {
            @Override
            public void run() {
                // Asking for the last position makes getItem fill every empty slot, so all
                // fragments exist before the adapter attaches and before refreshActionBar or the
                // menu callbacks read tabFragments.
                pagerAdapter.getItem(tabCount - 1);
                // With a limit of tabCount - 1, every page stays alive, which lets
                // showWriteSettingsPrompt notify all fragments on each selection.
                viewPager.setOffscreenPageLimit(tabCount - 1);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setScrollEenable(false);
                tabStrip.setViewPager(viewPager);
                // Listeners go on after setViewPager so page-change callbacks refer to a strip
                // that already has its pager.
                setupTabListeners();
                SdkCore.getInstance().mediaCacheManager.init();
            }
        }, 100);

        // Starts the decode test 500 ms later through mainHandler, whose MESSAGE_SUPPORT_H265_TEST
        // case calls startSupportH265Test.
        mainHandler.sendEmptyMessageDelayed(MESSAGE_SUPPORT_H265_TEST, 500);
    }

    private void loadOldResources() {
        // Runs only in the BelteTix variant and only when resourceManager reports every icon file
        // present; otherwise iconsLoaded stays false and built-in icons are used.
        if (GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix && resourceManager.isAllIconExists()) {
            // Icons are read from resourceDir + "old_resource/" + the subdirectory named by
            // getOldResDir, with a trailing slash so file names can be appended directly.
            String loadDirPath = StoreManager.resourceDir + "old_resource/" + resourceManager.getOldResDir() + "/";
            if (new File(loadDirPath).exists()) {
                loadOldTabIcons(this, loadDirPath);
            }
        }
    }

    private void checkTabResource() {
        // Only the BelteTix variant checks for server-supplied tab icons; other variants leave
        // resourceManager null and never load custom icons.
        if (GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix) {
            resourceManager = SdkCore.getInstance().resourceMgr;
            new BackgroundTask<Void, ResourceModel>() {
                @Override
                protected ResourceModel doInBackground(Void v) {
                    // init runs in doInBackground and yields the resource description; a null
                    // result makes onPostExecute skip everything.
                    ResourceModel resource = resourceManager.init();
                    return resource;
                }

                @Override
                protected void onPostExecute(ResourceModel resource) {
                    if (resource != null) {
                        long currentTime = System.currentTimeMillis();

                        // Each time is formatted to minute precision and parsed back, which drops
                        // the seconds. For example, a start of 10:00:30 becomes 10:00 and a
                        // current time of 10:00:10 also becomes 10:00, so the comparison below
                        // treats the resource as already active.
                        long currentTimeMinute = TimeUtils.parseMinuteDate(
                                TimeUtils.formatTime(currentTime, "yyyy-MM-dd HH:mm", true));
                        long startTime = TimeUtils.parseMinuteDate(
                                TimeUtils.formatTime(resource.startTime, "yyyy-MM-dd HH:mm", true));
                        long endTime = TimeUtils.parseMinuteDate(
                                TimeUtils.formatTime(resource.endTime, "yyyy-MM-dd HH:mm", true));

                        Logger.verbose(MainActivity.class.getSimpleName(),
                                "not format current time = " + TimeUtils.formatTime(currentTime, "yyyy-MM-dd HH:mm", false));
                        Logger.verbose(MainActivity.class.getSimpleName(),
                                "not format start time = " + TimeUtils.formatTime(resource.startTime, "yyyy-MM-dd HH:mm", false));
                        Logger.verbose(MainActivity.class.getSimpleName(),
                                "not format end time = " + TimeUtils.formatTime(resource.endTime, "yyyy-MM-dd HH:mm", false));

                        Logger.verbose(MainActivity.class.getSimpleName(),
                                "format current time = " + TimeUtils.formatTime(currentTime, "yyyy-MM-dd HH:mm", true));
                        Logger.verbose(MainActivity.class.getSimpleName(),
                                "format start time = " + TimeUtils.formatTime(resource.startTime, "yyyy-MM-dd HH:mm", true));
                        Logger.verbose(MainActivity.class.getSimpleName(),
                                "format end time = " + TimeUtils.formatTime(resource.endTime, "yyyy-MM-dd HH:mm", true));

                        Logger.verbose(MainActivity.class.getSimpleName(), "current time = " + currentTimeMinute);
                        Logger.verbose(MainActivity.class.getSimpleName(), "start time = " + startTime);
                        Logger.verbose(MainActivity.class.getSimpleName(), "end time = " + endTime);

                        Logger.verbose(MainActivity.class.getSimpleName(), "currentTime >= startTime = " + (currentTimeMinute >= startTime));
                        Logger.verbose(MainActivity.class.getSimpleName(), "currentTime <= endTime = " + (currentTimeMinute <= endTime));

                        // Active means errorCode 0, resourceStatus 1 and the current minute inside
                        // the inclusive range from start to end. Any other combination, including
                        // an error, falls to the deletion branch.
                        if (resource.errorCode == 0 && resource.resourceStatus == 1 && currentTimeMinute >= startTime && currentTimeMinute <= endTime) { // 判断图标是否过期
                            // 判断资源包是否存在
                            if (!resourceManager.isTarExists(resource.url)) {
                                // 开启图标下载并重置加载状态
                                resourceManager.downloadResource(resource, false);
                            } else {
                                // 判断是否是新版本
                                boolean shouldUpdateTar = resourceManager.shouldUpdateTar(resource.uploadTime);
                                // When the server's uploadTime says the package is newer, the old
                                // archive and the extracted beltetix_resource directory are removed
                                // before downloading again, so stale icons are not mixed with new
                                // ones.
                                if (shouldUpdateTar) { // 删除当前的资源包, 解压目录
                                    FileUtils.deleteFile(StoreManager.resourceDir + FileUtils.getFileName(resource.url));
                                    FileUtils.deleteDirectory(StoreManager.resourceDir + "beltetix_resource/", (String[]) null);
                                    resourceManager.downloadResource(resource, true);
                                }
                            }
                        } else { // 过期后删除以前的图标
                            // Outside the active window, the archive and extracted directory are
                            // deleted, so resourceManager should find no icons on later checks.
                            FileUtils.deleteFile(StoreManager.resourceDir + FileUtils.getFileName(resource.url));
                            FileUtils.deleteDirectory(StoreManager.resourceDir + "beltetix_resource/", (String[]) null);
                        }
                    }
                }
            };
        }
    }

    private void initTabTitles() {
        // Example for the five-tab overseas layout: setting 4, camera 0, on-road 1, share 2, album
        // 3. The on-road and share titles are written only when those tabs exist, because
        // onRoadTabIndex is -1 otherwise.
        tabTitles[settingTabIndex] = (GlobalConfig.isCustomDevice() || !GlobalConfig.isOnroadSupported())
                ? getString(R.string.activity_title_setting) : getString(R.string.main_fragment_setting);
        tabTitles[cameraTabIndex] = getString(R.string.main_fragment_cameras);
        if (!GlobalConfig.isCustomDevice() && GlobalConfig.isOnroadSupported()) {
            tabTitles[onRoadTabIndex] = getString(R.string.main_fragment_onroad);
        }
        tabTitles[albumTabIndex] = getString(R.string.main_fragment_album);
        if (!GlobalConfig.isCustomDevice() && GlobalConfig.isOnroadSupported()) {
            tabTitles[2] = getString(R.string.comm_btn_share);
        }
    }

    /**
     * 加载旧版本的tab图标
     */
    private void loadOldTabIcons(Context context, String dirPath) {
        // Each "normal" icon is a two-image state drawable built from the normal and select files,
        // while the "select" icon is the select file alone; the adapters return one or the other
        // for the strip's unselected and selected states.
        try {
            onRoadNormalIcon = resourceManager.createStateDrawableFocus(context,
                    dirPath + "tab_onTheRoad_normal.png",
                    dirPath + "tab_onTheRoad_select.png");
            onRoadSelectIcon = resourceManager.loadDrawable(context, dirPath + "tab_onTheRoad_select.png");

            onRoadNewNormalIcon = resourceManager.createStateDrawableFocus(context,
                    dirPath + "tab_onTheRoad_new_normal.png",
                    dirPath + "tab_onTheRoad_new_select.png");
            onRoadNewSelectIcon = resourceManager.loadDrawable(context, dirPath + "tab_onTheRoad_new_select.png");

            cameraNormalIcon = resourceManager.createStateDrawable(context,
                    dirPath + "tab_camera_normal.png",
                    dirPath + "tab_camera_select.png");
            cameraSelectIcon = resourceManager.loadDrawable(context, dirPath + "tab_camera_select.png");

            shareNormalIcon = resourceManager.createPressedStateDrawable(context,
                    dirPath + "tab_share_normal.png",
                    dirPath + "tab_share_select.png");
            shareSelectIcon = resourceManager.loadDrawable(context, dirPath + "tab_share_select.png");

            albumNormalIcon = resourceManager.createStateDrawable(context,
                    dirPath + "tab_album_normal.png",
                    dirPath + "tab_album_select.png");
            albumSelectIcon = resourceManager.loadDrawable(context, dirPath + "tab_album_select.png");

            meNormalIcon = resourceManager.createStateDrawable(context,
                    dirPath + "tab_me_normal.png",
                    dirPath + "tab_me_select.png");
            meSelectIcon = resourceManager.loadDrawable(context, dirPath + "tab_me_select.png");

            meNewNormalIcon = resourceManager.createStateDrawable(context,
                    dirPath + "tab_me_new_normal.png",
                    dirPath + "tab_me_new_select.png");
            meNewSelectIcon = resourceManager.loadDrawable(context, dirPath + "tab_me_new_select.png");

            // All fourteen drawables must load; if any is null, iconsLoaded stays false and the
            // adapters keep using built-in resources for every tab rather than mixing sources.
            if (resourceManager.areDrawablesNotNull(onRoadNormalIcon, onRoadSelectIcon, onRoadNewNormalIcon, onRoadNewSelectIcon,
                    cameraNormalIcon, cameraSelectIcon, shareNormalIcon, shareSelectIcon, albumNormalIcon,
                    albumSelectIcon, meNormalIcon, meSelectIcon, meNewNormalIcon, meNewSelectIcon)) {
                iconsLoaded = true;
                resourceManager.resourceReady = true;
            }
        } catch (OutOfMemoryError e) {
            // Out-of-memory during decoding is caught so the screen still starts; iconsLoaded is
            // left false and built-in icons are used.
            System.gc();
            e.printStackTrace();
        }

    }

    private void initTrackThumbView() {
        // Both objects are created once and reused across resumes; onPause, onResume and onDestroy
        // call into updateHandler without null checks, so it must exist before they run.
        if (updateHandler == null) {
            updateHandler = new UpdateCheckHandler(this, null);
        }
        if (trackThumbView == null) {
            // A construction failure is only logged and leaves trackThumbView null, which is why
            // every lifecycle call on it is guarded by a null check.
            try {
                trackThumbView = new TrackThumbGenerateView(this);
            } catch (Exception e) {
                Logger.verbose(MainActivity.class.getSimpleName(), "trackThumbHandler creat faild!");
                Logger.debug(MainActivity.class.getSimpleName(), e);
            }
        }
    }

    /**
     * Page to restore after updatePagesTask re-attaches the adapter; written in
     * showWriteSettingsPrompt when a fragment is not yet initialised.
     */
    private int pendingPageIndex;
    /**
     * Re-attaches the adapter to rebuild the pages, then moves back to pendingPageIndex. Without
     * the setCurrentItem call the pager would show its first page after the rebuild.
     */
    private Runnable updatePagesTask = new Runnable() {
        @Override
        public void run() {
            Logger.verbose(MainActivity.class.getSimpleName(), "updateViewPageItem");
            viewPager.setAdapter(pagerAdapter);
            Logger.verbose(MainActivity.class.getSimpleName(), "mViewPager.setCurrentItem(curItem) lastExceptionItem = " + pendingPageIndex);
            // 异常恢复，应该切换到异常时的当前项
            viewPager.setCurrentItem(pendingPageIndex);
        }
    };

    /**
     * Page-selection handler called from the strip's listener. It updates currentTabIndex,
     * refreshes the action bar, leaves album edit mode, switches the sensor, then notifies every
     * fragment whether it is the selected one.
     */
    public void showWriteSettingsPrompt(int itemIndex) {

        Logger.error(MainActivity.class.getSimpleName(), "pageSelectDone " + itemIndex);
        currentTabIndex = itemIndex;

        // 切换tabbar
        refreshActionBar();

        // 相册特殊处理
        handleAlbumBack();

        // 摄像头控制
        if (itemIndex == cameraTabIndex) {
            // Only the camera tab listens to the accelerometer; every other tab unregisters it and
            // unlocks orientation.
            setSensorListening(true, false);
        } else {
            setSensorListening(false, false);
        }

        // Fragments come from the adapter cache, so these are the same instances held in
        // tabFragments. An uninitialised fragment stops the loop, leaving later fragments
        // un-notified until the retry.
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            AbsTabFragment tabFragment = (AbsTabFragment) pagerAdapter.getItem(i);
            if (tabFragment.isInitOk()) {
                tabFragment.onTabSelectChanged(currentTabIndex == i);
                tabFragment.onTabVisibleChanged(currentTabIndex == i);
            } else {
                try {
                    // Records the target page, drops any queued retry and posts one after 100 ms,
                    // so several failures in quick succession collapse into a single rebuild.
                    pendingPageIndex = itemIndex;
                    Logger.verbose(MainActivity.class.getSimpleName(), "tabFragment.isInitOk() false, i = " + i);
                    // stopH265Test sets mainHandler to null, so a new handler is created here when
                    // a page is selected after onStop.
                    if (mainHandler == null) {
                        mainHandler = createMainHandler();
                    }
                    mainHandler.removeCallbacks(updatePagesTask);
                    mainHandler.postDelayed(updatePagesTask, 100L);
                    break;
                } catch (Exception e) {
                    Logger.error(MainActivity.class.getSimpleName(), e.toString());
                }
            }
        }
        // Dispatches event 16908801 through the base class's onSdkEvent; this class's own switch
        // has no case for it.
        onSdkEvent(16908801, null);
    }

    private void setupTabListeners() {
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                try {
                    // Exceptions thrown while the screen is still initialising are logged as
                    // warnings instead of crashing the page change.
                    showWriteSettingsPrompt(arg0);
                } catch (Exception e) {
                    // 此处存在异常，应该是应用初始化时的逻辑，无需修改
                    Logger.warn(MainActivity.class.getSimpleName(),
                            "MainActivity.setOnPageChangeListener.pageSelectDone, if app start init, no need fixed", e);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        tabStrip.setOnPageClickListener(new PagerSlidingTabStrip.OnPageClickListener() {
            @Override
            public void onPageClick(int position) {
                Logger.verbose(MainActivity.class.getSimpleName(), "onClick position = " + position);
                // When the strip's center item may not be selected, tapping it opens the share
                // dialog instead of switching pages.
                if (tabStrip.isCenterPosition(position) && !tabStrip.getCanSelectCenterItem()) {
                    Logger.verbose(MainActivity.class.getSimpleName(), "pop up a dialog");
                    showShareDialog();
                } else {
                    // Counts repeated clicks on the already-current on-road tab. Example: first
                    // click gives 1 and nothing is sent, second gives 2 and message 983041 is
                    // sent, third gives 3 and it is sent again; clicking while another tab is
                    // current resets the count to 0.
                    if (currentTabIndex == onRoadTabIndex) {
                        tabClickCount++;
                    } else {
                        tabClickCount = 0;
                    }
                    if (tabClickCount >= 2) {
                        SdkCore.getInstance().deviceMgr.dispatch(983041, null);
                    }
                }
            }
        });
        // With on-road support the center item opens the share dialog; without it the center item
        // behaves as an ordinary page.
        if (GlobalConfig.isOnroadSupported()) {
            tabStrip.setPagerCanSelectCenterItem(false);
        } else {
            tabStrip.setPagerCanSelectCenterItem(true);
        }

        // The listener returns false, so choosing an entry is reported as unhandled; navigation
        // mode stays standard as set in onCreate and refreshActionBar.
        actionBar.setListNavigationCallbacks(spinnerAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                return false;
            }
        });
    }

    @Override
    public void refreshActionBar() {
        super.refreshActionBar();
        // Invalidating the options menu makes onPrepareOptionsMenu run again, so each fragment can
        // show or hide its items for the new current tab.
        supportInvalidateOptionsMenu();

        // Re-reads the pager's position instead of trusting currentTabIndex, because this method
        // is also reached from events that happen outside page selection.
        currentTabIndex = viewPager.getCurrentItem();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // A fragment without an action-bar view gets a plain title and no custom view.
        if (tabFragments[currentTabIndex] != null && tabFragments[currentTabIndex].getActionBarView() != null) {
            // The legacy album gets a full-width custom view and returns early, skipping the
            // tab-strip visibility restore done in the other branch.
            if (GlobalConfig.usesLegacyAlbum() && currentTabIndex == albumTabIndex) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                ActionBar.LayoutParams lpl = new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                lpl.gravity = Gravity.CENTER_HORIZONTAL;
                actionBar.setCustomView(tabFragments[currentTabIndex].getActionBarView(), lpl);
                // The custom view's parent toolbar has its padding and content insets zeroed so
                // the album header can span the whole bar.
                if (tabFragments[currentTabIndex].getActionBarView().getParent() instanceof Toolbar) {
                    Toolbar toolbar = (Toolbar) tabFragments[currentTabIndex].getActionBarView().getParent();
                    toolbar.setPadding(0, 0, 0, 0);
                    toolbar.setContentInsetsAbsolute(0, 0);
                }

                actionBar.setTitle(tabTitles[currentTabIndex]);
                return;
            } else {
                // Any other fragment's header brings the strip back if an earlier event hid it.
                if (tabStrip.getVisibility() != View.VISIBLE) {
                    tabStrip.setVisibility(View.VISIBLE);
                }
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                ActionBar.LayoutParams lpl = new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
                lpl.gravity = Gravity.CENTER_HORIZONTAL;
                // The setting tab keeps its title visible and right-aligns its custom view, so
                // both fit in the bar.
                if (currentTabIndex == settingTabIndex) {
                    actionBar.setDisplayShowTitleEnabled(true);
                    lpl.gravity = Gravity.RIGHT;
                }
                actionBar.setCustomView(tabFragments[currentTabIndex].getActionBarView(), lpl);
            }
        } else {
            // Without a fragment header only the title is shown, and it is set from tabTitles
            // below.
            actionBar.setDisplayShowCustomEnabled(false);
        }
        actionBar.setTitle(tabTitles[currentTabIndex]);
    }

    /**
     * listen turns accelerometer updates on or off; orientationLock is passed to lockOrientation,
     * so each call also sets the orientation lock.
     */
    private void setSensorListening(boolean listen, boolean orientationLock) {
        if (listen) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.unregisterListener(this, accelerometer);
        }
        Logger.verbose(MainActivity.class.getSimpleName(), "onSensorChanged: registerListener:" + listen);
        // Kept in step with registration so late sensor events are ignored.
        sensorPaused = !listen;
        lockOrientation(orientationLock, false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A positive result from onDeviceConfirmed means the camera tab is current; on any other
        // tab the first event stops listening.
        if (!sensorPaused) {
            if (onDeviceConfirmed()) {
                // values[1] is acceleration along the device's y axis in m/s²; above 8 means most
                // of gravity lies along that axis.
                if (event.values[1] > 8) {
                    Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
                    if (device != null && device.isConnected && networkManager.isConnectedToDevice(device)) {
                        // Only when the current device is online and connected does it stop
                        // listening and lock orientation; otherwise it keeps listening for a later
                        // event.
                        setSensorListening(false, true);
                    }
                }
            } else {
                // 摄像头控制
                setSensorListening(false, false);
            }
        }
    }

    @Override
    public void onSdkEvent(int event, final Object data) {
        super.onSdkEvent(event, data);
        switch (event) {
            // Carries a Device. It moves on only when the device or its first child is online and
            // the device manager reports it connected.
            case android.R.id.checkbox:
                if (data != null) {
                    Device latestDevice = (Device) data;
                    if (!latestDevice.isConnected
                            && (latestDevice.getFirstChild() == null || !latestDevice.getFirstChild().isConnected)
                            || !networkManager.isConnectedToDevice(latestDevice)) {
                        if (latestDevice != null && DeviceUtils.isRemote(latestDevice) && latestDevice.isSupportRemoteVideo()) {
                        }
                        break;
                    }
                    // The live player is not opened while the firmware-update dialog is showing.
                    if (updateHandler.isDialogShowing()) {// 已经弹出fw升级框，不自动登录
                        Logger.verbose(MainActivity.class.getSimpleName(), "show update dlg");
                        break;
                    }
                    // 进入播放界面
                    Logger.verbose(MainActivity.class.getSimpleName(), "intoPlayView ,device uuid : " + latestDevice.devUuid
                            + "  bssid:" + latestDevice.bssid);
                    // Opens the live player for the top-level device of the reported one;
                    // SINGLE_TOP reuses the player if it is already on top.
                    Intent intent = new Intent(getAppContext(), LivePlayerActivity.class);
                    intent.putExtra("extra_uuid", latestDevice.getTopDevice().devUuid);
                    intent.putExtra("extra_bssid", latestDevice.getTopDevice().bssid);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
            // Carries the Device whose settings should be opened after connecting; see
            // showDeviceDialog.
            case android.R.id.content:
                // 进入设置页面
                if (data != null) {
                    showDeviceDialog((Device) data);
                }
                break;
            // Only asks the strip to redraw its icons; posted to the UI thread because this
            // callback may arrive on another thread.
            case 16908545:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tabStrip.notifyDataSetChanged();
                    }
                });
                break;
            // A true Boolean hides the tab strip and false shows it; the action bar is refreshed
            // either way.
            case 16908802:
                if (data != null) {
                    tabStrip.setVisibility(((Boolean) data) ? View.GONE : View.VISIBLE);
                }
                refreshActionBar();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    private void showDeviceDialog(final Device device) {
        // Devices flagged as not login-legal get a toast and no connection attempt.
        if (!device.isLegal) {
            ToastUtil.showLongRes(R.string.device_msg_login_illegal);
            return;
        }
        ValueFilter connectFilter = new ValueFilter() {
            @Override
            public boolean accept(Object item, boolean isLast) {
                // The filter receives the connection result as an Integer: 0 opens settings, 65794
                // opens password entry and still shows the failure toast, and any other value only
                // shows the toast. It returns true for every result.
                int ret = (Integer) item;
                if (ret == 0) {
                    // 已连接，进入设置
                    Intent intent = new Intent(getAppContext(), DeviceSettingActivity.class);
                    // nvtType 1 selects the NvtDevSettingActivity screen instead of the default
                    // settings screen; both receive the same uuid and bssid extras.
                    if (device.localPort == 1) {
                        intent = new Intent(getAppContext(), NvtDevSettingActivity.class);
                    }
                    intent.putExtra("extra_uuid", device.devUuid);
                    intent.putExtra("extra_bssid", device.bssid);
                    Logger.verbose(MainActivity.class.getSimpleName(),
                            "intoSettingView ,device uuid : " + device.devUuid + "  bssid:" + device.bssid);
                    startActivity(intent);
                } else {
                    if (ret == 65794) {
                        Intent intent = new Intent(getAppContext(), PwdInputActivity.class);
                        intent.putExtra("extra_uuid", device.devUuid);
                        intent.putExtra("extra_bssid", device.bssid);
                        // key_into_view 3 is passed to PwdInputActivity alongside the device
                        // identifiers.
                        intent.putExtra("key_into_view", 3);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                    ToastUtil.showShortRes(R.string.device_network_conncet_failed);
                }
                return true;
            }
        };
        // Connection runs through DeviceConnector, which reports each result to connectFilter.
        DeviceConnector.connectDeviceAuto(this, device, connectFilter, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the accelerometer while paused; onResume turns it back on after its 200 ms delay.
        setSensorListening(false, false);
        updateHandler.markViewPageHidden();
        if (trackThumbView != null) {
            trackThumbView.onStop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The strip can be hidden by event 16908802, so it is made visible again whenever the
        // screen returns.
        if (tabStrip.getVisibility() != View.VISIBLE) {
            tabStrip.setVisibility(View.VISIBLE);
        }

        initTrackThumbView();

        if (firstResume) {
            firstResume = false;
        }

        // The resume work runs 200 ms later; this runnable also consumes one-shot intent extras by
        // removing them after use, so they act only once per intent.
        postDelayedToUi(new Runnable() {
            @Override
            public void run() {
                networkManager.refreshOriginalNetwork();
                setSensorListening(true, false);
                updateHandler.markViewPageShown();
                if (trackThumbView != null) {
                    trackThumbView.onResume();
                }
                // Alarms are shown first; push messages follow if cameraAlarmShown is still false.
                // Both flags are static, so each dialog appears once per process after something
                // has been shown.
                if (!alarmShown) {
                    // 摄像头异常弹窗
                    showCameraAlarms();
                }

                Logger.debug(MainActivity.class.getSimpleName(), "isAlreadyShowCameraAlarm:" + cameraAlarmShown);
                if (!cameraAlarmShown) {
                    // 推送消息弹窗
                    showPushMessages();
                }

                // Coming back from VideoCropActivity jumps to page 1 without animation, and the
                // extra is removed so later resumes stay on the current tab.
                String from = getIntent().getStringExtra("from_which_activity");
                if (from != null && "VideoCropActivity".equals(from)) {
                    viewPager.setCurrentItem(1, false);
                    getIntent().removeExtra("from_which_activity");
                }

                // The boot-screen query and the version check each run once per intent, because
                // their extras are removed immediately afterwards.
                if (getIntent().getBooleanExtra("is_need_query_ad", false)) {
                    queryBootScreen();
                    getIntent().removeExtra("is_need_query_ad");
                }

                // 判断是否需要检查更新
                if (getIntent().getBooleanExtra("is_need_check_update", false)) {
                    Logger.verbose(MainActivity.class.getSimpleName(), "updatehandler.doVersionCheck();");
                    updateHandler.checkVersion();
                    getIntent().removeExtra("is_need_check_update");
                }
            }
        }, 200);
    }

    /**
     * Runs the ad-service query off the UI thread as a named task.
     */
    private void queryBootScreen() {
        new NamedTask("query_boot_screen") {
            @Override
            public void execute() {
                SdkCore.getInstance().adManager.init();
            }
        }.submit();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Under memory pressure the thumbnail view's onDestroy is called; the field keeps its
        // reference, and later lifecycle calls still reach that object.
        if (trackThumbView != null) {
            trackThumbView.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // An open share dialog takes the back press first; next, album edit mode is left; only
        // then does the double-press exit logic run.
        if (shareHandler != null && shareHandler.isDialogShowing()) {
            shareHandler.dismissDialog();
        } else {
            if (!handleAlbumBack()) {
                // 按一次返回键弹出toast，两秒内再按则切换到后台
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    // Two presses within 2000 ms send the app to the background. Example: a press
                    // at t = 10000 shows the toast and records the time; a press at 11500 differs
                    // by 1500 ms and moves the task back, while one at 12500 would differ by 2500
                    // and show the toast again.
                    ToastUtil.showShortRes(R.string.main_msg_exit_back_again);
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    // For an online "BelteTix mix3" device that is recording, disconnecting is set up
                    // in a BackgroundTask before the task moves to the background.
                    final Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
                    // 当前连接的为mix3型号
                    if (device != null && "BelteTix mix3".equals(DeviceUtils.getModelName(device))) {
                        // 当前连接的设备在线
                        if (device.isConnected) {
                            // 正在录制
                            if (device.recordState.recording) {
                                Logger.verbose(MainActivity.class.getSimpleName(),
                                        "before moveTaskToBack deviceDisconnected dx3");
                                new BackgroundTask<Object, Integer>() {
                                    @Override
                                    protected Integer doInBackground(Object params) {
                                        // 切换成后台运行前断开设备wifi
                                        SdkCore.getInstance().deviceMgr.disconnectDevice(device);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Integer result) {
                                    }
                                };
                            }
                        }
                    }
                    // The activity is not finished; moveTaskToBack keeps it alive so returning to
                    // the app resumes this screen.
                    moveTaskToBack(true);
                    Logger.verbose(MainActivity.class.getSimpleName(), "switched app to background.");
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Every fragment's items are in the shared menu; each fragment decides visibility given
        // whether it is the current tab.
        for (int i = 0; i < tabFragments.length; ++i) {
            if (tabFragments[i] != null)
                tabFragments[i].prepareTabMenu(menu, currentTabIndex == i);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menus of all fragments are inflated into one menu; a resource of 0 or below means the
        // fragment adds nothing.
        for (int i = 0; i < tabFragments.length; ++i) {
            if (tabFragments[i] != null) {
                int res = tabFragments[i].getMenuRes();
                if (res > 0) {
                    getMenuInflater().inflate(res, menu);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_onroad_share:
                toggleShareMenu();
                break;
            case R.id.action_add_camera: {
                LocationModule locationModule = SdkCore.getInstance().locationMgr;
                // Device search first requires location to be enabled; otherwise a dialog offers
                // to open the system location settings.
                final boolean isLocationEnable = LocationModule.isLocationEnabled(getAppContext());
                if (!isLocationEnable) {
                    final TwoButtonDialog dialog = DialogFactory
                            .createInfoDialog(getAppContext(), getString(R.string.device_search_gps_service_tip));
                    dialog.setConfirmText(getString(R.string.h265_warn_setting));
                    dialog.setConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // If no activity handles the location settings action, the general
                            // settings screen is tried; the dialog is dismissed in every case by
                            // the finally block.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Logger.error(MainActivity.class.getSimpleName(), ex.toString());
                                intent.setAction(Settings.ACTION_SETTINGS);
                                try {
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } finally {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                } else {
                    // Request code 6 returns in onActivityResult, which hands the result to the
                    // camera tab's fragment.
                    startActivityForResult(new Intent(this, DeviceSearchActivity.class), 6);
                }
            }
            break;
            case R.id.action_mine_msg: {
                Intent intent = new Intent(this, PushMsgShowActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleShareMenu() {
        // Acts as a toggle: a showing popup is dismissed and cleared, otherwise a new one is
        // built.
        if (sharePopup != null && sharePopup.isShowing()) {
            sharePopup.dismiss();
            sharePopup = null;
        } else {
            View content = getLayoutInflater().inflate(R.layout.share_menu_layout, null);
            // Trace and exposure entries appear only when LocaleFeatures supports them.
            content.findViewById(R.id.share_trace_layout)
                    .setVisibility(LocaleFeatures.isTrackShareAvailable(null) ? View.VISIBLE : View.GONE);
            content.findViewById(R.id.share_exposure_layout)
                    .setVisibility(LocaleFeatures.isReportAvailable(null) ? View.VISIBLE : View.GONE);

            PopupHelper popupHelper = new PopupHelper();
            // Measured with unspecified bounds to get the content's natural width before the popup
            // position is computed.
            content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            Rect outRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);

            outRect.top = outRect.top + actionBar.getHeight();
            // Right-aligned with a 15-pixel margin just below the action bar. Example: screen
            // width 1080 and content width 400 give x = 1080 - 400 - 15 = 665; a visible-frame top
            // of 63 plus an action bar height of 147 gives y = 210.
            Point startAt = new Point(
                    getResources().getDisplayMetrics().widthPixels - content.getMeasuredWidth() - 15,
                    outRect.top);
            android.app.ActionBar.LayoutParams params = new android.app.ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            sharePopup = popupHelper.showAtPositionWithSize(this,
                    actionBar.getCustomView(),
                    content,
                    startAt, params, null);
            setShareMenuListeners(content);
        }
    }

    private void setShareMenuListeners(final View contentView) {
        View.OnClickListener shareItemClick = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The popup is dismissed and cleared first, so toggleShareMenu starts fresh next
                // time; the chosen entry is handled after shareFromActivity's callback.
                sharePopup.dismiss();
                sharePopup = null;
                // 分享
                ShareUtils.shareFromActivity(MainActivity.this, new LoginGate.LoginCallback() {

                    @Override
                    public void onResult(boolean success) {
                        shareItemClick(v);
                    }
                });
            }

            public void shareItemClick(View view) {
                switch (view.getId()) {
                    case R.id.share_picture_layout: {
                        Intent intent = new Intent(MainActivity.this, SharingImageSelectActivity.class);
                        intent.putExtra("select_inter_editpage", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    break;
                    case R.id.share_video_layout: {
                        Logger.verbose(MainActivity.class.getSimpleName(), "jump 2 video choose activity...");
                        Intent intent = new Intent(MainActivity.this, SharingVedioSelectActivity.class);
                        intent.putExtra("select_inter_editpage", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    break;
                    case R.id.share_trace_layout: {
                        // Clears the record monitor's state listener before opening the track
                        // list.
                        SdkCore.getInstance().deviceMgr.primaryListener = null;
                        Intent intent = new Intent(MainActivity.this, TracksActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.share_exposure_layout: {
                        Logger.verbose(MainActivity.class.getSimpleName(), "jump 4 exposure video choose activity...");
                        Intent intent = new Intent(MainActivity.this, SharingExposureSelectActivity.class);
                        intent.putExtra("select_inter_editpage", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    break;
                    default:
                        break;
                }
            }
        };
        contentView.findViewById(R.id.share_picture_layout).setOnClickListener(shareItemClick);
        contentView.findViewById(R.id.share_trace_layout).setOnClickListener(shareItemClick);
        contentView.findViewById(R.id.share_video_layout).setOnClickListener(shareItemClick);
        contentView.findViewById(R.id.share_exposure_layout).setOnClickListener(shareItemClick);

    }

    private void showSetMainTipDialog() {
        // cancelable lets the user close this dialog without choosing; only confirm triggers the
        // change.
        final TwoButtonDialog mainDialog = DialogFactory.createInfoDialog(this,
                getResources().getString(R.string.setting_double_M6P_set_mian_tip));

        mainDialog.cancelable = true;
        mainDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setMainDevice runs off the UI thread through TaskExecutor, and a toast reports
                // the result. The dialog is dismissed right away, before that result arrives.
                TaskExecutor.execute(new AsyncTask<Object, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object... params) {
                        return SdkCore.getInstance().deviceMgr.bindRelationship();
                    }

                    @Override
                    protected void onPostExecute(Boolean status) {
                        if (status) {
                            ToastUtil.showShortRes(R.string.setting_set_successed);
                        } else {
                            ToastUtil.showShortRes(R.string.setting_set_failed);
                        }
                    }
                });

                mainDialog.dismiss();
            }
        });
        mainDialog.show();
    }

    public boolean onDeviceConfirmed() {
        // Returns true only while the camera tab is current; onSensorChanged uses it to decide
        // whether to keep reacting.
        return currentTabIndex == cameraTabIndex;
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /**
     * 首页弹出服务器推送的消息
     */
    private void showPushMessages() {
        List<VPushMsg> allMsgs = SdkCore.getInstance().pushMgr.getPendingMsgs();
        // Null or empty pending messages return early without touching cameraAlarmShown.
        if (allMsgs == null || allMsgs.isEmpty())
            return;

        cameraAlarmShown = true;

        new CameraAlarmDialog(this, allMsgs).show();
    }

    /**
     * 首页弹出摄像头的异常
     */
    private void showCameraAlarms() {
        // An empty alarm map shows nothing and leaves alarmShown false, so the check repeats on
        // later resumes.
        if (!SdkCore.getInstance().userMgr.deviceInfos.isEmpty()) {
            alarmShown = true;
            List<String> alarmContent = new ArrayList<String>();
            // Alarms are the server's status details of each device (AccountService.fetchDeviceInfos),
            // grouped by device uuid. Alarms of a known device are formatted with the camera tab
            // title and the device name; alarms of an unknown uuid are shown as their raw text.
            for (String uuid : SdkCore.getInstance().userMgr.deviceInfos.keySet()) {
                Device device = SdkCore.getInstance().deviceMgr.getDevByUuid(uuid);
                List<String> alarms = SdkCore.getInstance().userMgr.deviceInfos.get(uuid);
                String format = getString(R.string.dev_alarm_info_show_format);
                for (String alarm : alarms) {
                    if (device != null) {
                        alarmContent.add(MessageFormat.format(format, getString(R.string.main_fragment_cameras),
                                device.deviceName, alarm));
                    } else {
                        alarmContent.add(alarm);
                    }
                }
            }

            ListInfoDialog alarmDialog = new ListInfoDialog(this, alarmContent,
                    getString(R.string.comm_btn_confirm));
            alarmDialog.show();
        }
    }

    public void showAppNoticeDialog() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sized from the screen: a 1080 × 1920 display gives an 864 × 576 dialog.
        int width = (int) (0.8 * dm.widthPixels); // 宽度为屏幕的0.8
        int height = (int) (0.3 * dm.heightPixels); // 高度为屏幕的0.3
        final TwoButtonDialog dialog = new TwoButtonDialog(this, getString(R.string.g4_dev_remote_link_not_authority_tip), width, height);
        dialog.cancelable = true;
        dialog.setConfirmText(getString(R.string.comm_btn_confirm1));
        // Only the confirm button is shown, and it just dismisses the dialog.
        dialog.setCancelVisible(false);
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Unregistration is wrapped in one try block; the first exception skips every later step
        // and is only logged.
        try {
            super.onDestroy();
            SdkCore.getInstance().deviceMgr.unregisterAll(this);
            // Normally stopH265Test has already removed and nulled mainHandler in onStop; this
            // covers a destroy without onStop.
            EventHandler.getInstance().removeHandler(mainHandler);
            SdkCore.getInstance().deviceMgr.unregisterAll(this);
            updateHandler.unregisterCallbacks();
            if (trackThumbView != null) {
                trackThumbView.onPause();
            }
            SdkCore.getInstance().imageMgr.userCache.trim();
        } catch (Exception e) {
            Logger.error(MainActivity.class.getSimpleName(), "MainActivity");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result skips all handling, but the result is still passed to the base class
        // below.
        if (resultCode != RESULT_CANCELED) {
            Bitmap selectedImage;
            switch (requestCode) {
                case 1:// 相册
                    // Request 1 comes from startAlbumIntent: the picker wrote the cropped image to
                    // faceImagePath. It is decoded, saved to pendingImageParams' path and format,
                    // and 131330 is sent only if saving succeeds; the bitmap is recycled either
                    // way.
                    selectedImage = decodeBitmapFromUri(Uri.fromFile(new File(faceImagePath)));
                    if (selectedImage != null) {
                        if (FileUtils.saveBitmap(selectedImage, pendingImageParams.format, pendingImageParams.imagePath)) {
                            phoneManager.dispatch(131330, pendingImageParams);
                        }
                        selectedImage.recycle();
                    }
                    break;

                case 2:
                    if (data != null) {
                        // Request 2 reads the bitmap from the "data" extra instead of the scratch
                        // file, then saves and notifies as in request 1.
                        selectedImage = (Bitmap) data.getParcelableExtra("data");
                        if (selectedImage != null) {
                            if (FileUtils.saveBitmap(selectedImage, pendingImageParams.format, pendingImageParams.imagePath)) {
                                phoneManager.dispatch(131330, pendingImageParams);
                            }
                            selectedImage.recycle();
                        }
                    }
                    break;

                case 3:// 拍照
                    // Request 3 comes from startCameraIntent: the photo in faceImagePath is sent
                    // to the crop step, whose result comes back as request 4.
                    startCropIntent(Uri.fromFile(new File(faceImagePath)), pendingImageParams.imageWidth,
                            pendingImageParams.imageHeight, pendingImageParams.format);
                    break;

                case 4:// 裁剪
                    selectedImage = decodeBitmapFromUri(Uri.fromFile(new File(faceImagePath)));
                    if (selectedImage != null) {
                        if (FileUtils.saveBitmap(selectedImage, pendingImageParams.format, pendingImageParams.imagePath)) {
                            phoneManager.dispatch(131330, pendingImageParams);
                        }
                        selectedImage.recycle();
                    }
                    break;

                case 6:
                    // Request 6 is device search; the camera tab's fragment receives the raw
                    // result intent.
                    tabFragments[cameraTabIndex].onDeviceSearchResult(data);
                    break;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 相册
     *
     * @param params
     */
    public void startAlbumIntent(FaceImageInfo params) {
        if (params == null || !params.isValid()) {
            Logger.info(MainActivity.class.getSimpleName(), "startAlbumIntent params error: " + params);
        }
        if (!StoreManager.isSdCardAvailable()) {
            ToastUtil.showLongRes(R.string.comm_msg_phone_sdcard_invail);
            return;
        }
        // Parameters are stored before launching so onActivityResult can save the image to their
        // path and format.
        pendingImageParams = params;
        // The old scratch file is removed so a cancelled or failed pick cannot return a stale
        // image.
        FileUtils.deleteFile(faceImagePath);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");

        // Asks the picker to crop to a 2:1 ratio at the requested output size and write to
        // faceImagePath rather than return data; format 0 selects JPEG, any other value PNG.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", params.imageWidth);
        intent.putExtra("outputY", params.imageHeight);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(faceImagePath)));
        if (params.format == 0) {
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        } else {
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        }
        startActivityForResult(intent, 1);
    }

    /**
     * 截取照片
     *
     * @param params
     */
    public void startCameraIntent(FaceImageInfo params) {
        if (params == null || !params.isValid()) {
            Logger.info(MainActivity.class.getSimpleName(), "startCameraIntent params error: " + params);
        }
        if (!StoreManager.isSdCardAvailable()) {//sdcard不存在
            ToastUtil.showLongRes(R.string.comm_msg_phone_sdcard_invail);
            return;
        }
        // Without camera permission the method stops here and nothing is launched.
        if (!VersionUtil.checkCameraPermission(this)) {
            return;
        }
        pendingImageParams = params;
        // As in startAlbumIntent, the scratch file is cleared before the camera writes into it.
        FileUtils.deleteFile(faceImagePath);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(faceImagePath)));
        startActivityForResult(cameraIntent, 3);
    }

    private void showShareDialog() {

        // The handler is created once; each call toggles its dialog between shown and dismissed.
        if (shareHandler == null) {
            shareHandler = new ShareHandler(this);
        }
        if (shareHandler.isDialogShowing()) {
            shareHandler.dismissDialog();
        } else {
            shareHandler.showDialog();
        }
    }

    public void startVerifyPhoneActivity() {
        Intent intent = new Intent(this, DoubleCamerasLinkHelpActivity.class);
        startActivity(intent);
    }

    public void startSimManage(final Device device) {
        // The target screen opens after the login callback. A device whose SIM card reports
        // isBeltetixCustomSimCard gets SimManageActivity; every other case gets
        // SimManage4UcpaasActivity.
        LoginGate.requireLogin(this, new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean success) {
                boolean isCustomManager = false;
                if (device != null && device.simCardParamInfo.isBeltetixCustomSimCard()) {
                    isCustomManager = true;
                }
                Intent intent = null;
                if (isCustomManager) {
                    intent = new Intent(MainActivity.this, SimManageActivity.class);
                } else {
                    intent = new Intent(MainActivity.this, SimManage4UcpaasActivity.class);
                }
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
                startActivity(intent);
            }
        });
    }

    public void startSimFlowBusiness(Device device) {
        boolean useCustomSim = false;
        // A device whose SIM card reports isUcpaasCustomSimCard gets the Ucpaas flow-business
        // screen; every other case gets SimFlowBusinessActivity.
        if (device != null && device.simCardParamInfo.isUcpaasCustomSimCard()) {
            useCustomSim = true;
        }
        Intent intent = null;
        if (useCustomSim) {
            intent = new Intent(MainActivity.this, SimFlowBusinessUcpaasActivity.class);
        } else {
            intent = new Intent(MainActivity.this, SimFlowBusinessActivity.class);
        }
        intent.putExtra("extra_uuid", device.devUuid);
        intent.putExtra("extra_bssid", device.bssid);
        startActivity(intent);
    }

    public void navigateToMineTab() {
        // Position 4 is fixed, which is the setting tab in the five-tab layout. The fragment's
        // onNavigatedTo runs 100 ms later, and only if it is a MineFragment.
        viewPager.setCurrentItem(4, false);
        final Fragment mineFragment = pagerAdapter.getItem(4);
        postDelayedToUi(new Runnable() {
                            @Override
                            public void run() {
                                if (mineFragment instanceof MineFragment) {
                                    ((MineFragment) mineFragment).onNavigatedTo();
                                }
                            }
                        }, 100);
    }

    private void startCropIntent(Uri uri, int outputX, int outputY, int format) {
        // Crop request for the captured photo: 2:1 ratio, the requested output size, result
        // written back over the same URI; format 0 selects JPEG, any other value PNG. The result
        // arrives as request 4.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        if (format == 0) {
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        } else {
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        }
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, 4);
    }

    private Bitmap decodeBitmapFromUri(Uri uri) {
        // Returns null when the file cannot be opened or decoded; the stream is closed in every
        // case.
        InputStream in = null;
        Bitmap bitmap = null;
        try {
            in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            Logger.debug(MainActivity.class.getSimpleName(), e);
        } finally {
            IoUtils.closeQuietly(in);
        }
        return bitmap;
    }

    @Override
    public boolean onMessage(int event, Object data) {
        // 265477 asks whether to set the main device, 786433 carries a Boolean for the on-road
        // notice icon, and 987137 forwards data to the camera tab's fragment. The method always
        // returns false.
        switch (event) {
            case 265477:
                showSetMainTipDialog();
                break;
            case 786433:
                // The strip redraw is posted to the UI thread because this message may arrive on
                // another thread.
                hasOnRoadNotice = (Boolean) data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tabStrip.notifyDataSetChanged();
                    }
                });
                break;
            case 987137:
                tabFragments[cameraTabIndex].onDeviceMsg(data);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private boolean handleAlbumBack() {
        // With fewer pages than the album index there is nothing to check, and the method returns
        // false.
        if (pagerAdapter.getCount() < albumTabIndex) {
            return false;
        }
        AbsTabFragment albumFragment = (AbsTabFragment) pagerAdapter.getItem(albumTabIndex);
        if (albumFragment != null) {
            // Only an AlbumFragment2New in edit mode is affected: edit mode is turned off and true
            // is returned, so a back press is used up leaving edit mode. Page selection also calls
            // this to leave edit mode when switching tabs.
            if (albumFragment instanceof AlbumFragment2New
                    && ((AlbumFragment2New) albumFragment).isEditMode) {
                ((AlbumFragment2New) albumFragment).setEditMode(false);
                return true;
            }
        }
        return false;
    }

    @Override
    public int getOpenEnterAnim() {
        return R.anim.window_fade_open_enter;
    }

    @Override
    public int getOpenExitAnim() {
        return R.anim.window_fade_open_exit;
    }

    @Override
    public int getCloseEnterAnim() {
        return R.anim.window_fade_close_enter;
    }

    @Override
    public int getCloseExitAnim() {
        return R.anim.window_fade_close_exit;
    }

    /**
     * Three-tab adapter: positions 0 camera, 1 album, 2 setting, matching the indices of the
     * three-tab layout.
     */
    public class DefaultTabAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.PageIconSource {

        public DefaultTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Drawable getTabIcon(int position) {
            Drawable tabIcon;
            switch (position) {
                case 0:// 摄像页面
                    tabIcon = ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_sel_camera);
                    break;
                case 1:// 相册页
                    tabIcon = ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_sel_album);
                    break;
                case 2:
                    // The setting icon switches to its warning variant while fragment 2 reports
                    // hasWarning; a strip redraw is needed for the change to show.
                    if (tabFragments[2] != null && tabFragments[2].hasWarning()) {
                        tabIcon = ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_setting_warn);
                    } else {
                        tabIcon = ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_setting);
                    }

                    break;
                default:// 设置页面，默认选中项
                    tabIcon = ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_setting);
                    break;
            }
            return tabIcon;
        }

        @Override
        public Drawable getSelectedTabIcon(int position) {
            Drawable tabIcon;
            switch (position) {
                case 0:// 摄像页面
                    tabIcon = ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_camera_pre);
                    break;
                case 1:// 相册页
                    tabIcon = ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_album_pre);
                    break;
                case 2:
                    if (tabFragments[2] != null && tabFragments[2].hasWarning()) {
                        tabIcon = ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_setting_warn_pre);
                    } else {
                        tabIcon = ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_setting_pre);
                    }
                    break;
                default:// 设置页面，默认选中项
                    tabIcon = ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_setting_pre);
                    break;
            }
            return tabIcon;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the cached fragment, or on the first miss creates every missing one at once,
            // so all tabs exist together in tabFragments.
            if (tabFragments[position] != null) {
                return tabFragments[position];
            } else {
                for (int i = 0; i < tabFragments.length; ++i) {
                    if (tabFragments[i] != null) continue;
                    AbsTabFragment frag;
                    switch (i) {
                        case 0:// 未连接
                            frag = new CamerasFragment();
                            break;
                        case 1:// 相册页
                            frag = GlobalConfig.usesLegacyAlbum() ? new AlbumFragment2New()
                                    : new AlbumFragment();
                            break;
                        case 2:// 设置页面
                            frag = GlobalConfig.isRoadeyes() ? new MineFragmentRE() : new MineFragment();
                            break;
                        default:
                            return null;
                    }
                    tabFragments[i] = frag;
                }
                return tabFragments[position];
            }
        }
    }

    /**
     * Five-tab adapter: positions 0 camera, 1 on-road, 2 share, 3 album, 4 setting. Icons come
     * from the downloaded set when iconsLoaded is true, otherwise from built-in drawables.
     */
    public class OnRoadTabAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.PageIconSource {

        public OnRoadTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Drawable getTabIcon(int position) {
            Drawable tabIcon;
            switch (position) {
                case 0:// 摄像页面
                    // Every branch chooses between the same two sources, so a tab's icon changes
                    // only when iconsLoaded or hasOnRoadNotice changes and the strip redraws.
                    tabIcon = iconsLoaded ? cameraNormalIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_sel_camera);
                    break;
                case 1:// 随手拍页
                    if (hasOnRoadNotice) {
                        tabIcon = iconsLoaded ? onRoadNewNormalIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_sel_onroad_info);
                    } else {
                        tabIcon = iconsLoaded ? onRoadNormalIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_sel_onroad);
                    }
                    break;
                case 2:// 分享
                    tabIcon = iconsLoaded ? shareNormalIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_sel_share);
                    break;
                case 3:// 相册页
                    tabIcon = iconsLoaded ? albumNormalIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_sel_album);
                    break;
                case 4:// 设置页面
                    if (tabFragments[settingTabIndex] != null && tabFragments[settingTabIndex].hasWarning()) {
                        tabIcon = iconsLoaded ? meNewNormalIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_sel_my_warn);
                    } else {
                        tabIcon = iconsLoaded ? meNormalIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_sel_setting);
                    }
                    break;
                default:// 设置页面，默认选中项
                    tabIcon = iconsLoaded ? meNormalIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_sel_setting);
                    break;
            }
            return tabIcon;
        }

        @Override
        public Drawable getSelectedTabIcon(int position) {
            Drawable tabIcon;
            switch (position) {
                case 0:// 摄像页面
                    tabIcon = iconsLoaded ? cameraSelectIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_camera_pre);
                    break;
                case 1:// 随手拍页
                    if (hasOnRoadNotice) {
                        tabIcon = iconsLoaded ? onRoadNewSelectIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_onroad_info_pre);
                    } else {
                        tabIcon = iconsLoaded ? onRoadSelectIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_onroad_pre);
                    }
                    break;
                case 2:// 分享
                    tabIcon = iconsLoaded ? shareSelectIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_sel_share);
                    break;
                case 3:// 相册页
                    tabIcon = iconsLoaded ? albumSelectIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_album_pre);
                    break;
                case 4:// 设置页面
                    if (tabFragments[settingTabIndex] != null && tabFragments[settingTabIndex].hasWarning()) {
                        tabIcon = iconsLoaded ? meNewSelectIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_my_warn_pre);
                    } else {
                        tabIcon = iconsLoaded ? meSelectIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_my_pre);
                    }
                    break;
                default:// 设置页面，默认选中项
                    tabIcon = iconsLoaded ? meSelectIcon : ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_img_my_pre);
                    break;
            }
            return tabIcon;
        }

        @Override
        public Fragment getItem(int position) {
            // Same lazy fill as DefaultTabAdapter: the first missing position triggers creation of
            // all five fragments.
            if (tabFragments[position] != null) {
                return tabFragments[position];
            } else {
                for (int i = 0; i < tabFragments.length; ++i) {
                    if (tabFragments[i] != null) continue;
                    AbsTabFragment frag;
                    switch (i) {
                        case 0:// 未连接
                            frag = new CamerasFragment();
                            break;
                        case 1:// 随手拍页
                            frag = new OnRoadFramgent();
                            break;
                        case 2:// 分享页
                            frag = new ShowShareFramgent();
                            break;
                        case 3:// 相册页
                            frag = GlobalConfig.usesLegacyAlbum() ? new AlbumFragment2New()
                                    : new AlbumFragment();
                            break;
                        case 4:// 设置页面
                            frag = GlobalConfig.isRoadeyes() ? new MineFragmentRE() : new MineFragment();
                            break;
                        default:
                            return null;
                    }
                    tabFragments[i] = frag;
                }
                return tabFragments[position];
            }
        }
    }

    //=========h265支持能力检测,start======================================================

    private AbsMediaPlayer player;

    private void startSupportH265Test() {
        Logger.verbose(MainActivity.class.getSimpleName(), "supportHardDecode:" + PhoneManager.decodeLevel);
        // The test runs only while decodeLevel is -1; any stored result other than -1 skips it on
        // later launches.
        if (PhoneManager.decodeLevel == -1) {
            // Player events reach mainHandler through EventHandler; codes 259 and 260 start the
            // frame-rate sampling loop.
            EventHandler.getInstance().addHandler(mainHandler);
            String fileName = StoreManager.videoDefaultDir + "h265.mp4";
            player = PlayerFactory.create((SurfaceView) findViewById(R.id.surface_view), this, 4, false);
            player.stop();
            player.setMute(true);//静音
            // Sound is muted and detect mode is on, so the playback exists only to measure
            // decoding.
            player.setDetectMode(true);//检测模式,不需要显示
            try {
                // Opening the file starts the test; if it throws, nothing is sampled and
                // decodeLevel stays -1.
                player.openFile(fileName, 2);
                //先清空
                outputFpsSamples.clear();
                decodeFpsSamples.clear();
            } catch (PlayerException e) {
                e.printStackTrace();
                Logger.verbose(MainActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Private message codes for this activity's handler, kept apart from the player event codes
     * 259 and 260.
     */
    private static final int MESSAGE_SUPPORT_H265_TEST = 69904;
    private static final int MESSAGE_FPS_STATISTICS = 69905;

    /**
     * A field initializer, so the handler exists before onCreate posts to it. stopH265Test sets it
     * to null, and showWriteSettingsPrompt recreates it when needed.
     */
    private WeakHandler<MainActivity> mainHandler = createMainHandler();

    @NonNull
    private WeakHandler<MainActivity> createMainHandler() {
        return new WeakHandler<MainActivity>(this) {
            @Override
            public void handleMessage(Message msg) {
                // Messages still queued after stopH265Test cleared the field are dropped here.
                if (mainHandler == null) {
                    Logger.verbose(MainActivity.class.getSimpleName(), "handleMessage null == handler return.");
                    return;
                }
                switch (msg.what) {
                    // The first of these player events starts frame-rate sampling; h265TestRunning
                    // keeps later ones from starting a second loop.
                    case 259:
                    case EventHandler.MediaPlayerPlaying:
                        if (!h265TestRunning) {
                            h265TestRunning = true;
                            mainHandler.sendEmptyMessage(MESSAGE_FPS_STATISTICS);
                        }
                        break;
                    case MESSAGE_SUPPORT_H265_TEST:
                        startSupportH265Test();
                        break;
                    case MESSAGE_FPS_STATISTICS:
                        handleFpsStatistics();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    // fps detect.
    private void handleFpsStatistics() {
        // Values read through getSpeedFactor and getVolume are treated as the output and decode
        // frame rates, in that order.
        float fpsOutput = player.getSpeedFactor();
        float fpsDecode = player.getVolume();
        Logger.info(MainActivity.class.getSimpleName(), "statistics: fpsDecode=" + fpsDecode + " fpsOutput=" + fpsOutput);

        if (!isFpsValid(fpsOutput, fpsDecode)) {
            //等下次通知,说明还不能读
            invalidFpsCount++;

            // Unusable readings are retried every 200 ms; the 61st consecutive one, roughly 12
            // seconds, records level 0 and ends the test.
            if (invalidFpsCount > 60) {
                //设置默认为不支持
                PhoneManager.decodeLevel = 0;
                // The counter is reset so a later test starts from zero.
                invalidFpsCount = 0;
                new BackgroundTask<Object, Integer>() {
                    @Override
                    protected void onPostExecute(Integer result) {
                    }

                    @Override
                    protected Integer doInBackground(Object o) {
                        //停止播放
                        Logger.info(MainActivity.class.getSimpleName(), "stopTestSupportH265 mLib.stop start.");
                        player.prepare();
                        Logger.info(MainActivity.class.getSimpleName(), "stopTestSupportH265 mLib.stop end.");
                        return null;
                    }
                };
                //清空
                resetFpsTest();
            } else {
                // Polls again at 200 ms while readings are not yet usable.
                mainHandler.sendEmptyMessageDelayed(MESSAGE_FPS_STATISTICS, 200);
            }
        } else {
            //判断当前帧率
            if (fpsDecode > fpsHighThreshold || fpsOutput > fpsHighThreshold) {
                //继续测试
                mainHandler.sendEmptyMessageDelayed(MESSAGE_FPS_STATISTICS, 500);
            } else {
                //先添加,因为可能有0数据
                outputFpsSamples.add(fpsOutput);
                // Readings above 32 fps are not recorded and the poll repeats at 500 ms. Otherwise
                // both readings are added as a pair, so the two lists always grow together.
                decodeFpsSamples.add(fpsDecode);
                //先判断长度是否最大了
                if (outputFpsSamples.size() > 60) {
                    //停止播放
                    new BackgroundTask<Object, Integer>() {
                        @Override
                        protected void onPostExecute(Integer result) {
                        }

                        @Override
                        protected Integer doInBackground(Object o) {
                            //停止播放
                            Logger.info(MainActivity.class.getSimpleName(), "stopTestSupportH265 mLib.stop start.");
                            player.prepare();
                            Logger.info(MainActivity.class.getSimpleName(), "stopTestSupportH265 mLib.stop end.");
                            return null;
                        }
                    };
                    //清空
                    PhoneManager.decodeLevel = 0;
                    // More than 60 recorded pairs without a verdict records level 0 and ends the
                    // test.
                    resetFpsTest();
                } else {
                    // The next poll is always scheduled first; resetFpsTest then cancels it
                    // through stopH265Test if a verdict is reached below.
                    mainHandler.sendEmptyMessageDelayed(MESSAGE_FPS_STATISTICS, 500);
                    // A verdict is computed only once more than 6 pairs exist and playback has
                    // ended.
                    if (outputFpsSamples.size() > 6 && decodeFpsSamples.size() > 6 && !player.isPlaying()) {

                        //先排序
                        Collections.sort(outputFpsSamples);
                        // Output samples are sorted and their two lowest values dropped; decode
                        // samples lose their first two recorded values. Example: output
                        // [24,26,27,28,28,29,30] averages 142/5 = 28.4, and decode
                        // [20,22,27,27,28,28,29] averages 139/5 = 27.8.
                        outputFpsSamples.remove(0);
                        outputFpsSamples.remove(0);
                        decodeFpsSamples.remove(0);
                        decodeFpsSamples.remove(0);

                        float total = 0.0f;
                        for (Float f : outputFpsSamples) {
                            total += f;
                        }
                        float avgOutFps = total / outputFpsSamples.size();
                        total = 0.0f;
                        for (Float f : decodeFpsSamples) {
                            total += f;
                        }
                        float avgIntFps = total / decodeFpsSamples.size();
                        // Either average below 25 or getRate other than 2 records level 0;
                        // otherwise PhoneManager.defaultLevel is stored. With the averages 28.4
                        // and 27.8 above and getRate equal to 2, defaultLevel is stored.
                        if (avgOutFps < fpsLowThreshold ||
                                avgIntFps < fpsLowThreshold ||
                                player.getRate() != 2) {
                            PhoneManager.decodeLevel = 0;
                        } else {
                            PhoneManager.decodeLevel = PhoneManager.defaultLevel;
                        }
                        Logger.info(MainActivity.class.getSimpleName(), "statistics: test result:" + PhoneManager.decodeLevel
                                + " avgOutFps=" + avgOutFps + " avgIntFps=" + avgIntFps +
                                "mLib.getDecodeRType()" + player.getRate());
                        resetFpsTest();
                    }
                    //判断一下
                    if (!player.isPlaying()) {
                        // Once playback stops, mainHandler no longer receives player events.
                        EventHandler.getInstance().removeHandler(mainHandler);
                    }
                }
            }
        }
    }

    // 帧率不全为0且都是有限值时才有效
    private boolean isFpsValid(float fpsOutput, float fpsDecode) {
        // Rejects a reading where both rates are zero or either is infinite; the counter in
        // handleFpsStatistics decides when to give up.
        return (fpsDecode != 0.0f || fpsOutput != 0.0f)
                && !(Math.abs(fpsDecode) > Float.MAX_VALUE)
                && !(Math.abs(fpsOutput) > Float.MAX_VALUE);
    }

    private void resetFpsTest() {
        // Stops the player and drops all pending handler messages, then clears both sample lists
        // so a later test starts empty.
        stopH265Test();
        outputFpsSamples.clear();
        decodeFpsSamples.clear();
        // The media service is told that the decode test finished, on a background task.
        new NamedTask("") {
            @Override
            public void execute() {
                SdkCore.getInstance().phoneMgr.uploadPhoneAbility();
            }
        }.submit();
    }

    /**
     * Set by the first player event 259 or 260 so that only one sampling loop runs.
     */
    private boolean h265TestRunning;

    //这里是销毁
    public void stopH265Test() {
        // The prepare call on the player is placed in a BackgroundTask's doInBackground.
        if (player != null) {
            new BackgroundTask<Object, Integer>() {
                @Override
                protected void onPostExecute(Integer result) {
                }

                @Override
                protected Integer doInBackground(Object o) {
                    //停止播放
                    Logger.info(MainActivity.class.getSimpleName(), "stopTestSupportH265 mLib.stop start.");
                    player.prepare();
                    Logger.info(MainActivity.class.getSimpleName(), "stopTestSupportH265 mLib.stop end.");
                    return null;
                }
            };
        }
        // Removes pending statistics and all other queued messages, then clears the field, so the
        // handler's null check drops anything already dispatched.
        if (mainHandler != null) {
            EventHandler.getInstance().removeHandler(mainHandler);
            mainHandler.removeMessages(MESSAGE_FPS_STATISTICS);
            mainHandler.clearMessages();
            mainHandler = null;
        }
        // Resets the invalid-reading counter so a later test starts from zero.
        invalidFpsCount = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops the test; decodeLevel stays -1 if no verdict was reached, and
        // startSupportH265Test will run it again on the next create.
        stopH265Test();
    }
    //=========h265支持能力检测,end=======================================================
}
