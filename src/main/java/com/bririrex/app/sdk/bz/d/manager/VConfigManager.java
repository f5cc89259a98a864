/*
 * Holds the single VConfig that the app uses as its settings, loaded through VConfigDao from the
 * first stored row. onStart has to run before the other methods, because it creates dao, loads or
 * creates the row, counts one app use and passes config to phoneMgr. The locale methods read and
 * save language and country. The data-collection methods keep two flags and, when the flags
 * differ, decide between them by device online state.
 */
package com.bririrex.app.sdk.bz.d.manager;

import android.content.Context;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.d.dao.VConfigDao;
import com.bririrex.app.sdk.bz.d.model.VConfig;
import com.bririrex.app.sdk.bz.devicehandler.DeviceStateUtil;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.utils.Logger;

import java.util.List;
import java.util.Locale;

public class VConfigManager extends AbsService {
    public VConfigDao dao;
    public VConfig config;

    public VConfigManager(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        dao = new VConfigDao(context);
        try {
            List<VConfig> coList = dao.queryAll();
            // Only the first row is used; any further rows are ignored.
            if (coList.size() > 0) {
                config = coList.get(0);
            } else {
                // The new config is inserted and read back so it carries the assigned _id; if the
                // read finds nothing, the unsaved object keeps id -1 and the update below changes
                // no row.
                config = new VConfig();
                dao.insertConfig(config);
                List<VConfig> co2List = dao.queryAll();
                if (!co2List.isEmpty()) {
                    config = co2List.get(0);
                }
            }
            // Each start adds one use; for example, 4 becomes 5 and is stored.
            config.appUseTimes++;
            dao.updateConfig(config);
        } catch (Exception e) {
            Logger.error("ConfigMgr", e);
        }

        SdkCore.getInstance().phoneMgr.setDataStore(config);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRelease() {

    }

    /**
     * 获取App语言环境
     */
    public Locale init() {
        Locale locale;
        // 是否有过语言设置
        if (config != null && config.language != null) {
            // 从设置中读
            locale = new Locale(config.language, config.country);
        } else {
            // 使用默认语言
            locale = GlobalConfig.variant.locale;
        }

        return locale;
    }

    public boolean setLocale(Locale locale) {
        boolean result = false;
        // Config is changed only when LanguageMgr accepts the locale; otherwise the method returns
        // false and nothing is stored.
        if (LanguageMgr.setLanguage(context, locale)) {
            if (config != null) {
                config.language = locale.getLanguage();
                config.country = locale.getCountry();
                dao.updateConfig(config);
            } else {
                config = new VConfig();
                config.language = locale.getLanguage();
                config.country = locale.getCountry();
                dao.insertConfig(config);
                // Re-reads the row so config carries the database-assigned _id for later updates.
                List<VConfig> coList = dao.queryAll();
                if (!coList.isEmpty()) {
                    config = coList.get(0);
                    config.language = locale.getLanguage();
                    config.country = locale.getCountry();
                    dao.updateConfig(config);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * 如果系统语言和自定义语言不一致，同步自定义语言到系统
     */
    public void syncSystemLocale() {
        String slang = context.getResources().getConfiguration().locale.getLanguage();
        String scountry = context.getResources().getConfiguration().locale.getCountry();
        if (GlobalConfig.locale != null) {
            // Language and country are compared separately; for example, a custom en_US against a
            // system en_GB differs in country, so setLocale runs.
            if (!GlobalConfig.locale.getLanguage().equals(slang) || !GlobalConfig.locale.getCountry().equals(scountry)) {
                setLocale(GlobalConfig.locale);
            }
        }
    }

    public void incrementCrashNum() {
        if (config != null) {
            config.crashNum++;
            dao.updateConfig(config);
        }
    }

    /**是否允许收集汽车数据，要根据设备在线状态和allowCollectDataAlt判断*/
    public boolean isAllowCollectData() {
        // When the flags agree, either one is the answer; when they differ, an online device picks
        // allowCollectData and otherwise allowCollectDataAlt is used. With the defaults true and
        // false, online gives true and offline gives false.
        if(config.allowCollectData == config.allowCollectDataAlt) {
            return config.allowCollectData;
        }else {
            if(DeviceStateUtil.isAnyOnline(null)) {
                return config.allowCollectData;
            }else {
                return config.allowCollectDataAlt;
            }
        }
    }

    /**设置是否允许收集汽车数据*/
    public void setAllowCollectData(boolean allow) {
        // Setting both flags to the same value makes isAllowCollectData return allow whatever the
        // device state.
        config.allowCollectData = allow;
        config.allowCollectDataAlt = allow;
        dao.updateConfig(config);
    }

    /** 行程数据采集（同汽车数据收集设置） */
    public boolean isTrackCollectAllowed() {
        // Trip collection shares the same two flags as car-data collection.
        return isAllowCollectData();
    }

    public void setTrackCollectAllowed(boolean allow) {
        setAllowCollectData(allow);
    }
}
