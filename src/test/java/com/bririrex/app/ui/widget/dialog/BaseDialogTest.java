package com.bririrex.app.ui.widget.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Timed shows count seconds; the static calls close the newest, the named or all shown dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void toastDialogClosesItselfAfterItsDuration() {
        ToastDialog toast = new ToastDialog(activity);
        toast.setMessage("saved");
        toast.show(); // a plain show is a 3 second show
        assertTrue(toast.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(toast.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(toast.isShowing());
    }

    @Test
    public void staticCallsFindAndCloseShownDialogs() {
        BaseDialog single = new BaseDialog(activity, "general_single_button_dlg");
        single.setButtonType(BaseDialog.ViewType.ONE_BUTTON_VIEW);
        single.setMessage("newest");
        single.show();
        LoadingDialog loading = LoadingDialog.show(activity, "wait");
        assertSame(single, BaseDialog.findByTag("general_single_button_dlg"));

        LoadingDialog.dismissLoading();
        assertFalse(loading.isShowing());
        assertTrue(single.isShowing());
        BaseDialog.dismissAll();
        assertFalse(single.isShowing());
        assertNull(BaseDialog.findByTag("general_single_button_dlg"));
    }

    @Test
    public void aButtonClosesTheDialogUnlessTheListenerDoesItself() {
        final BaseDialog dialog = new BaseDialog(activity, "prompt");
        final int[] clicks = {0};
        dialog.setRightButtonListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                clicks[0]++;
            }
        });
        dialog.autoDismiss = true;
        dialog.show();
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        android.view.View confirm = ((android.view.ViewGroup) root.getChildAt(1)).getChildAt(1);
        confirm.performClick();
        assertTrue(dialog.isShowing());
        dialog.autoDismiss = false;
        confirm.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(clicks[0] == 2);
    }

    @Test
    public void listInfoDialogPagesThroughItsInfosThenCloses() {
        ListInfoDialog dialog = new ListInfoDialog(activity, java.util.Arrays.asList("first alarm", "second alarm"), "OK");
        dialog.show();
        android.widget.TextView info = (android.widget.TextView) dialog.findViewById(com.fennera.gazer.R.id.info_text);
        android.widget.TextView confirm = (android.widget.TextView) dialog.findViewById(com.fennera.gazer.R.id.confirm_btn);
        assertTrue("first alarm".contentEquals(info.getText()));
        confirm.performClick();
        assertTrue("second alarm".contentEquals(info.getText()) && "OK".contentEquals(confirm.getText()));
        assertTrue(dialog.isShowing());
        confirm.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void uploadDialogIgnoresProgressOutsideItsRange() {
        UploadProgressDialog dialog = new UploadProgressDialog(activity, "upgrading");
        dialog.setMainProgress(40);
        dialog.setMainProgress(120);
        dialog.show();
        android.widget.ProgressBar bar = (android.widget.ProgressBar) dialog.findViewById(com.fennera.gazer.R.id.main_device_bar);
        assertTrue(bar.getProgress() == 40);
    }
}
