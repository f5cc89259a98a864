/*
 * Wraps the platform MediaPlayer behind the AbsMediaPlayer interface and drives playback from its
 * asynchronous callbacks. openFile creates or resets the player, sets the data source and calls
 * prepareAsync. Playback then starts in whichever of onPrepared or onVideoSizeChanged runs second,
 * since both need readyToPlay and videoSizeKnown. Two state fields are kept: state mirrors what
 * the player is doing, while nativeState records what the caller last asked for, which the
 * buffering listener checks before restarting. Progress and failures go out through EventHandler,
 * and PlayerConfig.logLevel caches whether local files can be played natively at all.
 */
package com.bririrex.app.sdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.player.util.PlayerUtil;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.Logger;

import org.videolan.libvlc.EventHandler;

public class NativePlayer extends AbsMediaPlayer {

  private MediaPlayer mediaPlayer;
  /**
   * Told in onPrepared whether the video size is already known.
   */
  private Converter listener;
  private MediaPlayer.OnCompletionListener userCompletionListener;
  private MediaPlayer.OnErrorListener userErrorListener;
  protected SurfaceHolder surfaceHolder;
  /**
   * Set by the size callback even when a dimension is zero; cleared on completion and release.
   */
  protected boolean videoSizeKnown = false;
  /**
   * Set in onPrepared; together with videoSizeKnown it gates starting playback.
   */
  private boolean readyToPlay = false;
  /**
   * Requested state, as opposed to state; release(true) resets it to idle.
   */
  private PlayerState nativeState = PlayerState.PLAYER_IDLE;
  public String mediaPath = "";
  /**
   * Follows the surface lifetime from the holder callback; isSurfaceReady also sets it.
   */
  public boolean surfaceValid = false;
  /**
   * Seek target stored while seeking is not allowed and applied in onPrepared; zero means none, so
   * a deferred seek to 0 cannot be told apart from no seek.
   */
  public int pendingSeekMs = 0;

  public NativePlayer(SurfaceView surface, Context context) {
    super(surface, context);
  }
  
  public void setListener(Converter listener) {
    this.listener = listener;
  }

  @Override
  public void stop() {
    this.state = PlayerState.PLAYER_IDLE;
    this.nativeState = PlayerState.PLAYER_IDLE;
    surfaceView.getHolder().addCallback(surfaceCallback3);
  }

  /**
   * Creates the player and wires every listener. The display is attached now only if the surface
   * already exists; otherwise surfaceCreated attaches it later through the callback registered
   * here.
   */
  private void initPlayer() {
    Logger.debug("NativeMediaPlayerLib", "init media player.");
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    surfaceView.getHolder().addCallback(surfaceCallback3);
    if (isSurfaceReady()) {
      Logger.debug("NativeMediaPlayerLib", "set display.");
      surfaceHolder = surfaceView.getHolder();
      mediaPlayer.setDisplay(surfaceHolder);
    }
    mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
    mediaPlayer.setOnErrorListener(errorListener);
    mediaPlayer.setOnPreparedListener(preparedListener);
    mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
    mediaPlayer.setOnCompletionListener(completionListener);
    mediaPlayer.setOnInfoListener(infoListener);
    state = PlayerState.PLAYER_IDLE;
    nativeState = PlayerState.PLAYER_IDLE;
  }

