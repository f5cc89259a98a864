/*
 * Keeps the user's feedback threads and their reply messages in step between the server (through
 * FeedBackSrvDao), the local FeedbackDao and FeedbackMsgDao tables, and an in-memory list of
 * Feedback objects. onStart must run before any other method, because it creates every
 * collaborator and the cache. A thread is submitted either directly or after its logs are zipped
 * and uploaded, and then it is stored locally and merged into the cache. syncFeedbackMsgs pulls
 * every message, refreshes the cached threads and local rows, and turns replies to the current
 * user into push messages. mergeFeedback and syncFeedbackMsgs both lock on this service.
 */
package com.bririrex.app.sdk.bz.feedback.service;

import android.content.Context;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.feedback.dao.FeedBackSrvDao;
import com.bririrex.app.sdk.feedback.dao.FeedbackDao;
import com.bririrex.app.sdk.feedback.dao.FeedbackMsgDao;
import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.push.dao.PushMsgDao;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.usermgr.callback.ResultCallback;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalDevice;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 反馈管理
 *
 */
public class FeedbackService extends AbsService {
    public FeedbackDao feedbackDb;
    public FeedbackMsgDao feedbackMsgDb;
    private FeedBackSrvDao srvDao;
    private AccountService userMgr;
    private PushMsgDao pushMsgDao;
    /**
     * In-memory cache of feedback threads, each carrying its messages. It is a
     * CopyOnWriteArrayList, so the loops in syncFeedbackMsgs and findFeedbackInList can run while
     * mergeFeedback appends; each loop sees a snapshot.
     */
    private List<Feedback> feedbackList;

    public FeedbackService(Context context) {
        super(context);
    }

    @Override public void onStart() {
        srvDao = new FeedBackSrvDao();
        feedbackDb = new FeedbackDao(context);
        feedbackMsgDb = new FeedbackMsgDao(context);
        userMgr = SdkCore.getInstance().userMgr;
        pushMsgDao = new PushMsgDao(context);
        feedbackList = new CopyOnWriteArrayList<Feedback>();
    }
    
    @Override public void onStop() {
    }
    
    @Override public void onRelease() {
    }
    
    /**
     * Empties only the in-memory cache. Local table rows are left alone, and later calls that
     * merge threads rebuild the cache.
     */
    public void init(){
    	feedbackList.clear();      
    }

