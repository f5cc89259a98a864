package com.bririrex.app.sdk.bz.paiyouq.track;

import android.content.Context;

import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.dao.AddressDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.CommentDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.CommonMsgDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.DefaultDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.EnshrineDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.EventDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.FavDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.FragMsgDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.ResfragDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.ResfragManager;
import com.bririrex.app.sdk.bz.paiyouq.dao.ShopLocationApi;
import com.bririrex.app.sdk.bz.paiyouq.model.CommonMsg;
import com.bririrex.app.sdk.bz.paiyouq.model.EventInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.ResComment;
import com.bririrex.app.sdk.bz.paiyouq.model.ResEnshrine;
import com.bririrex.app.sdk.bz.paiyouq.model.ResFav;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragMsg;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.callback.ResultCallback;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 拍友圈管理
 */
public class PaiyouqManager extends AbsService implements MsgListener {

    public ResfragManager resfragManager;
    public FragMsgDao resfragMsgManager;
    public CommentDao commentManager;
    public FavDao favManager;
    public AddressDao addressDao;
    public EnshrineDao enshrineManager;
    public DefaultDao defaultDao;
    public ShopLocationApi extraManager;
    public CommonMsgDao commonMsgStore;
    public EventDao eventManager;
    public ResfragDao storyDao;

    private boolean uploading = false;

    public PaiyouqManager(Context context, AccountService accountService) {
        super(context);
    }