  @Override
  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    this.userCompletionListener = listener;
  }

  @Override
  public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
    this.userErrorListener = listener;
  }

  @SuppressLint("DefaultLocale")
  private boolean isHttpUrl(String path) {
    return path.toLowerCase().startsWith("http://");
  }

  @Override
  public synchronized int openFile(String uri, int format, boolean openQuick) {
    mediaPath = uri;
    if (openQuick) {
      applyScale(0);
    }
    // 如果不是http://开头的路径，先检测能否提取缩略图，能提取才使用媒体播放器播放
    if (!isHttpUrl(uri)) {
      // 未检测过，先尝试提取缩略图
      if (PlayerConfig.logLevel == -1) {
        // PlayerConfig.logLevel acts as a cached verdict here: -1 unchecked, 0 unsupported, 1
        // supported. The thumbnail probe runs only while it is -1, and a 0 rejects later local
        // files at once.
        if (!PlayerUtil.canCreateVideoThumbnail(uri)) {
          Logger.error("NativeMediaPlayerLib", "extract thumbnail failed, not support native play.");
          PlayerConfig.logLevel = 0;
          EventHandler.getInstance().callback(4097, null);
          return -1;
        } else {
          PlayerConfig.logLevel = 1;
        }
      } else if (PlayerConfig.logLevel == 0) {
        EventHandler.getInstance().callback(4097, null);
        return -1;
      }
    }
    Logger.debug("NativeMediaPlayerLib", "setMediaPath:" + uri + ",type:" + format);
    if (mediaPlayer == null) {
      initPlayer();
    } else {
      // Reusing the player needs reset so that setDataSource is allowed again from the idle state.
      mediaPlayer.reset();
    }
    if (openQuick) {
      applyScale(5);
    }
    readyToPlay = false;
    try {
      mediaPlayer.setDataSource(uri);
      mediaPlayer.prepareAsync();
      state = PlayerState.PLAYER_PREPARING;
      // nativeState becomes playing here so that buffering updates may start playback once enough
      // data has arrived.
      nativeState = PlayerState.PLAYER_PLAYING;
      Logger.debug("NativeMediaPlayerLib", "PLAYER_PREPARING,next  to start.");
      if (openQuick) {
        applyScale(10);
      }
    } catch (Exception ex) {
      Logger.warn("NativeMediaPlayerLib", ex);
      state = PlayerState.PLAYER_ERR;
      nativeState = PlayerState.PLAYER_ERR;
      // On failure the player is released, native playback is marked unsupported and the
      // method returns -1.
      release(true);
      // Setting logLevel to 0 makes later non-http openFile calls fail at once without probing.
      PlayerConfig.logLevel = 0;
      EventHandler.getInstance().callback(4097, null);
      return -1;
    }
    return 0;
  }

  @Override
  public synchronized int openFile(String uri, int format) {
    return openFile(uri, format, true);
  }

  /**
   * Sends event 259 with the value under cache_value; callers pass setup milestones (0, 5, 10), a
   * low buffering percent, or 100 when buffering is done.
   */
  private void applyScale(int value) {
    Bundle bundle = new Bundle();
    bundle.putInt("cache_value", value);
    EventHandler.getInstance().callback(259, bundle);
  }

  @Override
  public long getDuration() {
    long time = 0;
    if (canGetDuration()) {
      time = mediaPlayer.getDuration();
      if (time == 0) {
        time = 9000;
      }
    }
    return time;
  }

  @Override
  public long getPosition() {
    long time = 0;
    if (canGetDuration()) {
      time = mediaPlayer.getCurrentPosition();
    }
    return time;
  }

  @Override
  public void seekTo(long ms) {
    if (canSeek()) {
      Logger.debug("NativeMediaPlayerLib", "seekTo:" + ms);
      mediaPlayer.seekTo((int) ms);
    } else {
      pendingSeekMs = (int) ms;
      Logger.debug("NativeMediaPlayerLib", "current is not allowed seek:" + state);
    }
  }

  @Override
  public synchronized void resume() {
    // nativeState is recorded first, so even if start is refused now, buffering updates can still
    // start playback later.
    nativeState = PlayerState.PLAYER_PLAYING;
    // Start needs a startable (already prepared) state plus the size-known flag; otherwise only
    // the requested state is recorded.
    if (canStart() && videoSizeKnown) {
      mediaPlayer.start();
      state = PlayerState.PLAYER_PLAYING;
      EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, null);
    } else {
      Logger.debug("NativeMediaPlayerLib", "current is not allowed start:" + state);
    }
  }

  @Override
  public synchronized void pause() {
    // nativeState becomes pause even when nothing is playing, which stops the buffering listener
    // from restarting playback.
    nativeState = PlayerState.PLAYER_PAUSE;
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
      state = PlayerState.PLAYER_PAUSE;
      EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused, null);
    }
  }

  @Override
  public synchronized void prepare() {
    // Stops rather than prepares: both states become stop, and if a player exists release then
    // sets them to idle, so stop remains only when there was no player.
    Logger.debug("NativeMediaPlayerLib", "stop,cur status:" + state);
    state = PlayerState.PLAYER_STOP;
    nativeState = PlayerState.PLAYER_STOP;
    if (mediaPlayer != null) {
      release(true);
    }
  }

  @Override
  public void release() {
    Logger.debug("NativeMediaPlayerLib", "destory");
    if (mediaPlayer != null) {
      release(true);
    }
  }

  @Override
  public boolean isPlaying() {
    // Also sets state to playing whenever the player reports playback, which covers starts made
    // directly by the buffering listener.
    boolean isPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
    if (isPlaying) {
      Logger.debug("NativeMediaPlayerLib",
          "null != nativePlayer?:" + (mediaPlayer != null) + "|nativePlayer.isPlaying()" + (
              mediaPlayer != null ? mediaPlayer.isPlaying() : "xxxx"));
      state = PlayerState.PLAYER_PLAYING;
    }
    return isPlaying;
  }

  @Override
  public boolean isPaused() {
    return state == PlayerState.PLAYER_PAUSE;
  }

  @Override
  public boolean open(String path) {
    Logger.warn("NativeMediaPlayerLib", "Snapshot:" + path + ",surfaceview:" + surfaceView);
    Bitmap bitmap = null;
    if (surfaceView != null && getVideoHeight() > 0 && getVideoWidth() > 0) {
      // Width is passed as the bitmap width and height as the height.
      bitmap = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      surfaceView.draw(canvas);
      if (bitmap != null) {
        Logger.warn("NativeMediaPlayerLib", "Snapshot return");
        return PlayerUtil.saveBitmapAsJpeg(bitmap, path);
      }
    }
    return false;
  }

  /**
   * With a user listener the player is torn down through prepare before the error is forwarded.
   * Without one the player is released, native playback is marked unsupported through logLevel 0
   * and event 4097 is fired.
   */
  MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
    public boolean onError(MediaPlayer player, int what, int extra) {
      Logger.error("NativeMediaPlayerLib", "player err:" + what + ",extra:" + extra);
      state = PlayerState.PLAYER_ERR;
      nativeState = PlayerState.PLAYER_ERR;
      if (userErrorListener != null) {
        prepare();
        userErrorListener.onError(player, what, extra);
      } else {
        release(true);
        Logger.error("NativeMediaPlayerLib", "player err:" + what + ",extra:" + extra);
        PlayerConfig.logLevel = 0;
        EventHandler.getInstance().callback(4097, null);
      }
      return false;
    }
  };

  MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
    public void onPrepared(MediaPlayer player) {
      Logger.debug("NativeMediaPlayerLib", "player onPrepared:");
      readyToPlay = true;
      state = PlayerState.PLAYER_PREPARED;
      // The pending seek is issued before any start below, so playback begins from the requested
      // position.
      if(pendingSeekMs != 0) {
        Logger.debug("NativeMediaPlayerLib", "seek to:"+pendingSeekMs);
        mediaPlayer.seekTo(pendingSeekMs);
        pendingSeekMs = 0;
      }
      Logger.debug("NativeMediaPlayerLib", "onPrepared && isVideoSizeKnown = " + videoSizeKnown);
      // If the size is not yet known, nothing starts here and onVideoSizeChanged starts playback
      // later.
      if (listener != null) {
        listener.convert(videoSizeKnown);
      }
      if (readyToPlay && videoSizeKnown) {
        Logger.debug("NativeMediaPlayerLib", "player start...");
        mediaPlayer.start();
        state = PlayerState.PLAYER_PLAYING;
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, null);
      }
    }
  };

  /**
   * Acts as a pause and resume gate once the player is prepared and sized. Example: at 1 percent
   * while playing, progress 1 is reported and playback pauses; a later update of 40 reports 100
   * and restarts only if nativeState is still playing, so a user pause is respected. Percent 0 or
   * 1 while already paused reports nothing.
   */
  MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
      if (readyToPlay && videoSizeKnown) {
        if (percent >= 2) {
          applyScale(100);
          if (mp != null && !mp.isPlaying() && nativeState == PlayerState.PLAYER_PLAYING) {
            mp.start();
          }
        } else {
          if (mp != null && mp.isPlaying()) {
            applyScale(percent);
            mp.pause();
          }
        }
      }
      Logger.debug("NativeMediaPlayerLib",
          "player --onBufferingUpdate--" + percent + " mIsVideoReadyToBePlayed=" + readyToPlay);
    }
  };

  MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
      // A zero dimension is logged and the previous size kept, yet videoSizeKnown is still set
      // below, so playback is not held back.
      if (width == 0 || height == 0) {
        Log.e("NativeMediaPlayerLib",
            "player invalid video width(" + width + ") or height(" + height + ")");
      } else {
        Log.v("NativeMediaPlayerLib",
            "player vvideo width(" + width + ") or height(" + height + ")");
        videoWidth = width;
        videoHeight = height;
        visibleWidth = width;
        visibleHeight = height;
      }
      videoSizeKnown = true;
      start();
      if (readyToPlay && videoSizeKnown) {
        mediaPlayer.start();
        Logger.debug("NativeMediaPlayerLib", "player start...");
        state = PlayerState.PLAYER_PLAYING;
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, null);
        // Clearing readyToPlay stops buffering updates from starting playback again until the
        // next prepare.
        readyToPlay = false;
      }
    }
  };

  /**
   * Clears both readiness flags so the next open waits for new prepare and size callbacks. With a
   * user listener the player is released through prepare before that listener runs; otherwise only
   * the end-reached event is sent and the player is kept.
   */
  MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer mp) {
      state = PlayerState.PLAYER_END;
      nativeState = PlayerState.PLAYER_END;
      Logger.debug("NativeMediaPlayerLib", "player --onCompletioned--");
      videoSizeKnown = false;
      readyToPlay = false;
      if (userCompletionListener != null) {
        prepare();
        userCompletionListener.onCompletion(mp);
      } else {
        EventHandler.getInstance().callback(EventHandler.MediaPlayerEndReached, null);
      }
    }
  };

  MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
      Logger.info("NativeMediaPlayerLib", "onInfo:what:" + what + ",extra:" + extra);
      // Buffering start is only logged, while buffering end reports 100 so progress shows
      // complete.
      if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
        Logger.info("NativeMediaPlayerLib", "media buffering start.......");
      } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
        applyScale(100);
        Logger.info("NativeMediaPlayerLib", "media buffering end.......");
      }
      return false;
    }
  };

  /**
   * Seeking and duration queries allow the same states; idle, preparing and error are excluded.
   */
  private boolean canSeek() {
    return mediaPlayer != null && (state == PlayerState.PLAYER_STOP ||
                                   state == PlayerState.PLAYER_END ||
                                   state == PlayerState.PLAYER_PAUSE ||
                                   state == PlayerState.PLAYER_PREPARED ||
                                   state == PlayerState.PLAYER_PLAYING);
  }

  private boolean canGetDuration() {
    return mediaPlayer != null && (state == PlayerState.PLAYER_END ||
                                   state == PlayerState.PLAYER_STOP ||
                                   state == PlayerState.PLAYER_PAUSE ||
                                   state == PlayerState.PLAYER_PREPARED ||
                                   state == PlayerState.PLAYER_PLAYING);
  }

  /**
   * Only prepared, paused or end permit start; resume combines this with videoSizeKnown.
   */
  private boolean canStart() {
    return mediaPlayer != null && (state == PlayerState.PLAYER_END ||
                                   state == PlayerState.PLAYER_PAUSE ||
                                   state == PlayerState.PLAYER_PREPARED);
  }

  protected final SurfaceHolder.Callback surfaceCallback3 = new SurfaceHolder.Callback() {
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      Logger.debug("NativeMediaPlayerLib",
          "--surfaceChanged--:" + "width-" + width + ",height-" + height + ",format:" + format);
    }

    // Attaches the new holder as display, covering the case where initPlayer ran before the
    // surface existed or the surface was created again.
    public void surfaceCreated(SurfaceHolder holder) {
      Logger.debug("NativeMediaPlayerLib",
          "--surfaceCreated--,is hold valid:" + holder.getSurface().isValid());
      surfaceValid = true;
      surfaceHolder = holder;
      if (mediaPlayer != null) {
        mediaPlayer.setDisplay(surfaceHolder);
      }
    }

    // Losing the surface tears down the whole player, not only the display, so playback needs a
    // new openFile.
    public void surfaceDestroyed(SurfaceHolder holder) {
      Logger.debug("NativeMediaPlayerLib", "--surfaceDestroyed--");
      surfaceValid = false;
      release(true);
    }
  };

  /**
   * Ready means the holder exists, is not being created and has a valid surface; the final return
   * also sets surfaceValid.
   */
  private boolean isSurfaceReady() {
    if (surfaceView == null || surfaceView.getHolder() == null) {
      return false;
    }
    if (surfaceView.getHolder().isCreating()) {
      return false;
    }
    if (!surfaceView.getHolder().getSurface().isValid()) {
      return false;
    }
    return surfaceValid = true;
  }

  @SuppressLint("NewApi")
  private synchronized void release(boolean clearTargetState) {
    Logger.debug("NativeMediaPlayerLib", "release:" + clearTargetState);
    // 移除SurfaceHolder上面的Callback
    if (surfaceHolder != null) {
      // The callback is removed only through the stored holder, which is null when no display was
      // attached.
      surfaceHolder.removeCallback(surfaceCallback3);
      surfaceHolder = null;
    }
    if (mediaPlayer != null) {
      try {
        mediaPlayer.reset();
        mediaPlayer.release();
      } catch (Exception e) {
        Logger.warn("NativeMediaPlayerLib", e);
      }
      mediaPlayer = null;
    }
    state = PlayerState.PLAYER_IDLE;
    if (clearTargetState) {
      nativeState = PlayerState.PLAYER_IDLE;
    }
    videoSizeKnown = false;
    readyToPlay = false;
    videoWidth = 0;
    videoHeight = 0;
  }
}
