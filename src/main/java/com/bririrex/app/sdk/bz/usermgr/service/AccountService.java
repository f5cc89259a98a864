/*
 * Keeps the app's signed-in account and the session cookie that every account request sends, and
 * mirrors the current user into a local store. Logging in is a two-step handshake with the account
 * server. A successful login updates the stored user and then starts the other SDK services: cloud
 * video, push, feedback, tasks and tracking. Most other methods make one HTTP round trip with the
 * shared cookie, log the response, and turn a non-200 status into a ServerUtils.checkResult code,
 * -1 or null. onStart must run first, because it creates the lock, mapper, maps and stores that
 * the other methods use. onStop then loads the stored user, schedules device and client uploads
 * and an automatic login, and installs an HTTP filter that logs in again when a request fails
 * close to the session timeout.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import android.content.Context;

import com.bririrex.app.sdk.GlobalMsgID;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bririrex.app.sdk.GlobalConfig;
import com.beltetix.filecache.FileCache;
import com.beltetix.filecache.ImageLoaderHolder;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cloud.CloudManager;
import com.bririrex.app.sdk.bz.cloud.model.CdnModel;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.DeviceModuleState;
import com.bririrex.app.sdk.bz.feedback.service.FeedbackService;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.track.PaiyouqManager;
import com.bririrex.app.sdk.bz.policy.PolicyHolder;
import com.bririrex.app.sdk.bz.policy.model.PolicyInfo;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.bz.usermgr.ServerApiConfig;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.model.account.Attention;
import com.bririrex.app.sdk.bz.usermgr.model.account.BankCardInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.BindAccount;
import com.bririrex.app.sdk.bz.usermgr.model.account.Coupon;
import com.bririrex.app.sdk.bz.usermgr.model.account.Designation;
import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.Role;
import com.bririrex.app.sdk.bz.usermgr.model.account.SecrecyInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.db.AttentionNao;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserPointNao;
import com.bririrex.app.sdk.bz.usermgr.model.device.Product;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalClient;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalDevice;
import com.bririrex.app.sdk.bz.usermgr.model.grade.GradeInfo;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.callback.UrlFilterListener;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onStart registers this service as a MsgListener with the phone manager, so onMessage receives
 * internet-connected events from then on.
 */
public class AccountService extends AbsService implements MsgListener{
    /**
     * Shared by every instance because it is static; starts at 60 and is overwritten by
     * fetchStorySubmitPeriod after each login attempt that reaches the form post.
     */
    private static long storySubmitPeriod = 60L;// 提交周期
    private ObjectMapper jsonMapper;
    /**
     * Set by a successful login, registration or saveUserProfile, and by onStop from the local
     * store; logout, refreshPoints, getLockRemainTime and loadThirdAuthInfos dereference it
     * without a null check, so callers must have a user first.
     */
    private User currentUser;
    /**
     * Built once by getTerminalClient and reused; later calls refresh only its location and
     * useTime.
     */
    public TerminalClient terminalClient;
    /**
     * Filled by initAuthTypes from onStop; nothing here clears it, so each onStop call appends 1
     * and 2 again.
     */
    public  List<Integer> authTypes;
    /**
     * Device uuid to list of status texts; fetchDeviceInfos clears and refills this same map
     * instance, so a reference taken earlier sees the new contents.
     */
    public HashMap<String,List<String>> deviceInfos;
    private PhoneManager systemInfoProvider;
    /**
     * onStart assigns the same manager object to both cdnService and uploadMgr.
     */
    public CloudManager cdnService;
    /** the upload service (the cloud storage service) */
    public CloudManager uploadMgr;
    /**
     * Serialises loginInternal so that the user's login and the interceptor's re-login never run
     * their handshakes at the same time; it is created in onStart, so a login before onStart would
     * hit a null monitor.
     */
    private Object lock;
    /**
     * Set only when uploadDevices posts every device with a 200; scheduleAccountTasks then skips
     * the device upload step.
     */
    private boolean devicesSynced;
    /**
     * Set when syncDeviceStatus gets a 200; scheduleAccountTasks then skips the status upload
     * step.
     */
    private boolean productsSynced;
    public PaiyouqManager paiyouqService;
    public GradeService gradeService;
    /**
     * Becomes true when uploadClientInfo completes its whole chain with 0; the background task
     * created in loginInternal checks it before uploading again.
     */
    private boolean appRunningReported;
    public ClientStoryService clientStore;
    public TaskManager taskMgr; //积分任务
    /**
     * Milliseconds. Starts at three minutes and is replaced at login by the server's
     * session_timeout seconds times 1000; the interceptor allows a re-login once this minus 15
     * seconds has passed since the last refresh.
     */
    private static long sessionTimeout = 3 * 60 * 1000;//180000
    /**
     * Empty until a login succeeds, then "JSESSIONID=" plus the session id from the handshake;
     * every account request sends it as its Cookie header.
     */
    public String cookie = "";
    public UserDao userDao;
    public AttentionNao attentionDao;
    public UserPointNao userPointDao;
    /**
     * Guards the device status task in scheduleAccountTasks so a second network event cannot start
     * a parallel run; its onFinish clears it.
     */
    private boolean statusQueryRunning;
    /**
     * True while the auto-login task of scheduleAccountTasks runs; cleared in that task's
     * onFinish.
     */
    private boolean autoLogonRunning;
    /**
     * Set to true just before scheduleAccountTasks builds its client info task and back to false
     * in that task's postExecute.
     */
    private boolean cloudStartPending;
    private FeedbackService feedbackService;
    /**
     * True for the whole of loginUser; while it is set, scheduleAccountTasks returns at once and
     * onMessage does not queue a rescheduling.
     */
    private boolean  loggingIn;

    /**
     * Only builds the sub-services, passing this service to those that need it; fields that depend
     * on SdkCore managers wait for onStart, because those managers may not exist yet.
     */
    public AccountService(Context context) {
        super(context);
        appRunningReported = false;
        statusQueryRunning = false;
        autoLogonRunning = false;
        cloudStartPending = false;
        loggingIn = false;
        paiyouqService = new PaiyouqManager(context, this);
        gradeService = new GradeService(context, this);
        clientStore = new ClientStoryService(context);
        taskMgr = new TaskManager(context);

    }

	/**
	 * Takes the phone, feedback and upload managers from SdkCore, creates the lock, mapper, maps
	 * and stores, then starts the two sub-services. The fields are assigned before register is
	 * called, so an early internet-connected message finds them ready.
	 */
	@Override
    public void onStart() {
		systemInfoProvider = SdkCore.getInstance().phoneMgr;
        feedbackService = SdkCore.getInstance().feedbackService;
        cdnService = SdkCore.getInstance().uploadMgr;
        uploadMgr = cdnService;
        lock = new Object();
        jsonMapper = JsonUtils.createMapper();
        deviceInfos = new HashMap<String, List<String>>();
        authTypes = new ArrayList<Integer>();
        userDao = new UserDao(context);
        userPointDao = new UserPointNao();
        attentionDao = new AttentionNao();
        // From here on, onMessage receives PHONE_INTERNET_CONNECTED, which reschedules the account
        // tasks two seconds later.
        systemInfoProvider.register(GlobalMsgID.PHONE_INTERNET_CONNECTED, this);
        paiyouqService.onStart();
        gradeService.onStart();
	}

    /**
     * Loads the first stored user as currentUser and marks it not logged on, so that
     * scheduleAccountTasks (called a few lines later) may log it in again unless the user logged
     * out by hand. registerInterceptors adds one more URL filter each time onStop runs.
     */
    @Override
	public void onStop() {
        List<User> userList = userDao.queryAll();
        // An empty or null store leaves currentUser unchanged, which may be null;
        // scheduleAccountTasks then skips the auto-login.
        if(userList!=null&&userList.size()>0){
            currentUser = userList.get(0);
            currentUser.isLogon = false;
        }
        paiyouqService.onStop();
        gradeService.onStop();
        initAuthTypes();
        scheduleAccountTasks();
        registerInterceptors();
	}

    /**
     * Hands the two sub-service releases to named background tasks so the caller is not blocked;
     * this method does not wait for them to finish.
     */
    @Override
	public void onRelease() {
        new NamedTask("StorageService_initData") {
            @Override
            public void execute() {
                paiyouqService.onRelease();
            }
        }.submit();
        new NamedTask("GradeService_initData") {
            @Override
            public void execute() {
                gradeService.onRelease();
            }
        }.submit();
	}

    /**
     * Returns the field whether or not the user is logged on, and null before any user is known;
     * getLoginUser adds the isLogon filter.
     */
    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * The user loaded when the service was set up (the last one stored), or the one logged in since.
     */
    public User init() {
        return currentUser;
    }

    /**
     * Same field as getCurrentUser and init, with no logon check.
     */
    public User getUser() {
        return currentUser;
    }

    /** The current user while logged on, otherwise null. */
    public User getLoginUser() {
        // A stored user loaded by onStop has isLogon false until a login succeeds, so this returns
        // null for it.
        return currentUser != null && currentUser.isLogon ? currentUser : null;
    }

    /**
     * Server only: delegates to updateUserProfile, which does not touch the local store or
     * currentUser.
     */
    public int updateProfile(User user) {
        return updateUserProfile(user);
    }

    /**
     * Same as updateProfile; use updateUser(user, true) to also write the local store.
     */
    public int updateUser(User user) {
        return updateUserProfile(user);
    }

    /** Saves the profile on the server and, with saveLocal, in the local store as well. */
    public int updateUser(User user, boolean saveLocal) {
        // The local update runs even when the server call failed, because ret is not checked
        // before it.
        int ret = updateUserProfile(user);
        if (saveLocal) {
            userDao.update(user);
        }
        return ret;
    }

