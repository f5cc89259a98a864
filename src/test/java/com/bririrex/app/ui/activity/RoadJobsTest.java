package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.ui.fragment.OnRoadFramgent;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.fennera.gazer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;

/** The road community of a logged-in user against the backend stand-in: feed, report, categories, my shares. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device: the legacy mode gives each letter 1 px
@RunWith(RobolectricTestRunner.class)
public class RoadJobsTest {
    private static int users;
    private Intent main;
    private User user;
    private long shareId;

    /** Starts the app, logs a new user in and posts a photo share of theirs. */
    @Before
    public void startAppAndShare() throws Exception {
        main = StartedApp.start();
        user = PointsJobsTest.logIn("road" + ++users + "@lanepost.net"); // shown as "roa......@lanepost.net"
        shareId = share("Sunset over the ring road " + users);
    }

    /** Posts a photo share of the logged-in user's, as the share screen's upload ends; gives its id. */
    static long share(String des) throws Exception {
        Resfrag share = new Resfrag();
        share.des = des;
        ResObj photo = new ResObj();
        photo.type = 1;
        photo.remotePath = "http://127.0.0.1:8080/cdn/other/sunset.jpg";
        share.resobjs.add(photo);
        share.resobjs.add(photo.clone());
        int[] code = {-1};
        String[] link = {null}; // the share's page, .../res/{id}
        Thread upload = new Thread(() -> {
            ValueHolder<String> sent = SdkCore.getInstance().userMgr.paiyouqService.resfragManager.uploadResfrag(share);
            code[0] = sent.tag;
            link[0] = sent.value;
        });
        upload.start();
        upload.join();
        assertEquals(0, code[0]);
        return Long.parseLong(link[0].substring(link[0].lastIndexOf('/') + 1));
    }

    /** A user of another phone signs up, logs in and likes the share. */
    private static void likedBy(String email, long fragId) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String session = "JSESSIONID=" + http.send(HttpRequest.newBuilder(URI.create(ServerUrls.accountLoginUrl)).build(),
                HttpResponse.BodyHandlers.discarding()).headers().firstValue("session").get();
        String[][] calls = {{ServerUrls.accountRegistEmailUrl, "{\"email\":\"" + email + "\",\"plainPassword\":\"secret1\"}"},
                {ServerUrls.accountLoginUrl, "{\"username\":\"" + email + "\",\"password\":\"secret1\"}"},
                {ServerUrls.resFavUrl, "{\"fragId\":" + fragId + "}"}};
        for (String[] call : calls) {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(call[0])).header("Cookie", session)
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(call[1])).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(r.body(), 200, r.statusCode());
        }
    }

    /** The list of a road list view (the feed, a category) once it shows a share. */
    static ListView listOf(View listHolder) throws Exception {
        ListView list = (ListView) ((PullToRefreshBase<?>) listHolder.findViewById(R.id.onroad_category_pull_refresh_list)).getRefreshableView();
        AccountJobsTest.idleUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        return list;
    }

    /** The row of this test's share (other tests' shares may rank above it). */
    private View myRow(ListView list) {
        return rowOf(list, "Sunset over the ring road " + users);
    }

    /** The row of the share with this description. */
    static View rowOf(ListView list, String des) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.des_area); // none in a header (the follow page's recommendations)
            if (text != null && text.getText().toString().equals(des)) {
                list.setSelection(i); // scrolled to, as a user does
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("the share is not listed");
    }

    /** The main screen's road tab. */
    static OnRoadFramgent roadTab(Intent main) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        BackgroundJobsTest.tab(home, 1);
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        return (OnRoadFramgent) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A user's pull down on a road list, which refreshes it, or up at its end, which loads more. */
    private static void pull(View pull, boolean down) {
        long t = SystemClock.uptimeMillis();
        float[] ys = down ? new float[] {20, 200, 400, 400} : new float[] {400, 200, 20, 20};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 100, ys[i], 0));
    }

    @Test
    public void feedListsTheShareAndATappedPhotoOpensThePhotos() throws Exception {
        OnRoadFramgent road = roadTab(main);
        ListView feed = listOf(road.categoryView);
        // pulled, the feed loads again and binds its rows again at its next layout
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) road.categoryView.findViewById(R.id.onroad_category_pull_refresh_list);
        pull(pull, true);
        assertTrue(pull.isRefreshing());
        AccountJobsTest.idleUntil(() -> !pull.isRefreshing());
        shadowOf(Looper.getMainLooper()).idle();
        View row = myRow(feed);
        View secondPhoto = ((ViewGroup) ((ViewGroup) row.findViewById(R.id.img_area)).getChildAt(0)).getChildAt(1);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        StartedApp.tap(secondPhoto);
        Intent photos = nextStarted();
        assertEquals(OnroadImagesPagerActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(1, photos.getIntExtra("img_pos", -1));
        ArrayList<Parcelable> shown = photos.getParcelableArrayListExtra("imgs_extr");
        assertEquals(2, shown.size());
    }

    @Test
    public void sixteenLikersListFifteenThenTheSixteenthOnAPullUp() throws Exception {
        for (int i = 1; i <= 16; i++) likedBy("liker" + users + "." + i + "@mail.com", shareId);
        // the likers' list, opened with the extras it reads: the share's id and its 16 likes
        FavDetailUserActivity likers = Robolectric.buildActivity(FavDetailUserActivity.class, ScreensOpenTest.screen(FavDetailUserActivity.class)
                .putExtra("frag_id", shareId).putExtra("max_fav_num", 16)).setup().get();
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) likers.findViewById(R.id.detail_favUser_listView);
        ListView list = (ListView) pull.getRefreshableView();
        AccountJobsTest.idleUntil(() -> list.getAdapter().getCount() > 1);
        assertEquals(1 + 15, list.getAdapter().getCount()); // the pull's header row, then a page of 15
        list.setSelection(15); // scrolled to the end, as a user does
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pull(pull, false);
        assertTrue("a pull up at the end loads more", pull.isRefreshing());
        AccountJobsTest.idleUntil(() -> list.getAdapter().getCount() == 1 + 16);
        assertEquals(1 + 16, list.getAdapter().getCount());
    }

    @Test
    public void aPostIsReportedFromItsMenu() throws Exception {
        View row = myRow(listOf(roadTab(main).categoryView));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        StartedApp.tap(row.findViewById(R.id.more_btn));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // report
        Intent opened = nextStarted();
        assertEquals(OnRoadReportActivity.class.getName(), opened.getComponent().getClassName());

        OnRoadReportActivity report = Robolectric.buildActivity(OnRoadReportActivity.class, opened).setup().get();
        ListView reasons = (ListView) report.findViewById(R.id.listView);
        assertTrue(reasons.getAdapter().getCount() > 0);
        reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
        View send = report.getSupportActionBar().getCustomView();
        assertEquals(report.getString(R.string.comm_btn_send), ((TextView) send.findViewById(R.id.text_1)).getText().toString());
        StartedApp.tap(send);
        AccountJobsTest.idleUntil(report::isFinishing);
        assertTrue(report.isFinishing());
        assertEquals(report.getString(R.string.onroad_msg_report_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCategoryOfTheRoadTabOpensWithItsShares() throws Exception {
        OnRoadFramgent road = roadTab(main);
        ViewGroup categories = (ViewGroup) road.getView().findViewById(R.id.onroad_categories);
        AccountJobsTest.idleUntil(() -> categories.getChildCount() > 0);
        TextView first = (TextView) categories.getChildAt(0);
        assertEquals("Road", first.getText().toString());
        StartedApp.tap(first);
        Intent opened = nextStarted();
        assertEquals(OnRoadCategoryActivity.class.getName(), opened.getComponent().getClassName());

        OnRoadCategoryActivity category = Robolectric.buildActivity(OnRoadCategoryActivity.class, opened).setup().get();
        assertEquals("Road", category.getSupportActionBar().getTitle().toString());
        myRow(listOf(category.getWindow().getDecorView()));
    }

    @Test
    public void theFollowPageListsAFollowedUsersSharesAndRecommendsThemToOneWhoFollowsNobody() throws Exception {
        // another user follows this one, so the stand-in recommends them to a third
        PointsJobsTest.logIn("roadfan" + users + "@mail.com");
        Thread follow = new Thread(() -> SdkCore.getInstance().userMgr.attentionUser(user, true, false));
        follow.start();
        follow.join();
        // the fan's follow page lists the followed user's share
        OnRoadFramgent fans = roadTab(main);
        StartedApp.tap(fans.getView().findViewById(R.id.onroad_tab_attention));
        myRow(listOf(fans.nearbyView.getView()));
        PointsJobsTest.logIn("roadnew" + users + "@mail.com");
        OnRoadFramgent road = roadTab(main);
        TextView story = road.getView().findViewById(R.id.onroad_tab_hot), following = road.getView().findViewById(R.id.onroad_tab_attention);
        TextView nearby = road.getView().findViewById(R.id.onroad_tab_nearby);
        standsApart(story, following, nearby); // Story is open at the start
        StartedApp.tap(following);
        standsApart(following, story, nearby);
        ListView recommended = (ListView) road.nearbyView.getView().findViewById(R.id.recommend_attentions_list);
        AccountJobsTest.idleUntil(() -> recommended.getChildCount() > 0);
        TextView follows = (TextView) recommended.getChildAt(0).findViewById(R.id.follow_text);
        assertEquals(road.getString(R.string.onroad_add_follow), follows.getText().toString());
        StartedApp.readable(follows); // on the page's gray
        // the list's loads end first: one that ends after the tap shows the state it read before the follow
        AccountJobsTest.idleUntil(ServiceJobs::asyncTasksEnded);
        // followed, the row's wider "Following" leaves the long name one line, and its signature whole in the list
        StartedApp.tap(recommended.getChildAt(0).findViewById(R.id.follow_ly));
        View[] row = {null}; // a reload may have put a new row above the followed one
        AccountJobsTest.idleUntil(() -> {
            for (int i = 0; i < recommended.getChildCount(); i++) {
                TextView text = recommended.getChildAt(i).findViewById(R.id.follow_text);
                if (text.getText().toString().equals(road.getString(R.string.onroad_follows_already))) row[0] = recommended.getChildAt(i);
            }
            return row[0] != null;
        });
        TextView name = row[0].findViewById(R.id.user_nickname), signature = row[0].findViewById(R.id.user_signature);
        assertEquals(name.getText() + " on one line", 1, name.getLineCount());
        Rect seen = new Rect();
        assertTrue(signature.getText() + " is drawn whole", signature.getGlobalVisibleRect(seen) && seen.height() == signature.getHeight());
        StartedApp.readable(name);
        StartedApp.readable(signature);
    }

    /** The open road tab's text looks unlike the two others' (which look alike); each reads on its ground. */
    private static void standsApart(TextView open, TextView other, TextView third) {
        assertTrue(open.getText() + " does not stand apart", open.getCurrentTextColor() != other.getCurrentTextColor() && other.getCurrentTextColor() == third.getCurrentTextColor());
        for (TextView tab : new TextView[] {open, other, third}) StartedApp.readable(tab);
    }

    @Test
    public void myShareListsTheUsersShares() throws Exception {
        MineShareActivity mine = Robolectric.buildActivity(MineShareActivity.class,
                ScreensOpenTest.screen(MineShareActivity.class).putExtra("extra_user", (Parcelable) user)).setup().get();
        ListView list = (ListView) ((PullToRefreshBase<?>) mine.findViewById(R.id.listView)).getRefreshableView();
        AccountJobsTest.idleUntil(() -> list.getAdapter().getCount() > 1);
        assertEquals(2, list.getAdapter().getCount()); // the pull's header row, then the share
        list.performItemClick(null, 1, 0);
        Resfrag opened = nextStarted().getParcelableExtra("extra_resfrag");
        assertEquals("Sunset over the ring road " + users, opened.des);
    }
}
