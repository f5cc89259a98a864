/*
 * Works out which app and device firmware updates apply right now, then downloads, checks and
 * uploads their files. checkAllVersions fetches each version XML, parses it into UpdateInfo
 * records, merges them into the UpdateInfoProvider store and rebuilds allNeedDownInfos by
 * comparing against the running app version and every connected device. init rebuilds the same
 * list from stored records alone. downloadAllFiles walks a sorted snapshot of the list and hands
 * each missing file to startDownloadFw, which saves resume data, local paths and flags back to the
 * store; uploadDeviceFw later sends a verified file to a device. The checkingVersion, downloading,
 * uploading and appDownloading flags are tested before each flow starts, and readers iterate over
 * copies of the synchronized list.
 */
package com.bririrex.app.sdk.update;

import android.content.Context;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.DownloadProgress;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device3.CommandEventListener;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.download.info.UpdateInfo;
import com.bririrex.app.sdk.update.provider.UpdateInfoHelper;
import com.bririrex.app.sdk.update.provider.UpdateInfoProvider;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.config.ServerConfig;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.transport.callback.BaseTransferListener;
import com.bririrex.app.sdk.transport.callback.TransferCallback;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.http2.FileUploader;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.transport.download.parallel.FwDownloader;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.Md5Utils;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.VersionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** 
 * App更新管理
 */
public class UpdateManager extends AbsService implements CommandCallback, CommandEventListener, MsgListener {
    public static boolean forceCheck = false;
    /**
     * Holds the entries that currently need an update. It is null until onStart runs.
     * checkAllVersions clears and refills it, while init replaces its contents in one step, so
     * code that iterates over it first copies it into a local list.
     */
    public List<UpdateInfo> allNeedDownInfos;
    /**
     * Persistent store of UpdateInfo rows looked up by model; queryByModel, insertInfo and
     * updateByModel are the reads and writes used throughout.
     */
    public UpdateInfoProvider updateDao;
    /**
     * Set true for the whole of checkAllVersions; while it is true, startCheckVersion submits
     * nothing and checkAllVersions returns false at once.
     */
    public boolean checkingVersion = false;
    /**
     * Set true for the whole of downloadAllFiles. While it is true, startDownloadAll,
     * startCheckVersion and further downloadAllFiles runs return early.
     */
    public boolean downloading = false;
    /**
     * Set before the upload task is submitted and cleared in that task's onFinish, so only one
     * uploadDeviceFw task is queued at a time through this method.
     */
    public boolean uploading = false;
    /**
     * When false, startCheckVersion only logs and never submits a check; nothing in this class
     * changes it.
     */
    public boolean allowCheck = true;
    /**
     * Set by startDownloadFw only when the file belongs to the app's own model. While it is true,
     * every further startDownloadFw call returns without downloading; it is cleared at the end of
     * that call.
     */
    public boolean appDownloading = false;
    /**
     * When true, the internet-connected message and the device callbacks skip their rechecks; this
     * class only reads it.
     */
    public boolean deviceBusy = false;
    /**
     * Optional receiver for download progress, totals, errors and success from startDownloadFw;
     * its userData is pointed at the UpdateInfo being downloaded.
     */
    public BaseTransferListener progressListener;
    private UpdateInfoHelper updateCache;
    private FileUploader fwUploader;
    /**
     * The downloader of the startDownloadFw call in progress; it is null outside that call.
     * Message 131842 stops its threads, and onSuccess reads its saved block data.
     */
    private FwDownloader fwDownloader = null;

    public UpdateManager(Context appContext) {
        super(appContext);
    }

    @Override
    public void onStart() {
        // The list and the store are created before registering, because message 262150 calls
        // init, which needs both.
        allNeedDownInfos = Collections.synchronizedList(new ArrayList<UpdateInfo>());
        updateDao = new UpdateInfoProvider(context);
        updateCache = new UpdateInfoHelper();
        // Registers for 262150 on the device manager with a priority argument and for 131842 and
        // internet-connected on the phone manager; onMessage handles all three.
        SdkCore.getInstance().deviceMgr.registerWithPriority(262150, 1000, this);
        SdkCore.getInstance().phoneMgr.register(131842, this);
        SdkCore.getInstance().phoneMgr.register(GlobalMsgID.PHONE_INTERNET_CONNECTED, this);
    }

