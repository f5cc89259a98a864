package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.network.StoreManager;
import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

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
}
