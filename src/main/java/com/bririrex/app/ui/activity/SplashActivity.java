/*
 * Shows the launch screen while the app's SDKs and services start, and can also show a cached ad.
 * When everything is ready it routes to push content, an intro screen or the main screen. onCreate
 * starts the permission flow. Once write-storage access is not denied, onPermissionsGranted starts
 * a background thread that runs initAppState and then finishInit. waitForInit queues three
 * main-thread InitTask steps and a NamedTask that polls until initAppState has finished, every
 * InitTask is done and any shown ad has run out; it then posts onInitFinished, which calls
 * launchNextScreen. jumpDone and the static isSplashRunning allow one jump and one running splash.
 */
package com.bririrex.app.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mapapi.SDKInitializer;
import com.fennera.gazer.R;
import com.fennera.gazer.getui.VPushIntentService;
import com.mob.MobSDK;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.map.coord.MapBootstrap;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.resmgr.resource.ResourceManager;
import com.bririrex.app.sdk.bz.update.util.VersionUtils;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.activity.car.MainActivity4Car;
import com.bririrex.app.ui.helper.AppInitializer;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.service.DatabaseService;
import com.bririrex.app.ui.service.ProcessLiveBroadcaster;
import com.bririrex.app.ui.video.VideoOperateMgr;
import com.bririrex.app.ui.widget.CircleProgressView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.youzan.sdk.YouzanSDK;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 启动界面，兼广告显示功能
 */
public class SplashActivity extends AbsDftActivity {

    /**
     * True when the intent carries start flag 1, or when a data Uri's id parses above zero. It is
     * set in initBundleData and read by launchNextScreen and by the ad tap.
     */
    private boolean startFromPush = false;
    /**
     * Push payload handed on with the jump. For a data Uri it is replaced by a new message whose
     * link is built from the id.
     */
    private VPushMsg pushMsg;

    /**
     * Starts true, and the init thread spins on it every 40 ms. onPermissionsGranted clears it
     * only after waitForInit has configured the thread pool and ServerUrls, so initAppState never
     * starts before them. Once false, it also keeps waitForInit from running again.
     */
    private volatile boolean needsInit = true;
    /**
     * Application main-thread handler; every InitTask step, the skip button and onInitFinished are
     * posted through it from other threads.
     */
    private Handler mainHandler = VApplication.getInstance().mainHandler;
    private Uri launchUri;
    private long startTime;
    /**
     * Ad display time in seconds: 3 by default, or the ad's showTime plus 2 when a cached ad is
     * shown. It sets both the countdown length and the ring's tick period.
     */
    private long adDuration = 3;
    /**
     * Set by AdCountdownTask when its count reaches zero, or by the phone-binding message. While
     * an ad is shown, waitInitDone cannot finish before this is true.
     */
    private volatile boolean adTimeUp = false;
    /**
     * True once a cached ad is on screen; only then do adTimeUp and adClicked hold back the end of
     * the wait.
     */
    private volatile boolean hasAd = false;
    /**
     * Set by a tap on the ad, by ProgressTask when the ring reaches 100, or on the hand-over to
     * phone verification; while an ad is shown,
     * waitInitDone does not finish until this is true.
     */
    private volatile boolean adClicked = false;
    private long splashDuration = 3;
    private boolean waitFlag = false;
    private boolean extraFlag = false;
    private List<InitTask> initTasks;
    private View rootView;
    private ImageView splashPic;
    private ImageView logoView;
    private ImageView adImageView;
    private RelativeLayout adLayout;
    private RelativeLayout skipLayout;
    private CircleProgressView progressView;
    private ProgressTask progressTask;
    private float progressScale = 0f;
    private int progressValue = 0;
    private CancelableTimer progressTimer;
    private CancelableTimer adTimer;
    private AdCountdownTask adTask;
    private CancelableTimer initTimer;
    private boolean skipShown = false;
    private BroadcastReceiver permissionReceiver;
    /**
     * Result of the latest check of all InitTasks in waitInitDone. A tap on the ad opens its link
     * only while this is true.
     */
    private boolean initOk = false;
    /**
     * Cleared only for a duplicate instance that finishes in onCreate; onPermissionsGranted starts
     * the wait only while it is true.
     */
    private boolean canJump = true;
    /**
     * Set once this screen has started its next activity. launchNextScreen and onInitFinished
     * check it so that only one jump happens.
     */
    private boolean jumpDone = false;
    /**
     * Account service captured in initAppState; used to register msgListener and to unregister it
     * in onDestroy.
     */
    private com.bririrex.app.sdk.bz.usermgr.service.AccountService userManager;
    /**
     * Reacts to message 655620, which only initAppState registers. The listener returns false in
     * every case, including the one it handles.
     */
    private final MsgListener msgListener = new MsgListener() {
        @Override
        public boolean onMessage(int what, Object arg1) {
            switch (what) {
            case 655620: // SVR_USER_FORCE_BIND_PHONE
                Logger.info("SplashActivity", "msgArrival SVR_USER_FORCE_BIND_PHONE");
                // Does nothing overseas, or before initAppState has captured the account service.
                if (userManager == null || GlobalConfig.overseas) {
                    return false;
                }
                User user = userManager.init();
                if (user != null) {
                    String phone = user.getTemporaryContact();
                    // A user with no temporary contact is sent to phone verification. Both timers
                    // are stopped and adTimeUp and adClicked are forced true so the waiting task
                    // can end. The splash finishing then makes onInitFinished skip navigation.
                    if (StringUtils.isEmpty(phone)) {
                        Logger.info("SplashActivity", "verifyPhone");
                        showBindPhoneScreen();
                        cancelAdTimer();
                        cancelProgressTimer();
                        adTimeUp = true;
                        adClicked = true;
                    }
                }
                break;

            default:
                break;
            }
            return false;
        }
    };

