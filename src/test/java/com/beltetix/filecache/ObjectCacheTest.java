package com.beltetix.filecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The screens' object cache: lists kept up to a limit, objects by key, removal on user change. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObjectCacheTest {

    @Test
    public void listsKeepTheFirstItemsUpToTheLimitAndRemoveClearsAKey() throws Exception {
        File dir = Files.createTempDirectory("objcache").toFile();
        ObjectCache cache = new ObjectCache(dir.getPath());

        cache.saveList("cache_obj_mine_share_activity", Arrays.asList("a", "b", "c", "d"), 2);
        assertEquals(Arrays.asList("a", "b"), cache.loadList("cache_obj_mine_share_activity", String.class));

        cache.put("obj_watermark_list", new ArrayList<>(Arrays.asList(1, 2, 3)));
        List<Integer> all = cache.getList("obj_watermark_list", Integer.class);
        assertEquals(3, all.size());

        cache.putObject("cache_obj_track_rank_activity", 42L);
        assertEquals(Long.valueOf(42L), cache.getObject("cache_obj_track_rank_activity", Long.class));

        cache.remove("cache_obj_track_rank_activity");
        cache.remove("cache_obj_mine_share_activity");
        assertNull(cache.getObject("cache_obj_track_rank_activity", Long.class));
        assertTrue(cache.loadList("cache_obj_mine_share_activity", String.class).isEmpty());
    }
}
