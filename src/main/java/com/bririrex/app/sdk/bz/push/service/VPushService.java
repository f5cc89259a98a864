/*
 * Stores arriving push messages through PushMsgDao, keeps an in-memory list of them, and
 * dispatches events chosen by msgType. It also binds the device to a push alias through the igexin
 * PushManager. The constructor records the newest instance for getInstance, and onStart must run
 * before the message methods, since it creates msgList, msgStore and userManager and loads the
 * persisted bind state. Messages that arrive earlier go to a static offline list through
 * saveOfflineMsg. onStop collects type 4 entries from it, then replays them all through
 * onPushMsgArrive without sound and clears the list.
 */
package com.bririrex.app.sdk.bz.push.service;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.push.dao.InteractMsgDao;
import com.bririrex.app.sdk.bz.push.dao.PushMsgDao;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 位置：VPushService
 */
public class VPushService extends AbsService {

	/**
	 * Null until onStart creates it.
	 */
	public PushMsgDao msgStore; // 消息存储
	private InteractMsgDao interactMsgDao;

	/**
	 * Shared list that getMessages rebuilds and onPushMsgArrive prepends to; null before onStart.
	 */
	private List<VPushMsg> msgList;
	/**
	 * Holds the most recently constructed service; getInstance returns null before any
	 * construction.
	 */
	private static VPushService instance;
	private User currentUser;
	private AccountService userManager;
	private String pushId = "";
	/**
	 * These three values are restored from preferences in onStart and written back only by the
	 * bind and unbind methods.
	 */
	private boolean isBind = false;// 用于跟踪绑定状态
	private boolean isBindVy = false;// 用于跟踪账号别名绑定状态
	private String bindAlias="";
	/**
	 * Static so that messages can be kept before any instance exists; add(0, ...) keeps the newest
	 * first.
	 */
	private static List<VPushMsg> offlineMsgs = new ArrayList<>();
	public VPushService(Context context) {
	    super(context);
	    instance = this;
	}

	@Override
	public void onStart() {
        msgList = new ArrayList<>();
        // PreferenceHelper returns Object, so each value is cast to the type of its default.
        isBind = (Boolean) PreferenceHelper.getValue(
                "app_push_is_bind_tagboolean", false);
        isBindVy = (Boolean) PreferenceHelper.getValue(
                "app_push_is_bind_vy_tagboolean", false);
        bindAlias = (String) PreferenceHelper.getValue(
                "app_push_bind_alias_tagstring", "defualt");
        pushId = (String) PreferenceHelper.getValue(
    			"app_push_id_tagstring", "");
        userManager = SdkCore.getInstance().userMgr;
        msgStore = new PushMsgDao(context);
        interactMsgDao = new InteractMsgDao(context);
	}

	@Override
	public void onStop() {
		// Type 4 messages must be collected before the replay clears the offline list.
		handOfflineCamAlarmMsg();
		replayOfflineMsgs();
	}

	@Override
	public void onRelease() {

	}
	
	private List<VPushMsg> camAlarmMsgs;
	/**
	 * Adds to camAlarmMsgs without clearing it, so entries from earlier calls remain; the list
	 * stays null until a type 4 offline message exists.
	 */
	private void handOfflineCamAlarmMsg() {
		Logger.debug("VPushService", "handOfflineCamAlarmMsg():offlineMsgList:"+offlineMsgs.toString());
		for (VPushMsg pushMsg : offlineMsgs) {
			if (pushMsg.msgType == 4) {
				if (camAlarmMsgs==null) {
					camAlarmMsgs = new ArrayList<VPushMsg>();
				}
				camAlarmMsgs.add(pushMsg);
			}
		}
		
	}
	public List<VPushMsg> getCamAlarmMsgs() {
		return camAlarmMsgs;
	}
	public List<VPushMsg> getPendingMsgs() {
		// Returns a copy, so callers can change it without touching the stored list; null when
		// nothing was collected.
		return camAlarmMsgs == null ? null : new ArrayList<VPushMsg>(camAlarmMsgs);
	}
	public static VPushService getInstance() {

		return instance;
	}

	/**
	 * 获得所有消息
	 */
	public List<VPushMsg> getMessages() {
		// 可能涉及到异步处理，所以需要同步
		synchronized (msgList) {
			// Cleared and refilled on every call; callers receive this shared list, not a copy, so
			// later arrivals show up in it.
			msgList.clear();
			// 先添加公共消息
			msgList.addAll(msgStore.queryDefaultUserMsgs());

			// 再添加用户私有消息
			currentUser = userManager.init();
			// Private messages are added only for a current user who has not logged out manually.
			if (currentUser != null && !currentUser.isManualLogout) {
				List<VPushMsg> priMsgs = msgStore
						.queryByLoginName(currentUser.loginName);
				msgList.addAll(priMsgs);
			}
			// Sorted newest first through VPushMsg.compareTo.
			Collections.sort(msgList);
		}
		return msgList;
	}

