package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.policy.PolicyHolder;
import com.bririrex.app.sdk.bz.usermgr.LocalApiServer;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.fennera.gazer.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** A log-out that the server fails, which the backend stand-in can't give, and the sign-up screen's checks (log-in, sign-up and log-out: AccountJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private static LocalApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalApiServer.start();
        // the account URLs are built now, on the local server, before the splash sets its own prefix
        assertNotNull(ServerUrls.accountLoginUrl);
    }

    @Before
    public void startApp() throws Exception {
        StartedApp.start();
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        MediaJobsTest.waitFor(done, 15000);
    }

    @Test
    public void logoutFromTheHomePageKeepsTheSessionWhenTheServerFails() throws Exception {
        User user = new User();
        user.loginName = "driver";
        user.isLogon = true;
        SplashStartTest.setField(SdkCore.getInstance().userMgr, "currentUser", user);
        PersonalHomePageActivity activity = Robolectric.buildActivity(PersonalHomePageActivity.class,
                ScreensOpenTest.screen(PersonalHomePageActivity.class).putExtra("show_user", (Parcelable) user)).setup().get();

        server.answer("/logout", 500, "");
        StartedApp.tap(activity.findViewById(R.id.custom_actionbar).findViewById(R.id.icon_exit));
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).getWidth() > 0);
        StartedApp.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        String networkError = activity.getString(R.string.svr_network_err);
        idleUntil(() -> networkError.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(networkError, ShadowToast.getTextOfLatestToast());
        assertTrue(SdkCore.getInstance().userMgr.isLogon());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signupChecksEmailAndPassword() throws Exception {
        GlobalConfig.overseas = true; // sign-up by email
        AccountRegistActivity activity = Robolectric.buildActivity(AccountRegistActivity.class).setup().get();
        EditText account = (EditText) activity.findViewById(R.id.account);
        EditText password = (EditText) activity.findViewById(R.id.password);
        View commit = activity.findViewById(R.id.commit_button);
        PolicyHolder.policyAccepted = true;
        account.setText("not-an-email");
        password.setText("secret");
        assertTrue(commit.isClickable());
        StartedApp.tap(commit);
        assertNotNull(account.getError());

        account.setText("driver@mail.com");
        password.setText("12345");
        StartedApp.tap(commit);
        assertNotNull(password.getError());

        assertFalse(activity.isFinishing());
    }
}
