/*
 * Builds the About page: app version, an optional camera firmware version, and rows leading to the
 * intro, feedback, FAQ and user agreement pages. onCreate picks the layout, fills the version
 * text, wires the click listeners and sets up the camera row. onResume then creates the
 * update-check handler once, marks it shown, starts a background check for unread feedback replies
 * and re-applies row visibility for the locale and build variant. onPause and onDestroy pass
 * page-hidden and unregister calls to that same handler, so onResume must have created it before
 * either of them runs.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.handlerview.UpdateCheckHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 关于activity
 */
public class SlideAboutActivity extends AbsActionbarActivity implements View.OnClickListener {

    private TextView versionText;
    private TextView appNameText;
    /**
     * Created lazily in saveRunningTime on the first onResume and kept for the activity's life;
     * onPause and onDestroy use it without a null check.
     */
    private UpdateCheckHandler versionChecker;
    /**
     * Shown only when the background query reports a new feedback reply.
     */
    private ImageView feedbackNewIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_about);
        // OEM editions get a separate layout, and setupCameraVersion returns early for the same
        // editions.
        if (GlobalConfig.isCustomDevice()) {
            setContentView(R.layout.silde_activity_about_volvo_layout);
        } else {
            setContentView(R.layout.silde_activity_about_layout);
        }
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        enableGestures(true);

        appNameText = (TextView) findViewById(R.id.app_name_text);
        versionText = (TextView) findViewById(R.id.app_version_text);
        feedbackNewIcon = (ImageView) findViewById(R.id.feedback_new_icon);

        // Order matters only in that each step uses views from the layout set above, so
        // setContentView must have run first.
        checkAppInitialized();

        onDeviceConfirmed();

        setupCameraVersion();
    }

    /**
     * Registers this activity as the click handler for the link rows; the camera_version_see_mode
     * listener is added separately in setupCameraVersion, and only when devices exist.
     */
    private void onDeviceConfirmed() {
        findViewById(R.id.new_function_layout).setOnClickListener(this);
        findViewById(R.id.feedback_layout).setOnClickListener(this);
        findViewById(R.id.app_faq_layout).setOnClickListener(this);
        findViewById(R.id.app_treaty_text).setOnClickListener(this);

        findViewById(R.id.app_ubk_recomment_layout).setOnClickListener(this);
    }

    /**
     * Creates the update-check handler once, bound to the version_check_layout view; later resumes
     * reuse the same instance.
     */
    private void saveRunningTime() {
        if (versionChecker == null)
            versionChecker = new UpdateCheckHandler(this, findViewById(R.id.version_check_layout));
    }

    /**
     * Shows the SDK's versionName after a full-width colon, with the ver_des string appended only
     * for beta builds; for version 1.2 outside beta the text is the colon followed by 1.2.
     */
    private void checkAppInitialized() {
        String versionNumber = SdkCore.getInstance().versionTag;
        String verText = GlobalConfig.beta ? getString(R.string.ver_des) : "";
        String versionString = "：" + versionNumber + verText;

        versionText.setText(versionString);
    }

    /**
     * Re-run on every resume. The FAQ row is hidden first, the new-function row is hidden unless
     * the locale feature check passes, and each contact row is hidden when its string resource is
     * empty.
     */
    private void startVerifyPhoneActivity() {
        findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
        if (!LocaleFeatures.isNewGuideAvailable(null)) {
            findViewById(R.id.new_function_layout).setVisibility(View.GONE);
        }

        String website = getString(R.string.app_main_website);
        String serverCall = getString(R.string.app_server_call);
        String email = getString(R.string.app_feedback_email);
        String copyright = getString(R.string.app_copyright_explain);
        String agreeAddressUrl = getString(R.string.app_treaty_address_url);

        findViewById(R.id.app_main_website_layout).setVisibility(StringUtils.isEmpty(website) ? View.GONE : View.VISIBLE);
        findViewById(R.id.app_server_hotline_layout).setVisibility(StringUtils.isEmpty(serverCall) ? View.GONE : View.VISIBLE);
        findViewById(R.id.app_e_mail_layout).setVisibility(StringUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        findViewById(R.id.app_copyright_text).setVisibility(StringUtils.isEmpty(copyright) ? View.GONE : View.VISIBLE);
        findViewById(R.id.app_treaty_text).setVisibility(StringUtils.isEmpty(agreeAddressUrl) ? View.GONE : View.VISIBLE);

        // The variant branches only hide rows, never show them, so rows hidden above stay hidden;
        // the first matching branch wins, and the isCustomDevice branch applies only when none of
        // the named variants matched.
        if ((GlobalConfig.variant == GlobalConfig.AppVariant.Youmera) || (GlobalConfig.variant == GlobalConfig.AppVariant.Autoculus)) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
            if (!GlobalConfig.isOnroadSupported()) {
                findViewById(R.id.feedback_layout).setVisibility(View.GONE);
            }

        }
        else if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_kupai) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        }
        else if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_eroad) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        }
        else if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_philips) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
            findViewById(R.id.version_check_layout).setVisibility(View.GONE);
        }
        else if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_NE) {
            findViewById(R.id.app_treaty_text).setVisibility(View.GONE);
        }
        else if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        }
        else if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_volvo) {
            findViewById(R.id.new_function_layout).setVisibility(View.GONE);
            findViewById(R.id.feedback_layout).setVisibility(View.GONE);
            findViewById(R.id.app_server_hotline_layout).setVisibility(View.GONE);
            findViewById(R.id.app_e_mail_layout).setVisibility(View.GONE);
            findViewById(R.id.app_main_website_layout).setVisibility(View.GONE);
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);

            findViewById(R.id.app_ubk_recomment_layout).setVisibility(View.GONE);
        }
        else if (GlobalConfig.isCustomDevice()) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.feedback_layout).setVisibility(View.GONE);
        }

        // Runs after the variant branches, so the treaty row ends up visible whenever its URL
        // string is non-empty, whatever a branch set before.
        findViewById(R.id.app_treaty_text).setVisibility(StringUtils.isEmpty(getString(R.string.app_treaty_address_url)) ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Returning true consumes the home press; other items go to the superclass.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Every target is started with FLAG_ACTIVITY_CLEAR_TOP, so an instance already in the task
        // is brought forward with the activities above it cleared instead of a second copy being
        // stacked.
        Intent intent;
        switch (v.getId()) {
            case R.id.new_function_layout:
                intent = new Intent(this, IntroActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.app_treaty_text:
                intent = new Intent(this, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("web_url", getString(R.string.app_treaty_address_url));
                intent.putExtra("title", getString(R.string.about_btn_treaty_text));
                startActivity(intent);
                break;
            case R.id.camera_version_see_mode:
                // The camera list opens only when the device service knows at least one device.
                if (!SdkCore.getInstance().deviceMgr.getDevList().isEmpty()) {
                    intent = new Intent(this, CameraListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case R.id.feedback_layout:
                NetworkSwitchMonitor.addListener((CapabilityBase) null);
                intent = new Intent(this, SlideFeedbackActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.app_faq_layout:
                intent = new Intent(this, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("web_url", getString(R.string.app_help_address_url));
                intent.putExtra("title", getString(R.string.about_lable_faq_text));
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the handler's callbacks; versionChecker exists here only because onResume
        // created it.
        versionChecker.unregisterCallbacks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run before markViewPageShown, because this call is what creates versionChecker on
        // the first resume.
        saveRunningTime();
        versionChecker.markViewPageShown();

        loadFeedbackRedDot();
        
        // Visibility rules are applied again on each resume, after the feedback check has been
        // started.
        startVerifyPhoneActivity();
    }

    private void loadFeedbackRedDot() {
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // Any failure of the reply check counts as no new reply, so the dot stays hidden
                // instead of the task failing.
                try {
                    return SdkCore.getInstance().feedbackService.hasNewMsg();
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The result can arrive after the user has left; the dot changes only while the
                // activity is resumed and not finishing.
                if (!isFinishing() && isActivityResumed()) {
                    feedbackNewIcon.setVisibility(result ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        versionChecker.markViewPageHidden();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /**
     * Does nothing for OEM editions. With no known devices the camera row is hidden; otherwise it
     * shows the version of the current device, or, if none is current, of the most recently
     * accessed one.
     */
    private void setupCameraVersion() {
        if (GlobalConfig.isCustomDevice()) {
            return;
        }
        if (SdkCore.getInstance().deviceMgr.getDevList().isEmpty()) {
            findViewById(R.id.camera_version_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.camera_version_layout).setVisibility(View.VISIBLE);
            if (SdkCore.getInstance().deviceMgr.getDevList().isEmpty()) {
                findViewById(R.id.camera_version_see_mode).setVisibility(View.GONE);
            }
            TextView cameraVersionText = (TextView) findViewById(R.id.camera_version_text);
            findViewById(R.id.camera_version_see_mode).setOnClickListener(this);
            Device camera = SdkCore.getInstance().deviceMgr.getCurConnectDev();
            // With no current device, a copy of the device list is sorted newest access first and
            // its head is taken; the list is non-empty here because of the earlier isEmpty check,
            // so get(0) has an element.
            if (camera == null) {
                List<Device> temp = new ArrayList<Device>();
                temp.addAll(SdkCore.getInstance().deviceMgr.getDevList());
                sortCameras(temp);
                camera = temp.get(0);
            }
            // A child device shows its parent's version instead of its own.
            if (camera.getParentDevice() != null) {
                camera = camera.getParentDevice();
            }
            cameraVersionText.setText("：" + camera.version);

        }
    }

    /**
     * Sorts in place by lastAccessDate, newest first: dates 300, 100, 200 come out as 300, 200,
     * 100. A null list is left alone, and any pair holding a null element compares as equal.
     */
    public static void sortCameras(List<Device> cams) {
        if (cams == null)
            return;
        Collections.sort(cams, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // The raw Comparator receives Objects; casting forwards them to the typed overload
                // below.
                return compare((Device) o1, (Device) o2);
            }

            public int compare(Device f1, Device f2) {
                int ret = 0;
                if (f1 == null || f2 == null)
                    return ret;
                if (f1.lastAccessDate > f2.lastAccessDate) {
                    ret = -1;
                } else if (f1.lastAccessDate < f2.lastAccessDate) {
                    ret = 1;
                }
                return ret;
            }
        });
    }
}
