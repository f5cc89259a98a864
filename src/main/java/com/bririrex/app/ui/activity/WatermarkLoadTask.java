/*
 * Fills the activity's watermarkModels, then shows them in the watermark list. doInBackground
 * calls loadWatermarks, which appends templates after the "none" entry that setupPlaceholder put
 * first. onPostExecute wraps the filled list in a new WatermarkAdapter and sets it on the
 * activity's list.
 */
package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkModel;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkRes;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.helper.CacheManager;

import java.util.Collections;

class WatermarkLoadTask extends BackgroundTask {

    final ShareVideoFilterActivity activity;

    WatermarkLoadTask(ShareVideoFilterActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Uses the manager's list, or the cached obj_watermark_list when that list is null or empty.
     * Entries with status 0 are skipped, valid templates are added, and invalid ones are deleted
     * and downloaded again. Returns true when a list existed; otherwise it adds the default
     * template if one loads and returns false.
     */
    protected Boolean loadWatermarks(ShareVideoFilterActivity activity) {
        if (activity.watermarkManager.watermarkResList == null || activity.watermarkManager.watermarkResList.size() <= 0) {
            Logger.info("ShareVideoFilterActivity", "watermarkResList == null,  network fail");
            // fall back to the cached list when the network fails
            activity.watermarkManager.watermarkResList = CacheManager.cache.getList("obj_watermark_list", WatermarkRes.class);
        }
        if (activity.watermarkManager.watermarkResList != null && !activity.watermarkManager.watermarkResList.isEmpty()) {
            Logger.info("ShareVideoFilterActivity", "watermarkResList size=" + activity.watermarkManager.watermarkResList.size());
            // Sorts the manager's shared list in place, in WatermarkRes's natural order.
            Collections.sort(activity.watermarkManager.watermarkResList);
            for (WatermarkRes res : activity.watermarkManager.watermarkResList) {
                if (res.status == 0) continue;
                WatermarkModel model = activity.watermarkManager.loadWatermarkModel(res.path, false);
                if(model != null) {
                    if (model.isTemplateValid()) {
                        activity.watermarkModels.add(model);
                    } else {
                        // delete the folder
                        FileUtils.deleteDirectory(model.localUrl, null);
                        // download again
                        SdkCore.getInstance().ddsportMgr.downloadWatermark(res.path);
                    }
                }
            }
            return true;
        } else {
            Logger.info("ShareVideoFilterActivity", "watermarkResList == null,  local fail");
            // load the local default watermark
            WatermarkModel model = activity.getDefaultWatermark();
            if (model != null) activity.watermarkModels.add(model);
            return false;
        }
    }

    protected void applyWatermarks(Boolean loadSuccess) {
        activity.watermarkListAdapter = new ShareVideoFilterActivity.WatermarkAdapter(activity, activity.watermarkModels);
        activity.watermarkList.setAdapter(activity.watermarkListAdapter);
    }

    @Override
    protected Object doInBackground(Object o) {
        return this.loadWatermarks((ShareVideoFilterActivity) o);
    }

    @Override
    protected void onPostExecute(Object o) {
        applyWatermarks((Boolean) o);
    }
}
