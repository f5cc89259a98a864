/*
 * Fetches log files from a device into local storage and records on the device the newest time
 * found in its equipment log. downloadEquipLog and downloadCameraLog each submit a NamedTask that
 * asks the device's default-channel transport to transfer a named remote file into a local .tmp
 * file, then swaps it in over the final .txt or .log file. For the equipment log, the swap and
 * parsing run in the listener's onSuccess, and both onSuccess and onError end by persisting
 * dev.equipTime through the device provider. saveAlmanac writes a string under the log directory.
 * The instance registers for internet-connected messages when constructed, and onMessage returns
 * false without acting.
 */
package com.bririrex.app.sdk.bz.devmgr;

import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * 日志下载
 */
public class LogDownloader implements MsgListener{
    /**
     * The full class name, used as the log tag for every message here.
     */
    public static final String TAG = LogDownloader.class.getName();

    private final boolean isEnabledFlag;
    private boolean enabled;

    public LogDownloader() {
        isEnabledFlag = false;
        enabled = true;
        // Registers this instance for PHONE_INTERNET_CONNECTED as soon as it is constructed.
        SdkCore.getInstance().phoneMgr.register(GlobalMsgID.PHONE_INTERNET_CONNECTED, this);
    }

    /** 新的一次连接开始：重新允许下载日志 */
    public void reset(Device dev) {
        enabled = true;
    }

    /** 保存设备上报的 GPS 星历，文件名为设备 bssid */
    public void saveAlmanac(Device dev, String almanac) {
        // Writes to logDir/almanac/<bssid without colons>. FileWriter truncates an existing file,
        // so each call replaces that device's previous almanac. A null bssid yields the name
        // "null". Write failures are logged, not rethrown.
        java.io.File dir = new java.io.File(StoreManager.logDir, "almanac");
        dir.mkdirs();
        try (java.io.FileWriter w = new java.io.FileWriter(new java.io.File(dir, String.valueOf(dev.bssid).replace(":", "")))) {
            w.write(almanac);
        } catch (java.io.IOException e) {
            Logger.e(TAG, "saveAlmanac failed: " + e);
        }
    }

    public void downloadLogFile(final Device dev, final String logFileName) {
    }

    @Override
    public boolean onMessage(int msgType, Object object) {
        return false;
    }

    public void downloadEquipLog(final Device dev) {
        if (dev == null)
            return;
        new NamedTask("download_equip_logs") {
            @Override
            public void execute() {
                String filePath = StoreManager.equipLogDir + FileUtils.toFileName(dev.bssid);
                File tmpDestFile = new File(filePath + ".tmp");
                File destFile = new File(filePath + ".txt");
                // A leftover .tmp from an earlier run is removed, so the exists() check in
                // onSuccess only sees a file from this transfer.
                if (tmpDestFile.exists()) {
                    tmpDestFile.delete();
                }
                TransferListener transferListener = new TransferListener() {
                    @Override
                    public void onTotal(long totalSize) {
                    }

                    @Override
                    public void onProgress(long progressSize) {
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }

                    @Override
                    public void onError(TransportError error) {
                        // A transport error still stamps the current time and persists it, so the
                        // device gets an equipTime even when no log arrived.
                        dev.equipTime = System.currentTimeMillis();
                        SdkCore.getInstance().deviceMgr.devProvider.update(dev);
                    }

                    @Override
                    public void onFailure(String msg) {
                    }

                    @Override
                    public void onSuccess(String msg) {
                        BufferedReader br = null;
                        try {
                            // Swaps the fresh .tmp in over the old .txt. If no .tmp was produced
                            // and no .txt exists, an empty .txt is created so the read below can
                            // open it.
                            if (tmpDestFile.exists()) {
                                if (destFile.exists())
                                    destFile.delete();
                                tmpDestFile.renameTo(destFile);
                            } else if (!destFile.exists()) {
                                destFile.createNewFile();
                            }
                        } catch (Exception e) {
                            Logger.logThrowable(TAG, e);
                        }

                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(destFile);
                            br = new BufferedReader(new InputStreamReader(fis));
                            // Only the first line is read; an empty line stamps the current time
                            // instead.
                            String line = br.readLine();
                            Logger.logMessage(TAG, "after read eqiuip log line:" + line);
                            if (StringUtils.isEmpty(line)) {
                                dev.equipTime = System.currentTimeMillis();
                                SdkCore.getInstance().deviceMgr.devProvider.update(dev);
                                return;
                            }
                            // 每条记录以 } 结尾，取其中最新的时间
                            String[] strs = line.split("\\}");
                            long equipTime = 0;
                            for (int i = 0; i < strs.length; i++) {
                                // split drops trailing empty strings, so a line ending in } gives
                                // one piece per record. The brace removed by split is added back
                                // before each piece is parsed as JSON. For two records with times
                                // a and b, the larger parsed time is kept.
                                String elem = strs[i] + "}";
                                long time = TimeUtils.parseMinuteDate(new JSONObject(elem).optString("time"));
                                if (time > equipTime)
                                    equipTime = time;
                            }
                            dev.equipTime = equipTime;
                            Logger.logMessage(TAG, "after read eqiuip log dev.equipTime:" + dev.equipTime);
                            SdkCore.getInstance().deviceMgr.devProvider.update(dev);
                        } catch (Exception e) {
                            Logger.logError(TAG, e.getStackTrace().toString());
                            // Any read or JSON error falls back to the current time, as in the
                            // empty case.
                            dev.equipTime = System.currentTimeMillis();
                            SdkCore.getInstance().deviceMgr.devProvider.update(dev);
                        } finally {
                            IoUtils.closeQuietly(fis);
                            IoUtils.closeQuietly(br);
                        }
                    }
                };
                try {
                    // The listener decides what happens to the files; an exception from this call
                    // is only logged.
                    dev.getTransport(Device.defaultChannel).upload("equiplog", tmpDestFile, transferListener, dev.isSupportedModel());
                } catch (Exception e) {
                    Logger.logThrowable(TAG, e);
                }
            }
        }.submit();
    }

    /**
     * Fetches record.log the same way but with no listener. The .tmp swap runs right after the
     * transport call returns, whether or not it threw, and equipTime is not touched.
     */
    public void downloadCameraLog(final Device dev) {
        if (dev == null)
            return;
        new NamedTask("download_camrea_logs") {
            @Override
            public void execute() {
                String filePath = StoreManager.cameraLogDir + FileUtils.toFileName(dev.bssid);
                File tmpDestFile = new File(filePath + ".tmp");
                File destFile = new File(filePath + ".log");
                if (tmpDestFile.exists()) {
                    tmpDestFile.delete();
                }
                try {
                    dev.getTransport(Device.defaultChannel).upload("record.log", tmpDestFile, null, dev.isSupportedModel());
                } catch (Exception e) {
                    Logger.logThrowable(TAG, e);
                }
                try {
                    if (tmpDestFile.exists()) {
                        if (destFile.exists())
                            destFile.delete();
                        tmpDestFile.renameTo(destFile);
                    } else if (!destFile.exists()) {
                        destFile.createNewFile();
                    }
                } catch (Exception e) {
                    Logger.logThrowable(TAG, e);
                }
            }
        }.submit();
    }
}