    /**
     * 打包日志并上传，完成后提交反馈
     */
    public void submitFeedbackWithLogs(final String feedbackDes, final ResultCallback callback) {
        // The description, date and current user are set here on the caller's thread. The terminal
        // client is read later inside doInBackground, and the first device is attached only just
        // before the upload.
        final Feedback feedback = new Feedback();
        feedback.feedbackDes = feedbackDes;
        feedback.feedbackDate = new Date();
        feedback.user = userMgr.init();
        try {
            // The caller gets onSuccess at once, before any log is packed. The real outcome
            // arrives later through onFinish on success or onError on failure.
            callback.onSuccess(null);
            new BackgroundTask<Object, Object>() {
                @Override
                protected Object doInBackground(Object obj) {
                    feedback.terminalClient = userMgr.getTerminalClient();
                    Logger.info("FeedBackService", "logs upload2ALiYun onStart");
                    File logFile = packLogs(feedbackDes);
                    return logFile;
                }

                @Override
                protected void onPostExecute(Object obj) {
                    File logFile = (File) obj;
                    // The remote path is built as "/YYYY/MM/DD/" + the user's file name + "/" +
                    // the zip name, giving for example
                    // "/YYYY/MM/DD/<user>/<yyyyMMddHHmmss>_log.zip".
                    String spec = TimeUtils.formatTime(System.currentTimeMillis(), "/yyyy/MM/dd/", false) + feedback.user.getUserNameForFile()+"/" + logFile.getName();
                    Logger.info("FeedBackService", "云端路径：" + spec);
                    SdkCore.getInstance().uploadMgr.uploadFile(logFile, spec, new ResultCallback() {
                        @Override
                        public void onStart(Object o) {

                        }

                        
                        @Override
                        public void onFinish(Object result) {
                            // If the upload result is not an UploadInfo, the feedback is still
                            // submitted, but with no log name and an unchanged description.
                            if (result instanceof UploadInfo) {
                                UploadInfo uploadInfo = (UploadInfo) result;
                                feedback.logName = uploadInfo.remotePath;
                                feedback.feedbackDes =feedbackDes+"\n"+feedback.logName;
                            }
                            
                            // The network submit runs on the thread pool, so the upload callback
                            // returns without blocking on the HTTP call.
                            ThreadPoolManager.submitTask(new NamedTask("submitFeedback") {
                                @Override
                                public void execute() {
                                    ArrayList<TerminalDevice> list = userMgr.getDevices();
                                    if (list != null && !list.isEmpty()) {
                                        feedback.terminalDev = list.get(0);
                                    }
                                    int res = srvDao.uploadFeedback(feedback);
                                    Logger.info("FeedBackService", "logs upload2ALiYun onFinish=" + res);
                                    // A result of 0 means HTTP 200, and uploadFeedback has already
                                    // copied the server id into feedback.id. The local insert and
                                    // the cache merge therefore use the real id.
                                    if (res == 0) {
                                        feedbackDb.insertFeedback(feedback);
                                        mergeFeedback(feedback);
                                        callback.onFinish(null);
                                    } else {
                                        callback.onError(null, null);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Object error, Exception exception) {
                            Logger.info("FeedBackService", "logs upload2ALiYun onUpError");
                            callback.onError(error, exception);
                        }

                        @Override
                        public void onSuccess(Object result) {

                        }
                    }, true);
                }
            };
        } catch (Exception e) {
            Logger.error("FeedBackService", e);
        }
    }

    /** 提交反馈 */
    public int submitFeedback(String feedbackDes) {
        // Submits synchronously on the calling thread. It returns 0 on success and -1 on any
        // failure, including an exception thrown while the feedback is being built.
        int res = -1;
        try {
            Feedback feedback = new Feedback();
            feedback.feedbackDes = feedbackDes;
            feedback.feedbackDate = new Date();
            feedback.terminalClient = userMgr.getTerminalClient();
            feedback.user = userMgr.init();
            ArrayList<TerminalDevice> list = userMgr.getDevices();
            if (list != null && !list.isEmpty()) {
                feedback.terminalDev = list.get(0);
            }
            // Only the first device from getDevices is attached. If that list is null or empty,
            // terminalDev stays unset.
            res = srvDao.uploadFeedback(feedback);
            if (res == 0) {
                // 本地保存数据
                feedbackDb.insertFeedback(feedback);
                mergeFeedback(feedback);
            }
        } catch (Exception e) {
            Logger.error("FeedBackService", e);
        }
        return res;
    }

    /**
     * Writes three summary text files, then copies logDir into cameraLogDir/android/ and zips the
     * top-level entries of cameraLogDir. Files that deviceMgr maps to a camera log name are zipped
     * as renamed copies, and those copies are deleted afterwards. It returns the zip, named with a
     * yyyyMMddHHmmss timestamp.
     */
    public File packLogs(String feedbackDes) {
        writeFile("baseCamera.txt", SdkCore.getInstance().deviceMgr.dumpDevices());
        writeFile("baseUser.txt", userMgr.init().toString() + "\n\n FeedBack Content：" + feedbackDes);
        writeFile("basePhone.txt", SdkCore.getInstance().phoneMgr.getDeviceInfo());


        List<File> files = new ArrayList<>();
        File srcLogFile = new File(StoreManager.logDir);
        File androidLogPath = new File(StoreManager.cameraLogDir + "android/");
        // The android copy folder is cleared first unless GlobalConfig.overseas is set; when it is
        // set, earlier copies stay and same-named files are written over.
        if (!GlobalConfig.overseas){
            FileUtils.clearDir(androidLogPath.getAbsolutePath(), (String[])null);
        }
        androidLogPath.mkdirs();
        if (srcLogFile.listFiles() != null) {
            for (File f : srcLogFile.listFiles()) {
                FileUtils.copyFile(f.getAbsolutePath(), StoreManager.cameraLogDir + "android/" + f.getName());
            }
        }
        File logDir = new File(StoreManager.cameraLogDir);
        String time = TimeUtils.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss", false);
        // The new zip is only named at this point; it is not yet created. The listing below
        // therefore cannot pick it up, and zip files left in the directory from earlier runs are
        // deleted instead of being packed.
        File zipFile = new File(StoreManager.cameraLogDir, time + "_log.zip");
        List<File> tempRenameFiles = new ArrayList<>();
        if (logDir.listFiles() != null) {
            for (File f : logDir.listFiles()) {
                if (f.getName().endsWith(".zip")) {
                    f.delete();
                    continue;
                }
                String cameraLogName = SdkCore.getInstance().deviceMgr.getLogFileName(f.getName());
                // When deviceMgr returns a non-empty name, a copy under that name goes into the
                // archive in place of the original file. The copy is recorded so it can be removed
                // once zipping ends.
                if (!StringUtils.isEmpty(cameraLogName)) {
                    File tempLogFile = new File(StoreManager.cameraLogDir, cameraLogName);
                    FileUtils.copyFile(f.getAbsolutePath(), tempLogFile.getAbsolutePath());
                    tempRenameFiles.add(tempLogFile);
                    files.add(tempLogFile);
                    continue;
                }
                files.add(f);
            }
        }

        FileUtils.zipFiles(files, zipFile, "");
        for (File f : tempRenameFiles) {
            f.delete();
        }
        return zipFile;
    }

    private void writeFile(String logName, String txt) {
        // Deleting any existing file before opening in append mode means each call leaves exactly
        // txt in the file. On a write error the failure is only logged, so the file may be missing
        // or partial.
        File file = new File(StoreManager.cameraLogDir, logName);
        if (file.exists()) {
            file.delete();
        }
        FileUtils.createDir(file.getParent());
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.append(txt);
        } catch (Exception e) {
            Logger.error("FeedBackService", e);
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    /** 发送用户反馈回复消息 */
    public int sendFeedbackMsg(FeedbackMsg msg) {
        // The local row is inserted only after the server accepts the message, which is also when
        // uploadFeedbackMsg sets msg.id from the response.
        int res = srvDao.uploadFeedbackMsg(msg);
        if (res == 0) {
            feedbackMsgDb.insertMsg(msg);
        }
        return res;
    }

    public int deleteFeedbackMsg(FeedbackMsg msg) {
        int res = srvDao.deleteFeedbackMsg(msg);
        if (res == 0) {
            feedbackMsgDb.updateMsg(msg);
            // Push entries for feedback replies are stored under the message id plus 10000, the
            // same offset syncFeedbackMsgs uses. For example, message 42 maps to push id 10042,
            // which is then marked as viewed and no longer new.
            VPushMsg pushMsg = pushMsgDao.queryByMsgId(msg.id+10000L);
            if(pushMsg != null) {
                pushMsg.msgIsNew = false;
                pushMsg.isViewed = true;
                pushMsgDao.updatePush(pushMsg);
            }
        }
        return res;
    }

    /** 根据id获取一个FeedBack */
    public Feedback getFeedback(long feedbackId) {
        // On any server failure this returns null and leaves the local table untouched. On success
        // it stamps the current user and inserts or updates the local row by id.
        Feedback feedback = srvDao.getFeedback(feedbackId);
        if (feedback != null) {
            feedback.user = userMgr.init();
            Feedback temp = feedbackDb.queryByFeedbackId(feedback.id);
            if (temp == null) {
                feedbackDb.insertFeedback(feedback);
            } else {
                feedbackDb.updateFeedback(feedback);
            }
        }
        return feedback;
    }

    public List<Feedback> listFeedbacks(int pageNum, int pageSize) {
        // A start id of -1 makes the DAO omit start_id, so the page is chosen only by pageNum and
        // pageSize.
        List<Feedback> feedbacks = srvDao.listFeedbacks(-1, pageNum, pageSize);
        if (feedbacks != null) {
            for (Feedback f : feedbacks) {
                f.user = userMgr.init();
                Feedback temp = feedbackDb.queryByFeedbackId(f.id);
                if (temp == null) {
                    feedbackDb.insertFeedback(f);
                } else {
                    feedbackDb.updateFeedback(f);
                }
                // Each fetched thread is also merged into the cache. An uncached thread costs one
                // extra request for its first message page.
                mergeFeedback(f);
            }
            // Sorted by Feedback's own natural ordering after all local writes and merges are
            // done.
            Collections.sort(feedbacks);
        } else
            feedbacks = null;
        return feedbacks;
    }

    public List<FeedbackMsg> listFeedbackMsgs(long feedbackId) {
        // Asks for only the first page, with a page size of 10.
        return listFeedbackMsgsPage(feedbackId, 1, 10);
    }

    public List<FeedbackMsg> listFeedbackMsgsPage(long feedbackId, int pageNum, int pageSize) {
        List<FeedbackMsg> logs = srvDao.listFeedbackMsgs(-1, feedbackId, pageNum, pageSize);
        // Each message is inserted or updated in the local table, keyed by its feedback id and
        // message id together.
        for (FeedbackMsg log : logs) {
            FeedbackMsg temp = feedbackMsgDb.queryByThemeAndMsgId(log.feedbackId, log.id);
            if (temp == null) {
                feedbackMsgDb.insertMsg(log);
            } else {
                feedbackMsgDb.updateMsg(log);
            }
        }
        Collections.sort(logs);
        return logs;
    }

    /**
     * Returns every message from the server, or an empty list when the request fails. For each
     * message it refreshes the matching cached thread, upserts the local row and, for replies to
     * the current user, saves and dispatches a push message.
     */
    public synchronized List<FeedbackMsg> syncFeedbackMsgs() {
        List<FeedbackMsg> msgs = srvDao.listAllFeedbackMsgs();
        if (msgs == null) {
            msgs = new ArrayList<FeedbackMsg>();
        } else {
            for (FeedbackMsg msg : msgs) {
                // Makes one server request per message; getFeedback can return null, and then no
                // cached thread is updated.
                Feedback feedbackNew = getFeedback(msg.feedbackId);
                for (Feedback f : feedbackList) {
                    // A cached thread is touched only when its id matches the freshly fetched
                    // thread. The message is appended and the thread's msgList is re-sorted.
                    if (feedbackNew != null && feedbackNew.id == f.id) {
                        f.update(feedbackNew);
                        f.addMsg2MsgList(msg);
                        Collections.sort(f.msgList);
                        break;
                    }
                }
                FeedbackMsg temp = feedbackMsgDb.queryByThemeAndMsgId(msg.feedbackId, msg.id);
                if (temp == null) {
                    feedbackMsgDb.insertMsg(msg);
                } else {
                    feedbackMsgDb.updateMsg(msg);
                }

                // Replies are matched against the current user by id. The message row has already
                // been stored above, so the continue below skips only the push step.
                if (msg.replyToUser != null && userMgr.init() != null && msg.replyToUser.id == userMgr.init().id) {
                    Feedback ft = feedbackDb.queryByFeedbackId(msg.feedbackId);
                    if (ft == null) {
                        Logger.warn("FeedBackService", "can not find feedback theme!");
                        continue;
                    }
                    VPushMsg pushMsg = new VPushMsg();
                    pushMsg.setMsgType(1);
                    pushMsg.setTargetUser(msg.replyToUser);
                    pushMsg.setMsgTheme(ft.feedbackDes);
                    // The same +10000 offset that deleteFeedbackMsg uses to find this push entry.
                    long pushMsgId = msg.id+10000;
                    pushMsg.setMsgId(pushMsgId);
                    pushMsg.setMsgCreatTime(msg.commitDate);
                    pushMsg.setMsgContent(msg.msg);
                    // Saves a new push entry or updates the existing one with the same id, then
                    // dispatches it on each sync, even if it was already saved.
                    if (pushMsgDao.queryByMsgId(pushMsg.msgId) == null) {
                        pushMsgDao.savePush(pushMsg);
                    } else {
                        pushMsgDao.updatePush(pushMsg);
                    }
                    // 分发反馈回复推送消息
                    VPushService.getInstance().dispatch(917505, pushMsg);
                }
            }
        }
        return msgs;
    }

    /** 是否有新信息 */
    public boolean hasNewMsg() {
        // This is not a local check: it runs a full syncFeedbackMsgs, with its network requests,
        // side effects and lock. It returns true as soon as any returned message has isNew set.
        boolean hasNew = false;
        for (FeedbackMsg msg : syncFeedbackMsgs()) {
            if (msg.isNew) {
                hasNew = true;
                break;
            }
        }
        return hasNew;
    }

    /**
     * If a cached thread has the same id, its messages are copied into the incoming object and the
     * cached entry is kept as it is. With no break, every cached entry with that id contributes.
     * Only a thread with no cached match gets its messages loaded and is then appended.
     */
    private synchronized void mergeFeedback(Feedback feedback) {
        if (feedback != null) {
            boolean hasE = false;
            for (Feedback f : feedbackList) {
                if (feedback.id == f.id) {
                    hasE = true;
                    feedback.add2MsgList(f.msgList);
                }
            }
            if (!hasE) {
                // A new thread loads only the first page of 10 messages from the server; a failed
                // request leaves it without messages.
                try {
                    feedback.add2MsgList(listFeedbackMsgs(feedback.id));
                } catch (Exception e) {
                    Logger.error("FeedBackService", e);
                }
                feedbackList.add(feedback);
            }
        }
    }

    /**
     * Searches only the in-memory cache and returns null when the id is not cached.
     */
    public Feedback findFeedbackInList(long feedbackId) {
        Feedback feedback = null;
        for (Feedback f : feedbackList) {
            if (f.id == feedbackId) {
                feedback = f;
                break;
            }
        }
        return feedback;
    }

    public List<Feedback> getFeedbackList() {
        // Returns the live cache itself, not a copy, so changes made by callers affect this
        // service.
        return feedbackList;
    }

    /**
     * Counts only locally stored messages of the thread that are still new and were not written by
     * the current user, matched by loginName. For example, three new messages with one written by
     * the user give 2. It returns 0 when no user is signed in.
     */
    public long countNewMsgs(long feedbackId) {
        long cnt = 0;
        User user = userMgr.init();
        if (user == null)
            return cnt;
        List<FeedbackMsg> items = feedbackMsgDb.queryByThemeId(feedbackId);
        for (FeedbackMsg msg : items) {
            if ((msg.user != null && user.loginName.equals(msg.user.loginName))
                    || (!msg.isNew)) {
                continue;
            }
            cnt++;
        }
        return cnt;
    }

    public long getFeedbackIdOfMsg(long msgId) {
        // Starts from msgId itself, so when the message is not stored locally the caller gets back
        // the msgId it passed in.
        long feedbackId = msgId;
        FeedbackMsg msg = feedbackMsgDb.queryByMsgId(msgId);
        if (msg != null) {
            feedbackId = msg.feedbackId;
        }
        return feedbackId;
    }
}
