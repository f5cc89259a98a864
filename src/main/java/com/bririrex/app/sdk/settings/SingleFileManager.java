package com.bririrex.app.sdk.settings;

import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.FileUtils;

import java.io.File;

/**
 * 单一文件管理：每种类型一个目录（StoreManager.tmpDir/single/<类型>/），目录中只保留当前使用的那个文件
 * （如行程快照、驾驶评分快照、取帧临时图）。
 */
public class SingleFileManager {
    public enum SingleFileType {
        snapshot_drive_track(false), snapshot_drive_score(false), thumb_temp_video(true);

        /** 临时文件：clean(false)时也清除 */
        final boolean temporary;

        SingleFileType(boolean temporary) {
            this.temporary = temporary;
        }
    }

    public static class SingleFileInfo {
        public final SingleFileType type;
        public final String filePath;
        private boolean available;

        SingleFileInfo(SingleFileType type, String filePath) {
            this.type = type;
            this.filePath = filePath;
        }

        /** 删除同类型的其他文件；includeSelf为true时本文件也删除（以便重新生成） */
        public void deleteOthers(boolean includeSelf) {
            File[] files = dirOf(type).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (includeSelf || !f.getPath().equals(filePath)) FileUtils.deleteFile(f.getPath());
                }
            }
            if (includeSelf) available = false;
        }

        /** 检查文件是否已生成（非空）；deleteOthers为true时顺带删除同类型的其他文件 */
        public boolean load(boolean deleteOthers) {
            if (deleteOthers) deleteOthers(false);
            available = FileUtils.checkFile(filePath);
            return available;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    private static String root() {
        return StoreManager.tmpDir + "single/";
    }

    private static File dirOf(SingleFileType type) {
        return new File(root() + type.name());
    }

    public static void init() {
        for (SingleFileType t : SingleFileType.values()) dirOf(t).mkdirs();
    }

    /** name以'.'开头时视为扩展名，文件名按时间生成 */
    public static SingleFileInfo createInfo(SingleFileType type, String name) {
        File dir = dirOf(type);
        dir.mkdirs();
        if (name == null || name.startsWith(".")) name = System.currentTimeMillis() + (name == null ? "" : name);
        return new SingleFileInfo(type, new File(dir, name).getPath());
    }

    /** 清除临时类型的文件；all为true时清除所有类型 */
    public static void clean(boolean all) {
        for (SingleFileType t : SingleFileType.values()) {
            if (all || t.temporary) FileUtils.clearDir(dirOf(t).getPath(), null);
        }
    }

    /** 路径是否属于本管理器的文件 */
    public static boolean isMineByName(String path) {
        return path != null && new File(path).getAbsolutePath().startsWith(new File(root()).getAbsolutePath() + File.separator);
    }
}
