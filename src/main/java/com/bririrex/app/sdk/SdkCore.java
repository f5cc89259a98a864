/*
 * Holds a lazily created singleton that owns the app's service managers and brings them up in
 * phases. The context must be assigned before initServices or initAll runs. initAll constructs the
 * services and then runs phase 1 (onStart) for all of them in parallel tasks. It waits until phase
 * 1 is done, then does the same for phase 2 (onStop). After that it clears initializing and
 * launches phase 3 (onRelease) without waiting. isReady becomes true once phase 2 has finished and
 * a context is set, so other code checks it before touching dataMgr or phoneMgr.
 */
package com.bririrex.app.sdk;

import android.content.Context;
import android.os.Handler;

import com.bririrex.app.sdk.bz.alarm.manager.AlarmManager;
import com.bririrex.app.sdk.bz.ap.service.ApService;
import com.bririrex.app.sdk.bz.res.ImageManager;
import com.bririrex.app.sdk.bz.bootscreen.service.AppBootScreenService;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.cloud.CloudManager;
import com.bririrex.app.sdk.bz.d.manager.VConfigManager;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.ddsport.sportfile.WatermarkManager;
import com.bririrex.app.sdk.bz.feedback.service.FeedbackService;
import com.bririrex.app.sdk.bz.flow.FlowControlService;
import com.bririrex.app.sdk.bz.goodsmgr.order.GoodsOrderManager;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.live.msg.event.LiveVideoService;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.bz.repairmgr.service.RepairService;
import com.bririrex.app.sdk.bz.report.traffic.TrafficManager;
import com.bririrex.app.sdk.bz.resmgr.resource.ResourceManager;
import com.bririrex.app.sdk.bz.statistic.service.FunctionCountService;
import com.bririrex.app.sdk.bz.statistic.service.StatisticService;
import com.bririrex.app.sdk.bz.track.service.LocationModule;
import com.bririrex.app.sdk.bz.track.service.TrackService;
import com.bririrex.app.sdk.bz.trackRank.manager.TrackRankManager;
import com.bririrex.app.sdk.update.UpdateManager;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.settings.SingleFileManager;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;

public class SdkCore {
	/**
	 * Becomes true when an instance is constructed; the only write shown sets it to true.
	 */
	private static volatile boolean initialized = false;
	private static volatile SdkCore instance;
	public Context context;
	public  Handler handler;
	public VConfigManager dataMgr;
	public AccountService accountMgr;
	public AlarmManager alarmMgr;
	public ApService apService;
	public ImageManager imageMgr = new ImageManager();
	public PhoneManager phoneMgr;
	public UpdateManager updateMgr;
	public DeviceManager deviceMgr;
    public MediaCacheManager mediaCacheManager;
    public LiveVideoService liveMgr;
    public AccountService userMgr;
	public LocationModule locationMgr;
	public TrackService trackService;
	public MotionTrackManager motionTrackManager;
	public VPushService pushMgr;
	public FeedbackService feedbackService;
	public FunctionCountService functionCountService;
	public StatisticService statisticMgr;
	public VideoOperateService videoOperateService;
	public TrafficManager trafficMgr;
    public CloudManager uploadMgr;
	public FlowControlService flowControl;
	public TrackRankManager trackRankManager;
	public GoodsOrderManager goodsOrderManager; /*商品与订单*/
    public WatermarkManager ddsportMgr;
    public VodService vodService;
    public AppBootScreenService adManager;
    public RepairService repairMgr;  /*维修*/
    public ResourceManager resourceMgr;
    /**
     * Stays true from construction until phase 2 of initAll has finished for every service.
     */
    private volatile boolean initializing = true;
    
    public String versionTag = "";
    
	public SdkCore() {
		initialized = true;
		initializing = true;
	}
	
	/**
	 * Double-checked locking on the class creates one instance. After reset, the next call creates
	 * a fresh instance whose context and managers are unset, so isReady is false until setup runs
	 * again.
	 */
	public static SdkCore getInstance() {
		if (instance == null || !initialized) {
			synchronized (SdkCore.class) {
				if (instance == null) {
					instance = new SdkCore();
				}
			}
		}
		return instance;
	}
	
	public void reset() {
		instance = null;
	}
	
	public void initServices() {
		adManager = new AppBootScreenService(context);
		resourceMgr = new ResourceManager(context);
	}
	
	/**
	 * Clears single-file settings with the flag false, then prunes old logs under Logger.logPath,
	 * passing 5.
	 */
	public void initLog() {
		SingleFileManager.clean(false);
		LogcatUtils.cleanOldLogs(Logger.logPath, 5);
	}
	
