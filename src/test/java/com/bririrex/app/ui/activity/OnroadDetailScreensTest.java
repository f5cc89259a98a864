package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OnroadDetailScreensTest {

    private static Resfrag frag(String title) {
        Resfrag f = new Resfrag();
        f.id = 7;
        f.title = title;
        f.favCount = 3;
        return f;
    }

    /** The list screens' extras open the detail; finishing returns the frag under extra_resfrag. */
    @Test
    public void videoDetailShowsFragAndReturnsIt() throws Exception {
        StartedApp.start();
        Intent in = new Intent().putExtra("extra_resfrag", (Parcelable) frag("road"))
                .putExtra("extra_image_cache_width", 320).putExtra("extra_image_cache_height", 180);
        ActivityController<OnroadDetailActivityVideo> c = Robolectric.buildActivity(OnroadDetailActivityVideo.class, in).setup();
        OnroadDetailActivityVideo a = c.get();
        assertEquals("road", ((TextView) a.findViewById(R.id.onroad_detail_title)).getText().toString());
        assertEquals("3", ((TextView) a.findViewById(R.id.onroad_detail_fav)).getText().toString());
        a.finish();
        Intent result = org.robolectric.Shadows.shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(a).getResultCode());
        assertEquals("road", ((Resfrag) result.getParcelableExtra("extra_resfrag")).title);
    }

    /** Show mode 3 (preview from the share editor) hides the like button; travel lists its children. */
    @Test
    public void travelPreviewListsChildrenWithoutLike() throws Exception {
        StartedApp.start();
        Resfrag story = frag("trip");
        story.des = "day";
        story.childStorys = new ArrayList<>();
        story.childStorys.add(frag("leg one"));
        Intent in = new Intent().putExtra("extra_resfrag", (Parcelable) story).putExtra("extra_show_mode", 3);
        OnroadTravelDetailActivity a = Robolectric.buildActivity(OnroadTravelDetailActivity.class, in).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.onroad_detail_fav).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.onroad_detail_des)).getText().toString().contains("leg one"));
    }
}
