/*
 * Shows and hides an on-screen display view, driving it with messages on a handler that the
 * constructor registers with the libVLC EventHandler singleton. Showing starts a loop of message
 * 2, posted every hideDelayMs, which hides the view after more than ten ticks; hiding cancels
 * pending ticks. Message 4 posts message 3 three seconds later, which calls a hook for subclasses.
 * End of media sets visibilityLocked and schedules a tick. unregisterHandler detaches the handler
 * from the singleton.
 */
package com.bririrex.app.ui.player;

import android.os.Message;
import android.view.View;

import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.utils.Logger;

import org.videolan.libvlc.EventHandler;

public class OsdController {
    protected AbsMediaPlayer player;
    /**
     * Gap between refresh ticks, in ms.
     */
    protected int hideDelayMs = 500;
    /**
     * Ticks since the last showOsd; more than 10 hides the view.
     */
    protected int refreshCount = 0;
    protected boolean osdEnabledFlag = false;
    public boolean enabled = true;
    protected boolean visibilityLocked;
    public int visibleState;
    public int fullState;

    private EventHandler eventHandler;
    private View osdView;
    /**
     * Field initializers run before the constructor body, so the handler exists by the time
     * registerHandler adds it.
     */
    public WeakHandler<OsdController> handler = new WeakHandler<OsdController>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hideOsd();
                    break;
                case 2:
                    // Drops queued ticks so only one tick chain runs at a time.
                    removeMessages(2);
                    refreshCount++;
                    if (isShowing()) {
                        // With the default 500 ms and nothing else posting, the first tick comes
                        // at once and the eleventh, about 5000 ms later, hides the view. The tick
                        // posted below then finds the view hidden, and the loop stops.
                        if (refreshCount>10){
                            Logger.info("OsdController","mRefreshCount hide OSD.");
                            hideOsd();
                            refreshCount=0;
                        }
                        // Both branches post the next tick after hideDelayMs.
                        if (player != null && player.getState() != AbsMediaPlayer.PlayerState.PLAYER_PLAYING) {
                            sendEmptyMessageDelayed(2, hideDelayMs);
                        }else {
                            scheduleHide();
                        }
                    }
                    break;
                case 3:
                    onAutoHideTimeout();
                    break;
                case 4:
                    sendEmptyMessageDelayed(3, 3000);
                    break;
                case EventHandler.MediaPlayerEndReached:
                    // End of media sets visibilityLocked and keeps the tick loop going.
                    visibilityLocked = true;
                    scheduleHide();
                    break;
            }
        }
    };

    public OsdController(AbsMediaPlayer player, View osdView) {
        this.osdView = osdView;
        this.player = player;
        registerHandler();
    }

    private void registerHandler() {
        eventHandler = EventHandler.getInstance();
        if (eventHandler != null)
            eventHandler.addHandler(handler);
    }

    public void unregisterHandler() {
        if (eventHandler != null)
            eventHandler.removeHandler(handler);
    }

    public void hideOsd() {
        if (osdView != null)
            osdView.setVisibility(View.GONE);
        // Removing pending ticks stops the refresh loop; messages 3 and 4 stay queued.
        if (handler != null)
            handler.removeMessages(2);
    }

    public void showOsd() {
        // While disabled, showOsd does nothing, leaving the view and tick count as they are.
        if (enabled) {
            if (osdView != null)
                osdView.setVisibility(View.VISIBLE);
            refreshCount = 0;
            if (handler != null)
                handler.sendEmptyMessage(2);
        }
    }

    public boolean isShowing() {
        return osdView != null && osdView.getVisibility() == View.VISIBLE;
    }

    public void scheduleHide() {
        handler.sendEmptyMessageDelayed(2, hideDelayMs);
    }

    public void setEnabled(boolean visible) {
        this.enabled = visible;
    }

    public void setVisibilityLocked(boolean visibilityLocked) {
        this.visibilityLocked = visibilityLocked;
    }

    public void onPositionChanged(int position) {}

    public void onDurationChanged(int duration) {}

    public void onAutoHideTimeout() {}
}
