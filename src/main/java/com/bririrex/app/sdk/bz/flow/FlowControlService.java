/*
 * Tracks mobile data used since a baseline and tells callers when usage passes a further step of
 * configurable size (200 MB unless config.info sets another). onStart must run first because it
 * creates the listener list; onStop reads the step from config.info and records the current mobile
 * byte total as the baseline. init and needRemindForFile decide whether to warn, using two stored
 * preference flags and the step level. Adding a listener starts a 3-second timer that calls the
 * listeners while the level is above lastRemindLevel; removing the last listener, or the level
 * flag being off, stops the timer and clears every listener.
 */
package com.bririrex.app.sdk.bz.flow;

import android.content.Context;
import android.net.TrafficStats;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 流量控制接口
 * 
 */
public class FlowControlService extends AbsService {
	private static String logTag = "FlowControlService";
	private static FlowControlService instance;
	private CancelableTimer flowMeterTimer;
	private long startFlow;
	/**
	 * Highest step level already reported. It starts at 0, so the first remind needs usage above
	 * one full step, and only isLevelRemind(true) raises it.
	 */
	private long lastRemindLevel;
	private boolean timerStarted;
	private boolean levelSet;
	/**
	 * Bytes per level: 200*1024*1024 = 209715200.
	 */
	private long levelStep = 200*1024*1024;//0.2G
	/**
	 * Timer delay and period, in milliseconds.
	 */
	private long timerPeriod = 3000;
	private List<FlowListener> listeners;
	
	public interface FlowListener{
		/**
		 * 流量回调
		 * @param usedFlow 使用的流量
		 */
		void onUsedFlow(long usedFlow);
	}
	
	private FlowControlService(Context context) {
		super(context);
	}

	public static FlowControlService getInstance(Context context){
		synchronized (FlowControlService.class) {
			if(instance == null){
				instance = new FlowControlService(context);
			}
			return instance;
		}
	}
	
	@Override
	public void onStart() {
		// A new list replaces the old one on every start. Copy-on-write lets the timer thread
		// iterate while listeners are added or removed.
		listeners = new CopyOnWriteArrayList<FlowListener>();
	}
	
	@Override
	public void onStop() {
		loadLevelConfig();
		// Baseline for getUsedFlow. Until this runs, startFlow is 0 and used flow equals the whole
		// TrafficStats total since boot.
		startFlow = getTotalMobileFlow();
	}

	@Override
	public void onRelease() {
	}
	
	private void loadLevelConfig(){
		FileInputStream fis = null;
		String mbLevel = null;
		try {
			//加载配置信息
			String configFile = StoreManager.rootDir + "config.info";
			File file = new File(configFile);
			// With no file, levelStep keeps its current value.
			if(!file.exists() || !file.isFile()){
				return;
			}
			fis = new FileInputStream(file);
			Properties pro = new Properties();
			pro.load(fis);
			mbLevel = pro.getProperty("flow_remind_level");
		} catch (Exception e) {
			Logger.error("GlobalConfig.initLocalConfigFile", e);
		}finally{
			IoUtils.closeQuietly(fis);
		}
		
		if (!StringUtils.isEmpty(mbLevel) && StringUtils.isNumeric(mbLevel)) {
			// The property is in megabytes: "500" becomes 500*1024*1024 = 524288000 bytes per
			// step.
			setLevel(Long.parseLong(mbLevel)*1024*1024);
		}
	}
	
	/**
	 * 如果播放此文件，是否需要提醒
	 * @param url	远程url
	 * @return
	 */
	public boolean needRemindForFile(String url){
		if(StringUtils.isEmpty(url) || !StringUtils.isUrl(url)){
			return false;
		}
		// A file named by the URL's MD5 in the video cache means playback needs no mobile data, so
		// there is no remind.
		File file = new File(StoreManager.videoCacheDir + StringUtils.md5(url));
		if(file.exists()){
			return false;
		}
		boolean remindFlow = false;
		// Reminds only a logged-in user with the activation dialog off, and only while the
		// first-time flag is still set or usage has reached a new level. isLevelRemind(false)
		// checks the level without recording it.
		if(SdkCore.getInstance().userMgr.isLogon() 
				&& !com.bririrex.app.sdk.GlobalConfig.activationDialogEnabled){
			if(this.isFirstRemind()){
				remindFlow = true;
			}else if(this.isLevelRemind(false)){
				remindFlow = true;
			}
		}
		return remindFlow;
	}
	
