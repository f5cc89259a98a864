/*
 * Shows a user profile page: the signed-in user's own editable profile, or a read-only view of
 * another user passed in the "extra_user" extra. onCreate decides isSelfProfile, fills the views,
 * sets row visibility and registers click handlers. onResume reloads points for the own profile,
 * or fetches the other user's info and share count in the background. Nickname and signature edits
 * open fragments in a fragment area that slides over the main area, and goBack closes them. A new
 * avatar is picked or captured, cropped into TEMP_AVATAR_PATH, decoded on request code 3, saved
 * locally as a rounded PNG and then uploaded in the background.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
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
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.usermgr.callback.CallbackAdapter;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.VersionUtil;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.UserNickNameFragment;
import com.bririrex.app.ui.fragment.UserSignatureFragment;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人/好友/用户资料页
 */
public class UserInfoActivity extends AbsActionbarActivity implements View.OnClickListener {

    /**
     * Fixed scratch file for the avatar flow: deleted before each pick or capture, written by the
     * camera or the cropper, and decoded when request code 3 returns. Every step of the avatar
     * flow reads or writes this one path.
     */
    private static final String          TEMP_AVATAR_PATH = StoreManager.imageDir + "tempAvatar.jpg";

    /**
     * The profile on display. For the own profile it is replaced by the SDK's current user; for
     * another user it may be replaced by fresh data fetched in onResume. It must be non-null after
     * onCreate, because refreshUserInfo and most handlers dereference it.
     */
    private User                         user;
    private View                         rootView;
    private CircleNetworkImageView       avatarView;
    private ViewGroup                    fragmentArea;
    private ViewGroup                    mainArea;
    /**
     * Set by showFragment so a second fragment is not stacked while one is open. goBack clears it
     * on every call except its early return.
     */
    private boolean                      fragmentShowing  = false;
    /**
     * The editing fragment opened most recently. goBack checks its isLoadingRequired to refuse a
     * non-forced back, and clears it when the fragment area closes.
     */
    private AbsFragment                  currentFragment;
    /**
     * Sex labels indexed directly by user.sex and by the item position chosen in showSexDialog, so
     * the array order must match the stored sex values.
     */
    private String[]                     sexItems;
    private EmojiconTextView             nickNameView;
    private TextView                     loginNameView;
    private TextView                     sexView;
    private TextView                     locationView;
    private EmojiconTextView             signatureView;
    private TextView                     logoutView;
    private TextView                     pointsView;
    /**
     * Defaults to true, so with no extras or no parcelable user the page treats itself as the own
     * profile.
     */
    private boolean                      isSelfProfile    = true;
    private TextView                     sharedNumView;
    /**
     * Filled by the background fetch in onResume. The shared row opens MineShareActivity only
     * while this is above zero.
     */
    private int                          sharedCount      = 0;
    private ImageView                    sharedNextView;
    /** 高级信息的修改 */
    private View                         advandInfoLayout;
    private TextView                     advandInfoView;

