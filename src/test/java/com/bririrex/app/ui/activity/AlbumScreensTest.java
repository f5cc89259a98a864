package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.widget.VMapView;
import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The album screen: which files it lists and what it says when there are none. */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {

    static AlbumThumbActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumThumbActivity.class).putExtras(extras);
        return Robolectric.buildActivity(AlbumThumbActivity.class, intent).setup().get();
    }

    static String emptyText(AlbumThumbActivity a) {
        return ((TextView) a.findViewById(R.id.folder_layout_girdView_emptyview)).getText().toString();
    }

    @Test
    public void emptyAlbumSaysWhatIsMissing() throws Exception {
        StartedApp.start();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.album_emptyData_picture),
                emptyText(open(new Intent().putExtra("file_list_key", -10))));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.album_emptyData_video),
                emptyText(open(new Intent().putExtra("file_list_key", -20))));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.album_emptyData_warn),
                emptyText(open(new Intent().putExtra("file_list_key", -30))));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.album_emptyData_takePhoto),
                emptyText(open(new Intent().putExtra("file_list_key", 1).putExtra("is_from_camerasfragment", true))));
    }

    @Test
    public void picturesAndVideosOfTheAppFoldersAreListed() throws Exception {
        StartedApp.start();
        File dir = new File(StoreManager.imageDir);
        dir.mkdirs();
        File jpg = new File(dir, "album_test.jpg");
        try (FileOutputStream os = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        SdkCore.getInstance().mediaCacheManager.addFile(jpg, false, null);
        AlbumThumbActivity a = open(new Intent().putExtra("file_list_key", -10).putExtra("title_key", "Photos"));
        GridView grid = (GridView) a.findViewById(R.id.gridview);
        long end = System.currentTimeMillis() + 5000;
        while (grid.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(grid.getAdapter().getCount() > 0);
        assertEquals("Photos", a.getTitle().toString());

        File mp4 = MediaJobsTest.video(new File(StoreManager.videoDir), "20240101120000_2.mp4", 2);
        SdkCore.getInstance().mediaCacheManager.addFile(mp4, true, null);
        GridView videos = (GridView) open(new Intent().putExtra("file_list_key", -20)).findViewById(R.id.gridview);
        end = System.currentTimeMillis() + 5000;
        while (videos.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(videos.getAdapter().getCount() > 0);
    }

    /** The first drawn cell of the album tab's shown list whose file is (or is not) a video. */
    static View cell(View display, boolean video) {
        GridView grid = (GridView) display.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() instanceof AlbumListDisplay.GridItemHolder
                    && ((AlbumListDisplay.GridItemHolder) grid.getChildAt(i).getTag()).item.isVideo() == video) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    static String opened() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void albumTabCellsOpenPlayerAndPagerAndTheMapShowsTheLocatedPictures() throws Exception {
        Intent main = StartedApp.start();
        File mp4 = MediaJobsTest.video(new File(StoreManager.videoDir), "20240102120000_2.mp4", 2);
        SdkCore.getInstance().mediaCacheManager.addFile(mp4, true, null);
        File jpg = MediaJobsTest.image("G_20240102120001.jpg", 0xff3366cc);
        SdkCore.getInstance().mediaCacheManager.addFile(jpg, false, null);
        // two pictures of the next two days with GPS in their EXIF, as a camera writes it: where the
        // map opens (50.28 N, 30.29 E) and 120 km west (50.25 N, 28.67 E)
        String[][] places = {{"50/1,16/1,48/1", "30/1,17/1,24/1"}, {"50/1,15/1,0/1", "28/1,40/1,0/1"}};
        for (int i = 0; i < places.length; i++) {
            File photo = MediaJobsTest.image("G_2024010" + (3 + i) + "120002.jpg", 0xff33cc66);
            ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, places[i][0]);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, places[i][1]);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            exif.saveAttributes();
            SdkCore.getInstance().mediaCacheManager.addFile(photo, false, null);
        }

        MainActivity a = MediaJobsTest.albumTab(main);
        final View videos = a.findViewById(R.id.album_video_display);
        MediaJobsTest.waitFor(() -> cell(videos, true) != null, 5000);
        while (opened() != null) { } // what the start opened
        StartedApp.tap(cell(videos, true));
        assertEquals(LocalPlayerActivity.class.getName(), opened());

        ((Spinner) a.findViewById(R.id.album_mode_spinner)).setSelection(1);
        final GridView pictures = (GridView) a.findViewById(R.id.album_picture_display).findViewById(R.id.gridview);
        MediaJobsTest.waitFor(() -> cell(pictures, false) != null, 5000);
        // one picture a day, scrolled through as a user does: each day's header and picture lie
        // under the ones before (fillers, plain views ending a row, aside), each picture's cell is
        // as high as its cover, and a tap on each picture opens that very file
        Set<String> tapped = new HashSet<>();
        for (int pass = 0; pass < 8; pass++, pictures.scrollListBy(150)) {
            for (int i = 0, bottom = Integer.MIN_VALUE; i < pictures.getChildCount(); i++) {
                View c = pictures.getChildAt(i);
                if (!(c instanceof ViewGroup)) continue;
                assertTrue(c.getTop() + " under " + bottom, c.getTop() >= bottom && c.getHeight() > 0);
                bottom = c.getBottom();
                if (!(c.getTag() instanceof AlbumListDisplay.GridItemHolder) || !c.getGlobalVisibleRect(new Rect())) continue;
                assertEquals("photo cell as high as its cover", ((AlbumListDisplay.GridItemHolder) c.getTag()).coverImg.getHeight(), c.getHeight());
                StartedApp.tap(c);
                Intent pager = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
                String file = ((AlbumListDisplay.GridItemHolder) c.getTag()).item.localUrl;
                assertEquals(file, pager.getStringArrayExtra("imgs_extr")[pager.getIntExtra("img_pos", -1)]);
                tapped.add(file);
            }
        }
        assertEquals(3, tapped.size());
        // the day pinned at the top of the scrolled grid hides the pictures that pass under it
        pictures.draw(new Canvas(Bitmap.createBitmap(pictures.getWidth(), pictures.getHeight(), Bitmap.Config.ARGB_8888)));
        View pinned = ReflectionHelpers.getField(pictures, "stickyHeader");
        assertTrue("pinned day header opaque", pinned.getBackground() != null && pinned.getBackground().getOpacity() == PixelFormat.OPAQUE);

        // the map shows a marker for each located picture
        View mapButton = a.findViewById(R.id.album_map_btn);
        assertTrue(mapButton.isShown());
        StartedApp.tap(mapButton);
        final Object map = ReflectionHelpers.getField(((VMapView) a.findViewById(R.id.map_view)).getAdapter(), "googleMap");
        MediaJobsTest.waitFor(() -> ((List<?>) ReflectionHelpers.callInstanceMethod(map, "getItems")).size() >= 2, 5000);
        assertEquals(2, ((List<?>) ReflectionHelpers.callInstanceMethod(map, "getItems")).size());
    }

    /** Videos of two days list the later day first, also where its date title reads lower (12/1 against 9/1). */
    @Test
    public void videosOfTwoDaysListTheLaterDayFirst() throws Exception {
        StartedApp.start();
        File dir = new File(StoreManager.videoDir);
        File september = MediaJobsTest.video(dir, "20230901120000_2.mp4", 2);
        File december = MediaJobsTest.video(dir, "20231201120000_2.mp4", 2);
        SdkCore.getInstance().mediaCacheManager.addFile(september, true, null);
        SdkCore.getInstance().mediaCacheManager.addFile(december, true, null);
        AlbumThumbActivity a = open(new Intent().putExtra("file_list_key", -20));
        AlbumListDisplay display = ReflectionHelpers.getField(a, "listDisplay");
        int[] at = {-1, -1};
        MediaJobsTest.waitFor(() -> {
            List<FileItem> shown = ReflectionHelpers.getField(display, "fileList");
            at[0] = at[1] = -1;
            for (int i = 0; i < shown.size(); i++) {
                if (september.getAbsolutePath().equals(shown.get(i).localUrl)) at[0] = i;
                if (december.getAbsolutePath().equals(shown.get(i).localUrl)) at[1] = i;
            }
            return at[0] >= 0 && at[1] >= 0;
        }, 5000);
        assertTrue("both listed: " + at[0] + ", " + at[1], at[0] >= 0 && at[1] >= 0);
        assertTrue("December (" + at[1] + ") before September (" + at[0] + ")", at[1] < at[0]);
    }
}
