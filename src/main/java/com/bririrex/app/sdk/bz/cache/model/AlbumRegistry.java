/*
 * Keeps one static set of albums shared by every caller, with equality by device name only, and
 * resolves album ids from a device, a device name, a directory in a path or an id. register stores
 * an album and makes it the default when its devName is "other". Lookups scan the set in order.
 * The id lookups fall back to the default album's id, or to -1000 when no default is registered.
 * findByFile and findById instead return null when nothing matches. Registering another album for
 * a device already in the set replaces the earlier entry.
 */
package com.bririrex.app.sdk.bz.cache.model;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.HashSet;

/**
 * 相册注册类 , 管理注册相册名称
 * 
 */
public class AlbumRegistry {
    /**
     * 默认相册
     */
    private static AlbumRegistry defaultAlbum;
    /**
     * 已注册相册列表
     */
    private static HashSet<AlbumRegistry> albums = new HashSet<AlbumRegistry>();

    /**
     * 相册id
     */
    public int id = -1000;
    /**
     * 相册名称
     */
    public String name;
    /**
     * 设备名称
     *
     */
    public String devName;
    /**
     * 相册创建时间
     */
    public long createTime;

    /**
     * 注册相册
     * 
     * @param album
     */
    public static void register(AlbumRegistry album) {
        // A null album is ignored; album.devName must be non-null, because equals is called on it.
        if (album != null) {
            // Only the devName "other" picks the default, and a later "other" album replaces the
            // earlier default both here and in the set.
            if (album.devName.equals("other")) {
            	AlbumRegistry.defaultAlbum = album;
            }
            // 删除再添加，不影响id
            albums.remove(album);
            albums.add(album);
        }
    }

    /**
     * 默认相册id
     */
    public static int getCurrentId() {
        // -1000 is the same value as the id field's initial value and the fallback of every id
        // lookup below.
        return AlbumRegistry.defaultAlbum != null ? AlbumRegistry.defaultAlbum.id : -1000;
    }

    /**
     * 已经注册该设备相册
     * 
     * @param devName
     */
    public static boolean containsDevName(String devName) {
        // A null devName returns false without scanning; the scan stops at the first match.
        if (devName != null) {
            for (AlbumRegistry album : albums) {
                if (album.devName.equals(devName)) {
                	return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否有相册id
     * 
     * @param albumId
     * @param strict 排除当前默认相册
     */
    public static boolean hasAlbumId(int albumId, boolean strict) {
        // Registered albums are checked first; the default album is also in the set once
        // registered, so strict skips it in this loop.
        for (AlbumRegistry album : albums) {
            // Example: with the default album registered with id 5, hasAlbumId(5, true) skips it
            // here and is true only if another album also has id 5.
            if (album.id == albumId && !(strict && album == AlbumRegistry.defaultAlbum)) {
            	return true;
            }
        }
        // The default album only counts when strict is false; it is also matched in the loop above
        // whenever it is in the set.
        if (!strict) {//有默认相册计算默认相册id
            if (AlbumRegistry.defaultAlbum != null && AlbumRegistry.defaultAlbum.id == albumId) {
            	return true;
            }
        }
        return false;
    }

    /**
     * 从设备信息获取到相册
     * 
     * @param file
     */
    public static AlbumRegistry findByFile(Device file) {
        if (file != null) {
            for (AlbumRegistry album : albums) {
                // The device's bssid is compared with devName, so this finds albums registered
                // under that bssid; it returns null, not the default, when none matches.
                if (album.devName.equals(file.bssid)) {
                    return album;
                }
            }
        }
        return null;
    }

    /**
     * 从相册id找到相册
     * 
     * @param id
     */
    public static AlbumRegistry findById(int id) {
        // Returns the first album with this id in HashSet iteration order; register does not check
        // that ids are unique.
        for (AlbumRegistry album : albums) {
            if (album.id == id) {
                return album;
            }
        }
        return null;
    }

    /**
     * 得到设备相册id
     * 
     * @param file
     */
    public static int getIdByFile(Device file) {
        if (file != null) {
            for (AlbumRegistry album : albums) {
                if (album.devName.equals(file.bssid)) {
                    return album.id;
                }
            }
        }
        // Unlike findByFile, a null device or no match yields the default id instead of null.
        return AlbumRegistry.defaultAlbum != null ? AlbumRegistry.defaultAlbum.id : -1000;
    }

    /**
     * 得到设备名对应的相册id
     * 
     * @param devName
     */
    public static int getIdByDevName(String devName) {
        if (devName != null) {
            for (AlbumRegistry album : albums) {
                if (album.devName.equals(devName)) {
                    return album.id;
                }
            }
        }
        // Same fallback as getIdByFile: the default album's id, else -1000.
        return AlbumRegistry.defaultAlbum != null ? AlbumRegistry.defaultAlbum.id : -1000;
    }

    /**
     * 从路径获取相册id
     * 
     * @param path
     *            路径 如：xxx/xxx/the device macddress_xxx/thefile.jpg
     */
    public static int getIdByPath(String path) {
        if (path != null) {
            // A leading "/" yields an empty first element that counts toward the length check;
            // "dir/f.jpg" has only 2 parts and goes straight to the fallback.
            String[] paths = path.split("/");
            if (paths.length > 2) {
                // The parent directory of the file is the key, e.g.
                // "/sd/cache/dev.abc_ddp_rear/f.jpg" gives "dev.abc_ddp_rear".
                String devDir = paths[paths.length - 2];
                if (devDir.length() > 0) {
                	// Keeps the text after the last "."; with no "." lastIndexOf is -1, so the
                	// whole name is kept. The example becomes "abc_ddp_rear".
                	devDir = devDir.substring(devDir.lastIndexOf(".")+1);
                    if (StringUtils.isMacAddress(devDir)) {
                        devDir = StringUtils.formatMacAddress(devDir);
                    }
                    // For a rear directory only the part before "_ddp_rear" is passed to
                    // formatMacAddress and the suffix is appended again, so the key is compared
                    // with the suffix kept.
                    if (devDir.endsWith("_ddp_rear")) {
                    	String macDevAddr = devDir.substring(0, devDir.indexOf("_ddp_rear"));
                    	String macAddr = StringUtils.formatMacAddress(macDevAddr);
                    	devDir = macAddr + "_ddp_rear";
                    }
                    for (AlbumRegistry album : albums) {
                        if (album.devName.equals(devDir)) {
                            return album.id;
                        }
                    }
                }
            }
        }
        return AlbumRegistry.defaultAlbum != null ? AlbumRegistry.defaultAlbum.id : -1000;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Hashes devName only, matching equals; devName must not change while the album is in the
        // set, or the entry sits in the wrong bucket.
        result = PRIME * result + ((devName == null) ? 0 : devName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
        	return true;
        }
        if (obj == null) {
        	return false;
        }
        if (getClass() != obj.getClass()) {
        	return false;
        }
        AlbumRegistry other = (AlbumRegistry) obj;
        if (devName == null) {
            if (other.devName != null) {
            	return false;
            }
        }
        else if (!devName.equals(other.devName)) {
        	return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "VAlbum [id=" + id + ", name=" + name + ", devName=" + devName + ", createTime=" + createTime + "]";
    }

}