    /** Logs in with a third-party account (the user carries authType and uid); 0 on success. */
    public int thirdLogon(User user) {
        // The user must carry an authType other than -1; that is the value loginInternal tests to
        // switch to the third-party form fields.
        return loginUser(user);
    }

    /** Logs in with the third-party uid (such as a WeChat union id) of the given auth type. */
    public boolean bindThirdUid(String uid, int authType) {
        // A fresh User is used here, so there is no loginName or password; loginInternal sends
        // "unknow" as the username for it, because authType is set.
        User user = new User();
        user.authType = authType;
        user.uid = uid;
        return loginUser(user) == 0;
    }

    /** Tells the screens that the user's data changed. */
    public void notifyUserChanged(User user) {
        // Message 655363 with the user; downloadUserCover sends the same message after a cover
        // download.
        dispatch(655363, user);
    }

    /**
     * Appends without clearing, so two onStop calls leave [1, 2, 1, 2].
     */
    private void initAuthTypes(){
        authTypes.add(1);
        authTypes.add(2);
    }

    /**
     * Reads the static value: 60 until a login fetches the server's value.
     */
    public long getStorySubmitPeriod() {
        return storySubmitPeriod;
    }

	/**
	 * 是否已登录
	 */
    public boolean isLogon(){
        // Both conditions are needed, because onStop loads a stored user whose isLogon is false.
        return currentUser!=null&&currentUser.isLogon;
    }


