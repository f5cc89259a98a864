/*
 * Records usage statistics into two local stores and uploads pending rows to three server
 * endpoints. Counters (StatisticCountInfo) are keyed by name, code and date, and status values
 * (StatisticStatusInfo) by name, code and uuid; both are written through saveInfo, which inserts
 * new rows or updates existing ones. onStart creates the DAOs and must come before any recording.
 * onStop submits a named task that records the app settings, loads pending rows into the three
 * shared collections, then posts counts, app-level statuses and per-uuid statuses. Uploaded
 * counters are deleted while uploaded statuses are only marked, so later records still compare
 * against the stored value.
 */
package com.bririrex.app.sdk.bz.statistic.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.bz.d.manager.VConfigManager;
import com.bririrex.app.sdk.bz.statistic.dao.StatisticCountDao;
import com.bririrex.app.sdk.bz.statistic.dao.StatisticStatusDao;
import com.bririrex.app.sdk.bz.statistic.model.AbsStatisticInfo;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.bz.usermgr.AppStatsUrls;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.function.FunctionRegistry;
import com.bririrex.app.sdk.utils.task.BackgroundTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 统计数据模块服务
 */
public class StatisticService extends AbsService{
    /** 计数类的统计数据 */
    private List<StatisticCountInfo> countInfos = new ArrayList<>();
    /** 状态类的统计数据 */
    private List<StatisticStatusInfo> statusInfos = new ArrayList<>();
    /** 状态类的统计数据 以uuid分组 */
    private HashMap<String, List<StatisticStatusInfo>> statusInfosByUuid = new HashMap<>();
    /** 计数类的统计数据保存 */
    public StatisticCountDao countDao;
    /** 状态类的统计数据保存 */
    public StatisticStatusDao statusDao;
    /** SDK对象 */
    private VConfigManager sdkConfig;
    /** UI线程 */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public StatisticService(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        // Both DAOs are created here and are used by saveInfo, loadStatusInfos and the clear
        // methods, so recording only works once onStart has run.
        countDao = new StatisticCountDao(context);
        statusDao = new StatisticStatusDao(context);
    }

    @Override
    public void onStop() {
        // Stopping the service triggers the whole collect-and-upload pass through init.
        init();
    }

    @Override
    public void onRelease() {

    }

    /**
     * 记录统计数据
     * 异步
     */
    public void recordInfo(AbsStatisticInfo info) {
        recordInfoInternal(info, true, false);
    }

    /**
     * isForce is passed on as isUpdate to saveInfo, so an existing status row is overwritten even
     * when its configValue is unchanged or the new one is empty; counters are handled the same way
     * either way.
     */
    public void recordInfo(AbsStatisticInfo info, boolean isForce) {
        recordInfoInternal(info, true, isForce);
    }

