package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bririrex.app.ui.helper.LoginGate;
import com.fennera.gazer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in on a phone that reaches no server: the field checks, the failure, the answer to the LoginGate caller, and the way on from the intro. */
@RunWith(RobolectricTestRunner.class)
public class LogonActivityTest {
    @Before
    public void startApp() throws Exception {
        StartedApp.start(false); // no server: this phone reaches none
    }

    @Test
    public void logInWithNoServerReachedShowsTheFailure() throws Exception {
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
        AccountJobsTest.logIn(logon, "driver@mail.com", "secret1");
        assertFalse(logon.isFinishing());
        assertEquals(logon.getString(R.string.account_logon_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyLogin() {
        LogonActivity activity = Robolectric.buildActivity(LogonActivity.class).setup().get();
        StartedApp.tap(activity.findViewById(R.id.logon_commit));
        assertNotNull(((EditText) activity.findViewById(R.id.logon_account)).getError());
        ((EditText) activity.findViewById(R.id.logon_account)).setText("13800000000");
        StartedApp.tap(activity.findViewById(R.id.logon_commit));
        assertEquals("Enter a password of at least 6 characters", ((EditText) activity.findViewById(R.id.logon_password)).getError().toString());
        assertTrue(activity.findViewById(R.id.logon_commit).isEnabled());
    }

    @Test
    public void registrationResultFillsTheFields() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LogonActivity.class);
        start.putExtra("regist_email", "a@b.c");
        start.putExtra("regist_pwd", "secret");
        LogonActivity activity = Robolectric.buildActivity(LogonActivity.class, start).setup().get();
        assertEquals("a@b.c", ((EditText) activity.findViewById(R.id.logon_account)).getText().toString());
        assertEquals("secret", ((EditText) activity.findViewById(R.id.logon_password)).getText().toString());
    }

    @Test
    public void successAnswersTheWaitingCallerAndGoesOnFromTheIntro() {
        final boolean[] answered = {false};
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LoginGate.requireLogin(caller, new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean proceed) {
                answered[0] = proceed;
            }
        });
        Intent gate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        gate.putExtra("isJumpIntro", true);
        LogonActivity activity = Robolectric.buildActivity(LogonActivity.class, gate).setup().get();

        activity.onLogonResult(-1);
        assertFalse(answered[0]);
        assertFalse(activity.isFinishing());

        activity.onLogonResult(0);
        assertTrue(answered[0]);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
