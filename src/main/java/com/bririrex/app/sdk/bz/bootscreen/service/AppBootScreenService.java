/*
 * Syncs a single boot-screen ad between a remote fetch, the local table and an image cached on
 * external storage. The constructor loads the first stored entry into ad. init then fetches the
 * remote JSON, updates or inserts the entry and downloads its image. isAdReady gates display on
 * the global flag, the entry's validity and the cached file. cacheDir is static and set only by
 * initCacheDir, so getBitmap should follow isAdReady, which sets it.
 */
package com.bririrex.app.sdk.bz.bootscreen.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.bootscreen.AppBootScreenApi;
import com.bririrex.app.sdk.bz.bootscreen.AppBootScreenDao;
import com.bririrex.app.sdk.bz.bootscreen.model.AdEntry;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * 
* @ClassName: AppBootScreenService 
* @Description: 下载开机画面
 */
public class AppBootScreenService extends AbsService {
	//数据库管理
	private AppBootScreenDao adDao;
	private AppBootScreenApi downloader;
	//缓存图片路径
	private static  String cacheDir;
	public AdEntry ad;
	
	/**
	 * Runs onStop so adDao, ad and downloader exist before init is called.
	 */
	public AppBootScreenService(Context context) {
		super(context);
		onStop();
	}

	@Override
	public void onStart() {
		
	}

	/**
	 * Only the first row returned by queryAll is used; with no rows, ad keeps its previous value.
	 */
	@Override
	public void onStop() {
		adDao = new AppBootScreenDao(context);
		List<AdEntry> allEntries=adDao.queryAll();
		if(allEntries!=null&&allEntries.size()>0) {
            ad = allEntries.get(0);
        }
		downloader = new AppBootScreenApi();
	}
	
	@Override
	public void onRelease() {
	}

	public void init() {
		ValueHolder<String> valueHolder = downloader.fetchBootScreen();
		// Only tag 0 is handled; any other code leaves the stored ad and the cache unchanged.
		int resCode = valueHolder.tag;
		if (resCode == 0) {
			try {
				String jsonStr = valueHolder.value;
				JSONObject json = new JSONObject(jsonStr);

				// A non-null error_code disables the stored ad and removes its image, so isAdReady
				// turns false.
				if (!json.isNull("error_code")) {//异常情况,取消开机图片投放
					if (ad != null) {
						ad.status = 0;
						adDao.updateScreen(ad);
						String newImage = FileUtils.getFileName(ad.adImage);
						// cacheDir is only set by initCacheDir, so it is set here before use.
						initCacheDir();
						String oldImage = cacheDir + newImage;
						if (new File(oldImage).exists())
						    new File(oldImage).delete();
					}
					return;
				}

				
				AdEntry newAd = new AdEntry();
				newAd.showTime = json.optInt("showTime");
				newAd.startTime = json.optLong("startTime");
				newAd.endTime = json.optLong("endTime");
				newAd.adLink = json.optString("adLink");
				newAd.adImage = json.optString("adImage");
				newAd.status = 1;
				newAd.resType = json.optInt("resType");

				// A stored ad that was disabled differs from the parsed one by status alone (0
				// versus 1), so it is rewritten as active. dbId is copied so the update targets
				// the same row.
				if (ad != null && !newAd.equals(ad)) {
					newAd.dbId = ad.dbId;
					ad = newAd;
					adDao.updateScreen(ad);
				} else if (ad == null) {
					ad = newAd;
					adDao.insertScreen(ad);
					// Reloads the first stored row so ad carries the key the table holds.
					List<AdEntry> savedEntries = adDao.queryAll();
					if (savedEntries != null && savedEntries.size() > 0) {
						ad = savedEntries.get(0);
					}
				}
				// Runs even when nothing changed; downloadImage fetches only when the cached name
				// differs.
				downloadImage(ad);
			} catch (Exception e) {
				Logger.e("AppBootScreenService", Log.getStackTraceString(e));
			}
		}	
	}

	/**
	 * 以图片的名称为准：缓存中的图片名称不同时，删除旧图片并重新下载。
	 */
	private void downloadImage(AdEntry entry) {
	    // Only the first listed file is checked. A name match, ignoring case, skips the download;
	    // otherwise that file is deleted and the image is fetched again. A missing or empty
	    // directory goes straight to download.
	    initCacheDir();
        String newImage = FileUtils.getFileName(entry.adImage);
        String fileUrl = cacheDir + newImage;
        File f = new File(cacheDir);
        File[] files = f.listFiles();
        if (files != null && files.length !=0) {
            File file = files[0];
            if (!file.getName().equalsIgnoreCase(newImage)) {
                file.delete();
                downloader.downloadFile(entry.adImage, fileUrl, null);
            }
        }else {
            downloader.downloadFile(entry.adImage, fileUrl, null);
        }
	}

	/**
	 * Requires ad to be non-null, which isAdReady checks first.
	 */
	private boolean isImageCached() {
	    initCacheDir();
		String newImage = FileUtils.getFileName(ad.adImage);
		String fileUrl = cacheDir + newImage;
		return new File(fileUrl).exists();
	}

	/**
	 * Uses cacheDir as last set; it does not set it itself.
	 */
	public Bitmap getBitmap() {
		String newImage = FileUtils.getFileName(ad.adImage);
		String fileUrl = cacheDir + newImage;
		return ImageUtils.loadBitmap(fileUrl);
	}

	public boolean isAdReady() {
		// Short-circuit order keeps isImageCached from running while ad is null.
		if (GlobalConfig.isBootAdEnabled() && ad != null && ad.isEffective() && isImageCached()) {
			return true;
		} else {
			return false;
		}
	}

    public void initCacheDir() {
        // The path ends with a slash, so the image file name is appended directly.
        cacheDir = StoreManager.findStoragePath() + "/Android/data/" + context.getPackageName() + "/tmp/adimage/";
    }
}
