/*
 * Keeps one shared set of images picked for sharing and fills in their place descriptions in the
 * background. loadObjects turns paths into ResObj entries for callers and ResItem records for
 * internal work, using the image database or JPEG EXIF GPS. When multiSelect is false, every
 * loaded entry counts as selected. startTransfer geocodes each located item on a worker and writes
 * the results back. The items list, the path cache and the sharing flag are guarded by lock.
 */
package com.bririrex.app.sdk.bz.transfer.share;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.track.service.LocationModule;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.transfer.TransferCallback;
import com.bririrex.app.sdk.utils.GeocodeUtils;
import com.bririrex.app.sdk.utils.NamedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ShareTransferManager {

    private static ShareTransferManager instance;
    private VLocationInfo sharedLocation;
    /**
     * Set by release on another thread and read on each pass of the worker loop, hence volatile.
     */
    private volatile boolean stopped = false;
    public boolean multiSelect = false;
    /**
     * Applies only when multiSelect is true.
     */
    public int maxSelectCount = 9;
    /**
     * Set under lock so only one transfer task runs at a time, and cleared when that task
     * finishes.
     */
    private boolean sharing = false;

    /**
     * Kept in the order of the paths passed to loadObjects. The same list object is handed to
     * callers.
     */
    public ArrayList<ResObj> resObjs=new ArrayList<ResObj>();
    public HashSet<ResObj> selectedObjs=new HashSet<ResObj>();

    private final Object lock = new Object();

    /**
     * Keyed by file path and never cleared by loadObjects, so geocoded places survive reloading
     * the same images.
     */
    private HashMap<String, VLocationInfo> locationCache = new HashMap<String, VLocationInfo>();

    private ShareTransferManager(){
        
    }
    
    /**
     * Sorted by timestamp after each load, unlike resObjs.
     */
    private ArrayList<ResItem> items = new ArrayList<ShareTransferManager.ResItem>();
    public static ShareTransferManager getInstance() {
        // Locks on the class on every call. After release the next call builds a fresh instance
        // with stopped false.
        synchronized (ShareTransferManager.class) {
            if (instance == null) {
                instance = new ShareTransferManager();
            }
        }
        
        return instance;
    }
    
    public ArrayList<ResObj> loadObjects(String[] paths) {
        synchronized(lock) {
            // Each load replaces the previous items completely.
            items.clear();

            ArrayList<ResObj> objs = new ArrayList<ResObj>();
            ImageFile imageFile;
            JpegGpsInfo exif;
            VLatLng gpsPoint;
            for (String path : paths) {
                ResItem item = new ResItem();
                ResObj objIt;
                item.path=path;
                gpsPoint=null;
                if (SdkCore.getInstance().mediaCacheManager.imageDao.findByFilePath(path) != null) {
                    imageFile=SdkCore.getInstance().mediaCacheManager.imageDao.findByFilePath(path);
                    objIt = ResObj.copyFromBaseFile(imageFile);
                    item.fromDatabase=true;
                    // The timestamp comes from the database record. GPS is marked valid only when
                    // the stored coordinates pass VLatLng.isValid.
                    item.timestamp = imageFile.createTime;
                    gpsPoint = new VLatLng(imageFile.latitude, imageFile.longitude, 0);
                    if (gpsPoint.isValid()) {
                        item.hasValidGps = true;
                        if (!"////".equals(imageFile.location)) {
                            if (locationCache.containsKey(path)) {
                                locationCache.put(path, new VLocationInfo(imageFile.location));
                            }
                        }
                    }
                } else {
                    File f = new File(path);
                    exif = MapUtils.readExifGps(path);
                    // Falls back to the file's modification time, replaced by the EXIF time when
                    // EXIF data is present. GPS stays invalid when the EXIF read returns null.
                    item.timestamp = f.lastModified();
                    if (exif != null) {
                        gpsPoint = new VLatLng(exif.latitude, exif.longitude, 0);
                        if (gpsPoint.isValid()) {
                            item.hasValidGps = true;
                        }
                        item.timestamp = exif.time;
                    }
                    objIt = ResObj.copyFromImagePath(path, exif, item.timestamp);
                }

                item.geoPoint = gpsPoint;
                item.resObj = objIt;
                // Picks up any place already geocoded for this path, so startTransfer skips it.
                item.location = locationCache.get(path);
                items.add(item);

                // Carries the description and GPS fields over from the previous load's entry with
                // the same localPath, then stops at the first match.
                for (ResObj it : resObjs) {
                    if (!objIt.localPath.equals(it.localPath)) {
                        continue;
                    }

                    // 经常分享的地址描述和GPS信息复用
                    objIt.des=it.des;
                    objIt.location=it.location;
                    objIt.latitude=it.latitude;
                    objIt.longitude=it.longitude;
                    objIt.gpsType=it.gpsType;
                    break;
                }

                objs.add(objIt);

            }
            // The old list must stay intact until every new entry has been matched against it, so
            // it is replaced only here.
            resObjs.clear();
            resObjs.addAll(objs);

            Collections.sort(items);
        }

        return resObjs;
    }

    /**
     * In single mode this removes the matching entry from both lists instead of toggling, and
     * returns true whether or not anything matched. In multi mode it toggles membership, and
     * adding fails only at the limit.
     */
    public boolean toggleSelect(ResObj obj) {
        if (!multiSelect) {
            for (ResItem item : items) {
                if (!item.resObj.equals(obj)) {
                    continue;
                }
                
                // Returning right after the removal keeps the for-each loop from advancing over
                // the changed list.
                items.remove(item);
                resObjs.remove(item.resObj);
                return true;
            }

            return true;
        }

        if (selectedObjs.contains(obj)) {
            selectedObjs.remove(obj);
            return true;
        }

        // With 9 selected, adding a tenth returns false, while removing any of the 9 still works
        // through the branch above.
        if (selectedObjs.size() >= maxSelectCount) {
            return false;
        }

        selectedObjs.add(obj);
        return true;
    }

    public boolean isSelected(ResObj obj) {
        if (multiSelect) {
            return selectedObjs.contains(obj);
        } else
            return true;
    }

    public ResObj findByPath(String targetPath) {
        for (ResObj resObj : resObjs)
            if (resObj.localPath.equals(targetPath)) {
                return resObj;
            }

        return null;
    }

    /**
     * In multi mode this builds a new list in load order holding only selected entries. In single
     * mode it returns the shared resObjs list itself.
     */
    public ArrayList<ResObj> getSelectedObjs() {
        if (multiSelect) {
            ArrayList<ResObj> objs = new ArrayList<ResObj>();
            for (ResObj resObj : resObjs)
                if(selectedObjs.contains(resObj)) {
                    objs.add(resObj);
                }

            return objs;
        } else{
            return resObjs;
        }
    }

    /**
     * Results follow the timestamp order of items. Entries without valid GPS are left out, as are
     * unselected ones in multi mode.
     */
    public ArrayList<ResItem> getPositionedItems() {
        ArrayList<ResItem> result = new ArrayList<ResItem>();
        for (ResItem item : items) {
            if (item.geoPoint == null || !item.geoPoint.isValid()) {
                continue;
            }

            if (multiSelect) {
                if (selectedObjs.contains(item.resObj)) {
                    result.add(item);
                }
                continue;
            }

            result.add(item);
        }
        return result;
    }

    /**
     * Matches on localPath, not on ResObj equality. A null argument gives null.
     */
    public ResItem findItem(ResObj obj) {
        if (obj != null) {
            for (ResItem item : items) {
                if (!obj.localPath.equals(item.resObj.localPath)) {
                    continue;
                }

                return item;
            }
        }
        return null;
    }

    public void cacheLocation(String path, VLocationInfo info) {
        // Null or empty paths and null info are ignored.
        if(path!=null && !path.isEmpty() && info!=null) {
            synchronized (lock) {
                locationCache.put(path, info);
            }
        }
    }

    /**
     * The shared location is added first, and only when updateTrack is set. The result reports
     * whether a shared location exists, even when collector is null.
     */
    public boolean collectLocations(List<VLocationInfo> collector, boolean updateTrack) {
        boolean result = false;
        synchronized (lock) {
            if (collector != null) {
                if (updateTrack && sharedLocation != null) {
                    collector.add(sharedLocation);
                }
                for (ResItem item : items) {
                    if (item.location != null) {
                        collector.add(item.location);
                    }
                }

            }
            result = sharedLocation != null;
        }

        return result;
    }

    public void startTransfer(final TransferCallback callback) {

        synchronized (lock) {
            if (sharing) {
                return;
            }
            sharing = true;
        }

        // The retry table lives only for this task, so a new transfer starts every item's count
        // again.
        NamedTask task = new NamedTask("share_once_mgr_trans") {

            LocationModule locator = SdkCore.getInstance().locationMgr;
            HashMap<ResItem, Integer> retryTable = new HashMap<ResItem, Integer>();
            int REPEAT = 3;

            @Override
            public void execute() {

                // Fetched only once per instance. Later transfers reuse it and do not call
                // onTransferCreated again.
                if (sharedLocation == null) {
                    sharedLocation = locator.getLocation(3);
                    if (callback != null && sharedLocation != null) {
                        callback.onTransferCreated(sharedLocation);
                    }
                }

                // Each pass rescans items under lock for the first one with valid GPS, no place,
                // and retries left. The task returns once none are left or stopped is set.
                while (!stopped) {
                    ResItem recentUnlocated = null;
                    synchronized (lock) {
                        for (ResItem item : items) {
                            if (!item.hasValidGps || item.location != null) {
                                continue;
                            } else {
                                // The first failure stores 0 and each later one adds 1, and an
                                // item stays eligible while its count is below 3. Failures go 0,
                                // 1, 2, 3, so an item gets four geocode attempts before it is
                                // skipped.
                                if (!retryTable.containsKey(item) || retryTable.get(item) < REPEAT) {
                                    recentUnlocated = item;
                                    break;
                                }
                            }
                        }
                    }

                    if (recentUnlocated == null) {
                        return;
                    }

                    // Geocoding runs outside the lock, so other calls are not blocked during the
                    // lookup.
                    VLocationInfo loc = GeocodeUtils.geocode(recentUnlocated.geoPoint);
                    if (callback != null)
                        callback.onItemProcessed(recentUnlocated.geoPoint, loc, recentUnlocated.resObj);
                    if (loc == null) {
                        if (retryTable.containsKey(recentUnlocated)) {
                            retryTable.put(recentUnlocated, retryTable.get(recentUnlocated) + 1);
                        } else {
                            retryTable.put(recentUnlocated, 0);
                        }

                        continue;
                    }

                    // Setting location makes the scan skip this item from then on.
                    recentUnlocated.location = loc;
                    ResObj.formatLocation(recentUnlocated.resObj, loc.formatTemplate(), loc.toGpsInfo());
                    // 保持缓存; the cache is updated under the lock.
                    synchronized (lock) {
                        locationCache.put(recentUnlocated.path, loc);
                    }

                    // The video table is updated when hasLocationCache is set. Otherwise the image
                    // table is updated, but only for items found in the database.
                    if (recentUnlocated.hasLocationCache) {
                        SdkCore.getInstance().mediaCacheManager.videoDao.updateLocation(recentUnlocated.path,
                                loc.formatTemplate());
                    } else {
                        if (recentUnlocated.fromDatabase) {
                            SdkCore.getInstance().mediaCacheManager.imageDao.updateLocation(recentUnlocated.path,
                                    loc.formatTemplate());
                        }
                    }
                }

            }

            @Override
            protected void onFinish() {
                // Cleared first so a later startTransfer can begin even when this run was stopped.
                synchronized (lock) {
                    sharing = false;
                }

                // After release the callback gets no onFinished.
                if (stopped) {
                    return;
                }

                if (callback != null) {
                    callback.onFinished();
                }

            }

        };

        task.submit();
    }

    /**
     * Only flags the current instance and drops the reference. A running task still sees the flag
     * on its own instance and ends its loop.
     */
    public static void release() {
        if (instance != null) {
            try {
                instance.stopped = true;
                instance=null;
            } catch(Exception e){}
        }
    }

    /**
     * Ordering is raw Comparable. Comparing with anything other than a ResItem throws
     * ClassCastException on the cast.
     */
    public static class ResItem implements Comparable {
        public String path;
        /**
         * 来源于数据库
         */
        public boolean fromDatabase;

        public boolean hasValidGps;
        public boolean hasLocationCache;

        public VLatLng geoPoint;
        public long timestamp;

        public ResObj resObj;
        public VLocationInfo location;
        
        @Override
        public int compareTo(Object another) {
            return compareByTime((ResItem) another);
        }

        public int compareByTime(ResItem right) {
            // A null argument sorts first. Equal timestamps compare as 0.
            return right == null ? 1 : Long.compare(this.timestamp, right.timestamp);
        }
    }
}