    @Override
    public void onStop() {
        // init runs synchronously, so allNeedDownInfos holds the stored view before the background
        // check is submitted. Only afterwards are the device state and update listeners attached,
        // whose callbacks (onEvent, onFailure) call init and updateDevUpdateFlag.
        init();
        startCheckVersion();
        SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);
        SdkCore.getInstance().deviceMgr.addDevUpdateListener(this);
    }

    @Override
    public void onRelease() {

    }

    /**
     * 检查所有版本更新信息
     */
    private boolean checkAllVersions() {
        // Runs on a pool thread submitted by startCheckVersion. It downloads every version source,
        // merges the parsed records into the store and rebuilds allNeedDownInfos against the app
        // and connected devices. It returns false without doing anything when a check is already
        // running, and true after a completed run.
        if (checkingVersion) {
            return false;
        }
        checkingVersion = true;
        // Message 459010 is sent before any work. The run ends with 459011 carrying the success
        // flag, which is false if any source failed.
        dispatch(459010, null);
        List<Device> devices = SdkCore.getInstance().deviceMgr.getDevList();
        Logger.debug("UpdateMgr", "updateAllUpdateVerInfo() allNeedDownInfos.clear():");
        // The shared list is cleared before any source is fetched, so readers may see it empty or
        // partly filled until this run ends.
        allNeedDownInfos.clear();
        // In the Custom_DOD variant every device's customModel is a source besides the default
        // URL. The set means each distinct source is downloaded once.
        Set<String> updateXmlFiles = collectUpdateNames(devices);
        HttpDownloader downloader = new HttpDownloader();
        List<UpdateInfo> newUpdateVerInfos = new ArrayList<UpdateInfo>();
        List<UpdateInfo> updateVerInfos;
        boolean success = true;
        // One temporary file is reused for every source. It is deleted before each download so
        // that a file left by the previous source is never parsed as the current one.
        File tmpFile = new File(StoreManager.tmpDir + "fw_version.xml");
        for (String xmlName : updateXmlFiles) {
            try {
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                downloader.download(xmlName, tmpFile, null, false);
                // A download that leaves no file marks the run as failed and moves to the next
                // source. The records from the other sources are still merged.
                if (!tmpFile.exists()) {
                    Logger.info("UpdateMgr", "download version file failed." + xmlName);
                    success = false;
                    continue;
                }
                // Records from all sources are gathered first and merged afterwards, so a failed
                // source only lowers the success flag.
                updateVerInfos = parseUpdateList(tmpFile, xmlName);
                newUpdateVerInfos.addAll(updateVerInfos);
                Logger.debug("UpdateMgr", "after parse xml  info:" + newUpdateVerInfos.toString());
            }
            catch (IOException e) {
                Logger.error("UpdateMgr", "download version file exception." + xmlName, e);
                success = false;
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                continue;
            }

        }
        UpdateInfo dbInfo;
        // Each parsed record is matched to the stored row of the same model. It is inserted when
        // there is none, and the stored row is overwritten when the version or checksum changed.
        // The stored or new record is then compared with what is installed to decide whether it
        // goes into allNeedDownInfos.
        for (UpdateInfo info : newUpdateVerInfos) {
            // APP
            if (info.updateType == 0) {
                // App records are only used when their model equals the current variant's full id;
                // app entries for other variants are ignored.
                if (info.model.equals(GlobalConfig.variant.getFullId())) {
                    dbInfo = updateDao.queryByModel(GlobalConfig.variant.getFullId());
                    if (dbInfo == null) {
                        updateDao.insertInfo(info);
                        dbInfo = info;
                    }
                    else {
                        // The new record takes over the stored row id, so updateByModel rewrites
                        // that row instead of adding another.
                        if (isNeedUpdateDbInfo(dbInfo, info)) {
                            info.updateId = dbInfo.updateId;
                            updateDao.updateByModel(info);
                            dbInfo = info;
                        }
                    }
                    // The running app version is compared with the stored or new record; for
                    // example versionTag 1.2 against 1.3 lists the record when VersionUtil.compare
                    // ranks 1.2 lower.
                    dbInfo.isNeedUpdate = isLowerVersion(SdkCore.getInstance().versionTag, dbInfo.version);
                    if (dbInfo.isNeedUpdate) {
                        allNeedDownInfos.add(dbInfo);
                        File file = new File(dbInfo.localFilePath);
                        // A recorded local file that no longer exists makes the record reset with
                        // reset(0) and saved again.
                        if (!file.exists()) {
                            dbInfo.reset(0);
                            updateDao.updateByModel(dbInfo);
                        }
                    }
                    Logger.info("UpdateMgr", "current.app.version:" + SdkCore.getInstance().versionTag + " server.info:" + info);
                }
            }
            // ROV
            // EDOG（CUSTOM）
            else if (info.updateType == 1 || info.updateType == 2) {
                Logger.info("UpdateMgr", info.toString());
                dbInfo = updateDao.queryByModel(info.model);
                if (dbInfo == null) {
                    updateDao.insertInfo(info);
                    dbInfo = info;
                }
                else {
                    // When the version differs, the new record replaces dbInfo. The part test that
                    // follows then compares the record with itself and is false, so the part
                    // branch runs only for an unchanged version whose part checksum changed.
                    if (isNeedUpdateDbInfo(dbInfo, info)) {
                        Logger.info("UpdateMgr", "isNeedUpdateDbInfo(dbInfo, info)");
                        info.updateId = dbInfo.updateId;
                        dbInfo.reset(1);
                        updateDao.updateByModel(info);
                        dbInfo = info;
                    }
                    if (isPartChanged(dbInfo, info)) {
                        Logger.info("UpdateMgr", "isNeedUpdateDbPartInfo(dbInfo, info)");
                        info.updateId = dbInfo.updateId;
                        dbInfo.reset(2);
                        updateDao.updateByModel(info);
                        dbInfo = info;
                    }
                }
                // add update ROV,EDOG Info for Device
                for (Device dev : devices) {
                    if (dev.isVirtual() || !dev.isConnected) {
                        continue;
                    }
                    if (allNeedDownInfos.contains(info)) {
                        continue;
                    }
                    // In the Custom_DOD variant only customModel is matched and only the full file
                    // is looked at. Otherwise the record is matched against the main model, where
                    // both full and part files are checked, or against eDogModel, where only the
                    // full file is checked.
                    if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD) {
                        if (info.model.equalsIgnoreCase(dev.customModel)) {
                            if (isLowerVersion(dev.version, info.version)) {
                                info.isNeedUpdate = true;
                                allNeedDownInfos.add(info);
                                File file = new File(dbInfo.localFilePath);
                                if (!file.exists()) {
                                    dbInfo.reset(0);
                                    updateDao.updateByModel(dbInfo);
                                }
                            }
                            Logger.info("UpdateMgr", "current.globex.dev.version:" + dev.version + " server.info:" + info);
                        }
                    }
                    else {
                        if (info.model.equalsIgnoreCase(dev.model)) {
                            if (isLowerVersion(dev.version, info.version)) {
                                info.isNeedUpdate = true;
                                allNeedDownInfos.add(info);
                                File file = new File(dbInfo.localFilePath);
                                if (!file.exists()) {
                                    dbInfo.reset(0);
                                    updateDao.updateByModel(dbInfo);
                                }
                                else {
                                    // The flag is set from the file's existence alone; checksums
                                    // are checked later by isFirmwareValid.
                                    info.isDownload = true;
                                }

                                file = new File(dbInfo.localPartFilePath);
                                if (!file.exists()) {
                                    dbInfo.reset(2);
                                    updateDao.updateByModel(dbInfo);
                                }
                                else {
                                    info.isPartDownload = true;
                                }
                            }
                            Logger.info("UpdateMgr", "current.acme.dev.version:" + dev.version + " server.info:" + info);
                        }
                        // edog
                        else if (info.model.equalsIgnoreCase(dev.eDogModel)) {
                            if (isLowerVersion(dev.eDogVersion, info.version)) {
                                info.isNeedUpdate = true;
                                allNeedDownInfos.add(info);
                                File file = new File(dbInfo.localFilePath);
                                Logger.debug("UpdateMgr", "file.exists():" + file.exists());
                                if (!file.exists()) {
                                    // A missing secondary firmware file resets the record with
                                    // reset(1), not reset(0) as in the main and Custom_DOD
                                    // branches.
                                    dbInfo.reset(1);
                                    updateDao.updateByModel(dbInfo);
                                }
                                else {
                                    Logger.debug("UpdateMgr", "info.isDownload:" + info.isDownload);
                                    info.isDownload = true;
                                }
                                Logger.debug("UpdateMgr", "info.isDownload:" + info.isDownload);
                            }
                            else if (dev.edogUpdateFlag == 1) {
                                info.isNeedUpdate = true;
                                allNeedDownInfos.add(info);
                            }
                            Logger.info("UpdateMgr", "current.acme.edog.version:" + dev.eDogVersion + " server.info:" + info);
                        }

                    }
                }
            }
        }

        Logger.debug("UpdateMgr", "after judge update allNeedDownInfos:" + allNeedDownInfos.toString());
        // Downloads start on their own only when Wi-Fi internet is connected. startDownloadAll
        // just submits a task, so the rest of this method does not wait for it.
        if (SdkCore.getInstance().phoneMgr.networkManager.isWifiInternetConnected()) {
            Logger.debug("UpdateMgr", "AppLib.getInstance().phoneMgr.netMgr.isInternetWifiConnected()");
            startDownloadAll();
        }
        // When no source produced any record, init rebuilds the list from the store; init itself
        // sends 459009, so that message goes out on both paths.
        if (newUpdateVerInfos.size() > 0) {
            dispatch(459009, null);
        }
        else {
            init();
        }
        dispatch(459011, success);
        checkingVersion = false;
        return true;
    }

    /**
     * Rebuilds allNeedDownInfos from stored records only, with no network access. Unlike
     * checkAllVersions, it skips busy devices and records without a download URL, and it neither
     * looks at local files nor sets download flags. Results go into a local list first, so the
     * shared list is empty only between the clear and the addAll.
     */
    public void init() {

        Logger.debug("UpdateMgr", "before forceRefreshUpdateInfo()");
        List<Device> devices = SdkCore.getInstance().deviceMgr.getDevList();
        List<UpdateInfo> dbInfos = updateDao.queryAll();
        List<UpdateInfo> dbNeedInfos = new ArrayList<UpdateInfo>();
        for (UpdateInfo info : dbInfos) {
            if (isUrlEmpty(info)) {
                continue;
            }
            if (info.updateType == 0) {
                if (info.model.equals(GlobalConfig.variant.getFullId())) {
                    info.isNeedUpdate = isLowerVersion(SdkCore.getInstance().versionTag, info.version);
                    if (info.isNeedUpdate) {
                        dbNeedInfos.add(info);
                    }
                    Logger.info("UpdateMgr", "current.app.version:" + SdkCore.getInstance().versionTag + " database.info:"
                            + info);
                }
            }
            else if (info.updateType == 1 || info.updateType == 2) {
                // add update ROV,EDOG Info for Device
                for (Device dev : devices) {
                    // Busy or virtual devices contribute nothing here, so an update for a device
                    // that is busy drops out of the list until a later rebuild.
                    if (dev.isVirtual() || dev.isBusy()) {
                        continue;
                    }
                    if (!dev.isConnected) {
                        continue;
                    }
                    if (dbNeedInfos.contains(info)) {
                        continue;
                    }

                    if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD) {
                        // In the Custom_DOD variant a record is listed when it matches customModel
                        // and the device version is lower.
                        if (info.model.equalsIgnoreCase(dev.customModel) && isLowerVersion(dev.version, info.version)) {
                            info.isNeedUpdate = true;
                            dbNeedInfos.add(info);
                        }
                        Logger.info("UpdateMgr", "current.globex.dev.version:" + dev.version + " database.info:" + info);
                    }
                    else {
                        if (info.model.equalsIgnoreCase(dev.model)) {
                            if (isLowerVersion(dev.version, info.version)) {
                                info.isNeedUpdate = true;
                                dbNeedInfos.add(info);
                            }
                            Logger.info("UpdateMgr", "current.acme.dev.version:" + dev.version + " database.info:" + info);
                        }
                        else if (info.model.equalsIgnoreCase(dev.eDogModel)) {
                            if (isLowerVersion(dev.eDogVersion, info.version)) {
                                info.isNeedUpdate = true;
                                dbNeedInfos.add(info);
                            }
                            else if (dev.edogUpdateFlag == 1) {
                                info.isNeedUpdate = true;
                                dbNeedInfos.add(info);
                            }
                            Logger.info("UpdateMgr", "current.acme.edog.version:" + dev.eDogVersion + " database.info:" + info);
                        }
                    }
                }
            }
        }

        Logger.debug("UpdateMgr", "forceRefreshUpdateInfo() allNeedDownInfos.clear():");
        allNeedDownInfos.clear();
        allNeedDownInfos.addAll(dbNeedInfos);
        Logger.debug("UpdateMgr", "after forceRefreshUpdateInfo allNeedDownInfos:" + allNeedDownInfos.toString());
        dispatch(459009, null);
    }

    private boolean isUrlEmpty(UpdateInfo info) {
        // True for a null or zero-length URL.
        return info.downloadUrl == null || "".equals(info.downloadUrl);
    }

    private boolean isNeedUpdateDbInfo(UpdateInfo dbInfo, UpdateInfo info) {
        // True when the versions differ ignoring case, or both checksums are present and differ. A
        // checksum missing on either side never counts as a change, so "1.0" with no checksum
        // against "1.0" with one gives false.
        return (!dbInfo.version.equalsIgnoreCase(info.version) || (dbInfo.md5Code != null && info.md5Code != null
                && !dbInfo.md5Code.equals(info.md5Code)));
    }

    private boolean isPartChanged(UpdateInfo dbInfo, UpdateInfo info) {
        // Same rule as isNeedUpdateDbInfo, applied to the part-package checksum.
        return (!dbInfo.version.equalsIgnoreCase(info.version) || (dbInfo.md5PartCode != null && info.md5PartCode != null
                && !dbInfo.md5PartCode.equals(info.md5PartCode)));
    }

    /**
     * Answers whether every listed entry has the files its devices need, taking the file kind for
     * each entry from getUpdateType and handing it to isDownloaded. An empty list gives true.
     */
    public boolean isAllUpdateFileReady() {
        List<UpdateInfo> allInfos = new ArrayList<UpdateInfo>();
        allInfos.addAll(this.allNeedDownInfos);
        for (UpdateInfo info : allInfos) {
            int updateType = getUpdateType(info);
            Logger.debug("UpdateMgr", "isAllUpdateFileReady updateType:" + updateType + "  info:" + info.toString());
            if (!info.isDownloaded(updateType)) {
                return false;
            }
        }
        return true;
    }

    // 当前设备是否需要更新
    public boolean isDeviceNeedUpdate(Device dev) {
        // True when any listed entry matches the device's main or secondary model ignoring case.
        // Null models are skipped, and versions are not compared again because the list was
        // already filtered.
        Logger.debug("UpdateMgr", "isDevNedUpdate:" + allNeedDownInfos.toString());
        List<UpdateInfo> needDownInfosCopy = new ArrayList<UpdateInfo>();
        needDownInfosCopy.addAll(allNeedDownInfos);
        for (UpdateInfo info : needDownInfosCopy) {
            if (dev.model != null && dev.model.equalsIgnoreCase(info.model) || dev.eDogModel != null
                    && dev.eDogModel.equalsIgnoreCase(info.model)) {
                return true;
            }
        }
        return false;
    }

    public boolean needsUpdate(Device dev) {
        // Gives the same answer as isDeviceNeedUpdate.
        return isDeviceNeedUpdate(dev);
    }

    public UpdateInfo findUpdateInfo(Device dev) {
        // Returns the first listed entry whose model matches the device's main model ignoring
        // case, or null; secondary models are not matched.
        List<UpdateInfo> needDownInfosCopy = new ArrayList<UpdateInfo>();
        needDownInfosCopy.addAll(allNeedDownInfos);
        for (UpdateInfo info : needDownInfosCopy) {
            if (dev.model != null && dev.model.equalsIgnoreCase(info.model)) {
                return info;
            }
        }
        return null;
    }

    public boolean hasUpdateFor(Device dev) {
        // Compares the main model only and calls equalsIgnoreCase on dev.model directly, so the
        // device's model must be set.
        List<UpdateInfo> needDownInfosCopy = new ArrayList<UpdateInfo>();
        needDownInfosCopy.addAll(allNeedDownInfos);
        for (UpdateInfo info : needDownInfosCopy) {
            if (dev.model.equalsIgnoreCase(info.model)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDownloadedUpdate() {
        // True when any device firmware entry has its full or its part file flagged as downloaded;
        // app entries never count.
        List<UpdateInfo> needDownInfosCopy = new ArrayList<UpdateInfo>();
        needDownInfosCopy.addAll(allNeedDownInfos);
        for (UpdateInfo info : needDownInfosCopy) {
            if ((info.isDownload || info.isPartDownload)
                    && (info.updateType == 1 || info.updateType == 2)) {
                return true;
            }
        }
        return false;
    }

    public boolean isMainFwUpdatable(Device dev) {
        // Reads the store rather than the list: true when a row exists for the main model and its
        // version is newer than the device's. uploadDeviceFw uses this to choose main or secondary
        // firmware.
        UpdateInfo dbInfo = updateDao.queryByModel(dev.model);
        return dbInfo != null && isLowerVersion(dev.version, dbInfo.version);
    }

    public boolean isSubFwUpdatable(Device dev) {
        // Like isMainFwUpdatable for the secondary model, but also requires a download URL on the
        // stored row.
        UpdateInfo dbInfo = updateDao.queryByModel(dev.eDogModel);
        return dbInfo != null && !isUrlEmpty(dbInfo) && isLowerVersion(dev.eDogVersion, dbInfo.version);
    }

    /**
     * 开启获取更新信息
     */
    public void startCheckVersion() {
        // Returns at once on every path. The check is skipped while one is running or a download
        // is active, for one excluded app variant, and when updates are disabled; all of these
        // print the same log line.
        if (checkingVersion || downloading || GlobalConfig.variant == GlobalConfig.AppVariant.Custom_philips
                || !GlobalConfig.isUpdateEnabled()) {
            Logger.info("UpdateMgr", "the check version has started.");
        }
        else {
            if (!allowCheck) {
                Logger.info("UpdateMgr", "not allow check version info.");
            }
            else {
                ThreadPoolManager.submitTask(new NamedTask("checkver_updatefile") {
                    @Override
                    public void execute() {
                        checkAllVersions();
                    }
                });
            }
        }
    }

    /**
     * 
     * @param file xml解析文件
     * @param xmlName 来源xml名称
     * @return 解析记录
     */
    private List<UpdateInfo> parseUpdateList(File file, String xmlName) {
        // Custom_DOD sources whose file name is not fw_version.xml are the per-device customModel
        // sources and use the single-record format; everything else uses the multi-model format.
        if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD && !FileUtils.getFileName(xmlName).equalsIgnoreCase("fw_version.xml")) {
            return parseDodXml(file, xmlName);
        }
        else {
            return parseVyouXml(file, xmlName);
        }
    }

    /**
     * Reads one record from a per-device source and tags it updateType 1 with the source name as
     * model. Parsing stops at the first end tag seen after both a URL and a version are known. The
     * result holds at most one record, and it is empty when either value is missing or parsing
     * throws.
     */
    private List<UpdateInfo> parseDodXml(File file, String xmlName) {
        FileInputStream fis = null;
        List<UpdateInfo> newInfos = new ArrayList<UpdateInfo>();
        UpdateInfo info = new UpdateInfo();
        info.updateType = 1;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = factory.newPullParser();
            fis = new FileInputStream(file);
            // 为pull解析器设置要解析的xml数据
            pullParser.setInput(fis, "UTF-8");

            // nextText leaves the parser on the element's own end tag, which the next() at the
            // bottom steps over. The completion test therefore fires on the end tag of an element
            // that was not read that way, such as an enclosing one.
            while (pullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (pullParser.getEventType() == XmlPullParser.START_TAG) {
                    if ("FilePath".equalsIgnoreCase(pullParser.getName())) {
                        info.downloadUrl = pullParser.nextText().trim();
                        info.fileName = FileUtils.getFileName(info.downloadUrl);
                        info.model = xmlName;
                    }
                    else if ("Version".equalsIgnoreCase(pullParser.getName())) {
                        // 当前标签是version标签
                        info.version = pullParser.nextText().trim();
                    }
                    else if ("CheckValue".equalsIgnoreCase(pullParser.getName())) {
                        // CheckValue and CheckMethord are read only to move the parser past their
                        // text; their values are dropped.
                        pullParser.nextText().trim();
                    }
                    else if ("CheckMethord".equalsIgnoreCase(pullParser.getName())) {
                        pullParser.nextText();
                    }
                    else if ("des".equalsIgnoreCase(pullParser.getName())) {
                        info.des = pullParser.nextText().trim();
                    }
                    else if ("size".equalsIgnoreCase(pullParser.getName())) {
                        try {
                            // Size is given in kilobytes and turned into bytes by multiplying by
                            // 1000, so 2048 becomes 2048000. A value that is not a number is
                            // logged and leaves both fields unchanged.
                            info.sizeKb = Long.parseLong(pullParser.nextText().trim());
                            info.fileSize = info.sizeKb * 1000;
                        }
                        catch (Exception e) {
                            Logger.error("UpdateMgr", "", e);
                        }
                    }
                }
                else if (pullParser.getEventType() == XmlPullParser.END_TAG
                        && !StringUtils.isEmpty(info.downloadUrl) && !StringUtils.isEmpty(info.version)) {
                    newInfos.add(info);
                    break;
                }
                pullParser.next();
            }
        }
        catch (Exception e) {
            Logger.debug("UpdateMgr", e);
        }
        finally {
            IoUtils.close(fis);
        }
        return newInfos;
    }

    /**
     * Reads a multi-model source. Each model element with a name attribute opens a record, child
     * elements fill it while foundModel is true, and the closing model tag appends it. Child
     * elements outside a model are ignored. Any exception, such as a model tag without a name
     * attribute, ends parsing and returns the records finished so far.
     */
    private List<UpdateInfo> parseVyouXml(File file, String xmlName) {
        FileInputStream fis = null;
        List<UpdateInfo> newInfos = new ArrayList<UpdateInfo>();
        boolean foundModel = false;
        UpdateInfo info = new UpdateInfo();
        try {
            Logger.info("UpdateMgr", "LanguageMgr.getAppLanStr() = " + LanguageMgr.getCurrentLanguageTag());
            // XML解析
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = factory.newPullParser(); // 创建xml解析器
            fis = new FileInputStream(file);
            pullParser.setInput(fis, "UTF-8"); // 为pull解析器设置要解析的xml数据
            while (pullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (pullParser.getEventType() == XmlPullParser.START_TAG) {
                    if ("model".equalsIgnoreCase(pullParser.getName())) {
                        // 设置解析标签状态
                        foundModel = true;
                        // 当前解析标签是model标签，继续解析xml文件，获取提供的属性值
                        info.model = pullParser.getAttributeValue("", "name").trim();
                        // Names starting with camera_app_android become app records (updateType
                        // 0); all other names become device firmware records.
                        if (info.model.startsWith("camera_app_android")) {
                            info.updateType = 0;
                        }
                        else if (info.model.startsWith("")) {
                            info.updateType = 2;
                        }
                        else {
                            info.updateType = 1;
                        }
                    }
                    if (foundModel) {
                        if ("file_name".equalsIgnoreCase(pullParser.getName())) {
                            info.fileName = pullParser.nextText().trim();
                            // The download URL is ServerConfig.baseUrl followed by the file name;
                            // the part URL below is built the same way.
                            info.downloadUrl = ServerConfig.baseUrl + info.fileName;
                        }
                        else if ("version".equalsIgnoreCase(pullParser.getName())) {
                            info.version = pullParser.nextText().trim();
                        }
                        else if ("".equalsIgnoreCase(pullParser.getName())) {
                            info.md5Code = pullParser.nextText().trim();
                        }
                        else if ("des".equalsIgnoreCase(pullParser.getName())) {
                            info.des = pullParser.nextText().trim();
                        }
                        else if ("des_en".equalsIgnoreCase(pullParser.getName())) {
                            info.desEn = pullParser.nextText().trim();
                        }
                        else if ("des_fr".equalsIgnoreCase(pullParser.getName())) {
                            info.desFr = pullParser.nextText().trim();
                        }
                        else if ("des_cn".equalsIgnoreCase(pullParser.getName())) {
                            info.desCn = pullParser.nextText().trim();
                        }
                        else if ("des_cnt".equalsIgnoreCase(pullParser.getName())) {
                            info.desCnt = pullParser.nextText().trim();
                        }
                        else if ("des_it".equalsIgnoreCase(pullParser.getName())) {
                            info.desIt = pullParser.nextText().trim();
                        }
                        else if ("des_pt".equalsIgnoreCase(pullParser.getName())) {
                            info.desPt = pullParser.nextText().trim();
                        }
                        else if ("des_es".equalsIgnoreCase(pullParser.getName())) {
                            info.desEs = pullParser.nextText().trim();
                        }
                        else if ("des_de".equalsIgnoreCase(pullParser.getName())) {
                            info.desDe = pullParser.nextText().trim();
                        }
                        else if ("des_ru".equalsIgnoreCase(pullParser.getName())) {
                            info.desRu = pullParser.nextText().trim();
                        }
                        else if ("size".equalsIgnoreCase(pullParser.getName())) {
                            try {
                                info.sizeKb = Long.parseLong(pullParser.nextText().trim());
                                // Kilobytes times 1000, as in parseDodXml; a value that is not a
                                // number is logged and the previous sizes stay.
                                info.fileSize = info.sizeKb * 1000;
                            }
                            catch (Exception e) {
                                Logger.error("UpdateMgr", "", e);
                            }
                        }
                        else if ("part_file_name".equalsIgnoreCase(pullParser.getName())) {
                            info.filePartName = pullParser.nextText().trim();
                            info.downPartUrl = ServerConfig.baseUrl + info.filePartName;
                        }
                        else if ("part_version".equalsIgnoreCase(pullParser.getName())) {
                            info.partVersion = pullParser.nextText().trim();
                        }
                        else if ("part_md5".equalsIgnoreCase(pullParser.getName())) {
                            info.md5PartCode = pullParser.nextText().trim();
                        }
                        else if ("part_size".equalsIgnoreCase(pullParser.getName())) {
                            try {
                                info.partSizeKb = Long.parseLong(pullParser.nextText().trim());
                                info.partFileSize = info.partSizeKb * 1000;
                            }
                            catch (Exception e) {
                                Logger.error("UpdateMgr", "", e);
                            }
                        }
                    }
                }
                else if (pullParser.getEventType() == XmlPullParser.END_TAG) {
                    // The record is appended even if some fields never appeared. A fresh object is
                    // then started so that the next model cannot change the one already in the
                    // list.
                    if ("model".equalsIgnoreCase(pullParser.getName())) {
                        foundModel = false;
                        newInfos.add(info);
                        info = new UpdateInfo();
                    }
                }
                pullParser.next();// 获取下一个解析事件
            }
        }
        catch (Exception e) {
            Logger.debug("UpdateMgr", e);
        }
        finally {
            IoUtils.close(fis);
        }

        return newInfos;
    }

    /**
     * 固件文件校验
     */
    public static boolean isFirmwareValid(UpdateInfo info, int deviceType) {
        // Checks a downloaded file in the temp directory: deviceType 2 checks the part file
        // against md5PartCode, and 0 or 1 check the full file against md5Code. It returns false
        // for a name that resolves outside the temp directory or a missing file, and true without
        // hashing when the matching checksum is empty. Any other deviceType, such as 3, ends at
        // the final test and gives false whenever the file exists.
        File fwFile = null;
        if (deviceType == 2) {
            fwFile = fwFileOf(info.filePartName);
        }
        else {
            fwFile = fwFileOf(info.fileName);
        }
        if (fwFile == null)
            return false;
        Logger.info("UpdateMgr", "fwFile.getAbsolutePath():" + fwFile.getAbsolutePath() + " type:" + deviceType);
        if (!fwFile.exists())
            return false;
        if (((deviceType == 1 || deviceType == 0) && StringUtils.isEmpty(info.md5Code))
                || (deviceType == 2 && StringUtils.isEmpty(info.md5PartCode))) {
            return true;
        }
        String fileMd5 = Md5Utils.md5OfFile(fwFile);
        Logger.info("UpdateMgr", StoreManager.tmpDir + info.fileName + "--md5:::file:" + fileMd5 + ", server:" + info.md5Code
                + " ver.md5PartCode" + info.md5PartCode);
        // Checksums are compared ignoring case, so an upper-case server value matches a lower-case
        // file hash.
        if (!((deviceType == 1 || deviceType == 0) && info.md5Code.equalsIgnoreCase(fileMd5))
                && !(deviceType == 2 && info.md5PartCode.equalsIgnoreCase(fileMd5))) {
            return false;
        }
        return true;
    }

    /**
     * 下载所有固件文件
     */
    private void downloadAllFiles() {
        // Runs on the pool thread from startDownloadAll and returns at once when a run is active
        // or nothing is listed. For each entry whose needed files are not yet flagged as
        // downloaded, it calls startDownloadFw with 0, 1 or 2. When the loop ends it sends 262147
        // through the device manager and 459012 through this service.
        if (downloading) {
            return;
        }
        if (allNeedDownInfos.isEmpty()) {
            return;
        }
        downloading = true;
        List<UpdateInfo> needDownInfosCopy = new ArrayList<UpdateInfo>();
        needDownInfosCopy.addAll(allNeedDownInfos);
        // The copy is ordered by UpdateInfo's own compareTo, which sets the download order; the
        // shared list is left as it is.
        Collections.sort(needDownInfosCopy);
        for (UpdateInfo info : needDownInfosCopy) {
            // An entry is skipped when its full file is flagged and it has no part version, or
            // when it has a part version and both files are flagged.
            if (info.isDownload && info.partVersion.equals("") || !"".equals(info.partVersion) && info.isDownload && info.isPartDownload) {
                continue;
            }
            if ("".equals(info.partVersion)) {
                startDownloadFw(info, 0);
            }
            else {
                int updateType = getUpdateType(info);
                Logger.debug("UpdateMgr", "downType:" + updateType);
                // updateType 3 fetches both files, 2 only the part file and 1 only the full file,
                // each unless its flag is already set.
                if (updateType == 3) {
                    if (!info.isDownload)
                        startDownloadFw(info, 1);
                    if (!info.isPartDownload)
                        startDownloadFw(info, 2);
                }
                else {
                    if (updateType == 2 && !info.isPartDownload) {
                        startDownloadFw(info, 2);
                    }
                    else if (updateType == 1 && !info.isDownload) {
                        startDownloadFw(info, 1);
                    }
                }
            }
        }
        SdkCore.getInstance().deviceMgr.dispatch(262147, null);
        dispatch(459012, null);
        downloading = false;
    }

    /**
     * Decides which file devices with this main model need: 1 for the full file, 2 for the part
     * file only, 3 for both. A device gets the full file when there is no part version or it is
     * older than partVersion. Otherwise it gets the part file when its version differs from the
     * target. For example, with partVersion 2.0 and version 2.1, a device at 1.5 and one at 2.0
     * give 3. No list or no matching device leaves the default 1.
     */
    public int getUpdateType(UpdateInfo info) {
        int rst = 1;
        List<Device> devices = SdkCore.getInstance().deviceMgr.getDevList();
        if (devices != null) {
            List<Device> updateDevices = new ArrayList<Device>();
            for (Device dev : devices) {
                if (info.model.equalsIgnoreCase(dev.model)) {
                    updateDevices.add(dev);
                }
            }
            boolean fromAll = false;
            boolean fromMain = false;
            for (Device dev : updateDevices) {
                if (StringUtils.isEmpty(info.partVersion) || isLowerVersion(dev.version, info.partVersion)) {
                    fromAll = true;
                }
                else {
                    if (!dev.version.equalsIgnoreCase(info.version)) {
                        fromMain = true;
                    }
                }
            }
            // When no device needs either file, the default 1 stays.
            if (fromAll && fromMain) {
                rst = 3;
            } else if (fromAll && !fromMain) {
                rst = 1;
            } else if (!fromAll && fromMain) {
                rst = 2;
            }
        }
        return rst;
    }

    /**
     * Needs an exact, case-sensitive match on the main model plus power on, upgradeEnabled, a
     * newer version and canUpgrade; no file is checked.
     */
    public boolean isMainDevUpdateReady(Device dev) {
        List<UpdateInfo> needDownInfosCopy = new ArrayList<UpdateInfo>();
        needDownInfosCopy.addAll(this.allNeedDownInfos);
        for (UpdateInfo info : needDownInfosCopy) {
            if (info.model.equals(dev.model)) {
                if (dev.powerOn && dev.upgradeEnabled && isLowerVersion(dev.version, info.version) && dev.canUpgrade()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches the secondary model exactly and needs a download URL. Unlike the main check it does
     * not require power on.
     */
    public boolean isSubDevUpdateReady(Device dev) {
        List<UpdateInfo> needDownInfosCopy = new ArrayList<UpdateInfo>();
        needDownInfosCopy.addAll(this.allNeedDownInfos);
        for (UpdateInfo info : needDownInfosCopy) {
            if (info.model.equals(dev.eDogModel)) {
                if (dev.upgradeEnabled && isLowerVersion(dev.eDogVersion, info.version) && !isUrlEmpty(info) && dev.canUpgrade()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 返回所有待下载文件总大小
     */
    public long getTotalSize() {
        // Sums doneBytes, which is fileSize or partFileSize, of the unfinished tasks from
        // getDownloadTasks(false). Before any download that is the size from the XML; onProgress
        // then overwrites it with the byte count the downloader reports.
        List<DownloadProgress> tasks = getDownloadTasks(false);
        long size = 0;
        for (DownloadProgress progress : tasks) {
            size += progress.doneBytes;
        }
        return size;
    }

    private String getLocalizedDesc(UpdateInfo info) {
        String dsc = "";
        if ("".equals(LanguageMgr.getCurrentLanguageTag())) {
            dsc = info.desEn;
        }
        else if ("".equals(LanguageMgr.getCurrentLanguageTag())) {
            dsc = info.desCn;
        }
        else if ("".equals(LanguageMgr.getCurrentLanguageTag())) {
            dsc = info.desCnt;
        }
        else if ("".equals(LanguageMgr.getCurrentLanguageTag())) {
            dsc = info.desRu;
        }
        else if ("".equals(LanguageMgr.getCurrentLanguageTag())) {
            dsc = info.desPt;
        }
        else if ("".equals(LanguageMgr.getCurrentLanguageTag())) {
            dsc = info.desEs;
        }
        else if ("".equals(LanguageMgr.getCurrentLanguageTag())) {
            dsc = info.desDe;
        }
        else if ("".equals(LanguageMgr.getCurrentLanguageTag())) {
            dsc = info.desIt;
        }
        else if ("".equals(LanguageMgr.getCurrentLanguageTag())) {
            dsc = info.desFr;
        }
        // The generic des text is used whenever the chosen localized text is null or empty.
        if (StringUtils.isEmpty(dsc)) {
            dsc = info.des;
        }
        return dsc;
    }

    public boolean hasAppUpdate() {
        // The list only holds app entries for the current variant that are newer than the running
        // app, so any app entry means an app update.
        List<UpdateInfo> needDownInfosCopy = new ArrayList<UpdateInfo>();
        needDownInfosCopy.addAll(allNeedDownInfos);
        for (UpdateInfo info : needDownInfosCopy) {
            if (info.updateType == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the update notes from the listed entries: the app block first, then main firmware
     * blocks, then secondary (updateType 2) blocks, with defaultLog where no description exists.
     * With dev null every listed entry is included; otherwise only entries matching dev and newer
     * than dev.version. An app entry replaces firstLine, so the last matching one wins.
     */
    public String buildUpdateDesc(String defaultLog, Device dev) {
        String firstLine = "";
        StringBuilder otherLine = new StringBuilder();
        StringBuilder secondLine = new StringBuilder();
        List<UpdateInfo> needDownInfosCopy = new ArrayList<UpdateInfo>();
        needDownInfosCopy.addAll(allNeedDownInfos);
        for (UpdateInfo info : needDownInfosCopy) {
            if (info.updateType == 0) {
                if (GlobalConfig.variant.getFullId().equals(info.model)) {
                    String dsc = getLocalizedDesc(info);
                    if (StringUtils.isEmpty(dsc)) {
                        firstLine = "App" + "\n" + "-----------------" + "\n" + defaultLog + "\n";
                    }
                    else {
                        firstLine = "App" + "\n" + "- - - - - - - - - - - - - - -" + "\n" + dsc.replace("", "\n") + "\n";
                    }
                }
            }
            else if (info.updateType == 2) {
                if (dev != null && !info.model.equals(dev.eDogModel)) {
                    continue;
                }
                if (dev != null && !isLowerVersion(dev.version, info.version)) {
                    continue;
                }
                otherLine.append("\n" + info.model + "");
                String dsc = getLocalizedDesc(info);
                if (StringUtils.isEmpty(dsc)) {
                    otherLine.append(defaultLog);
                }
                else {
                    otherLine.append(dsc.replace("", "\n"));
                }
                otherLine.append("\n");
            }
            else {
                if (dev != null && !info.model.equals(dev.model)) {
                    continue;
                }
                if (dev != null && !isLowerVersion(dev.version, info.version)) {
                    continue;
                }
                // Only main firmware headings go through localizeName; secondary headings use the
                // raw model.
                secondLine.append("\n" + localizeName(info.model) + "");
                String dsc = getLocalizedDesc(info);
                if (StringUtils.isEmpty(dsc)) {
                    secondLine.append(defaultLog);
                }
                else {
                    secondLine.append(dsc.replace("", "\n"));
                }
                secondLine.append("\n");
            }
        }
        // For a device that is the associated child, blocks for its main device's firmware are
        // appended too, matched on the main device's models and version.
        if (dev != null && dev.isAssociaChildSelf()) {
            Device mainDev = dev.getMainDev();
            needDownInfosCopy = new ArrayList<UpdateInfo>();
            needDownInfosCopy.addAll(allNeedDownInfos);
            for (UpdateInfo info : needDownInfosCopy) {
                if (info.updateType == 2) {
                    if (mainDev != null && info.model.equals(mainDev.eDogModel)) {
                        if (isLowerVersion(mainDev.version, info.version)) {
                            otherLine.append("\n" + info.model + "");
                            String dsc = getLocalizedDesc(info);
                            if (StringUtils.isEmpty(dsc)) {
                                otherLine.append(defaultLog);
                            }
                            else {
                                otherLine.append(dsc.replace("", "\n"));
                            }
                            otherLine.append("\n");
                        }
                    }
                }
                else {
                    if (mainDev != null && info.model.equals(mainDev.model)) {
                        if (isLowerVersion(mainDev.version, info.version)) {
                            secondLine.append("\n" + ("".equals(info.model) ? "" : info.model) + "");
                            String dsc = getLocalizedDesc(info);
                            if (StringUtils.isEmpty(dsc)) {
                                secondLine.append(defaultLog);
                            }
                            else {
                                secondLine.append(dsc.replace("", "\n"));
                            }
                            secondLine.append("\n");
                        }
                    }
                }
            }
        }
        return firstLine + secondLine.toString() + otherLine.toString();
    }

    /**
     * Returns the stored app row and inserts one holding the current version when there is none.
     * The row is then re-read, so the stored copy is returned when the store has it. Because such
     * a new row holds versionTag itself, its isNeedUpdate comes out false.
     */
    public UpdateInfo getAppUpdateInfo() {
        UpdateInfo appVerInfo = updateDao.queryByModel(GlobalConfig.variant.getFullId());
        if (appVerInfo == null) {
            appVerInfo = new UpdateInfo();
            appVerInfo.version = SdkCore.getInstance().versionTag;
            appVerInfo.updateType = 0;
            appVerInfo.model = GlobalConfig.variant.getFullId();
            updateDao.insertInfo(appVerInfo);
            UpdateInfo temp = updateDao.queryByModel(GlobalConfig.variant.getFullId());
            if (temp != null)
                appVerInfo = temp;
        }
        // A stored row without a local path borrows it from a listed app entry; the last listed
        // entry that has a path wins.
        if (StringUtils.isEmpty(appVerInfo.localFilePath)) {
            List<UpdateInfo> needDownInfosCopy = new ArrayList<UpdateInfo>();
            needDownInfosCopy.addAll(allNeedDownInfos);
            for (UpdateInfo info : needDownInfosCopy) {
                if (info.updateType == 0) {
                    if (!StringUtils.isEmpty(info.localFilePath)) {
                        appVerInfo.localFilePath = info.localFilePath;
                    }
                }
            }
        }
        // isNeedUpdate is recomputed on every call from the running version, not taken from the
        // store.
        appVerInfo.isNeedUpdate = isLowerVersion(SdkCore.getInstance().versionTag, appVerInfo.version);
        return appVerInfo;
    }

    public void startDownloadAll() {
        // The flag is only checked here; downloadAllFiles sets it on the worker thread and checks
        // it again there.
        if (downloading) {
            return;
        }
        ThreadPoolManager.submitTask(new NamedTask("downall_updatefile") {
            @Override
            public void execute() {
                downloadAllFiles();
            }
        });
    }

    /**
     * Resolves a name under the temp directory and returns it only if its canonical path lies
     * inside that directory. A separator is appended before the prefix test, so "fw.bin" passes,
     * while "../x.bin" or a sibling directory such as "tmp2" next to "tmp" gives null. A null name
     * or a canonical-path failure also gives null.
     */
    private static File fwFileOf(String name) {
        if (name == null) {
            return null;
        }
        File fwFile = new File(StoreManager.tmpDir + name);
        try {
            String basePath = new File(StoreManager.tmpDir).getCanonicalPath();
            String filePath = fwFile.getCanonicalPath();
            if (filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                return fwFile;
            }
        }
        catch (IOException e) {
            Logger.error("UpdateMgr", "resolve firmware file failed." + name, e);
        }
        return null;
    }

    /**
     * Type 2 resets the part data with reset(2); types 0 and 1 both use reset(1).
     */
    private void setDownloadError(UpdateInfo info, int type) {
        // 设置下载标识
        if (type == 2)
            info.reset(2);
        else
            info.reset(1);
    }

    /**
     * Downloads one file of an entry (type 2 the part file, otherwise the full file) into the temp
     * directory. It does nothing while an app download runs, for one excluded app variant or when
     * updates are disabled. The listener saves sizes to the store on each progress event and sets
     * paths and flags once the checksum matches. When the download returns or throws, the record
     * is saved with updateByModel and appDownloading is cleared.
     */
    public void startDownloadFw(final UpdateInfo info, final int type) {
        Logger.debug("UpdateMgr", "startDownloadFw info:" + info.toString() + "  type:" + type);
        if (appDownloading || GlobalConfig.variant == GlobalConfig.AppVariant.Custom_philips
                || !GlobalConfig.isUpdateEnabled()) {
            return;
        }
        // The flag becomes true only for the app's own model, so firmware downloads never block
        // each other through it.
        this.appDownloading = info.model.equals(GlobalConfig.variant.getFullId());
        File file;
        if (type == 2) {
            file = fwFileOf(info.filePartName);
        }
        else {
            file = fwFileOf(info.fileName);
        }
        // A name that fwFileOf rejects resets the record and reports error 4097 without starting a
        // download.
        if (file == null) {
            Logger.info("UpdateMgr", "invalid firmware file name, type:" + type);
            setDownloadError(info, type);
            if (progressListener != null) {
                progressListener.onError(new TransportError(4097));
            }
            appDownloading = false;
            return;
        }
        final File outFile = file;
        TransferListener listener = new TransferListener() {
            @Override
            public void onProgress(long progress) {
                // Each progress value is written both to the record and to the store by model, so
                // the last byte count survives a restart.
                if (type == 2) {
                    info.partFileSize = progress;
                    updateDao.updatePartFileSize(info.model, progress);
                }
                else {
                    info.fileSize = progress;
                    updateDao.updateFileSize(info.model, progress);
                }
                if (progressListener != null) {
                    progressListener.userData = info;
                    progressListener.onProgress(progress);
                }
            }

            @Override
            public void onTotal(long total) {
                if (type == 2) {
                    info.partTotalSize = total;
                }
                else {
                    info.totalSize = total;
                }
                if (progressListener != null) {
                    // onTotal only fills userData when it is empty, while onProgress always
                    // replaces it with the current entry.
                    if (progressListener.userData == null) {
                        progressListener.userData = info;
                    }
                    progressListener.onTotal(total);
                }
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void onError(TransportError error) {
                // The failing file gets its error code and status 3 before the record is reset and
                // the error is passed on.
                if (type == 2) {
                    info.partDownErrcode = error.errorCode;
                    info.partDownLoadStatus = 3;
                }
                else {
                    info.downErrcode = error.errorCode;
                    info.downLoadStatus = 3;
                }
                setDownloadError(info, type);
                Logger.error("UpdateMgr", info.fileName + " onDownError " + error.errorCode, error);
                if (progressListener != null) {
                    progressListener.onError(error);
                }
            }

            @Override
            public void onSuccess(String path) {
                // Index 0 of the saved progress is the block id and index 1 the downloaded size.
                // They are stored per file type because the next FwDownloader for that file is
                // built from them and can continue the partial file.
                String[] md5s = fwDownloader.getSavedProgress();
                if (type == 2) {
                    info.blockPartId = md5s[0];
                    info.blockPartDownSize = md5s[1];
                }
                else {
                    info.blockId = md5s[0];
                    info.blockDownSize = md5s[1];
                }
                // Path recording and the checksum test happen only when downLoadStatus is not 2.
                if (info.downLoadStatus != 2) {
                    if (type == 2)
                        info.localPartFilePath = outFile.getAbsolutePath();
                    else
                        info.localFilePath = outFile.getAbsolutePath();
                    // The file is marked downloaded only after its checksum matches. A mismatch
                    // resets the record and reports 4097 instead of success.
                    if (isFirmwareValid(info, type)) {
                        if (type == 2) {
                            info.isPartDownload = true;
                        }
                        else {
                            info.isDownload = true;
                        }
                        isAllUpdateFileReady();
                        if (progressListener != null) {
                            progressListener.onSuccess(path);
                        }
                    }
                    else {
                        Logger.debug("UpdateMgr", "isUpdateFwCorrect(info,type) is false");
                        setDownloadError(info, type);
                        if (progressListener != null) {
                            progressListener.onError(new TransportError(4097));
                        }
                    }
                }
                Logger.debug("UpdateMgr", "after startDownloadFw info:" + info.toString() + "  type:" + type);
            }

            @Override
            public void onFailure(String message) {
                // A failure message is handled as error 4097 through the same onError path.
                onError(new TransportError(4097));
            }
        };
        try {
            if (type == 2) {
                // The stored block id and size are passed in so that an interrupted download can
                // continue; the size already on disk is copied to fileSize before the transfer
                // starts.
                fwDownloader = new FwDownloader(info.downPartUrl, info.blockPartId, info.blockPartDownSize, file, 1);
                info.fileSize = fwDownloader.getDownloadedSize();
                fwDownloader.download(listener);
            }
            else {
                fwDownloader = new FwDownloader(info.downloadUrl, info.blockId, info.blockDownSize, file, 1);
                info.fileSize = fwDownloader.getDownloadedSize();
                fwDownloader.download(listener);
            }
        }
        catch (Exception e) {
            Logger.debug("UpdateMgr", e);
            if (progressListener != null) {
                progressListener.onError(new TransportError(4097));
            }
        }
        finally {
            // Clearing the field here means message 131842 finds nothing to stop once this call
            // has left the downloader.
            fwDownloader = null;
        }
        // The record is saved on every path past the file check, whether the download worked or
        // not.
        updateDao.updateByModel(info);
        appDownloading = false;
    }

    /**
     * 判断设备的固件更新包是否已下载并校验通过
     */
    public boolean isDevUpdateReady(Device dev) {
        // 开机，升级可用，已经在线时才判断
        if (dev == null || !dev.powerOn || !dev.isConnected || !dev.canUpgrade())
            return false;
        // Only a powered, connected device that can upgrade is considered, with its stored row
        // looked up by customModel in Custom_DOD and by main model otherwise. When a part version
        // exists and the device is not older than it, the part file must exist and pass its
        // checksum; otherwise the full file must. With partVersion 2.0 and version 2.1, a device
        // at 2.0 is checked against the part file and one at 1.5 against the full file. Success
        // also sends 262147 with the device.
        UpdateInfo dbInfo = updateDao.queryByModel(GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD ? dev.customModel
                : dev.model);
        if (dbInfo == null)
            return false;
        // 更新包中的版本 比 当前的新
        if (!isLowerVersion(dev.version, dbInfo.version))
            return false;
        // 如果部分更新包存在
        if (!StringUtils.isEmpty(dbInfo.partVersion) && !isLowerVersion(dev.version, dbInfo.partVersion)) {
            if (!isLowerVersion(dev.version, dbInfo.partVersion)) {
                File file = new File(dbInfo.localPartFilePath);
                if (!file.exists() || !isFirmwareValid(dbInfo, 2)) {
                    return false;
                }
            }

        }
        else {
            File file = new File(dbInfo.localFilePath);
            if (!file.exists() || !isFirmwareValid(dbInfo, 1)) {
                return false;
            }
        }
        SdkCore.getInstance().deviceMgr.dispatch(262147, dev);
        return true;
    }

    public boolean hasAnyDevUpdate() {
        // True when any device in the list passes isDevUpdatePrepared.
        List<Device> devices = SdkCore.getInstance().deviceMgr.getDevList();
        for (Device dev : devices) {
            if (isDevUpdatePrepared(dev)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDevUpdatePrepared(Device dev) {
    	// Same file tests as isDevUpdateReady, but it skips the power and canUpgrade checks,
    	// returns false for a null model or a null part path, and sends no message.
    	if (dev==null || !dev.isConnected) {
    		return false;
    	}
        String fwName = GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD ? dev.customModel : dev.model;
        if (fwName == null) {
            return false;
        }
        UpdateInfo dbInfo = updateDao.queryByModel(fwName);
        if (dbInfo == null)
            return false;
        // 更新包中的版本 比 当前的新
        if (!isLowerVersion(dev.version, dbInfo.version))
            return false;
        // 如果部分更新包存在
        if (!StringUtils.isEmpty(dbInfo.partVersion) && !isLowerVersion(dev.version, dbInfo.partVersion)) {
            if (!isLowerVersion(dev.version, dbInfo.partVersion)
                    && (dbInfo.localPartFilePath == null || !new File(dbInfo.localPartFilePath).exists()
                            || !isFirmwareValid(dbInfo, 2))) {
                return false;
            }

        }
        else {
            File file = new File(dbInfo.localFilePath);
            if (!file.exists() || !isFirmwareValid(dbInfo, 1))
                return false;
        }
        return true;
    }

    public boolean isPartNeedUpdate(Device dev, UpdateInfo info) {
        // True when the row has a part version and the device is not older than it, meaning the
        // part package applies to this device.
        return !StringUtils.isEmpty(info.partVersion) && !isLowerVersion(dev.version, info.partVersion);
    }

    /**
     * 比较设置新旧版本
     * 
     * @param curVersion 旧version
     * @param newVersion 新version
     * @return 新版本大于旧版本，则返回true
     */
    public static boolean isLowerVersion(String curVersion, String newVersion) {
        // Unknown current version counts as older: null or empty curVersion gives true, and so
        // does a pair of empty values. An empty newVersion with a known curVersion gives false.
        // Otherwise the result is VersionUtil.compare(cur, new) < 0, so 1.0 against 1.1 gives true
        // when compare ranks 1.0 first.
        boolean isNeed = true;
        if (!StringUtils.isEmpty(curVersion)) {
            if (!StringUtils.isEmpty(newVersion)) {
                int rst = VersionUtil.compare(curVersion, newVersion);
                Logger.info("UpdateMgr", "isLower curVer = " + curVersion + "" + newVersion + ",  CommonUtil.versionCompare rst = "
                        + rst);
                isNeed = rst < 0 ? true : false;
            }
            else {
                isNeed = false;
            }
        }
        return isNeed;
    }

    /**
     * 上传设备固件文件
     */
    public void uploadDeviceFw(final Device device, final TransferCallback callback) {
        // Sends the verified firmware of one device on a pool thread, reporting through callback.
        // Secondary firmware is chosen when the main firmware is not newer per the store, and the
        // part file is used only for main firmware that isPartNeedUpdate accepts. The device is
        // sent the checksum first, and the upload starts only when it answers with fault 0.
        Logger.debug("UpdateMgr", "uploadDeviceFw device:" + device.toString());
        if (uploading) {
            Logger.error("UpdateMgr", "uploadDeviceFw-------------------");
            return;
        }
        uploading = true;
        ThreadPoolManager.submitTask(new NamedTask("upload_updatefile") {
            @Override
            public void execute() {
                try {
                    Logger.debug("UpdateMgr", "uploadDeviceFw device:" + device.toString());
                    boolean isSubFw = !isMainFwUpdatable(device);
                    UpdateInfo dbInfo = null;
                    if (isSubFw) {
                        dbInfo = updateDao.queryByModel(device.eDogModel);
                    }
                    else {
                        dbInfo = updateDao
                                .queryByModel(GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD ? device.customModel
                                        : device.model);
                    }
                    // With no stored row the task ends without calling the callback.
                    if (dbInfo == null)
                        return;
                    boolean isPart = false;
                    if (!isSubFw) {
                        isPart = isPartNeedUpdate(device, dbInfo);
                        Logger.debug("UpdateMgr", "" + isPart);
                    }
                    File pack = null;
                    if (!isPart) {
                        pack = new File(dbInfo.localFilePath);
                        // A missing file or a checksum mismatch makes the callback's onError
                        // receive null and ends the task before the device is contacted.
                        if (!pack.exists() || !isFirmwareValid(dbInfo, 1)) {
                            if (callback != null) {
                                callback.onError(null);
                            }
                            return;
                        }
                    }
                    else {
                        pack = new File(dbInfo.localPartFilePath);
                        if (!pack.exists() || !isFirmwareValid(dbInfo, 2)) {
                            if (callback != null) {
                                callback.onError(null);
                            }
                            return;
                        }
                    }

                    Response response;
                    if (isPart) {
                        response = SdkCore.getInstance().deviceMgr.sendPartMd5Code(device, dbInfo);
                        // When the device answers the part request with fault 1996488773, the
                        // full-file checksum is sent instead. The full path repeats its request
                        // once on the same fault.
                        if (response.faultNo == 1996488773)
                            response = SdkCore.getInstance().deviceMgr.sendMd5Code(device, dbInfo);
                    }
                    else {
                        response = SdkCore.getInstance().deviceMgr.sendMd5Code(device, dbInfo);
                        if (response.faultNo == 1996488773)
                            response = SdkCore.getInstance().deviceMgr.sendMd5Code(device, dbInfo);
                    }
                    if (response.faultNo == 0) {
                        // The default target is the device's UploadFile endpoint on its host.
                        // Custom_DOD asks the device for the URL instead and uploads to that URL's
                        // parent path with overwrite=1, passing the file name from the URL.
                        String url = String.format("http://%s/UploadFile", device.host);
                        if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD) {
                            Response urlResponse = RemoteOptor.execute(device,
                                    CameraCommand.DEV_QUERY_UPDATE_UPLOAD_URL, null);
                            if (urlResponse.faultNo != 0) {
                                if (callback != null) {
                                    callback.onError(null);
                                }
                                return;
                            }
                            url = urlResponse.data;
                        }
                        fwUploader = new FileUploader();
                        if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD) {
                            // dvr3/ipcamera
                            fwUploader.upload(FileUtils.getParentPath(url) + "?overwrite=1", FileUtils.getFileName(url),
                                    pack, callback);
                        }
                        else {
                            Logger.debug("UpdateMgr", "fwUploader.startUpload uploadUrl:" + url.toString());
                            fwUploader.upload(url, pack, callback);
                        }
                    }
                    else {
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }

                }
                catch (Exception e) {
                    // Exceptions are only logged, so the callback hears nothing on this path;
                    // onFinish still clears uploading.
                    Logger.debug("UpdateMgr", e);
                }

            }

            @Override
            protected void onFinish() {
                super.onFinish();
                uploading = false;
            }
        });
    }

    // 当前设备是否需要更新
    public boolean isUpdateAvailable(Device dev) {
        // True in three cases. A connected device that is not associated must have a listed
        // main-model update. A device that is the associated child qualifies if it is connected
        // with its own update, or if its main device is connected with one. A connected associated
        // parent needs its own update. In the child case getMainDev must not return null.
        return dev != null && !dev.isAssociated() && dev.isConnected() && hasUpdateFor(dev)
                || (dev != null && dev.isAssociaChildSelf() && (dev.isConnected() && hasUpdateFor(dev) || dev.getMainDev().isConnected()
                        && hasUpdateFor(dev.getMainDev()))) || (dev != null && dev.isAssociaParent() && dev.isConnected() && hasUpdateFor(dev));
    }

    /**
     * Always returns false, so the message is not consumed. Internet-connected starts a check
     * unless the device is busy, 131842 stops the running downloader's threads, and 262150
     * rebuilds the list with init.
     */
    @Override
    public boolean onMessage(int what, Object msg) {
        boolean consume = false;

        switch (what) {
            case GlobalMsgID.PHONE_INTERNET_CONNECTED:
                if (!deviceBusy) {
                    forceCheck = true;
                    startCheckVersion();
                }
                break;
            case 131842:
                if (fwDownloader != null) {
                    fwDownloader.stopThreads();
                }
                break;
            case 262150:
                init();
                break;
        }

        return consume;
    }

    @Override
    public void onSuccess(Device dev) {

    }

    /**
     * Unless the device is busy, rebuilds the list from the store and then sets the device's
     * updateFlag.
     */
    @Override
    public void onEvent(Device dev) {
        Logger.debug("UpdateMgr", "checkDeviceUpdates");
        if (!deviceBusy) {
            init();
            updateDevUpdateFlag(dev);
        }
    }

    /**
     * Does the same as onEvent: a list rebuild followed by updateDevUpdateFlag, both skipped while
     * deviceBusy is set.
     */
    @Override
    public void onFailure(Device dev) {
        Logger.info("UpdateMgr", "connected start");
        if (!deviceBusy) {
            init();
            updateDevUpdateFlag(dev);
        }
        Logger.info("UpdateMgr", "connected end");

    }

    /**
     * Sets 1 when isDevUpdateReady passes and -1 otherwise; a passing check also sends 262147 for
     * the device.
     */
    public void updateDevUpdateFlag(Device dev) {
        if (isDevUpdateReady(dev)) {
            dev.updateFlag = 1;
        }
        else {
            dev.updateFlag = -1;
        }
    }

    private Set<String> collectUpdateNames(List<Device> devices) {
        // Returns the distinct version sources to fetch: the default URL always, plus each
        // non-empty customModel in the Custom_DOD variant.
        Set<String> updateXmlFiles = new HashSet<String>();
        if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD) {
            for (Device dev : devices) {
                if (!StringUtils.isEmpty(dev.customModel)) {
                    updateXmlFiles.add(dev.customModel);
                }
            }
        }
        updateXmlFiles.add(ServerConfig.defaultUpdateUrl);
        return updateXmlFiles;
    }
    
    /**
     * Turns each listed entry into one or two DownloadProgress items according to getUpdateType;
     * for type 3 the part file comes before the full file. With all false, only files that are not
     * finished are returned; with all true, every file is.
     */
    public List<DownloadProgress> getDownloadTasks(boolean all) {
        List<DownloadProgress> tasks = new ArrayList<DownloadProgress>();
        List<UpdateInfo> needDownInfosCopy = new ArrayList<UpdateInfo>();
        needDownInfosCopy.addAll(allNeedDownInfos);
        for (UpdateInfo info : needDownInfosCopy) {
            int updateType = getUpdateType(info);
            if (updateType == 3) {
                addDownloadTask(tasks, info, 2, all);
                addDownloadTask(tasks, info, 1, all);
            } else {
                if (updateType == 2) {
                    addDownloadTask(tasks, info, 2, all);
                } else if (updateType == 1) {
                    addDownloadTask(tasks, info, 1, all);
                }
            }
        }
        return tasks;
    }

    /**
     * Fills a DownloadProgress with the byte counts, local path and URL of one file. It counts as
     * unfinished when its path is null, its file is missing or its downloaded flag is unset. A
     * filetype other than 1 or 2 adds nothing.
     */
    private void addDownloadTask(List<DownloadProgress> tasks, UpdateInfo info, int filetype, boolean allTask) {
        DownloadProgress progress = new DownloadProgress();
        if (filetype == 2) {
            progress.doneBytes = info.partFileSize;
            progress.totalBytes = info.partTotalSize;
            progress.path = info.localPartFilePath;
            progress.name = info.downPartUrl;
            if (info.localPartFilePath == null || !new File(info.localPartFilePath).exists() || !info.isPartDownload || allTask) {
                tasks.add(progress);
            }
        } else if(filetype == 1){
            progress.doneBytes = info.fileSize;
            progress.totalBytes = info.totalSize;
            progress.path = info.localFilePath;
            progress.name = info.downloadUrl;
            if (info.localFilePath == null || !new File(info.localFilePath).exists() || !info.isDownload || allTask) {
                tasks.add(progress);
            }
        }
    }

    private String localizeName(String name) {
        // The name is returned unchanged unless one of the branches below replaces it.
        String rst = name;
        if (StringUtils.isEmpty(name)) {
            rst = "";
        }
        else if ("".equals(name)) {
            rst = "";
        }
        else if ("BelteTix M6Plus_Overseas".equals(name)) {
        	rst = "";
        }
        else {
            if (GlobalConfig.isCustomDevice()) {
                String srcString = "";
                String dstString = "";
                if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_silent_witness) {
                    srcString = "";
                    dstString = "";
                }
                else if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_kpt_860) {
                    srcString = "";
                    dstString = "";
                }
                // When the variant defines both strings and dstString occurs in the name, the name
                // from dstString onward is kept and srcString is put in front of it.
                if (!StringUtils.isEmpty(srcString) && !StringUtils.isEmpty(dstString)
                        && name.indexOf(dstString) != -1) {
                    rst = srcString + name.substring(name.indexOf(dstString));
                }
                else if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_saic) {

                    rst = "";
                    
                }
            }
        }
        return rst;
    }
}
