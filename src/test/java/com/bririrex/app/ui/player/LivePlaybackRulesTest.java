package com.bririrex.app.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Message;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Seek/progress/state rules of the live-playback controller chain. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LivePlaybackRulesTest {

    /** Player whose position the test moves; everything else does nothing. */
    static class ClockPlayer extends AbsMediaPlayer {
        long position;
        ClockPlayer(Context c) { super(null, c); }
        @Override public int openFile(String path, int pos) { return 0; }
        @Override public void seekTo(long pos) { }
        @Override public boolean open(String url) { return false; }
        @Override public void stop() { }
        @Override public long getDuration() { return 0; }
        @Override public void pause() { }
        @Override public void prepare() { }
        @Override public void resume() { }
        @Override public void release() { }
        @Override public boolean isPlaying() { return false; }
        @Override public boolean isPaused() { return false; }
        @Override public long getPosition() { return position; }
    }

    private static LivePlaybackController controller(ClockPlayer player) {
        LivePlaybackController c = new LivePlaybackController(null, player, null) {
            @Override
            protected void addListener(Device dev) {
            }
        };
        c.progressSeekBar = new SeekBar(RuntimeEnvironment.getApplication());
        c.progressSeekBar.setMax(1000);
        c.progressSeekBar.setProgress(100);
        return c;
    }

    @Test
    public void playbackTicksMoveTheBarByWholeSecondsOnly() {
        ClockPlayer player = new ClockPlayer(RuntimeEnvironment.getApplication());
        LivePlaybackController c = controller(player);
        c.mode = 2;
        player.position = 10_000;
        c.onReady();                       // first tick only sets the baseline
        player.position = 10_600;
        c.onReady();                       // 600 ms: below a second, bar stays
        assertEquals(100, c.progressSeekBar.getProgress());
        player.position = 11_200;
        c.onReady();                       // 1200 ms since the baseline: one step
        assertEquals(101, c.progressSeekBar.getProgress());
        assertEquals(101, c.currentProgress);
        player.position = 5_000;
        c.onReady();                       // backwards jump: rebased, no move
        player.position = 45_000;
        c.onReady();                       // 40 s gap: treated as a stall, no move
        assertEquals(101, c.progressSeekBar.getProgress());
        player.position = 47_000;
        c.onReady();                       // 2 s after the new baseline: two steps
        assertEquals(103, c.progressSeekBar.getProgress());
    }

    @Test
    public void liveModeAndDraggingKeepTheBarStill() {
        ClockPlayer player = new ClockPlayer(RuntimeEnvironment.getApplication());
        LivePlaybackController c = controller(player);
        // undecided mode (-1) and live (1) count as live; only 2 is playback
        assertTrue(c.isLiveStream());
        c.mode = 1;
        assertTrue(c.isLiveStream());
        player.position = 1_000;
        c.onReady();
        player.position = 9_000;
        c.onReady();
        assertEquals(100, c.progressSeekBar.getProgress());
        c.mode = 2;
        assertFalse(c.isLiveStream());
        c.seeking = true;
        c.onReady();
        player.position = 20_000;
        c.onReady();
        assertEquals(100, c.progressSeekBar.getProgress());
    }

    @Test
    public void playerStateSetsThePlayPauseIcon() {
        ClockPlayer player = new ClockPlayer(RuntimeEnvironment.getApplication());
        PlayerMediaController c = new PlayerMediaController(null, player, null) {
            @Override
            protected void setupControls() {
            }

            @Override
            protected void handleExtraMessage(Message msg) {
            }
        };
        c.playPauseButton = new ImageView(RuntimeEnvironment.getApplication());
        c.playPauseButton.setEnabled(false);
        c.onPlayerStateChanged(AbsMediaPlayer.PlayerState.PLAYER_PLAYING);
        assertTrue(c.playPauseButton.isEnabled());
        assertEquals(R.drawable.player_sel_pause,
                Shadows.shadowOf(c.playPauseButton.getDrawable()).getCreatedFromResId());
        c.onPlayerStateChanged(AbsMediaPlayer.PlayerState.PLAYER_PAUSE);
        assertEquals(R.drawable.player_sel_play,
                Shadows.shadowOf(c.playPauseButton.getDrawable()).getCreatedFromResId());
        c.onPlayerStateChanged(AbsMediaPlayer.PlayerState.PLAYER_ERR);
        assertEquals(R.drawable.player_sel_play,
                Shadows.shadowOf(c.playPauseButton.getDrawable()).getCreatedFromResId());
    }
}