	/**
	 * 是否需要进行后续提醒
	 * @return
	 */
	public boolean init(){
		boolean needInit = false;
		// Same rule as needRemindForFile, without the URL and cache checks.
		if(SdkCore.getInstance().userMgr.isLogon() 
				&& !com.bririrex.app.sdk.GlobalConfig.activationDialogEnabled){
			if(this.isFirstRemind()){
				needInit = true;
			}else if(this.isLevelRemind(false)){
				needInit = true;
			}
		}
		return needInit;
	}

	/**
	 * 是否是第一次提醒
	 * @return
	 */
	public boolean isFirstRemind() {
		// The preference defaults to true, so every install counts as first until
		// setFirstRemind(false) stores otherwise.
		return (Boolean) PreferenceHelper.getValue("app_is_flow_control_first_tagboolean", true);
	}
	
	/**
	 * 设置第一次是否已提醒
	 * @param isRemind
	 */
	public void setFirstRemind(boolean isRemind){
		Logger.info(logTag, " setFirstRemind isRemind =" + isRemind);
		PreferenceHelper.putValue("app_is_flow_control_first_tagboolean", isRemind);
	}

	/**
	 * 是否已达阀值提醒
	 * @param isTimerTrig 为true时记录当前等级为上次提醒等级
	 * @return
	 */
	public boolean isLevelRemind(boolean isTimerTrig) {
		// A stored false turns level reminders off entirely, and it also makes the timer stop
		// itself on its next tick.
		boolean isLevelRemind = (Boolean) PreferenceHelper.getValue("app_is_flow_control_level_tagboolean", true);
		if(!isLevelRemind) return false;
		long usedFlow = getUsedFlow();
		long fl = calcLevel(usedFlow);
		Logger.info(logTag, "isLevelRemind lastRemindLevel=" + lastRemindLevel + "fl=" + fl);
		// The test is strictly greater, so a level that has been recorded never reminds again.
		// With isTimerTrig false nothing is recorded, and the same level keeps answering true.
		if(fl>lastRemindLevel){
			if(isTimerTrig){
				lastRemindLevel = fl;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 设置达阀值是否已提醒
	 * @param isRemind
	 */
	public void setLevelRemind(boolean isRemind){
		Logger.info(logTag, " setLevelRemind isRemind =" + isRemind);
		PreferenceHelper.putValue("app_is_flow_control_level_tagboolean", isRemind);
	}
	
	private long getTotalMobileFlow(){
		long flow = TrafficStats.getMobileTxBytes()+TrafficStats.getMobileRxBytes();
		Logger.info(logTag, "getTotalMobileFlow=" + flow);
		return flow;
	}
	
	/**
	 * 当前使用了多少移动流量,单位B
	 * @return
	 */
	public long getUsedFlow(){
		long flow = getTotalMobileFlow();
		// Negative when the counter is below the baseline; calcLevel maps that to -1.
		long ret = flow - startFlow;
		Logger.info(logTag, "usedFlow=" + ret);
		return ret;
	}

	/**
	 * 计算所在的等级
	 * @param usedFlow 流量,单位B
	 * @return 从0开始，如果流量不大于0时返回-1
	 */
	private long calcLevel(long usedFlow){
		long level = 0;
		if(usedFlow>0){
			// Counts the whole steps strictly exceeded. With a 200 MB step, 450 MB leaves 250 and
			// then 50, so the level is 2. Exactly 200 MB gives 0, because 200-200 is not above 0,
			// and a used value of 0 or less gives -1.
			while((usedFlow-levelStep)>0){
				level++;
				usedFlow = usedFlow-levelStep;
			}
		}else{
			level = -1;
		}
		return level;
	}
	
	/**
	 * 启动定时器
	 */
	private void startFlowMeterTimer(){
		// Guarded by timerStarted, so repeated addListener calls keep a single timer.
		if(!timerStarted){
			flowMeterTimer = new CancelableTimer("FlowMeterTimer");
			flowMeterTimer.schedule(new TimerTask(){

				@Override
				public void run() {
					// The level flag is read on each tick, so setLevelRemind(false) tears down the
					// timer and all listeners within one period.
					boolean linitLevel = !(Boolean) PreferenceHelper.getValue("app_is_flow_control_level_tagboolean", true);
					if(linitLevel){
						stopFlowMeterTimer();
						return;
					}
					long usedFlow = getUsedFlow();
					long fl = calcLevel(usedFlow);
					Logger.info(logTag, "lastRemindLevel=" + lastRemindLevel + "fl=" + fl);
					// lastRemindLevel is not advanced here, so listeners receive the used byte
					// count on every tick while the level stays above it.
					if(fl>lastRemindLevel){
						if(listeners.size()>0){
							Iterator<FlowListener> iterator = listeners.iterator();
							while (iterator.hasNext()) {
								FlowListener flowListener = iterator.next();
								flowListener.onUsedFlow(usedFlow);
							}
						}
					}
				}
				
			}, timerPeriod, timerPeriod);
			timerStarted = true;
		}
	}
	
	/**
	 * 停止定时器
	 */
	private void stopFlowMeterTimer(){
		Logger.info(logTag, "stopFlowMeterTimer");
		if(flowMeterTimer!=null){
			flowMeterTimer.cancel();
		}
		flowMeterTimer = null;
		timerStarted = false;
		// Listeners have to be added again after a stop; the next addListener restarts the timer.
		listeners.clear(); //移除所有的监听
	}
	
	public void addListener(FlowListener listener){
		if(listener==null){
			return;
		}
		// Duplicates are ignored, but the timer still restarts if it had stopped while the
		// listener was already present.
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
		if(!timerStarted){
			startFlowMeterTimer();
		}
	}
	
	public void removeListener(FlowListener listener){
		if(listener==null){
			return;
		}
		listeners.remove(listener);
		// Removing the last listener stops the timer, and so does removing any listener while the
		// list is empty.
		if(listeners.size()<=0){
			stopFlowMeterTimer();
		}
	}
	
	/**
	 * 设置每个等级的流量单位
	 * @param level 单位B
	 */
	public void setLevel(long level){
		Logger.info(logTag, "setLevel=" + level);
		// Takes effect on the next calcLevel. lastRemindLevel is kept, so a new step size changes
		// which level counts as new.
		levelStep = level;
		levelSet = true;
	}

	/**
	 * 格式流量大小
	 * @param flow 流量（单位B）
	 * @return
	 */
	public static String formatFlow(long flow) {
		Logger.info(logTag, "flow=" + flow);
		String retFlow;
		// Each branch divides by 1024 once more. MB and GB keep one decimal by multiplying by 10
		// before the last division and then dividing by 10.0: 1572864 bytes gives 1536 KB, then
		// 15/10.0 = "1.5MB". 1536 bytes gives "1KB", because KB is truncated.
		long size = flow / 1024;
		if (size <= 0) {
			retFlow = flow + "B";
		} else {
			size = size / 1024;
			if (size <= 0) {
				retFlow = flow / 1024 + "KB";
			} else {
				size = size / 1024;
				if (size <= 0) {// M单位
					retFlow = (flow / 1024 * 10 / 1024) / 10.0 + "MB";
				} else {
					retFlow = (flow / 1024 / 1024 * 10 / 1024) / 10.0 + "GB";
				}
			}
		}
		return retFlow;
	}
}