	/**
	 * Blocks the calling thread until phases 1 and 2 have completed for all services. A service
	 * constructed here is visible in its public field before its phases have run.
	 */
	public void initAll() {
		final ArrayList<AbsService> services = new ArrayList<AbsService>();
		ArrayList<InitStep> steps = new ArrayList<InitStep>();
		long curTime = System.currentTimeMillis();
		
		services.add(alarmMgr = new AlarmManager(context));
		services.add(apService = new ApService(context));
		services.add(dataMgr = new VConfigManager(context));
		services.add(phoneMgr = new PhoneManager(context));
		services.add(updateMgr = new UpdateManager(context));
		services.add(deviceMgr = new DeviceManager(context));
		services.add(liveMgr = new LiveVideoService(context));
		services.add(mediaCacheManager = new MediaCacheManager(context));
		services.add(userMgr = new AccountService(context));
		services.add(locationMgr = new LocationModule(context));
		services.add(trackService = new TrackService(context));
		services.add(motionTrackManager = MotionTrackManager.getInstance(context));
		services.add(pushMgr = new VPushService(context));
        services.add(feedbackService = new FeedbackService(context));
        services.add(videoOperateService = new VideoOperateService(context));
        services.add(trafficMgr = new TrafficManager(context));
        services.add(uploadMgr = new CloudManager(context));
        services.add(vodService = new VodService(context));
        services.add(functionCountService = new FunctionCountService(context));
        services.add(statisticMgr = new StatisticService(context));
		services.add(flowControl = FlowControlService.getInstance(context));
		services.add(trackRankManager = new TrackRankManager(context));
		services.add(goodsOrderManager = new GoodsOrderManager(context));
        services.add(ddsportMgr = new WatermarkManager(context));
		services.add(repairMgr = new RepairService(context));
		// accountMgr and userMgr refer to the same AccountService object.
		accountMgr = userMgr;
		
		//创建完成
		Logger.d("firstInit", "******* step 1 --- new ******* " + (System.currentTimeMillis() - curTime));
		curTime = System.currentTimeMillis();
		
		for (AbsService s : services)
			steps.add(runStepAsync(new InitStep(1), s));
		//等待所有service完成onStart调用
		waitForSteps(steps);
		
		steps.clear();
		Logger.d("firstInit", "******* step 2 --- preInit ******* " + (System.currentTimeMillis() - curTime));
		curTime = System.currentTimeMillis();
		
		for (AbsService s : services)
			steps.add(runStepAsync(new InitStep(2), s));
		//等待所有service完成onStop调用
		waitForSteps(steps);
		
		// Cleared before phase 3 is submitted, so isReady can be true while onRelease calls are
		// still running.
		initializing = false;// 初始化完成
		Logger.d("firstInit", "******* step 3 --- init ******* " + (System.currentTimeMillis() - curTime));
		new NamedTask("doInitOnThread_start_init_data") {
			@Override
			public void execute() {
				for (AbsService s : services)
					runStepAsync(new InitStep(3), s);
			}
		}.submit();
	}
	
	// 轮询直到所有步骤都已完成
	private void waitForSteps(ArrayList<InitStep> steps) {
		boolean hasTaskNotFinish = true;
		while(hasTaskNotFinish){
			hasTaskNotFinish = false;
			for (InitStep s : steps) {
				if (!s.done) {
					hasTaskNotFinish = true;
					TimeUtils.sleep(10);
					break;
				}
			}
		}
	}
	
	/**
	 * Submits a task that calls the lifecycle method for step.step on the service. Any other step
	 * number calls nothing but is still marked done. The same InitStep is returned, so the caller
	 * can poll its done flag.
	 */
	private InitStep runStepAsync(final InitStep step, final AbsService service) {
		NamedTask task = new NamedTask("doInitOnThread_" + step.step + "_" + service.serviceName) {
			@Override
			public void execute() {
				switch (step.step) {
				case 1:
					service.onStart();
					break;
				case 2:
					service.onStop();
					break;
				case 3:
					service.onRelease();
					break;
				}
			}
			
			@Override
			protected void onFinish() {
				super.onFinish();
				// Marks every step done, including one that throws.
				step.done = true;
			}
		};
		task.submit();
		return step;
	}
	
	/**
	 * done is volatile because worker tasks set it while the waiting thread reads it.
	 */
	static class InitStep {
		int step;
		volatile boolean done;
		InitStep(int step) {
			super();
			this.step = step;
		}
		
	}

	/**
	 * Requires a constructed instance, an assigned context and completion of phase 2.
	 */
	public boolean isReady() {
		return initialized && this.context != null && !initializing;
	}
	
}