    /**
     * True only when some role's name equals "admin" exactly, with case sensitivity; a null user,
     * null roles or empty roles give false.
     */
    public boolean isAdmin(User user){
        if (user ==null){
            return false;
        }
        if (user!=null&&user.roles!=null&&user.roles.size()>0){
            for (Role role:user.roles){
                if (role.role.equals("admin")){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 登录
     * @return 0为成功，其它失败
     */
    public int loginUser(User user) {
    	// loggingIn is set and cleared in try/finally, so a thrown exception still lets
    	// scheduleAccountTasks and onMessage run again. The terms are fetched only when no policy
    	// is cached, so that loginInternal has a termscode to send; the fetch result is ignored
    	// and the login goes ahead even if it failed.
    	int ret;
    	try {
    	    loggingIn = true;
            //登录前获取条款信息
            if(PolicyHolder.getCurrentPolicy() == null) fetchTerms();
            ret = loginInternal(user);
        }finally {
    	    loggingIn = false;
        }
    	return ret;
	}
    
    /**
     * 获取报告间隔时长
     */
    public void fetchStorySubmitPeriod() {
    	// Builds the config URL with the current user's id, or -1 when there is no user. Any
    	// transport or JSON exception is logged and storySubmitPeriod stays as it was.
    	try {
            HttpRequest fquest = HttpRequest.get(String.format(ServerUrls.configUrl, currentUser == null ? -1 : currentUser.id));
            fquest.contentType("application/json");
            fquest.header("Cookie", cookie);
            int fcode = fquest.code();
            String frst = fquest.body();
            Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.configUrl, "[]", fcode, frst));
            if (fcode == HttpURLConnection.HTTP_OK) {
            	if (fcode == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(frst);
                    // optInt gives 0 when the key is missing, so a reply without storySubmitPeriod
                    // sets the period to 0.
                    storySubmitPeriod = jsonObject.optInt("storySubmitPeriod");
            	}
            }
    	}catch (Exception e) {
            Logger.error("AccountService", e);
		}
    }
    
    /**
     * Posts the whole user serialized by Jackson. A 200 reply must parse into a User with id
     * greater than 0; that user then replaces currentUser and is inserted into the store. A
     * non-200 reply returns the checkResult code. A 200 reply whose id is 0 or below, or any
     * exception, returns -1; for example {"id":0} gives -1 and leaves currentUser alone.
     */
    public int saveUserProfile(User user) {
        HttpRequest request = HttpRequest.post(ServerUrls.accountUserUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            String param = jsonMapper.writeValueAsString(user);
            request.send(param);
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.accountUserUrl, param, rspCode, rspBody));
            if (rspCode != HttpURLConnection.HTTP_OK) {
                return ServerUtils.checkResult(rspBody);
            }
            User ruser = jsonMapper.readValue(rspBody, User.class);
            if (ruser != null && ruser.id > 0) {
                currentUser = ruser;
                userDao.insert(currentUser);
                return 0;
            }
        } catch (Exception e) {
            Logger.error("AccountService", e);
        }
        return -1;
    }
    /**
     * Sends loginName under the "email" key, so registerByPhone's phone number travels there too.
     * termscode is added only when the user has accepted the policy and one is cached. The reply
     * is handled like saveUserProfile: a user with an id above 0 becomes currentUser and is
     * inserted; otherwise the result is -1 or a checkResult code.
     */
    public int registerUser(User user) {
        HttpRequest request = HttpRequest.post(ServerUrls.accountRegistEmailUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("email", user.loginName);
            jsonObject.put("plainPassword", user.plainPassword);
            jsonObject.put("language", user.language);
            if(PolicyHolder.policyAccepted) {
                if(PolicyHolder.getCurrentPolicy() != null) {
                    jsonObject.put("termscode", PolicyHolder.getCurrentPolicy().termsCode);
                    Logger.debug("AccountService", "jsonObject.put(\"termscode\" : " + PolicyHolder.getCurrentPolicy().termsCode);
                } else {
                    Logger.debug("AccountService", "PolicyMgr.getNewsPolicyInfo() == null");
                }
            }
            request.send(jsonObject.toString());
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s", ServerUrls.accountRegistEmailUrl, user.loginName,
                rspBody));
            if (rspCode != HttpURLConnection.HTTP_OK) {
                return ServerUtils.checkResult(rspBody);
            }
            User ruser = jsonMapper.readValue(rspBody, User.class);
            if (ruser != null && ruser.id > 0) {
                currentUser = ruser;
                userDao.insert(currentUser);
                return 0;
            }
        } catch (Exception e) {
            Logger.error("AccountService", e);
        }
        return -1;
    }
    /**
     * 修改个人
     */
    public int updateUserProfile(User user) {
        // A PUT of the serialized user; 200 gives 0 without reading the body, so currentUser and
        // the store stay unchanged. A non-200 reply returns checkResult; an exception returns -1.
        HttpRequest request = HttpRequest.put(ServerUrls.accountUserUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            String param = jsonMapper.writeValueAsString(user);
            request.send(param);
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService",
                                    String.format("url:%s|param:%s|rsp:%s", ServerUrls.accountUserUrl, param, rspCode));
            if (rspCode != HttpURLConnection.HTTP_OK) {
                return ServerUtils.checkResult(rspBody);
            }
        } catch (Exception e) {
            Logger.error("AccountService", e);
            return -1;
        }
        return 0;
    }

    /**
     * 修复邮箱
     */
    public int registerByEmail(String email, String password,String language,String token) {
        // Posts email, password and language to the reset-email URL. 200 gives 0, non-200 gives
        // the checkResult code, and an exception gives -1 without being logged. No session or user
        // field changes.
        HttpRequest request = HttpRequest.post(ServerUrls.accountResetEmailUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            JSONObject jsonObject= new JSONObject();
            jsonObject.put("email", email);
            jsonObject.put("password", password);
            jsonObject.put("language", language);

            String param = jsonObject.toString();
            request.send(param);
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.accountResetEmailUrl, email, rspCode, rspBody));
            if (rspCode != HttpURLConnection.HTTP_OK) {
                return ServerUtils.checkResult(rspBody);
            }
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * 修复手机登录
     */
    public int loginByPhone(String phoneNo, String pwd,String validateCode) {
        // Posts phoneNo, pwd and vcode to the reset URL and returns 0 on 200, the checkResult code
        // otherwise, or -1 on an exception; cookie and currentUser are not touched here.
        HttpRequest request = HttpRequest.post(ServerUrls.accountResetUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            JSONObject jsonObject= new JSONObject();
            jsonObject.put("phoneNo", phoneNo);
            jsonObject.put("pwd", pwd);
            jsonObject.put("vcode", validateCode);
            String param = jsonObject.toString();
            request.send(param);
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.accountResetUrl, phoneNo, rspCode, rspBody));
            if (rspCode != HttpURLConnection.HTTP_OK) {
                return ServerUtils.checkResult(rspBody);
            }
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Holds the lock for the whole handshake. First a GET to the login URL reads the "session"
     * response header; then a form POST sends the credentials with that id as JSESSIONID. It
     * returns 0 on success, 7340033 when no session header came back, 7340032 when the POST or its
     * JSON failed, 629141 when new terms must be accepted, and otherwise a checkResult code. The
     * interceptor calls it directly for re-login, without loginUser's flag or terms fetch.
     */
    public int loginInternal(User user) {
    	int ret = 0;
    	synchronized (lock) {
    		HttpRequest request = HttpRequest.get(ServerUrls.accountLoginUrl);
		    String sessionCookie = null;
		    int sessionCode = request.code();
		    String sessionId = request.responseHeader("session");
		    Logger.debug("AccountService", "sessionCode:" + sessionCode);
		    // This return happens before the try block, so the finally that refreshes
		    // storySubmitPeriod does not run on this path.
		    if (StringUtils.isEmpty(sessionId)) {
			    ret = 7340033;
			    return ret;
		    }
		    // Kept local until the login succeeds, so a failed attempt leaves the cookie field,
		    // and any session it names, as it was.
		    sessionCookie = "JSESSIONID=" + sessionId;
		    request = HttpRequest.post(ServerUrls.accountLoginUrl);
		    request.contentType("application/x-www-form-urlencoded");
		    request.header("Cookie", sessionCookie);
		    Map<String, String> userMap = new HashMap<String, String>();
		    userMap.put("username", user.loginName);
		    userMap.put("password", user.plainPassword);
		    userMap.put("rememberMe", "false");
		    userMap.put("language", LanguageMgr.getCurrentLanguageTag());
		    // For a third-party account, "unknow" replaces the username and the auth type and uid
		    // are added; the password entry stays in the form. Local accounts must use authType -1
		    // to skip this block.
		    if(user.authType != -1){
		    	userMap.put("username", "unknow");
		    	userMap.put("isthirdauth", "true");
		    	userMap.put("authtype", String.valueOf(user.authType));
		    	userMap.put("uid", user.uid);
		    }
		    //登录需要提交条款versiontoken
		    if(PolicyHolder.policyAccepted) {
		    	if(PolicyHolder.getCurrentPolicy() != null) {
		    		userMap.put("termscode", PolicyHolder.getCurrentPolicy().termsCode);
			    	Logger.debug("AccountService", "userMap.put(\"termscode\" : " + PolicyHolder.getCurrentPolicy().termsCode);
		    	} else {
		    		Logger.warn("AccountService", "PolicyMgr.getNewsPolicyInfo() == null");
		    	}
		    }
		    int rspCode = 200;
		    String rspBody;
		    try {
                request.form(userMap);
                rspCode = request.code();
                rspBody = request.body();
                Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.accountLoginUrl,
                        "userMap.toString() /**fuser.loginName*/", rspCode, rspBody));
                if (rspCode != HttpURLConnection.HTTP_OK) {
                	// Error replies must be JSON; a non-JSON body throws here, and the outer catch
                	// turns that into 7340032.
                	JSONObject errJsonObject = new JSONObject(rspBody);
                	ret = errJsonObject.optInt("error_code");
                	//新的条款服务协议
                	if(ret == 629141) {
                		if(PolicyHolder.policyAccepted)
                			PolicyHolder.policyAccepted = false;
                		String exInfo = errJsonObject.optString("error_info");
                		if(!StringUtils.isEmpty(exInfo)) {
                			JSONObject jsonObject = new JSONObject(exInfo);
                			PolicyHolder.policyVersion = jsonObject.optString("termstoken", "");
	                		String termscode = jsonObject.optString("termscode");
	                		String termslink = jsonObject.optString("termslink");
	                		PolicyHolder.setCurrentPolicy(new PolicyInfo(termscode, termslink));
	                		Logger.debug("AccountService", "PolicyMgr.termstoken = "+ PolicyHolder.policyVersion +
									", info = "+ PolicyHolder.getCurrentPolicy());
                		}
                	    dispatch(GlobalMsgID.USER_UNAUTHOR_POLICY, user);
                		return ret;
                	}
                	// All other error codes go through checkResult with its second argument set to
                	// true.
                	return ServerUtils.checkResult(rspBody,true);
                }
		        try {
                    JSONObject loginRst = new JSONObject(rspBody);
                    //表示登录成功
                    if( PolicyHolder.policyAccepted)
                       PolicyHolder.policyAccepted = false;
                    // user_id comes back as a string and must hold an integer; a missing key or
                    // non-number throws into the inner catch, and the cookie field is not set on
                    // that path.
                    int uid = Integer.parseInt(loginRst.getString("user_id"));
                    user.id = uid;
                    String sessiontimeout = loginRst.getString("session_timeout");
                    // Converts seconds to milliseconds: "1800" gives 1,800,000, so the interceptor
                    // allows a re-login once 1,785 seconds pass without a refreshed request.
                    sessionTimeout = Integer.valueOf(sessiontimeout) * 1000;
                    // Stored before fetchUserInfo, because that request sends the cookie field;
                    // any failure from here on leaves the new cookie in place while the method
                    // returns an error code.
                    cookie = sessionCookie;
                    // 登录成功获取用户信息
                    currentUser = fetchUserInfo(user);
                    currentUser.serverUserId = user.id;
                    currentUser.isLogon = true;
                    currentUser.isManualLogout = false;
                    currentUser.lastSessionRefreshData = System.currentTimeMillis();
                    // When a row with this login name exists, only lastLoginDate, isManualLogout
                    // and plainPassword are written into it, and its cached cover path is carried
                    // over to the new user. Its other stored fields keep their old values. With no
                    // row, the whole fetched user is inserted.
                    User tempUser = userDao.queryByLoginName(currentUser.loginName);
                    if (tempUser != null) {
                        // 跳过脏数据判断
                        if (tempUser.isSvrDirty) {
                        }
                        tempUser.lastLoginDate = currentUser.lastLoginDate;
                        tempUser.isManualLogout = currentUser.isManualLogout;
                        tempUser.plainPassword = currentUser.plainPassword;
                        userDao.update(tempUser);
                        currentUser.localCoverPath = tempUser.localCoverPath;
                    } else
                        userDao.insert(currentUser);

                    //如果等级升级  增加标识
                    if(currentUser.grade != null && tempUser != null && tempUser.grade != null) {
                        if(currentUser.grade.level > tempUser.grade.level)
                        	gradeService.setUpgradeFlag(true);
                    }
                    // 切换用户，清空车辆列表
                    List<CarInfo> carList = SdkCore.getInstance().trafficMgr.init();
                    if (carList != null) {
                        carList.clear();
                    }
                    // 刷新头像缓存
                    refreshCoverCache(currentUser);
                    // 获取用户隐私信息
                    getSecrecyInfo();
                    // 分发登录成功消息
                    dispatch(655361, currentUser);
                    // 强制绑定手机
                    if (!GlobalConfig.overseas && StringUtils.isEmpty(currentUser.getTemporaryContact())) {
                        Logger.debug("AccountService", "notify_SVR_USER_FORCE_BIND_PHONE");
                        dispatch(655620, null);
                    }
                    // 绑定push alias
                    if (VPushService.getInstance() != null)
                        VPushService.getInstance().bindPushAlias(context);

                    //针对第三方帐号
                    loadThirdAuthInfos();

                    // 查询反馈消息
                    feedbackService.syncFeedbackMsgs();
                    paiyouqService.getCommonMsgs();

                    // The video service gets the new user and resets before its devices, states
                    // and shares are synced; the cloud start decision below then uses deviceMgr's
                    // cloud device check.
                    SdkCore.getInstance().vodService.setUser(currentUser);// 后面有设备判断
                    SdkCore.getInstance().vodService.resetState();
                    SdkCore.getInstance().vodService.syncDevices();
                    SdkCore.getInstance().vodService.syncStates();
                    SdkCore.getInstance().vodService.syncShares();
                    // An already registered user starts the cloud. An unregistered user is
                    // registered first, but only when a cloud device exists and registerUser
                    // returns 0. With no cloud device, or a failed registration, start and login
                    // are skipped.
                    boolean isStartCloud = true;
                    if (!currentUser.isRegisterTopvdn()) {
                        if (SdkCore.getInstance().deviceMgr.hasCloudDevice()) {
                            if (SdkCore.getInstance().vodService.registerUser() != 0) {
                                Logger.info("AccountService", "register cloud user faild");
                                isStartCloud = false;
                            }
                        } else {
                            Logger.info("AccountService", "has no cloud dev");
                            isStartCloud = false;
                        }
                    }
                    Logger.info("AccountService", "isStartCloud:" + isStartCloud);
                    if (isStartCloud) {
                        SdkCore.getInstance().vodService.start();
                        SdkCore.getInstance().vodService.login(currentUser.cloudName, currentUser.cloudPassword);
                    }
                    SdkCore.getInstance().motionTrackManager.refreshRecentResfrags();
                    // the task rules that the tasks and level screens show
                    taskMgr.init();
                    // 换用户：内存中上一个用户（游客）的图片清掉，磁盘缓存按url保存，用到时再载入
                    if (ImageLoaderHolder.imageLoader != null) FileCache.getInstance().clearMemory();
                    SdkCore.getInstance().pushMgr.getMessages();
                    SdkCore.getInstance().pushMgr.getNewMsgCount();
                    SdkCore.getInstance().trackService.updateCurLocation();
                    // 上传客户端类型等信息
                    new BackgroundTask<Object, Object>() {
                        @Override
                        protected Object doInBackground(Object param) {
                            if (!appRunningReported) {
                                int cloudRet = uploadClientInfo();
                                if (cloudRet == 0) {
                                    PreferenceHelper.putValue("app_last_running_time_taglong", 0L);
                                    Logger.debug("AccountService", "submit app running time successed!!  clear app_last_running_time");
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                        }
                    };
                } catch (Exception e) {
                    Logger.error("AccountService", e);
                    ret = ServerUtils.checkResult(rspBody,true);
                    return ret;
                }
            } catch (Exception e) {
            	Logger.error("AccountService", e);
            	ret = 7340032;
            	return ret;
            } finally {
            	//获取报障提交周期
            	fetchStorySubmitPeriod();
            }
        }
		return ret;
	}

    /**
     * 举报用户
     */
    public boolean reportUser(long id) {
        // Posts the id with type 1; 200 gives true. Any other status is passed to checkResult, but
        // the caller only gets false.
        HttpRequest request = HttpRequest.post(String.format(ServerUrls.accountUserReportUrl, ""));
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("type", 1);
            request.send(jsonObject.toString());
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.accountUserReportUrl, id, rspCode, rspBody));
            if (rspCode != HttpURLConnection.HTTP_OK) {
                ServerUtils.checkResult(rspBody);
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.error("AccountService", e);
            return false;
        }
    }

    /**
     * 根据Id获取用户信息
     */
    public User getUserById(long uid) {
        // Always returns a User with the requested id, never null. A non-200 reply returns it with
        // only the id set, and a parse error mid-way leaves it partly filled. Unlike fetchUserInfo
        // it reads attentionType, but not loginDays or the cloud credentials, and it never throws.
        User user = new User();
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.accountUserByIdUrl, uid));
        request.contentType("application/json");
        request.header("Cookie", cookie);
        user.id = uid;
        int rspCode = request.code();
        String rspBody = request.body();
        Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.accountUserByIdUrl, user.id, rspCode, rspBody));
        if (rspCode != HttpURLConnection.HTTP_OK) {
            ServerUtils.checkResult(rspBody);
            return user;
        }
        try {
            JSONObject jsonObject = new JSONObject(rspBody);
            user.nickName = StringUtils.nullToEmpty(jsonObject.optString("name"));
            user.loginName = StringUtils.nullToEmpty(jsonObject.optString("loginName"));
            user.location = StringUtils.nullToEmpty(jsonObject.optString("location"));
            user.sex = jsonObject.optInt("sex");
            user.phoneNo = StringUtils.nullToEmpty(jsonObject.optString("phoneNo"));
            user.temporaryContact = StringUtils.nullToEmpty(jsonObject.optString("temporaryContact"));
            user.des = StringUtils.nullToEmpty(jsonObject.optString("des"));
            user.coverPath = StringUtils.nullToEmpty(jsonObject.optString("coverPath"));
            user.backgroundPath = StringUtils.nullToEmpty(jsonObject.optString("backgroundPath"));
            // A missing lastLoginDate defaults to the current time, not 0.
            user.lastLoginDate = jsonObject.optLong("lastLoginDate", System.currentTimeMillis());
            user.points = jsonObject.optInt("points");
            user.fromWhere = jsonObject.optInt("fromWhere");
            user.attentionType = jsonObject.optInt("attentionType");
            user.status = jsonObject.optInt("status");
            user.lockTime = jsonObject.optLong("lockTime");

            // has() is checked first because getJSONObject throws on a missing key; Jackson then
            // maps the nested object.
            if (jsonObject.has("bindAccount")) {
                user.bindAccount = jsonMapper.readValue(jsonObject.getJSONObject("bindAccount").toString(), BindAccount.class);
            }
            JSONArray array = jsonObject.optJSONArray("designation");
            if (array != null && array.length() > 0) {
                List<Designation> designations = new ArrayList<Designation>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Designation designation = new Designation();
                    designation.id = object.optInt("id", -1);
                    designation.type = object.optInt("type", -1);
                    designation.des = object.optString("des");
                    designations.add(designation);
                }
                user.designation = designations;
            }
            // Roles go into a HashSet, so entries that are equal under Role's equals collapse into
            // one; an absent or empty array leaves user.roles unchanged.
            JSONArray roleArray = jsonObject.optJSONArray("roles");
            if(roleArray!=null&&roleArray.length()>0){
                Set<Role> roles = new HashSet<Role>();
                for (int i = 0; i < roleArray.length(); i++) {
                    JSONObject object = roleArray.getJSONObject(i);
                    Role role = new Role();
                    role.id = object.optLong("id",-1);
                    role.role = object.optString("role");
                    role.roleDes = object.optString("roleDes");
                    roles.add(role);
                }
                user.roles = roles;
            }
            // parsePoints returns early on null, so a reply without pointsObj keeps the user's
            // previous point value.
            JSONObject pointsJson = jsonObject.optJSONObject("pointsObj");
            parsePoints(pointsJson,user);

            if (jsonObject.has("grade")) {
                JSONObject gradeJObject = jsonObject.optJSONObject("grade");
                if (gradeJObject != null) {
                    user.grade = jsonMapper.readValue(gradeJObject.toString(), GradeInfo.class);
                }
            }
        } catch (Exception e) {
            Logger.error("AccountService", e);
        }
        return user;
    }

    /**
     * fetch user info
     */
    public User  fetchUserInfo(User user) throws Exception{
        // Fills the given user in place and returns it. It throws only on a non-200 reply; a parse
        // error is logged and the partly filled user is still returned. loginInternal relies on
        // the throw to abort, and syncUserInfo relies on the in-place fill.
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.accountUserByIdUrl, user.id));
        request.contentType("application/json");
        request.header("Cookie", cookie);
        int rspCode = request.code();
        String rspBody = request.body();
        Logger.debug("AccountService",String.format("url:%s|param:%s|rsp:%s|rbody:%s",ServerUrls.accountUserByIdUrl,user.id, rspCode,rspBody));
        if (rspCode != HttpURLConnection.HTTP_OK) {
            ServerUtils.checkResult(rspBody);
            throw new Exception("queryUser info failed");
        }
        try {
            JSONObject jsonObject = new JSONObject(rspBody);
            user.nickName = StringUtils.nullToEmpty(jsonObject.optString("name"));
            user.loginName = StringUtils.nullToEmpty(jsonObject.optString("loginName"));
            user.location = StringUtils.nullToEmpty(jsonObject.optString("location"));
            user.sex = jsonObject.optInt("sex");
            user.phoneNo = StringUtils.nullToEmpty(jsonObject.optString("phoneNo"));
            user.temporaryContact = StringUtils.nullToEmpty(jsonObject.optString("temporaryContact"));
            user.des = StringUtils.nullToEmpty(jsonObject.optString("des"));
            user.coverPath = StringUtils.nullToEmpty(jsonObject.optString("coverPath"));
            user.backgroundPath = StringUtils.nullToEmpty(jsonObject.optString("backgroundPath"));
            user.lastLoginDate = jsonObject.optLong("lastLoginDate", System.currentTimeMillis());
            user.points = jsonObject.optInt("points");
            user.fromWhere = jsonObject.optInt("fromWhere");
            user.loginDays = jsonObject.optInt("loginDays");
            user.status = jsonObject.optInt("status");
            user.lockTime = jsonObject.optLong("lockTime");
            if (jsonObject.has("bindAccount")) {
                user.bindAccount = jsonMapper.readValue(jsonObject.getJSONObject("bindAccount").toString(), BindAccount.class);
            }
            JSONArray array = jsonObject.optJSONArray("designation");
            if (array != null && array.length() > 0) {
                List<Designation> designations = new ArrayList<Designation>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Designation designation = new Designation();
                    designation.id = object.optInt("id", -1);
                    designation.type = object.optInt("type", -1);
                    designation.des = object.optString("des");
                    designations.add(designation);
                }
                user.designation = designations;
            }
            //cloudname 、密码
            user.cloudName = jsonObject.optString("cloudName");
            user.cloudPassword = jsonObject.optString("cloudPassword");

            JSONArray roleArray = jsonObject.optJSONArray("roles");
            if(roleArray!=null&&roleArray.length()>0){
                Set<Role> roles = new HashSet<Role>();
                for (int i = 0; i < roleArray.length(); i++) {
                    JSONObject object = roleArray.getJSONObject(i);
                    Role role = new Role();
                    role.id = object.optLong("id",-1);
                    role.role = object.optString("role");
                    role.roleDes = object.optString("roleDes");
                    roles.add(role);
                }
                user.roles = roles;
            }
            JSONObject pointsJson = jsonObject.optJSONObject("pointsObj");
            parsePoints(pointsJson, user);

            if (jsonObject.has("grade")) {
                JSONObject gradeJObject = jsonObject.optJSONObject("grade");
                if (gradeJObject != null) {
                    user.grade = jsonMapper.readValue(gradeJObject.toString(), GradeInfo.class);
                }
            }
        } catch (Exception e) {
            Logger.error("AccountService", e);
        }
        return user;
    }


    /**
     * 登出
     * @return 0为成功，其它失败
     */
    public int logout() {
    	// Both 200 and 302 count as success. currentUser must be non-null, because it is marked
    	// logged out, flagged as a manual logout, stored and then message 655362 is sent. The
    	// manual flag stops scheduleAccountTasks and the interceptor from logging in again. Any
    	// other status returns -1 and changes nothing locally.
    	int ret = 0;
    	HttpRequest request = HttpRequest.get(ServerUrls.logoutUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        int rspCode = request.code();
        Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s", ServerUrls.logoutUrl, "[]", rspCode));
        if (rspCode == HttpURLConnection.HTTP_OK||rspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            currentUser.isLogon = false;
            currentUser.isManualLogout = true;
            // 保存本地用户状态
            userDao.update(currentUser);
            dispatch(655362, null);
            // 解绑push alias;
            if (VPushService.getInstance() != null)
                VPushService.getInstance().unbindPushAlias(context);
            feedbackService.init();
        } else
            ret = -1;
        return ret;
    }

    /**
     * Posts the client only when it has an IMEI; a 200 reply is read as a CdnModel and handed to
     * the upload manager. With no IMEI it still goes on to the devices. Device upload and then
     * status sync follow, and appRunningReported is set only when both return 0. A non-200 client
     * post returns the checkResult code straight away, so no devices are sent.
     */
    public int uploadClientInfo() {
    	try {
            TerminalClient client = getTerminalClient();
            if(!StringUtils.isEmpty(client.imei)){
                String url = String.format(ServerUrls.termClientUrl, "");
                HttpRequest request = HttpRequest.post(url);
                request.contentType("application/json");
                request.header("Cookie", cookie);
                request.send(jsonMapper.writeValueAsString(client));
                int rspCode = request.code();
                String rspBody = request.body();
                Logger.debug("AccountService", String.format("url:%s|rsp:%s",ServerUrls.termClientUrl, " rbody:" + rspBody+" rcode:"+rspCode));
                if (rspCode != HttpURLConnection.HTTP_OK) {
                    return ServerUtils.checkResult(rspBody);
                }
                CdnModel cdnInfo = jsonMapper.readValue(rspBody, CdnModel.class);
                if (cdnInfo != null) {
                    Logger.debug("AccountService", "cdn model not null, update cdn");
                    cdnService.updateCdn(cdnInfo);
                }
            }else{
                Logger.verbose("AccountService", "the client's imei is null");
            }
            // 上传设备
            int ret = uploadDevices();
            if (ret == 0) {// 上传设备状态
                ret = syncDeviceStatus();
                if (ret == 0) {
                    appRunningReported = true;
                }
            }
            return ret;
        } catch (Exception e) {
            Logger.error("AccountService", e);
            return -1;
        }
    }

    /**
     * Posts every device even after one fails; ret keeps the most recent failure's code, and
     * devicesSynced is set only when all posts succeed. With three devices where only the second
     * fails, the third is still sent and the second's code is returned. An empty list returns 0
     * without setting the flag; an exception returns -1.
     */
    private int uploadDevices() {
        int ret = 0;
        try {
            boolean addSuccess = true;
            ArrayList<TerminalDevice> terminalDevs = getDevices();
            if (terminalDevs == null || terminalDevs.isEmpty()) {
                return 0;
            }
            for (TerminalDevice tmpTerminalDev : terminalDevs) {
                Logger.verbose("AccountService", "tmpTerminalDev:" + tmpTerminalDev);
                String url = String.format(ServerUrls.termDevUrl, "");
                HttpRequest request = HttpRequest.post(url);
                request.contentType("application/json");
                request.header("Cookie", cookie);
                request.send(jsonMapper.writeValueAsString(tmpTerminalDev));
                int rspCode = request.code();
                String rspBody = request.body();
                Logger.verbose("AccountService",
                                        String.format("url:%s|param:%s|rsp:%s", ServerUrls.termDevUrl, jsonMapper.writeValueAsString(tmpTerminalDev),
                                                                rspCode + ", " + rspBody));
                if (rspCode != HttpURLConnection.HTTP_OK) {
                    ret = ServerUtils.checkResult(rspBody);
                    addSuccess = false;
                }
            }
            if (addSuccess)
                devicesSynced = true;
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Unlike uploadDevices, a non-200 reply returns the raw HTTP status rather than a checkResult
     * code, and an exception is logged and returns 0.
     */
    public int uploadDevice(Device dev) {
        try {
            TerminalDevice terminalDev = buildTerminalDevice(dev);
            String url = String.format(ServerUrls.termDevUrl, "");
            HttpRequest request = HttpRequest.post(url);
            request.contentType("application/json");
            request.header("Cookie", cookie);
            request.send(jsonMapper.writeValueAsString(terminalDev));
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.verbose("AccountService", String.format("url:%s|param:%s|rsp:%s", ServerUrls.termDevUrl, jsonMapper.writeValueAsString(terminalDev),
                    rspCode + ", " + rspBody));
            if (rspCode != HttpURLConnection.HTTP_OK) {
                return rspCode;
            }
        } catch (Exception e) {
            Logger.error("AccountService", e);
        }
        return 0;
    }

    /**
     * Fresh device record filled from the SDK device; see fillTerminalDevice for the field
     * mapping.
     */
    private TerminalDevice buildTerminalDevice(Device dev) {
        TerminalDevice terminalDev = new TerminalDevice();
        fillTerminalDevice(dev,terminalDev);
        return terminalDev;
    }

    /**
     * Copies the SDK device into the upload record: devCode goes to capacity, displayName to
     * orderNum, cameraNo to sn and startTime to testDate. The record's user is the current user,
     * which may be null. The language line updates the cached terminalClient, not this device
     * record.
     */
    private void fillTerminalDevice(Device dev,TerminalDevice terminalDev){
        terminalDev.uuid = dev.devUuid;
        terminalDev.capacity = dev.devCode;
        terminalDev.version = dev.version;
        terminalDev.runTime = dev.runTime;
        terminalDev.macAddr = dev.macAddr;
        terminalDev.name = dev.deviceName;
        terminalDev.user = currentUser;
        terminalDev.orderNum = dev.displayName;
        terminalDev.pushId = SdkCore.getInstance().pushMgr.getPushId();
        terminalDev.testDate = dev.startTime;
        terminalDev.sn = dev.cameraNo;
        if (terminalClient != null) terminalClient.language = LanguageMgr.getCurrentLanguageTag();
        // A new TerminalDevice has no product here, so one is built from the model and type; an
        // empty model leaves the product null.
        if (terminalDev.product == null) {
            if (!StringUtils.isEmpty(dev.model)) {
                terminalDev.product = new Product();
                terminalDev.product.innerName = dev.model;
                terminalDev.product.type = dev.devType;
            }else{
                Logger.verbose("AccountService", "the device's model is null."+terminalDev.macAddr);
            }
        }
        // Prefers the user's location with every "·" turned into "/", so "A·B" becomes "A/B".
        // Otherwise it asks locationMgr.getLocation(5) for a "/"-separated address, and with
        // neither the location stays unset.
        if(currentUser != null && !StringUtils.isEmpty(currentUser.location)) {
        	terminalDev.location = currentUser.location;
        	if(terminalDev.location.indexOf("·") != -1)
        	    terminalDev.location = terminalDev.location.replaceAll("·", "/");
        } else {
	        VLocationInfo info = SdkCore.getInstance().locationMgr.getLocation(5);
	        if(info != null && !StringUtils.isEmpty(info.getAddressWithSeparator("/")))
	        	terminalDev.location = info.getAddressWithSeparator("/");
        }
    }

    /**
     * Only the first cloud-ready state in the list is posted. A 200 sets productsSynced; an empty
     * list returns 0 without setting it; a non-200 reply returns the checkResult code; an
     * exception returns -1.
     */
    public int syncDeviceStatus() {
    	int ret = 0;
        try {
            ArrayList<DeviceModuleState> states = getCloudDevices();
            if (states != null && !states.isEmpty()) {
                DeviceModuleState state = states.get(0);
                String url = String.format(ServerUrls.termDevStatusUrl, "");
                HttpRequest request = HttpRequest.post(url);
                request.contentType("application/json");
                request.header("Cookie", cookie);
                request.send(state.toJsonString());
                int rspCode = request.code();
                String rspBody = request.body();
                Logger.debug("AccountService",
                                        String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.termDevStatusUrl, state.toJsonString(), rspCode, rspBody));
                if (rspCode != HttpURLConnection.HTTP_OK) {
                    return ServerUtils.checkResult(rspBody);
                }
                productsSynced = true;
            }
        } catch (Exception e) {
            Logger.error("AccountService", e);
            ret = -1;
        }
		return ret;
	}

    /**
     * Iterates over a copy of the device list, so changes to the manager's list during the
     * requests do not disturb the loop. Each device gets one GET in the current language; non-200
     * replies are skipped. Every value in the reply is read as a String, and empty texts are
     * dropped. A device with no remaining texts gets no entry.
     */
    public Map<String, List<String>> fetchDeviceInfos() {
        HashMap<String, List<String>> deviceInfos = new HashMap<String, List<String>>();
        List<Device> devices = SdkCore.getInstance().deviceMgr.getDevList();
        List<Device> tem = new ArrayList<Device>();
        tem.addAll(devices);
        for (Device device : tem) {
            List<String> info = new ArrayList<String>();
            String url = String.format(ServerUrls.termDevStatusDetailUrl, device.devUuid, LanguageMgr.getCurrentLanguageTag());
            HttpRequest request = HttpRequest.get(url);
            request.contentType("application/json");
            request.header("Cookie", cookie);
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.termDevStatusDetailUrl, device.devUuid, rspCode, rspBody));
            if (rspCode != HttpURLConnection.HTTP_OK) continue;
            try {
                JSONObject jObject = new JSONObject(rspBody);
                Iterator<String> keys = jObject.keys();
                while (keys.hasNext()) {
                    Object obj = jObject.get(keys.next());
                    String infoText = (String) obj;
                    Logger.debug("AccountService", "info=" + infoText);
                    if (!StringUtils.isEmpty(infoText)) info.add(infoText);
                }
            } catch (JSONException e) {
                Logger.error("AccountService", e);
            }
            if (info.size() > 0) deviceInfos.put(device.devUuid, info);
        }
        // Refills the shared field in place instead of replacing it, and returns the field rather
        // than the local map.
        this.deviceInfos.clear();
        this.deviceInfos.putAll(deviceInfos);
        return this.deviceInfos;
    }
    /**
     * 获取客户端信息
     */
    public TerminalClient getTerminalClient() {
        // Identity fields, including user and pushId, are fixed at the first call, so a later
        // login does not change them here. Location and useTime are refreshed on every call. type
        // is 1 when the network check passes and 0 otherwise.
        if (terminalClient == null) {
            terminalClient = new TerminalClient();
            terminalClient.type = systemInfoProvider.checkNetwork() ? 1 : 0;
            terminalClient.imei = systemInfoProvider.loadImei();
            terminalClient.clientId = systemInfoProvider.init();
            terminalClient.model = systemInfoProvider.getPhoneModel();
            terminalClient.systemInfo = systemInfoProvider.getSystemVersion();
            terminalClient.appUseCount = SdkCore.getInstance().dataMgr.config.appUseTimes;
            terminalClient.crashNum = SdkCore.getInstance().dataMgr.config.crashNum;
            terminalClient.appVersion = SdkCore.getInstance().versionTag;
            terminalClient.user = currentUser;
            terminalClient.pushId = SdkCore.getInstance().pushMgr.getPushId();
            terminalClient.sysType = 0;
            terminalClient.language = LanguageMgr.getCurrentLanguageTag();
        }
        if(currentUser != null && !StringUtils.isEmpty(currentUser.location)) {
        	terminalClient.location = currentUser.location;
        	if(terminalClient.location.indexOf("·") != -1)
        		terminalClient.location = terminalClient.location.replaceAll("·", "/");
        } else {
	        VLocationInfo info = SdkCore.getInstance().locationMgr.getLocation(5);
	        if(info != null && !StringUtils.isEmpty(info.getAddressWithSeparator("/")))
	        	terminalClient.location = info.getAddressWithSeparator("/");
        }
        // The stored running time is in milliseconds and is sent in whole seconds: 90,500 gives
        // 90.
        terminalClient.useTime = (Long) PreferenceHelper.getValue("app_last_running_time_taglong", 0L) / 1000;
        return terminalClient;
    }

    /**
     * Only cloud-ready or connected devices are reported; each record is added to the list before
     * it is filled, which does not matter here because the list stays local.
     */
    public ArrayList<TerminalDevice> getDevices() {
        ArrayList<TerminalDevice> terminalDevs = new ArrayList<TerminalDevice>();
        // 获取所有保存在本地的设备
        List<Device> devs = SdkCore.getInstance().deviceMgr.getDevList();
        Logger.verbose("AccountService", "devs："+devs.toString());
        Device dev;
        for (Iterator<Device> iterator = devs.iterator(); iterator.hasNext();) {
            dev = iterator.next();
            if (dev.isCloudReady() || dev.isConnected()) {
                TerminalDevice tmp = new TerminalDevice();
                terminalDevs.add(tmp);
                fillTerminalDevice(dev, tmp);
            }
        }
        return terminalDevs;
    }
    
    /**
     * Keeps cloud-ready devices whose module state is not empty, writes the device uuid into that
     * state object, and returns the devices' own state objects rather than copies.
     */
    public ArrayList<DeviceModuleState> getCloudDevices() {
        ArrayList<DeviceModuleState> terminalDevs = new ArrayList<DeviceModuleState>();
        // 获取所有保存在本地的设备
        List<Device> devs = SdkCore.getInstance().deviceMgr.getDevList();
        for (Device dev : devs) {
			if( dev.isCloudReady() && !StringUtils.isEmpty(dev.deviceModuleState.getState())) {
				dev.deviceModuleState.uuid=dev.devUuid;
				terminalDevs.add(dev.deviceModuleState);
			}
		}

        return terminalDevs;
    }

    /**
     * Starts track sync for each connected device, iterating over a copy of the manager's list.
     */
    public void syncOnlineDevices() {
        List<Device> devices = SdkCore.getInstance().deviceMgr.getDevList();
        List<Device> tem = new ArrayList<Device>();
        tem.addAll(devices);
        for (Device device : tem) {
            if (device.isConnected()) {
                SdkCore.getInstance().trackService.startTrackSync(device);
            }
        }
    }

	/**
	 * Synchronized, and it does nothing while a login is in progress. Three jobs are each gated on
	 * internet access: a device status task guarded by statusQueryRunning, a client info upload,
	 * and an auto-login. onStop calls it, and onMessage calls it two seconds after the network
	 * connects.
	 */
	private synchronized void scheduleAccountTasks() {
        if(loggingIn) return;
		if (!statusQueryRunning && systemInfoProvider.networkManager.isInternetConnected()) {
            statusQueryRunning = true;
			new NamedTask("query_devs_status") {
				@Override
				public void execute() {
					// Device records go up before their states, then status texts are fetched and
					// online devices start tracking; steps already done skip the first two.
					if (!devicesSynced) { // 1.上传设备
						uploadDevices();
					}
					if (!productsSynced) { // 2.上传设备状态
						syncDeviceStatus();
					}
					fetchDeviceInfos();
					syncOnlineDevices();
				}

                @Override
                protected void onFinish() {
                    statusQueryRunning = false;
                }
            }.submit();
		}

        if(systemInfoProvider.networkManager.isInternetConnected()){
            cloudStartPending = true;
            // Both the result handling and uploadClientInfo run here; postExecute unboxes the
            // Integer, so a 0 result resets the stored running time.
            new BackgroundTask() {
                @Override
                protected void onPostExecute(Object result) {
                    postExecute((Integer) result);
                }
                @Override
                protected Object doInBackground(Object param) {
                   return uploadClientInfo();
                }
                protected void postExecute(Integer result) {
                    if (result.intValue() == 0) {
                        PreferenceHelper.putValue("app_last_running_time_taglong", 0L);
                        Logger.debug("AccountService", "submit app running time successed!!  clear app_last_running_time");
                    }
                    cloudStartPending = false;
                }
            };
        }

		// Auto-login needs a known user who has not logged out by hand, is not logged on and has
		// no auto-login running. It goes through loginUser, so terms are fetched and loggingIn is
		// set.
		if (currentUser != null && !currentUser.isManualLogout && !autoLogonRunning && !currentUser.isLogon && systemInfoProvider.networkManager.isInternetConnected()) {
            autoLogonRunning = true;
            new NamedTask("doAutoLogon()") {
                @Override
                public void execute() {
                    loginUser(currentUser);
                }

                @Override
                protected void onFinish() {
                    autoLogonRunning = false;
                }
            }.submit();
        }
	}

    /**
     * 下载本人头像
     */
    public void downloadUserCover(final User user, boolean check) {
        // Does nothing when coverPath is empty. Otherwise the cover is downloaded on the thread
        // pool to the user's default local path. Success records that path, updates the store and
        // sends 655363. An error deletes the partial file; an IOException deletes it too and calls
        // the empty onFailure.
        if (!StringUtils.isEmpty(user.coverPath)) {
            // 下载后,自己更新cover路径，然后通知界面刷新
            final File cover = new File(user.getLocalDftCoverPath());
            final TransferListener listener = new TransferListener() {
                @Override
                public void onSuccess(String filePath) {
                    user.localCoverPath = user.getLocalDftCoverPath();
                    userDao.update(user);
                    dispatch(655363, user);
                }

                @Override
                public void onProgress(long progress) {
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void onError(TransportError error) {
                    FileUtils.deleteFile(cover.getAbsolutePath());
                }

                @Override
                public void onFailure(String msg) {
                }

                @Override
                public void onTotal(long total) {
                }
            };
            NamedTask task = new NamedTask("download_user_cover_thread") {
                @Override
                public void execute() {
                    try {
                        new HttpDownloader().download(user.coverPath, cover, listener, false);
                    } catch (IOException e) {
                        Logger.error("AccountService", e);
                        FileUtils.deleteFile(cover.getAbsolutePath());
                        listener.onFailure(e.getMessage());
                    }
                }
            };
            ThreadPoolManager.submitTask(task);
        }
    }

    /**
     * Starts an asynchronous download, so the refreshed cover appears only after message 655363.
     */
    public void refreshCoverCache(User user) {
        downloadUserCover(user, false);
    }

    /**
     * 刷新点积分（user传 loginName,svr_token)
     */
    public int refreshPoints(User user) {
        // Sends the uid as svr_token when authType is above 0, otherwise the plain password, so
        // local accounts use -1 or 0. A 200 reply is parsed into user.point. It is copied to the
        // current user only when the login names match. A null current user or login name throws
        // into the catch, which returns -1.
        HttpRequest request = HttpRequest.post(ServerUrls.pointsUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            JSONObject jsonObject= new JSONObject();
            if(user.authType > 0)
                jsonObject.put("svr_token", user.uid);
            else
            	jsonObject.put("svr_token", user.plainPassword);
            String param = jsonObject.toString();
            request.send(param);
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s", ServerUrls.pointsUrl, "[]",  rspBody));
            if (rspCode == HttpURLConnection.HTTP_OK){
                JSONObject pointsJObject = new JSONObject(rspBody);
                parsePoints(pointsJObject, user);
                if(user.loginName.equals(getCurrentUser().loginName))
                    getCurrentUser().point = user.point;
            }
			else
				return -1;
        } catch (Exception e) {
            Logger.error("AccountService", e);
            return -1;
        }
        return 0;
    }

    /**
     * Returns early on null, so the user's previous point value stays; missing fields read as 0
     * through optInt and optLong.
     */
    private void parsePoints(JSONObject pointsJsonObject,User user){
        if (pointsJsonObject == null) return;
        Points points = new Points();
        points.id = pointsJsonObject.optLong("id");
        points.totalPoints = pointsJsonObject.optInt("totalPoints");
        points.lastSyncPoints = pointsJsonObject.optInt("lastSyncPoints");
        points.lastWeekPoints = pointsJsonObject.optInt("lastWeekPoints");
        points.curWeekPoints = pointsJsonObject.optInt("curWeekPoints");
        points.curWeekSort = pointsJsonObject.optInt("curWeekSort");
        user.point = points;
    }

    /**
     * 检查是否存在
     */
    public boolean checkAttention(int type) {
        // True only for a 200 status; the body is logged but not read.
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.yaccountUnbindUrl, type));
        request.contentType("application/json");
        request.header("Cookie", cookie);
        int rspCode = request.code();
        String rspBody = request.body();
        Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s", ServerUrls.accountUserUrl, "[]", rspBody));
        if (rspCode == HttpURLConnection.HTTP_OK)
            return true;
        else
            return false;
    }

    /**
     * 根据type 获取是否存在
     */
    public boolean  checkAttentionTyped(String yaccId,int type){
        // The id and type are joined as "id/type" into the URL; as in checkAttention, only a 200
        // status counts.
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.yaccountBindByIdUrl, yaccId+"/" +type));
        request.contentType("application/json");
        request.header("Cookie", cookie);
        int rspCode = request.code();
        String rspBody = request.body();
        Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s", ServerUrls.accountUserUrl, "[]", rspBody));
        if (rspCode == HttpURLConnection.HTTP_OK)
            return true;
        else
            return false;
    }

    /**
     * Posts with no body and expects a JSON array of integers, which are appended to
     * currentUser.thirdAuthInfos. Another login appends them again. A non-200 reply, a non-array
     * body or a null current user returns false.
     */
    public boolean loadThirdAuthInfos(){
        HttpRequest request = HttpRequest.post(ServerUrls.pointsUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s", ServerUrls.pointsUrl, "", rspBody));
            if (rspCode == HttpURLConnection.HTTP_OK){
                JSONArray jsonArray = new JSONArray(rspBody);
                for (int i =0 ;i<jsonArray.length();i++){
                    currentUser.thirdAuthInfos.add(jsonArray.getInt(i));
                }
            }
            else
                return false;
        } catch (Exception e) {
            Logger.error("AccountService", e);
            return false;
        }
        return true;

    }

    /**
     * 查询排行的用户信息
     */
    public List<Points> queryTopPoints(int pageNo, int pageSize){
        // Returns null when the store throws its TransportException; the exception is dropped
        // without logging.
        List<Points> rst = null;
        try {
            rst = userPointDao.queryTopPoint(pageNo,pageSize);
        } catch (TransportException e) {
        }
        return rst;
    }

    @Override
    public boolean onMessage(int code, Object body) {
        // Only PHONE_INTERNET_CONNECTED is handled. It is ignored while a login is in progress,
        // and otherwise scheduleAccountTasks runs 2000 ms later on the SDK handler. The method
        // returns false for every code.
        switch (code) {
        case GlobalMsgID.PHONE_INTERNET_CONNECTED:
            if(!loggingIn) {
                SdkCore.getInstance().handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleAccountTasks();
                    }
                }, 2000);
            }
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * 获取是否加载策略完成
     */
    public boolean isAccountReady() {
        // Needs a logged-on user, internet access and at least one of common messages or new
        // feedback; the last condition depends on the syncs that loginInternal starts.
        return  currentUser != null && currentUser.isLogon && systemInfoProvider.networkManager.isInternetConnected()
                && (paiyouqService.hasCommonMsgs() || feedbackService.hasNewMsg());
    }
    /**
     * 关注用户
     */
    public int attentionUser(User attentionedUser,boolean isForwardOperation,boolean changeType){
        // On success, the attention type that applyAttention computed is copied back onto the
        // followed user.
        if(attentionedUser == null)
            return -1;
        Attention attention = new Attention(attentionedUser);
        int ret = applyAttention(attention, isForwardOperation, changeType);
        if(ret == 0)
            attentionedUser.attentionType = attention.attentionType;
        return ret;
    }

    /**
     * 关注用户
     */
    public int applyAttention(Attention attention,boolean isForwardOperation,boolean changeType){
        // Requires a logged-on user; the follow or cancel goes through the store with both ids.
        // Only a 0 result updates followNum, the follow list and the attention type and then sends
        // message 987140. With changeType, following raises the type by 1 up to a cap of 2, so 1
        // becomes 2 and 2 stays 2. Without it, following sets 1 and cancelling sets 0.
        if(attention == null)
            return -1;
        if (!isLogon())
        	return -1;
        int ret = -1;
        if(isForwardOperation){
            ret = attentionDao.doAttentionAdd(currentUser.id, attention.id);
        }else {
            ret = attentionDao.doAttentionCancel(currentUser.id,attention.id);
        }
        if(ret == 0){
            if (isForwardOperation){
                currentUser.followNum = currentUser.followNum+1;
                // contains relies on Attention's equals, so following someone who is already
                // listed does not add a duplicate entry.
                if(!currentUser.followList.contains(attention)) {
                    currentUser.followList.add(attention);
                }
                if(changeType)
                    attention.attentionType++;
                else
                    attention.attentionType = 1;
                attention.attentionType = Math.min(attention.attentionType, 2);
                Logger.debug("AccountService","auser.attentionType="+attention.attentionType);
            }else {
                currentUser.followNum = currentUser.followNum -1;
                if(changeType)
                    attention.attentionType--;
                else
                    attention.attentionType = 0;
            }
            dispatch(987140, attention);
        }
        return ret;
    }
    /**
     * 获取指定用户的关注列表
     * @param user 必须有id
     */
    public List<Attention> getFollowList(User user,int pageNo ,int pageSize){
        // Casts the store result's value to a raw List; a null user gives null without a query.
        return user == null ? null : (List) attentionDao.queryAttentonFollow(user.id, pageNo, pageSize).value;
    }
    /**
     * 查询自己或他人的粉丝列表
     * @param user must have id
     */
    public List<Attention> getFansList(User user, int pageNo, int pageSize) {
        // Same shape as getFollowList, backed by the fans query.
        return user == null ? null : (List) attentionDao.queryAttentonFans(user.id, pageNo, pageSize).value;
    }

    /**
     * 查询用户关注总数/被关注总数
     */
    public int[] fetchAttentionCounts(User user) {
        // When the store returns counts, index 0 is written to inviteNum and index 1 to followNum;
        // a null value leaves the user unchanged.
        if (user == null)
            return null;
        int[] rst = attentionDao.queryAttentonNums(user.id).value;
        if (rst != null) {
            user.inviteNum = rst[0];
            user.followNum = rst[1];
        }
        return rst;
    }
    /**
     * 用户推荐
     */
    public List<User> getRecommendList(long userId){
        // Unlike the other list queries, there is no null guard; the value is passed through as a
        // raw List.
        return (List) attentionDao.queryAttentonRecommendList(userId).value;
    }

    /**
     * 创建attention
     */
    public Attention buildAttention(User user){
        // When logged out, the given user is wrapped as is. Otherwise a fresh server profile is
        // fetched by id; getUserById returns a User even on failure, so the Attention is never
        // built from null.
        if(user == null)
            return null;
        if (!isLogon())
            return new Attention(user);
        User mUser =  getUserById(user.id);
        mUser.id = user.id;
        return new Attention(mUser);
    }

    /**
     * When logged on, the server's secrecy info replaces the cached one and is stored; a failed
     * request returns the cached value. When logged out, it returns the cached value, or null with
     * no user.
     */
    public SecrecyInfo getSecrecyInfo() {
        if (isLogon()) {
            HttpRequest request = HttpRequest.get(ServerUrls.accountSecrecyInfoUrl);
            request.contentType("application/json");
            request.header("Cookie", cookie);
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|rsp:%s|rbody:%s", ServerUrls.accountSecrecyInfoUrl, rspCode, rspBody));
            if (rspCode == HttpURLConnection.HTTP_OK) {
                try {
                    currentUser.secrecyInfo = jsonMapper.readValue(rspBody, SecrecyInfo.class);
                    userDao.update(currentUser);
                } catch (Exception e) {
                    Logger.error("AccountService", e);
                }
            }
            return currentUser.secrecyInfo;
        }
        SecrecyInfo info = null;
        if(currentUser != null)
            info = currentUser.secrecyInfo;
        return info;
    }
    /**
     * Returns [gold, coupon] and stores coupon in currentUser.couponNum; null when logged out, on
     * a non-200 reply or on an exception.
     */
    public int[] fetchGoldAndCoupon() {
        if (!isLogon())
            return null;
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.itemOrderCouponUrl, 0));
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|rsp:%s|rbody:%s", ServerUrls.itemOrderCouponUrl, rspCode, rspBody));
            if (rspCode != HttpURLConnection.HTTP_OK) return null;
            int[] rst = new int[2];
            JSONObject jsonObject = new JSONObject(rspBody);
            rst[0] = jsonObject.optInt("gold");
            rst[1] = jsonObject.optInt("coupon");
            currentUser.couponNum = rst[1];
            Logger.debug("AccountService", "rst[0]=" + rst[0] + ",rst[1]=" + rst[1]);
            return rst;
        } catch (Exception e) {
            Logger.error("AccountService", e);
        }
        return null;
    }

    /**
     * Returns 0 on any failure, which cannot be told apart from a real balance of 0.
     */
    public int getGold() {
        int gold = 0;
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.itemExpenseGoldUrl, 4010));
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|rsp:%s|rbody:%s", ServerUrls.itemExpenseGoldUrl, rspCode, rspBody));
            if (rspCode != HttpURLConnection.HTTP_OK) return gold;
            JSONObject jsonObject = new JSONObject(rspBody);
            gold = jsonObject.optInt("gold");
        } catch (Exception e) {
            Logger.error("AccountService", e);
        }
        return gold;
    }

    /**
     * On 200 the given info is cached and stored; 0 is returned even when the store update throws,
     * because the code falls through to the final return.
     */
    public int updateSecrecyInfo(SecrecyInfo secrecyInfo) {
        if (!isLogon() || secrecyInfo == null)
            return -1;
        HttpRequest request = HttpRequest.post(ServerUrls.accountSecrecyAddUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            String param = jsonMapper.writeValueAsString(secrecyInfo);
            request.send(param);
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.accountSecrecyAddUrl, param, rspCode, rspBody));
            if (rspCode == HttpURLConnection.HTTP_OK) {
                try {
                    currentUser.secrecyInfo = secrecyInfo;
                    userDao.update(currentUser);
                    return 0;
                } catch (Exception e) {
                    Logger.error("AccountService", e);
                }
            } else
                return -1;
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    public BankCardInfo queryBankCard(String cardStrNo) {
        if (StringUtils.isEmpty(cardStrNo)) return null;
        // The base host comes from the "gazer.outside.host" system property when set, and
        // otherwise from the built-in default; the card number fills the %s in the query string.
        String url = String.format(System.getProperty("gazer.outside.host", "https://ccdcapi.alipay.com") + "/validateAndCacheCardInfo.json?_input_charset=utf-8&cardNo=%s&cardBinCheck=true", cardStrNo);
        HttpRequest request = HttpRequest.get(url);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        int rspCode = request.code();
        String rspBody = request.body();
        Logger.debug("AccountService", String.format("url:%s|rsp:%s|rbody:%s", url, rspCode, rspBody));
        if (rspCode != HttpURLConnection.HTTP_OK) return null;
        try {
            // A 200 body is mapped with Jackson into BankCardInfo; a non-200 reply or a mapping
            // error gives null.
            BankCardInfo bankCardInfo = jsonMapper.readValue(rspBody, BankCardInfo.class);
            return bankCardInfo;
        } catch (Exception e) {
            Logger.error("AccountService", e);
        }
        return null;
    }
    
    public List<Coupon> getCoupons(int pageNum, int pageSize, int category){
    	// Posts paging and category as JSON; a 200 body is parsed as a list of Coupon, and
    	// anything else gives null.
    	HttpRequest request = HttpRequest.post(ServerUrls.gradeCouponUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            JSONObject jsonObject= new JSONObject();
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("category", category);
            String param = jsonObject.toString();
            request.send(param);
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|rsp:%s|rbody:%s", String.format(ServerUrls.gradeCouponUrl), rspCode,  rspBody));
            if (rspCode == HttpURLConnection.HTTP_OK) {
            	return JsonUtils.parseObjectList(jsonMapper, rspBody, ArrayList.class, Coupon.class);
            }
        } catch (Exception e) {
        	Logger.error("AccountService", e);
        }
        return null;
    }

    /**
     * 判断用户帐号状态(达到某等级才可以使用)
     */
    public int  queryAccountStatus(long userId){
        // Returns 200 when the status query succeeds and -1 otherwise; the body is logged but not
        // read.
        int code = 200;
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.gradeCouponStatusUrl,userId));
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|rsp:%s|rbody:%s", String.format(ServerUrls.gradeCouponStatusUrl, userId),rspCode, rspBody));
            if (rspCode != HttpURLConnection.HTTP_OK) code = -1;
        } catch (Exception e) {
            Logger.error("AccountService", e);
            code = -1;
        }
        return code;
    }

    // 会话将过期时自动重新登录，成功请求时刷新会话时间
    private void registerInterceptors() {
        // The filter watches the URLs that the two API prefixes select. Its refreshing field
        // belongs to this filter instance and stops onFailure from starting a nested re-login when
        // loginInternal's own requests fail.
        List<String> apis = new ArrayList<String>();
        apis.add(ServerApiConfig.apiHttpPre);
        apis.add(ServerApiConfig.apiHttpsPre);
        HttpRequest.addUrlFilter(new UrlFilterListener(apis) {
            boolean refreshing = false;

            @Override
            public void onSuccess(int method, String url, String param, String rspBody) {
            }

            @Override
            public void onResponse(int method, String url, String param, int rspCode, HttpURLConnection conn) {
                if (rspCode != HttpURLConnection.HTTP_OK)
                    return;
                if (refreshing || currentUser == null || currentUser.isManualLogout)
                    return;
                // 登录、注销：不刷新数据
                if (ServerUrls.accountLoginUrl.equals(url) || ServerUrls.logoutUrl.equals(url))
                    return;
                String reqCookie = conn.getRequestProperty("Cookie");
                // Only responses to requests that carried the current cookie count as session
                // activity, so a reply to a request sent under an older session does not extend
                // the new one.
                if (cookie != null && cookie.equals(reqCookie)) {
                    currentUser.lastSessionRefreshData = System.currentTimeMillis();
                }
            }

            @Override
            public void onFailure(int method, String url, String param) {
                if (refreshing)
                    return;
                // 未登陆或手工登出：不重登录
                if (currentUser == null || currentUser.isManualLogout)
                    return;
                // 登录、注销：不刷新数据
                if (ServerUrls.accountLoginUrl.equals(url) || ServerUrls.logoutUrl.equals(url))
                    return;
                // 距上次刷新超过sessionTimeout-15秒才与服务器重连
                if (System.currentTimeMillis() - currentUser.lastSessionRefreshData < AccountService.sessionTimeout - 1000 * 15)
                    return;
                if (!systemInfoProvider.networkManager.isInternetConnected()) return;
                refreshing = true;
                try {
                	// Runs on the failing request's thread and waits for the lock, so the failing
                	// call returns only after the re-login attempt ends.
                	loginInternal(currentUser);
				} catch (Exception e) {
					Logger.error("AccountService", e);
				}finally {
					refreshing = false;
				}
            }
        });
    }

    /**
     * 判断用户是否被锁定并且锁定时间未到
     */
    public boolean isUserLocked(){
        // Only status 4 with a non-zero lockTime counts. A future lockTime returns true; an
        // expired one resets status and lockTime to 0 and updates the store. Status 4 with
        // lockTime 0 returns false and changes nothing.
        if(!isLogon())
            return false;
        if(currentUser.status == 4){
            if(currentUser.lockTime != 0){
                if((currentUser.lockTime - System.currentTimeMillis()) > 0){
                    Logger.debug("AccountService","user.lockTime="+currentUser.lockTime);
                    return true;
                }else {
                    currentUser.status = 0;
                    currentUser.lockTime = 0;
                    userDao.update(currentUser);
                }
            }
        }
        return false;
    }

    /**
     * 获取锁定时间
     */
    public String getLockRemainTime(){
       // Formats the moment the lock ends, not the time left, and gives "" once it has passed;
       // currentUser must be non-null.
       return   (currentUser.lockTime - System.currentTimeMillis()) > 0 ? TimeUtils.formatDefault(currentUser.lockTime,true):"";
    }

    /**
     * 取消条款授权
     */
    public int cancelAuthorization() {
        // A GET to the terms withdraw URL; 200 or 302 gives 0, and any other status or a null user
        // gives -1.
        if(currentUser == null) {
            Logger.debug("AccountService", "cancleAuthor user == null.");
            return -1;
        }
        int ret = -1;

        HttpRequest request = HttpRequest.get(ServerUrls.accountTermsWithdrawUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        int rspCode = request.code();
        Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s", ServerUrls.accountTermsWithdrawUrl, "[]", rspCode));
        if (rspCode == HttpURLConnection.HTTP_OK||rspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            ret = 0;
        }
        return ret;
    }
    
    /**
     * 第三方登录取消授权
     */
    public int cancelThirdAuth(User user) throws JSONException {
        // Posts to the same withdraw URL. Third-party users send their auth type with the uid as
        // username; local users (authType -1) send loginName. Both send the terms token saved by
        // the last 629141 login reply. 200 or 302 gives 0.
        if(user == null) {
            Logger.debug("AccountService", "cancleAuthor user == null.");
            return -1;
        }
        int ret = -1;

        HttpRequest request = HttpRequest.post(ServerUrls.accountTermsWithdrawUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        JSONObject jsonObject = new JSONObject();
        if(user.authType != -1) {
        	jsonObject.put("authType", user.authType);
        	jsonObject.put("username", user.uid);
        } else {
        	jsonObject.put("username", user.loginName);
        }
        jsonObject.put("termstoken", PolicyHolder.policyVersion);
        request.send(jsonObject.toString());
        int rspCode = request.code();
        Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s", ServerUrls.accountTermsWithdrawUrl, jsonObject.toString(), rspCode));
        if (rspCode == HttpURLConnection.HTTP_OK || rspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            ret = 0;
        }
        return ret;
    }
    /**
     * 校验手机验证码 (POST account/vcode/{phone}), 0 为通过
     */
    public int checkVcode(User user) {
        // The phone number fills the URL and only the vcode goes in the body; a non-200 reply
        // returns the checkResult code.
        String url = String.format(ServerUrls.accountVcodeUrl, user.phoneNo);
        HttpRequest request = HttpRequest.post(url);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("vcode", user.vcode);
            request.send(jsonObject.toString());
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|rsp:%s|rbody:%s", url, rspCode, rspBody));
            return rspCode == HttpURLConnection.HTTP_OK ? 0 : ServerUtils.checkResult(rspBody);
        } catch (Exception e) {
            Logger.error("AccountService", e);
            return -1;
        }
    }

    /**
     * 手机号注册: 以手机号为登录名注册
     */
    public int registerByPhone(User user) {
        // Overwrites the caller's loginName with the phone number, so registerUser sends the phone
        // under "email".
        user.loginName = user.phoneNo;
        return registerUser(user);
    }

    /**
     * 从服务器同步当前登录用户的信息并保存到本地
     */
    public void syncUserInfo() {
        // fetchUserInfo updates the logged-on user in place, so the stored row and the 655363
        // message both carry the fresh data; a non-200 reply is logged and no notification is
        // sent.
        User user = getLoginUser();
        if (user == null) return;
        try {
            userDao.update(fetchUserInfo(user));
            notifyUserChanged(user);
        } catch (Exception e) {
            Logger.error("AccountService", e);
        }
    }

    /**
     * 条款请求
     */
    public int fetchTerms() {
    	// Posts the current language and caches the returned termscode and termslink as the
    	// current policy; missing keys become "". It returns 0 on success, the checkResult code on
    	// non-200, or -1 on an exception.
    	int ret = 0;
    	HttpRequest request = HttpRequest.post(ServerUrls.accountTermsQueryUrl);
        request.contentType("application/json");
        request.header("Cookie", cookie);
        try {
            JSONObject jsonObject= new JSONObject();
            jsonObject.put("language", LanguageMgr.getCurrentLanguageTag());
            String param = jsonObject.toString();
            request.send(param);
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("AccountService", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.accountTermsQueryUrl, param,  rspCode, rspBody));
            if (rspCode != HttpURLConnection.HTTP_OK) {
            	return ServerUtils.checkResult(rspBody);
            } else {
            	jsonObject = new JSONObject(rspBody);
        		String termscode = jsonObject.optString("termscode");
        		String termslink = jsonObject.optString("termslink");
        		PolicyHolder.setCurrentPolicy(new PolicyInfo(termscode, termslink));
        		Logger.debug("AccountService", "PolicyMgr.getNewsPolicyInfo() = " + PolicyHolder.getCurrentPolicy());
            }
        } catch (Exception e) {
            Logger.error("AccountService", e);
            ret = -1;
        }
        return ret;
    }



}