    private void recordInfoInternal(AbsStatisticInfo info, boolean isAsync, boolean isUpdate) {
        // Nothing is recorded while the app's function_statistic switch is off, and a null info is
        // ignored as well.
        if (!FunctionRegistry.isFunctionEnabled("app", "function_statistic")) return;

        if (info != null) {
            // The direct path is taken only when the caller opts out of async and is not on the
            // main thread, so database writes from here run on the calling thread only when that
            // thread is not the main thread.
            if (!isAsync && !TaskExecutor.isMainThread()) {
                //不在主线程，且不要求异步，可直接保存
                saveInfo(info, isUpdate);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }else {
                //其他情况，发到子线程处理
                new BackgroundTask() {
                    @Override
                    protected Object doInBackground(Object param) {
                        saveInfo(info, isUpdate);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {

                    }
                };
            }

        }
    }

    /**
     * 记录统计数据
     * 异步
     */
    public void recordInfos(List<AbsStatisticInfo> infos) {
        recordInfosInternal(infos, true, false);
    }

    /**
     * Follows the same rules as recordInfoInternal for a whole list: a null or empty list does
     * nothing, and the items are saved in list order with one saveInfo call each.
     */
    private void recordInfosInternal(List<AbsStatisticInfo> infos, boolean isAsync, boolean isUpdate) {
        if (!FunctionRegistry.isFunctionEnabled("app", "function_statistic")) return;

        if (infos != null && !infos.isEmpty()) {
            if (!isAsync && !TaskExecutor.isMainThread()) {
                //不在主线程，且不要求异步，可直接保存
                for (AbsStatisticInfo info : infos) {
                    saveInfo(info, isUpdate);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }else {
                //其他情况，数据库操作放到子线程去处理
                new BackgroundTask() {
                    @Override
                    protected Object doInBackground(Object param) {
                        for (AbsStatisticInfo info : infos) {
                            saveInfo(info, isUpdate);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {

                    }
                };
            }
        }
    }

    /**
     * Works as an upsert by key. For counters, the row for name, code and date is inserted if it
     * is missing; otherwise updateCount is called. For statuses, a missing row for name, code and
     * uuid is inserted, and an existing one is updated only when isUpdate is set or the new
     * configValue is non-empty and differs from the stored one. Example: with "1" stored, an
     * incoming "1" or "" leaves the row untouched, while an incoming "0" updates it.
     */
    private void saveInfo(AbsStatisticInfo info, boolean isUpdate) {
        if (info instanceof StatisticCountInfo) {
            if (countDao.queryByKey(info.name, info.code, ((StatisticCountInfo)info).date) == null) {
                countDao.insertCount((StatisticCountInfo)info);
            }else {
                countDao.updateCount((StatisticCountInfo)info);
            }
        }else if (info instanceof StatisticStatusInfo){
            StatisticStatusInfo dbInfo = statusDao.queryByKey(info.name, info.code, ((StatisticStatusInfo)info).uuid);
            if (dbInfo == null) {
                statusDao.insertStatus((StatisticStatusInfo)info);
            }else {
                String configValue = ((StatisticStatusInfo)info).configValue;
                if (isUpdate || (!StringUtils.isEmpty(configValue) && !configValue.equals(dbInfo.configValue))) {
                    statusDao.updateStatus((StatisticStatusInfo)info);
                }
            }
        }

    }

    /**
     * The step order matters: collectSetupInfo writes the current settings before loadStatusInfos
     * snapshots the pending rows, and each upload then reads the collections that snapshot filled.
     */
    private void init() {
        new NamedTask("submit_statistic_data") {
            @Override
            public void execute() {
                collectSetupInfo();
                loadStatusInfos();
                uploadCountInfos();
                uploadStatusInfos();
                uploadGroupedStatuses();
            }
        }.submit();
    }

    /**
     * 收集启动app时，记录的统计数据
     */
    private void collectSetupInfo() {
        // When dataMgr is null no setup statistics are recorded, but the rest of the pass still
        // uploads whatever is pending.
        sdkConfig = SdkCore.getInstance().dataMgr;
        if (sdkConfig != null) {
            String onOff;
            boolean uploadDrivingData = sdkConfig.config.allowCollectData;
            boolean autoDownloadPhoto = sdkConfig.config.isAutoDownFileOnWifi;
            long storageManagement = sdkConfig.config.appStorageSize;
            List<AbsStatisticInfo> list = new ArrayList<>();
            // Adds one setup counter per pass, plus three app-level statuses that all use the uuid
            // "app_uuid", so they go through the app config upload rather than the per-uuid one.
            list.add(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.OTHER_SETUP_TIME));

            onOff = uploadDrivingData ? StatisticConstant.STATUS_ON_OFF.ON.value : StatisticConstant.STATUS_ON_OFF.OFF.value;
            list.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.APP_TRAVEL_DATA_STORAGE, "app_uuid", onOff));

            onOff = autoDownloadPhoto ? StatisticConstant.STATUS_ON_OFF.ON.value : StatisticConstant.STATUS_ON_OFF.OFF.value;
            list.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.APP_AUTO_DOWNLOAD_PHOTOS, "app_uuid", onOff));

            // The storage size is stored as its decimal text, so 2048 becomes "2048".
            list.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.APP_STORAGE_MANAGEMENT, "app_uuid", storageManagement + ""));

            // With isAsync false, the rows are saved before this returns whenever it runs off the
            // main thread, so loadStatusInfos sees them. With isUpdate false, values that have not
            // changed are not rewritten.
            recordInfosInternal(list, false, false);
        }
    }

    private void loadStatusInfos() {
        // Both collections are rebuilt from scratch on each pass from the DAOs' pending queries.
        countInfos.clear();
        countInfos.addAll(countDao.queryPending());

        statusInfos.clear();
        statusInfosByUuid.clear();
        List<StatisticStatusInfo> list = new ArrayList<>();
        //取出没有被上传的数据
        list.addAll(statusDao.queryPending());
        if (!list.isEmpty()) {
            for (StatisticStatusInfo info : list) {
                // Partitions the rows: those with uuid "app_uuid" or an empty uuid (by
                // StringUtils.isEmpty) go to statusInfos, and any other uuid gets its own list.
                // Example: uuids "app_uuid", "", "d1", "d1" give two rows in statusInfos and {d1:
                // two rows}.
                if (!"app_uuid".equals(info.uuid) && !StringUtils.isEmpty(info.uuid)) {
                    //如果有监测到uuid 则单独保存
                    if (!statusInfosByUuid.containsKey(info.uuid)) {
                        List<StatisticStatusInfo> infoList = new ArrayList<>();
                        infoList.add(info);
                        statusInfosByUuid.put(info.uuid, infoList);
                    }else {
                        statusInfosByUuid.get(info.uuid).add(info);
                    }
                }else {
                    //app_uuid或没有uuid的数据放在一起上传
                    statusInfos.add(info);
                }
            }
        }
    }

    /**
     * 上传计数类的统计数据
     *
     * @return
     */
    private int uploadCountInfos() {
        // Returns -1 when there is nothing to send or the server answers with a code other than
        // 200; in that case the body is passed to ServerUtils.checkResult and the rows stay in the
        // store. Otherwise it returns 0.
        int ret = -1;
        if (countInfos != null && !countInfos.isEmpty()) {
            HttpRequest request;
            String params = buildCountJson(countInfos);
            try {
                request = HttpRequest.post(AppStatsUrls.appUseCountUrl);
                request.contentType("application/json");
                request.send(params);
                int responseCode = request.code();
                String responseBody = request.body();
                if (responseCode != 200) {
                    ServerUtils.checkResult(responseBody);
                    return ret;
                }
                // The sent counters are deleted locally only after a 200 response; after an
                // exception they remain in the store.
                clearUploadedCounts();
            } catch (Exception e) {
                Logger.exception("StatisticService", e);
            }

            ret = 0;
        }
        return ret;
    }

    /**
     * Each delete is attempted separately so that one failure does not stop the others, and the
     * in-memory list is emptied afterwards in either case.
     */
    private void clearUploadedCounts() {
        if (countInfos != null && !countInfos.isEmpty()) {
            for (StatisticCountInfo info:countInfos) {
                try {
                    countDao.deleteByKey(info.name, info.code, info.date);
                }catch (Exception e) {
                    Logger.error("StatisticService", e.toString());
                }
            }
            countInfos.clear();
        }
    }


    /**
     * Produces {"function":[{name, code, count, date},...]}. A JSONException is only logged, and
     * whatever was built up to that point is returned.
     */
    private String buildCountJson(List<StatisticCountInfo> list) {
        JSONObject json = new JSONObject();
        JSONArray function = new JSONArray();
        try {
            JSONObject info;
            for (StatisticCountInfo item : list) {
                info = new JSONObject();
                info.put("name", item.name);
                info.put("code", item.code);
                info.put("count", item.count);
                info.put("date", item.date);
                function.put(info);
            }
            json.put("function", function);
        } catch (JSONException e) {
            Logger.warn("JSONException", "json package Key exception : " + e);
        }
        return json.toString();
    }

    /**
     * 上传状态类的统计数据
     *
     * @return
     */
    private int uploadStatusInfos() {
        int ret = -1;
        if (statusInfos != null && !statusInfos.isEmpty()) {
            HttpRequest request;
            String params = buildStatusJson(statusInfos);
            try {
                // App-level statuses go to appConfigUrl, and the request and response are logged
                // at debug level.
                request = HttpRequest.post(AppStatsUrls.appConfigUrl);
                request.contentType("application/json");
                request.send(params);
                int responseCode = request.code();
                String responseBody = request.body();
                Logger.debug("StatisticService",
                        String.format("url:%s|param:%s|rsp:%s|rbody:%s", AppStatsUrls.appConfigUrl, params, responseCode, responseBody));
                if (responseCode != 200) {
                    ServerUtils.checkResult(responseBody);
                    return ret;
                }
                //上传成功
                clearUploadedStatuses();
            } catch (Exception e) {
                Logger.exception("StatisticService", e);
            }

            ret = 0;
        }
        return ret;
    }

    private void clearUploadedStatuses() {
        if (statusInfos != null && !statusInfos.isEmpty()) {
            for (StatisticStatusInfo info:statusInfos) {
                try {
                    // Statuses are marked uploaded rather than deleted, so saveInfo can still find
                    // the stored row and compare configValue on the next record.
                    statusDao.markUploaded(info.name, info.code, info.uuid);
                }catch (Exception e) {
                    Logger.error("StatisticService", e.toString());
                }
            }
            statusInfos.clear();
        }
    }


    /**
     * Puts the device IMEI from phoneMgr at the top level, next to the config array of name, code,
     * configValue and type.
     */
    private String buildStatusJson(List<StatisticStatusInfo> list) {
        JSONObject json = new JSONObject();
        JSONArray config = new JSONArray();
        try {
            json.put("imei", SdkCore.getInstance().phoneMgr.loadImei());
            JSONObject info;
            for (StatisticStatusInfo item : list) {
                info = new JSONObject();
                info.put("name", item.name);
                info.put("code", item.code);
                info.put("configValue", item.configValue);
                info.put("type", item.type);
                config.put(info);
            }
            json.put("config", config);
        } catch (JSONException e) {
            Logger.warn("JSONException", "json package Key exception : " + e);
        }
        return json.toString();
    }

    /**
     * Uses the same flow and return values as uploadStatusInfos, but sends the uuid-grouped
     * statuses to deviceConfigUrl in a single request.
     */
    private int uploadGroupedStatuses() {
        int ret = -1;
        if (statusInfosByUuid != null && !statusInfosByUuid.isEmpty()) {
            HttpRequest request;
            String params = buildGroupedJson(statusInfosByUuid);
            try {
                request = HttpRequest.post(AppStatsUrls.deviceConfigUrl);
                request.contentType("application/json");
                request.send(params);
                int responseCode = request.code();
                String responseBody = request.body();
                if (responseCode != 200) {
                    ServerUtils.checkResult(responseBody);
                    return ret;
                }
                clearGroupedStatuses();
            } catch (Exception e) {
                Logger.exception("StatisticService", e);
            }

            ret = 0;
        }
        return ret;
    }

    /**
     * Marks every row of every uuid group as uploaded, with each attempt in its own try, then
     * empties the map.
     */
    private void clearGroupedStatuses() {
        if (statusInfosByUuid != null && !statusInfosByUuid.isEmpty()) {
            Iterator<Map.Entry<String, List<StatisticStatusInfo>>> it = statusInfosByUuid.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<StatisticStatusInfo>> entry = it.next();
                List<StatisticStatusInfo> items = entry.getValue();
                for (StatisticStatusInfo info : items) {
                    try {
                        statusDao.markUploaded(info.name, info.code, info.uuid);
                    } catch (Exception e) {
                        Logger.error("StatisticService", e.toString());
                    }
                }
            }

            statusInfosByUuid.clear();
        }
    }


    /**
     * Builds {"data":[{"uuid":key,"config":[...]}]} with one item per map key, in HashMap
     * iteration order rather than insertion order.
     */
    private String buildGroupedJson(HashMap<String, List<StatisticStatusInfo>> map) {
        JSONObject json = new JSONObject();
        try {
            JSONArray data = new JSONArray();
            Iterator<Map.Entry<String, List<StatisticStatusInfo>>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<StatisticStatusInfo>> entry = it.next();
                List<StatisticStatusInfo> infos = entry.getValue();
                JSONObject item = new JSONObject();
                JSONArray config = new JSONArray();
                JSONObject data1;
                item.put("uuid", entry.getKey());
                for (StatisticStatusInfo info : infos) {
                    data1 = new JSONObject();
                    data1.put("name", info.name);
                    data1.put("code", info.code);
                    data1.put("configValue", info.configValue);
                    data1.put("type", info.type);
                    config.put(data1);
                }
                item.put("config", config);
                data.put(item);
            }

            json.put("data", data);
        } catch (JSONException e) {
            Logger.warn("JSONException", "json package Key exception : " + e);
        }
        return json.toString();
    }

    /**
     * Maps a cycle code to seconds: 0 gives 900, 2 gives 21600 and 3 gives 86400, while -1 gives
     * -2 and 4 gives -1. A missing key, a value optInt cannot read as an integer, or any other
     * code such as 7 returns -1000.
     */
    public int parseCycle(JSONObject json, String key) {
        int ret = -1000;
        int value = json.optInt(key, -1000);
        if (value != -1000) {
            switch (value) {
                case -1:
                    ret = -2;
                    break;
                case 0: // 15分钟, 900s
                    ret = 900;
                    break;
                case 1: // 1小时，3600s
                    ret = 3600;
                    break;
                case 2: // 6小时，21600s
                    ret = 21600;
                    break;
                case 3: // 1天，86400s
                    ret = 86400;
                    break;
                case 4:
                    ret = -1;
                    break;
            }
        }
        return ret;
    }

    public String toOnOffValue(String value) {
        if (value != null) {
            // Matching is exact and case-sensitive: "on" and "off" map to the ON and OFF
            // constants, and anything else, such as "ON", maps to NOT_SUPPORT, as does null.
            return "on".equals(value) ? StatisticConstant.STATUS_ON_OFF.ON.value : "off".equals(value) ? StatisticConstant.STATUS_ON_OFF.OFF.value : StatisticConstant.STATUS_ON_OFF.NOT_SUPPORT.value;
        }else {
            return StatisticConstant.STATUS_ON_OFF.NOT_SUPPORT.value;
        }
    }


    /* 调用方使用的其他名称 */
    public void addStatus(List<? extends AbsStatisticInfo> infos) { recordInfos(new ArrayList<AbsStatisticInfo>(infos)); }

    /** 功能使用次数（FunctionCountService按功能名计数） */
    public void recordEvent(String functionKey) { SdkCore.getInstance().functionCountService.countFunction(functionKey); }

    /** 整数配置值；缺少或不是整数时返回-1000 */
    public int getInt(JSONObject json, String key) {
        // A null json yields -1000 here, whereas parseCycle calls optInt on its argument directly.
        return json == null ? -1000 : json.optInt(key, -1000);
    }
}
