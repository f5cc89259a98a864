/*
 * Shows a user profile screen that works in two modes: the logged-in user's own profile, which can
 * be edited, or another user's profile passed in the intent extras, which is read-only and adds a
 * report menu and a share count. onCreate settles which mode applies, fills the views from the
 * shared user field and wires the click listeners. onResume refreshes that data. Nickname and
 * signature edits open fragments that temporarily replace the main area. Sex and location edits
 * change user at once, save it on a worker thread and roll the change back if the server returns
 * non-zero. A new avatar goes from a gallery pick or a camera shot, through a crop into
 * tempAvatarPath, and then to saveAvatar.
 */
package com.bririrex.app.ui.third.roadeyes.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.usermgr.callback.CallbackAdapter;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.VersionUtil;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AvataActivity;
import com.bririrex.app.ui.activity.MineShareActivity;
import com.bririrex.app.ui.activity.UserPointActivity;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.UserNickNameFragment;
import com.bririrex.app.ui.fragment.UserSignatureFragment;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;

/**
 * 个人信息
 */
public class UserInfoActivityRE extends AbsActionbarActivity implements View.OnClickListener {
    /**
     * Tag passed to Logger for every log line written here.
     */
    private static final String     TAG = "UserInfoActivityRE";

    /**
     * The main area and the fragment area are toggled against each other: exactly one of them is
     * visible when no animation is running.
     */
    private ViewGroup               mainAreaLayout;
    private ViewGroup               fragmentAreaLayout;
    /**
     * The editor fragment opened last. It is cleared when its back stack entry is the last one to
     * be closed.
     */
    private AbsFragment             currentFragment;
    private CircleNetworkImageView  avatarView;
    private EmojiconTextView        nickNameView;
    private TextView                loginNameView;
    private TextView                sexView;
    private TextView                locationView;
    private EmojiconTextView        signatureView;
    private TextView                logoutLayout;

    /**
     * Labels indexed directly by user.sex, so user.sex must lie between 0 and sexItems.length - 1.
     * For example, sex 1 shows the second label.
     */
    private String[]                sexItems;
    /**
     * Either the current user or the user from the extras. It is replaced by the result of
     * refreshUser in onResume and changed in place by the edit dialogs.
     */
    private User                    user;
    private LoadingDialog           loadingDialog;
    /**
     * Stops showFragment from stacking a second fragment while one is open. popFragment clears it.
     */
    private boolean                 fragmentShowing = false;
    /**
     * Defaults to true, so an intent with no extras, or with no extra_user, shows the current
     * user.
     */
    private boolean                 isSelf          = true;
    private TextView                pointsView;
    private TextView                sharedNumView;
    private ImageView               sharedNextArrow;
    /**
     * Filled by the background query in onResume. The share list opens only when it is greater
     * than zero.
     */
    private int                     sharedCount     = 0;

    private View                    rootView;

