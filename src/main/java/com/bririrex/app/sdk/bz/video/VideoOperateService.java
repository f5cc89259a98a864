/*
 * Runs video compression, muting, audio mixing or replacement, thumbnail extraction and
 * single-frame grabs, choosing per job between the VideoConverter path and the VideoLib fallback.
 * Each job is keyed by its output path: the caller's StatusListener goes into listenerMap and an
 * integer state into statusMap (0 submitted, 1 running, 2 done, 3 failed), and a pooled task then
 * does the work off the caller's thread. When the converter accepts a job, completion arrives
 * later through ConvertListener, which updates the same two maps, so the task returns without
 * reporting success itself. onStart must run before any job method, because it is the only place
 * that creates both maps and the bitmap cache. Static helpers derive temp folders and output
 * names, read resolution and duration, and rank resolutions into levels that decide whether the
 * keep-quality paths use the converter.
 */
package com.bririrex.app.sdk.bz.video;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.video.VideoConverter;
import com.bririrex.app.sdk.utils.video.VideoLib;
import com.bririrex.app.sdk.utils.video.media.MediaHelper;
import com.bririrex.app.sdk.utils.video.media.VideoLogSwitch;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoOperateService extends AbsService{
    private static String TAG = "VideoOperateService";
    /**
     * Listeners keyed by output path, or by the source path for thumbnails; entries are removed
     * once a job reports done or failure.
     */
    private Map<String, StatusListener> listenerMap;
    /**
     * Job state per output path: 0 on submission, 1 when the task starts, 2 on success, 3 on
     * failure or when the listener's isEnabled() returns true as the task starts.
     */
    private Map<String, Integer> statusMap;
    /**
     * Set by the constructor and by getInstance; extractImages reads listenerMap through it, so it
     * must be set before extraction runs.
     */
    private static VideoOperateService instance;
    /**
     * Set when VideoConverter.extractThumbnail returns -3; cleared only by clearCache.
     */
    public static boolean mcLibFailed;
    /**
     * Bitmaps from extractImagesByMcLib keyed by input path; replaced with a new empty map on
     * every onStart and emptied by clearCache.
     */
    private static Map<String, List<Bitmap>> bitmapCache;

    /**
     * Together with mcLibSupported, memoizes the first MediaHelper probe made by isMcLibSupported
     * and reuses it for all later paths until clearCache.
     */
    private static boolean mcLibChecked;
    private static boolean mcLibSupported;

    /**
     * Model list matched against Build.MODEL by isMcLibCompressGreenDevice.
     */
    private static String[] greenModels = {"", "","", ""};


    /**
     * True while extractImages is looping; init only requests a stop when this is set.
     */
    private static boolean isExtractingImages = false;
    /**
     * Polled by extractImages on each frame; both flags are reset when the loop ends or aborts on
     * a busy library.
     */
    private static boolean isForceStopExtracting = false;

    /**
     * Asks a running extractImages to abort at its next check; does nothing when no extraction is
     * marked as running, so the stop flag is not left set for a later extraction.
     */
    public static void init() {
        Logger.debug(TAG,"stopExtractImges isExtractingImags = " + isExtractingImages);
        if (isExtractingImages) {
            isForceStopExtracting = true;
        }
    }

    /**
     * Registers itself as the static instance, so constructing a second service replaces the one
     * getInstance returns.
     */
    public VideoOperateService(Context context) {
        super(context);
        VideoOperateService.instance = this;
    }

    @Override
    public void onStart() {
        // Synchronized wrappers because the maps are written from pooled tasks and converter
        // callbacks as well as the caller's thread; calling onStart again drops all pending
        // listeners and states.
        listenerMap = Collections.synchronizedMap(new HashMap<String, StatusListener>());
        statusMap = Collections.synchronizedMap(new HashMap<String, Integer>());

        // The cache is static but recreated here, so thumbnails cached before a restart are
        // discarded.
        bitmapCache = Collections.synchronizedMap(new HashMap<String, List<Bitmap>>());
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRelease() {
    }


    /**
     * Lazily creates the singleton; it does not call onStart, so the maps stay null until onStart
     * runs.
     */
    public static synchronized VideoOperateService getInstance(Context context) {
        if (VideoOperateService.instance == null) {
            VideoOperateService.instance = new VideoOperateService(context);
        }
        return VideoOperateService.instance;
    }

    /**
     * 压缩视频
     *
     * @param inputFile
     * @param outPutFile
     */
    private void zipVideo(String inputFile, String outPutFile, boolean isAddOverlay,StatusListener listener) {
        // Compresses inputFile into outPutFile on the thread pool; blank input or output paths
        // return silently with no status and no callback. The converter is tried only when
        // isMcLibSupported, the model check and canUseMcLib all pass; otherwise, or when the
        // converter returns anything but 0 or -5, VideoLib.zipVideo runs instead, except that an
        // overlay job has no fallback and fails at once.
        if (inputFile == null || inputFile.isEmpty()) {
            return;
        }
        if (outPutFile == null || outPutFile.isEmpty()) {
            return;
        }
        // Registered before submission so the task and ConvertListener can find it by output path;
        // a null listener leaves any earlier entry for this path in place.
        if (listener != null) {
            listenerMap.put(outPutFile, listener);
        }
        statusMap.put(outPutFile, 0);
        ThreadPoolManager.submitTask(new NamedTask("zipVideo:" + FileUtils.getFileName(inputFile)) {

            @Override
            public void execute() {
                int rst = 0;
                // Read back from the map instead of captured, so a listener set through
                // addListener before the task runs is the one used.
                StatusListener vl = listenerMap.get(outPutFile);
                statusMap.put(outPutFile, 1);
                if (vl != null) {
                    // A true isEnabled() at this point marks the job failed without calling
                    // onStart or onFailure.
                    if (vl.isEnabled()) {
                        statusMap.put(outPutFile, 3);
                        return;
                    }
                    vl.onStart(outPutFile);
                }
                boolean isMcLib = false;
                try {
                    // All three checks must pass for the converter; any failing one leads to the
                    // VideoLib branch at the bottom.
                    if (VideoOperateService.isMcLibSupported(inputFile) && !isMcLibCompressGreenDevice()) {
                        if (canUseMcLib(inputFile)) {
                            rst = VideoConverter.getInstance().convertVideo(inputFile, outPutFile,isAddOverlay,new ConvertListener(outPutFile, vl, isAddOverlay));
                            Logger.debug(TAG, "VideoMcLib.getInstance().zipVideo 111 rst = " + rst);

                            // 0 and -5 both mean the converter owns the job, so no VideoLib
                            // fallback runs and the check after the try does not call onDone.
                            if (rst == 0 || rst == -5) {
                                isMcLib = true;
                            } else {
                                // VideoLib.zipVideo takes no overlay flag, so an overlay job fails
                                // here instead of falling back.
                                if (isAddOverlay) {
                                    statusMap.put(outPutFile, 3);
                                    vl.onFailure(outPutFile);
                                    return;
                                } else {
                                    Logger.debug(TAG, "VideoLib.getInstance().zipVideo 111");
                                    rst = VideoLib.getInstance().zipVideo(inputFile, outPutFile);
                                }
                            }
                        } else {
                            if (isAddOverlay) {
                                statusMap.put(outPutFile, 3);
                                vl.onFailure(outPutFile);
                                return;
                            } else {
                                Logger.debug(TAG, "VideoLib.getInstance().zipVideo 2222" + rst);
                                rst = VideoLib.getInstance().zipVideo(inputFile, outPutFile);
                            }
                        }
                    } else {
                        if (isAddOverlay) {
                            statusMap.put(outPutFile, 3);
                            vl.onFailure(outPutFile);
                            return;
                        } else {
                            Logger.debug(TAG, "VideoLib.getInstance().zipVideo 2222" + rst);
                            rst = VideoLib.getInstance().zipVideo(inputFile, outPutFile);
                        }
                    }

				} catch (Exception e) {
					// Any exception from either library marks the job failed and drops the
					// listener, so later lookups by this path find nothing.
					Logger.print(TAG, e);
					statusMap.put(outPutFile, 3);
					StatusListener l = listenerMap.get(outPutFile);
					if (l != null) {
						l.onFailure(outPutFile);
						listenerMap.remove(outPutFile);
					}
					return;
				}
                StatusListener l = listenerMap.get(outPutFile);
                Logger.debug(TAG, "zipVideo rst = " + rst + ", isMclib = " + isMcLib + ", listener = " + l);
                // Trace: converter returns 0, isMcLib is true and the task returns, leaving status
                // and listener to ConvertListener.onFinish; converter returns -5, isMcLib is true
                // but rst is not 0, so the else branch sets 3 and calls onFailure; VideoLib
                // returns 0, status 2 and onDone are set here.
                if (rst == 0) {
                    if (isMcLib) {
                        return;
                    }
                    statusMap.put(outPutFile, 2);
                    if (l != null) {
                        l.onDone(outPutFile);
                    }
                } else {
                    statusMap.put(outPutFile, 3);
                    if (l != null) {
                        l.onFailure(outPutFile);
                    }
                }
                // Removed after both outcomes so a reused output path starts with no stale
                // listener.
                listenerMap.remove(outPutFile);
            }
        });

    }

    /**
     * Re-encodes through VideoConverter.convertVideoSimple only; unlike the other jobs there is no
     * VideoLib fallback, so a file or device that fails the converter checks leaves rst at -1 and
     * the job is reported as failed.
     */
    public void transcodeVideo(String inputFile, String outPutFile, StatusListener listener) {
        if (inputFile == null || inputFile.isEmpty()) {
            return;
        }
        if (outPutFile == null || outPutFile.isEmpty()) {
            return;
        }
        if (listener != null) {
            listenerMap.put(outPutFile, listener);
        }
        statusMap.put(outPutFile, 0);
        ThreadPoolManager.submitTask(new NamedTask("transcodingVideo:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void execute() {
                int rst = -1;
                StatusListener vl = listenerMap.get(outPutFile);
                statusMap.put(outPutFile, 1);
                if (vl != null) {
                    if (vl.isEnabled()) {
                        statusMap.put(outPutFile, 3);
                        return;
                    }
                    vl.onStart(outPutFile);
                }
                // Starts true because the converter call is the only thing that sets rst here; it
                // is cleared when the converter is skipped.
                boolean isMcLib = true;
                try {
                    if (VideoOperateService.isMcLibSupported(inputFile) && !isMcLibCompressGreenDevice()) {
                        if (canUseMcLib(inputFile)) {
                            // Overlay is false here, so ConvertListener.onError(Uri) only logs and
                            // converter failures come back through rst.
                            rst = VideoConverter.getInstance().convertVideoSimple(inputFile, outPutFile, new ConvertListener(outPutFile, vl, false));
                            Logger.debug(TAG, "VideoMcLib.getInstance().zipVideo 111 rst = " + rst);
                        } else {
                            isMcLib = false;
                        }
                    } else {
                        isMcLib = false;
                    }
                } catch (Exception e) {
                    Logger.print(TAG, e);
                    statusMap.put(outPutFile, 3);
                    StatusListener l = listenerMap.get(outPutFile);
                    if (l != null) {
                        l.onFailure(outPutFile);
                        listenerMap.remove(outPutFile);
                    }
                    return;
                }
                StatusListener l = listenerMap.get(outPutFile);
                Logger.debug(TAG, "zipVideo rst = " + rst + ", isMclib = " + isMcLib + ", listener = " + l);
                // With the converter, 0 returns early and leaves completion to ConvertListener;
                // any other value, including -5, is reported as failure here.
                if (rst == 0) {
                    if (isMcLib) {
                        return;
                    }
                    statusMap.put(outPutFile, 2);
                    if (l != null) {
                        l.onDone(outPutFile);
                    }
                } else {
                    statusMap.put(outPutFile, 3);
                    if (l != null) {
                        l.onFailure(outPutFile);
                    }
                }
                listenerMap.remove(outPutFile);
            }
        });
    }

    /**
     * Produces a copy of the video without audio at kept quality. Without an overlay and below
     * resolution level 4, VideoLib.muteVideo runs directly even when the converter is usable:
     * sizes 1920 and 1080 give level 3 and go to VideoLib, while 2304 and 1296 give level 5 and go
     * to convertVideoWithAudioOverlay.
     */
    private void muteVideo(String inputFile, String outPutFile,boolean isAddOverlay,String resolution, StatusListener listener) {
        if (inputFile == null || inputFile.isEmpty()) {
            return;
        }
    	if (outPutFile == null || outPutFile.isEmpty()) {
    		return;
    	}
    	if (listener != null) {
    		listenerMap.put(outPutFile, listener);
    	}
        statusMap.put(outPutFile, 0);
    	ThreadPoolManager.submitTask(new NamedTask("MuteVideo:" + FileUtils.getFileName(inputFile)) {

			@Override
			public void execute() {
				int rst = -1;
				StatusListener vl = listenerMap.get(outPutFile);

				statusMap.put(outPutFile, 1);
				if (vl != null) {
                    if (vl.isEnabled()) {
                        statusMap.put(outPutFile, 3);
                        return;
                    }
					vl.onStart(outPutFile);
				}
				boolean isMcLib = false;
				try {
                    if (VideoOperateService.isMcLibSupported(inputFile) && !isMcLibCompressGreenDevice()) {
                        if (canUseMcLib(inputFile)) {
                            // Levels 4, 5 and 6 from getResolutionLevel take the converter branch,
                            // as does any overlay job.
                            if (!isAddOverlay && getResolutionLevel(resolution) < 4) {
                                rst = VideoLib.getInstance().muteVideo(inputFile, outPutFile);
                            } else {
                                try{
                                    rst = VideoConverter.getInstance().convertVideoWithAudioOverlay(inputFile, outPutFile,isAddOverlay, new ConvertListener(outPutFile, vl,isAddOverlay));
                                } catch(Exception e) {
                                    Logger.error(TAG, e.toString());
                                    rst = -6;
                                }
                                if (rst == 0 || rst == -5) {
                                    isMcLib = true;
                                } else {
                                    if (isAddOverlay) {
                                        statusMap.put(outPutFile, 3);
                                        vl.onFailure(outPutFile);
                                        return;
                                    } else {
                                        rst = VideoLib.getInstance().muteVideo(inputFile, outPutFile);
                                    }
                                }
                            }
                        } else {
                            if (isAddOverlay) {
                                statusMap.put(outPutFile, 3);
                                vl.onFailure(outPutFile);
                                return;
                            } else {
                                rst = VideoLib.getInstance().muteVideo(inputFile, outPutFile);
                            }
                        }
                    } else {
                        if (isAddOverlay) {
                            statusMap.put(outPutFile, 3);
                            vl.onFailure(outPutFile);
                            return;
                        } else {
                            rst = VideoLib.getInstance().muteVideo(inputFile, outPutFile);
                        }
                    }
                } catch (Exception e) {
                    Logger.print(TAG, e);
					statusMap.put(outPutFile, 3);
                    StatusListener l = listenerMap.get(outPutFile);
                    if (l != null) {
                        l.onFailure(outPutFile);
                        listenerMap.remove(outPutFile);
                    }
                    return;
                }
				StatusListener l = listenerMap.get(outPutFile);
				if (rst == 0) {
					// Converter-owned jobs stop here; ConvertListener sets the final status and
					// notifies the listener.
					if (isMcLib) return;
					statusMap.put(outPutFile, 2);
					if (l != null) {
						l.onDone(outPutFile);
					}
				} else {
					statusMap.put(outPutFile, 3);
					if (l != null) {
						l.onFailure(outPutFile);
					}
				}
				listenerMap.remove(outPutFile);
			}
    	});
    }

    /**
     * Compresses and strips audio in one job, using convertVideoWithAudio under the same three
     * checks as zipVideo and VideoLib.zipAndMuteVideo as the fallback for non-overlay jobs.
     */
    private void zipAndMuteVideo(String inputFile, String outPutFile,boolean isAddOverlay, StatusListener listener) {
        if (inputFile == null || inputFile.isEmpty()) {
            return;
        }
    	if (outPutFile == null || outPutFile.isEmpty()) {
    		return;
    	}
    	if (listener != null) {
    		listenerMap.put(outPutFile, listener);
    	}
        statusMap.put(outPutFile, 0);
    	ThreadPoolManager.submitTask(new NamedTask("zipAndMuteVideo:" + FileUtils.getFileName(inputFile)) {

			@Override
			public void execute() {
				int rst = -1;
				StatusListener vl = listenerMap.get(outPutFile);

				statusMap.put(outPutFile, 1);
				if (vl != null) {
                    if (vl.isEnabled()) {
                        statusMap.put(outPutFile, 3);
                        return;
                    }
					vl.onStart(outPutFile);
				}

                boolean isMcLib = false;
                try {
                    if (VideoOperateService.isMcLibSupported(inputFile) && !isMcLibCompressGreenDevice()) {
                        if (canUseMcLib(inputFile)) {
                            // Same rule as zipVideo: 0 or -5 hands completion to ConvertListener,
                            // anything else falls back to VideoLib or fails an overlay job.
                            rst = VideoConverter.getInstance().convertVideoWithAudio(inputFile, outPutFile, isAddOverlay, new ConvertListener(outPutFile, vl, isAddOverlay));
                            if (rst == 0 || rst == -5) {
                                isMcLib = true;
                            } else {
                                if (isAddOverlay) {
                                    statusMap.put(outPutFile, 3);
                                    vl.onFailure(outPutFile);
                                    return;
                                } else {
                                    rst = VideoLib.getInstance().zipAndMuteVideo(inputFile, outPutFile);
                                }
                            }
                        } else {
                            if (isAddOverlay) {
                                statusMap.put(outPutFile, 3);
                                vl.onFailure(outPutFile);
                                return;
                            } else {
                                rst = VideoLib.getInstance().zipAndMuteVideo(inputFile, outPutFile);
                            }
                        }
                    } else {
                        if (isAddOverlay) {
                            statusMap.put(outPutFile, 3);
                            vl.onFailure(outPutFile);
                            return;
                        } else {
                            rst = VideoLib.getInstance().zipAndMuteVideo(inputFile, outPutFile);
                        }
                    }
                } catch (Exception e) {
                    Logger.print(TAG, e);
					statusMap.put(outPutFile, 3);
                    StatusListener l = listenerMap.get(outPutFile);
                    if (l != null) {
                        l.onFailure(outPutFile);
                        listenerMap.remove(outPutFile);
                    }
                    return;
                }
				StatusListener l = listenerMap.get(outPutFile);
				if (rst == 0) {
					if (isMcLib) return;
					statusMap.put(outPutFile, 2);
					if (l != null) {
						l.onDone(outPutFile);
					}
				} else {
					statusMap.put(outPutFile, 3);
					if (l != null) {
						l.onFailure(outPutFile);
					}
				}
				listenerMap.remove(outPutFile);
			}
    	});
    }
    
    /**
     * 混音
     *
     * @param inputFile
     * @param outPutFile
     * @param mixAudioFile
     * @param listener
     */
    public void mixAudio(String inputFile, String outPutFile, String mixAudioFile, long audioTime, StatusListener listener) {
        // Mixes mixAudioFile into the video through VideoLib alone, with no converter checks and
        // no overlay; audioTime is divided by 1000 before the call, so 4500 becomes 4.5f.
        if (inputFile == null || inputFile.isEmpty()) {
            return;
        }
        if (outPutFile == null || outPutFile.isEmpty()) {
            return;
        }
        if (listener != null) {
            listenerMap.put(outPutFile, listener);
        }
        statusMap.put(outPutFile, 0);
        ThreadPoolManager.submitTask(new NamedTask("mixAudio:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void execute() {
                int rst = -1;
                StatusListener vl = listenerMap.get(outPutFile);

                statusMap.put(outPutFile, 1);
                if (vl != null) {
                    if (vl.isEnabled()) {
                        statusMap.put(outPutFile, 3);
                        return;
                    }
                    vl.onStart(outPutFile);
                }
                try {
                    rst = VideoLib.getInstance().mixAudio(inputFile, mixAudioFile, outPutFile, audioTime / 1000f);
                } catch (Exception e) {
                    Logger.print(TAG, e);
                    statusMap.put(outPutFile, 3);
                    StatusListener l = listenerMap.get(outPutFile);
                    if (l != null) {
                        l.onFailure(outPutFile);
                        listenerMap.remove(outPutFile);
                    }
                    return;
                }
                StatusListener l = listenerMap.get(outPutFile);
                // There is no converter path here, so rst alone decides the outcome and success is
                // reported from this task itself.
                if (rst == 0) {
                    statusMap.put(outPutFile, 2);
                    if (l != null) {
                        l.onDone(outPutFile);
                    }
                } else {
                    statusMap.put(outPutFile, 3);
                    if (l != null) {
                        l.onFailure(outPutFile);
                    }
                }
                listenerMap.remove(outPutFile);
            }
        });
    }

    /**
     * Compresses while mixing in a second audio track. The converter's mixAudioTrack receives
     * audioTime unchanged while the VideoLib fallback receives it divided by 1000, so 4500 reaches
     * the converter as 4500 and VideoLib as 4.5f.
     */
    public void zipAndMixAudio(String inputFile, String outPutFile, String mixAudioFile,boolean isAddOverlay, long audioTime,StatusListener listener) {
        if (inputFile == null || inputFile.isEmpty()) {
            return;
        }
        if (outPutFile == null || outPutFile.isEmpty()) {
            return;
        }
        if (listener != null) {
            listenerMap.put(outPutFile, listener);
        }
        statusMap.put(outPutFile, 0);
        ThreadPoolManager.submitTask(new NamedTask("zipAndMixAudio:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void execute() {
                int rst = -1;
                StatusListener vl = listenerMap.get(outPutFile);

                statusMap.put(outPutFile, 1);
                if (vl != null) {
                    if (vl.isEnabled()) {
                        statusMap.put(outPutFile, 3);
                        return;
                    }
                    vl.onStart(outPutFile);
                }
                boolean isMcLib = false;
                try {
                    if (VideoOperateService.isMcLibSupported(inputFile) && !isMcLibCompressGreenDevice()) {
                        if (canUseMcLib(inputFile)) {
                            rst = VideoConverter.getInstance().mixAudioTrack(inputFile, mixAudioFile, outPutFile, audioTime, isAddOverlay, new ConvertListener(outPutFile, vl, isAddOverlay));

                            if (rst == 0 || rst == -5) {
                                isMcLib = true;
                            } else {
                                if (isAddOverlay) {
                                    statusMap.put(outPutFile, 3);
                                    vl.onFailure(outPutFile);
                                    return;
                                } else {
                                    rst = VideoLib.getInstance().zipAndMixAudio(inputFile, mixAudioFile, outPutFile, audioTime / 1000F);
                                }
                            }
                        } else {
                            if (isAddOverlay) {
                                statusMap.put(outPutFile, 3);
                                vl.onFailure(outPutFile);
                                return;
                            } else {
                                rst = VideoLib.getInstance().zipAndMixAudio(inputFile, mixAudioFile, outPutFile, audioTime / 1000F);
                            }
                        }
                    } else {
                        if (isAddOverlay) {
                            statusMap.put(outPutFile, 3);
                            vl.onFailure(outPutFile);
                            return;
                        } else {
                            rst = VideoLib.getInstance().zipAndMixAudio(inputFile, mixAudioFile, outPutFile, audioTime / 1000F);
                        }
                    }

                } catch (Exception e) {
                    Logger.print(TAG, e);
                    statusMap.put(outPutFile, 3);
                    StatusListener l = listenerMap.get(outPutFile);
                    if (l != null) {
                        l.onFailure(outPutFile);
                        listenerMap.remove(outPutFile);
                    }
                    return;
                }

                StatusListener l = listenerMap.get(outPutFile);
                if (rst == 0) {
                    if (isMcLib) return;
                    statusMap.put(outPutFile, 2);
                    if (l != null) {
                        l.onDone(outPutFile);
                    }
                } else {
                    statusMap.put(outPutFile, 3);
                    if (l != null) {
                        l.onFailure(outPutFile);
                    }
                }
                listenerMap.remove(outPutFile);
            }
        });
    }
    
    /**
     * Swaps the audio track for audioFile at kept quality. Like muteVideo, a non-overlay job below
     * resolution level 4 goes straight to VideoLib.replaceAudio; higher levels or overlays try
     * addOverlayVideo, with -6 standing for a thrown exception.
     */
    private void replaceAudio(String inputFile, String outPutFile, String audioFile,boolean isAddOverlay, long audioTime,String resolution, StatusListener listener) {
        if (inputFile == null || inputFile.isEmpty()) {
            return;
        }
        if (outPutFile == null || outPutFile.isEmpty()) {
            return;
        }
        if (listener != null) {
            listenerMap.put(outPutFile, listener);
        }
        statusMap.put(outPutFile, 0);
        ThreadPoolManager.submitTask(new NamedTask("replaceAudio:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void execute() {
                int rst = -1;
                StatusListener vl = listenerMap.get(outPutFile);

                statusMap.put(outPutFile, 1);
                if (vl != null) {
                    if (vl.isEnabled()) {
                        statusMap.put(outPutFile, 3);
                        return;
                    }
                    vl.onStart(outPutFile);
                }
                boolean isMcLib = false;
                try {
                    if (VideoOperateService.isMcLibSupported(inputFile) && !isMcLibCompressGreenDevice()) {
                        if (canUseMcLib(inputFile)) {
                            if (!isAddOverlay && getResolutionLevel(resolution) < 4) {
                                rst = VideoLib.getInstance().replaceAudio(inputFile, audioFile, outPutFile, audioTime / 1000F);
                            } else {
                                try{
                                    // This converter call gets audioTime already divided by 1000,
                                    // unlike mixAudioTrackWithLog in zipAndReplaceAudio, which
                                    // gets it unchanged.
                                    rst = VideoConverter.getInstance().addOverlayVideo(inputFile, audioFile, outPutFile, audioTime / 1000F, isAddOverlay, new ConvertListener(outPutFile, vl, isAddOverlay));
                                } catch(Exception e) {
                                    Logger.error(TAG, e.toString());
                                    rst = -6;
                                }
                                if (rst == 0 || rst == -5) {
                                    isMcLib = true;
                                } else {
                                    if (isAddOverlay) {
                                        statusMap.put(outPutFile, 3);
                                        vl.onFailure(outPutFile);
                                        return;
                                    } else {
                                        rst = VideoLib.getInstance().replaceAudio(inputFile, audioFile, outPutFile, audioTime / 1000F);
                                    }
                                }
                            }
                        } else {
                            if (isAddOverlay) {
                                statusMap.put(outPutFile, 3);
                                vl.onFailure(outPutFile);
                                return;
                            } else {
                                rst = VideoLib.getInstance().replaceAudio(inputFile, audioFile, outPutFile, audioTime / 1000F);
                            }
                        }

					} else {
                        if (isAddOverlay) {
                            statusMap.put(outPutFile, 3);
                            vl.onFailure(outPutFile);
                            return;
                        } else {
                            rst = VideoLib.getInstance().replaceAudio(inputFile, audioFile, outPutFile, audioTime / 1000F);
                        }
                    }
                } catch (Exception e) {
                    Logger.print(TAG, e);
					statusMap.put(outPutFile, 3);
                    StatusListener l = listenerMap.get(outPutFile);
                    if (l != null) {
                        l.onFailure(outPutFile);
                        listenerMap.remove(outPutFile);
                    }
                    return;
                }
                StatusListener l = listenerMap.get(outPutFile);
                if (rst == 0) {
					if (isMcLib) return;
                    statusMap.put(outPutFile, 2);
                    if (l != null) {
                        l.onDone(outPutFile);
                    }
                } else {
                    statusMap.put(outPutFile, 3);
                    if (l != null) {
                        l.onFailure(outPutFile);
                    }
                }
                listenerMap.remove(outPutFile);
            }
        });
    }

    /**
     * Compresses and replaces the audio in one job, through mixAudioTrackWithLog when the
     * converter checks pass and VideoLib.zipAndReplaceAudio otherwise; overlay jobs have no
     * fallback.
     */
    private void zipAndReplaceAudio(String inputFile, String outPutFile, String audioFile,boolean isAddOverlay, long audioTime,StatusListener listener) {
        if (inputFile == null || inputFile.isEmpty()) {
            return;
        }
        if (outPutFile == null || outPutFile.isEmpty()) {
            return;
        }
        if (listener != null) {
            listenerMap.put(outPutFile, listener);
        }
        statusMap.put(outPutFile, 0);
        ThreadPoolManager.submitTask(new NamedTask("zipAndReplaceAudio:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void execute() {
                int rst = -1;
                StatusListener vl = listenerMap.get(outPutFile);

                statusMap.put(outPutFile, 1);
                if (vl != null) {
                    if (vl.isEnabled()) {
                        statusMap.put(outPutFile, 3);
                        return;
                    }
                    vl.onStart(outPutFile);
                }

                boolean isMcLib = false;

                try {
                    if (VideoOperateService.isMcLibSupported(inputFile) && !isMcLibCompressGreenDevice()) {
                        if (canUseMcLib(inputFile)) {
                            rst = VideoConverter.getInstance().mixAudioTrackWithLog(inputFile, audioFile, outPutFile, audioTime, isAddOverlay, new ConvertListener(outPutFile, vl, isAddOverlay));
                            if (rst == 0 || rst == -5) {
                                isMcLib = true;
                            } else {
                                if (isAddOverlay) {
                                    statusMap.put(outPutFile, 3);
                                    vl.onFailure(outPutFile);
                                    return;
                                } else {
                                    rst = VideoLib.getInstance().zipAndReplaceAudio(inputFile, audioFile, outPutFile, audioTime / 1000F);
                                }
                            }
                        } else {
                            if (isAddOverlay) {
                                statusMap.put(outPutFile, 3);
                                vl.onFailure(outPutFile);
                                return;
                            } else {
                                rst = VideoLib.getInstance().zipAndReplaceAudio(inputFile, audioFile, outPutFile, audioTime / 1000F);
                            }
                        }
                    } else {
                        if (isAddOverlay) {
                            statusMap.put(outPutFile, 3);
                            vl.onFailure(outPutFile);
                            return;
                        } else {
                            rst = VideoLib.getInstance().zipAndReplaceAudio(inputFile, audioFile, outPutFile, audioTime / 1000F);
                        }
                    }

                } catch (Exception e) {
                    Logger.print(TAG, e);
                    statusMap.put(outPutFile, 3);
                    StatusListener l = listenerMap.get(outPutFile);
                    if (l != null) {
                        l.onFailure(outPutFile);
                        listenerMap.remove(outPutFile);
                    }
                    return;
                }
                StatusListener l = listenerMap.get(outPutFile);
                if (rst == 0) {
                    if (isMcLib) return;
                    statusMap.put(outPutFile, 2);
                    if (l != null) {
                        l.onDone(outPutFile);
                    }
                } else {
                    statusMap.put(outPutFile, 3);
                    if (l != null) {
                        l.onFailure(outPutFile);
                    }
                }
                listenerMap.remove(outPutFile);
            }
        });
    }

    /**
     * Keeps the video at full quality, mostly by copying it. The converter is used only for
     * overlay jobs or resolution level 4 and up when all converter checks pass; every other case
     * copies the file synchronously on the caller's thread and reports done or failure before
     * returning.
     */
    private void keepVideoMaxQuality(String inputFile, String outPutFile,boolean isAddOverlay,String resolution,StatusListener listener) {
        if (inputFile == null || inputFile.isEmpty()) {
            return;
        }
        if (outPutFile == null || outPutFile.isEmpty()) {
            return;
        }
        // No work is needed when the output is the input; the listener is called directly and not
        // stored in listenerMap on this path.
        if (inputFile.equals(outPutFile)) {
            setStatus(outPutFile, 2);
            if (listener != null) {
                listener.onDone(outPutFile);
            }
        } else {
            if (isMcLibSupported(inputFile) && !isMcLibCompressGreenDevice()) {
                // Example: sizes 1920 and 1080 without overlay give level 3, so the file is just
                // copied; sizes 2560 and 1440 give level 4 and go through convertVideoWithOverlay
                // on the pool.
                if (canUseMcLib(inputFile) && (getResolutionLevel(resolution) >= 4 || isAddOverlay)) {
                    if (listener != null) {
                        listenerMap.put(outPutFile, listener);
                    }
                    statusMap.put(outPutFile, 0);
                    ThreadPoolManager.submitTask(new NamedTask("keepVideoMaxQuality:" + FileUtils.getFileName(inputFile)) {
                        @Override
                        public void execute() {
                            int rst = -1;
                            boolean isMcLib = false;
                            StatusListener vl = listenerMap.get(outPutFile);
                            statusMap.put(outPutFile, 1);
                            if (vl != null) {
                                if (vl.isEnabled()) {
                                    statusMap.put(outPutFile, 3);
                                    return;
                                }
                                vl.onStart(outPutFile);
                            }
                            try{
                                rst = VideoConverter.getInstance().convertVideoWithOverlay(inputFile, outPutFile, isAddOverlay, new ConvertListener(outPutFile, vl, isAddOverlay));
                            }catch(Exception e) {
                                Logger.error(TAG, e.toString());
                                rst = -6;
                            }
                            // When the converter fails, a non-overlay job falls back to a plain
                            // copy, and a successful copy sets rst to 0 so it is reported as done
                            // below.
                            if (rst != 0 && rst != -5) {
                                try {
								if (isAddOverlay) {
									statusMap.put(outPutFile, 3);
									vl.onFailure(outPutFile);
									return;
								} else {
									if (FileUtils.copyFile(inputFile, outPutFile)) {rst = 0;}
                                    else {
                                        Logger.warn(TAG, "COPY inputVideoFile :" + inputFile + " to outPutFile:" + outPutFile +"faild");
                                        rst = -1;
                                    }
                                }
                                } catch (Exception e) {
                                    Logger.print(TAG, e);
                                    statusMap.put(outPutFile, 3);
                                    StatusListener l = listenerMap.get(outPutFile);
                                    if (l != null) {
                                        l.onFailure(outPutFile);
                                        listenerMap.remove(outPutFile);
                                    }
                                    return;
                                }
                            } else {
                                isMcLib = true;
                            }
                            StatusListener l = listenerMap.get(outPutFile);
                            if (rst == 0) {
                                if (isMcLib) return;
                                statusMap.put(outPutFile, 2);
                                if (l != null) {
                                    l.onDone(outPutFile);
                                }
                            } else {
                                statusMap.put(outPutFile, 3);
                                if (l != null) {
                                    l.onFailure(outPutFile);
                                }
                            }
                            listenerMap.remove(outPutFile);
                        }
                    });
                } else {
                    // Synchronous copy: the listener is called directly and never registered, so
                    // removeListener and notifyListener have no effect on it.
                    if (FileUtils.copyFile(inputFile, outPutFile)) {
                        setStatus(outPutFile, 2);
                        if (listener != null) {
                            listener.onDone(outPutFile);
                        }
                    } else {
                        setStatus(outPutFile, 3);
                        if (listener != null) {
                            listener.onFailure(outPutFile);
                        }
                    }
                }

            } else {
                if (FileUtils.copyFile(inputFile, outPutFile)) {
                    setStatus(outPutFile, 2);
                    if (listener != null) {
                        listener.onDone(outPutFile);
                    }
                } else {
                    setStatus(outPutFile, 3);
                    if (listener != null) {
                        listener.onFailure(outPutFile);
                    }
                }
            }
        }
    }

    /**
     * Passes the bitmap to the VideoConverter singleton as its overlay image; the overlay jobs
     * here take no bitmap argument of their own.
     */
    public void addBitmap(Bitmap bitmap) {
        VideoConverter.getInstance().setOverlayBitmap(bitmap);
    }

    public void releaseVideoLib(){
        VideoConverter.getInstance().releaseAll();
    }

    /**
     * 是否压缩视频
     *
     * @param inputFile
     * @param outPutFile
     * @param listener
     */
    public void processVideo(String inputFile, String outPutFile, boolean isKeepQuality, boolean isAddOverlay, boolean mute, String mixAudioFile, long audioTime, String resolution,
            StatusListener listener) {
        // Picks one of eight jobs from the mute flag and whether mixAudioFile is non-empty: mute
        // with an audio file replaces the track, mute without one strips audio, non-mute with one
        // mixes it in, and otherwise the video is kept or compressed; isKeepQuality chooses the
        // variant without compression.
        Logger.print(TAG, "inputFile:" + inputFile);
        Logger.print(TAG, "zipOutputFile:" + outPutFile);
        Logger.print(TAG, "isKeepQuality:" + isKeepQuality);
        Logger.print(TAG, "isAddOverlay:" + isAddOverlay);
        Logger.print(TAG, "mute:" + mute);
        Logger.print(TAG, "mixAudioFile:" + mixAudioFile);

        // Checked after the logging, so the raw arguments are recorded even for rejected calls,
        // which return without any callback.
        if (inputFile == null || inputFile.isEmpty()) {
            return;
        }
        if (outPutFile == null || outPutFile.isEmpty()) {
            return;
        }
        if (mute) {
            if (mixAudioFile != null && !mixAudioFile.isEmpty()) {
                if (isKeepQuality) {
                    replaceAudio(inputFile, outPutFile, mixAudioFile,isAddOverlay, audioTime,resolution, listener);
                }else {
                    zipAndReplaceAudio(inputFile, outPutFile, mixAudioFile,isAddOverlay, audioTime,listener);
                } 
            } else {
                if(isKeepQuality) {
                    muteVideo(inputFile, outPutFile,isAddOverlay,resolution,listener);
                }else {
                    zipAndMuteVideo(inputFile, outPutFile,isAddOverlay,listener);
                }
            }

        } else {
            if (mixAudioFile != null && !mixAudioFile.isEmpty()) {
                if (isKeepQuality) {
                    // mixAudio takes neither isAddOverlay nor resolution, so an overlay request is
                    // dropped on this branch.
                    mixAudio(inputFile, outPutFile, mixAudioFile, audioTime, listener);
                } else {
                    zipAndMixAudio(inputFile, outPutFile, mixAudioFile,isAddOverlay, audioTime, listener);
                }
            } else {
                if (isKeepQuality) {
                    keepVideoMaxQuality(inputFile, outPutFile, isAddOverlay, resolution, listener);
                } else {
                    zipVideo(inputFile, outPutFile,isAddOverlay, listener);
                }
            }

        }
    }
    
    /**
     * Extracts preview frames on the thread pool, keyed by originFile instead of an output path.
     * When the converter is supported, frames come back as bitmaps through extractImagesByMcLib;
     * otherwise JPEG files are written by extractImages into outDir or the temp folder, and each
     * frame is announced through the listener's onFinish.
     */
    public void getVideoThumb(final float interval,final String originFile, final String outDir,StatusListener listener) {
    	if (originFile == null || originFile.isEmpty()) {
    		return;
    	}
    	if (listener != null) {
    		listenerMap.put(originFile, listener);
    	}
        statusMap.put(originFile, 0);
    	ThreadPoolManager.submitTask(new NamedTask("getVideoThum:" + FileUtils.getFileName(originFile)) {

			@Override
			public void execute() {
				StatusListener vl = listenerMap.get(originFile);
				if (vl != null) {
					// Unlike the conversion jobs, an abort here leaves the status at 0 and sends
					// no callback.
					if (vl.isEnabled()) {
						return;
					}
					vl.onStart(originFile);
				}
                statusMap.put(originFile, 1);
                try {
                    if (VideoOperateService.isMcLibSupported(originFile)) {
                        // Exceptions from the converter extraction are only logged, so the job
                        // still ends with status 2 and onDone.
                        try{extractImagesByMcLib(interval, originFile, vl);
                        } catch (Exception e) { Logger.print(TAG,e);}
                    } else {
                        extractImages(interval, originFile, outDir, vl);
                    }
                } catch (Exception e) {
                    Logger.print(TAG,e);
                    statusMap.put(originFile, 3);
                    StatusListener l = listenerMap.get(originFile);
                    if (l != null) {
                        l.onFailure(originFile);
                        listenerMap.remove(originFile);
                    }
                    return;
                }
                // The returned array or list is discarded; the listener learns of frames only
                // through the per-frame onFinish calls.
                statusMap.put(originFile, 2);
                StatusListener l = listenerMap.get(originFile);
                if (l != null) {
                    l.onDone(originFile);
                    listenerMap.remove(originFile);
                }
			}
    	});
    }
    
    /**
     * Asks VideoLib to stop and waits on a pooled thread until it is no longer operating or
     * reports the stop. onStart, onFailure and onDone receive null since no path is involved, and
     * a timeout is only logged and still ends in onDone.
     */
    public void stopConvert(StatusListener listener) {
    	ThreadPoolManager.submitTask(new NamedTask("stop covert....") {

			@Override
			public void execute() {
				if (listener != null) {
					listener.onStart(null);
				}
				int interval = 100;
				// 5000 ms divided by the 100 ms interval gives 50 polls, so the wait gives up
				// after about 5 seconds.
				int num = 1000 * 5 / interval;
				try {
				    VideoLib.getInstance().stopConvert();

					while(VideoLib.getInstance().isOprating && !VideoLib.getInstance().isStoppedConvert() && num > 0) {
						try {
							Thread.sleep(interval);
							num--;
						} catch (InterruptedException e) {
                            Logger.print(TAG, e);
							if (listener != null) {
								listener.onFailure(null);
							}
							return;
						} 
					}

				} catch (Exception e) {
                    Logger.print(TAG, e);
					if (listener != null) {
						listener.onFailure(null);
					}
					return;
				}
                if (num <= 0) {
                    Logger.error(TAG, "stop wait timeout.");
                }
				if (listener != null) {
					listener.onDone(null);
				}
			}
    	});
    }

    /**
     * Returns 0 for unknown paths and also while statusMap is still null before onStart, since the
     * resulting exception is caught.
     */
    public int getStatus(String outFile) {
        int status = 0;
        try{
            status = statusMap.get(outFile) == null ? 0 : statusMap.get(outFile);
        } catch(Exception e) {
            Logger.print(TAG, e);
        }
        return status;
    }

    /**
     * The synchronous branches of keepVideoMaxQuality record their final state through here.
     */
    public void setStatus(String outFile, int status) {
        statusMap.put(outFile, status);
    }

    /**
     * Cuts the path just after the first _vyoucrop_temp marker and deletes that directory, so
     * /a/b_vyoucrop_temp/crop_00.jpeg removes /a/b_vyoucrop_temp; paths without the marker are
     * ignored.
     */
    public void deleteCropTemp(String path) {
    	if (path != null) {
    		int index = path.indexOf("_vyoucrop_temp");
    		if (index >= 0) {
    			path = path.substring(0, index + "_vyoucrop_temp".length());
    			FileUtils.deleteDirectory(path, (String[]) null);
    		}
    	}
    }
	
    /**
     * Attaches or replaces the listener for a running job; tasks and ConvertListener look the path
     * up again, so the new one receives the callbacks made after those lookups.
     */
    public void addListener(String  key,StatusListener listener) {
        if (key != null && !key.isEmpty() && listener != null) {
            listenerMap.put(key, listener);
        }
    }

    public void removeListener(String  key) {
        if (key != null && !key.isEmpty()) {
            listenerMap.remove(key);
        }
    }

    /** Name of the video being edited, as set by the crop screen. */
    public String currentVideo;

    public void setCurrentVideo(String name) {
        currentVideo = name;
    }

    public static String getVideoName(String path) {
        return path == null ? null : FileUtils.getFileName(path);
    }

    /**
     * 从视频提取图片
     *
     * @param interval
     *            n秒
     * @param inputFile
     * @param listener
     */
    public static String[] extractImages(float interval, String inputFile, String outDir, StatusListener listener) throws Exception {
        // Writes ten JPEG frames into a per-video temp folder and returns their full paths, or
        // null when the file is missing, not a video, or no frame JPEG is found. Frame i is taken
        // at i * interval and reported with progress (i + 1) * 10, so an interval of 1.5 grabs
        // crop_00.jpeg at 0 through crop_09.jpeg at 13.5 with progress 10 to 100.
        String[] fileList = null;

        if (inputFile != null && !inputFile.isEmpty() && FileUtils.isVideoFile(inputFile)) {
            File videoFile = new File(inputFile);
            if (!videoFile.exists()) {
                return null;
            }
            isExtractingImages = true;
            long s = System.currentTimeMillis();

            Logger.debug(TAG, "extractImgsFromVideo:" + inputFile + "" + listener);
            Logger.debug(TAG, "extractImgsFromVideo start: " + s);
            String tempDir = null;
            StatusListener l = listener;
            // An explicit outDir gets the same _vyoucrop_temp folder suffix as getTempDir, so
            // deleteCropTemp and getCoverPath recognise both.
            if (outDir != null && !outDir.isEmpty()) {
                tempDir = outDir + "/" + FileUtils.getBaseName(inputFile) + "_vyoucrop_temp";
            } else {
                tempDir = getTempDir(inputFile);
            }
            FileUtils.createDir(tempDir);
            String itemPath1 = tempDir + "/" + "crop_";
            int rst = 0;
            for (int i = 0; i < 10; i++) {
                // Without a passed listener, the one registered for the input path is used; the
                // lookup repeats on each frame until one is found.
                if (l == null) {
                    l = instance.listenerMap.get(inputFile);
                }
                // A true isEnabled() aborts the extraction with an exception, which getVideoThumb
                // turns into a failure.
                if (l != null && l.isEnabled()) {
					throw new Exception("extractImgsFromVideo end failed.");
                }
                String tempPath = itemPath1 + "0" + i + ".jpeg";
                Logger.debug(TAG, "VideoLib.getInstance().isOprating = " + VideoLib.getInstance().isOprating + ", isForceStopExtractingImgs = " + isForceStopExtracting);
                // Stops before each frame if VideoLib is busy with another job or init requested a
                // stop, resetting both flags so the next extraction starts clean.
                if (VideoLib.getInstance().isOprating || isForceStopExtracting) {
                    Logger.error(TAG, "VideoLib.getInstance().isOprating, stop.");
                    isExtractingImages = false;
                    isForceStopExtracting = false;
                    throw new Exception("extractImgsFromVideo end failed.");
                }
                rst = VideoLib.getInstance().extractImgFromVideo(inputFile, tempPath, "", i * interval);
                Logger.debug(TAG, "l != null : " + (l != null));
                if (l != null) {
                    l.onFinish(inputFile, (i+1) * 10, tempPath);
                }
                // Waits 100 ms between frames, then re-checks the same conditions plus a -5 result
                // from the library.
                TimeUtils.sleep(100);
                if (rst == -5 || VideoLib.getInstance().isOprating || isForceStopExtracting) {
                    Logger.debug(TAG, "" + rst + ", isOprating = " + VideoLib.getInstance().isOprating + ", isForceStopExtractingImgs = " + isForceStopExtracting);
                    isExtractingImages = false;
                    isForceStopExtracting = false;
                    throw new Exception("extractImgsFromVideo end failed.");
                }
            }
            isExtractingImages = false;
            isForceStopExtracting = false;
            long e = System.currentTimeMillis();

            Logger.debug(TAG, "extractImgsFromVideo end:cost-" + (e - s));
            File file = new File(tempDir);
            // Lists the whole folder, so JPEGs left by an earlier run are returned too; cover and
            // non-JPEG entries keep their bare names in the array.
            if (file.exists() && file.isDirectory()) {
                fileList = file.list();
                boolean isNull = true;
                if (fileList != null) {
                    for (int i = 0; i < fileList.length; i++) {
                        if (fileList[i].contains("_temp_cover.jpeg"))
                            continue;
                        if (fileList[i].endsWith(".jpeg")) {
                            fileList[i] = tempDir + "/" + fileList[i];
                            isNull = false;
                        }
                    }
                }
                if (isNull) {
                    fileList = null;
                }
            }
        }
        return fileList;
    }

    /**
     * Returns thumbnail bitmaps through VideoConverter, reusing bitmapCache when the path was
     * extracted before. A cache hit calls onFinish once with the whole list; a miss calls it for
     * each frame with the single bitmap, both with progress 100. Missing or non-video files give
     * an empty list.
     */
    public static List<Bitmap> extractImagesByMcLib(float interval, String inputFile, StatusListener listener) {
        Logger.debug(TAG, "extractImgsFromVideo by VideoMcLib:");
        List<Bitmap> bitmaps = new ArrayList<>();

        if (inputFile != null && !inputFile.isEmpty() && FileUtils.isVideoFile(inputFile)) {
            File videoFile = new File(inputFile);

            if (!videoFile.exists()) {
                return bitmaps;
            }

            List<Bitmap> l = getCachedBitmaps(inputFile);
            if (l != null ) {
                bitmaps = l;
                if (listener != null) {
                    listener.onFinish(inputFile, 100, bitmaps);
                }
                Logger.debug(TAG, "VideoMcLib:temp bitmap exsit:" + inputFile);
            }else {
                bitmaps = new ArrayList<>();
                Logger.debug(TAG, "VideoMcLib:extractImgsFromVideo:" + inputFile);
                long s = System.currentTimeMillis();

                Logger.debug(TAG, "VideoMcLib:extractImgsFromVideo start: " + s);
                bitmaps.addAll(VideoConverter.getInstance().getThumbnails(interval, inputFile, true, new VideoConverter.ThumbnailListener() {
                    @Override
                    public void onFrame(Bitmap bmp) {
                        if (listener != null) {
                            listener.onFinish(inputFile, 100, bmp);
                        }
                    }
                }));

                // Stored only after all frames are in, so a second call for the same path during
                // extraction extracts again.
                bitmapCache.put(inputFile, bitmaps);

                long e = System.currentTimeMillis();
                Logger.debug(TAG, "VideoMcLib extractImgsFromVideo end:cost-" + (e - s));
            }
        }
        return bitmaps;
    }

    /**
     * Converts milliseconds to seconds for extractFrame, so 2500 becomes 2.5f, and builds the size
     * string from w and h.
     */
    public static int extractFrameAt(String inputFile, String outPutFile, int w, int h, final long timeMs) {
        return extractFrame(inputFile, outPutFile, w + "" + h, timeMs/1000F);
    }

	public static int extractFrame(String inputFile, String outPutImgName, String outPutImgSize, float timems) {
        return extractFrameChecked(inputFile, outPutImgName, outPutImgSize, timems, true);
    }

    /**
     * Grabs one frame into outPutImgName, with timems in seconds as extractFrame passes it. When
     * the media cache's getObtainThumbUrl count for the file is 2 or more, only VideoLib is tried,
     * and only if checkValueFrist is set; any result but 0 there becomes the fixed 1118481.
     * Otherwise the converter is tried first and VideoLib handles any non-zero result.
     */
    public static int extractFrameChecked(String inputFile, String outPutImgName, String outPutImgSize, float timems, boolean checkValueFrist) {
		int rst = -1;
        if (SdkCore.getInstance().mediaCacheManager.videoDao.getObtainThumbUrl(inputFile) >= 2) {
            if(checkValueFrist) {
                Logger.debug(TAG, "extractImgFromVideo num >= 2 ");
                try{
                    rst = VideoLib.getInstance().extractImgFromVideo(inputFile, outPutImgName, outPutImgSize, timems);
                    if (rst == 0) {
                        return rst;
                    }
                } catch(Exception e) {
                    Logger.error(TAG, e.toString());
                }
            }
			return 1118481;
		}
        if (isMcLibSupported(inputFile)) {
			// The time is multiplied by 1,000,000 for the converter, so 2.5 becomes 2500000.
			rst = VideoConverter.extractThumbnail(inputFile, outPutImgName, (long)(timems*1000*1000));
            if (rst == 0) {
                return rst;
            }
            if (rst == -3) {//when -3, fall back to the local lib
                // Other non-zero codes also fall through to VideoLib below, but only -3 sets this
                // flag.
                mcLibFailed = true;
                Logger.warn(TAG, "isMclicGetThumbParaFaild:mdec out of service");
            }
        }

		return VideoLib.getInstance().extractImgFromVideo(inputFile, outPutImgName, outPutImgSize, timems);
    }

    /**
     * Divides the argument by 1000 before handing it to getVideoFrame, so 2500 becomes 2.5f.
     */
    public static Bitmap getThumbBitmap(String inputFile, float timems) {
        return VideoConverter.getInstance().getVideoFrame(inputFile, timems/1000f);
    }

    /**
     * Lists frames already written to getTempDir for this video without extracting anything, with
     * the same filtering as the end of extractImages; getTempDir creates the folder if it is
     * missing.
     */
    public static String[] listExtractedImages(String inputFile) {
        String[] fileList = null;

        if (inputFile != null && !inputFile.isEmpty() && FileUtils.isVideoFile(inputFile)) {
            File videoFile = new File(inputFile);
            if (!videoFile.exists()) {
                return null;
            }
            String tempDir = null;
            tempDir = getTempDir(inputFile);
            File file = new File(tempDir);
            if (file.exists() && file.isDirectory()) {
                fileList = file.list();
                boolean isNull = true;
                if (fileList != null) {
                    for (int i = 0; i < fileList.length; i++) {
                        if (fileList[i].contains("_temp_cover.jpeg"))
                            continue;
                        if (fileList[i].endsWith(".jpeg")) {
                            fileList[i] = tempDir + "/" + fileList[i];
                            isNull = false;
                        }
                    }
                }
                if (isNull) {
                    fileList = null;
                }
            }
        }
        return fileList;
    }

	/**
	 * 删除视频片断
	 * 
	 * @param startTime
	 * @param delEndTime
	 * @param audioTime
	 * @param inputFile
	 *            input file
	 * @param outputFile
	 *            output file
	 * @return
	 */
	public static int splitOrDeleteVideo(long startTime, long delEndTime, long audioTime, String inputFile, String outputFile, boolean isSplit) {
		// Times are milliseconds and VideoLib gets seconds. With isSplit it keeps startTime to
		// delEndTime: 2000 to 5000 becomes splitVideo(2.0, 3.0). Otherwise it removes that range:
		// cutting 0 to 3000 of 10000 keeps splitVideo(3.0, 7.0), cutting 4000 to 10000 keeps
		// splitVideo(0, 4.0), and a middle range goes to delVideo. Exceptions return -1.
		Logger.debug(TAG, "inputFile=" + inputFile + ",outPutFile=" + outputFile + ",isInclude=" + isSplit);
		int resultStatus = -1;
		try {
			if (isSplit) {
				float deltaValue = (delEndTime - startTime) / 1000f;
				float atStart = startTime / 1000f;
				resultStatus = VideoLib.getInstance().splitVideo(atStart, deltaValue, inputFile, outputFile);
			} else {
				// startTime 0 is tested first, so deleting the whole clip from 0 to audioTime ends
				// as splitVideo at audioTime with length 0.
				if (startTime == 0) {
					long delTime = audioTime - delEndTime;
					resultStatus = VideoLib.getInstance().splitVideo(delEndTime / 1000f, delTime / 1000f, inputFile, outputFile);
                } else if (delEndTime == audioTime) {
                    float atStart = 0;
                    float deltaValue = startTime / 1000f;
                    resultStatus = VideoLib.getInstance().splitVideo(atStart, deltaValue, inputFile, outputFile);
                } else {
                    resultStatus = VideoLib.getInstance().delVideo(startTime / 1000f, delEndTime / 1000f, inputFile, outputFile);
                }
			}
		} catch (Exception e) {
            Logger.print(TAG, e);
		}
		return resultStatus;
	}

	/**
	 * Exceptions from either call are ignored, and one thrown by stopAsync skips
	 * releaseTranscoder.
	 */
	public void stopVideoLib() {
		try {
			VideoLib.getInstance().stopAsync();
            VideoConverter.getInstance().releaseTranscoder();
        }catch(Exception e){}
	}

	/**
	 * Derives the working folder for a video and creates it on each call: normally
	 * StoreManager.tmpDir plus the base name and _vyoucrop_temp, but a path already containing the
	 * marker is mapped from its parent path instead. It also tries to place a .nomedia file in the
	 * folder, logging any IOException; null input returns null.
	 */
	public static String getTempDir(String originFile) {
		String tmpDir = null;
        if (originFile == null) {
            return null;
        }

        tmpDir = StoreManager.tmpDir + FileUtils.getBaseName(originFile) + "_vyoucrop_temp";
		if (originFile.contains("_vyoucrop_temp")) {
			tmpDir = FileUtils.getParentPath(originFile)
					+ "_vyoucrop_temp";
		}
		FileUtils.createDir(tmpDir);
		if (!new File(tmpDir + ".nomedia").exists()) {
			try {
				new File(tmpDir, ".nomedia").createNewFile();
			} catch (IOException e) {
                Logger.print(TAG, e);
			}
		}
		return tmpDir;
	}
	
	/***
	 * get a new video path;targetFileName
	 * 
	 * @param originFile
	 * @param useSourceDir
	 * @return
	 */
	public static String getNewVideoPath(String originFile, boolean useSourceDir) {
		// Names the file after the current time in milliseconds with the original extension:
		// /d/a.mp4 becomes /d/ followed by the millisecond count and .mp4 with useSourceDir, or
		// the same name inside getTempDir otherwise; two calls in the same millisecond return the
		// same path.
		String targetFileName;
		if (useSourceDir) {
			targetFileName = FileUtils.getParentPath(originFile)
					+ "/"
					+ System.currentTimeMillis()
					+ "."
					+ FileUtils.getExtension(originFile);
		} else {
			targetFileName = getTempDir(originFile)	+ "/" + System.currentTimeMillis() + "." + FileUtils.getExtension(originFile);
		}
		return targetFileName;
	}
	
	/**
	 * get crop video target filename
	 * 
	 * @param originFile
	 * @return
	 */
	public static String getCropVideoTargetName(String originFile, boolean isSportFile) {
		// Gives a stable per-video name in the temp folder from SportFileUtils.buildSportFileKey,
		// prefixed f_sport_ when isSportFile is set or the original name already contains
		// f_sport_, and f_video_ otherwise.
		String targetFileName;
		String fileKey = SportFileUtils.buildSportFileKey(originFile);
		String orifileName = FileUtils.getFileName(originFile);
		String prefix = isSportFile ? "f_sport_" : orifileName.contains("f_sport_") ? "f_sport_" : "f_video_";
		targetFileName = getTempDir(originFile) + "/" + prefix + fileKey + "." + FileUtils.getExtension(originFile);
		Logger.debug(TAG, "getCropVideoTargetName newName:" + targetFileName);
		return targetFileName;
	}

	/**
	 * get tmp file after force h264
	 * 
	 * @param originFile
	 * @return
	 */
	public static String getTempH264VideoTargetName(String originFile, boolean isSportFile) {
		// Uses the same prefix rule, key and temp folder as getCropVideoTargetName.
		String targetFileName;
		String fileKey = SportFileUtils.buildSportFileKey(originFile);
		String orifileName = FileUtils.getFileName(originFile);
		String prefix = isSportFile ? "f_sport_" : orifileName.contains("f_sport_") ? "f_sport_" : "f_video_";
		targetFileName = getTempDir(originFile) + "/" + prefix + fileKey + "" + FileUtils.getExtension(originFile);
		Logger.debug(TAG, "getTempH264VideoTargetName newName:" + targetFileName);
		return targetFileName;
	}
	
	/**
	 * Builds a share name from the video's creation time plus startTime, the clip length in whole
	 * seconds and the f_sport_ or f_share_ prefix; the length truncates, so 1000 to 6500 gives 5.
	 */
	public static String getTimedCropVideoName(String originFile, long startTime, long endTime) {
		Logger.debug(TAG, "getCropVideoTargetName input:" + originFile);
		VideoFile videoInfo = new VideoFile(FileUtils.getFileName(originFile), FileUtils.getParentPath(originFile)+ "/");
		SimpleDateFormat sdf=new SimpleDateFormat("", Locale.getDefault());
		String sval = sdf.format(Long.valueOf(videoInfo.createTime + startTime));
		String orifileName = FileUtils.getFileName(originFile);
		String prefix = orifileName.contains("f_sport_") ? "f_sport_" : "f_share_";
		int cutTime = (int)((endTime - startTime)/1000);
		String name = prefix + sval + "_" + cutTime;
		if(SportFileUtils.isMarkedSportFile(FileUtils.getFileName(originFile))){
		    name += "";
        }
		String targetName = getTempDir(originFile) + "/" + name + "." + FileUtils.getExtension(originFile);
		Logger.debug(TAG, "getCropVideoTargetName new:" + targetName);
		return targetName;
	}
	
	
	
	/**
	 * Cover names end in _temp_cover.jpeg, which extractImages and listExtractedImages skip when
	 * listing frames; a path inside a crop temp folder is named from its parent path, any other
	 * from its base name inside getTempDir.
	 */
	public static String getCoverPath(String path) {
        if (path == null) {
            return null;
        }
        
		if (path.contains("_vyoucrop_temp")) {
			path = FileUtils.getParentPath(path) + "_temp_cover.jpeg";
		}else {
			path = getTempDir(path) + "/" + FileUtils.getBaseName(path) + "_temp_cover.jpeg";
		}
		return path;
	}

    /**
     * The second cover name still contains _temp_cover.jpeg, so the frame listings skip it as
     * well.
     */
    public static String getCover2Path(String path) {
        if (path == null) {
            return null;
        }

        if (path.contains("_vyoucrop_temp")) {
            path = FileUtils.getParentPath(path) + "2_temp_cover.jpeg";
        }else {
            path = getTempDir(path) + "/" + FileUtils.getBaseName(path) + "2_temp_cover.jpeg";
        }
        return path;
    }
	
	/**
	 * Returns width and height as one string, from MediaHelper when the converter is supported and
	 * otherwise from the newest MediaStore row whose DATA equals the path. defaultValue is
	 * returned for a blank path and when no row is found; a MediaHelper exception falls through to
	 * MediaStore.
	 */
	public static String getVideoResolution(String inputFile,String defaultValue){
		String relution = "";
		if (!StringUtils.isEmpty(defaultValue)) {
			relution = defaultValue;
		}
		if (inputFile == null || inputFile.isEmpty()) {
			return relution;
		}
		if (VideoOperateService.isMcLibSupported(inputFile)) {
			try{
				Uri uri = Uri.parse("file://" + inputFile);
				int screenWidth = MediaHelper.getVideoWidth(uri);
				int screenHeight = MediaHelper.getVideoHeight(uri);
				return screenWidth+""+screenHeight;
			} catch (Exception e) {
				//if error, fall back to the android media store
			}
		}
		Cursor c = null;
		String[] params = { inputFile };
		// Sorted by DATE_ADDED descending with a limit clause, so only the most recent entry for a
		// duplicated path is read.
		c = SdkCore.getInstance().context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.VideoColumns.DATA + "=?", params,
				MediaStore.Video.Media.DATE_ADDED + " desc limit 0, 1");
		if (c != null) {
			if (c.moveToNext()) {
				relution = c.getString(c.getColumnIndex(MediaStore.Video.Media.RESOLUTION));
			}
			c.close();
		}
		Logger.debug(TAG, "resolution=" + relution);
		return relution;
	}

	/**
	 * Reads the duration from MediaHelper when the converter is supported, else from MediaStore;
	 * -1 means a blank path, no cursor, or no row whose DATA equals the path exactly.
	 */
	public static long getVideoDuration(String path) {
        if (path == null || path.isEmpty()) {
            return -1;
        }

        if (VideoOperateService.isMcLibSupported(path)) {
            try{
                Uri uri = Uri.parse("file://" + path);
                return MediaHelper.getDuration(uri);
            } catch (Exception e) {
                //if error,we should get the res with android interface...
            }
        }

		Cursor c = SdkCore.getInstance().context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA },
				MediaStore.Video.Media.DATA + "=?",
				new String[] { path },
				null);
		if (c != null) {
			long duration = -1;
			// The query already filters on DATA, but the loop re-checks each row and stops at the
			// first exact match.
			while (c.moveToNext()) {
				String data = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				if (path.equals(data)) {
					duration = c.getLong(c.getColumnIndex(MediaStore.Video.Media.DURATION));
					break;
				}
			}
			c.close();
			return duration;
		}
		return -1;
	}
	
	/**
	 * Bridges VideoConverter callbacks to the StatusListener and state of one output path. Most
	 * callbacks re-read the listener from listenerMap, so a listener swapped in later is used;
	 * onFinish and an overlay onError set the final status and remove the entry, which is the
	 * completion the jobs rely on when they return early for a converter result.
	 */
	private class ConvertListener implements VideoLogSwitch.ProgressListener {
        StatusListener listener;
        String outputPath;
        boolean addOverlay = false;

        /**
         * Only rising values are forwarded, so repeated or out-of-order progress is dropped; -1
         * lets a first value of 0 through.
         */
        int lastProgress = -1;
        long lastPresentationTime = -1;

        ConvertListener(String path, StatusListener l, boolean isAddOverlay) {
            this.listener = l;
            this.outputPath = path;
            this.addOverlay = isAddOverlay;
        }

        @Override
        public void onStart(Uri input) {
            // Refreshes the cached listener, which onCancel and the three-argument onError use
            // without a lookup of their own.
            Logger.print(TAG, "onStart uri:" + input.getPath());
            listener = listenerMap.get(outputPath);
            if (listener != null) {
                Logger.print(TAG, "onStart uri:" + input.getPath() + " vl != null");
                listener.onStart(outputPath);
            }
        }

        @Override
        public void onFinish(Uri input) {
            // Sets done before notifying, so a getStatus call from inside onDone already sees 2.
            statusMap.put(outputPath, 2);
            listener = listenerMap.get(outputPath);
            if (listener != null) {
                listener.onDone(outputPath);
                listenerMap.remove(outputPath);
            }
        }

        @Override
        public void onError(Uri input) {
            // Without overlay the task's own return code decides failure and may fall back to
            // VideoLib, so the error is only logged here.
            if (addOverlay == false) {
                Logger.error(TAG, "isAddOverlay = false, onError return.");
            } else {
                statusMap.put(outputPath, 3);
                listener = listenerMap.get(outputPath);
                if (listener != null) {
                    listener.onFailure(outputPath);
                    listenerMap.remove(outputPath);
                }
            }
        }

        @Override
        public void onCancel(Uri input) {
            // Uses the listener from the last lookup, or the constructor's one, without reading
            // the map again.
            if (listener != null) {
                listener.onCancel(outputPath);
            }
        }

        @Override
        public void onProgress(Uri input, int progress) {
            Logger.print(TAG, "uri:" + input.getPath() + " progress:" + progress);
            listener = listenerMap.get(outputPath);
            if (listener != null && lastProgress < progress) {
                lastProgress = progress;
                // The simple progress form is delivered through onFinish with a null payload.
                listener.onFinish(outputPath, progress, null);
            }
        }

        @Override
        public void onProgress(Uri input, int progress, long presentationTime, long maxTime) {
            Logger.print(TAG, "uri:" + input.getPath() + " progress:" + progress + ", presentationTime = " + presentationTime + ", maxTime = " + maxTime);
            listener = listenerMap.get(outputPath);
            if (listener != null && lastPresentationTime < presentationTime) {
                lastPresentationTime = presentationTime;
                listener.onProgress(outputPath, progress, presentationTime, maxTime, null);
            }
        }

        @Override
        public void onError(Uri input, String intputPath, String outputPath) {
            // Passes this job's output path first, then the converter's own input and output
            // paths.
            if (listener != null) {
                listener.onError(this.outputPath, intputPath, outputPath);
            }
        }
    }

    /**
     * Maps a status code to a callback for a registered path: 1 sends onFinish with progress 0, 2
     * onDone, 3 onFailure, other codes nothing. It neither updates statusMap nor removes the
     * listener.
     */
    public void notifyListener(String path, int status) {
        StatusListener l = listenerMap.get(path);
        if (l != null) {
            switch (status) {
                case 1:
                    l.onFinish(path, 0, null);
                    break;
                case 2:
                    l.onDone(path);
                    break;
                case 3:
                    l.onFailure(path);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null both when nothing is cached for the key and before onStart has created the
     * cache.
     */
    public static List<Bitmap> getCachedBitmaps(String key) {
        if (bitmapCache != null) {
            return bitmapCache.get(key);
        }
        return null;
    }

    /**
     * Also resets the probe memo and the failure flag, so the next isMcLibSupported call probes
     * MediaHelper again.
     */
    public static void clearCache() {
        if (bitmapCache != null) {
            bitmapCache.clear();
        }
        mcLibChecked = false;
        mcLibFailed = false;
    }

    /**
     * A missing file returns false without touching the memo; otherwise the first existing path
     * probed decides the answer for every later path until clearCache.
     */
    public static boolean isMcLibSupported(String path) {
        if (!FileUtils.exists(path)) {
            Logger.debug(TAG, "isSuportMcLib url unexist:" + path);
            return false;
        }
		if (mcLibChecked) {
			Logger.warn(TAG, "isSuportMcLib:" + mcLibSupported);
			return mcLibSupported;
		}
		mcLibSupported = MediaHelper.isMediaApiUsable(path);
		mcLibChecked = true;
    	return mcLibSupported;
    }

	/**
	 * Returns true only when Build.BRAND equals the fixed brand string and Build.MODEL matches an
	 * entry of greenModels; the conversion jobs then skip the converter.
	 */
	public static boolean isMcLibCompressGreenDevice() {
		if ("".equals(android.os.Build.BRAND)){
			for (String green : greenModels) {
				if (green.equals(android.os.Build.MODEL)) {
					Logger.debug(TAG, "isMcLibConpressGreenOnIOS = false, android.os.Build.BRAND = " + android.os.Build.BRAND + ", model = " + android.os.Build.MODEL);
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Any decode level other than PhoneManager.zeroLevel allows the converter for every file; at
     * zeroLevel, files whose names SportFileUtils marks as sport files are refused.
     */
    public boolean canUseMcLib(String path) {
        if (PhoneManager.decodeLevel != PhoneManager.zeroLevel) {
            return true;
        }
        String fileName = FileUtils.getFileName(path);
        return !SportFileUtils.isMarkedSportFile(fileName);
    }

    /**
     * True when the two parsed sizes have a larger value of at least 2560 and a smaller one of at
     * least 1440, in either order: 1440 by 2560 passes, 2304 by 1296 fails. Blank, short or
     * unparseable strings give false.
     */
    public static boolean isAtLeast2K(String resolution) {
        Logger.debug(TAG, "relution=" + resolution);
        if (StringUtils.isEmpty(resolution) || !resolution.contains("")) {
            return false;
        }

        String[] wxh = resolution.split("");

        if (wxh == null || wxh.length < 2) {
            return false;
        }
        int[] sizes = new int[2];
        try {
            sizes[0] = Integer.parseInt(wxh[0]);
            sizes[1] = Integer.parseInt(wxh[1]);
        } catch (Exception e) {
            Logger.print(TAG, e);
            return false;
        }

        Logger.debug(TAG, "" + sizes[0] + "" + sizes[1]);
        if (Math.max(sizes[0], sizes[1]) >= 2560) {
            if (Math.min(sizes[0], sizes[1]) >= 1440) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ranks the two parsed sizes by larger and smaller value: 6 for at least 2560 and 1600, 4 for
     * 2560 and 1440, 5 for 2304 and 1296, 3 for 1920 and 1080, 2 for 1280 and 720, 1 for any
     * positive pair, 0 for blank, unparseable or non-positive input. Tests run top-down, so 2560
     * by 1440 stops at 4 although it also meets the level 5 test.
     */
    public static int getResolutionLevel(String resolution) {
        Logger.debug(TAG, "relution=" + resolution);
        if (StringUtils.isEmpty(resolution) || !resolution.contains("")) {
            return 0;
        }

        String[] wxh = resolution.split("");

        if (wxh == null || wxh.length < 2) {
            return 0;
        }
        int[] sizes = new int[2];
        try {
            sizes[0] = Integer.parseInt(wxh[0]);
            sizes[1] = Integer.parseInt(wxh[1]);
        } catch (Exception e) {
            Logger.print(TAG, e);
            return 0;
        }

        Logger.debug(TAG, "" + sizes[0] + "" + sizes[1]);
        if (Math.max(sizes[0], sizes[1]) >= 2560) {
            if (Math.min(sizes[0], sizes[1]) >= 1600) {
                return 6;
            }
            if (Math.min(sizes[0], sizes[1]) >= 1440) {
                return 4;
            }
        }
        // Reached by sizes such as 2304 and 1296, or a 2560 side with the other between 1296 and
        // 1439, which give 5.
        if (Math.max(sizes[0], sizes[1]) >= 2304) {
            if (Math.min(sizes[0], sizes[1]) >= 1296) {
                return 5;
            }
        }
        if (Math.max(sizes[0], sizes[1]) >= 1920) {
            if (Math.min(sizes[0], sizes[1]) >= 1080) {
                return 3;
            }
        }
        if (Math.max(sizes[0], sizes[1]) >= 1280) {
            if (Math.min(sizes[0], sizes[1]) >= 720) {
                return 2;
            }
        }

        if (Math.max(sizes[0], sizes[1]) > 0 && Math.min(sizes[0], sizes[1]) > 0) {
            return 1;
        }

        return 0;
    }

    /**
     * Levels outside 2 to 6 take the default branch and keep the initial label.
     */
    public static String getQualityLabel(int quality) {
        String lable = "";
        switch (quality) {
            case 2:
                lable = "";
                break;
            case 3:
                lable = "";
                break;
            case 4:
                lable = "";
                break;
            case 5:
                lable = "";
                break;
            case 6:
                lable = "";
                break;
            default:
                break;
        }
        return lable;
    }

}
