package com.bririrex.app.sdk.bz.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;

import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.DownloadProgress;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.task.Task;
import com.bririrex.app.sdk.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Rules the download and media cache jobs rest on: album lookup by folder, listener filters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadRulesTest {

    private static AlbumRegistry album(int id, String devName) {
        AlbumRegistry a = new AlbumRegistry();
        a.id = id;
        a.devName = devName;
        AlbumRegistry.register(a);
        return a;
    }

    @Test
    public void fileFolderPicksTheAlbumAndUnknownFoldersFallBackToOther() {
        album(90, "other");
        album(91, "camA");
        album(92, StringUtils.formatMacAddress("aabbccddeeff") + "_ddp_rear");
        assertEquals(91, AlbumRegistry.getIdByPath("/sdcard/gazer/dev.camA/G_1.JPG"));
        assertEquals(92, AlbumRegistry.getIdByPath("/sdcard/gazer/aabbccddeeff_ddp_rear/G_1.JPG"));
        assertEquals(90, AlbumRegistry.getIdByPath("/sdcard/gazer/unknown/G_1.JPG"));
        assertEquals(90, AlbumRegistry.getIdByPath("G_1.JPG"));
    }

    private static class Recorder extends Task {
        final List<String> calls = new ArrayList<String>();

        Recorder(Device target, int id) {
            super(target, id);
        }

        public void onAdded(DownloadProgress p) { calls.add("added"); }
        public void onRemoved(DownloadProgress p) { calls.add("removed"); }
        public void onUpdated(DownloadProgress p) { calls.add("updated"); }
        public void onFinished(DownloadProgress p) { calls.add("finished"); }
        public void onFailed(DownloadProgress p) { calls.add("failed"); }
    }

    @Test
    public void progressReachesOnlyListenersOfItsDeviceAndState() {
        DownloadManager manager = new DownloadManager();
        Device cam = new Device();
        Device other = new Device();
        Recorder all = new Recorder(null, -1);
        Recorder camOnly = new Recorder(cam, -1);
        Recorder otherOnly = new Recorder(other, -1);
        Recorder state2 = new Recorder(null, 2);
        for (Recorder r : new Recorder[]{all, camOnly, otherOnly, state2}) {
            manager.addListener(r);
        }
        manager.addListener(all); // a second add does not double the calls

        DownloadProgress p = new DownloadProgress("/a/v.MP4", "v.MP4");
        p.info = cam;
        p.state = 1;
        manager.dispatcher.onUpdated(p);
        p.state = 2;
        manager.dispatcher.onFinished(p);

        assertEquals("[updated, finished]", all.calls.toString());
        assertEquals("[updated, finished]", camOnly.calls.toString());
        assertEquals("[]", otherOnly.calls.toString());
        assertEquals("[finished]", state2.calls.toString());

        manager.removeListener(all);
        manager.dispatcher.onFailed(p);
        assertEquals(2, all.calls.size());
    }

    @Test
    public void progressAtTheStartOfADownloadShowsNearZero() {
        DownloadProgress p = new DownloadProgress("/a/v.MP4", "v.MP4");
        p.totalBytes = 10 * 1024 * 1024;
        p.doneBytes = 512;
        assertEquals("0.00MB/10.00MB", p.getProgressText());
    }

    /** A sync with the card's list keeps the record of a picture already fetched, whose copy the card no longer has. */
    @Test
    @Config(application = VApplication.class)
    public void syncKeepsTheRecordsOfFetchedPictures() {
        SdkCore core = SdkCore.getInstance();
        core.context = VApplication.getAppContext();
        core.initServices();
        core.handler = VApplication.getInstance().mainHandler;
        core.initAll();
        Device cam = new Device();
        cam.bssid = "aa:bb:cc:dd:ee:ff";
        DeviceDownloadMgr mgr = new DeviceDownloadMgr(core.mediaCacheManager, cam, 93, null);
        ImageFile fetched = new ImageFile();
        fetched.localUrl = "/sdcard/gazer/camA/N_20240101120000.JPG";
        fetched.albumsId = 93;
        fetched.type = 1;
        fetched.isHidden = true; // downloaded
        core.mediaCacheManager.imageDao.insertImage(fetched);
        assertNotNull(core.mediaCacheManager.imageDao.findByFilePath(fetched.localUrl));
        mgr.syncFiles(new ArrayList<FileItem>());
        assertNotNull("the fetched picture's record after the sync", core.mediaCacheManager.imageDao.findByFilePath(fetched.localUrl));
    }
}
