/*
 * Application class that sets up the app in onCreate. The setup covers font scale, global config,
 * a main-thread Handler, the crash handler, analytics and the VM policy. Further setup runs later
 * through public init methods that other code calls: initUi, initDebugTools, initAnrCollector,
 * initPayAndServer and registerChildProcessReceiver. Crash callbacks and configuration changes
 * reach into the SdkCore singleton, and they touch its managers only once SdkCore reports ready.
 * In debug builds, a timer task and mainHandler pass the same FluencyChecker back and forth to
 * measure how long the main thread takes to run a posted task.
 */
package com.bririrex.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;

import cn.beecloud.BCPay;

import com.fennera.gazer.R;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.umeng.commonsdk.UMConfigure;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.ServerApiConfig;
import com.bririrex.app.sdk.sync.childprocess.ChildProcessException;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.UiMsgHandler;
import com.bririrex.app.ui.helper.DropBoxExporter;
import com.bririrex.app.ui.helper.TradeIdGenerator;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.startup.ActivityOpenTracker;
import com.bririrex.app.ui.startup.CrashHandler;

import java.util.TimerTask;

public class VApplication extends MultiDexApplication {
	// app全局上厂对象，以便获取Context对象
	private static VApplication instance;
	public static boolean enabled = false;

	/**
	 * Created in init, which runs from onCreate on the main thread, so posts to this handler run
	 * on the main thread. FluencyChecker relies on this to time it.
	 */
	public Handler mainHandler = null;
	private BroadcastReceiver childProcessReceiver;
	public boolean exiting = false;
	private CancelableTimer fluencyTimer;
	private RefWatcher refWatcher;
	public UiMsgHandler uiManager;
	public Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		init();
	}
	
	/**
	 * Font scale is reset before anything reads resources. mainHandler must exist before
	 * initDebugTools starts the fluency timer, because that timer posts to it.
	 */
	private void init() {
		fixFontScale();
		GlobalConfig.initialize(this);
		mainHandler = new Handler();
		// 初始化未捕捉异常处理器
		initCrashHandler();
		//友盟数据统计
		initUmeng();
		// On API 24 and later this installs an empty VM policy. initDebugTools later replaces it
		// with a stricter policy in debug builds.
		if(Build.VERSION.SDK_INT >= 24){
			//程序运行时去除一些处理，会导致运行时的错误
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		}
		Logger.d("VApplication", "init application.");
	}

	private void initUmeng() {
		boolean issupport = GlobalConfig.isLogCollectEnabled();

		Logger.d("VApplication", "initUmeng issupport = " + issupport);
			
		if(issupport) {
				UMConfigure.init(VApplication.getAppContext(), 1, "");
		}
		
	}

	/**
	 * 设置app字体大小不受手机字体大小影响
	 */
	private void fixFontScale(){
		Resources res = getResources();
		Configuration configuration = res.getConfiguration();
		// Any non-default scale causes the whole configuration, not only fontScale, to be replaced
		// with default values and applied to the app resources.
		if(configuration.fontScale != 1){//非默认值
			configuration = new Configuration(); 
			configuration.setToDefaults();//设置默认值
			res.updateConfiguration(configuration, res.getDisplayMetrics());
		}
	}

	public void initUi() {
		uiManager = new UiMsgHandler(VApplication.getAppContext());
	}
	
	public void initDebugTools() {
		if (GlobalConfig.debugBuild) {
			refWatcher = LeakCanary.install(VApplication.getInstance());
			startFluencyCheck();
			// penaltyDeath kills the process on the first leaked SQLite object, and penaltyLog
			// logs the leak before that.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
			.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
			registerActivityLifecycleCallbacks(new ActivityOpenTracker());
		}
	}
	
	/**
	 * Runs only for developer or debug builds. The DropBox export runs as a background NamedTask,
	 * so the caller is not blocked.
	 */
	public void initAnrCollector(){
		if ((GlobalConfig.developers || GlobalConfig.debugBuild)) {
			new NamedTask("collectAnrLog"){
				@Override
				public void execute() {
					DropBoxExporter dbHelper = new DropBoxExporter();
					dbHelper.exportDropBoxLogs(VApplication.this.getBaseContext());
				}
			}.submit();
		}
	}
	
	/**
	 * The order matters here: sandbox mode is switched off and the alternate-app flag is taken
	 * from ServerApiConfig before configureBeeCloud runs. WeChat pay is then set up with the app
	 * id from string resources.
	 */
	public void initPayAndServer() {
		TradeIdGenerator.setSandbox(false);
		Logger.i("VApplication", "initBeecloud() ServerApiPre.SERVER_4G_INNER_TEST:" + ServerApiConfig.apiOverridden);
		TradeIdGenerator.setAlternateApp(ServerApiConfig.apiOverridden);
		TradeIdGenerator.configureBeeCloud();
		BCPay.initWechatPay(VApplication.this, getString(R.string.vyou_wechat_app_id));
	}

	/**
	 * The crash callback can fire before SdkCore has finished starting. For this reason the crash
	 * counter is bumped only when dataMgr exists, and the phone update runs only when isReady is
	 * true. onExit drops the SdkCore singleton and then ends the process with status 0.
	 */
	public void initCrashHandler(){
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.install(this, new CrashHandler.CrashCallback() {
			@Override
			public void onCrash(String details) {
				Logger.d("VApplication", details);
				if (SdkCore.getInstance().dataMgr != null)
					SdkCore.getInstance().dataMgr.incrementCrashNum();
				//记录程序crash时的logcat信息
				LogcatUtils.dumpLogcat(Logger.logPath);
				// The policy update needs dataMgr and phoneMgr, which exist only after initAll has
				// finished.
				if (SdkCore.getInstance().isReady())
					SdkCore.getInstance().phoneMgr.update(true);
			}

			@Override
			public void onExit() {
				exiting = false;
				SdkCore.getInstance().reset();
				System.exit(0);
			}
		}));
	}

    public static VApplication getInstance() {
        return instance;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (SdkCore.getInstance().isReady() && SdkCore.getInstance().dataMgr != null) {
			Logger.d("VApplication", "app onConfigurationChanged, update app locale.");
			SdkCore.getInstance().dataMgr.syncSystemLocale();
		}
	}

    //整个程序获取上下文，使用它注意内存泄漏问题
    public static Context getAppContext() {
        return instance;
    }

	/**
	 * Scans the running processes for this pid and returns its name, or null when no entry
	 * matches.
	 */
	public String getCurrentProcessName() {
		int pid = android.os.Process.myPid();
		String processName = null;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == pid) {
				processName = processInfo.processName;
				return processName;
			}
		}
		return processName;
	}
	public void watchLeak(Object object) {
		if (refWatcher != null && object != null) {
			refWatcher.watch(object);
		}
	}
	
	public String getAppPackage(){
		return getPackageName();
	}

	/**
	 * The main process is the one whose name equals the package name. A null process name gives
	 * false.
	 */
	public boolean isMainProcess(){
		return getAppPackage().equals(getCurrentProcessName());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Registers at most once, and only in the main process. Child processes broadcast the
	 * exception action with a serialized ChildProcessException, which is logged and, in developer
	 * or debug builds, also shown as a toast.
	 */
	public void registerChildProcessReceiver(){
		if (childProcessReceiver == null && isMainProcess()) {
			childProcessReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					switch (intent.getAction()) {
						case "BELTETIX_ACTION_NAME_CHILD_PROCESS_EXCEPTION":
                            ChildProcessException exception = (ChildProcessException) intent.getSerializableExtra("extra_serializable");
                            Logger.e("VApplication", exception.buildReport());
							if (GlobalConfig.developers || GlobalConfig.debugBuild) {
								ToastUtil.showLong(getString(R.string.app_name) + " 子进程:" + exception.processName + " 挂掉了,请开发人员定位。 ");
							}
							break;
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("BELTETIX_ACTION_NAME_CHILD_PROCESS_EXCEPTION");
			VApplication.getAppContext().registerReceiver(childProcessReceiver, filter);
		}
	}
	
	/**
	 * Measures main-thread latency by passing itself between two threads. On a thread named
	 * threadName, with checking true, run sets checking to false, records lastTickTime and posts
	 * itself to mainHandler. Later runs on that thread call checkBusy every tickIntervalMs until
	 * the main thread runs the posted task. On any other thread run just sets checking back to
	 * true, which ends the loop and starts the next round. A connected debugger stops the
	 * measurement.
	 */
	class FluencyChecker extends TimerTask{
		int busyThresholdMs = 200;
		int tickIntervalMs = 30;
		int reportThresholdMs = 500;
		
		long lastTickTime = System.currentTimeMillis();
		long lastReportTime;
		long busyMillis;
		/**
		 * Volatile because the posted run on the main thread writes it while the checker thread
		 * reads it in its loop.
		 */
		volatile boolean checking = true;
		/**
		 * The thread that constructs the checker; its stack is dumped in reports.
		 */
		Thread targetThread;
		String threadName;
		
		FluencyChecker(String name){
			threadName = name;
			targetThread = Thread.currentThread();
		}
		
		/**
		 * Example: a task is posted at 0 ms and is still pending at 210 ms. busyMillis is then
		 * 210, which passes the 200 ms threshold, and since lastReportTime is 0 it is logged with
		 * a thread dump. The next report needs at least 500 ms since the previous one. At 720 ms,
		 * busyMillis is 720, which is 500 or more, so a toast is shown in addition to the log.
		 */
		void checkBusy(){
			busyMillis = System.currentTimeMillis() - lastTickTime;
			if(busyMillis >= busyThresholdMs){
				if(lastReportTime == 0 || System.currentTimeMillis() - lastReportTime >= reportThresholdMs){
					lastReportTime = System.currentTimeMillis();
					if(busyMillis < reportThresholdMs)
						Logger.e("VApplication", "Main_Thread too busy(ms): " + busyMillis + "\n" + LogcatUtils.threadDump(targetThread));
					else{
						Logger.e("VApplication", "Main_Thread too busy(ms): " + busyMillis + "\n" + LogcatUtils.threadDump(targetThread));
						ToastUtil.showLong("Main_Thread too busy(ms): " + busyMillis);
					}
				}
			}
		}
		
		@Override
		public void run() {
			if(Thread.currentThread().getName().equals(threadName)){
				while (!checking) {
					if(Debug.isDebuggerConnected()){
						return;
					}
					checkBusy();
					TimeUtils.sleep(tickIntervalMs);
				}
				if(!Debug.isDebuggerConnected()){
					checking = false;
					lastReportTime = 0;
					lastTickTime = System.currentTimeMillis();
					mainHandler.post(this);
				}
			}else{
				checking = true;
			}
		}
	}
	
	/**
	 * Creates the timer only once. The checker first runs after 30 ms and then every 30 ms.
	 */
	private void startFluencyCheck(){
		if (fluencyTimer == null) {
			fluencyTimer = new CancelableTimer("VApplication_Fluency_Checker");
			fluencyTimer.schedule(new FluencyChecker("VApplication_Fluency_Checker"), 30,30);
		}
	}
}
