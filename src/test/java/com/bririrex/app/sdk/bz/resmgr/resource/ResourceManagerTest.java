package com.bririrex.app.sdk.bz.resmgr.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.bz.resmgr.model.ResourceModel;
import com.bririrex.app.sdk.bz.usermgr.LocalApiServer;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.Md5Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Festival resources: a package from the server is downloaded, checked and unpacked, taken into use
 * at the next start, and dropped once its package has been removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceManagerTest {

    @Test
    public void aDownloadedPackageIsUsedFromTheNextStartUntilItIsRemoved() throws Exception {
        StoreManager.resourceDir = Files.createTempDirectory("res").toFile().getPath() + "/";
        LocalApiServer server = LocalApiServer.start();
        byte[] tar = tar("spring/tab_me_normal.png", "png", "spring/navBar_background.png", "png");
        server.answerBytes("/res/spring.tar", tar);
        File tmp = File.createTempFile("spring", ".tar");
        Files.write(tmp.toPath(), tar);

        ResourceModel model = new ResourceModel();
        model.url = server.url("/res/spring.tar");
        model.md5 = Md5Utils.md5OfFile(tmp);
        model.uploadTime = 100;
        model.color = "#ff0000";
        ResourceManager mgr = new ResourceManager(RuntimeEnvironment.getApplication());
        assertFalse(mgr.isTarExists(model.url));
        assertTrue(mgr.shouldUpdateTar(model.uploadTime));

        mgr.downloadResource(model, false);
        for (int i = 0; i < 100 && !new File(StoreManager.resourceDir + "beltetix_resource").isDirectory(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertTrue(mgr.isTarExists(model.url));
        assertFalse(mgr.shouldUpdateTar(model.uploadTime));
        assertFalse(mgr.isOldResourceExists());

        mgr.promoteNewResource();
        assertTrue(mgr.enabled);
        assertEquals("spring", mgr.getOldResDir());
        assertTrue(new File(StoreManager.resourceDir + "old_resource/spring/tab_me_normal.png").isFile());
        assertFalse(mgr.festivalEnabled); // not every icon is in the package
        assertEquals(0xffff0000, mgr.parseColor(mgr.updateColor));

        new File(StoreManager.resourceDir + "spring.tar").delete();
        mgr.promoteNewResource();
        assertFalse(mgr.enabled);
        assertFalse(mgr.isOldResourceExists());
    }

    @Test
    public void aPackageWithAWrongMd5IsDropped() throws Exception {
        StoreManager.resourceDir = Files.createTempDirectory("res").toFile().getPath() + "/";
        LocalApiServer server = LocalApiServer.start();
        server.answerBytes("/res/bad.tar", tar("bad/a.png", "x"));
        ResourceModel model = new ResourceModel();
        model.url = server.url("/res/bad.tar");
        model.md5 = "00000000000000000000000000000000";
        ResourceManager mgr = new ResourceManager(RuntimeEnvironment.getApplication());

        mgr.downloadResource(model, false);
        Thread.sleep(1000);
        assertFalse(mgr.isTarExists(model.url));
        assertFalse(new File(StoreManager.resourceDir + "beltetix_resource").exists());
    }

    /** A plain ustar archive of (name, text) pairs. */
    private static byte[] tar(String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < entries.length; i += 2) {
            byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
            byte[] h = new byte[512];
            byte[] name = entries[i].getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, h, 0, name.length);
            byte[] size = String.format("%011o", data.length).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(size, 0, h, 124, size.length);
            h[156] = '0';
            System.arraycopy("ustar".getBytes(StandardCharsets.US_ASCII), 0, h, 257, 5);
            out.write(h);
            out.write(data);
            out.write(new byte[(512 - data.length % 512) % 512]);
        }
        out.write(new byte[1024]);
        return out.toByteArray();
    }
}