	/**
	 * 获得新消息数
	 * 
	 * @return 新消息数
	 */
	public int getNewMsgCount() {
		int newMsgCount = 0;
		// Counts over the list as last built by getMessages plus later arrivals, without reloading
		// from the store.
		for (VPushMsg msg : msgList) {
			if (msg != null && msg.msgIsNew) {
				newMsgCount++;
			}
		}

		return newMsgCount;
	}

	/**
	 * 获取消息个数
	 */
	public int getMessageCount() {
		// Reloads the list from the store before counting.
		return getMessages().size();
	}

	/*
	 * 通知到达事件
	 */
	public void onPushMsgArrive(VPushMsg pushMsg,boolean sound) {
		if (pushMsg == null) {
			return;
		}

		Logger.verbose("VPushService", "onPushMsgArrive");
		// 将接收到的消息加入到消息仓库
		currentUser = userManager.init();
		// Target user is replaced only for a logged-in user who has not logged out manually;
		// otherwise the parsed value stays.
		if (currentUser != null && !currentUser.isManualLogout) {
			pushMsg.setTargetUser(userManager.init());
		}
		// Type 5 is saved and dispatched as 917508, type 15 only saved, type 14 only dispatched as
		// 917509, and type 18 saved and dispatched as 17825815. None of these enters msgList.
		if(pushMsg.msgType == 5)
		{
			msgStore.savePush(pushMsg);
			dispatch(917508, pushMsg);
			return;
		}
		else if(pushMsg.msgType == 15)
		{
			msgStore.savePush(pushMsg);
			return;
		}else if(pushMsg.msgType == 14)
		{
			dispatch(917509, pushMsg);
			return;
		}else if(pushMsg.msgType == 18)
		{
		    msgStore.savePush(pushMsg);
            dispatch(17825815, pushMsg);
            return;
		}
		
		msgStore.savePush(pushMsg);
		msgList.add(0, pushMsg);
		
		dispatch(917505, pushMsg);
		User user = SdkCore.getInstance().userMgr.init();
		// This if has no braces and guards only the log line below.
		if(user != null)
		Logger.debug("VPushService", "user != null user.isLogon:"+user.isLogon);
		// The sound event goes only to logged-on users for types 4, 6, 7 and 8 when sound is true,
		// so replayed messages never trigger it.
		if(user != null && user.isLogon&&
				(pushMsg.msgType == 4||pushMsg.msgType == 6||pushMsg.msgType == 8||pushMsg.msgType == 7)&&sound)
		dispatch(917507, pushMsg);
	}
	
	public static void saveOfflineMsg(VPushMsg pushMsg) {
		if (pushMsg == null) {
			return;
		}

		Logger.verbose("VPushService", "saveOfflineMsg");
		offlineMsgs.add(0, pushMsg);
	}

	/**
	 * 删除消息
	 * 
	 * @param pushMsg
	 *            目标消息
	 * @return 删除操作的执行结果
	 */
	public int deleteMsg(VPushMsg pushMsg) {
		// Returns -1 for null input or when the store reports no deleted rows, otherwise 0;
		// msgList is not touched.
		if (pushMsg == null || msgStore.deletePush(pushMsg) <= 0) {
			return -1;
		}

		return 0;
	}

	/**
	 * 更新消息阅读状态
	 * 
	 * @param pushMsg
	 *            目标消息
	 * @return 更新操作的执行结果
	 */
	public int updateMsg(VPushMsg pushMsg) {
		// Same result scheme as deleteMsg: -1 for null or no updated rows, otherwise 0.
		if (pushMsg == null || msgStore.updatePush(pushMsg) <= 0) {
			return -1;
		}

		return 0;
	}

	/**
	 * 重新获取挂起的消息
	 */
	private void replayOfflineMsgs() {
		for (VPushMsg offlineMsg : offlineMsgs) {
			// Sound is false, so replayed messages are stored and dispatched but never trigger the
			// sound event.
			this.onPushMsgArrive(offlineMsg,false);
		}
		offlineMsgs.clear();
	}