    /**
     * One file serves as the camera output, the crop input and the crop output. It is deleted
     * before each new pick or capture.
     */
    private static final String     tempAvatarPath  = StoreManager.coverDir + "tempAvatar.jpg";
    /**
     * Passed to uploadAvatar. runOnUiThread makes the toast run on the main thread whatever thread
     * reports the error, and the isActivityResumed check skips the toast once the screen is in the
     * background.
     */
    private CallbackAdapter         userUpdateCallback = new CallbackAdapter() {
        @Override
        public void onError(Object t, Exception e) {
            if(isActivityResumed()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info_roadeyes);

        getSupportActionBar().setTitle(R.string.activity_title_userinfo);
        enableGestures(true);

        rootView = findViewById(R.id.root);
        fragmentAreaLayout = (ViewGroup) findViewById(R.id.fragment_area_layout);
        mainAreaLayout = (ViewGroup) findViewById(R.id.main_area_layout);
        avatarView = (CircleNetworkImageView) findViewById(R.id.avator_iv);
        nickNameView = (EmojiconTextView) findViewById(R.id.user_nick_tv);
        loginNameView = (TextView) findViewById(R.id.user_login_tv);
        sexView = (TextView) findViewById(R.id.user_sex_tv);
        locationView = (TextView) findViewById(R.id.user_loc_tv);
        signatureView = (EmojiconTextView) findViewById(R.id.user_signature_tv);
        logoutLayout = (TextView) findViewById(R.id.setting_logout_layout);
        sexItems = this.getResources().getStringArray(R.array.user_sex_item);
        pointsView = (TextView) findViewById(R.id.points_num);
        sharedNumView = (TextView) findViewById(R.id.user_shared_num);
        sharedNextArrow = (ImageView) findViewById(R.id.user_shared_next);

        // The viewed user counts as the current user only if someone is logged on and the login
        // names match. A null loginName is first set to "" so that equals cannot throw.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            user = bundle.getParcelable("extra_user");
            if(user!=null){
                if(user.loginName == null){
                    user.loginName="";
                }
                User curUser = SdkCore.getInstance().userMgr.getCurrentUser();
                isSelf = curUser!=null && curUser.isLogon && user.loginName.equals(curUser.loginName);
            }
        }
        // In self mode the extra is dropped, and the object returned by getCurrentUser is the one
        // that later edits change.
        if (isSelf) {
            user = SdkCore.getInstance().userMgr.getCurrentUser();
            if (user.point != null) {
                // MessageFormat puts the two point totals, each wrapped in a colored font tag,
                // into the label's {0} and {1}. For example, totals 120 and 15 become two red
                // numbers inside the label, and Html.fromHtml renders the tags.
                pointsView
                        .setText(Html
                                .fromHtml(MessageFormat.format(
                                    getString(R.string.point_total_label_param),
                                    "<font color=\"#f36858\">" +user.point.totalPoints  + "</font>", "<font color=\"#f36858\">" +user.point.curWeekPoints + "</font>")));
            }
        }
        // Copies the user's fields into the text views. It is called again after each refresh for
        // another user.
        startVerifyPhoneActivity();

        // 显示本地的头像
        if (!StringUtils.isEmpty(user.localCoverPath) && new File(user.localCoverPath).exists()) {
            avatarView.setImageDrawable(Drawable.createFromPath(user.localCoverPath));
        }
        else if (!isSelf && !StringUtils.isEmpty(user.coverPath)) {
            avatarView.setDefaultImageResId(R.drawable.user_img_unknown_user);
            avatarView.setImageUrl(user.coverPath);
        }
        // Click wiring must follow the isSelf decision, because the rows made clickable depend on
        // it.
        checkAppInitialized();
        saveRunningTime();
    }

