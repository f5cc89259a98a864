/*
 * Moves a device's video between live view and playback of recorded segments, with currentUrl as
 * the state: empty means live, otherwise it holds the URL being played back. A seek finds the
 * segment covering a time by binary search over the device's file list. It then either opens that
 * segment file at an offset or, for players that are not a PlayerCallback, switches the device to
 * playback and opens its RTSP stream. A listener set through setListener hears the new URL and
 * offset when the PlayerCallback path or playNextSegment opens a file.
 */
package com.bririrex.app.ui.player;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.playback.model.ChunkInfo;
import com.bririrex.app.sdk.live.msg.file.DevFileInfo;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.PlayerCallback;
import com.bririrex.app.sdk.player.PlayerException;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.List;

/** 直播和回放视频源切换 */
public class PlaySwitcher {
    /**
     * Empty while live; compared case-insensitively with built file URLs to decide whether a seek
     * stays within the open file.
     */
    private String currentUrl = "";
    private AbsMediaPlayer player;
    private Device device;
    private Converter listener;

    public String getCurrentUrl() {
        return currentUrl;
    }

    public PlaySwitcher(AbsMediaPlayer player, Device device) {
        this.player = player;
        this.device = device;
    }

    public void clearCurrentUrl() {
        currentUrl = "";
    }

    /** Live (any mode but 2) plays no file, so the next seek switches the device to playback again. */
    public void setMode(int mode) {
        if (mode != 2) clearCurrentUrl();
    }

    /** The playback file whose url is url (case ignored), or null. */
    public DevFileInfo findFileByUrl(String url) {
        for (DevFileInfo f : SdkCore.getInstance().liveMgr.getDevVideoFiles(device.getRootDevice())) {
            if (f.url.equalsIgnoreCase(url)) return f;
        }
        return null;
    }

    /** The chunk for the playback file at url (its start time), or null. */
    public ChunkInfo findChunk(String url) {
        DevFileInfo f = findFileByUrl(url);
        if (f == null) return null;
        ChunkInfo c = new ChunkInfo();
        c.url = f.url;
        c.time = f.position;
        return c;
    }

    public boolean switchToLive(String url) {
        // Already live: nothing is switched and true is returned.
        if (StringUtils.isEmpty(currentUrl)) return true;
        Logger.info("PlaySwitcherProxy", "toLive playbaclLiveSwitch dev.getCurOprDev() = " + device.getRootDevice().deviceName);
        // The device is told to go live (type 1) before the player is prepared and url opened. A
        // refused switch or PlayerException returns false and keeps currentUrl, so the state stays
        // playback.
        if (SdkCore.getInstance().liveMgr.switchPlayType(device.getRootDevice(), 1, "")) {
            player.prepare();
            try {
                player.setDefaultMode(device.getRootDevice().playMode);
                player.openFile(url, 0);
                currentUrl = "";
                return true;
            } catch (PlayerException e) {
                Logger.error("PlaySwitcherProxy", e);
            }
        }
        return false;
    }

    public PlaybackPoint seekPlayback(int position, long seekTime) {
        PlaybackPoint point = findPlaybackPoint(seekTime);
        // PlayerCallback players receive the connected device's file list and host before any file
        // is opened.
        if (player instanceof PlayerCallback) {
            if (point == null) {
                Logger.info("PlaySwitcherProxy", "get playback point failed.");
                return null;
            }
            try {
                ((PlayerCallback) player).onMediaListReady(SdkCore.getInstance().liveMgr.getDevVideoFiles(SdkCore.getInstance().deviceMgr.getCurConnectDev().getRootDevice()));
                ((PlayerCallback) player).onMessage(SdkCore.getInstance().deviceMgr.getCurConnectDev().getRootDevice().host);
                String fileUrl = device.getRootDevice().buildUrl(point.url);
                Logger.info("PlaySwitcherProxy", "spoint:" + point.toString() + " fileUrl:" + fileUrl);
                // From live, the device must switch to playback at seekTime before the file opens;
                // if it refuses, null is returned and the state stays live.
                if (StringUtils.isEmpty(currentUrl)) {
                    Logger.info("PlaySwitcherProxy","toPlayback playbaclLiveSwitch dev.getCurOprDev() = " + device.getRootDevice().deviceName);
                    if (SdkCore.getInstance().liveMgr.switchPlayType(device.getRootDevice(), 2, String.valueOf(seekTime))) {
                        SdkCore.getInstance().deviceMgr.dispatch(2162690, null);
                        player.setDefaultMode(device.getRootDevice().playMode);
                        player.openFile(fileUrl, 1);
                        player.seekTo(point.offset);
                    } else {
                        return null;
                    }
                } else if (fileUrl.equalsIgnoreCase(currentUrl)) {
                    player.seekTo(point.offset);
                } else {
                    SdkCore.getInstance().deviceMgr.dispatch(2162690, null);
                    player.openFile(fileUrl, 1);
                    player.seekTo(point.offset);
                }
                // currentUrl holds the built URL while the returned point keeps the list entry's
                // URL; the listener gets a new point carrying the built URL.
                currentUrl = fileUrl;
                if (listener != null) {
                    PlaybackPoint p = new PlaybackPoint();
                    p.url = currentUrl;
                    p.offset = point.offset;
                    listener.convert(p);
                }
                return point;
            } catch (Exception e) {
                Logger.error("PlaySwitcherProxy", e);
            }
        } else {
            if (point == null) {
                Logger.info("PlaySwitcherProxy", "get playback point failed.");
                return null;
            }
            Logger.info("PlaySwitcherProxy", "toPlayback playbaclLiveSwitch dev.getCurOprDev() = " + device.getRootDevice().deviceName);
            // Without PlayerCallback the device plays from seekTime over RTSP, so point.offset is
            // not applied to the player and the listener is not called.
            if (SdkCore.getInstance().liveMgr.switchPlayType(device.getRootDevice(), 2, String.valueOf(seekTime))) {
                player.prepare();
                try {
                    player.openFile(device.getRootDevice().getRtspUrl(), 1);
                    currentUrl = device.getRootDevice().getRtspUrl();
                    return point;
                } catch (PlayerException e) {
                    Logger.error("PlaySwitcherProxy", e);
                }
            }
        }
        return null;
    }

