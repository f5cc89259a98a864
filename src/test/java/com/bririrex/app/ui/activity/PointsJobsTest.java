package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.ui.fragment.UserPointTopFragment;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.fennera.gazer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The points page and the tasks screen of a user who logged in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PointsJobsTest {
    private Intent main;

    @Before
    public void startApp() throws Exception {
        main = StartedApp.start();
    }

    /** Signs an account up (off the main thread, as the sign-up screen does) and logs in from the log-in screen. */
    static User logIn(String email) throws Exception {
        User user = new User();
        user.loginName = email;
        user.plainPassword = "secret1";
        Thread signUp = new Thread(() -> SdkCore.getInstance().userMgr.registerUser(user));
        signUp.start();
        signUp.join();
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
        ((EditText) logon.findViewById(R.id.logon_account)).setText(email);
        ((EditText) logon.findViewById(R.id.logon_password)).setText("secret1");
        StartedApp.tap(logon.findViewById(R.id.logon_commit));
        AccountJobsTest.idleUntil(logon::isFinishing);
        assertTrue(SdkCore.getInstance().userMgr.isLogon());
        return SdkCore.getInstance().userMgr.getCurrentUser();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pointsPageShowsTheUsersPointsAndTheWeeksRanking() throws Exception {
        User user = logIn("points@mail.com");
        Activity points = Robolectric.buildActivity(UserPointActivity.class,
                ScreensOpenTest.screen(UserPointActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup().get();
        // today's log-in is the task done so far: its points, counted up from 0
        AccountJobsTest.idleUntil(() -> "5".equals(text(points, R.id.point_total_tv)));
        assertEquals("5", text(points, R.id.point_total_tv));
        assertEquals("5", text(points, R.id.point_weekpoint_value_tv));

        StartedApp.tap(points.findViewById(R.id.point_tab_top));
        ListView ranking = (ListView) ((PullToRefreshListView) ((UserPointActivity) points).getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof UserPointTopFragment).findFirst().get().getView()
                .findViewById(R.id.user_point_top_pull_refresh_list)).getRefreshableView();
        AccountJobsTest.idleUntil(() -> ranking.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ranking.getAdapter().getCount(); i++) {
            View row = ranking.getAdapter().getView(i, null, ranking);
            rows.add(((TextView) row.findViewById(R.id.user_nickname)).getText() + " " + ((TextView) row.findViewById(R.id.user_point)).getText());
        }
        assertTrue(rows.toString(), rows.contains(user.getShowNickName() + " 5"));
    }

    @Test
    public void tasksScreenFromThePointsPageListsTheTaskRules() throws Exception {
        logIn("tasks@mail.com");
        Activity points = Robolectric.buildActivity(UserPointActivity.class).setup().get();
        StartedApp.tap(points.findViewById(R.id.point_tasks));
        Intent opened = shadowOf(points).getNextStartedActivity();
        assertEquals(UserTaskActivity.class.getName(), opened.getComponent().getClassName());
        Activity tasks = Robolectric.buildActivity(UserTaskActivity.class, opened).setup().get();
        ExpandableListView daily = (ExpandableListView) tasks.findViewById(R.id.daily_task_list);
        ExpandableListView once = (ExpandableListView) tasks.findViewById(R.id.freshman_task_list);
        // the stand-in's rules: five daily (codes 1028-1037) and four one-time ones (2024-2027)
        assertEquals(5, daily.getExpandableListAdapter().getGroupCount());
        assertEquals(4, once.getExpandableListAdapter().getGroupCount());
        AccountJobsTest.idleUntil(() -> "5".equals(text(tasks, R.id.user_score)));
        assertEquals("5", text(tasks, R.id.user_score));
    }

    @Test
    public void levelPageFromTheHomePageShowsTheServersExperienceRulesAndLevels() throws Exception {
        ServiceJobs.logIn("levels@mail.com", main);
        ServiceJobs.tapMineRow(R.id.personal_table_row);
        Activity home = Robolectric.buildActivity(PersonalHomePageActivity.class, ServiceJobs.opened(PersonalHomePageActivity.class)).setup().get();
        StartedApp.tap(home.findViewById(R.id.user_level));
        Activity level = Robolectric.buildActivity(MyLevelActivity.class, ServiceJobs.opened(MyLevelActivity.class)).setup().get();
        StartedApp.tap(level.findViewById(R.id.comm_list_head));
        Activity rules = Robolectric.buildActivity(LevelTipActivity.class, ServiceJobs.opened(LevelTipActivity.class)).setup().get();
        // the stand-in's experience rules: a gain for every 2 hours of the camera's use, for 10 minutes of the app's up to 6 a day
        assertEquals("Earn XP for every 2 hours of camera use.", text(rules, R.id.device_level_up_rule));
        assertEquals("Use the app for 10 minutes to earn XP, up to 6 times a day.", text(rules, R.id.app_level_up_rule));
        // and the stand-in's level bounds: level 2 up to 300, level 10 up to 5500
        assertEquals("101–300 XP", text(rules, R.id.level2_required_exp));
        assertEquals("4501–5500 XP", text(rules, R.id.level10_required_exp));
    }
}