    @Override
    public void onStart() {
        resfragManager = new ResfragManager();
        resfragMsgManager = new FragMsgDao();
        storyDao = new ResfragDao(context);
        commentManager = new CommentDao();
        favManager = new FavDao();
        addressDao = new AddressDao();
        defaultDao = new DefaultDao();
        enshrineManager = new EnshrineDao();
        extraManager = new ShopLocationApi();
        eventManager = new EventDao();
        commonMsgStore = new CommonMsgDao();

        SdkCore.getInstance().phoneMgr.registerWithPriority(GlobalMsgID.PHONE_INTERNET_CONNECTED, 1000, this);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRelease() {

    }

    public void uploadCover(String filePath, User user, ResultCallback cb) {
        try {
            UploadInfo uinfo = new UploadInfo();
            uinfo.resType = UploadInfo.RES_TYPE_AVATAR;
            uinfo.localPath = filePath;
            uinfo.des = UploadInfo.getTypePath(uinfo.resType);
            uinfo.createTime = System.currentTimeMillis();
            uinfo.duration = 0;
            uinfo.isAllowCompress = false;
            SdkCore.getInstance().uploadMgr.uploadTask(uinfo, new CoverUploadListener(user, cb));
        } catch (Exception e) {
            Logger.error("StorageService", e);
        }
    }

    public void uploadBackground(String filePath, User user, ResultCallback cb) {
        try {
            UploadInfo uinfo = new UploadInfo();
            uinfo.resType = UploadInfo.RES_TYPE_AVATAR;
            uinfo.localPath = filePath;
            uinfo.des = UploadInfo.getTypePath(uinfo.resType);
            uinfo.createTime = System.currentTimeMillis();
            uinfo.duration = 0;
            uinfo.isAllowCompress = false;
            SdkCore.getInstance().uploadMgr.uploadTask(uinfo, new BackgroundUploadListener(user, cb));
        } catch (Exception e) {
            Logger.error("StorageService", e);
        }
    }

    public void uploadInfo(UploadInfo uploadInfo, ResultCallback cb) {
        SdkCore.getInstance().uploadMgr.uploadTask(uploadInfo, cb);
    }

    public ValueHolder<String> addResfrag(Resfrag frag) {
        return resfragManager.uploadResfrag(frag);
    }

    public List<EventInfo> getEvents(long userId, int querySize, int direction) {
        return eventManager.getUserActives(userId, querySize, direction);
    }

    public int addComment(ResComment comment) {
        return commentManager.addComment(comment);
    }

    public List<Resfrag> getResfrags(int querySize, int direction, long timestamp) throws TransportException {
        return resfragManager.getHotFrags(-1L, querySize, direction, timestamp);
    }

    public List<Resfrag> getResfragsCached(int querySize, int direction, long timestamp) {
        return resfragManager.getEnshrineFrags(querySize, direction, timestamp);
    }

    public List<ResfragMsg> getResfragMsgs(long key, int querySize, int direction, long timestamp)
            throws TransportException {
        return resfragMsgManager.getFragMsgs(key, querySize, direction, timestamp);
    }

    public Boolean init() {
        return resfragMsgManager.checkFragMsg();
    }

    public long getLastTime() {
        return resfragMsgManager.getFragMsgCount();
    }

    public ValueHolder<Resfrag> getResfragById(long fragId) {
        return resfragManager.getResfrag(fragId);
    }

    public List<ResComment> getComments(long fragId, int querySize, int direction) {
        return commentManager.getComments(fragId, querySize, direction);
    }

    public List<ResComment> getCommentsRange(long senderId, long fragId, int querySize, int direction) {
        return commentManager.getComments(senderId, fragId, querySize, direction);
    }

    public int setFav(ResFav fav, boolean add, long commentId) {
        return add ? favManager.addFav(fav) : favManager.queryFav(commentId);
    }

    public int setEnshrine(ResEnshrine enshrine, boolean add, long fragId) {
        int ret;
        if (add) {
            ret = enshrineManager.addEnshrine(enshrine);
            if (ret == 0) {
                SdkCore.getInstance().userMgr.dispatch(655618, fragId);
            }
        } else {
            ret = enshrineManager.queryEnshrine(fragId);
            if (ret == 0) {
                SdkCore.getInstance().userMgr.dispatch(655619, fragId);
            }
        }
        return ret;
    }

    public synchronized List<CommonMsg> getCommonMsgs() {
        List<CommonMsg> cms = commonMsgStore.fetchMessages();
        if (cms == null)
            return new ArrayList<CommonMsg>();
        else {
            for (CommonMsg commonMsg : cms) {
                VPushService pushSvr = SdkCore.getInstance().pushMgr;
                VPushMsg msg = new VPushMsg();
                if (commonMsg.user == null || StringUtils.isEmpty(commonMsg.user.loginName))
                    msg.setTargetUser(SdkCore.getInstance().userMgr.getCurrentUser());
                else
                    msg.setTargetUser(commonMsg.user);
                msg.setMsgCreatTime(commonMsg.commitDate);
                msg.setMsgContent(commonMsg.msg);
                msg.setMsgType(commonMsg.type);
                msg.setMsgTheme(commonMsg.msg);
                msg.extend = commonMsg.extend;
                msg.setMsgId(commonMsg.id + 10000);
                // 数据中已存在则更新
                if (pushSvr.msgStore.queryByMsgId(msg.msgId) == null)
                    pushSvr.msgStore.insert(msg);
                else
                    pushSvr.msgStore.update(msg);
                VPushService.getInstance().dispatch(917505, msg);
                commonMsg.isNew = false;
                commonMsgStore.submitMessage(commonMsg);
            }
        }
        return cms;
    }

    public boolean hasCommonMsgs() {
        List<CommonMsg> cms = getCommonMsgs();
        return (cms == null || cms.size() == 0) ? false : true;
    }

    @Override
    public boolean onMessage(int what, Object obj) {
        switch (what) {
            case GlobalMsgID.PHONE_INTERNET_CONNECTED:
                if (!uploading && SdkCore.getInstance().dataMgr.isAllowCollectData()) {
                    new NamedTask("upload_camera_gps_sensor_2svr") {
                        @Override
                        public void execute() {
                            if (!uploading) {
                                uploading = true;
                                try {
                                    uploadTracks();
                                } catch (Exception e2) {
                                    Logger.error("StorageService", e2);
                                }
                                uploading = false;
                            }
                        }
                    }.submit();
                }
                break;
        }
        return false;
    }

    /**
     * @return [0, 1-需要上传的数据, 2-序列号格式不符的数据, -1-不需要上传的数据]
     */
    public static int parseTrackFileType(File file) {
        if (file.getName().endsWith(".zip")) {
            // 文件名规则：beginTime_xxx@serialNum.zip
            // beginTime 格式yyyyMMddHHmmss
            String tmp = file.getName().replace(".zip", "");
            String[] arr = tmp.split("@");
            if (arr == null || arr.length != 2) {
                return -1;
            }
            String head = "([0-9]{14})_([0-9]{1,8})";
            Pattern p = Pattern.compile(head);
            Matcher m = p.matcher(arr[0]);
            if (!m.matches()) {
                return -1;
            }
            String serial = "([0-9]{8})-([0-9, a-z, A-Z]{2})([0-9, a-z, A-Z]{2})-([0-9, a-z, A-Z]{4})-([0-9, a-z, A-Z]{2})([0-9, a-z, A-Z]{2})-([0-9, a-z, A-Z]{4})([0-9, a-z, A-Z]{8})";
            p = Pattern.compile(serial);
            m = p.matcher(arr[1]);
            if (m.matches()) {
                return Device.isSpecialUuid(arr[1]) ? 0 : 1;
            }
            String filder = FileUtils.getFolderName(file.getParentFile());
            String uuid = SdkCore.getInstance().deviceMgr.getUuidByBssid(filder.substring(filder.lastIndexOf(".") + 1));
            if (uuid != null) {
                File toFile = new File(file.getParent(), arr[0] + "@" + uuid + ".zip");
                file.renameTo(toFile);
            }
            return 2;

        } else {
            return -1;
        }
    }

    private void uploadTracks() {
        File sRootPath = new File(StoreManager.trackDir);
        File[] sdChildFile = sRootPath.listFiles();
        if (!sRootPath.isDirectory() || sdChildFile == null || sdChildFile.length == 0) {
            return;
        }
        for (File cameraDir : sdChildFile) {
            File[] cameraFiles = cameraDir.listFiles();
            if (!cameraDir.isDirectory() || cameraFiles == null || cameraFiles.length == 0) {
                continue;
            }
            for (File file : cameraFiles) {
                if (file.isFile()) {
                    if (!SdkCore.getInstance().phoneMgr.networkManager.isInternetConnected()) {
                        return;
                    }
                    int type = parseTrackFileType(file);
                    String uploadDir;
                    if (type == 0) {
                        uploadDir = UploadInfo.getTypePath(5);
                    } else if (type == 1) {
                        uploadDir = UploadInfo.getTypePath(7);
                    } else {
                        return;
                    }
                    String tmp = file.getName().split("@")[0];
                    MapUtils.parseTime(tmp.substring(0, 14), true);
                    StringBuilder sb = new StringBuilder("");
                    sb.append(uploadDir).append("/");
                    sb.append(file.getName().split("@")[1].replace(".zip", "")).append("/");
                    sb.append(tmp.substring(0, 4)).append("/");
                    sb.append(tmp.substring(4, 6)).append("/");
                    sb.append(tmp.substring(6, 8)).append("/");
                    String remoteName = sb.toString() + tmp + ".zip";

                    UploadResultListener listener = new UploadResultListener();
                    Logger.info("StorageService", "驾驶数据上传路径：" + remoteName);
                    SdkCore.getInstance().uploadMgr.uploadFile(file, remoteName, listener, false);
                    while (!listener.isDone()) {
                        TimeUtils.sleep(100);
                    }
                    if (listener.uploadResult != null) {
                        // 更新数据库
                        MotionTrack track = MotionTrackManager.init().trackDb.queryByResourcePath(file.getAbsolutePath());
                        if (track != null)
                            MotionTrackManager.init().trackDb.setResourcePath(track.id, listener.uploadResult.remotePath);

                        file.delete();
                        // 上传gps 数据文件
                        if (track != null && track.isGpsTrack()) {
                            File gpsDataFile = new File(track.gpsDataPath);
                            if (gpsDataFile.exists()) {
                                remoteName = sb.toString();
                                remoteName += gpsDataFile.getName();
                                final MotionTrack track2 = track;
                                UploadResultListener listener2 = new UploadResultListener() {
                                    @Override
                                    public void onFinish(Object obj) {
                                        super.onFinish(obj);
                                        MotionTrackManager.init().trackDb.setRemoteGpsDatas(track2.id,
                                                uploadResult.remotePath);
                                    }
                                };
                                Logger.info("StorageService", "驾驶数据上传路径2：" + remoteName);
                                SdkCore.getInstance().uploadMgr.uploadFile(gpsDataFile, remoteName, listener2, false);
                            }
                        }

                    }
                }
            }
        }
    }

    class UploadResultListener implements com.bririrex.app.sdk.bz.usermgr.callback.ResultCallback {
        volatile UploadInfo uploadResult;
        volatile boolean failed;

        @Override
        public void onStart(Object uObj) {
        }

        @Override
        public void onSuccess(Object uObj) {
        }

        @Override
        public void onError(Object uObj, Exception e) {
            failed = true;
        }

        @Override
        public void onFinish(Object uObj) {
            uploadResult = (UploadInfo) uObj;
        }

        boolean isDone() {
            return failed || uploadResult != null;
        }
    }

    public int createEvent(EventInfo event) {
        return eventManager.createEvent(event);
    }

    public int joinEvent(EventInfo event, String reason) {
        if (event == null)
            return -1;
        int ret = eventManager.bindPhone(SdkCore.getInstance().userMgr.getCurrentUser().id, event.id, reason);
        if (ret == 0) {
            event.apply = 1;
            event.hasJoinUser++;
        }
        return ret;
    }

    public int cancelEventApply(EventInfo event) {
        if (event == null)
            return -1;
        int ret = eventManager.joinActive(SdkCore.getInstance().userMgr.getCurrentUser().id, event.id);
        if (ret == 0) {
            event.resfrag.status = 9;
        }
        return ret;
    }

    public int endEvent(EventInfo event) {
        if (event == null)
            return -1;
        int oldStatus = event.resfrag.status;
        event.resfrag.status = 6;
        int ret = eventManager.updateEvent(event);
        if (ret != 0)
            event.resfrag.status = oldStatus;
        return ret;
    }

    public int updateEvent(EventInfo event) {
        if (event == null)
            return -1;
        return eventManager.updateEvent(event);
    }

    public int closeEvent(EventInfo event) {
        if (event == null)
            return -1;
        int oldStatus = event.resfrag.status;
        event.resfrag.status = 7;
        int ret = eventManager.updateEvent(event);
        if (ret != 0)
            event.resfrag.status = oldStatus;
        return ret;
    }

    public int leaveEvent(EventInfo event, String reason) {
        if (event == null)
            return -1;
        int ret = eventManager.reportActive(SdkCore.getInstance().userMgr.getCurrentUser().id, event.id, reason);
        if (ret == 0) {
            event.apply = 0;
            event.hasJoinUser--;
        }
        return ret;
    }

    public int deleteEvent(EventInfo event, String reason) {
        if (event == null)
            return -1;
        int ret = eventManager.reportActive(SdkCore.getInstance().userMgr.getCurrentUser().id, event.id, reason);
        if (ret == 0) {
            event.isDelete = true;
            event.resfrag.status = 9;
        }
        return ret;
    }

    public int removeEventMember(long userId, EventInfo event, String reason) {
        if (event == null)
            return -1;
        int ret = eventManager.cancelActive(userId, event.id, reason);
        if (ret == 0) {
            event.hasJoinUser--;
            dispatch(987141, userId);
        }
        return ret;
    }

}
