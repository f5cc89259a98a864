package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Stand-in for the old libVLC EventHandler (the app's build of libVLC; not served by any
 * registry): a process-wide relay that hands each player event to every registered Handler as a
 * message whose what is the event code and whose obj is the event's Bundle (with "event"), which
 * is where the handlers (AbsPlayerActivity, CropVideoView, VideoOperateMgr) read it.
 */
public class EventHandler {
    public static final int MediaPlayerPlaying = 0x104;
    public static final int MediaPlayerPaused = 0x105;
    public static final int MediaPlayerStopped = 0x106;
    public static final int MediaPlayerEndReached = 0x109;
    public static final int MediaPlayerEncounteredError = 0x10a;
    public static final int MediaPlayUnsupport = 0x112;

    private static final EventHandler INSTANCE = new EventHandler();
    private final ArrayList<Handler> handlers = new ArrayList<Handler>();

    public static EventHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    public synchronized void callback(int event, Bundle b) {
        Bundle data = b != null ? b : new Bundle();
        data.putInt("event", event);
        for (Handler h : handlers) {
            h.sendMessage(Message.obtain(h, event, data));
        }
    }
}
