package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.fennera.gazer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Sign-up and log-in from the log-in screen, and log-out from the home page, against the backend stand-in that the app's start reaches. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Before
    public void startApp() throws Exception {
        StartedApp.start();
        GlobalConfig.overseas = true; // sign-up by e-mail
    }

    static void idleUntil(Callable<Boolean> done) throws Exception {
        MediaJobsTest.waitFor(done, 15000);
    }

    /** Opens sign-up from the log-in screen, accepts the terms it fetches and commits the account. */
    private static AccountRegistActivity signUp(LogonActivity logon, String email, String password) throws Exception {
        StartedApp.tap(logon.findViewById(R.id.logon_regist));
        Intent opened = shadowOf(logon).getNextStartedActivity();
        AccountRegistActivity regist = Robolectric.buildActivity(AccountRegistActivity.class, opened).setup().get();
        StartedApp.tap(regist.findViewById(R.id.llyt_policy));
        idleUntil(() -> shadowOf(regist).peekNextStartedActivity() != null);
        Intent terms = shadowOf(regist).getNextStartedActivity();
        assertEquals(PolicyWebActivity.class.getName(), terms.getComponent().getClassName());
        PolicyWebActivity policy = Robolectric.buildActivity(PolicyWebActivity.class, terms).setup().get();
        StartedApp.tap(policy.findViewById(R.id.tv_accept_policy));
        assertTrue(policy.isFinishing());
        shadowOf(regist).receiveResult(terms, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
        ((EditText) regist.findViewById(R.id.account)).setText(email);
        ((EditText) regist.findViewById(R.id.password)).setText(password);
        View commit = regist.findViewById(R.id.commit_button);
        StartedApp.tap(commit);
        idleUntil(() -> regist.isFinishing() || commit.isEnabled());
        return regist;
    }

    static void logIn(LogonActivity logon, String account, String password) throws Exception {
        if (account != null) ((EditText) logon.findViewById(R.id.logon_account)).setText(account);
        if (password != null) ((EditText) logon.findViewById(R.id.logon_password)).setText(password);
        View commit = logon.findViewById(R.id.logon_commit);
        StartedApp.tap(commit);
        assertFalse(commit.isEnabled());
        idleUntil(commit::isEnabled);
    }

    @Test
    public void signUpHandsTheAccountToLogInWhichLogsInAsIt() throws Exception {
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
        AccountRegistActivity regist = signUp(logon, "driver@mail.com", "secret1");
        assertTrue(regist.isFinishing());
        shadowOf(logon).receiveResult(regist.getIntent(), Activity.RESULT_OK, shadowOf(regist).getResultIntent());

        logIn(logon, null, null);
        User user = SdkCore.getInstance().userMgr.getCurrentUser();
        assertTrue(SdkCore.getInstance().userMgr.isLogon());
        assertTrue(logon.isFinishing());
        assertEquals("driver@mail.com", user.loginName);
        assertEquals("driver@mail.com", user.nickName);
        assertTrue(user.id > 0);
        assertTrue(SdkCore.getInstance().userMgr.cookie.startsWith("JSESSIONID="));
        // today's log-in is the one task done so far: its points, in the profile and at the points call
        assertEquals(5, user.point.totalPoints);
        assertEquals(0, SdkCore.getInstance().userMgr.refreshPoints(user));
        assertEquals(5, user.point.curWeekPoints);
        assertEquals(1, user.point.curWeekSort);

        // log-out from one's own home page (its exit, confirmed; the profile editor hides its log-out) ends the session and leaves the page
        PersonalHomePageActivity home = Robolectric.buildActivity(PersonalHomePageActivity.class,
                ScreensOpenTest.screen(PersonalHomePageActivity.class).putExtra("show_user", (Parcelable) user)).setup().get();
        StartedApp.tap(home.findViewById(R.id.custom_actionbar).findViewById(R.id.icon_exit));
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).getWidth() > 0);
        StartedApp.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        idleUntil(home::isFinishing);
        assertFalse(SdkCore.getInstance().userMgr.isLogon());
        assertTrue(SdkCore.getInstance().userMgr.getCurrentUser().isManualLogout);
        assertEquals(home.getString(R.string.user_logout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAccountThatExistsAndAWrongPasswordAreRefused() throws Exception {
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
        assertTrue(signUp(logon, "road@mail.com", "secret1").isFinishing());
        AccountRegistActivity again = signUp(logon, "Road@mail.com", "other12");
        assertFalse(again.isFinishing());
        assertEquals(again.getString(R.string.account_register_exist), ShadowToast.getTextOfLatestToast());

        logIn(logon, "road@mail.com", "secret2");
        assertFalse(SdkCore.getInstance().userMgr.isLogon());
        assertFalse(logon.isFinishing());
        assertEquals(logon.getString(R.string.account_logon_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Sign-up by phone: the number, country code and verification code create the account. */
    @Test
    public void aPhoneSignUpCreatesTheAccount() throws Exception {
        GlobalConfig.overseas = false; // sign-up by phone number and verification code
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
        AccountRegistActivity regist = signUp(logon, "13800000008", "secret1"); // refused: no country code yet
        ((EditText) regist.findViewById(R.id.country_code)).setText("86");
        ((EditText) regist.findViewById(R.id.verify_code)).setText("1234");
        StartedApp.tap(regist.findViewById(R.id.commit_button));
        idleUntil(regist::isFinishing);
        assertTrue(regist.isFinishing());
        assertEquals(regist.getString(R.string.account_logon_ok), ShadowToast.getTextOfLatestToast());
    }

    /** A phone account forgets its password: the log-in screen's reset, by phone and code, sets a new one and logs in with it. */
    @Test
    public void aPhoneAccountResetsItsPasswordAndLogsInWithTheNewOne() throws Exception {
        GlobalConfig.overseas = false; // reset by phone number and verification code
        User phone = new User();
        phone.loginName = "86-13800000007";
        phone.plainPassword = "secret1";
        assertEquals(0, SdkCore.getInstance().userMgr.registerUser(phone));

        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
        StartedApp.tap(logon.findViewById(R.id.logon_forget));
        Intent opened = shadowOf(logon).getNextStartedActivity();
        assertEquals(SignResetActivity.class.getName(), opened.getComponent().getClassName());
        SignResetActivity reset = Robolectric.buildActivity(SignResetActivity.class, opened).setup().get();
        ((EditText) reset.findViewById(R.id.country_code)).setText("86");
        ((EditText) reset.findViewById(R.id.account)).setText("13800000007");
        ((EditText) reset.findViewById(R.id.password)).setText("secret2");
        ((EditText) reset.findViewById(R.id.verify_code)).setText("1234");
        StartedApp.tap(reset.findViewById(R.id.commit_button));
        idleUntil(reset::isFinishing);
        assertTrue(SdkCore.getInstance().userMgr.isLogon());
        assertEquals("86-13800000007", SdkCore.getInstance().userMgr.getCurrentUser().loginName);
        SdkCore.getInstance().userMgr.logout();
    }
}
