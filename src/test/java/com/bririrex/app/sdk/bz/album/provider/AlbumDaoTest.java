package com.bririrex.app.sdk.bz.album.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.VYProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The album DAOs against the app's own provider and database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlbumDaoTest {
    private VImageDao images;
    private VVideoDao videos;
    private AlbumDao albums;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(VYProvider.class, ProviderContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        images = new VImageDao(context);
        videos = new VVideoDao(context);
        albums = new AlbumDao(context);
    }

    private static ImageFile image(String path, int album, boolean downloaded, boolean deleted, long time) {
        ImageFile f = new ImageFile();
        f.localUrl = path;
        f.albumsId = album;
        f.isHidden = downloaded;
        f.isDeleted = deleted;
        f.createTime = time;
        return f;
    }

    @Test
    public void imageRowKeepsItsFieldsAndPathLookupFindsIt() {
        ImageFile f = image("/sdcard/x/G_20150212112030.JPG", 7, false, false, 1000L);
        f.type = 1;
        f.des = "note";
        f.attachVideoUrl = "/sdcard/x/V.MP4";
        images.insertImage(f);

        ImageFile back = images.findByFilePath(f.localUrl);
        assertNotNull(back);
        assertEquals(7, back.albumsId);
        assertEquals(1, back.type);
        assertEquals(1000L, back.createTime);
        assertEquals("note", back.des);
        assertEquals("/sdcard/x/V.MP4", back.attachVideoUrl);
        assertFalse(back.isHidden);
        assertNull(images.findByFilePath("/sdcard/x/other.JPG"));
    }

    @Test
    public void remoteCountTakesOnlyUndownloadedLiveRowsOfTheAlbum() {
        images.insertImage(image("/a/1.JPG", 3, false, false, 1));
        images.insertImage(image("/a/2.JPG", 3, true, false, 0));   // downloaded
        images.insertImage(image("/a/3.JPG", 3, false, true, 3));   // deleted
        images.insertImage(image("/a/4.JPG", 4, false, false, 4));  // other album
        assertEquals(1, images.countUndownloadedByAlbum(3));
        assertEquals(2, images.countByAlbum(3));
        // the newest live row of the album is the album's cover
        assertEquals("/a/1.JPG", images.getLatestByAlbum(3).localUrl);
    }

    @Test
    public void mapQueryLeavesOutPlaceholderCoordinatesAndMissingFiles() throws Exception {
        ImageFile placed = image(tmp.newFile("p.JPG").getPath(), 1, false, false, 1);
        placed.latitude = "2232.1234";
        placed.longitude = "11356.1234";
        images.insertImage(placed);
        images.insertImage(image(tmp.newFile("none.JPG").getPath(), 1, false, false, 2));
        ImageFile gone = image("/a/gone.JPG", 1, false, false, 3);
        gone.latitude = placed.latitude;
        gone.longitude = placed.longitude;
        images.insertImage(gone);
        List<ImageFile> withGps = images.queryWithCoordinates(true, 0);
        assertEquals(1, withGps.size());
        assertEquals(placed.localUrl, withGps.get(0).localUrl);
    }

    @Test
    public void videoInsertReturnsIdAndUpdatesAndDeletesByIt() {
        VideoFile v = new VideoFile();
        v.localUrl = "/a/v.MP4";
        v.albumsId = 5;
        v.duration = 60000;
        videos.insertVideo(v);
        assertTrue(v.fileId > 0);
        assertEquals(1, videos.countPendingByAlbum(5));

        v.duration = 90000;
        assertEquals(1, videos.updateById(v));
        assertEquals(90000, videos.findByPath("/a/v.MP4").duration);
        v.isHidden = true; // download finished
        videos.updateById(v);
        assertEquals(0, videos.countPendingByAlbum(5));
        assertTrue(videos.existsByPath("/a/v.MP4"));

        assertEquals(1, videos.deleteByPath("/a/v.MP4"));
        assertNull(videos.findByPath("/a/v.MP4"));
    }

    @Test
    public void albumsAreStoredWithTheirDeviceName() {
        AlbumRegistry a = new AlbumRegistry();
        a.name = "cam";
        a.devName = "AA:BB:CC:DD:EE:FF";
        albums.insertAlbum(a);
        assertTrue(a.id > 0);
        assertEquals(1, albums.queryByDeviceName("AA:BB:CC:DD:EE:FF").size());
        assertEquals("cam", albums.findById(a.id).name);
    }

    @Test
    public void protectingAFileMarksItsRowInItsOwnTable() {
        MediaCacheManager cache = new MediaCacheManager(RuntimeEnvironment.getApplication());
        cache.videoDao = videos;
        cache.imageDao = images;
        VideoFile v = new VideoFile();
        v.localUrl = "/a/p.MP4";
        v.isHidden = true;
        videos.insertVideo(v);
        images.insertImage(image("/a/p.JPG", 1, true, false, 1));
        cache.setVideoProtected("/a/p.MP4", true);
        cache.setImageProtected("/a/p.JPG", true);
        assertTrue(videos.findByPath("/a/p.MP4").isFave);
        assertTrue(images.findByFilePath("/a/p.JPG").isFave);
    }
}
