/*
 * Shows a device's or album's media files in a grid with sticky day headers, and lets the user
 * select, share, filter, crop, delete or download them. loadFromIntent reads the launch extras,
 * and initByFileType then sets up the database, device and adapter state and starts loadData.
 * TopListLoader and then FileListLoader query the MediaCacheManager DAOs, or the device's playback
 * list, on a background thread; groupSections gives each item a day title and a section number and
 * sorts the list; the result replaces fileList and notifies DayListAdapter. Each grid cell's
 * GridItemHolder runs async loaders for its cover, lock mark and duration, all keyed by cacheTag
 * so release can cancel them together. Edit mode keeps selectedSet and selectedVideoCount, which
 * drive the bottom menu. Download callbacks reach taskListener, are re-posted to messageHandler,
 * and update the holders whose item path matches.
 */
package com.bririrex.app.ui.handlerview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.task.Task;
import com.bririrex.app.sdk.bz.cache.DownloadManager;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.DownloadProgress;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager;
import com.bririrex.app.sdk.live.msg.file.DevFileInfo;
import com.bririrex.app.sdk.network.NetworkManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.config.DateFormats;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.VTimeFormat;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.AsyncItemTask;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.ImgFilterActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.PlaybackDownFileActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.handlerview.ddsport.SportHelper;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.task.WeakBackgroundTask;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.gridview.StickyGrid.StickyGridHeadersGridView;
import com.bririrex.app.ui.widget.gridview.StickyGrid.HeaderedListAdapter;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlbumListDisplay extends AbsHandlerView implements MsgListener {

	/**
	 * Message codes handled by messageHandler; taskListener sends the first four with its
	 * DownloadProgress as the message object, and MSG_RELOAD reloads the full list.
	 */
	public final int MSG_DOWNLOAD_PROGRESS = 1;
	public final int MSG_DOWNLOAD_CANCEL = 2;
	public final int MSG_DOWNLOAD_ERROR = 3;
	public final int MSG_DOWNLOAD_FINISH = 4;
	public final int MSG_RELOAD = 5;

	/** 选中状态改变的监听器 */
	public interface OnFileSelectListener {
		/**
		 * multiMode 是否多选模式
		 */
		void onSelectChanged(int selectCounter, boolean multiMode, boolean selectAll);
	}

	/**
	 * View holder for a section header, stored in the header view's tag so getHeaderView reuses
	 * the found TextViews instead of searching again.
	 */
	public static class HeadHolder {
		public TextView dateText;
		public TextView timeText;
	}

	/**
	 * One holder per inflated grid cell, kept in the cell's tag; position and item are rebound on
	 * every getView. downProgress is assigned only in the camera-list layout and downloadedText
	 * only in the playback layout, so each stays null in the other modes.
	 */
	public class GridItemHolder {
		String cacheKey = cacheTag;
		public int position;
		public FileItem item;
		public ImageView coverImg;
		/** 视频标签 */
		public ImageView videoTagImg;
		public ImageView favTagImg;
		/** 是否选中标签 */
		public ImageView selectTagImg;
		/** 下载进度条 */
		public SimpleDownProgress downProgress;
		public TextView durationText, downloadedText;
		public LinearLayout timeLayout;
		public ImageView srCoverImg;

		/**
		 * These loaders are field initializers and run before the constructor body, so they take
		 * cacheKey from its initializer (cacheTag), not from the constructor's argument.
		 */
		public AsyncItemTask<FileItem, String> coverLoader = new AsyncItemTask<FileItem, String>(
				cacheKey) {
			@Override
			protected String doInBackground(FileItem fileItem) {
				return loadCoverPath(fileItem);
			}

			@Override
			protected void onPostExecute(String path) {
				showCover(path);
			}

			// Runs on the background thread and returns the path of a thumbnail file that exists,
			// or null. In playback mode it reuses cacheImgUrl when that file exists, and otherwise
			// builds the thumbnail path from the name and stores it on the item. In other modes it
			// calls prepare() and then checks the cacheImgUrl that follows.
			protected String loadCoverPath(FileItem f) {
				if (f == null || f.localUrl == null) {
					return null;
				}
				String path = null;
				if (specialConfigCam) {
					if (f.cacheImgUrl != null && new File(f.cacheImgUrl).exists()) {
						path = f.cacheImgUrl;
					}else{
						// Restores the prefix that loadPlaybackFiles stripped: a device URL
						// "S_abc" became name "abc" with prefixedNames["abc"] = true, so this
						// looks up "S_abc", the same name used to build the thumbnail path there.
						String playBackName = prefixedNames.get(f.name) != null ? ("S_" + f.name) : f.name;
						String imagePath = getThumbPath(playBackName, false);
						if (imagePath != null && new File(imagePath).exists()) {
							f.cacheImgUrl = imagePath;
							path = f.cacheImgUrl;
						}
					}
				} else {
					f.prepare();
					if (new File(f.cacheImgUrl).exists()) {
						path = f.cacheImgUrl;
					}
				}
				return path;
			}

			// Runs on the UI thread. Glide is skipped while the host Activity is finishing. A null
			// path clears the image so a recycled cell does not keep showing the previous file's
			// cover.
			protected void showCover(String coverFilePath) {
				if (coverFilePath != null) {
					if (!(context instanceof Activity)
							|| !((Activity) context).isFinishing()) {
						Glide.with(context).load(coverFilePath).diskCacheStrategy(DiskCacheStrategy.RESULT).into(coverImg);
					}
				} else {
					try {
						Logger.v(TAG, "fileCoverImg is null");
						coverImg.setImageDrawable(null);
					} catch (Exception e) {
						Logger.e(TAG, e);
					}

				}
			}
		};

		/** 设置视频标签 */
		public AsyncItemTask<VideoFile, VideoFile> markLoader = new AsyncItemTask<VideoFile, VideoFile>(
				cacheKey) {
			@Override
			protected VideoFile doInBackground(VideoFile videoFile) {
				return queryMark(videoFile);
			}

			@Override
			protected void onPostExecute(VideoFile videoFile) {
				applyMark(videoFile);
			}

			@Override
			protected void onPreExecute(VideoFile videoFile) {
				showMark(videoFile);
			}

			/** 先显示内容缓存的 */
			protected void showMark(VideoFile videoFile) {
				if (videoFile != null) {
					if (lockedCache.containsKey(videoFile.localUrl)
							&& lockedCache.get(videoFile.localUrl)) {
						videoTagImg.setVisibility(View.VISIBLE);
						videoFile.isLocked = true;
					} else {
						videoTagImg.setVisibility(View.INVISIBLE);
					}
				}
			}

			// A true entry in lockedCache is final, so a marked item is not queried again.
			// Otherwise the item is locked when SportHelper.getFileDataStatus returns zero or
			// more, for example 0 gives locked and -1 gives not locked.
			protected VideoFile queryMark(VideoFile videoFile) {
				if (videoFile == null) {
					return null;
				}
				/** 如果只是启用缓存，则缓存之后都不更新了 */
				boolean cached;
				synchronized (lockedCache) {
					cached = lockedCache.containsKey(videoFile.localUrl)
							&& lockedCache.get(videoFile.localUrl);
				}
				if (cached) {
					videoFile.isLocked = true;
				} else {
					videoFile.isLocked = SportHelper
							.getFileDataStatus(videoFile) >= 0;
				}
				return videoFile;
			}

			// Only positive results go into lockedCache, so an unlocked item is queried again the
			// next time its cell is bound. The map is locked because queryMark reads it from
			// background threads.
			protected void applyMark(VideoFile videoFile) {
				if (videoFile == null) {
					videoTagImg.setVisibility(View.INVISIBLE);
				} else {
					if (videoFile.isLocked) {
						synchronized (lockedCache) {
							lockedCache.put(videoFile.localUrl, true);
						}
					}
					videoTagImg.setVisibility(videoFile.isLocked ? View.VISIBLE
							: View.INVISIBLE);
				}
			}
		};

		/** 显示视频时长 */
		public AsyncItemTask<VideoFile, String> durationLoader = new AsyncItemTask<VideoFile, String>(
				cacheKey) {
			@Override
			protected String doInBackground(VideoFile videoFile) {
				return computeDuration(videoFile);
			}

			@Override
			protected void onPostExecute(String result) {
				showDuration(result);
			}

			// In playback mode the text is the time of day parsed from the file name's sport key,
			// not a length. Otherwise the real length is read from the file and written back to
			// the item; if reading throws, duration becomes -1, and any value of 0 or less falls
			// back to getShowDuration.
			protected String computeDuration(VideoFile videoFile) {
				String result;

				/** 先从文件取，取不到再用记录的时长 */
				if (specialConfigCam) {
					result = TimeUtils.formatTimeOfDay(SportFileUtils.parseFileTime(SportFileUtils.buildSportFileKey(videoFile.name)), true);
				}else{
					long duration;
					try {
						duration = VideoOperateService.getVideoDuration(videoFile.localUrl);
					} catch (Exception e) {
						Logger.e(TAG, e);
						duration = -1;
					}
					if (duration > 0) {
						videoFile.duration = duration;
						result = TimeUtils.formatElapsedShort(duration);
					} else {
						result = videoFile.getShowDuration();
					}
				}

				return result;
			}

			protected void showDuration(String d) {
				durationText.setText(d);
			}
		};

		public GridItemHolder(String key) {
			cacheKey = key;
		}

	}

	/**
	 * Reads fileList directly, so the loaders swap that list only on the UI thread, between
	 * notifyDataSetInvalidated and notifyDataSetChanged. A header id is the section number that
	 * groupSections stores in orientation.
	 */
	private class DayListAdapter extends BaseAdapter implements
			HeaderedListAdapter {

		/**
		 * Every holder created by getView is added and none is removed; download callbacks walk
		 * this set to reach the cells on screen.
		 */
		private HashSet<GridItemHolder> holderSet = new HashSet<GridItemHolder>();

		@Override
		public int getCount() {
			return fileList.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the item's fileId, or -1 for a position past the end of the list.
			return position < fileList.size() ? getItemAt(position).fileId : -1;
		}

		/**
		 * Returns null for a position past the end instead of throwing; getView then skips binding
		 * that cell.
		 */
		public FileItem getItemAt(int position) {
			return position < fileList.size() ? fileList.get(position) : null;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridItemHolder holder;
			/** 如果convert view为空，先初始化 */
			if (convertView == null) {
				holder = new GridItemHolder(cacheTag);
				holderSet.add(holder);
				// fromCamerasFragment takes precedence over specialConfigCam when both are set,
				// and only this layout has the download progress wheel.
				if (fromCamerasFragment) {
					convertView = View.inflate(context,
							R.layout.album_griditem_file_layout_downfile_2new,
							null);
					holder.downProgress = (SimpleDownProgress) convertView
							.findViewById(R.id.down_progress);
				}else if(specialConfigCam){
					convertView = View.inflate(context,
							R.layout.layout_griditem_file_layout_playback_downfile,
							null);
					holder.downloadedText = (TextView) convertView.findViewById(R.id.tv_downloaded);
				}else{
					convertView = View
							.inflate(
									context,
									R.layout.album_griditem_file_layout_no_downfile_2new,
									null);
				}
				holder.coverImg = (ImageView) convertView
						.findViewById(R.id.file_cover_img);
				holder.favTagImg = (ImageView) convertView
						.findViewById(R.id.fave_tag_img);
				holder.selectTagImg = (ImageView) convertView
						.findViewById(R.id.select_tag_img_new);
				holder.videoTagImg = (ImageView) convertView
						.findViewById(R.id.video_tag_img);
				holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.ll_sr_time);
				holder.durationText = (TextView) convertView.findViewById(R.id.video_durationg_txt);

				holder.srCoverImg = (ImageView) convertView.findViewById(R.id.file_sr_cover);
				// applyThumbSize reads the layout params of views found above, so it must run
				// after every findViewById.
				applyThumbSize(holder);
				// The two listeners are shared by all cells and read the holder back from the
				// view's tag, so setTag must stay.
				convertView.setOnLongClickListener(longClickListener);
				convertView.setOnClickListener(itemClickListener);
				convertView.setTag(holder);
			} else {
				holder = (GridItemHolder) convertView.getTag();
			}

			// An item missing here leaves the recycled cell showing its previous contents.
			FileItem file = getItemAt(position);
			if (file != null) {
				holder.position = position;
				holder.item = file;
				// Playback cells hide the video tag; markLoader is not run for them below, so
				// nothing sets it visible again.
				if(specialConfigCam) {
					//录播
					holder.videoTagImg.setVisibility(View.GONE);
				}

				// Refreshes item.isCheck from the download manager, which the bottom-menu counters
				// later read.
				if (fromCamerasFragment) {
					bindDownloadProgress(holder, file);

				}
				// bindFlags reads holder.item, so item must be assigned before this call.
				bindFlags(holder, file);
				holder.coverLoader.execute(file);

				if (file.isVideo()) {
					// The lock mark and the sport cover overlay apply only to plain album lists;
					// the overlay shows when the file name starts with "f_sport_".
					if (!fromCamerasFragment && !specialConfigCam) {
						holder.markLoader.execute((VideoFile)file);
						holder.srCoverImg.setVisibility(file.name.startsWith("f_sport_")?View.VISIBLE:View.GONE);
					}
					holder.durationText.setVisibility(View.VISIBLE);
					// Runs for every video, including playback cells, where computeDuration yields
					// a time of day rather than a length.
					holder.durationLoader.execute((VideoFile) file);

					holder.timeLayout.setVisibility(View.VISIBLE);
				} else {
					holder.srCoverImg.setVisibility(View.GONE);
					holder.timeLayout.setVisibility(View.GONE);
					holder.durationText.setVisibility(View.GONE);
				}

			}
			
			return convertView;
		}

		/**
		 * In edit mode the select tag shows whether the item is in selectedSet. Outside edit mode
		 * the tag is hidden and, in playback mode, downloadedText is shown when the item's
		 * isHidden is set.
		 */
		private void bindFlags(GridItemHolder holder, FileItem file) {
			if(editMode) {
				holder.selectTagImg.setVisibility(View.VISIBLE);
				if(selectedSet.contains(file)) {
					holder.selectTagImg.setBackgroundResource(R.drawable.bg_select_tag);
				}else{
					holder.selectTagImg.setBackgroundResource(R.drawable.bg_unselect_tag);
				}
			}else{
				if(specialConfigCam && holder.item.isHidden) {
					holder.downloadedText.setVisibility(View.VISIBLE);
				}else if(specialConfigCam){
					holder.downloadedText.setVisibility(View.GONE);
				}
				holder.selectTagImg.setVisibility(View.GONE);
			}
		}

		/**
		 * Progress values used: 100 when isHidden is set, the request's percent when the download
		 * manager reports it active, 0 when active but no request is found, and -1 when not
		 * active.
		 */
		private void bindDownloadProgress(GridItemHolder holder, FileItem f) {
			//判断是否是正在下载的文件,是的话，不显示下载入口，显示下载状态
			if (fromCamerasFragment) {
				if(f.isHidden) {
					holder.downProgress.setProgress(100);
					return;
				}
				// 判断是否是正在下载的文件，是的话，显示下载状态
				f.isCheck = downloadOperator.isActive(f);
				if (f.isCheck) {
					// 正在下载
					DownloadProgress dp = downloadOperator.findRequest(f);
					if (dp != null) {

						// 设置进度
						holder.downProgress.setProgress(dp.getPercent());
					} else {
						holder.downProgress.setProgress(0);
					}
				} else {
					holder.downProgress.setProgress(-1);
				}

			}
		}

		/**
		 * Cells are square: itemHeight equals itemWidth, which initData derives from the screen's
		 * shorter side.
		 */
		private void applyThumbSize(GridItemHolder holder) {
			ViewGroup.LayoutParams param = holder.coverImg.getLayoutParams();
			param.height = itemHeight;
			holder.coverImg.setLayoutParams(param);

			holder.srCoverImg.getLayoutParams().height = itemHeight;
			holder.srCoverImg.setLayoutParams(param);

			if (fromCamerasFragment) {
				param = holder.downProgress.getLayoutParams();
				param.height = itemHeight;
				holder.downProgress.setLayoutParams(param);
			}
		}

		/**
		 * Items from the same day share the number groupSections put in orientation, so they share
		 * one header.
		 */
		@Override
		public long getHeaderId(int position) {
			return fileList.get(position).orientation;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeadHolder headHolder;
			if (convertView == null) {
				headHolder = new HeadHolder();
				convertView = View.inflate(context, R.layout.album_day_list_view_head_layout, null);
				headHolder.dateText = (TextView) convertView.findViewById(R.id.date_tv);
				headHolder.timeText = (TextView) convertView.findViewById(R.id.time_tv);
				convertView.setTag(headHolder);
			} else {
				headHolder = (HeadHolder) convertView.getTag();
			}

			if(position < fileList.size()) {
				headHolder.dateText.setText(fileList.get(position).remoteId);
			}

			if(specialConfigCam) {
				headHolder.timeText.setVisibility(View.VISIBLE);
				if(position < fileList.size()) {
					// Locks the same monitor as the synchronized groupSections, which clears and
					// refills timeSlotMap on a loader thread.
					synchronized (AlbumListDisplay.this) {
						headHolder.timeText.setText(timeSlotMap.get(fileList.get(position).orientation));
					}
				}
				headHolder.dateText.setTextColor(ContextCompat.getColor(context, R.color.white_full));
				headHolder.timeText.setTextColor(ContextCompat.getColor(context ,R.color.white_full));
				convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_1F2024));
			}

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			Logger.v("AlbumListDisplay", "daylist notifyDataSetChanged size = "+fileList.size());
			super.notifyDataSetChanged();
		}

		/**
		 * Returns a copy, so callers iterate over a snapshot that later holder additions do not
		 * change.
		 */
		public List<GridItemHolder> getHolders() {
			List<GridItemHolder> list = new ArrayList<GridItemHolder>();
			list.addAll(this.holderSet);
			return list;
		}
	}

	/**
	 * First, fast load: each query is capped at ALBUM_CENTER_TOP_LIST_SIZE, so the grid fills
	 * before FileListLoader returns the whole list. With an associated album, four queries of 40
	 * can give up to 160 items. The host is reached through hostRef.
	 */
	static class TopListLoader extends
			WeakBackgroundTask<AlbumListDisplay, Object, List<FileItem>> {

		@Override
		protected List<FileItem> doInBackground(Object param) {
			return loadTopFiles(param);
		}

		@Override
		protected void onResult(List<FileItem> result) {
			showTopFiles(result);
		}

		/** 异步加载最新的文件列表 */
		public TopListLoader(AlbumListDisplay master) {
			super(master);
		}

		protected List<FileItem> loadTopFiles(Object param) {
			AlbumListDisplay hv = hostRef.get();
			List<FileItem> list = new ArrayList<FileItem>();
			// Delete mode picks the source by deleteModeType: 0 reads images, any other value
			// reads videos.
			if (hv.deleteMode) {
				if (hv.deleteModeType == 0) {
					list.addAll(hv.fileDbManager.imageDao.queryLatestDownloaded(ALBUM_CENTER_TOP_LIST_SIZE));
				} else {
					list.addAll(hv.fileDbManager.videoDao.queryFinishedLimit(ALBUM_CENTER_TOP_LIST_SIZE));
				}
			} else if (hv.specialConfigCam){
				// Asks for the device's playback list, then reads whatever getDevVideoFiles holds
				// when loadPlaybackFiles runs.
				SdkCore.getInstance().liveMgr.queryPlaybackList(hv.mDev);
				list.addAll(hv.loadPlaybackFiles(hv.mDev, ALBUM_CENTER_TOP_LIST_SIZE));
			}else {
				// -10 reads images, -20 reads finished videos and -30 reads active videos with
				// file type 0. Any other value is passed to the DAOs as an album id.
				if (hv.fileType == -10) {
					list.addAll(hv.fileDbManager.imageDao.queryLatestDownloaded(ALBUM_CENTER_TOP_LIST_SIZE));
				} else if (hv.fileType == -20) {
					list.addAll(hv.fileDbManager.videoDao.queryFinishedLimit(ALBUM_CENTER_TOP_LIST_SIZE));
				} else if (hv.fileType == -30) {
					list.addAll(hv.fileDbManager.videoDao.queryActiveByFileTypeLimit(0, ALBUM_CENTER_TOP_LIST_SIZE));
				} else {
					/** 先加载过来，再排序 */
					list.addAll(hv.fileDbManager.imageDao.queryDeletedByAlbumLimit(hv.fileType, ALBUM_CENTER_TOP_LIST_SIZE));
					// Files of the first child device's album are merged in only for the camera
					// list, and only when AlbumRegistry knows that id.
					if (hv.fromCamerasFragment && AlbumRegistry.hasAlbumId(hv.associatedAlbumId, true)) {
						Logger.v("AlbumListDisplay", "imageDao.queryTopSizeByAlbumId associateDev");
						list.addAll(hv.fileDbManager.imageDao.queryDeletedByAlbumLimit(hv.associatedAlbumId, ALBUM_CENTER_TOP_LIST_SIZE));
					}
					list.addAll(hv.fileDbManager.videoDao.queryActiveByAlbumLimit(hv.fileType, ALBUM_CENTER_TOP_LIST_SIZE));
					if (hv.fromCamerasFragment && AlbumRegistry.hasAlbumId(hv.associatedAlbumId, true)) {
						Logger.v("AlbumListDisplay", "videoDao.queryTopSizeByAlbumId associateDev");
						list.addAll(hv.fileDbManager.videoDao.queryActiveByAlbumLimit(hv.associatedAlbumId, ALBUM_CENTER_TOP_LIST_SIZE));
					}
				}
			}
			// Runs on the background thread, setting each item's title and section number and
			// sorting the list before it reaches the UI.
			hv.groupSections(list);
			return list;
		}

		/**
		 * Runs on the UI thread. A released host drops the result, and an empty result shows
		 * emptyView in place of the grid.
		 */
		protected void showTopFiles(List<FileItem> flist) {
			Logger.v(TAG, "init mlist size=" + flist.size());
			AlbumListDisplay hv = hostRef.get();
			if (hv != null) {
				if (hv.released) {
					return;
				}
				if (flist == null || flist.isEmpty()) {
					hv.emptyView.setVisibility(View.VISIBLE);
					hv.gridView.setVisibility(View.GONE);
				} else {
					if(hv.specialConfigCam) {
						hv.gridView.setBackgroundColor(ContextCompat.getColor(hv.context, R.color.color_1F2024));
					}
					hv.emptyView.setVisibility(View.GONE);
					hv.gridView.setVisibility(View.VISIBLE);
					// Invalidating before the swap makes the grid drop views bound to the old
					// list; notifyDataSetChanged then rebuilds from the new one.
					hv.dayListAdapter.notifyDataSetInvalidated();
					hv.fileList = flist;
					hv.dayListAdapter.notifyDataSetChanged();
				}


			}
		}
	}

	/**
	 * Same source choice as TopListLoader but without limits; playback mode passes 0 to
	 * loadPlaybackFiles to take every entry. It does not call queryPlaybackList, so it reads the
	 * device list as it stands. Its result replaces whatever TopListLoader showed.
	 */
	static class FileListLoader extends
			WeakBackgroundTask<AlbumListDisplay, Object, List<FileItem>> {

		@Override
		protected List<FileItem> doInBackground(Object param) {
			return loadFiles(param);
		}

		@Override
		protected void onResult(List<FileItem> result) {
			showFiles(result);
		}

		/** 异步加载所有文件列表 */
		public FileListLoader(AlbumListDisplay master) {
			super(master);
		}

		protected List<FileItem> loadFiles(Object param) {
			AlbumListDisplay hv = hostRef.get();
			List<FileItem> list = new ArrayList<FileItem>();
			if (hv.deleteMode) {
				if (hv.deleteModeType == 0) {
					list.addAll(hv.fileDbManager.imageDao.queryAll());
				} else {
					list.addAll(hv.fileDbManager.videoDao.queryAll());
				}
			}else if (hv.specialConfigCam){
				list.addAll(hv.loadPlaybackFiles(hv.mDev, 0));
			}
			else {
				if (hv.fileType == -10) {
					list.addAll(hv.fileDbManager.imageDao.queryAll());
				} else if (hv.fileType == -20) {
					list.addAll(hv.fileDbManager.videoDao.queryAll());
				} else if (hv.fileType == -30) {
					list.addAll(hv.fileDbManager.videoDao.queryActiveByFileType(0));
				} else {
					/** 先加载过来，再排序 */
					list.addAll(hv.fileDbManager.imageDao.queryDeletedByAlbum(hv.fileType));
					if (hv.fromCamerasFragment && AlbumRegistry.hasAlbumId(hv.associatedAlbumId, true)) {
						Logger.v("AlbumListDisplay", "imageDao.queryAllByAlbumId associateDev");
						list.addAll(hv.fileDbManager.imageDao.queryDeletedByAlbum(hv.associatedAlbumId));
					}
					// Videos for the album come from queryByAlbum here, where the top loader uses
					// queryActiveByAlbumLimit.
					list.addAll(hv.fileDbManager.videoDao.queryByAlbum(hv.fileType));
					if (hv.fromCamerasFragment && AlbumRegistry.hasAlbumId(hv.associatedAlbumId, true)) {
						Logger.v("AlbumListDisplay", "videoDao.queryAllByAlbumId associateDev");
						list.addAll(hv.fileDbManager.videoDao.queryByAlbum(hv.associatedAlbumId));
					}
				}
			}
			hv.groupSections(list);
			return list;
		}

		/**
		 * Unlike showTopFiles, this does not check released before touching the views.
		 */
		protected void showFiles(List<FileItem> flist) {
			AlbumListDisplay hv = hostRef.get();
			if (flist == null || flist.isEmpty()) {
				hv.emptyView.setVisibility(View.VISIBLE);
				hv.gridView.setVisibility(View.GONE);
			} else {
				if(hv.specialConfigCam) {
					hv.gridView.setBackgroundColor(ContextCompat.getColor(hv.context, R.color.color_1F2024));
				}
				hv.emptyView.setVisibility(View.GONE);
				hv.gridView.setVisibility(View.VISIBLE);
				hv.dayListAdapter.notifyDataSetInvalidated();
				hv.fileList = flist;
				hv.dayListAdapter.notifyDataSetChanged();
			}
		}
	}

	public class TimeComparator implements Comparator {

		@Override
		public int compare(Object c1, Object c2) {
			FileItem t1 = (FileItem) c1;
			FileItem t2 = (FileItem) c2;
			return compareByTime(t1, t2);
		}

		/**
		 * Newest first by createTime; a createTime of zero or below counts as newest, like its
		 * "today" title. A pair with a null item or title counts as equal.
		 */
		public int compareByTime(FileItem t1, FileItem t2) {
			if (t1 == null || t2 == null || t2.remoteId == null || t1.remoteId == null) {
				return 0;
			}
			// A createTime of 0 or below becomes Long.MAX_VALUE. For example, times 2000, 1000 and
			// 0 sort as 0, 2000, 1000: a < b returns 1, which puts the larger time first.
			long a = t1.createTime <= 0 ? Long.MAX_VALUE : t1.createTime;
			long b = t2.createTime <= 0 ? Long.MAX_VALUE : t2.createTime;
			return a < b ? 1 : (a > b ? -1 : 0);
		}
	}

	/**
	 * Reloads only the full list; the capped top pass runs only from initByFileType.
	 */
	@Override
	public void refresh() {
		loadData(false);
	}

	/**
	 * Posts to the main handler, so it may be called from any thread.
	 */
	public void refreshDayList() {
		VApplication.getInstance().mainHandler.post(new Runnable() {

			@Override
			public void run() {
				dayListAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void release() {
		released = true;
		AsyncItemTask.cancelTasks(cacheTag);

		messageHandler.clearMessages();
		if (downloadOperator != null) {
			downloadOperator.removeListener(taskListener);
		}
		
		/** 解除注册 */
		SdkCore.getInstance().mediaCacheManager.unregisterAll(this);
	}

	/**
	 * Order matters: initData must run first because it sets fileDbManager, which getRecordById
	 * uses. The adapter must exist before loadData, because the loaders' results call it.
	 * registerListeners needs downloadOperator, which initData sets.
	 */
	public void initByFileType(int fileType) {
		Logger.v("AlbumListDisplay", "AlbumListDisplay init fileType=" + fileType);
		this.fileType = fileType;
		initData();
		mDev = fileDbManager.getRecordById(this.fileType);
		if(mDev == null) {
			Logger.v("AlbumListDisplay", "getDeviceByAlbumId mDev = null");
			// When no record matches the album id, the device is looked up by the uuid and bssid
			// taken from the intent.
			mDev = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(deviceUuid, deviceBssid);
		}
		
		Logger.v("AlbumListDisplay", "init mDev = " + mDev);
		// An associated album exists only for a device that hasParent and isRootWithChildren; its
		// first child's album id is then used by both loaders.
		if ((fromCamerasFragment || specialConfigCam) && mDev != null && mDev.hasParent()
				&& mDev.isRootWithChildren()) {
			Device childDev = mDev.getFirstChild();
			if (childDev != null) {
				associatedAlbumId = AlbumRegistry.getIdByFile(childDev);
			}
		}

		emptyView = (TextView) findViewById(R.id.folder_layout_girdView_emptyview);
		// The empty text follows the same precedence as the cell layout: camera list, then
		// playback, then the fileType values.
		if (fromCamerasFragment) {
			emptyView.setText(getString(R.string.album_emptyData_takePhoto));
		} else if (specialConfigCam) {
			emptyView.setText(getString(R.string.playback_video_empty));
		} else if (this.fileType == -30) {
			emptyView.setText(getString(R.string.album_emptyData_warn));
		} else if (this.fileType == -10) {
			emptyView.setText(getString(R.string.album_emptyData_picture));
		} else if (this.fileType == -20) {
			emptyView.setText(getString(R.string.album_emptyData_video));
		}
		chooseNumsTitle = context.getString(R.string.comm_title_choice_nums);

		gridView = (StickyGridHeadersGridView) findViewById(R.id.gridview);
		dayListAdapter = new DayListAdapter();
		gridView.setAdapter(dayListAdapter);

		loadData(true);

		initBottomMenu();

		registerListeners();
	}

	/**
	 * initByFileType runs even when the intent has no extras; fileType then stays -1000 and falls
	 * into the loaders' album branch.
	 */
	public void loadFromIntent(Intent in) {
		if (in != null) {
			Bundle bundle = in.getExtras();
			if (bundle != null) {
				fileType = bundle.getInt("file_list_key");
				// Delete mode depends only on the key being present; its value is never read.
				deleteMode = bundle.containsKey("key_delete_mode_id");
				deleteModeType = bundle.getInt("key_delete_mode_type", 0);
				fromCamerasFragment = bundle.getBoolean("is_from_camerasfragment", false);
				specialConfigCam = bundle.getBoolean("is_special_config_cam", false);

				deviceUuid = bundle.getString("extra_uuid");
				deviceBssid = bundle.getString("extra_bssid");
			}
			initByFileType(fileType);
		}
	}

	/**
	 * Creates a fresh fileList and selectedSet. todayStartMillis is fixed here, so "today" titles
	 * are judged against the day this view was set up.
	 */
	private void initData() {
		fileDbManager = SdkCore.getInstance().mediaCacheManager;
		networkManager = SdkCore.getInstance().phoneMgr.networkManager;
		downloadOperator = fileDbManager.downloadManager;

		fileList = new ArrayList<FileItem>();
		selectedSet = new HashSet<FileItem>();

		today = new Date();
		todayStartMillis = TimeUtils.getDayStart(today, 0).getTime();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		itemSpacing = getResources().getDimensionPixelSize(
				R.dimen.onroad_category_listitem_spacing);

		// 我们以竖屏长度作为参照
		screenSize = Math.min(dm.widthPixels, dm.heightPixels);
		listSpacing = getResources().getDimensionPixelSize(
				R.dimen.onroad_category_listitem_spacing);
		// Three columns across the shorter screen side less two spacings. For example, 1080 px
		// with 10 px spacing gives (1080 - 20) / 3 = 353 px after integer division.
		itemWidth = (Math.min(dm.widthPixels, dm.heightPixels) - itemSpacing * 2)
				/ 3;
		itemHeight = itemWidth;
	}


	/**
	 * The null check allows calls before initByFileType has built the adapter.
	 */
	public void notifyUpdateThumb() {
		Logger.v(TAG, "notifyUpdateThumb dayListAdapter = "+dayListAdapter);
		if (dayListAdapter != null) {
			dayListAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Each constructor only inflates the content layout; data and views are set up later by
	 * loadFromIntent or initByFileType.
	 */
	public AlbumListDisplay(Context context) {
		super(context);
		this.context = context;
		View.inflate(context, R.layout.album_day_list_view_content_layout, this);
	}

	public AlbumListDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		View.inflate(context, R.layout.album_day_list_view_content_layout, this);
	}

	public AlbumListDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		View.inflate(context, R.layout.album_day_list_view_content_layout, this);
	}

	/**
	 * 从设备的回看文件信息生成视频文件列表，maxItem 为 0 时取全部
	 */
	private Collection<? extends FileItem> loadPlaybackFiles(Device dev, int maxItem) {
		List<DevFileInfo> infos = new ArrayList<DevFileInfo>();
		infos.addAll(SdkCore.getInstance().liveMgr.getDevVideoFiles(dev));
		Collections.sort(infos);
		List<FileItem> files = new ArrayList<FileItem>();

		ThumbCacheManager tm = SdkCore.getInstance().liveMgr.getDeviceController(dev);
		if (tm != null) {
			albumPath = tm.cacheDir;
		}

		if (!infos.isEmpty()) {
			int startPos = 0;
			if(maxItem > 0 && infos.size()>maxItem){
				startPos = infos.size() - maxItem;
			}
			for (int pos=infos.size()-1 ; pos >= startPos; pos --) {
				DevFileInfo info = infos.get(pos);
				// Playable length, for example (120 - 20) / 2 = 50. Entries with a result of 0 or
				// less are skipped.
				long duration = (long) ((info.duration - info.position) / info.speed);
				if(duration <= 0){
					continue;
				}
				VideoFile f = null;
				// A URL that contains "S" but does not split into exactly two parts on "S_" yields
				// no item, and is dropped at the null check below.
				if(info.url.contains("S")){
					String[] result = info.url.split("S_");
					if(result.length > 0) {
						if(result.length == 2) {
							f = new VideoFile(result[1], dev);
							prefixedNames.put(result[1], true);
						}
					}

				}else{
					f = new VideoFile(info.url, dev);
				}

				if(f != null){
					f.startTime = info.position;
					f.endTime = info.duration;
					f.cacheImgUrl = getThumbPath(info.url, false);
					String path = StoreManager.getCacheDir(dev, 1) + info.url;
					File file = new File(path);
					// isHidden marks an item with a local copy in the device cache directory. The
					// rest of this class opens, shares and crops only such items, and
					// onDownloadFinish sets the same flag.
					if (file.exists()) {
						f.isHidden = true;
					}
					if (duration > 0) {
						// The 50 from the example above is stored as 50000.
						f.duration = duration*1000L;
					}
					files.add(f);
				}
			}
		}
		return files;
	}

	/**
	 * Builds albumPath + T + "/" + T + ".jpg", where T is the name's formatted timestamp; for
	 * example albumPath "/c/" gives "/c/T/T.jpg". It returns null until loadPlaybackFiles has set
	 * albumPath. Every call in this class passes create = false.
	 */
	private String getThumbPath(String fileName, boolean create) {
		if (albumPath == null)
			return null;
		String timeInfo = SportFileUtils.formatFileTimestamp(fileName);
		String dirPath = albumPath + timeInfo;
		if (create) {
			FileUtils.createDir(dirPath);
		}
		return dirPath + "/" + timeInfo + ".jpg";
	}


	/** 异步加载数据 */
	public void loadData(boolean loadTop) {
		if (loadTop) {
			if (topLoader == null) {
				topLoader = new TopListLoader(this);
			}
			topLoader.execute();
		}

		/** 全部数据加载 */
		if (fileLoader == null) {
			fileLoader = new FileListLoader(this);
		}
		fileLoader.execute();
	}

	/** 按日期时间分组 */
	private synchronized void groupSections(List<FileItem> list) {
		sectionMap.clear();
		timeSlotMap.clear();
		sectionCounter = 1;
		for (FileItem fileItem : list) {
			// In playback mode only video items are processed, and they also record a time-slot
			// text per section.
			if(specialConfigCam) {
				if (fileItem.isVideo()) {
					VideoFile video = (VideoFile) fileItem;
					/** 加上年月日标签 */
					video.remoteId = getDateTitle(video);
					String section = getSectionTitle(video);
					long startTime = SportFileUtils.parseFileTime(SportFileUtils.buildSportFileKey(video.name));
					if (!sectionMap.containsKey(section)) {
						fileItem.orientation = sectionCounter;
						String start = formatTime(startTime);
						// The end adds the recorded span times 1000; for example, position 20 and
						// duration 120 add 100000 to the parsed start.
						String end = formatTime(startTime+(video.endTime-video.startTime)*1000L);
						sectionMap.put(section, sectionCounter);
						timeSlotMap.put(sectionCounter, start + "-" + end);
						sectionStartMap.put(sectionCounter, start);
						sectionCounter++;
					} else {
						fileItem.orientation = sectionMap.get(section);
						String start = formatTime(startTime);
						// A later item in the same section rewrites the slot as its own start, a
						// dash, and the first item's start.
						timeSlotMap.put(sectionMap.get(section), start + "-" + sectionStartMap.get(fileItem.orientation) );
					}
				}
			} else {
				fileItem.remoteId = getDateTitle(fileItem);
				String section = getSectionTitle(fileItem);
				if (!sectionMap.containsKey(section)) {
					fileItem.orientation = sectionCounter;
					sectionMap.put(section, sectionCounter);
					sectionCounter++;
				} else {
					fileItem.orientation = sectionMap.get(section);
				}
			}
		}
		Logger.v(TAG, "doSection sectionMap = " + sectionMap+", timeSlotMap = "+timeSlotMap);
		// Sorts newest first by createTime. Items with a null title compare as equal and keep
		// their relative order, since the sort is stable.
		Collections.sort(list, new TimeComparator());
	}

	private String formatTime(long startTime) {
		String start = TimeUtils.formatTimeOfDay(startTime, true);
		return start;
	}

	@SuppressLint("InflateParams")
	private void initBottomMenu() {
		View.OnClickListener menuClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedSet.isEmpty()
						&& v.getId() != R.id.file_down_btn_lay) {
					ToastUtil.showShortRes(R.string.album_msg_select_zero);
					return;
				}
				switch (v.getId()) {
				case R.id.video_filter_btn_lay:
					//如果不是相册的列表，则可直接剪辑视频
					if(fileType == -10 || selectedVideoCount <= 1){
						SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_VIDEO));
						cropSelectedVideos();
					}

					break;
				case R.id.file_filter_btn_lay:
					filterSelected();
					break;
				case R.id.file_share_btn_lay:
					if(fileType == -10 || selectedVideoCount <= 1){
						// A locked user gets a toast, with the remaining lock time when one is
						// given, and edit mode ends without sharing.
						if (SdkCore.getInstance().userMgr.isUserLocked()) {
							if (StringUtils.isEmpty(SdkCore.getInstance().userMgr.getLockRemainTime())) {
								ToastUtil.showLongRes(R.string.account_share_commit_limt_error);
							} else {
								ToastUtil.showLong(
										MessageFormat.format(getString(R.string.limt_error_tip), SdkCore.getInstance().userMgr.getLockRemainTime()));
							}
							exitEditMode();
							break;
						}
						SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_SHARE_NUM));
						shareSelected();
					}

					break;
				case R.id.file_delete_btn_lay_txt:
				case R.id.file_delete_btn_lay:
					confirmDelete();
					break;
				case R.id.file_down_btn_lay:
					 downloadSelected();
					break;
				default:
					break;
				}
			}
		};
		bottomView = View.inflate(context,
				R.layout.album_file_bottom_layout_2new, null);
		bottomView.findViewById(R.id.file_share_btn_lay).setOnClickListener(
				menuClick);
		bottomView.findViewById(R.id.file_delete_btn_lay).setOnClickListener(
				menuClick);
		bottomView.findViewById(R.id.file_filter_btn_lay).setOnClickListener(
				menuClick);
		bottomView.findViewById(R.id.file_down_btn_lay).setOnClickListener(
				menuClick);
		bottomView.findViewById(R.id.file_delete_btn_lay_txt).setOnClickListener(
				menuClick);
		bottomView.findViewById(R.id.video_filter_btn_lay).setOnClickListener(
				menuClick);
		if (fromCamerasFragment) {
			bottomView.findViewById(R.id.file_share_btn_lay).setVisibility(
					View.GONE);
			bottomView.findViewById(R.id.file_delete_btn_lay)
					.setVisibility(View.GONE);
			bottomView.findViewById(R.id.file_filter_btn_lay)
					.setVisibility(View.GONE);
			bottomView.findViewById(R.id.file_filter_btn_line).setVisibility(
					View.GONE);
			bottomView.findViewById(R.id.file_share_line).setVisibility(
					View.GONE);

			bottomView.findViewById(R.id.file_down_btn_lay).setVisibility(
					View.VISIBLE);
			bottomView.findViewById(R.id.file_delete_btn_lay_txt).setVisibility(
					View.VISIBLE);
			bottomView.findViewById(R.id.file_down_line).setVisibility(
					View.GONE);
			bottomView.findViewById(R.id.video_filter_btn_lay).setVisibility(View.GONE);
		} else {
			bottomView.findViewById(R.id.file_down_btn_lay).setVisibility(
					View.GONE);
			bottomView.findViewById(R.id.file_delete_btn_lay_txt).setVisibility(
					View.GONE);
			bottomView.findViewById(R.id.file_down_line).setVisibility(
					View.GONE);
			if (deleteMode) {
				bottomView.findViewById(R.id.file_filter_btn_lay).setVisibility(
						View.GONE);
				bottomView.findViewById(R.id.file_filter_btn_line)
						.setVisibility(View.GONE);
				bottomView.findViewById(R.id.file_share_btn_lay).setVisibility(
						View.GONE);
				bottomView.findViewById(R.id.file_share_line).setVisibility(
						View.GONE);
				bottomView.findViewById(R.id.file_delete_btn_lay)
						.setVisibility(View.VISIBLE);
				bottomView.findViewById(R.id.video_filter_btn_lay).setVisibility(View.GONE);
			} else {
				bottomView.findViewById(R.id.file_share_btn_lay).setVisibility(
						View.VISIBLE);
				bottomView.findViewById(R.id.file_share_line).setVisibility(
						View.GONE);
				bottomView.findViewById(R.id.file_delete_btn_lay)
						.setVisibility(View.VISIBLE);
				if (fileType != -10) {
					bottomView.findViewById(R.id.file_filter_btn_lay)
					.setVisibility(View.GONE);
					bottomView.findViewById(R.id.file_filter_btn_line)
							.setVisibility(View.GONE);
					bottomView.findViewById(R.id.video_filter_btn_lay).setVisibility(View.VISIBLE);
				} else {
					bottomView.findViewById(R.id.file_filter_btn_lay)
							.setVisibility(View.VISIBLE);
					bottomView.findViewById(R.id.file_filter_btn_line)
							.setVisibility(View.GONE);
					bottomView.findViewById(R.id.video_filter_btn_lay).setVisibility(View.GONE);
				}
			}
		}
		// The context is cast to Activity here, so this view must be hosted by an Activity.
		bottomDialog = new BottomDialog((Activity)context, bottomView);
		int navBarHeight = DisplayUtils.getNavigationBarSize(SdkCore.getInstance().context, false);
		bottomDialog.setGravity(navBarHeight);
	}

	/**
	 * Greys the share and filter entries when more than one video is selected; camera and playback
	 * lists are left unchanged.
	 */
	private void updateShareMenu() {
		if (bottomView == null || fromCamerasFragment || specialConfigCam) {
			return;
		}
		//判断选择的视频数量，如果少于等于1个则可以分享处理
		if(selectedVideoCount > 1){
			((ImageView) bottomView.findViewById(R.id.file_share_img)).setImageResource(R.drawable.mine_unshare_img);
			((TextView) bottomView.findViewById(R.id.file_share_text)).setTextColor(getResources().getColor(R.color.gray_c4c4c4));

			((ImageView) bottomView.findViewById(R.id.file_filter_img)).setImageResource(R.drawable.menu_video_filter_unable);
			((TextView) bottomView.findViewById(R.id.file_filter_text)).setTextColor(getResources().getColor(R.color.gray_c4c4c4));
		}else{
			((ImageView) bottomView.findViewById(R.id.file_share_img)).setImageResource(R.drawable.mine_share_img);
			((TextView) bottomView.findViewById(R.id.file_share_text)).setTextColor(getResources().getColor(R.color.gray_80));

			((ImageView) bottomView.findViewById(R.id.file_filter_img)).setImageResource(R.drawable.menu_video_filter_able);
			((TextView) bottomView.findViewById(R.id.file_filter_text)).setTextColor(getResources().getColor(R.color.gray_80));
		}
	}
	//右下角下载按钮当前的模式
	private int downButtonMode = 0;

	/**
	 * Picks the download button's label and downButtonMode; it acts only in edit mode on a camera
	 * list with a device. Example with 4 files not yet local: select 2 of them, none downloading,
	 * and the result is mode 2. Select all 4 and it is mode 0, because 4 >= 4. Select 2 that are
	 * both downloading and it is mode 3, because 2 < 4.
	 */
	private void updateDownMenu() {
		if (bottomView == null
				|| mDev == null
				|| !isEditMode()
				|| !fromCamerasFragment || specialConfigCam) {
			return;
		}
		// With no remote files, or nothing left that lacks a local copy, the button is disabled
		// and the mode is left unchanged.
		if (getRemoteFileNum()==0 || getAllUnDownFinishList().size() == 0) {
			((TextView) bottomView.findViewById(R.id.file_down_btn_tex))
					.setText(R.string.album_fragment_select_file_un_down_all);
			((TextView) bottomView.findViewById(R.id.file_down_btn_tex))
					.setTextColor(getResources()
							.getColor(R.color.gray_c4c4c4));
			bottomView.findViewById(R.id.file_down_btn_lay)
					.setClickable(false);
			return;
		}else{
			bottomView.findViewById(R.id.file_down_btn_lay)
					.setVisibility(View.VISIBLE);
			((TextView) bottomView.findViewById(R.id.file_down_btn_tex))
					.setTextColor(getResources().getColor(R.color.black_2f));
			bottomView.findViewById(R.id.file_down_btn_lay)
					.setClickable(true);
		}
		Logger.v("AlbumListDisplay",
				"updateDownMenu" +
				"  isSelectdowning=" + isAllSelectedDownloading()+
				" UnDownFinish="+getAllUnDownFinishList().size()+
				" Downloading="+getDownloadingSize()+
				" AllfileDownloading="+getAllfileDownloadingSize()+
				" isNeedDown="+hasUndownloadedSelected());
		// With nothing selected the button acts on every file: mode 1 when all files without a
		// local copy, or all files, are downloading, otherwise mode 0.
		if(selectedSet.size() == 0){
			if (getAllfileDownloadingSize() == getAllUnDownFinishList().size()
					|| getAllfileDownloadingSize() == fileList.size()) {
				((TextView) bottomView.findViewById(R.id.file_down_btn_tex))
				.setText(R.string.album_fragment_select_file_un_down_all);
				downButtonMode = 1;
			} else {
				((TextView) bottomView.findViewById(R.id.file_down_btn_tex))
				.setText(R.string.album_fragment_select_file_down_all);
				downButtonMode = 0;
			}
		}else {
			// If every selected item already has a local copy, both label and mode keep their
			// previous values.
			if (hasUndownloadedSelected()) {
				if (isAllSelectedDownloading()
						&& getDownloadingSize() < getAllUnDownFinishList().size()) {
					((TextView) bottomView.findViewById(R.id.file_down_btn_tex))
							.setText(R.string.album_fragment_select_file_down_cancel);
					downButtonMode = 3;
				} else if (getDownloadingSize() == fileList.size()
						|| getDownloadingSize() == getAllUnDownFinishList().size()) {
					((TextView) bottomView.findViewById(R.id.file_down_btn_tex))
							.setText(R.string.album_fragment_select_file_un_down_all);
					downButtonMode = 1;
				} else if (isAllSelectedDownloading()
						|| getSelectUnDownFinishList().size() >= getAllUnDownFinishList().size()) {
					((TextView) bottomView.findViewById(R.id.file_down_btn_tex))
							.setText(R.string.album_fragment_select_file_down_all);
					downButtonMode = 0;
				} else {
					((TextView) bottomView.findViewById(R.id.file_down_btn_tex))
							.setText(R.string.album_fragment_select_file_down);
					downButtonMode = 2;
				}
			}
		}
	}

	/**
	 * getRemoteFileNum returns 0 without a device, so mDev is non-null in the else branch. With a
	 * child device, either the child or the root being connected is enough.
	 */
	private void downloadSelected() {
		if(getRemoteFileNum() == 0) {
			exitEditMode();
		}else{
			Device deviceChild = mDev.getFirstChild();
			if (deviceChild != null ) {
				if (!deviceChild.isConnected && !mDev.isConnected) {
					ToastUtil.showShortRes(R.string.comm_msg_device_connect);
					exitEditMode();
					return;
				}
			} else {
				if (!mDev.isConnected) {
					ToastUtil.showShortRes(R.string.comm_msg_device_connect);
					exitEditMode();
					return;
				}
			}
			// An empty selection becomes every file, so downButtonMode from updateDownMenu then
			// applies to the whole list.
			if (selectedSet.size() == 0) {
				for (FileItem fileItem : fileList) {
					selectedSet.add(fileItem);
				}
			}
			ArrayList<FileItem> reqList = new ArrayList<FileItem>(
					selectedSet.size());
			reqList.addAll(selectedSet);
			// Modes 0 and 2 start the tasks and modes 1 and 3 pause them.
			if (downButtonMode == 0 || downButtonMode == 2) {
				downloadOperator.startTasks(reqList);
			} else {
				downloadOperator.pauseTasks(reqList);
			}

			exitEditMode();
		}

	}

	/**
	 * Only items with isHidden set are collected. For images the start position is the tapped
	 * item's index among local images in fileList order: with a local image, a video without a
	 * local copy, then a second local image, tapping the second image gives position 1. For
	 * videos, sortAndFindIndex rebuilds allPaths oldest first and gives the start index.
	 */
	private void openLocalFile(FileItem file) {
		ArrayList<String> allPaths = new ArrayList<String>();
		ArrayList<FileItem> videoList = new ArrayList<FileItem>();
		ArrayList<String> showImgList = new ArrayList<String>();
		int initPos = 0;
		for(FileItem f:fileList) {
			if(!f.isHidden) {
				continue;
			}
			if (f.isVideo()) {
				allPaths.add(f.localUrl);
				if (f.equals(file)) {
					initPos = allPaths.size() - 1;
				}
				videoList.add(f);
			} else {
				showImgList.add(f.localUrl);
				if (f.equals(file)) {
					initPos = showImgList.size() - 1;
				}
			}
		}

		if (file.isVideo()) {
			int videoIndex = sortAndFindIndex(videoList, allPaths, file.localUrl);
			// 启动播放器
			if (!allPaths.isEmpty()) {
				String[] paths = allPaths.toArray(new String[allPaths
						.size()]);
				Intent intent = new Intent(context, LocalPlayerActivity.class);
				intent.putExtra("extra", paths);
				intent.putExtra("position", videoIndex);
				context.startActivity(intent);
			}

		} else {
			// 启动图片查看器
			if (!showImgList.isEmpty()) {
				String[] imgs = showImgList.toArray(new String[showImgList
						.size()]);
				Intent mIntent = new Intent(context, ImagePagerActivity.class);
				
				mIntent.putExtra("imgs_extr", imgs);
				mIntent.putExtra("img_pos", initPos);
				((Activity) context).startActivityForResult(mIntent, 0);
			}
		}
	}

    /**
     * Passes the device ids, the cover path, the name with its "S_" prefix restored, and whether
     * the item is first in the list.
     */
    private void openPlayback(FileItem fileItem,int position) {
        Intent intent = new Intent(context, PlaybackDownFileActivity.class);
        intent.putExtra("extra_uuid", mDev.devUuid);
        intent.putExtra("extra_bssid", mDev.bssid);
        intent.putExtra("key_video_cover_url", fileItem.cacheImgUrl);
        intent.putExtra("key_playback_name", prefixedNames.get(fileItem.name) != null ? ("S_" + fileItem.name) : fileItem.name);
        intent.putExtra("key_newest_playback_file", position == 0);
        context.startActivity(intent);
		Logger.v(TAG, "playback file name = "+ fileItem.name+", position = "+position);
    }

	private String formatDate(FileItem fileItem, String format) {
		if(fileItem == null) {
			return "";
		}
		// A time after the start of today, or 0 and below, gives the localized "today" string;
		// TimeComparator also puts such items first.
		if(fileItem.createTime > todayStartMillis || fileItem.createTime <= 0) {
			return context.getString(R.string.date_today);
		}else{
			return TimeUtils.formatTime(fileItem.createTime, format, true);
		}
	}
	/**
	 * Keeps the first space-separated token of the current pattern, so "yyyy-MM-dd HH:mm" becomes
	 * "yyyy-MM-dd". If that is empty, it falls back to a Chinese pattern for the
	 * simplified-Chinese locale, or to DateFormats otherwise.
	 */
	private String getDateTitle(FileItem fileItem) {
		String format = VTimeFormat.getCurrentTagString();
		String[] tempStr = format.split(" ");
		if (tempStr.length > 0) {
			format = tempStr[0];
		}
		if (StringUtils.isEmpty(format)) {
			if (Locale.SIMPLIFIED_CHINESE.equals(GlobalConfig.locale)) {
				format = "yyyy年MM月dd日";
			} else {
				format = DateFormats.getDatePattern();
			}
		}
		return formatDate(fileItem, format);
	}

	/**
	 * A fixed pattern, so the grouping key in sectionMap does not depend on locale, even when the
	 * shown title does.
	 */
	private String getSectionTitle(FileItem fileItem) {
		return formatDate(fileItem, "yyyy年MM月dd日");
	}

	/******************** 以下为文件管理操作 ****************************/

	/** 排序并且找到当前文件的位置 */
	private int sortAndFindIndex(List<FileItem> flist, ArrayList<String> allFiles, String curPath) {
		// 排序
		Collections.sort(flist, new Comparator() {

			@Override
			public int compare(Object arg0, Object arg1) {
				return compareByTime((FileItem) arg0, (FileItem) arg1);
			}

			public int compareByTime(FileItem t1, FileItem t2) {
				int result = 0;
				if (t1 != null && t2 != null) {
					if (t1.createTime < t2.createTime) {
						result = -1;
					} else if (t1.createTime > t2.createTime) {
						result = 1;
					}
				}
				return result;
			}
		});

		allFiles.clear();
		int result = 0;
		for (int i = 0; i < flist.size(); i++) {
			if (flist.get(i).localUrl.equals(curPath)) {
				result = i;
			}
			allFiles.add(flist.get(i).localUrl);
		}
		return result;

	}

	/**
	 * Acts only when the list is not fully selected. selectedSet.add returns true only for new
	 * items, so each video adds to selectedVideoCount once: with one video already selected and
	 * two in the list, the count rises from 1 to 2.
	 */
	public void checkAll() {
		if (selectedSet.size() != fileList.size()) {
			for(FileItem f:fileList) {
				if(selectedSet.add(f) && f.isVideo()) {
					selectedVideoCount ++;
				}
			}
			updateSelection();
			dayListAdapter.notifyDataSetChanged();

			if (fromCamerasFragment && isEditMode()) {
				updateDownMenu();
			}
		}
	}

	public void deselectAll() {
		if (selectedSet.size() != 0) {
			selectedSet.clear();
			updateSelection();
			dayListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * An empty selection resets selectedVideoCount to 0. Delete mode skips the share menu. The
	 * listener gets selectAll true only when the list is not empty and every item is selected.
	 */
	private void updateSelection() {
		int size = selectedSet.size();
		selectedVideoCount = size == 0? 0 : selectedVideoCount;
		if (!deleteMode) {
			updateShareMenu();
		}
		updateDownMenu();

		if (selectListener != null) {
			selectListener.onSelectChanged(size, editMode, (fileList.size() != 0 && size == fileList.size())?true:false);
		}
	}

	@Override
	public void onDetach() {
		// Casts the context to Activity and re-initializes the media cache only when that Activity
		// is finishing.
		if (((Activity) context).isFinishing()) {
			SdkCore.getInstance().mediaCacheManager.init();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Requires initByFileType to have run, since bottomDialog is built there. editMode is set
	 * before performClick, so the long-pressed cell goes through the edit-mode branch of
	 * itemClickListener and is selected, not opened.
	 */
	public void enterEditMode(View view) {
		if(!editMode) {
			editMode = true;
			if (fileDbManager != null && fileDbManager.thumbnailQueue != null) {
				fileDbManager.thumbnailQueue.stop();
			}
			bottomDialog.requestShow();
			updateSelection();
			((AbsActionbarActivity) context)
					.onSdkEvent(
							16908802,
							Boolean.valueOf(true));
			if(view != null) {
				view.performClick();
			}

			dayListAdapter.notifyDataSetChanged();
		}
	}

	public void exitEditMode() {
		if(editMode) {
			editMode = false;
			// The selection is cleared before updateSelection, which then resets the video count
			// and reports zero to the listener.
			selectedSet.clear();
			bottomDialog.dismiss();

			fileDbManager.init();
			updateSelection();
			((AbsActionbarActivity) context)
					.onSdkEvent(
							16908802,
							Boolean.valueOf(false));
			dayListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Works on the selection in natural order and uses only items with isHidden set. If any image
	 * is selected, images are shared and videos are refused with a toast. Of several videos only
	 * the first is shared, with a toast. durationArray stays aligned with videoUris.
	 */
	private void shareSelected() {
		ArrayList<Uri> imgUris = new ArrayList<Uri>();
		ArrayList<Uri> videoUris = new ArrayList<Uri>();
		ArrayList<Long> duration = new ArrayList<>();

		ArrayList<FileItem> reqList = new ArrayList<FileItem>(
				selectedSet.size());
		reqList.addAll(selectedSet);
		Collections.sort(reqList);

		for (FileItem report : reqList) {
			if (!report.isHidden) {
				continue;
			}
			if (report.isVideo()) {
				videoUris.add(Uri.parse(VideoFile.toFileUrl(report.localUrl)));
				VideoFile tempVideo = (VideoFile) report;
				duration.add(tempVideo.duration);
			} else {
				imgUris.add(Uri.parse(ImageFile.toFileUrl(report.localUrl)));
			}
		}

		long durationArray[] = new long[duration.size()];
		for (int i = 0; i < duration.size(); i++) {
			durationArray[i] = duration.get(i);
		}
		boolean imgShare = false;
		if (!imgUris.isEmpty()) {
			if (imgUris.size()==1){
				ShareUtils.getInstance().shareFile(context, false, "", imgUris.get(0), ShareUtils.TYPE_IMAGE);
			}else{
				ShareUtils.getInstance().showMultiShareInner(context, false, "", imgUris, ShareUtils.TYPE_IMAGE);
			}
			imgShare = true;
		}
		if (!videoUris.isEmpty()) {
			if(imgShare) {
				ToastUtil.showShortRes(R.string.album_msg_not_support_share_img_video);
			}else{
				if (videoUris.size() == 1){
					ShareUtils.getInstance().shareWithDuration(context, false, "", videoUris.get(0), durationArray[0], ShareUtils.TYPE_VIDEO);
				}else{
					ToastUtil.showLongRes(R.string.share_video_only_one_video_support);
					ShareUtils.getInstance().shareWithDuration(context, false, "", videoUris.get(0), durationArray[0], ShareUtils.TYPE_VIDEO);
				}

			}
		}

		exitEditMode();
	}

	/**
	 * Opens only the first local image in the filter screen, with a toast when there are more.
	 * When nothing is opened, the toast says whether items without a local copy were selected, and
	 * edit mode stays on.
	 */
	private void filterSelected() {
		ArrayList<String> imgPaths = new ArrayList<String>();

		ArrayList<FileItem> reqList = new ArrayList<FileItem>(
				selectedSet.size());
		reqList.addAll(selectedSet);
		Collections.sort(reqList);
		boolean hasUndowned = false;
		for (FileItem report : reqList) {
			if(!report.isHidden) {
				hasUndowned = true;
				continue;
			}
			if (!report.isVideo()) {
				imgPaths.add(report.localUrl);
			}
		}

		if (!imgPaths.isEmpty()) {
			if(imgPaths.size() > 1) {
				ToastUtil.showShortRes(R.string.album_msg_not_support_share_multi_file);
			}
			// 启动图片滤镜
			Intent intent = new Intent(context, ImgFilterActivity.class);
			intent.putExtra("img_url", imgPaths.get(0));
			context.startActivity(intent);
		}
		if(imgPaths.isEmpty()){
			if(hasUndowned) {
				ToastUtil.showShortRes(R.string.album_msg_not_support_filter_incomplete_file);
			}else{
				ToastUtil.showShortRes(R.string.album_msg_not_support_filter_no);
			}
		}else {
			exitEditMode();
		}
	}

	/**
	 * Deletion happens only through the confirm button; a cancel or back press leaves the
	 * selection and list as they are.
	 */
	private void confirmDelete() {
		final TwoButtonDialog dialog = DialogFactory.createInfoDialog(context, context.getString(R.string.album_con_confirm_delete_file));
		dialog.cancelable = true;
		dialog.setConfirmClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteSelected();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * AlbumListDisplay 裁剪视频
	 */
	private void cropSelectedVideos() {
		ArrayList<Long> durationList = new ArrayList<Long>();
		ArrayList<FileItem> cropList = new ArrayList<FileItem>(selectedSet.size());
		ArrayList<String> resUrl = new ArrayList<>();
		cropList.addAll(selectedSet);
		Collections.sort(cropList);
		for (FileItem fileItem : cropList) {
			// Only videos with a local copy are cropped, so the cast below is safe.
			if(fileItem.isHidden && fileItem.isVideo()) {
				resUrl.add(VideoFile.toFileUrl(fileItem.localUrl).replace("file://", ""));
				durationList.add(((VideoFile)fileItem).duration);
			}
		}
		long[] durationArr = new long[durationList.size()];
		for (int i=0; i<durationList.size(); i++) {
			durationArr[i] = durationList.get(i);
		}
		String[] urlArray = resUrl.toArray(new String[resUrl.size()]);
		Intent intent = new Intent(context, ShareVideoCropActivity.class);
		intent.putExtra("all_res_list", urlArray);
		intent.putExtra("all_duration_list", durationArr);
		context.startActivity(intent);
		exitEditMode();
	}
	/**
	 * Selected items leave fileList at once, between the invalidate and the task. Within the task,
	 * deleteFiles reads selectedSet before showDeleteDone's exitEditMode clears it.
	 */
	private void deleteSelected() {
		dayListAdapter.notifyDataSetInvalidated();
		for (FileItem del : selectedSet) {
			fileList.remove(del);
		}

		new BackgroundTask<Object, Integer>() {

			@Override
			protected Integer doInBackground(Object param) {
				return deleteInBackground(param);
			}

			@Override
			protected void onPostExecute(Integer result) {
				showDeleteDone(result);
			}

			protected Integer deleteInBackground(Object param) {
				fileDbManager.deleteFiles(selectedSet);
				return null;
			}

			protected void showDeleteDone(Integer result) {
				ToastUtil.showShortRes(R.string.album_msg_all_file_deleted);
				exitEditMode();
			}
		};
	}

	/** 下载监听器 */
	private void registerListeners() {
		taskListener = new Task() {

			@Override
			public void onAdded(DownloadProgress progress) {

			}

			@Override
			public void onFinished(DownloadProgress progress) {
				messageHandler.sendMessage(messageHandler.obtainMessage(MSG_DOWNLOAD_FINISH, progress));
			}

			@Override
			public void onUpdated(DownloadProgress progress) {
				messageHandler.sendMessage(messageHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS, progress));
			}

			@Override
			public void onFailed(DownloadProgress progress) {
				messageHandler.sendMessage(messageHandler.obtainMessage(MSG_DOWNLOAD_ERROR, progress));
			}

			@Override
			public void onRemoved(DownloadProgress progress) {
				messageHandler.sendMessage(messageHandler.obtainMessage(MSG_DOWNLOAD_CANCEL, progress));
			}
		};
		downloadOperator.addListener(taskListener);

		SdkCore.getInstance().mediaCacheManager.register(
				197892, this);
	}

	/**
	 * Progress for which isLocalPrefixed is true is ignored. Every holder whose item path equals
	 * the progress path is updated; only camera lists reach here, so downProgress is set.
	 */
	private void onDownloadProgress(DownloadProgress dpro) {
		if (dpro.isLocalPrefixed()) {
			return;
		}
		for (GridItemHolder holder : dayListAdapter.getHolders()) {
			if (holder.item != null
					&& dpro.path.equals(holder.item.localUrl)) {
				holder.downProgress.setProgress(dpro.getPercent());
			}
		}
	}

	/**
	 * Marks the item as local and no longer active. Only items currently held by a holder are
	 * updated this way.
	 */
	private void onDownloadFinish(DownloadProgress dpro) {
		for (GridItemHolder holder : dayListAdapter.getHolders()) {
			if (holder.item != null
					&& dpro.path.equals(holder.item.localUrl)) {
				holder.item.isCheck = false;
				holder.item.isHidden = true;
				holder.downProgress.setProgress(100);
			}
		}
	}

	/**
	 * Clears the active flag, resets the bar to -1 and shows the cancelled file's name.
	 */
	private void onDownloadCancel(DownloadProgress dpro) {
		for (GridItemHolder holder : dayListAdapter.getHolders()) {
			if (holder.item != null
					&& dpro.path.equals(holder.item.localUrl)) {
				holder.item.isCheck = false;
				holder.downProgress.setProgress(-1);
			}
		}
		ToastUtil.showShort(MessageFormat.format(
				context.getString(R.string.download_msg_cancel_down_success),
				FileUtils.getFileName(dpro.path)));
	}

	private void onDownloadError(DownloadProgress dpro) {
		for (GridItemHolder holder : dayListAdapter.getHolders()) {
			if (holder.item != null
					&& dpro.path.equals(holder.item.localUrl)) {
				holder.downProgress.setProgress(-1);
			}
		}
		ToastUtil.showShort(MessageFormat.format(
				context.getString(R.string.download_msg_fiel_down_error),
				FileUtils.getFileName(dpro.path)));
	}



	public void setOnFileSelectListener(OnFileSelectListener listener) {
		selectListener = listener;
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * true enters edit mode with nothing selected; false leaves it and clears the selection.
	 */
	public void selectAll(boolean select) {
		if (select) {
			enterEditMode(null);
		} else {
			exitEditMode();
		}
	}

	/**
	 * Every message, MSG_RELOAD included, is ignored unless fromCamerasFragment. Exceptions are
	 * logged, so one bad message does not stop the handler.
	 */
	public WeakHandler<AlbumListDisplay> messageHandler = new WeakHandler<AlbumListDisplay>(this) {
		@Override
		public void handleMessage(Message msg) {
			/* 只有摄像头预览中的列表才处理 */
			if (!fromCamerasFragment) {
				return;
			}

			try {
				switch (msg.what) {
				case MSG_DOWNLOAD_PROGRESS:
					onDownloadProgress((DownloadProgress) msg.obj);
					break;
				case MSG_DOWNLOAD_CANCEL:
					onDownloadCancel((DownloadProgress) msg.obj);
					break;
				case MSG_DOWNLOAD_ERROR:
					onDownloadError((DownloadProgress) msg.obj);
					break;
				case MSG_DOWNLOAD_FINISH:
					onDownloadFinish((DownloadProgress) msg.obj);
					break;
				case MSG_RELOAD:
					loadData(false);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Logger.e(TAG, e);
			}
		}
	};

	/** 获得还未下载完成的 */
	private List<FileItem> getAllUnDownFinishList() {
		// The local list shadows the field; the loop reads the field through this.fileList and
		// keeps items whose isHidden is false.
		List<FileItem> fileList = new ArrayList<>();
		for (FileItem fileItem : this.fileList) {
			if(!fileItem.isHidden){
				fileList.add(fileItem);
			}
		}
		return fileList;
	}
	/** 获得选择未下载完成的 */
	private List<FileItem> getSelectUnDownFinishList() {
		List<FileItem> fileList = new ArrayList<>();
		for (FileItem fileItem : selectedSet) {
			if(!fileItem.isHidden){
				fileList.add(fileItem);
			}
		}
		return fileList;
	}

	/** 选中的正在下载的数量 */
	private int getDownloadingSize() {
		int downloadSize = 0;

		for (FileItem fileItem : selectedSet) {
			if(fileItem.isCheck){
				downloadSize ++;
			}
		}
		return downloadSize;
	}

	/**
	 * Returns true for an empty selection, since no item fails the check.
	 */
	private boolean isAllSelectedDownloading() {
		for (FileItem fileItem : selectedSet) {
			if(!fileItem.isCheck){
				return false;
			}
		}
		return true;
	}
	/** 正在下载的数量 */
	private int getAllfileDownloadingSize() {
		int downloadSize = 0;

		for (FileItem fileItem : fileList) {
			if(fileItem.isCheck){
				downloadSize ++;
			}
		}
		return downloadSize;
	}
	/** 选中的有没有未下载完成的 */
	private boolean hasUndownloadedSelected() {
		for (FileItem fileItem : selectedSet) {
			if(!fileItem.isHidden) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums the remote file counts of the root device and its first child; without a device it
	 * returns 0.
	 */
	private int getRemoteFileNum() {
		if (mDev == null) {
            return 0;
        }
		Device deviceChild = mDev.getFirstChild();
		if (deviceChild != null) {
            return mDev.remoteFileNum + deviceChild.remoteFileNum;
        }else{
            return mDev.remoteFileNum;
        }

	}

	private TextView emptyView;
	private StickyGridHeadersGridView gridView;
	private DayListAdapter dayListAdapter;
	private Date today;
	private long todayStartMillis;
	private Task taskListener;
	private String albumPath;
	private TopListLoader topLoader;
	private FileListLoader fileLoader;

	protected OnFileSelectListener selectListener;
	/** 底部菜单 */
	private View bottomView;
	private BottomDialog bottomDialog;
	private String chooseNumsTitle;

	private MediaCacheManager fileDbManager;
	protected NetworkManager networkManager;
	private DownloadManager downloadOperator;
	private String deviceUuid, deviceBssid;

	private int sectionCounter = 1;
	/**
	 * Maps the fixed-pattern day title to its section number; it is cleared and refilled by each
	 * groupSections call.
	 */
	private HashMap<String, Integer> sectionMap = new HashMap<>();

	/** 删除模式的类型：0 为图片，其他为视频 */
	private int deleteModeType;
	/** 是否已释放 */
	private boolean released = false;
	/** 文件类型或相册ID */
	private int fileType = -1000;
	/** 关联子设备的相册ID */
	private int associatedAlbumId = -1000;
	private boolean loadEnabled = true;
	/** 删除模式 */
	private boolean deleteMode = false;
	/** 摄像头预览中的 */
	private boolean fromCamerasFragment = false;
	/** 特定设备，录像回看文件 */
	private boolean specialConfigCam = false;
	/** 是启用编辑状态 */
	private boolean editMode = false;
	/** 选中的视频数量 */
	private int selectedVideoCount = 0;

	/**
	 * One random key shared by every holder's loaders, so release cancels them all with one call.
	 */
	private String cacheTag = AsyncItemTask.randomKey();

	private int itemWidth, itemHeight, itemSpacing;
	private int screenSize, listSpacing;
	private Context context;
	private Device mDev;

	/**
	 * Maps localUrl to true once an item is found locked; only true values are stored.
	 */
	private HashMap<String, Boolean> lockedCache = new HashMap<>();

	private int sectionNumberStep = 200;

	/** key 是带 S_ 前缀的回看视频去掉前缀后的名字 */
    private Map<String,Boolean> prefixedNames = new HashMap<>();
    /**
     * Section number to its "start-end" text, written by groupSections and read by getHeaderView,
     * both locked on this view.
     */
    private SparseArray<String> timeSlotMap = new SparseArray<>();
    /**
     * Section number to the start text of the first item that opened the section.
     */
    private SparseArray<String> sectionStartMap = new SparseArray<>();

	/** 长按图片进入选择模式 */
	private View.OnLongClickListener longClickListener=new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if(specialConfigCam){
				return false;
			}else{
				enterEditMode(v);
			}
			return true;
		}
	};

	/**点击图片进行响应的动作 */
	private View.OnClickListener itemClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GridItemHolder holder = (GridItemHolder)v.getTag();
			if(editMode){
				if(selectedSet.contains(holder.item)){
					selectedSet.remove(holder.item);
					holder.selectTagImg.setBackgroundResource(R.drawable.bg_unselect_tag);
					if(holder.item.isVideo()) {
						selectedVideoCount--;
					}
				}else{
					selectedSet.add(holder.item);
					holder.selectTagImg.setBackgroundResource(R.drawable.bg_select_tag);
					if(holder.item.isVideo()) {
						selectedVideoCount++;
					}
				}

				updateSelection();
				return;
			}
			if (specialConfigCam&&mDev.isConnected) {
				openPlayback(holder.item,holder.position);
				return;
			}
			if (holder.item.isHidden) {
				openLocalFile(holder.item);
				return;
			}
			if(mDev != null) {
				Logger.v(TAG, "itemOnclickListener isConnected="+mDev.isConnected);
				if (fromCamerasFragment && mDev.isConnected) {
					// The toggled isCheck decides between start and pause, and the bar shows 0 at
					// once, before any callback arrives.
					holder.item.isCheck = !holder.item.isCheck;

					ArrayList<FileItem> reqList = new ArrayList<FileItem>();
					reqList.add(holder.item);
					if (holder.item.isCheck) {
						downloadOperator.startTasks(reqList);
						holder.downProgress.setProgress(0);
						// The download is queued first; a connection is then attempted if the
						// phone is not on the device's network.
						if (!networkManager.isConnectedToDevice(mDev)) {
							DeviceConnector.connectDeviceAuto(getContext(), mDev, null, true);
						}
					} else {
						downloadOperator.pauseTasks(reqList);
						holder.downProgress.setProgress(-1);
					}
				} else {
					ToastUtil.showShortRes(R.string.comm_msg_device_connect);
				}
			}
		}
	};

	private List<FileItem> fileList;
	private HashSet<FileItem> selectedSet;

	private static final String TAG = "AlbumListDisplay";

	/** 首次加载的文件数 */
	private final static int ALBUM_CENTER_TOP_LIST_SIZE = 40;

	/**
	 * Reloads the full list, without the top pass, for the id registered in registerListeners, and
	 * returns false for every id.
	 */
	@Override
	public boolean onMessage(int messageID, Object obj) {
		switch (messageID) {
		case 197892:
			loadData(false);
			break;
		default:
			break;
		}
		return false;
	}


}