    /**
     * Returns the opened file, or null when url is missing, is the last entry, or opening fails.
     * url is matched against raw list entries, not built URLs, and the listener gets offset 0.
     */
    public DevFileInfo playNextSegment(String url) {
        List<DevFileInfo> infoList = SdkCore.getInstance().liveMgr.getDevVideoFiles(device.getRootDevice());

        DevFileInfo nextFile = null;
        for (int i = 0; i < infoList.size(); i++) {
            if (infoList.get(i).url.equalsIgnoreCase(url)) {
                if (i + 1 < infoList.size()) {
                    nextFile = infoList.get(i + 1);
                }
                break;
            }
        }

        if (nextFile != null) {
            try {
                String fileUrl = device.getRootDevice().buildUrl(nextFile.url);
                SdkCore.getInstance().deviceMgr.dispatch(2162690, null);
                player.openFile(fileUrl, 1, false);
                currentUrl = fileUrl;
                if (listener != null) {
                    PlaybackPoint p = new PlaybackPoint();
                    p.url = currentUrl;
                    p.offset = 0;
                    listener.convert(p);
                }
                return nextFile;
            } catch (PlayerException e) {
                Logger.error("PlaySwitcherProxy", e);
            }
        }
        return null;
    }

    /**
     * Binary search over segments sorted by start time position and end time duration. Returns null for an empty
     * list.
     */
    public PlaybackPoint findPlaybackPoint(long seekTime) {
        List<DevFileInfo> infoList = SdkCore.getInstance().liveMgr.getDevVideoFiles(device.getRootDevice());
        int i = infoList.size() - 1;
        int j = 0;
        int mid = -1;
        int firstMatch = -1;
        while (j <= i) {
            mid = (i + j) / 2;
            if (seekTime < infoList.get(mid).position) {
                i = mid - 1;
                firstMatch = mid;
            } else if (seekTime > infoList.get(mid).duration) {
                j = mid + 1;
                firstMatch = mid;
            } else {
                firstMatch = mid;
                break;
            }
        }
        // the search ran out without a segment containing seekTime
        if (j > i) {
            mid = -1;
        }
        // On a hit the loop breaks with j <= i. A miss keeps the last probed segment only if the
        // search last moved right past it, leaving firstMatch <= i. With segments [0,10] and
        // [20,30], seekTime 35 gives the second segment with a warning, while seekTime 15 or -5
        // last moves left and yields null.
        if (-1 == mid && -1 != firstMatch && firstMatch <= i) {
            Logger.warn("PlaySwitcherProxy", "PlaybackFile seekTime is out of list");
        } else {
            firstMatch = mid;
        }
        PlaybackPoint point = null;
        if (-1 != firstMatch) {
            DevFileInfo file = infoList.get(firstMatch);

            point = new PlaybackPoint();
            point.url = file.url;
            // The integer division happens before ceil, so the offset is whole periods of speed, in
            // ms. With position=100, seekTime=107 and speed=2, the offset is 3000.
            point.offset = (int) Math.ceil((seekTime - file.position) / file.speed) * 1000;

        }
        return point;
    }

    public void setListener(Converter convert) {
        this.listener = convert;
    }

    /**
     * url is the list entry's URL, or the built URL in points handed to the listener; offset is in
     * ms.
     */
    public static class PlaybackPoint {
        public String url;
        public long offset;

        @Override
        public String toString() {
            return "url:" + url + ",offset:" + offset;
        }
    }
}
