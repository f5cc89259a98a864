package com.bririrex.app.ui.activity;

import static com.bririrex.app.ui.activity.ServiceJobs.idleUntil;
import static com.bririrex.app.ui.activity.ServiceJobs.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.usermgr.model.account.Attention;
import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.ui.fragment.ShareFragment;
import com.bririrex.app.ui.fragment.UserPointTopFragment;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** The profile, follow and share jobs of a logged-in user, from their screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the avatar's pixels (one mode for the class: one sandbox, one backend stand-in)
public class ProfileShareJobsTest {
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The home screen's tab strip: its center item offers what to share; pictures opens the gallery's picker. */
    private static SharingImageSelectActivity picturePicker(Intent main) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.main_tabs)).getChildAt(0);
        idleUntil(() -> tabs.getChildCount() > 0);
        StartedApp.tap(tabs.getChildAt(tabs.getChildCount() / 2));
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        GridView types = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_gridview);
        idleUntil(() -> types.getChildCount() > 0);
        for (int i = 0; i < types.getChildCount(); i++) {
            if (home.getString(R.string.share_picture_title).equals(text(types.getChildAt(i), R.id.txt_type_item))) {
                StartedApp.tap(types.getChildAt(i));
            }
        }
        return Robolectric.buildActivity(SharingImageSelectActivity.class, opened(SharingImageSelectActivity.class)).setup().get();
    }

    /** The phone's storage mounted, its gallery answering, and the camera app's folder that the gallery lists. */
    private static File cameraFolder() {
        PhoneHost.mountStorage();
        PhoneHost.hasGallery();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dcim.mkdirs();
        return dcim;
    }

    /** Colours alike but for JPEG's losses. */
    private static boolean near(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 40) return false;
        return true;
    }

    /** A finger drags v from y to y1 at x 160, in four moves. */
    private static void drag(View v, int y, int y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, y, 0));
        for (int i = 1; i <= 4; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 160, y + (y1 - y) * i / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 160, y1, 0));
    }

    private static ListView list(View holder, int id) {
        return (ListView) ((PullToRefreshBase<?>) holder.findViewById(id)).getRefreshableView();
    }

    /** What a home page's Works tab lists, once it lists something. */
    private static List<String> works(Activity page) throws Exception {
        GridView works = (GridView) ((PullToRefreshBase<?>) page.findViewById(R.id.id_stickynavlayout_innerscrollview)).getRefreshableView();
        idleUntil(() -> works.getAdapter().getCount() > 0);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < works.getAdapter().getCount(); i++) listed.add(text(works.getAdapter().getView(i, null, works), R.id.frag_desc));
        return listed;
    }

    @Test
    public void theProfileOpensFromTheMineTabAndItsSignatureIsSaved() throws Exception {
        ServiceJobs.startLoggedIn("profile@mail.com");
        MainActivity mine = ServiceJobs.mineTab().get(); // a new user has written no signature
        assertEquals(mine.getString(R.string.signing_messages), text(mine, R.id.tv_person_signature));
        ServiceJobs.tapMineRow(R.id.personal_table_row);
        PersonalHomePageActivity home = Robolectric.buildActivity(PersonalHomePageActivity.class,
                opened(PersonalHomePageActivity.class)).setup().get();
        assertEquals("profile@mail.com", text(home, R.id.person_nickname));
        View sticky = home.findViewById(R.id.stickNavLayout);
        drag(sticky, 460, 20); // a finger drags the page up: the bar fills in
        StartedApp.readable((TextView) home.findViewById(R.id.custom_actionbar).findViewById(R.id.title));
        // the Works / Favourites strip stays whole below the filled bar, and its tabs switch the page
        View bar = home.findViewById(R.id.custom_actionbar), strip = (View) home.findViewById(R.id.ll_drive_score).getParent();
        int[] barAt = new int[2], stripAt = new int[2];
        bar.getLocationOnScreen(barAt);
        strip.getLocationOnScreen(stripAt);
        Rect seen = new Rect();
        assertTrue("the strip at y " + stripAt[1] + ".." + (stripAt[1] + strip.getHeight()) + " is under the bar at y " + barAt[1] + ".." + (barAt[1] + bar.getHeight()),
                stripAt[1] >= barAt[1] + bar.getHeight() && strip.getGlobalVisibleRect(seen) && seen.height() == strip.getHeight());
        ViewPager pager = (ViewPager) home.findViewById(R.id.id_stickynavlayout_viewpager);
        int shown = pager.getCurrentItem();
        StartedApp.tap(home.findViewById(R.id.tv_collections_num)); // Favourites, the tab after Works
        int favourites = pager.getCurrentItem();
        assertTrue(favourites != shown);
        StartedApp.tap(home.findViewById(R.id.tv_shares_num)); // Works
        assertEquals(favourites - 1, pager.getCurrentItem());
        // dragged down, the header comes back at the top
        drag(sticky, 120, 460);
        int[] headerAt = new int[2], stickyAt = new int[2];
        home.findViewById(R.id.personal_data_layout).getLocationOnScreen(headerAt);
        sticky.getLocationOnScreen(stickyAt);
        assertEquals(stickyAt[1], headerAt[1]);
        StartedApp.tap(home.findViewById(R.id.custom_actionbar).findViewById(R.id.icon_function));
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, opened(UserInfoActivity.class)).setup().get();
        assertEquals("profile@mail.com", text(info, R.id.user_login_tv));

        StartedApp.tap(info.findViewById(R.id.setting_signature_layout));
        idleUntil(() -> info.findViewById(R.id.signature_edit) != null);
        ((EditText) info.findViewById(R.id.signature_edit)).setText("Night drives on the ring road");
        Fragment page = info.getSupportFragmentManager().getFragments().get(0);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_btn));
        idleUntil(() -> info.findViewById(R.id.main_area_layout).getVisibility() == View.VISIBLE);
        assertEquals("Night drives on the ring road", text(info, R.id.user_signature_tv));
        User stored = new User();
        stored.id = SdkCore.getInstance().userMgr.getCurrentUser().id;
        Executors.newSingleThreadExecutor().submit(() -> SdkCore.getInstance().userMgr.fetchUserInfo(stored)).get();
        assertEquals("Night drives on the ring road", stored.des);
        assertEquals("Night drives on the ring road", text(ServiceJobs.mineTab().get(), R.id.tv_person_signature));
    }

    @Test
    public void anAvatarPickedFromTheGalleryIsUploadedAndShownOnTheEditPage() throws Exception {
        // the gallery holds a red photo and a blue one
        File dcim = cameraFolder();
        int[] colours = {0xffff0000, 0xff0000ff};
        for (int i = 0; i < 2; i++) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics paint = image.getGraphics();
            paint.setColor(new java.awt.Color(colours[i]));
            paint.fillRect(0, 0, 64, 48);
            ImageIO.write(image, "jpg", new File(dcim, "IMG_" + i + ".jpg"));
        }
        ServiceJobs.startLoggedIn("avatar@mail.com");
        ServiceJobs.tapMineRow(R.id.personal_table_row);
        PersonalHomePageActivity home = Robolectric.buildActivity(PersonalHomePageActivity.class,
                opened(PersonalHomePageActivity.class)).setup().get();
        StartedApp.tap(home.findViewById(R.id.custom_actionbar).findViewById(R.id.icon_function));
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, opened(UserInfoActivity.class)).setup().get();
        ImageView shown = (ImageView) info.findViewById(R.id.avator_iv);
        for (int i = 0; i < 2; i++) {
            StartedApp.tap(info.findViewById(R.id.layout_head));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // from the gallery
            Intent pick = shadowOf(info).getNextStartedActivity();
            shadowOf(info).receiveResult(pick, Activity.RESULT_OK, PhoneHost.picked(new File(dcim, "IMG_" + i + ".jpg").getPath()));
            Intent crop = shadowOf(info).getNextStartedActivity();
            PhoneHost.crop(crop);
            shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
            Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            assertTrue("the edit page shows the photo picked", !bitmap.isRecycled() && near(colours[i], bitmap.getPixel(100, 100)));
            User stored = new User();
            stored.id = SdkCore.getInstance().userMgr.getCurrentUser().id;
            int colour = colours[i];
            Callable<Boolean> uploaded = () -> {
                Executors.newSingleThreadExecutor().submit(() -> SdkCore.getInstance().userMgr.fetchUserInfo(stored)).get();
                return !stored.coverPath.isEmpty() && near(colour, ImageIO.read(new URL(ImageUrlUtils.getDefaultImgUrl(stored.coverPath))).getRGB(100, 100));
            };
            idleUntil(uploaded);
            assertTrue("the stand-in holds the photo picked", uploaded.call());
        }
    }

    @Test
    public void aUserIsFollowedFromTheirPageOpenedFromTheRanking() throws Exception {
        ServiceJobs.startLoggedIn("star@mail.com");
        User star = SdkCore.getInstance().userMgr.getCurrentUser();
        RoadJobsTest.share("The star's pass");
        PointsJobsTest.logIn("fan@mail.com");
        RoadJobsTest.share("The fan's pass");

        UserPointActivity points = Robolectric.buildActivity(UserPointActivity.class).setup().get();
        StartedApp.tap(points.findViewById(R.id.point_tab_top));
        ViewPager pager = (ViewPager) points.findViewById(R.id.point_pager);
        // the pager scrolls to the ranking in the frames that it draws, which the host doesn't draw
        idleUntil(() -> { pager.computeScroll(); return pager.getScrollX() == pager.getWidth(); });
        ListView ranking = list(points.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserPointTopFragment).findFirst().get().getView(), R.id.user_point_top_pull_refresh_list);
        int[] at = {-1};
        idleUntil(() -> {
            at[0] = -1;
            for (int i = 0; i < ranking.getAdapter().getCount(); i++) {
                if (((Points) ranking.getAdapter().getItem(i)).user.id == star.id) at[0] = i;
            }
            return at[0] >= 0 && ServiceJobs.asyncTasksEnded(); // and no load of the ranking runs to reorder its rows
        });
        assertTrue("the ranking lists the star (last toast: " + ServiceJobs.toast() + ")", at[0] >= 0);
        ranking.setSelection(at[0]); // scrolled to, as a user does
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StartedApp.tap(ranking.getChildAt(at[0] - ranking.getFirstVisiblePosition()).findViewById(R.id.root));
        PersonalHomePageActivity page = Robolectric.buildActivity(PersonalHomePageActivity.class,
                opened(PersonalHomePageActivity.class)).setup().get();
        TextView status = (TextView) page.findViewById(R.id.attention_status_tv);
        assertEquals(page.getString(R.string.onroad_add_follow), status.getText().toString());
        StartedApp.readable(status); // on the white of its box
        assertEquals(List.of("The star's pass"), works(page));
        // the page's own load of the follow state (LoadUserInfoTask) ends first: a tap while it runs is
        // overwritten by the state it read before the follow (a full run once saw "Follow" come back)
        idleUntil(ServiceJobs::asyncTasksEnded);
        StartedApp.tap(page.findViewById(R.id.attention_status_ly));
        idleUntil(() -> page.getString(R.string.onroad_follows_already).equals(status.getText().toString()));
        assertEquals(page.getString(R.string.onroad_follows_already), status.getText().toString());
        // following the star, the fan's own Works lists the fan's share alone
        ServiceJobs.tapMineRow(R.id.personal_table_row);
        assertEquals(List.of("The fan's pass"), works(Robolectric.buildActivity(PersonalHomePageActivity.class,
                opened(PersonalHomePageActivity.class)).setup().get()));

        // the Mine tab counts the follow and lists it
        TextView following = (TextView) ServiceJobs.mineTab().get().findViewById(R.id.tv_follows_num);
        idleUntil(() -> "Following 1".equals(following.getText().toString()));
        assertEquals("Following 1", following.getText().toString());
        StartedApp.tap(following);
        UserFollowActivity follows = Robolectric.buildActivity(UserFollowActivity.class, opened(UserFollowActivity.class)).setup().get();
        ListView listed = list(follows.getWindow().getDecorView(), R.id.fans_User_listView);
        idleUntil(() -> listed.getAdapter().getCount() > 0);
        assertEquals(star.id, ((Attention) listed.getAdapter().getItem(0)).id);
        // its row offers to unfollow; a tap, confirmed, unfollows
        idleUntil(() -> listed.findViewById(R.id.follow_tv) != null);
        assertEquals(follows.getString(R.string.onroad_follows_already), text(listed, R.id.follow_tv));
        StartedApp.tap(listed.findViewById(R.id.follow_layout));
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).getWidth() > 0);
        StartedApp.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        idleUntil(() -> follows.getString(R.string.onroad_add_follow).equals(text(listed, R.id.follow_tv)));
        assertEquals(follows.getString(R.string.onroad_add_follow), text(listed, R.id.follow_tv));
        StartedApp.readable((TextView) listed.findViewById(R.id.follow_tv));
        User me = SdkCore.getInstance().userMgr.getCurrentUser();
        assertEquals(0, Executors.newSingleThreadExecutor().submit(() -> SdkCore.getInstance().userMgr.fetchAttentionCounts(me)).get()[1]);
    }

    @Test
    public void twoPhotosArePickedFromTheGallerySharedAndFoundOnTheHomePagesWorksTab() throws Exception {
        // the phone's gallery holds two photos that its camera took
        File dcim = cameraFolder();
        Set<String> photos = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            File f = new File(dcim, "IMG_2024010" + (i + 1) + ".jpg");
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().fillRect(0, 0, 32 * (i + 1), 48);
            ImageIO.write(image, "jpg", f);
            photos.add(f.getAbsolutePath());
        }
        SharingImageSelectActivity picker = picturePicker(ServiceJobs.startLoggedIn("sharer@mail.com"));
        GridView gallery = (GridView) picker.findViewById(R.id.file_layout_girdView);
        idleUntil(() -> gallery.getChildCount() > 2); // the camera tile, then the photos
        for (int i = 1; i < gallery.getChildCount(); i++) {
            SharingImageSelectActivity.GridItemHolder tile = (SharingImageSelectActivity.GridItemHolder) gallery.getChildAt(i).getTag();
            if (photos.contains(tile.path)) StartedApp.tap(tile.selectTagView);
        }
        StartedApp.tap(picker.getSupportActionBar().getCustomView().findViewById(R.id.select_complete_text_ly));

        ShareEditActivity edit = Robolectric.buildActivity(ShareEditActivity.class, opened(ShareEditActivity.class)).setup().get();
        View bar = edit.getSupportActionBar().getCustomView(); // Back and Preview on the theme colour
        StartedApp.readable((TextView) bar.findViewById(R.id.share_video_back_tv));
        StartedApp.readable((TextView) bar.findViewById(R.id.share_video_save_text));
        // a photo opened from the grid takes a caption, whose confirm reads once there is text
        GridView grid = (GridView) edit.findViewById(R.id.image_girdView);
        assertTrue(StartedApp.inWindow(grid.getChildAt(0)));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ImagePagerSelectActivity photo = Robolectric.buildActivity(ImagePagerSelectActivity.class, opened(ImagePagerSelectActivity.class)).setup().get();
        StartedApp.tap(photo.findViewById(R.id.file_edit_btn_lay));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.info_text)).setText("At the top");
        StartedApp.readable((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        ((EditText) edit.findViewById(R.id.story_desc_edit)).setText("Two views of the pass");
        Thread.sleep(1000); // the uploader takes no tap within a second of the screen's start
        ServiceJobs.scrollTo(edit.findViewById(R.id.share_video_publish_bt)); // down to the publish button
        StartedApp.tap(edit.findViewById(R.id.share_video_publish_bt));
        idleUntil(edit::isFinishing);
        assertTrue(edit.isFinishing());

        // Mine tab -> the home page -> its Works tab lists the share with its two photos
        ServiceJobs.tapMineRow(R.id.personal_table_row);
        PersonalHomePageActivity page = Robolectric.buildActivity(PersonalHomePageActivity.class,
                opened(PersonalHomePageActivity.class)).setup().get();
        StartedApp.tap(page.findViewById(R.id.tv_shares_num));
        GridView works = (GridView) ((PullToRefreshBase<?>) page.findViewById(R.id.id_stickynavlayout_innerscrollview)).getRefreshableView();
        idleUntil(() -> works.getAdapter().getCount() > 0);
        // no "nothing shared" above the work, and one title bar, the page's own
        assertFalse(page.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ShareFragment).findFirst().get()
                .getView().findViewById(R.id.tv_empty).isShown());
        assertNull(page.getSupportActionBar());
        assertEquals(page.getString(R.string.mine_homepage), text(page.findViewById(R.id.custom_actionbar), R.id.title));
        View work = works.getAdapter().getView(0, null, works);
        assertEquals("Two views of the pass", text(work, R.id.frag_desc));
        assertEquals("2", text(work, R.id.pic_num));
        works.performItemClick(work, 0, 0);
        Resfrag posted = opened(OnroadDetailActivityVideo.class).getParcelableExtra("extra_resfrag");
        for (int i = 0; i < 2; i++) {
            // each photo as the stand-in's store serves it back under the path the share names
            BufferedImage served = ImageIO.read(new URL(posted.resobjs.get(i).remotePath));
            assertEquals(64, served.getWidth());
            assertEquals(48, served.getHeight());
        }
    }

    @Test
    public void aShareWhosePhotoWasTakenOutAgainIsPublishedWithItsTextAlone() throws Exception {
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(cameraFolder(), "IMG_20240101.jpg"));
        SharingImageSelectActivity picker = picturePicker(ServiceJobs.startLoggedIn("texter@mail.com"));
        GridView gallery = (GridView) picker.findViewById(R.id.file_layout_girdView);
        idleUntil(() -> gallery.getChildCount() > 1);
        StartedApp.tap(((SharingImageSelectActivity.GridItemHolder) gallery.getChildAt(1).getTag()).selectTagView);
        StartedApp.tap(picker.getSupportActionBar().getCustomView().findViewById(R.id.select_complete_text_ly));

        // the photo opened from the editor's grid, unticked there and Done: only the cell that adds photos is left
        ShareEditActivity edit = Robolectric.buildActivity(ShareEditActivity.class, opened(ShareEditActivity.class)).setup().get();
        GridView grid = (GridView) edit.findViewById(R.id.image_girdView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent pager = opened(ImagePagerSelectActivity.class);
        ImagePagerSelectActivity photo = Robolectric.buildActivity(ImagePagerSelectActivity.class, pager).setup().get();
        StartedApp.tap(photo.findViewById(R.id.select_tag_ly));
        StartedApp.tap(photo.getSupportActionBar().getCustomView().findViewById(R.id.select_complete_text));
        shadowOf(edit).receiveResult(pager, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        idleUntil(() -> grid.getAdapter().getItem(0) == null);
        assertNull(grid.getAdapter().getItem(0));
        ((EditText) edit.findViewById(R.id.story_desc_edit)).setText("Words only");
        Thread.sleep(1000); // the uploader takes no tap within a second of the screen's start
        ServiceJobs.scrollTo(edit.findViewById(R.id.share_video_publish_bt));
        StartedApp.tap(edit.findViewById(R.id.share_video_publish_bt));
        idleUntil(edit::isFinishing);
        assertTrue("the share was never sent; its progress stayed up", edit.isFinishing());
    }

    @Test
    public void aPhotosCaptionIsCountedWhenItsEditorOpensAgain() throws Exception {
        ServiceJobs.startLoggedIn("captioner@mail.com");
        ShareEditActivity edit = Robolectric.buildActivity(ShareEditActivity.class, ScreensOpenTest.screen(ShareEditActivity.class)
                .putExtra("select_result_list", new String[] {MediaScreensTest.image()})).setup().get();
        GridView grid = (GridView) edit.findViewById(R.id.image_girdView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ImagePagerSelectActivity photo = Robolectric.buildActivity(ImagePagerSelectActivity.class, opened(ImagePagerSelectActivity.class)).setup().get();
        StartedApp.tap(photo.findViewById(R.id.file_edit_btn_lay));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.info_text)).setText("At the top");
        View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn);
        idleUntil(() -> StartedApp.inWindow(confirm));
        StartedApp.tap(confirm);
        photo.onBackPressed();
        // the photo opened again from the grid: its editor holds the caption and counts its 10 characters
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ImagePagerSelectActivity again = Robolectric.buildActivity(ImagePagerSelectActivity.class, opened(ImagePagerSelectActivity.class)).setup().get();
        StartedApp.tap(again.findViewById(R.id.file_edit_btn_lay));
        View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("At the top", text(editor, R.id.info_text));
        assertEquals("70/80", text(editor, R.id.info_word_num_text));
    }

    @Test
    public void aPhotoHeldInTheShareEditorsGridIsLetGoWhenThePhoneTakesTheTouch() throws Exception {
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(cameraFolder(), "IMG_20240101.jpg"));
        SharingImageSelectActivity picker = picturePicker(ServiceJobs.startLoggedIn("holder@mail.com"));
        GridView gallery = (GridView) picker.findViewById(R.id.file_layout_girdView);
        idleUntil(() -> gallery.getChildCount() > 1);
        StartedApp.tap(((SharingImageSelectActivity.GridItemHolder) gallery.getChildAt(1).getTag()).selectTagView);
        StartedApp.tap(picker.getSupportActionBar().getCustomView().findViewById(R.id.select_complete_text_ly));

        // the photo held in the grid lifts into a popup to be dragged; then the phone takes the touch (a call, a system gesture)
        ShareEditActivity edit = Robolectric.buildActivity(ShareEditActivity.class, opened(ShareEditActivity.class)).setup().get();
        View window = edit.getWindow().getDecorView();
        int[] at = new int[2];
        ((GridView) edit.findViewById(R.id.image_girdView)).getChildAt(0).getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow lifted = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(lifted.getContentView() instanceof ImageView && lifted.isShowing());
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_CANCEL, at[0] + 10, at[1] + 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the photo is put back, and a tap opens it
        assertFalse(lifted.isShowing());
        window.dispatchTouchEvent(MotionEvent.obtain(t + 2000, t + 2000, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t + 2000, t + 2050, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        opened(ImagePagerSelectActivity.class);
    }
}
