/*
 * Matches media files to recorded motion tracks and manages downloadable watermark templates. A
 * cached list of MotionTrack rows from MotionTrackManager's track database is replaced by init and
 * onRelease, and searched by device name and time window. fetchWatermarkPage posts a page request,
 * keeps the parsed WatermarkRes list and starts a background task. That task downloads each entry
 * and untars it into StoreManager.templateDir, then dispatches event 18874385 if any download
 * succeeded. loadWatermarkModel reads a template's JSON file from the same folder layout and links
 * every section back to the model.
 */
package com.bririrex.app.sdk.bz.ddsport.sportfile;

import android.content.Context;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkModel;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkRes;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.paiyouq.dao.MotionTrackProvider;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.vod.model.TopvdnMsg;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VersionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WatermarkManager extends AbsService {


	/**
	 * Replaced as a whole by init and onRelease, never edited in place, and read by the track
	 * lookups.
	 */
	private List<MotionTrack> motionTracks = new ArrayList<>();

	/**
	 * Set by downloadWatermark's listener after a successful untar and reset before each item in
	 * downloadAndExtractWatermarks. downloadWatermark returns it right after download returns, so
	 * it shows this item's result only if the listener has already run by then.
	 */
	private boolean downloaded;

	public TrackData trackData;

	/**
	 * A null or empty list makes loadWatermarkList ask for a fetch. Each HTTP 200 reply from
	 * fetchWatermarkPage replaces it.
	 */
	public List<WatermarkRes> watermarkResList;

	public WatermarkManager(Context context) {

		super(context);

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	/**
	 * Reloads the track cache on the calling thread.
	 */
	@Override
	public void onRelease() {

		motionTracks= MotionTrackManager.init().trackDb.queryAll();
		Logger.debug(serviceName, "TrackList initData");
	}

	/**
	 * Keeps the database query off the main thread. In that case the cache is filled later, so a
	 * lookup straight after this call may still see the old list.
	 */
	public void init() {
		if (TaskExecutor.isMainThread()) {
			new NamedTask("updateMotionTrack") {

				@Override
				public void execute() {
					MotionTrackProvider trackDB = MotionTrackManager.init().trackDb;
					motionTracks = trackDB.queryAll();
				}
			}.submit();
		} else {
			motionTracks = MotionTrackManager.init().trackDb.queryAll();
		}

	}

	/**
	 * Returns null for a null item, a name containing "f_sport_", type 6, an empty or null cache,
	 * or an album id with no AlbumRegistry. Otherwise the album's devName and the item's
	 * createTime pick the track.
	 */
	public MotionTrack unregisterAll(FileItem fi) {
		MotionTrack track = null;
		if (fi != null&&
				!FileUtils.getFileName(fi.localUrl).contains("f_sport_")
				&&fi.type !=6) {
			long createTime = fi.createTime;
			int albumsId = fi.albumsId;
			if( ( motionTracks != null ) && ( motionTracks.size(  ) != 0 ) ) {
				AlbumRegistry registry = AlbumRegistry.findById( albumsId );
				if(registry==null){
					track = null;
				}else{
					String devBssid = registry.devName;
					track= findMotionTrackByTime( createTime, devBssid );
				}
			} else {
				Logger.debug( this.serviceName, "tracks = " + ( motionTracks == null ) );
			}
		}
		return track;
	}

	/**
	 * A track matches when devBssid is equal and createTime lies in the inclusive window from
	 * track.createTime to track.createTime + totalTime*1000. For example, createTime 10000 with
	 * totalTime 5 covers 10000 to 15000. The first match in list order wins.
	 */
	public MotionTrack findMotionTrackByTime( long createTime, String devBssid ) {
		if( StringUtils.isEmpty( devBssid ) || motionTracks.isEmpty() ) {
			Logger.debug( this.serviceName, "findMotionTrackByTime:" + motionTracks.isEmpty() );
			return null;
		}

		for( MotionTrack track : motionTracks ) {

			Logger.debug( this.serviceName, "findMotionTrackByTime: time=" + createTime + " " + track.toString() );
			if(devBssid.equals(track.devBssid)){
				if(track.createTime <= createTime && createTime <=(track.createTime+track.totalTime * 1000L)){
					return track;
				}else{
					continue;
				}
			}else{
				continue;
			}
		}
		return null;
	}

	/**
	 * Fetches only when nothing is cached. It goes through SdkCore's ddsportMgr on the thread pool
	 * and always asks for page 1 with 20 entries.
	 */
	public void loadWatermarkList(){
		if(watermarkResList == null || watermarkResList.isEmpty()){
			ThreadPoolManager.submitTask(new NamedTask("queryWatermarkasy_thread") {
				@Override
				public void execute() {
					SdkCore.getInstance().ddsportMgr.fetchWatermarkPage(1, 20);
				}
			});
		}
	}

	/**
	 * Posts page_num and page_size as JSON with the user's cookie. Only HTTP 200 replaces the list
	 * and starts downloads. Other codes keep the old list, and exceptions are logged.
	 */
	private void fetchWatermarkPage(int page, int pageSize){
		String reqUrl = String.format(ServerUrls.sportQueryUrl);
		HttpRequest request = HttpRequest.post(reqUrl);
		request.contentType("application/json");
		request.header("Cookie",SdkCore.getInstance().userMgr.cookie);
		try {
			JSONObject object = new JSONObject();
			object.put("page_num",page);
			object.put("page_size",pageSize);
			request.send(object.toString());
			int respCode = request.code();
			String respStr = request.body();
			String msg = String.format("",String.format(ServerUrls.sportQueryUrl),respStr+respCode);
			Logger.debug(serviceName, msg);
			if(respCode == 200) {
				//将返回值转换成对象
				watermarkResList = JsonUtils.parseObjectList(TopvdnMsg.omapper,respStr, ArrayList.class , WatermarkRes.class);
				downloadAndExtractWatermarks();
			}
		} catch (Exception e) {
			Logger.logException(this.serviceName, e);
		}
	}

	private void downloadAndExtractWatermarks(){
		if(watermarkResList != null && !watermarkResList.isEmpty()){
			// Downloads run one after another on one task, with a 300 ms pause after each, and
			// iterate the shared list field directly.
			new NamedTask("do_clean_and_download_live"){
				@Override
				public void execute() {
					boolean success = false;
					for(WatermarkRes res : watermarkResList){
						// Cleared so one item's success is not reported for the next.
						downloaded = false;
						boolean b = downloadWatermark(res.path);
						// stays true once any download has succeeded
						if(success){
							b = success;
						}
						TimeUtils.sleep(300);
						success = b;
					}
					// Listeners of event 18874385 hear only when at least one template was fetched
					// and untarred in this pass.
					if(success){
						dispatch(18874385, null);
					}
				}
			}.submit();
		}
	}

	/**
	 * Skips the download when the template folder already exists. It then returns the current
	 * flag, which is false when called from downloadAndExtractWatermarks because the flag was just
	 * reset.
	 */
	public boolean downloadWatermark(String fileUrl){
		TransferListener listener = new TransferListener(){
			@Override
			public void onTotal(long total) {

			}

			@Override
			public void onProgress(long complete) {

			}

			@Override
			public void onSuccess(String downedFile) {
				File testFile = new File(downedFile);
				// Files under 100 bytes are deleted and leave the flag false.
				if (testFile.length() < 100) {
					testFile.delete();
					Logger.error(serviceName, downedFile + " file length exception.");
				} else {
					String outFile = downedFile+"";
					Logger.debug(serviceName, "onFinish url=" + downedFile+"  " + outFile);
					testFile.renameTo(new File(outFile));
					// The archive is removed if untar fails, so the next pass tries again.
					if(!VersionUtil.unTar(outFile, StoreManager.templateDir,true)){
						FileUtils.deleteFile(outFile);
						Logger.error(serviceName, downedFile + " unTar fail. delete it.");
					}else{
						downloaded = true;
					}
				}

			}

			@Override public void onFailure(String error) {
			}

			@Override
			public void onError(TransportError error) {
				Logger.error(WatermarkManager.this.serviceName, " file download error"+ error);
			}

			@Override
			public boolean isCancelled() {
				return false;
			}
		};
		// The folder is named after the URL's base name. loadWatermarkModel builds the same path
		// for non-local templates, so the two must stay in step.
		String outFolderUrl = StoreManager.templateDir + FileUtils.getBaseName(fileUrl);
		File outFolderFile = new File(outFolderUrl);
		if (outFolderFile.exists()) {
			Logger.debug(serviceName, "outFolderFile.exists() = true");
		} else {
			HttpDownloader httpPool = new HttpDownloader();
			try {
				httpPool.download(fileUrl, outFolderFile, listener ,true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return downloaded;

	}



	/**
	 * 读取水印样式文件
	 */
	public WatermarkModel loadWatermarkModel(String localUrl,boolean isLocal){
		// For a local template, localUrl is the JSON file itself and the model's localUrl becomes
		// StoreManager.waterDefaultDir. Otherwise watermarkJSON.txt is read from the template
		// folder. A missing file gives null. Each of the ten section objects is dereferenced, so
		// the parsed model needs all of them.
		String modelUrl;
		String outFolderUrl;
		if(isLocal){
			modelUrl = StoreManager.waterDefaultDir;
			outFolderUrl = localUrl;
		}else{
			modelUrl = StoreManager.templateDir + FileUtils.getBaseName(localUrl);
			outFolderUrl = StoreManager.templateDir + FileUtils.getBaseName(localUrl);
			outFolderUrl += "/watermarkJSON.txt";
		}
		//读取json
		String json = readFileContent(outFolderUrl);
		Logger.debug(serviceName, "readJson intUrl:"+localUrl+" outFolderUrl:"+outFolderUrl+"  json"+json);
		if(json == null){
			return null;
		}
		WatermarkModel watermarkModel = JsonUtils.readValue(TopvdnMsg.omapper,WatermarkModel.class, json);
		if(watermarkModel != null){
			watermarkModel.localUrl = modelUrl;
			watermarkModel.logoInfo.setWatermarkModel(watermarkModel);
			watermarkModel.trackInfo.setWatermarkModel(watermarkModel);
			watermarkModel.speedInfo.setWatermarkModel(watermarkModel);
			watermarkModel.speedCurveInfo.setWatermarkModel(watermarkModel);
			watermarkModel.directionInfo.setWatermarkModel(watermarkModel);
			watermarkModel.distanceInfo.setWatermarkModel(watermarkModel);
			watermarkModel.elevationInfo.setWatermarkModel(watermarkModel);
			watermarkModel.elevationCurveInfo.setWatermarkModel(watermarkModel);
			watermarkModel.totalElevationInfo.setWatermarkModel(watermarkModel);
			watermarkModel.gsensorInfo.setWatermarkModel(watermarkModel);
		}
		return watermarkModel;
	}

	public static class TrackData{
		public List<GpsRmcInfo> filteredPoints;
		public List<GpsRmcInfo> points;
		public Device device;
		public MotionTrack track;
		public CurveData speedCurve;
		public CurveData elevationCurve;
	}
	public static class CurveData{
		public float startValue;
		public float endValue;
		public float minValue;
		public float maxValue;
		public List<Float> values;
	}

	/**
	 * 读取文件
	 * @param path
	 *            文件路径
	 */
	private  String readFileContent(String path) {
		// Lines are joined with no separators, which is enough for JSON. Read errors are printed
		// and whatever was read is returned, while a missing file gives null.
		File file = new File(path);
		if (!file.exists()) {
			return null;
		} else {
			StringBuffer sb = new StringBuffer();
			BufferedReader br = null;

			try {
				br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return sb.toString();
		}
	}
}