	/**
	 * 当前用户的pushId
	 */
	public String getPushId() 
	{
		// Falls back from the cached value to preferences, then to the PushManager client id, or
		// the string "null" when push is disabled. That fallback is not persisted, so an empty
		// result is retried on the next call.
		if(StringUtils.isEmpty(this.pushId))
			this.pushId=(String) PreferenceHelper.getValue("app_push_id_tagstring", "");
		if(StringUtils.isEmpty(this.pushId))
		{
			this.pushId = GlobalConfig.isMsgPushEnabled() ? PushManager.getInstance().getClientid(context) : "null";
		}
		Logger.verbose("VPushService", "cPushId="+this.pushId);
		return this.pushId;
	}
	public void setPushId(String newPushId)
	{
		Logger.info("VPushService", "setPushId="+newPushId);
		this.pushId = newPushId;
		// Persisted so that a later onStart or getPushId can restore it.
		PreferenceHelper.putValue("app_push_id_tagstring", this.pushId);
	}

	/**
	 * 当前用户绑定推送别名
	 * 
	 * @param context
	 */
	public boolean bindPushAlias(Context context) {
	    // If userManager is null, currentUser keeps whatever value an earlier call left.
	    if(userManager != null)
		currentUser = userManager.init();
		String bindName = "defualt";
		if (currentUser != null && currentUser.loginName != null) {
			if(!currentUser.isManualLogout) {
			    bindName = currentUser.loginName;
			    //修改 push bindName
			    bindName = bindName.replace("-", "_");
			    bindName = bindName.replace("+", "");
			    //用户登录时如已绑定则不再重新绑定
			    //判断登录或自动登录时判断是否有绑定以及账号是否与已绑定的一致
			    if(this.isBind && this.isBindVy && bindName.equals(this.bindAlias)) return isBind;
			    this.isBind = GlobalConfig.isMsgPushEnabled() ? PushManager.getInstance().bindAlias(context, bindName) : false;
			    this.isBindVy = true;
			    Logger.info("VPushService", "bindName=" + bindName + ",isBind=" + this.isBind);
			}else if(this.isBind && this.isBindVy){
			    // unbindPushAlias returns !isBind, so this returns the bind state left after the
			    // unbind attempt.
			    return !unbindPushAlias(context);
			}
		} else if(!this.isBind){
		    //未登录时使用随机数绑定(登录后需重新绑定),否则将使用上一次登录用户的账号绑定,影响消息推送
		    bindName = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
		    this.isBind = GlobalConfig.isMsgPushEnabled() ? PushManager.getInstance().bindAlias(context, bindName) : false;
		    this.isBindVy = false;
		    Logger.info("VPushService", "bindName=" + bindName + ",isBind=" + this.isBind);
		}
		// State is persisted only on a successful bind; a failed bind leaves the stored values as
		// they were.
		if(this.isBind) {
		    PreferenceHelper.putValue("app_push_is_bind_tagboolean",this.isBind);
		    PreferenceHelper.putValue("app_push_is_bind_vy_tagboolean",this.isBindVy);
		    PreferenceHelper.putValue("app_push_bind_alias_tagstring",bindName);
		    this.bindAlias = bindName;
		}
		return this.isBind;

	}

	/**
	 * 当前用户解除绑定推送别名
	 * 
	 * @param context
	 */
	public boolean unbindPushAlias(Context context) {
		currentUser = userManager.init();
		// Acts only after a manual logout while bound; in every other case it just reports the
		// current state.
		if (currentUser != null && currentUser.isManualLogout&&this.isBind) {
			String unBindName = currentUser.loginName.replace("-", "_").replace("+", "");
			// isBind becomes false only when push is enabled and the unbind succeeds; with push
			// disabled it stays true and the method returns false.
			this.isBind = !GlobalConfig.isMsgPushEnabled() || !PushManager.getInstance().unBindAlias(context, unBindName, true);
			Logger.info("VPushService", "unbindName=" + unBindName + ",isBind=" + this.isBind);
			if (!this.isBind) {
			    this.isBindVy = false;
			    this.bindAlias = "defualt";
			    PreferenceHelper.putValue("app_push_is_bind_tagboolean",this.isBind);
			    PreferenceHelper.putValue("app_push_is_bind_vy_tagboolean",this.isBindVy);
			    PreferenceHelper.putValue("app_push_bind_alias_tagstring",this.bindAlias);
			}
		}
		return !this.isBind;

	}
	

	

	/**
	 * 初始化推送sdk并注册推送处理服务
	 * 
	 * @param igexinpushService 推送处理类
	 */
	public <T extends GTIntentService> void initSdk(Context context,Class<T> igexinpushService) 
	{
		Logger.verbose("VPushService", "GetuiSdkDemo initializing sdk..." );
		// When push is disabled this does nothing, and the bind methods then treat every bind as
		// failed.
		if(GlobalConfig.isMsgPushEnabled()) {
		    PushManager.getInstance().initialize(context,null);
		    //这个Service内部处理透明消息
	        PushManager.getInstance().registerPushIntentService(context, igexinpushService);
		}
	}
	
}