    private LoadingDialog                loadingDialog;
    /**
     * Exif rotation read from the captured photo when request code 1 returns, and applied later in
     * saveAvatarBitmap.
     */
    private int                          cameraDegree;
    /**
     * Set to true when a camera capture returns. saveAvatarBitmap rotates only when this is true
     * and cameraDegree is non-zero.
     */
    private boolean                      cameraRotated;
    /**
     * Callback for the background cover upload. An error shows a network toast only while the
     * activity is resumed. The toast is posted with runOnUiThread so it is shown on the main
     * thread, whichever thread reports the error.
     */
    private CallbackAdapter              uploadCallback   = new CallbackAdapter() {
        @Override
        public void onError(Object result, Exception ex) {
            if (isActivityResumed()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                });
            }
        };

        @Override
        public void onFinish(Object result) {
            super.onFinish(result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info);
        getSupportActionBar().setTitle(R.string.activity_title_userinfo);
        enableGestures(true);
        rootView = findViewById(R.id.root);
        fragmentArea = (ViewGroup) findViewById(R.id.fragment_area_layout);
        mainArea = (ViewGroup) findViewById(R.id.main_area_layout);

        avatarView = (CircleNetworkImageView) findViewById(R.id.avator_iv);
        nickNameView = (EmojiconTextView) findViewById(R.id.user_nick_tv);
        loginNameView = (TextView) findViewById(R.id.user_login_tv);
        sexView = (TextView) findViewById(R.id.user_sex_tv);
        locationView = (TextView) findViewById(R.id.user_loc_tv);
        signatureView = (EmojiconTextView) findViewById(R.id.user_signature_tv);
        logoutView = (TextView) findViewById(R.id.setting_logout_layout);
        sexItems = getResources().getStringArray(R.array.user_sex_item);
        pointsView = (TextView) findViewById(R.id.points_num);
        sharedNumView = (TextView) findViewById(R.id.user_shared_num);
        sharedNextView = (ImageView) findViewById(R.id.user_shared_next);
        advandInfoLayout = findViewById(R.id.setting_advand_info_layout);
        advandInfoView = (TextView) findViewById(R.id.advand_info_tv);
        // Expects a parcelable User under "extra_user". A null loginName is replaced with "" so
        // the equals call below cannot throw.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            user = (User) extras.getParcelable("extra_user");
            if (user != null) {
                if (user.loginName == null) user.loginName = "";
                User localUser = SdkCore.getInstance().userMgr.getCurrentUser();
                // Counts as the own profile only when a current user exists, is logged on and has
                // the same loginName. For example, a logged-on current user "amy" and an extra
                // user "amy" give true; no current user gives false.
                isSelfProfile = localUser == null ? false : localUser.isLogon && user.loginName.equals(localUser.loginName);
            }
        }

        // 个人中心获取下积分
        if (isSelfProfile) {
            // The passed user is swapped for the SDK's current user, so later edits change that
            // object. This path needs getCurrentUser to return non-null, because point is read
            // straight away.
            user = SdkCore.getInstance().userMgr.getCurrentUser();
            if (null != user.point) {
                // Each number is wrapped in a font tag so Html.fromHtml colours it. The two tagged
                // strings are passed as MessageFormat arguments 0 (total) and 1 (this week).
                String pointStr1 = "<font color=\"#f36858\">" + user.point.totalPoints + "</font>";
                String pointStr2 = "<font color=\"#f36858\">" + user.point.curWeekPoints + "</font>";
                pointsView.setText(Html.fromHtml(MessageFormat.format(getString(R.string.point_total_label_param), pointStr1, pointStr2)));
            }
        }

        // Text fields are filled before the avatar, and refreshUserInfo runs again whenever user
        // is replaced.
        refreshUserInfo();
        // Prefers the locally saved avatar when its path is set and the file still exists.
        // Otherwise it loads the remote cover URL with an unknown-user placeholder. With neither,
        // the view keeps its layout image.
        if (!StringUtils.isEmpty(user.localCoverPath) && new File(user.localCoverPath).exists()) {
            avatarView.setImageDrawable(Drawable.createFromPath(user.localCoverPath));
        } else if (!StringUtils.isEmpty(user.coverPath)) {
            avatarView.setDefaultImageResId(R.drawable.user_img_unknown_user);
            avatarView.setImageUrl(ImageUrlUtils.getDefaultImgUrl(user.coverPath));
        }
        // Registers the click handlers, which differ between the own profile and another user's,
        // then adjusts row visibility.
        checkAppInitialized();

        saveRunningTime();
    }

    /**
     * 按是否是个人中心设置各项的显示
     */
    private void saveRunningTime() {
        // The shared-posts row is shown only for other users. The logout row is hidden here in
        // both cases.
        View layout = findViewById(R.id.setting_shared_layout);

        logoutView.setVisibility(View.GONE);
        layout.setVisibility(isSelfProfile ? View.GONE : View.VISIBLE);//是否是个人中心

        // On another user's profile the edit arrows are made INVISIBLE rather than GONE, so the
        // row layout keeps its spacing.
        if (!isSelfProfile) {
            // 不是个人中心隐藏右箭头
            findViewById(R.id.img_arrows_head).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_nick_next).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_sex_next).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_loc_next).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_signature_next).setVisibility(View.INVISIBLE);
            /*隐藏我的积分*/
            findViewById(R.id.user_value_layout).setVisibility(View.GONE);
        }
        //按地区功能隐藏我的积分
        if(!LocaleFeatures.isIntegralAvailable(null)){
            // Runs after the self-profile check, so the points row is hidden if either condition
            // calls for it, even on the own profile.
            findViewById(R.id.user_value_layout).setVisibility(View.GONE);
        }
    }

    /**
     * 设置各项的点击事件
     */
    private void checkAppInitialized() {
        // The avatar is clickable on every profile and opens the full-size viewer. The editable
        // rows are wired only for the own profile.
        avatarView.setOnClickListener(UserInfoActivity.this);
        if (!isSelfProfile) {
            findViewById(R.id.setting_shared_layout).setOnClickListener(this);

        } else {
            // The head row opens the avatar source dialog, while a tap on the avatar image itself
            // only views it.
            findViewById(R.id.layout_head).setOnClickListener(this);
            findViewById(R.id.setting_nick_layout).setOnClickListener(this);
            findViewById(R.id.setting_sex_layout).setOnClickListener(this);
            findViewById(R.id.setting_location_layout).setOnClickListener(this);
            findViewById(R.id.setting_signature_layout).setOnClickListener(this);
            findViewById(R.id.setting_advand_info_layout).setOnClickListener(this);
            findViewById(R.id.user_value_layout).setOnClickListener(this);
            logoutView.setOnClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Anything not handled here goes to the superclass, whose result is returned.
        boolean isConsumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow passes forceBack true, so it closes an open fragment even while
                // that fragment reports loading, unlike the back key and the swipe.
                goBack(true);
                break;

            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }

        return isConsumed;
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // This page never waits for a device connection.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from UserAdvandInfoEditActivity shows the updated
        // advanced-info label.
        startVerifyPhoneActivity();
        if (!isSelfProfile) {
            // For another user, the network refresh runs off the main thread, and onPostExecute
            // updates the views on the main thread.
            TaskExecutor.execute(new AsyncTask() {
                @Override
                protected Object doInBackground(Object... params) {
                    return fetchSharedCount(params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    showSharedCount((Integer) result);
                }

                protected Integer fetchSharedCount(Object... params) {
                    try {
                        // 刷新对方信息
                        User temp = SdkCore.getInstance().userMgr.fetchUserInfo(user);
                        if(temp != null){
                            user = temp;
                            return SdkCore.getInstance().userMgr.paiyouqService.resfragManager.getShareCount(user.id);
                        }
                    } catch (TransportException te) {
                        te.printStackTrace();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A null fetch result or any exception gives 0, which the page shows as the
                    // "no shares" text with the arrow hidden.
                    return 0;
                }

                protected void showSharedCount(Integer count) {
                    sharedCount = count;
                    // Redraws the text fields because the fetch may have replaced user.
                    refreshUserInfo();
                    if (count == 0) {
                        sharedNumView.setText(R.string.user_info_shared_no);
                        sharedNextView.setVisibility(View.INVISIBLE);
                    } else {
                        sharedNumView.setText(String.valueOf(count));
                        sharedNextView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        else {
            // For the own profile, the current user and the points text are reloaded on each
            // resume, for example after returning from UserPointActivity.
            user = SdkCore.getInstance().userMgr.getCurrentUser();
            if (null != user.point) {
                String pointStr1 = "<font color=\"#f36858\">" + user.point.totalPoints + "</font>";
                String pointStr2 = "<font color=\"#f36858\">" + user.point.curWeekPoints + "</font>";
                pointsView.setText(Html.fromHtml(MessageFormat.format(getString(R.string.point_total_label_param), pointStr1, pointStr2)));
            }
        }

    }

    private void startVerifyPhoneActivity() {
        // The advanced-info row is visible only when GlobalConfig reports the mainland-only
        // configuration.
        if (!GlobalConfig.isChineseMainlandOnly()) {
            advandInfoLayout.setVisibility(View.GONE);
        } else {
            advandInfoLayout.setVisibility(View.VISIBLE);
        }
        // The label is cleared when the current user has secrecyInfo that reports valid. Otherwise
        // it shows the user_info_shared_no string.
        if (null != SdkCore.getInstance().userMgr.getCurrentUser() && null != SdkCore.getInstance().userMgr.getCurrentUser().secrecyInfo && SdkCore.getInstance().userMgr.getCurrentUser().secrecyInfo.isValid()) {
            advandInfoView.setText("");
        } else {
            advandInfoView.setText(R.string.user_info_shared_no);
        }
    }


    private void refreshUserInfo() {
        // sexItems[user.sex] requires user.sex to lie within the array bounds.
        nickNameView.setString(user.getShowNickName());
        loginNameView.setText(user.getShowLoginName());
        sexView.setText(sexItems[user.sex]);
        // A null or empty location is shown as the comm_unknown string.
        locationView.setText(StringUtils.isEmpty(user.location) ? getString(R.string.comm_unknown) : user.location);
        signatureView.setString(user.des);
    }

    @Override
    public void onClick(View v) {
        String localPath;
        String remotePath;
        switch (v.getId()) {
            case R.id.layout_head:
                showAvatarDialog();
                break;
            case R.id.avator_iv:
                // Passes "" instead of null when the local file is missing or the remote path is
                // empty, so AvataActivity always gets both extras.
                localPath = StringUtils.isEmpty(user.localCoverPath) || !(new File(user.localCoverPath).exists()) ? "" : user.localCoverPath;
                remotePath = StringUtils.isEmpty(user.coverPath) ? "" : user.coverPath;
                Intent it = new Intent(this, AvataActivity.class);
                it.putExtra("avata_remote", remotePath);
                it.putExtra("avata_local", localPath);
                startActivity(it);
                break;
            // 跳转到我的积分
            case R.id.user_value_layout:
                startActivity(new Intent(this, UserPointActivity.class));
                break;

            case R.id.setting_nick_layout:
                currentFragment = new UserNickNameFragment();
                // The user object is handed to the fragment through onDataError before it is
                // shown. refreshProfileText later redisplays nickname and signature from user when
                // the fragment area closes.
                currentFragment.onDataError(user);
                showFragment(currentFragment);
                break;
            case R.id.setting_advand_info_layout: {
                Intent intent = new Intent(this, UserAdvandInfoEditActivity.class);
                // The secrecyInfo extra is added only when present, so UserAdvandInfoEditActivity
                // may start without it.
                if (null != SdkCore.getInstance().userMgr.getCurrentUser().secrecyInfo) {
                    intent.putExtra("advand_info_bundle", (Parcelable) SdkCore.getInstance().userMgr.getCurrentUser().secrecyInfo);
                }
                startActivity(intent);
            }
            break;

            case R.id.setting_shared_layout:
                // Taps are ignored while the count is 0, including before the background fetch has
                // finished.
                if (sharedCount > 0) {
                    Intent intent = new Intent(this, MineShareActivity.class);
                    intent.putExtra("extra_user", (Parcelable) user);
                    startActivity(intent);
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

    public void showFragment(AbsFragment fragment) {
        // A null fragment, or a request while another fragment is showing, is ignored.
        if (fragment != null && !fragmentShowing) {
            fragmentShowing = true;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_area_layout, fragment);
            transaction.addToBackStack(null);
            // commitAllowingStateLoss lets the transaction go ahead even after the activity state
            // has been saved.
            transaction.commitAllowingStateLoss();
            // The slide animation runs only when the area is first opened. The main area becomes
            // GONE so it no longer takes touches.
            if (fragmentArea.getVisibility() != View.VISIBLE) {
                fragmentArea.setAnimation(AnimationUtils.loadAnimation(this, getOpenEnterAnim()));
                fragmentArea.setVisibility(View.VISIBLE);
                mainArea.setAnimation(AnimationUtils.loadAnimation(this, getOpenExitAnim()));
                mainArea.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same non-forced path as a swipe, so a fragment that is loading
        // keeps the page open.
        onInitComplete();
    }

    @Override
    public void onInitComplete() {
        goBack(false);
    }

    @Override
    public boolean onHorizontalSwipe(boolean fromLeft, int pointerCount) {
        boolean isHandled = false;

        // Only swipes from the left are consumed. Returning false for the other direction leaves
        // them to the caller.
        if (fromLeft) {
            goBack(false);
            isHandled = true;
        }

        return isHandled;
    }

    private void goBack(boolean forceBack) {
        // User can back to main activity
        if (fragmentArea.getVisibility() == View.VISIBLE) {
            FragmentManager fm = getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();

            // A loading fragment blocks a non-forced back. Returning here also leaves
            // fragmentShowing set.
            if (currentFragment != null && currentFragment.isLoadingRequired() && !forceBack) {
                return;
            }
            // With one editing fragment open the count is 1, so the whole area is animated out and
            // the main area restored instead of popping a single entry. Deeper stacks pop one
            // entry per call.
            if (count <= 1) {
                currentFragment = null;
                mainArea.setAnimation(AnimationUtils.loadAnimation(this, getCloseEnterAnim()));
                mainArea.setVisibility(View.VISIBLE);
                Animation alist = AnimationUtils.loadAnimation(this, getCloseExitAnim());
                // The exit animation gets a listener built from the fragment manager and the
                // fragment area.
                alist.setAnimationListener(new AbsFragment.FragmentCloseExitAnimListener(fm, fragmentArea));
                fragmentArea.setAnimation(alist);
                getSupportActionBar().setTitle(R.string.activity_title_userinfo);
                // Only nickname, signature and points are redrawn, the fields a fragment edit can
                // change.
                refreshProfileText();

            } else {
                fm.popBackStack();
            }

        } else {
            // Back to home list
            finish();
        }

        // Reached after closing, popping or finishing, so showFragment accepts a new fragment
        // again.
        fragmentShowing = false;
    }

    /** 只显示部分字段 */
    private void refreshProfileText() {
        // Uses the raw nickName, while refreshUserInfo shows getShowNickName.
        nickNameView.setString(user.nickName);
        signatureView.setString(user.des);
        if (null != user.point) {
            String pointStr1 = "<font color=\"#f36858\">" + user.point.totalPoints + "</font>";
            String pointStr2 = "<font color=\"#f36858\">" + user.point.curWeekPoints + "</font>";
            pointsView.setText(Html.fromHtml(MessageFormat.format(getString(R.string.point_total_label_param), pointStr1, pointStr2)));
        }
    }

    private void showSexDialog() {
        DialogInterface.OnClickListener sexListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // Optimistic update: the new sex is shown at once, and oldSex is kept so a failed
                // save can restore it.
                final int oldSex = user.sex;
                user.sex = which;
                sexView.setText(sexItems[user.sex]);
                TaskExecutor.execute(new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        return saveSex(params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        onSexSaved((Integer) result);
                    }

                    protected Integer saveSex(Object... params) {
                        // updateUser's status decides the outcome: onSexSaved treats 0 as success
                        // and any other value as failure.
                        return SdkCore.getInstance().userMgr.updateUser(user, true);
                    }

                    protected void onSexSaved(Integer status) {
                        if (status == 0) {
                            // Only a successful server save is written to the local DAO, so the
                            // local copy never holds a value the server rejected.
                            SdkCore.getInstance().userMgr.userDao.update(user);

                        } else {
                            user.sex = oldSex;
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

    private void showLocationDialog() {
        DialogInterface.OnClickListener avatarListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // Unlike sex, the location is changed only inside the background task, and this
                // old value is restored if the save fails.
                final String oldLocation = user.location;


                TaskExecutor.execute(new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        return saveLocation(params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        onLocationSaved((Integer) result);
                    }

                    protected Integer saveLocation(Object... params) {

                        // Item 0 uses the current position and item 1 clears the location. Any
                        // other position re-saves the unchanged location.
                        if (which == 0) {
                            VLocationInfo location = SdkCore.getInstance().locationMgr.getLocation(5);
                            // Without a location, or with an empty two-level address joined by a
                            // middle dot, it returns -1 without calling the server, and
                            // onLocationSaved handles that as a failure.
                            if (location == null || StringUtils.isEmpty(location.getAddressWithLevel(2, "\u00b7"))) {
                                return -1;
                            }
                            user.location = location.getAddressWithLevel(2, "\u00b7");

                        } else if (which == 1) {
                            user.location = "";

                        }
                        // user.location has already been changed on the background thread at this
                        // point, and onLocationSaved puts it back on failure.
                        return SdkCore.getInstance().userMgr.updateUser(user, true);
                    }

                    protected void onLocationSaved(Integer status) {
                        if (status == 0) {
                            SdkCore.getInstance().userMgr.userDao.update(user);
                        } else {
                            user.location = oldLocation;
                            ToastUtil.showShortRes(R.string.comm_msg_save_failed);
                        }
                        // The label is refreshed after success and after rollback alike, so it
                        // always shows the value user now holds.
                        locationView.setText(StringUtils.isEmpty(user.location) ? getString(R.string.comm_unknown) : user.location);
                    }

                });

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.user_title_set_location));
        builder.setItems(getResources().getStringArray(R.array.user_location_item), avatarListener);
        builder.show();
    }

    private void logout() {
        TaskExecutor.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                return logoutInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onLogoutDone((Integer) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // onPreExecute runs on the main thread, so the wait dialog is shown before the
                // background logout starts.
                loadingDialog = LoadingDialog.create(getAppContext(), getString(R.string.account_logout_wait));
                loadingDialog.setTimeout(10);
            }

            protected Integer logoutInBackground(Object... params) {
                return SdkCore.getInstance().userMgr.logout();
            }

            protected void onLogoutDone(Integer status) {
                // Results that arrive while the activity is finishing or not resumed are dropped.
                // A dialog still open then is dismissed in onDestroy.
                if (!isFinishing() && isActivityResumed()) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Status 0 means success. MainActivity is started with SINGLE_TOP so an
                    // instance already on top is reused, and then this page finishes.
                    if (status == 0) {
                        user.isLogon = false;
                        ToastUtil.showShortRes(R.string.user_logout);
                        Intent intent = new Intent(UserInfoActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                }
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private void showAvatarDialog() {
        DialogInterface.OnClickListener avatarListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // Item 0 picks from the gallery with request code 2, and item 1 takes a photo with
                // request code 1. Both results arrive in onActivityResult.
                switch (which) {
                    case 0:
                        // Deleting the scratch file first means a leftover image cannot be taken
                        // for the new one.
                        FileUtils.deleteFile(TEMP_AVATAR_PATH);
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setType("image/*");
                        startActivityForResult(intent, 2);
                        break;

                    case 1:
                        FileUtils.deleteFile(TEMP_AVATAR_PATH);
                        File tempFile = new File(TEMP_AVATAR_PATH);
                        // If no camera is available, the camera item does nothing.
                        if (VersionUtil.isCameraAvailable(UserInfoActivity.this)) {
                            Uri outputFileUri ;
                            Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Up to API 23 a plain file Uri is passed. On newer versions a
                            // FileProvider content Uri is used with a read grant, because exposing
                            // file Uris to other apps throws from API 24 on.
                            if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) {
                                outputFileUri = Uri.fromFile(tempFile);
                            }else{
                                intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                outputFileUri = FileProvider.getUriForFile(
                                        UserInfoActivity.this,
                                        "com.gazer.apps.camera.takephoto.fileprovider",
                                        new File(TEMP_AVATAR_PATH));
                            }
                            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            startActivityForResult(intentFromCapture, 1);
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(getResources().getStringArray(R.array.user_avatar_item), avatarListener);
        builder.setTitle(getString(R.string.user_title_set_avatar));
        builder.show();
    }

    /**
     * Builds either a crop intent or a GET_CONTENT intent with a 1:1 aspect and an outputX by
     * outputY size, then starts it with the given request code. With needNewFile on API levels
     * above 25, the input becomes the MediaStore Uri of the scratch file.
     */
    private void startImageAction(Uri uri, Uri outUri, int outputX, int outputY, int requestCode, boolean crop, boolean needNewFile) {
        Intent intent = null;
        if (crop) {
            intent = new Intent("com.android.camera.action.CROP");
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        }

        //SDK 版本大于25时，改用媒体库中临时头像文件的uri
        if (Build.VERSION.SDK_INT > 25 && needNewFile)
            uri = getMediaUri(this, new File(TEMP_AVATAR_PATH));


        Logger.info("UserInfoActivity", "startImageAction inputUri:" + uri);
        intent.setDataAndType(uri, "image/*");
        // The crop extras are added even when the intent is GET_CONTENT.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);

        if (Build.VERSION.SDK_INT > 25 && needNewFile) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, new File(TEMP_AVATAR_PATH));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        }

        // With return-data false the result is expected in the output target, not in the returned
        // Intent. Request code 3 therefore decodes TEMP_AVATAR_PATH.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and builds a
     * content Uri from its id. If there is no row but the file exists, it inserts one and returns
     * the new Uri. Otherwise it returns null.
     */
    public static Uri getMediaUri(Context context, File source) {
        String path = source.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
        Uri uri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else if (source.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            // The cursor is closed on both the found and the not-found path before returning.
            cursor.close();
        }
        return uri;
    }

    private void startCrop(Uri uri, int outputX, int outputY, int requestCode, boolean crop) {
        // The same Uri serves as input and output, and needNewFile is true, so on API levels above
        // 25 the input is replaced by the scratch file's MediaStore Uri.
        startImageAction(uri, uri, outputX, outputY, requestCode, crop, true);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveAvatarBitmap(Bitmap bitmap) {
        Logger.info("UserInfoActivity", "head image - bitmap = " + bitmap);
        if (bitmap != null) {
            // Continues only when DeviceConnector.isNetworkSwitching returns true. Otherwise it
            // shows the network error toast and saves nothing.
            if (DeviceConnector.isNetworkSwitching()) {
                Bitmap roundBitmap = ImageUtils.toRoundedCorners(bitmap, 180);

                int degree = cameraDegree;
                // Rotation applies only after a camera capture with a non-zero Exif degree. For
                // example, 90 on a listed device becomes 0 before rotateBitmap runs.
                if (cameraRotated && degree != 0) {
                    int writeSettingsDegree = showWriteSettingsPrompt(degree);
                    roundBitmap = ImageUtils.rotateBitmap(writeSettingsDegree, roundBitmap);
                }
                File localFile = new File(user.getLocalDftCoverPath());
                // The PNG goes into StoreManager.coverDir under the file name of the user's
                // default local cover path, and localCoverPath is then pointed at that same path.
                ImageUtils.savePng(StoreManager.coverDir, localFile.getName(), roundBitmap, true);
                avatarView.setImageBitmap(roundBitmap);
                if (null != roundBitmap && roundBitmap.isRecycled()) {
                    roundBitmap.recycle();
                }

                user.localCoverPath = localFile.getAbsolutePath();
                // The local record is updated before the upload starts, so the new avatar path
                // survives even if the upload fails.
                SdkCore.getInstance().userMgr.userDao.update(user);
                SdkCore.getInstance().userMgr.dispatch(655363, user);

                // The upload runs off the main thread, and its failure is reported through
                // uploadCallback.
                TaskExecutor.execute(new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object ... objects) {
                        return uploadInBackground(objects);
                    }

                    protected Void uploadInBackground(Object ... objects) {
                        SdkCore.getInstance().userMgr.paiyouqService.uploadCover(user.localCoverPath, user, uploadCallback);
                        return null;
                    }
                });
            } else {
                ToastUtil.showLongRes(R.string.svr_network_err);
            }
        }
    }

    /**
     * 部分机型拍照后的旋转角度需要减去90度
     */
    private int showWriteSettingsPrompt(int degree) {
        // For example, a 270-degree Exif rotation becomes 180 on a listed device.
        if (isSpecialDevice()) {
            return degree -= 90;
        }

        return degree;
    }

    private boolean isSpecialDevice() {
        // The list is rebuilt on each call. A device matches only when model, Build.VERSION.SDK
        // string and release are all equal.
        List<DeviceInfo> specialDeviceInfoList = new ArrayList<>();
        DeviceInfo deviceInfo = new DeviceInfo("SM-N7508V","18","4.3");
        DeviceInfo deviceInfo1 = new DeviceInfo("SM-G9350","23", "6.0.1");

        specialDeviceInfoList.add(deviceInfo);
        specialDeviceInfoList.add(deviceInfo1);

        DeviceInfo currentDeviceInfo = new DeviceInfo(Build.MODEL, Build.VERSION.SDK, Build.VERSION.RELEASE);

        for (DeviceInfo info: specialDeviceInfoList) {
            if (info.equals(currentDeviceInfo)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Value holder whose equals and hashCode compare all three fields null-safely, so list entries
     * match the current device by content.
     */
    static class DeviceInfo {
        String model;
        String sdkVersion;
        String release;

        public DeviceInfo(String model, String sdkVersion, String release) {
            this.model = model;
            this.sdkVersion = sdkVersion;
            this.release = release;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DeviceInfo that = (DeviceInfo) o;

            if (model != null ? !model.equals(that.model) : that.model != null)
                return false;
            if (sdkVersion != null ? !sdkVersion.equals(that.sdkVersion) : that.sdkVersion != null)
                return false;
            return release != null ? release.equals(that.release) : that.release == null;

        }

        @Override
        public int hashCode() {
            // The fields are combined with the usual 31 multiplier, in line with equals, so equal
            // instances get equal hashes.
            int result = model != null ? model.hashCode() : 0;
            result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
            result = 31 * result + (release != null ? release.hashCode() : 0);
            return result;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, capture or crop ends the avatar flow at this step.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            // 如果是直接从相册获取
            case 2:
                //删除本地背景图
                File bgFile = new File(user.getLocalBgPath());
                // Deletes the user's local background image file before the picked image is
                // handled.
                if (bgFile.exists()) {
                    Logger.info("UserInfoActivity", user.getLocalBgPath() + " is delete ");
                    FileUtils.deleteFile(user.getLocalBgPath());
                }

                // Without a returned Uri nothing further happens.
                if (data == null || data.getData() == null) return;
                Uri inputUri = data.getData();
                if (inputUri == null) return;
                //获取路径转换成uri
                String inputUrlpath = ImageUtils.getFilePath(this,inputUri);
                Logger.info("UserInfoActivity","inputUri:" + inputUri + " " + inputUrlpath);
                // A picked image that resolves to a file path is cropped from a file Uri.
                // Otherwise the original content Uri is used. Both write a 200 by 200 crop to the
                // scratch file under request code 3.
                if(inputUrlpath != null){
                    startImageAction(Uri.fromFile(new File(inputUrlpath)),
                            Uri.fromFile(new File(TEMP_AVATAR_PATH)),
                            200, 200,
                            3,true,false);
                }else {
                    startImageAction(inputUri,
                            Uri.fromFile(new File(TEMP_AVATAR_PATH)),
                            200, 200,
                            3,true,false);
                }

                break;
            //拍照
            case 1:
                //删除本地背景图
                File cameraFile = new File(user.getLocalBgPath());
                if (cameraFile.exists()) {
                    Logger.info("UserInfoActivity", user.getLocalBgPath() + " is delete ");
                    FileUtils.deleteFile(user.getLocalBgPath());
                }
                File picture = new File(TEMP_AVATAR_PATH);
                // Continues only when the camera actually wrote the scratch file.
                if (resultCode == RESULT_OK && picture.exists()) {
                    cameraRotated = true;
                    // The Exif degree is stored for saveAvatarBitmap, which runs after the crop
                    // result arrives.
                    cameraDegree = ImageUtils.readExifRotation(TEMP_AVATAR_PATH);
                    Logger.info("UserInfoActivity", "camera degree:" + cameraDegree);
                    Uri cameraUri;
                    if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M ) {
                        cameraUri = Uri.fromFile(picture);
                    }else{
                        cameraUri = Uri.fromFile(picture);
                        // On newer versions the camera package is granted read and write access to
                        // the Uri before cropping.
                        grantUriPermission("com.android.camera", cameraUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // startCrop passes needNewFile true, unlike the gallery path, which passes
                    // false.
                    startCrop(cameraUri, 200, 200, 3,true);
                }
                break;

            // 处理裁剪的图片
            case 3:
                Bitmap cutBitmap = null;
                try {
                    // Decoded at about 200 by 200 from the crop output. A decode exception is
                    // logged and leaves cutBitmap null, which skips saving.
                    cutBitmap = ImageUtils.decodeSampled(TEMP_AVATAR_PATH, 200, 200);
                } catch (Exception e) {
                    Logger.error("UserInfoActivity", e.toString());
                }

                if (cutBitmap != null) {
                    saveAvatarBitmap(cutBitmap);
                    // The decoded bitmap is recycled once saveAvatarBitmap returns.
                    cutBitmap.recycle();
                }
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses a logout dialog still open when onLogoutDone dropped its result, so the dialog
        // does not outlive the activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    @Override
    public void finish() {
        // Every finish reports RESULT_OK to the caller, whichever path closed the page.
        setResult(RESULT_OK);
        super.finish();
    }
}