    /**
     * Hides the edit arrows, the logout row and the points row for another user. The points row is
     * hidden in either mode when LocaleFeatures.isIntegralAvailable(null) is false.
     */
    private void saveRunningTime() {
        logoutLayout.setVisibility(isSelf ? View.VISIBLE : View.GONE);
        if(!isSelf){
            findViewById(R.id.user_nick_next).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_sex_next).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_loc_next).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_signature_next).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_value_layout).setVisibility(View.GONE);
        }
        if(!LocaleFeatures.isIntegralAvailable(null)){
            findViewById(R.id.user_value_layout).setVisibility(View.GONE);
        }
    }

    /**
     * The avatar is clickable in both modes. Another user's screen only adds the shared row; the
     * current user's screen adds the edit rows, the points row and logout.
     */
    private void checkAppInitialized() {
        avatarView.setOnClickListener(this);
        if(!isSelf){
            findViewById(R.id.setting_shared_layout).setOnClickListener(this);
        }else{
            findViewById(R.id.setting_nick_layout).setOnClickListener(this);
            findViewById(R.id.setting_sex_layout).setOnClickListener(this);
            findViewById(R.id.setting_location_layout).setOnClickListener(this);
            findViewById(R.id.setting_signature_layout).setOnClickListener(this);
            findViewById(R.id.user_value_layout).setOnClickListener(this);
            logoutLayout.setOnClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The report menu appears only for another user.
        if(!isSelf){
            getMenuInflater().inflate(R.menu.menu_share_detail_more, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The action bar home button forces a close, so a fragment whose isLoadingRequired is
            // true still closes. Back and swipe pass false instead.
            case android.R.id.home:
                // 如果fragment打开，关闭其他fragment,否则关闭本activity
                popFragment(true);
                break;
            case R.id.more_menu:
                // The dialog has a single report item, so which is always 0 in practice.
                DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                TaskExecutor.execute(new AsyncTask<Object, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Object... params) {
                                        if(user==null){
                                            return false;
                                        }
                                        return SdkCore.getInstance().userMgr.reportUser(user.id);
                                    }
                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        // false covers both a server failure and a null user, and
                                        // both show the network error toast.
                                        if (result) {
                                            ToastUtil.showShortRes(R.string.onroad_msg_report_success);
                                        }
                                        else {
                                            ToastUtil.showShortRes(R.string.svr_network_err);
                                        }
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                };
                String []items = new String[1];
                items[0] = getString(R.string.comm_btn_report);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(items, menuListener);
                builder.show();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For another user, the profile and the share count are fetched in the background. Any
        // exception ends in 0, so the row shows the no-shares text and hides the arrow.
        if(!isSelf){
            TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    try {
                        User curUser = SdkCore.getInstance().userMgr.fetchUserInfo(user);
                        if(curUser!=null){
                            // user is replaced on the worker thread, before onPostExecute fills
                            // the views again from it.
                            user = curUser;
                            return SdkCore.getInstance().userMgr.paiyouqService.resfragManager.getShareCount(user.id);
                        }
                    }
                    catch (TransportException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
                
                @Override
                protected void onPostExecute(Integer result) {
                    sharedCount = result;
                    startVerifyPhoneActivity();
                    if(result==0){
                        sharedNumView.setText(R.string.user_info_shared_no);
                        sharedNextArrow.setVisibility(View.INVISIBLE);
                    }
                    else{
                        sharedNumView.setText(String.valueOf(result));
                        sharedNextArrow.setVisibility(View.VISIBLE);
                    }
                }
            });
        }else{
            // In self mode the current user is read again on every resume, so the points line
            // reflects changes made while the editor screens or UserPointActivity were open.
            user = SdkCore.getInstance().userMgr.getCurrentUser();
            if (user.point != null) {
                 pointsView
                         .setText(Html
                                 .fromHtml(MessageFormat.format(
                                     getString(R.string.point_total_label_param),
                                     "<font color=\"#f36858\">" +user.point.totalPoints  + "</font>", "<font color=\"#f36858\">" +user.point.curWeekPoints+ "</font>")));
             }
        }
    }

    /**
     * Despite its name, this fills the nickname, login name, sex, location and signature views. An
     * empty location shows the comm_unknown text, and sex indexes sexItems directly.
     */
    private void startVerifyPhoneActivity() {
        nickNameView.setString(user.getShowNickName());
        loginNameView.setText(user.getShowLoginName());
        sexView.setText(sexItems[user.sex]);
        locationView.setText(StringUtils.isEmpty(user.location) ? getString(R.string.comm_unknown): user.location);
        signatureView.setString(user.des);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avator_iv:
                // The current user gets the change-avatar dialog. Another user's avatar opens
                // AvataActivity, with at most one of the local and remote paths set and the other
                // left as an empty string.
                if(isSelf){
                    showAvatarDialog();
                }else{
                    // 显示本地的头像
                    String remotePath = "", localPath="";
                    if (!StringUtils.isEmpty(user.localCoverPath) && new File(user.localCoverPath).exists()) {
                        localPath = user.localCoverPath;
                    }
                    else if (!isSelf && !StringUtils.isEmpty(user.coverPath)) {
                        remotePath = user.coverPath;
                    }
                    Intent intent = new Intent(this, AvataActivity.class);
                    intent.putExtra("avata_remote", remotePath);
                    intent.putExtra("avata_local", localPath);
                    startActivity(intent);
                }
                break;
            case R.id.user_value_layout:
                startActivity(new Intent(this, UserPointActivity.class));
                break;
            case R.id.setting_nick_layout:
                // Each editor fragment is created fresh and called with the user through
                // onDataError before showFragment places it.
                currentFragment = new UserNickNameFragment();
                currentFragment.onDataError(user);
                showFragment(currentFragment);
                break;
            case R.id.setting_shared_layout:
                // With zero shares the tap does nothing.
                if(sharedCount>0){
                    Intent myShare = new Intent(this, MineShareActivity.class);
                    myShare.putExtra("extra_user", (Parcelable) user);
                    startActivity(myShare);
                }
                break;
            case R.id.setting_sex_layout:
                showSexDialog();
                break;
            case R.id.setting_location_layout:
                showLocationDialog();
                break;
            case R.id.setting_signature_layout:
                currentFragment = new UserSignatureFragment();
                currentFragment.onDataError(user);
                showFragment(currentFragment);
                break;
            case R.id.setting_logout_layout:
                logout();
                break;
        }
    }

    /**
     * Does nothing for a null fragment or while a fragment is already shown.
     * commitAllowingStateLoss lets the commit go through even after the activity state is saved.
     * The open animations run only when the fragment area is still hidden.
     */
    public void showFragment(AbsFragment fragment) {
        if (fragment == null) {
            return;
        }
        if (fragmentShowing) {
            return;
        }
        fragmentShowing = true;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_area_layout, fragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

        // 为根布局设置动画
        if (fragmentAreaLayout.getVisibility() != View.VISIBLE) {
            fragmentAreaLayout.setAnimation(AnimationUtils.loadAnimation(this, getOpenEnterAnim()));
            fragmentAreaLayout.setVisibility(View.VISIBLE);

            mainAreaLayout.setAnimation(AnimationUtils.loadAnimation(this, getOpenExitAnim()));
            mainAreaLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through onInitComplete, so both paths share popFragment(false).
        onInitComplete();
    }

    @Override
    public void onInitComplete() {
        // 如果fragment打开，关闭其他fragment,否则关闭本activity
        popFragment(false);
    }

    @Override
    public boolean onHorizontalSwipe(boolean isRight, int startX){
        // A right swipe closes the open fragment, or the activity, and consumes the gesture. Other
        // swipes return false.
        boolean ret = false;
        if(isRight){
            popFragment(false);
            ret = true;
        }
        return ret;
    }
    
    /**
     * With the fragment area visible, a fragment whose isLoadingRequired is true blocks a close
     * that is not forced. That early return also leaves fragmentShowing set. With more than one
     * back stack entry, only the top entry is popped. With one entry, for example a single
     * nickname editor, the main area animates back, and the exit animation carries an
     * AbsFragment.FragmentCloseExitAnimListener built from the fragment manager and the fragment
     * area. With no fragment visible, the activity finishes.
     */
    private void popFragment(boolean forceClose) {
        // 如果fragment打开，关闭其他fragment,否则关闭本activity
        if (fragmentAreaLayout.getVisibility() == View.VISIBLE) {
            FragmentManager fm = getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();
            if (currentFragment != null && !forceClose && currentFragment.isLoadingRequired()) {
                return;
            }
            if (count > 1) {
                fm.popBackStack();
            }
            else {
                currentFragment = null;

                mainAreaLayout.setAnimation(AnimationUtils.loadAnimation(this, getCloseEnterAnim()));
                mainAreaLayout.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, getCloseExitAnim());
                animation.setAnimationListener(new AbsFragment.FragmentCloseExitAnimListener(fm, fragmentAreaLayout));
                fragmentAreaLayout.setAnimation(animation);
                getSupportActionBar().setTitle(R.string.activity_title_userinfo);
                // The editors may have changed user while they were open, so its fields are shown
                // again.
                resetProfileViews();
            }
        }
        else {
            finish();
        }
        // Reached after a pop, a close or finish, which lets the next showFragment call proceed.
        fragmentShowing = false;
    }

    private void resetProfileViews() {
        // Uses getShowNickName, as startVerifyPhoneActivity does.
        nickNameView.setString(user.getShowNickName());
        signatureView.setString(user.des);
        if (user.point != null) {
            pointsView
                    .setText(Html
                            .fromHtml(MessageFormat.format(
                                getString(R.string.point_total_label_param),
                                "<font color=\"#f36858\">" +user.point.totalPoints  + "</font>", "<font color=\"#f36858\">" +user.point.curWeekPoints + "</font>")));
        }
    }

    /**
     * The view changes before the server answers. For example, if sex 0 is changed to 1, the view
     * shows sexItems[1] at once. A result of 0 stores the user in the local database. Any other
     * result puts back sex 0 and its label and shows the save-failed toast.
     */
    private void showSexDialog() {
        DialogInterface.OnClickListener sexListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // Captured before the change so that the rollback in onPostExecute can restore it.
                final int myCurSex = user.sex;
                user.sex = which;
                sexView.setText(sexItems[user.sex]);
                TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Object... params) {
                        // 保存性别
                        return SdkCore.getInstance().userMgr.updateUser(user);
                    }
                    @Override
                    protected void onPostExecute(Integer result) {
                        if (result == 0) {
                            SdkCore.getInstance().userMgr.userDao.update(user);
                        }
                        else {
                            user.sex = myCurSex;
                            sexView.setText(sexItems[user.sex]);
                            ToastUtil.showShortRes(R.string.comm_msg_save_failed);
                        }
                    }
                });
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.user_title_set_sex));
        builder.setItems(sexItems, sexListener);
        builder.show();
    }

    /**
     * Item 0 looks up the device location, item 1 clears the location, and any other index saves
     * the user unchanged. A missing location or an empty address returns -1, which takes the
     * failure path. The location view is refreshed after both success and rollback.
     */
    private void showLocationDialog() {
        DialogInterface.OnClickListener sexListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // The value before the change, restored when the update does not return 0.
                final String prevLocation = user.location;
                TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Object... params) {
                        // 获取地址
                        if (which == 0) {
                            VLocationInfo location = SdkCore.getInstance().locationMgr.getLocation(5);
                            if (location == null || StringUtils.isEmpty(location.getAddressWithLevel(2, "·"))) {
                                return -1;
                            }
                            else {
                                user.location = location.getAddressWithLevel(2, "·");
                            }

                        }
                        else if (which == 1) {
                            // An empty location is shown as the comm_unknown text once saved.
                            user.location = "";
                        }
                        // 保存地址
                        return SdkCore.getInstance().userMgr.updateUser(user);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        if (result == 0) {
                            SdkCore.getInstance().userMgr.userDao.update(user);
                        }
                        else {
                            user.location = prevLocation;
                            ToastUtil.showShortRes(R.string.comm_msg_save_failed);
                        }
                        locationView.setText(StringUtils.isEmpty(user.location) ? getString(R.string.comm_unknown): user.location);
                    }
                });
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.user_title_set_location));
        builder.setItems(this.getResources().getStringArray(R.array.user_location_item), sexListener);
        builder.show();
    }

    /**
     * A loading dialog covers the call. If the activity is finishing when the result arrives,
     * nothing more happens and onDestroy dismisses the dialog. A result of 0 marks the user logged
     * off and closes the screen.
     */
    private void logout() {
        TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog = LoadingDialog.show(getAppContext(), getString(R.string.account_logout_wait));
                loadingDialog.setTimeout(10);
            }
            @Override
            protected Integer doInBackground(Object... params) {
                return SdkCore.getInstance().userMgr.logout();
            }
            @Override
            protected void onPostExecute(Integer result) {
                if (isFinishing()) {
                    return;
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (result == 0) {
                    user.isLogon = false;
                    ToastUtil.showShortRes(R.string.user_logout);
                    finish();
                }
                else {
                    ToastUtil.showLongRes(R.string.svr_network_err);
                }
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private void showAvatarDialog() {
        DialogInterface.OnClickListener sexListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                switch (which) {
                    case 0:
                        // Deleting the old file first means the file.exists check on the camera
                        // result only passes for a new capture.
                        FileUtils.deleteFile(tempAvatarPath);
                        Intent prevWayIntent = new Intent(Intent.ACTION_PICK, null);
                        prevWayIntent.setType("image/*");
                        startActivityForResult(prevWayIntent, 2);
                        break;
                    case 1:
                        // Deleted so the exists check after a capture reflects only the new photo.
                        FileUtils.deleteFile(tempAvatarPath);
                        File file = new File(tempAvatarPath);
                        if(VersionUtil.isCameraAvailable(UserInfoActivityRE.this)){
                            Intent newWayIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // 指定调用相机拍照后照片的储存路径
                            newWayIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                            startActivityForResult(newWayIntent, 1);
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(this.getResources().getStringArray(R.array.user_avatar_item), sexListener);
        builder.setTitle(getString(R.string.user_title_set_avatar));
        builder.show();
    }

    /**
     * newVersion chooses the crop action instead of GET_CONTENT. The aspect ratio is fixed at 1:1,
     * while aspX and aspY set the output size. return-data false makes the result arrive through
     * the output Uri rather than the intent extras. Every caller here passes 200, 200, request
     * code 3 and true.
     */
    private void startCropIntent(Uri takeUri, Uri output, int aspX, int aspY,int requestCode, boolean newVersion) {
        Intent intent;
        if(newVersion){
            intent = new Intent("com.android.camera.action.CROP");
        }else{
            intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        }
        intent.setDataAndType(takeUri, "image/*");
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", aspX);
        intent.putExtra("outputY", aspY);
        intent.putExtra("scale", true);//是否保持比例，不足部分填充指定的背景色
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        
        startActivityForResult(intent, requestCode);
    }

    private void startCrop(Uri takeUri,int aspX,int aspY,int requestCode,boolean newVersion) {
        // Crops in place: the source and the output are the same Uri.
        startCropIntent(takeUri, takeUri, aspX, aspY, requestCode,newVersion);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveAvatar(Bitmap bitmap) {
        Logger.info(TAG, "head image - bitmap = " + bitmap);
        // 如果获取的图片bitmap为空,则不对图片进行处理和保存
        if (bitmap != null) {
            if(DeviceConnector.isNetworkSwitching()){
                bitmap = ImageUtils.toRoundedCorners(bitmap,180);
                if(hasRotatedCamera){
                    if(cameraDegree!=0){
                        bitmap = ImageUtils.rotateBitmap(cameraDegree,bitmap);
                    }
                }
                File avaFile = new File(user.getLocalDftCoverPath());
                ImageUtils.savePng(StoreManager.coverDir, avaFile.getName(), bitmap, true);
                // 本地显示头像
                avatarView.setImageBitmap(bitmap);
                if (bitmap != null && bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                user.localCoverPath = avaFile.getAbsolutePath();
                SdkCore.getInstance().userMgr.userDao.update(user);
                SdkCore.getInstance().userMgr.dispatch(655363, user);
                TaskExecutor.execute(new AsyncTask<Object, Void, Void>() {
                    @Override
                    protected Void doInBackground(Object... params) {
                        SdkCore.getInstance().userMgr.paiyouqService.uploadCover(user.localCoverPath, user, userUpdateCallback);
                        return null;
                    }
                });
            }
            else{
                ToastUtil.showLongRes(R.string.svr_network_err);
            }
        }
        
    }

    /**
     * Set when a camera capture returns. cameraDegree holds the EXIF rotation read from the temp
     * file, and saveAvatar applies it.
     */
    private boolean hasRotatedCamera;
    private int cameraDegree;

    // 处理拍照或者是从图库选择图片获取返回结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 1:
                    // photo2: camera
                    File file = new File(tempAvatarPath);
                    // The file check means a camera app that reports OK without writing the file
                    // goes no further.
                    if(resultCode == Activity.RESULT_OK && file.exists()){
                        hasRotatedCamera = true;
                        cameraDegree = ImageUtils.readExifRotation(tempAvatarPath);
                        Logger.info(TAG, "camera degree:" + cameraDegree);
                        startCrop(Uri.fromFile(file), 200,200, 3, true);
                    }
                    break;
                case 2:
                    // photo1: read photos
                    hasRotatedCamera = false;
                    cameraDegree = 0;
                    if (data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            startCropIntent( uri, Uri.fromFile(new File(tempAvatarPath)),200,200, 3, true);
                        }
                    }
                    break;
                case 3:
                    Uri uri = Uri.fromFile(new File(tempAvatarPath));
                    bitmap = loadBitmapFromUri(uri);
                    if (bitmap != null) {
                        saveAvatar(bitmap);
                        // The decoded bitmap is recycled once saveAvatar has returned.
                        bitmap.recycle();
                    }
                    break;
            }
        }
    }
    
    /**
     * Opens the Uri through the ContentResolver and decodes it. Returns null when the file is
     * missing or BitmapFactory cannot decode it. The stream is closed in every case.
     */
    private Bitmap loadBitmapFromUri(Uri uri) {
        Bitmap bmp = null;
        InputStream in = null;
        try {
            in = this.getContentResolver().openInputStream(uri);
            bmp = BitmapFactory.decodeStream(in);
        }
        catch (FileNotFoundException e) {
            Logger.error(TAG, e);
        }finally{
            IoUtils.closeQuietly(in);
        }
        return bmp;
    }

    @Override
    protected void onDestroy() {
        // Dismisses a logout loading dialog that onPostExecute skipped because the activity was
        // finishing.
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

}
