/*
 * Holds one download task's path, name, byte counts, state, selection flag and device, and turns
 * the counts into a percentage and megabyte text for display. getProgressText joins getDoneText
 * and getTotalText with "/". getPercent and getProgressText treat a totalBytes of 0 as no
 * progress.
 */
package com.bririrex.app.sdk.bz.cache.model;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.math.BigDecimal;

/**
 * 文件下载详细进度
 *
 */
public class DownloadProgress {
    /**
     * 文件下载地址
     */
    public String  path         = "";
    /**
     * 文件名称
     */
    public String  name         = "";
    /**
     * 文件总体大小
     */
    public long    totalBytes   = 0l;
    /**
     * 已完成大小
     */
    public long    doneBytes    = 0l;
    /**
     * 是否选中,交互用
     */
    public boolean selected     = false;
    /***
     * 任务状态
     */
    public int     state;
    /**
     * 设备属性
     */
    public Device  info;

    public DownloadProgress() {}

    public DownloadProgress(String path, String name) {
        super();
        this.path = path;
        this.name = name;
    }

    /**
     * 得到下载文件进度百分比
     */
    public int getPercent() {
        if (totalBytes == 0) {
            return 0;
        }
        // Multiplies before dividing so integer math keeps precision: 512 done of 2048 gives 51200
        // / 2048 = 25. The value is not clamped to 100.
        return (int) (doneBytes * 100 / totalBytes);
    }

    /**
     * 得到下载文件进度
     */
    public String getProgressText() {
        if (totalBytes == 0) {
            // Returns "0" with no unit, not "0.00MB/0.00MB".
            return String.valueOf(0);
        }
        return getDoneText() + "/" + getTotalText();
    }

    /**
     * 计算剩余的字节数
     */
    public long getRemainingBytes() {
        return totalBytes - doneBytes;
    }

    /**
     * 格式化显示已经下载完的文件大小
     */
    public String getDoneText() {
        // Bytes to megabytes as a float, e.g. 1572864 bytes gives 1.5.
        float size = (float) (doneBytes) / 1024.00f / 1024.00f;
        String sizeStr = new BigDecimal(String.valueOf(size)).toPlainString() + "000";
        // Cuts the text to the integer digits plus the point and two decimals, truncating without
        // rounding; the appended "000" supplies the digits. Example: "1.5000" cut to 1 + 3
        // characters gives "1.50MB".
        return sizeStr.substring(0, String.valueOf((int) size).length() + 3) + "MB";
    }

    /**
     * 格式化显示的文件总大小
     */
    public String getTotalText() {
        float size = (float) (totalBytes) / 1024.00f / 1024.00f;
        String sizeStr = String.valueOf(size) + "000";
        return sizeStr.substring(0, String.valueOf((int) size).length() + 3) + "MB";
    }

    /**
     * 文件名是否以 L_ 开头
     */
    public boolean isLocalPrefixed() {
        // An empty path gives false; otherwise only the last path name is tested, e.g.
        // "/x/L_001.mp4" is true.
        return StringUtils.isEmpty(path) ? false : FileUtils.getFileName(path).startsWith("L_");
    }
}
