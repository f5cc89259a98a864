package com.bririrex.app.sdk.player;

import android.media.MediaPlayer;

import com.bririrex.app.sdk.utils.Logger;

/**
 * Plays one audio URL at a time through a single MediaPlayer held by a lazily created singleton.
 * play prepares synchronously when needed and retries on failure, while pause and stop use the
 * prepared flag to avoid calls on an unprepared player.
 */
public class AudioPlayer {
    private static AudioPlayer instance;
    private static String TAG = "AudioPlayer";
    private MediaPlayer player;
    //已经准备完成
    private boolean prepared;
    private String currentUrl = null;
    //重试次数
    private int retryCount = 0;

    private AudioPlayer() {
        player = new MediaPlayer();
    }

    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void play(String url, boolean loop) {
        // A null or empty URL stops playback and clears currentUrl, so the next real URL is always
        // prepared afresh.
        if (url == null || url.isEmpty()) {
            stop();
            currentUrl = "";
            return;
        }
        try {
            // Prepares again when the URL changes or the player is not prepared, so only a prepared
            // player with the same URL skips reset and resumes.
            if (!url.equals(currentUrl) || !prepared) {
                player.reset();
                player.setDataSource(url);
                player.setLooping(loop);
                // prepare() blocks the calling thread until the source is ready; loop is applied
                // only on this path, so it does not change a resumed URL.
                player.prepare();
            }
            player.start();
            currentUrl = url;
            prepared = true;
            retryCount = 0;
        } catch (Exception e) {
            Logger.logException(TAG,e);
            retryCount = retryCount + 1;
            // Each failure replaces the player and retries: the first and second failures retry
            // and the third stops. Since only a success resets retryCount, later failing calls do
            // not retry until a play succeeds.
            if(retryCount < 3){
                Logger.error(TAG, ":replay again");
                release();
                player = new MediaPlayer();
                play(url, loop); //再次播放
            }
        }
    }

    public void pause() {
        try {
            if (prepared && player.isPlaying()) {
                player.pause();
            }
        } catch (Exception e) {
            Logger.logException(TAG,e);
        }
    }

    public void stop() {
        try {
            if (prepared && player.isPlaying()) {
                player.stop();
            }
        } catch (Exception e) {
            Logger.logException(TAG,e);
        }
        // Cleared even when nothing was playing, so the next play resets and prepares again.
        prepared = false;
    }

    public void release() {
	    try{
            player.release();
        }catch (Exception e) {
            Logger.logException(TAG, e);
        }
        prepared = false;
    }
}
