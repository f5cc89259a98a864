/*
 * Lets the user pick a frame of the source video as its share cover. The current cover is shown at
 * screen width in 16:9. Each position reported by the VideoCoverSelSeekBar starts an AsyncTask
 * that extracts a frame to a cover file. Tasks are serialised through taskQueue: one runs at a
 * time, and only the newest waiting request survives. While VideoOperateService reports status 1
 * for the video paths, seeks are deferred. StatusListener callbacks for done or failure then
 * re-enable the controls and replay the deferred seek. Confirming returns coverPath in the result
 * intent, and every finish also calls VideoOperateService.init.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.video.StatusListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.statusbar.StatusBarUtil;
import com.bririrex.app.ui.widget.seekbar.VideoCoverSelSeekBar;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public class ShareVideoSettingCoverActivity extends AbsActionbarActivity implements View.OnClickListener, MsgListener {
	/**
	 * Starts empty but is overwritten from the extras, which may give null; onSetupComplete uses
	 * the title only when StringUtils.isEmpty is false.
	 */
	private String videoTitle = "";
	private ActionBar actionBar;
	private String srcVideoPath;  // 源视频路径
	private ImageView coverImageView;
	private ViewGroup.LayoutParams coverLayoutParams;
	private VideoCoverSelSeekBar seekBar;
	private String zipVideoPath;  // 压缩视频路径
	private String coverPath;  // 封面路径
	private String resolution;  // 视频分辨率
	private long videoDuration;
	private DisplayMetrics displayMetrics;  // 屏幕信息
	private boolean thumbExists;  // 缩略图是否存在
	private boolean keepResolution;  // 保持原分辨率
	/**
	 * Set while zipVideoPath is in status 1; cleared by the pause or resume callback, after which
	 * seeks generate covers immediately.
	 */
	private boolean coverLoading;  // 视频是否还在处理中
	/**
	 * Becomes true only after an extraction returns 0; on confirm it decides whether the
	 * cover-change statistic is recorded.
	 */
	private boolean coverReady;  // 封面是否生成了
	/**
	 * True from the start of background extraction until onPostExecute; confirm is ignored while
	 * it is set.
	 */
	private boolean generating;  // 正在生成封面
	/**
	 * Marks a seek that arrived while coverLoading, so the listener can replay it with the latest
	 * seekTime.
	 */
	private boolean pendingSeek;  // 有封面在等着生成
	/**
	 * The task last handed to TaskExecutor; a new request starts at once only when this is null or
	 * not RUNNING.
	 */
	private AsyncTask<Object, Boolean, Integer> runningTask = null;  // 封面生成运行的的异步
	/**
	 * Pending requests; both dispatch points discard all but the newest before polling.
	 */
	private Queue<AsyncTask<Object, Boolean, Integer>> taskQueue = new LinkedList<AsyncTask<Object, Boolean, Integer>>();  // 封面生成的任务队列
	/**
	 * True only if onPause happens while finishing; it then suppresses UI updates from late
	 * callbacks and frame results.
	 */
	private boolean paused;
	private VideoOperateService videoOperate;

	/**
	 * Milliseconds from the seek bar; the keep-resolution path passes seconds, so 2500 becomes
	 * 2.5f.
	 */
	private long seekTime;  // 选择时间
	private AsyncTask<Object, Boolean, Integer> coverTask;
	private View customView;
	private View confirmView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_video_setting_cover_activity);
		StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.comm_layout_bg_black));
		// The order matters. Dependencies and views come first, and the extras are read before the
		// cover is sized and loaded. onSetupComplete must create confirmView before
		// saveRunningTime, which may disable it.
		initDependencies();
		onDeviceConfirmed();
		readExtras(savedInstanceState);
		startVerifyPhoneActivity();
		onSetupComplete();
		saveRunningTime();
	}

	// 查找视图
	private void onDeviceConfirmed() {
		coverImageView = (ImageView) findViewById(R.id.share_video_cover_iv);
		seekBar = (VideoCoverSelSeekBar) findViewById(R.id.videoCoverSeekbar);
	}

	// 初始化
	private void saveRunningTime() {
		// If the source is not in status 1, the seek bar is set up now; otherwise the else branch
		// waits for a start callback and tries again.
		if (videoOperate.getStatus(srcVideoPath) != 1) {
			// Recomputed from the extracted images on disk, replacing the value read from the
			// extras.
			thumbExists = VideoOperateService.listExtractedImages(srcVideoPath) != null;
			// With no extracted images and no mc library support, the source is put into status 1
			// directly.
			if (!thumbExists && !VideoOperateService.isMcLibSupported(srcVideoPath)) {
				// 无缩略图，且不支持mc库查询封面，直接设置状态
				videoOperate.setStatus(srcVideoPath, 1);
			}
			seekBar.setVideo(srcVideoPath, videoDuration);
			// While the compressed video is in status 1, confirm is disabled and seeks are only
			// recorded until a pause or resume callback arrives.
			if (videoOperate.getStatus(zipVideoPath) == 1) {
				this.coverLoading = true;
				this.confirmView.setEnabled(false);
				// View changes go through runOnUiThread, while the flags and generateCover are
				// handled directly in the callback.
				videoOperate.addListener(zipVideoPath, new StatusListener() {
					@Override
					public boolean isEnabled() {
						return false;
					}

					@Override
					public void onStart(String id) {
					}

					@Override
					public void onDone(String id) {
						if (!paused) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									seekBar.setWaiting(false);
									confirmView.setEnabled(true);
								}
							});
						}
						coverLoading = false;
						if (pendingSeek) {
							generateCover();
						}
					}

					@Override
					public void onFailure(String id) {
						if (!paused) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									seekBar.setWaiting(false);
									confirmView.setEnabled(true);
								}
							});
						}
						coverLoading = false;
						if (pendingSeek) {
							generateCover();
						}
					}

					@Override
					public void onFinish(String id, int errCode, Object result) {

					}

					@Override
					public void onError(String id, String msg, String ext) {

					}

					@Override
					public void onCancel(String id) {
					}

					@Override
					public void onProgress(String id, int percent, long speed, long lefttime, Object ext) {
					}
				});
			}
			// Attached in both cases; during loading, seeks only set pendingSeek.
			checkAppInitialized();
		} else {
			// The source is in status 1, so the seek bar waits and confirm stays off until the
			// listener reports progress.
			seekBar.setWaiting(true);
			confirmView.setEnabled(false);
			videoOperate.addListener(zipVideoPath, new StatusListener() {
				@Override
				public boolean isEnabled() {
					return false;
				}

				@Override
				public void onStart(String id) {
					coverLoading = true;
					if (!paused) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Re-runs the whole setup on the UI thread so the source status is
								// checked again.
								saveRunningTime();
							}
						});
					}
				}

				@Override
				public void onDone(String id) {
					if (!paused) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								seekBar.setWaiting(false);
								confirmView.setEnabled(true);
							}
						});
					}
					coverLoading = false;
					// In this branch the seek listener is attached only now, so no earlier seek
					// exists to replay.
					checkAppInitialized();
				}

				@Override
				public void onFailure(String id) {
					if (!paused) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								seekBar.setWaiting(false);
								confirmView.setEnabled(true);
							}
						});
					}
					coverLoading = false;
					checkAppInitialized();
				}

				@Override
				public void onFinish(String id, int errCode, Object result) {

				}

				@Override
				public void onError(String id, String msg, String ext) {

				}

				@Override
				public void onCancel(String id) {
				}

				@Override
				public void onProgress(String id, int percent, long speed, long lefttime, Object ext) {
				}
			});
		}
	}

	// 监听拖动，按选择的时间生成封面
	private void checkAppInitialized() {
		this.seekBar.setSeekListener(new VideoCoverSelSeekBar.SeekListener() {
			@Override
			public void onSeekStart(VideoCoverSelSeekBar seekBar) {
			}

			@Override
			public void onSeekProgress(VideoCoverSelSeekBar seekBar, long seekTime, boolean fromUser) {
				Logger.d("ShareVideoSettingCoverActivity", "seekbar seekTime = " + seekTime);
				// Stored before the finishing check, so a queued task built later reads the latest
				// position.
				ShareVideoSettingCoverActivity.this.seekTime = seekTime;
				if (isFinishing()) {
					return;
				}
				// While loading, only the waiting state is shown and the request is marked
				// pending.
				if (coverLoading) {
					ShareVideoSettingCoverActivity.this.seekBar.setWaiting(true);
					pendingSeek = true;
				} else {
					generateCover();
				}
			}

			@Override
			public void onSeekEnd(VideoCoverSelSeekBar seekBar) {
			}
		});
	}

	// 按16:9设置封面尺寸并显示封面
	private void startVerifyPhoneActivity() {
		coverLayoutParams = coverImageView.getLayoutParams();
		coverLayoutParams.width = displayMetrics.widthPixels;
		// Keeps 16:9 with integer division; a 1080-pixel width gives 1080*9/16 = 607.
		coverLayoutParams.height = displayMetrics.widthPixels * 9 / 16;
		coverImageView.setLayoutParams(coverLayoutParams);
		// Shows the initial cover passed in the extras, scaled to the box just computed.
		coverImageView.setImageBitmap(ImageUtils.decodeScaled(coverPath, coverLayoutParams.width, coverLayoutParams.height));
	}

	// 初始化
	private void initDependencies() {
		this.actionBar = getSupportActionBar();
		this.displayMetrics = DisplayUtils.getRealDisplayMetrics(this);
		this.videoOperate = SdkCore.getInstance().videoOperateService;
	}

	// 读取数据
	private void readExtras(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		this.srcVideoPath = extras.getString("share_src_video_path");
		this.videoDuration = extras.getLong("share_video_duration");
		this.coverPath = extras.getString("share_video_cover");
		this.zipVideoPath = extras.getString("share_zip_video_path");
		this.keepResolution = extras.getBoolean("share_video_keep+resolution", false);
		// Defaults to true but is overwritten in saveRunningTime whenever the source is not in
		// status 1.
		this.thumbExists = extras.getBoolean("share_video_exsit_thumail", true);
		this.videoTitle = extras.getString("share_video_title");
		Logger.d("ShareVideoSettingCoverActivity", "cover path = " + coverPath + ":" + videoTitle);
	}

	// 生成封面
	private void generateCover() {
		// A fresh task per request; coverTask only keeps the latest one built.
		coverTask = new AsyncTask<Object, Boolean, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				return generateInBackground(params);
			}

			@Override
			protected void onPostExecute(Integer result) {
				handleResult(result);
			}

			protected Integer generateInBackground(Object... params) {
				generating = true;
				// The frame is written beside the generated file's path and moved onto it only when
				// extraction succeeds, so a failure neither deletes the cover that coverPath may
				// already name there nor changes coverPath.
				String framePath = VideoOperateService.getCover2Path(srcVideoPath);
				String partPath = framePath + ".part.jpeg";
				FileUtils.prepare(partPath);
				Integer code;
				// Keep-resolution extracts at the probed size, falling back to 1920x1080 when
				// null, with time in seconds. Otherwise it extracts at the displayed size with
				// time in milliseconds.
				if (keepResolution) {
					resolution = VideoOperateService.getVideoResolution(srcVideoPath, "1920x1080");
					resolution = resolution == null ? "1920x1080" : resolution;
					code = VideoOperateService.extractFrame(srcVideoPath, partPath, resolution, seekTime / 1000f);
				} else {
					code = VideoOperateService.extractFrameAt(srcVideoPath, partPath, coverLayoutParams.width, coverLayoutParams.height, seekTime);
				}
				if (code == 0 && new File(partPath).renameTo(new File(framePath))) {
					coverPath = framePath;
				}
				return code;
			}

			protected void handleResult(Integer result) {
				// Only code 0 counts as success; a failure keeps the previous image and coverReady
				// unchanged.
				if (result == 0) {// 成功
					coverReady = true;
					if (!paused) {
						coverImageView.setImageBitmap(ImageUtils.decodeScaled(coverPath, coverLayoutParams.width, coverLayoutParams.height));
					}
				}
				// Chains the next request. If seeks B and C queue while A runs, B is dropped and C
				// runs after A.
				pendingSeek = false;
				generating = false;
				if (taskQueue.size() > 0) {
					while (taskQueue.size() > 1) {
						taskQueue.remove();
					}
					runningTask = taskQueue.poll();
					generating = true;
					TaskExecutor.execute(runningTask);
				}
			}
		};
		taskQueue.offer(coverTask);
		if (runningTask != null) {
			Logger.d("ShareVideoSettingCoverActivity", " taskQuene size = " + taskQueue.size() + " status = " + runningTask.getStatus());
		}
		// Starts immediately when nothing is running; otherwise the request stays queued for
		// handleResult to pick up.
		if (taskQueue.size() > 0 && ((runningTask == null) || (runningTask != null && runningTask.getStatus() != AsyncTask.Status.RUNNING))) {
			while (taskQueue.size() > 1) {
				taskQueue.remove();
			}
			runningTask = taskQueue.poll();
			Logger.d("ShareVideoSettingCoverActivity", " runTask taskQuene size = " + taskQueue.size());
			TaskExecutor.execute(runningTask);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@SuppressLint("InflateParams")
	@Override
		public void onSetupComplete() {
			super.onSetupComplete();
			actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			customView = getLayoutInflater().inflate(R.layout.share_video_setting_cover_custom_layout, null);
			android.support.v7.app.ActionBar.LayoutParams layoutParams = new android.support.v7.app.ActionBar.LayoutParams(
				android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT,
				android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			actionBar.setCustomView(customView, layoutParams);
			ViewParent parent = customView.getParent();
			// Removing the toolbar's padding and insets lets the custom layout span the whole
			// action bar.
			if (parent instanceof Toolbar) {
				//使当前视图充满actionbar
				Toolbar toolbar = (Toolbar) parent;
				toolbar.setPadding(0, 0, 0, 0);//设置填充
				toolbar.setContentInsetsAbsolute(0, 0);
			}
			findViewById(R.id.share_video_back_ly).setOnClickListener(this);
			confirmView = findViewById(R.id.share_video_confirm_tv);
			confirmView.setOnClickListener(this);
			setThemeColor(R.color.comm_layout_bg_black);
			// The title appears both as the action-bar title and as the back label's text.
			if (!StringUtils.isEmpty(videoTitle)) {
				actionBar.setTitle(videoTitle);
				((TextView) findViewById(R.id.share_video_back_tv)).setText(videoTitle);
			}
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoOperate.removeListener(zipVideoPath);
	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When the pause comes from finishing, the listener is removed at once.
		paused = isFinishing();
		if (paused) {
			videoOperate.removeListener(zipVideoPath);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onMessage(int what, Object obj) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.share_video_back_ly:
				// Back leaves without a cover path in the result.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.share_video_confirm_tv:
				if (!generating) {
					// Ignored while generating, so the returned path never points to a frame still
					// being written by this screen.
					if (coverReady) {
						// 修改了封面，记录统计
						SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_UPDATE_COVER));
					}
					Intent intent = new Intent();
					intent.putExtra("share_video_cover", coverPath);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after every finish, whether from back, home or confirm.
		VideoOperateService.init();
	}
}