    /**
     * Static guard shared by all instances: set in onCreate and cleared in onDestroy. A second
     * SplashActivity created while one is alive finishes at once.
     */
    private static boolean isSplashRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSplashRunning) {
            canJump = false;
            finish();
            return;
        }
        isSplashRunning = true;

        VApplication.getInstance().currentActivity = this;
        // SdkCore gets the application context before initServices and checkLongScreen;
        // checkLongScreen reads display metrics through it.
        SdkCore.getInstance().context = VApplication.getAppContext();
        startTime = System.currentTimeMillis();
        SdkCore.getInstance().initServices();
        checkLongScreen();
        setContentView(R.layout.splash_activity_layout);

        rootView = findViewById(R.id.root);
        splashPic = (ImageView) findViewById(R.id.iv_splash_pic);
        logoView = (ImageView) findViewById(R.id.iv_logo);
        adImageView = (ImageView) findViewById(R.id.iv_ad);
        adLayout = (RelativeLayout) findViewById(R.id.ad_ll);
        skipLayout = (RelativeLayout) findViewById(R.id.tv_step_skip);
        progressView = (CircleProgressView) findViewById(R.id.ad_step_pro);

        // Assigned before the permission flow starts, because launchNextScreen uses it to switch
        // launcher components.
        resourceManager = SdkCore.getInstance().resourceMgr;
        resourceManager.promoteNewResource();
        startPermissionFlow();
        Logger.info("SplashActivity", "APP 启动耗时---onCreate ：" + (System.currentTimeMillis() - startTime));
    }

    private void startPermissionFlow() {
        requestAppPermissions();
    }

    private void showCachedAd() {
        // Runs only when the ad manager reports a ready ad. Example: showTime 3 gives adDuration
        // 5, so the countdown and, later, the ring each last about 5 s.
        if (SdkCore.getInstance().adManager.isAdReady()) {
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
            Bitmap bitmap = SdkCore.getInstance().adManager.getBitmap();
            adImageView.setImageBitmap(bitmap);
            adLayout.setVisibility(View.VISIBLE);
            adDuration = SdkCore.getInstance().adManager.ad.showTime + 2;
            setAdClickListeners();
            startAdTimer();
            // hasAd is read by the polling task on another thread; once true, the end of the wait
            // also depends on the ad's countdown and ring.
            hasAd = true;
        }
    }

    private void setAdClickListeners() {
        // Skip calls launchNextScreen directly, without waiting for the timers. The skip area is
        // only made visible after waitInitDone has seen every InitTask done.
        skipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchNextScreen();
            }
        });
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap releases the adClicked gate. The link opens only after init succeeded
                // and when the ad has a non-empty link; otherwise navigation still waits for the
                // countdown.
                adClicked = true;
                Logger.debug("SplashActivity", "adImageIv.setOnClickListener isInitOk:" + initOk);
                if (initOk && !StringUtils.isEmpty(SdkCore.getInstance().adManager.ad.adLink)) {
                    // jumpDone is set before starting the web screen so that onInitFinished,
                    // posted later by the wait, does not start a second one.
                    jumpDone = true;
                    Intent intent = new Intent(SplashActivity.this, WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("web_url", SdkCore.getInstance().adManager.ad.adLink);
                    intent.putExtra("title", "");
                    intent.putExtra("is_from_splashactivity_ad", true);
                    intent.putExtra("is_need_query_ad", true);
                    // A push or Uri launch passes its flag, message and Uri to the web screen,
                    // because this path bypasses launchNextScreen's push handling.
                    if (startFromPush) {
                        intent.putExtra("extra_start_from_flag", 1);
                        intent.putExtra("extra_push_msg", (Parcelable) pushMsg);
                        intent.setData(launchUri);
                    }
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void startInitThread() {
        new Thread() {
            @Override
            public void run() {
                // Blocks until onPermissionsGranted clears needsInit after waitForInit has set up
                // the pool and server keys.
                while (needsInit) {
                    TimeUtils.sleep(40L);
                }

                Logger.info("SplashActivity", "APP 启动耗时---initInner start  ："
                        + (System.currentTimeMillis() - startTime));
                // initAppState sets VApplication.exiting at its end, which is what waitInitDone
                // polls. finishInit runs after that, so it may still be running when navigation
                // begins.
                initAppState();
                Logger.info("SplashActivity", "APP 启动耗时---initInner end  ："
                        + (System.currentTimeMillis() - startTime));
                finishInit();
            }
        }.start();
    }

    private void showSkipButton() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The polling loop may call this many times; skipShown makes sure the ring timer
                // starts only once.
                if (!skipShown) {
                    skipShown = true;
                    skipLayout.setVisibility(View.VISIBLE);
                    progressView.setMaxProgress(100);
                    startProgressTimer();
                }
            }
        });
    }

    private void startProgressTimer() {
        cancelProgressTimer();
        progressTimer = new CancelableTimer("step_pro_time");
        // Example: adDuration 5 gives interval 5000 and a 50 ms period, so 100 ticks fill the ring
        // in about 5 s. A zero duration falls back to 1000 ms, which is a 10 ms period.
        long interval = adDuration * 1000;
        if (interval == 0) {
            interval = 1000;
        }
        // With a scale of 1, the value shown on the ring equals progressValue, from 0 to 100.
        progressScale = 1;
        progressTask = new ProgressTask(this);
        progressTimer.schedule(progressTask, 0, interval / 100);
    }

    /**
     * Does nothing when no timer exists. Nulling the field makes the next start create a fresh
     * timer.
     */
    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

    private void startAdTimer() {
        cancelAdTimer();
        adTimer = new CancelableTimer("ad_show_time");
        adTask = new AdCountdownTask(this, adDuration);
        // Fires at once and then every second; AdCountdownTask shows how adDuration turns into
        // elapsed seconds.
        adTimer.schedule(adTask, 0, 1000);
    }

    private void cancelAdTimer() {
        if (adTimer != null) {
            adTimer.cancel();
            adTimer.purge();
            adTimer = null;
        }
    }

    /**
     * Same pattern as the other cancel helpers; onDestroy calls it whatever state the timers are
     * in.
     */
    private void cancelInitTimer() {
        if (initTimer != null) {
            initTimer.cancel();
            initTimer.purge();
            initTimer = null;
        }
    }

    /**
     * Runs on the main thread through waitForInit's post. Each builder posts its own runnable, so
     * the steps run afterwards in list order: base, bundle data, third-party SDKs. waitInitDone
     * does nothing until this list exists.
     */
    private void createInitTasks() {
        initTasks = new ArrayList<>();
        initTasks.add(initBaseTask());
        initTasks.add(initBundleData());
        initTasks.add(initThirdSdkTask());
    }

    private InitTask initBundleData() {
        long cost = System.currentTimeMillis();
        Logger.info("SplashActivity", "initBundleData start = " + cost);

        final InitTask task = new InitTask();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Flag and message are first read from the launching intent's extras; a data
                    // Uri below overrides both.
                    startFromPush = getIntent().getIntExtra("extra_start_from_flag", 0) == 1;
                    pushMsg = getIntent().getParcelableExtra("extra_push_msg");
                    launchUri = getIntent().getData();
                    // Example: ?id=42 gives resId 42, a link ending in 42 and startFromPush true.
                    // A missing or non-numeric id leaves resId 0 and startFromPush false, but
                    // pushMsg is still replaced.
                    if (launchUri != null) {
                        String id = launchUri.getQueryParameter("id");
                        long resId = 0;
                        if (!StringUtils.isEmpty(id) && StringUtils.isNumeric(id)) {
                            resId = Long.parseLong(id);
                        }
                        String realUrl = "http://app.dashcam.example/d/res/" + resId + "";
                        startFromPush = resId > 0;
                        pushMsg = new VPushMsg();
                        pushMsg.msgLink = realUrl;
                        Logger.info("SplashActivity", "detail webLink : " + realUrl);
                    }
                } catch (Exception e) {
                } finally {
                    // The finally block marks the step done even when reading the intent throws,
                    // so bad launch data cannot keep the wait from ending.
                    task.done = true;
                    Logger.info("SplashActivity", "initBundleData cost = " + (System.currentTimeMillis() - cost));
                }
            }
        });
        return task;
    }

    private void configureSdkKeys() {
        // Copies keys and server prefixes from string resources into ServerUrls. waitForInit calls
        // this before needsInit is cleared, so initAppState on the init thread starts after it.
        ServerUrls.setCloudKeys(
                getString(R.string.vyou_baidu_map_key),
                getString(R.string.vyou_baidu_trans_app_id),
                getString(R.string.vyou_baidu_trans_secret));

        ServerUrls.setCloudRegion(
                getString(R.string.vyou_amazon_s3_cognito_pool_id),
                getString(R.string.vyou_amazon_s3_upload_pre_path),
                getString(R.string.vyou_amazon_s3_bucket_names),
                getString(R.string.vyou_amazon_s3_region));

        ServerUrls.setClientId(getString(R.string.vyou_qq_cloud_app_id));
        ServerUrls.setVideoUrls(
                getString(R.string.vyou_qiniu_cloud_down_pre_video),
                getString(R.string.vyou_qiniu_cloud_down_pre_other));
        ServerUrls.setUpdateUrls(
                getString(R.string.vyou_server_update_pre_release),
                getString(R.string.vyou_server_update_pre_beta));
        // Each abroad flag is true only when its resource reads exactly "true".
        ServerUrls.setAppUrls(
                getString(R.string.vyou_server_api_pre_release_http),
                getString(R.string.vyou_server_api_pre_release_https),
                getString(R.string.vyou_server_api_share_release_https),
                getString(R.string.vyou_server_api_shopping_release_http),
                "true".equals(getString(R.string.vyou_server_api_pre_release_abroad)),
                getString(R.string.vyou_server_api_pre_beta_http),
                getString(R.string.vyou_server_api_pre_beta_https),
                "true".equals(getString(R.string.vyou_server_api_pre_beta_abroad)));
    }

    private InitTask initBaseTask() {
        long cost = System.currentTimeMillis();
        Logger.info("SplashActivity", "initBase start : " + cost);
        final InitTask task = new InitTask();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                VApplication.getInstance().initPayAndServer();
                DatabaseService.initDatabase(SplashActivity.this);
                ToastUtil.showEmpty();
                // In developer builds, a duplicate message ID returns before done is set.
                // waitInitDone then never completes, and the app stays on the splash while the
                // clash is shown in a toast.
                if(GlobalConfig.developers && !checkMsgIdUniqueness()) {
                    return;
                }

                task.done = true;
                Logger.info("SplashActivity", "initBase cost : " + (System.currentTimeMillis() - cost));
            }
        });
        return task;
    }

    private InitTask initThirdSdkTask() {
        long cost = System.currentTimeMillis();
        Logger.info("SplashActivity", "initThirdSDK start = " + cost);
        final InitTask task = new InitTask();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Baidu and Mob start only on supported devices; Youzan and the debug tools do not
                // depend on that check.
                if (DeviceUtils.isDeviceSupported()) {
                    long costBaiduMap = System.currentTimeMillis();
                    initBaiduSdk();
                    Logger.info("SplashActivity", "initBaiduSDK cost = " + (System.currentTimeMillis() - costBaiduMap));
                    long costShare = System.currentTimeMillis();
                    initMobSdk();
                    Logger.info("SplashActivity", "initShareSDK cost = " + (System.currentTimeMillis() - costShare));
                }

                if (GlobalConfig.isYouzanEnabled()) {
                    Logger.info("SplashActivity", "YouzanSDK.init...");
                    YouzanSDK.init(VApplication.getInstance(), getString(R.string.vyou_youzan_sdk_ua));
                }
                VApplication.getInstance().initDebugTools();

                task.done = true;
                Logger.info("SplashActivity", "initThirdSDK cost = " + (System.currentTimeMillis() - cost));
            }
        });
        return task;
    }

    private void initBaiduSdk() {
        // 地图初始化
        try {
            SDKInitializer.initialize(VApplication.getAppContext());
            // 该举动只为测试
            if (GlobalConfig.developers) {
                // Developer builds only: logs key-check failures reported by broadcast. onDestroy
                // unregisters the receiver when it exists.
                permissionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        Logger.error("SplashActivity", "action: " + action);
                        if (action.equals("permission check error")) {
                            Logger.error("SplashActivity",
                                    "key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置");
                        } else if (action.equals("network error")) {
                            Logger.error("SplashActivity", "key 验证网络出错!");
                        }
                    }
                };
                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction("permission check error");
                iFilter.addAction("network error");
                registerReceiver(permissionReceiver, iFilter);
            }
        } catch (Exception e) {
            Logger.debug("SplashActivity", e);
        }
    }

    private void initMobSdk() {
        long cost = System.currentTimeMillis();
        // Mob's own uncaught-exception handler and log are switched off before its init.
        com.mob.tools.log.MobUncaughtExceptionHandler.disable();
        com.mob.tools.log.MobUncaughtExceptionHandler.closeLog();
        // Read appkey & secret from application meta-data.
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // Key and secret come from manifest meta-data entries KEY and SKEY. A missing package
            // only logs a warning, and ShareUtils is initialised either way.
            String key = info.metaData.getString("KEY");
            String secret = info.metaData.getString("SKEY");
            MobSDK.init(VApplication.getAppContext(), key, secret);

        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("SplashActivity", "init sms sdk failed.", e);
        }
        Logger.info("SplashActivity", "MobSDK.init cost = " + (System.currentTimeMillis() - cost));
        long costStartInit = System.currentTimeMillis();
        ShareUtils.getInstance().init(VApplication.getAppContext());
        Logger.info("SplashActivity", "ShareUtils.init cost = " + (System.currentTimeMillis() - costStartInit));
    }

    private void initPushService() {
        // The push SDK is skipped for the Custom_roadeyes variant and when push is disabled;
        // otherwise pushes are routed to VPushIntentService.
        if (GlobalConfig.variant != GlobalConfig.AppVariant.Custom_roadeyes
                && GlobalConfig.isMsgPushEnabled()) {
            SdkCore.getInstance().pushMgr.initSdk(getApplicationContext(),
                    VPushIntentService.class);
        }
    }

    private boolean checkMsgIdUniqueness() {
        boolean ret = true;
        try {
            // Every public field of GlobalMsgID is read as a static int. A repeated value sets the
            // result to false and shows its hex value, and scanning goes on so each duplicate is
            // reported. An exception, such as a field that is not a static int, ends the scan and
            // keeps the result so far.
            Field[] msgFields = GlobalMsgID.class.getFields();
            Set<Integer> sets = new HashSet<Integer>();
            for (Field field : msgFields) {
                if (!sets.add(field.getInt(null))) {
                    ret = false;
                    String hint ="GlobalMsgID." + field.getName()  +" = "+ Integer.toHexString(field.getInt(null)) + " 重复定义，请修改";
                    ToastUtil.showLong(hint);
                    Logger.error("SplashActivity", hint);
                }
            }
        } catch (Exception e) {
            Logger.debug("SplashActivity", e);
        }
        return ret;
    }

    /**
     * 初始化线程池
     */
    private void initThreadPool() {
        int cpuNum = PhoneManager.getCpuCount();
        // Core size is three per CPU, clamped to 12..20. Example: 8 CPUs gives 24, clamped to 20;
        // 2 CPUs gives 6, raised to 12.
        int corePoolSize = 3*cpuNum;
        if (corePoolSize < 12) {
            corePoolSize = 12;
        } else if (corePoolSize > 20){
            corePoolSize = 20;
        }
        int maximumPoolSize = 45;
        // Queue size is the CPU count divided by 3 and rounded, clamped to 1..4. Example: 8 CPUs
        // gives round(2.67) = 3; 2 CPUs gives round(0.67) = 1.
        int waitQueueSize = Math.round((float)cpuNum / (float)3);
        if (waitQueueSize < 1) {
            waitQueueSize = 1;
        } else if (waitQueueSize > 4) {
            waitQueueSize = 4;
        }
        ThreadPoolManager.configure(corePoolSize, maximumPoolSize, waitQueueSize);
        Logger.info(ThreadPoolManager.getInstance().getExecutor());
        if (GlobalConfig.developers) {
            Logger.error("SplashActivity", "cpuNum:" + cpuNum + " corePoolSize:" + corePoolSize + " " +
                    "maximumPoolSize:" + maximumPoolSize + " waitQueueSize:" + waitQueueSize);
            // Developer builds check that the executor actually took the requested core and
            // maximum sizes.
            if (ThreadPoolManager.getInstance().getExecutor().getCorePoolSize() != corePoolSize ||
                    ThreadPoolManager.getInstance().getExecutor().getMaximumPoolSize() != maximumPoolSize) {
                ToastUtil.showLong("VThreadPool init failed.");
            }
        }
    }

    private void waitForInit() {
        // Pool and keys are set up synchronously on the calling thread, then the task list is
        // built on the main thread. The polling task runs on the pool.
        initThreadPool();
        configureSdkKeys();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                createInitTasks();

            }
        });
        new NamedTask("splash_initInner") {
            @Override
            public void execute() {
                Logger.info("SplashActivity", "APP 启动耗时---waitInitOk start："
                        + (System.currentTimeMillis() - startTime));
                waitInitDone();
                Logger.info("SplashActivity", "APP 启动耗时---waitInitOk end："
                        + (System.currentTimeMillis() - startTime));
            }

            @Override
            protected void onFinish() {
                // onFinish runs off the main thread, so navigation is posted back to the main
                // handler.
                super.onFinish();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onInitFinished();
                    }
                });
            }

            private void waitInitDone() {
                boolean suc = false;
                do {
                    // Waits for two things: the main thread having built initTasks, and
                    // initAppState having set VApplication.exiting.
                    if (initTasks != null && VApplication.getInstance().exiting) {
                        suc = true;
                        for (int i = 0; i < initTasks.size(); i++) {
                            // The first unfinished step triggers a 40 ms sleep and a fresh pass
                            // over the list.
                            if (!initTasks.get(i).done) {
                                suc = false;
                                TimeUtils.sleep(40L);
                                break;
                            }
                        }
                        initOk = suc;
                        // With an ad, the skip area and ring appear once init has succeeded and
                        // the skip area is still hidden. The ring then runs for adDuration
                        // seconds.
                        if (suc && hasAd && skipLayout.getVisibility() == View.GONE) {
                            showSkipButton();
                        }
                        // With an ad, the wait also needs the countdown over and adClicked set, by
                        // a tap, a full ring or the phone-binding message.
                        if (hasAd && !adTimeUp) {
                            suc = false;
                        }
                        if (hasAd && !adClicked) {
                            suc = false;
                        }
                    } else {
                        suc = false;
                        TimeUtils.sleep(40L);
                    }
                } while (!suc);
            }

            protected void onInitFinished() {
                // Navigation is skipped once the splash is finishing or has jumped; jumpDone
                // inside launchNextScreen also prevents a second jump.
                if (isFinishing() || jumpDone) {
                    return;
                }
                launchNextScreen();
            }
        }.submit();
    }

    private void launchNextScreen() {
        Logger.info("SplashActivity", "splash onresume init done...isCallFinish:" + jumpDone);
        String lastVer = (String) PreferenceHelper.getValue("app_last_version_tagstring", "v1.0.0.1");
        if (!jumpDone) {
            // On Vivo Android 5.x, the launcher components are reset before any jump; on other
            // systems they are enabled by version, but only on the main-home path.
            if (isVivo5System()) {
                resourceManager.resetComponentNames(getPackageManager(), "com.bririrex.app.ui.activity.SplashActivity",
                        "com.bririrex.app.ui.activity.SplashDefaultActivity",
                        "com.bririrex.app.ui.activity.SplashUpdateIconActivity");
            }
            // A push or Uri launch hands the message to VPushIntentService and finishes without
            // showing the intro or main screen.
            if (startFromPush) {
                VPushIntentService.handlePush(this, pushMsg, true, true);
                finish();
                jumpDone = true;
            } else {
                User user = SdkCore.getInstance().userMgr.init();
                // The login intro is checked before the version guide: it shows when the variant
                // requires it and there is no user or the user logged out manually.
                if (GlobalConfig.requiresLoginIntro() && (user == null || user.isManualLogout)) {
                    Intent intent = new Intent(this, IntroActivity.class);
                    intent.putExtra("form_splash", 1);
                    startActivity(intent);
                    finish();
                    jumpDone = true;
                } else if (VersionUtils.isLowerVersion(lastVer, SdkCore.getInstance().versionTag)
                        && LocaleFeatures.isNewGuideAvailable(null)) {
                    PreferenceHelper.putValue("app_last_version_tagstring", SdkCore.getInstance().versionTag);
                    Intent intent = new Intent(this, IntroActivity.class);
                    intent.putExtra("form_splash", 1);
                    intent.putExtra("is_need_query_ad", true);
                    startActivity(intent);
                    finish();
                    jumpDone = true;
                } else {
                    if (!isVivo5System()) {
                        resourceManager.enableComponentsByVersion(getPackageManager(),
                                "com.bririrex.app.ui.activity.SplashDefaultActivity",
                                "com.bririrex.app.ui.activity.SplashUpdateIconActivity");
                    }
                    jumpIntoMainHome();
                }
            }

            // Background sync starts after whichever screen was launched, as long as this call did
            // the jump and SyncConfig is enabled.
            if (SyncConfig.enabled) {
                ProcessLiveBroadcaster.startLiveBroadcast();
                // 启动后台同步服务
                startService(new Intent(SplashActivity.this, BgProcessService.class));
            }
        }
    }

    private ResourceManager resourceManager;
    private boolean isVivo5System() {
        Logger.info("SplashActivity", "isVIVO5System android.os.Build.BRAND = " + android.os.Build.BRAND
                + ", android.os.Build.VERSION.SDK_INT = " + android.os.Build.VERSION.SDK_INT);
        // API levels 21 and 22 are Android 5.0 and 5.1.
        if ("vivo".equalsIgnoreCase(android.os.Build.BRAND)
                && android.os.Build.VERSION.SDK_INT >= 21
                && android.os.Build.VERSION.SDK_INT <= 22) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void jumpIntoMainHome() {
        // Car builds open MainActivity4Car; all others open MainActivity.
        Intent i = new Intent(this, GlobalConfig.isBeltetixCar() ? MainActivity4Car.class : MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("is_need_query_ad", true);
        // Sets the force-not-fullscreen flag on the splash window just before the main screen
        // starts.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        startActivity(i);
        finish();
        jumpDone = true;
        Logger.info("SplashActivity", "APP 启动耗时---jumpIntoMainHome ："
                + (System.currentTimeMillis() - startTime));
    }

    private synchronized void initAppState() {
        // 获取版本号
        String versionTag = getResources().getString(R.string.app_ver);
        try {
            versionTag = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The handler is set before initAll; showBindPhoneScreen later posts through it.
        SdkCore.getInstance().handler = VApplication.getInstance().mainHandler;
        SdkCore.getInstance().versionTag = versionTag;

        SdkCore.getInstance().initAll();
        SdkCore.getInstance().phoneMgr.setDataStore(SdkCore.getInstance().dataMgr.config);
        VideoOperateMgr.initCdnServerInfo();
        // 初始化缓存管理
        CacheManager.init();
        // This flag is the signal that waitInitDone polls, so every step above has finished before
        // the wait can pass.
        VApplication.getInstance().exiting = true;

        userManager = SdkCore.getInstance().userMgr;
        // The force-bind listener is registered only outside overseas builds and only when an
        // account service exists.
        if (userManager != null && !GlobalConfig.overseas) {
            Logger.info("SplashActivity", "Register SVR_USER_FORCE_BIND_PHONE");
            userManager.register(655620, msgListener);
        }
    }

    /**
     * Runs on the init thread after initAppState. waitInitDone does not wait for it.
     */
    private void finishInit() {
        VApplication.getInstance().registerChildProcessReceiver();
        VApplication.getInstance().initUi();
        VApplication.getInstance().initAnrCollector();
        AppInitializer.init(this);
        MapBootstrap.initMapSdk(SdkCore.getInstance().context);
        // 初始化日志
        SdkCore.getInstance().initLog();

        // Push starts only on supported devices; initPushService applies its own variant and
        // switch checks too.
        if (DeviceUtils.isDeviceSupported()) {
            initPushService();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info("SplashActivity", "onDestroy");
        // The receiver exists only in developer builds where Baidu init got past initialize.
        if(permissionReceiver != null) {
            unregisterReceiver(permissionReceiver);
        }
        cancelAdTimer();
        cancelProgressTimer();
        cancelInitTimer();
        if (userManager != null) {
            userManager.unregisterAll(msgListener);
        }
        super.onDestroy();
        // Cleared after super.onDestroy so that a later launch can show the splash again.
        isSplashRunning = false;
    }

    /**
     * 广告显示倒计时任务<br>
     */
    private static class AdCountdownTask extends com.bririrex.app.ui.task.WeakTimerTask<SplashActivity> {
        /**
         * Seconds left; it counts down from adDuration once per tick.
         */
        private long remainingSeconds;

        public AdCountdownTask(SplashActivity activity, long duration) {
            super(activity);
            remainingSeconds = duration;
        }

        @Override
        protected void onRunWithHost(SplashActivity activity) {
            // Example: duration 5 is decremented on the ticks at 0 to 4 s, reaching 0. The tick at
            // 5 s stops the timer and sets adTimeUp.
            if (remainingSeconds > 0) {
                remainingSeconds--;
            } else {
                // 倒计时结束后执行操作
                activity.cancelAdTimer();
                activity.adTimeUp = true;
            }
        }
    }

    private static class ProgressTask extends com.bririrex.app.ui.task.WeakTimerTask<SplashActivity> {
        public ProgressTask(SplashActivity activity) {
            super(activity);
        }

        @Override
        protected void onRunWithHost(SplashActivity activity) {
            // Each tick adds 1 up to 100 and updates the ring from the timer thread. The tick
            // after 100 releases adClicked and stops the timer.
            if (activity.progressValue < 100) {
                activity.progressValue++;
                activity.progressView.setProgressNotInUiThread((int) (activity.progressValue * activity.progressScale));
            } else {
                activity.adClicked = true;
                activity.cancelProgressTimer();
            }
        }
    }

    /**
     * Completion flag for one posted init step. It is set on the main thread, never reset, and
     * polled by waitInitDone.
     */
    static class InitTask {
        boolean done;
    }

    /**
     * 屏蔽返回键
     */
    @Override
    public void onBackPressed() {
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
        return 0;
    }

    @Override
    public int getCloseExitAnim() {
        return R.anim.window_donot_move;
    }

    private void showBindPhoneScreen() {
        // Posted through SdkCore's handler, which is the app main handler assigned in
        // initAppState. VerfyPhoneActivity.isShowing stops a second launch. The splash finishes
        // after starting verification.
        SdkCore.getInstance().handler.post(new NamedTask("") {
            @Override
            public void execute() {
                Logger.info("SplashActivity", "isShowing  " + VerfyPhoneActivity.isShowing);
                if (VerfyPhoneActivity.isShowing == true) {
                    return;
                }
                VerfyPhoneActivity.isShowing = true;
                Intent intent = new Intent(SplashActivity.this, VerfyPhoneActivity.class);
                intent.putExtra("extra_number", "");
                intent.putExtra("extra_area_code", "");
                intent.putExtra("extra_bind_phone_type", 2);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    private void checkLongScreen() {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(SdkCore.getInstance().context);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        // Swaps width and height in landscape so the ratio is always long side over short side.
        if (widthPixels > heightPixels) {
            widthPixels = metrics.heightPixels;
            heightPixels = metrics.widthPixels;
        }
        float scale = (float) heightPixels / (float) widthPixels;
        float baseScale = 1.8888888f;
        // Example: 1080x2160 gives 2.0 and enables PhoneManager; 1080x1920 gives about 1.78 and
        // leaves it unchanged.
        if (scale >= baseScale) {
            PhoneManager.enabled = true;
        }

    }

    /**
     * Runtime permissions checked on API 23 and later; any of them not yet granted is requested.
     */
    private String[] permissionsNeeded = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Only these permissions block startup when denied; a location denial lets startup continue.
     */
    private String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Cleared when write-storage access is denied and reset to true by the dialog's confirm
     * button.
     */
    private boolean permissionsGranted = true;
    public void requestAppPermissions() {
        final int requestCode = 1;
        // 6.0以下不需要
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            List<String> permissionsToRequest = new ArrayList<>();
            for (String permission : permissionsNeeded) {
                int res = checkSelfPermission(permission);
                if (res != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                }
            }

            if (!permissionsToRequest.isEmpty()) {
                // Request code 1 must match the check in onRequestPermissionsResult.
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
            } else {
                onPermissionsGranted();
            }
        } else {
            onPermissionsGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 存储权限被拒绝时提示用户，否则继续启动
        if (requestCode == 1 && permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                updatePermissionState(permissions[i], grantResults[i]);
            }
            if (!permissionsGranted) {
                String text = getString(R.string.request_permissions_result_tip);
                showPermissionDialog(text);
            } else {
                onPermissionsGranted();
            }
        } else {
            String text = getString(R.string.request_permissions_result_tip);
            showPermissionDialog(text);
        }
    }

    private void updatePermissionState(String permission, int grantResult) {
        // Once false, it stays false for the rest of the result loop.
        if (!permissionsGranted) return;
        for (String p : storagePermissions) {
            if (p.equals(permission)) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                }
                break;
            }
        }
    }

    private void onPermissionsGranted() {
        // Every call shows the cached ad and starts an init thread. Only the first call, while
        // needsInit is true, starts the wait and releases those threads.
        showCachedAd();
        startInitThread();

        if (canJump && needsInit) {
            Logger.info("SplashActivity", "APP 启动耗时---onResume ："
                    + (System.currentTimeMillis() - startTime));
            // 等待初始化结束
            waitForInit();

            needsInit = false;
        }
    }

    private void showPermissionDialog(String msg) {
        // The dialog cannot be cancelled by back or an outside tap. Confirm resets the flag and
        // asks for the permissions again.
        final TwoButtonDialog informDialog = DialogFactory.createInfoDialog(this, msg);
        informDialog.cancelable = false;
        informDialog.setConfirmText(getString(R.string.request_permissions_result_too));
        informDialog.setCancelText(getString(R.string.sim_first_acitvate_user_know));
        informDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                informDialog.dismiss();
                permissionsGranted = true;
                requestAppPermissions();
            }
        });
        informDialog.show();
    }
}
