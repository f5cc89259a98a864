/*
 * Base for screens that have an action bar: it applies the app locale and open/close animations,
 * wires the activity to the SDK managers, and records how long each screen stays visible and
 * running. onCreate reads the phone, network and account managers from SdkCore and registers a
 * message listener that can open phone verification; onDestroy undoes that registration and
 * cancels tracked tasks. While the screen is shown in sensor rotation mode and system auto-rotate
 * is off, onResume turns system auto-rotate on and onPause turns it back off. On Android M and
 * later, writing that setting needs a permission, asked for through a dialog and the system
 * settings page, with onActivityResult finishing the pending change. An optional gesture detector
 * placed in front of touch dispatch turns flings into swipe callbacks, and a right swipe closes
 * the screen by default.
 */
package com.bririrex.app.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.debug.hv.ViewServer;
import com.fennera.gazer.R;
import com.umeng.analytics.MobclickAgent;
import com.bririrex.app.LocaleContextWrapper;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.network.NetworkManager;
import com.bririrex.app.sdk.bz.resmgr.resource.ResourceManager;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.TouchHitTest;
import com.bririrex.app.ui.statusbar.StatusBarUtil;
import com.bririrex.app.ui.task.Cancellable;
import com.bririrex.app.ui.task.TaskHost;
import com.bririrex.app.ui.task.TaskRegistry;
import com.bririrex.app.ui.startup.OpenTimeException;
import com.bririrex.app.ui.video.VideoOperateMgr;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

/**
 * 非普通Activity，有导航栏的基类Activity
 */
public abstract class AbsActionbarActivity extends AppCompatActivity implements MsgListener, TaskHost{

    /**
     * Starts as this base class's name and is replaced in onCreate by the concrete subclass name,
     * so every log line names the real screen.
     */
    private String className = AbsActionbarActivity.class.getSimpleName();
                      /**
                       * Log tag shared by the two running-time lines written in saveRunningTime.
                       */
                      private String runningTimeTag = "RunningTime";
                      /**
                       * startTime is set in onStart and read in onStop for the running-time total;
                       * resumeTime and pauseTime bracket the visible period whose length is
                       * reported as online time in onPause.
                       */
                      private long startTime, runningTime, resumeTime, pauseTime;
                      /**
                       * Whole seconds between the last onResume and onPause, kept only long enough
                       * to be checked and recorded.
                       */
                      private int onlineSeconds;
                      /**
                       * Set to the activity itself in onCreate; getAppContext falls back to the
                       * application context while it is still null.
                       */
                      private Context appContext;
                      /**
                       * The three managers are read from SdkCore in onCreate and may be null, so
                       * every use is guarded.
                       */
                      protected PhoneManager phoneManager;
                      protected NetworkManager networkManager;
                      protected AccountService userManager;
                      /** 界面是否自动旋转*/
                      private boolean autoRotateEnabled = true;
                      /** 界面显示期间是否需要开启系统自动旋转*/
                      protected boolean orientationLocked = false;
                      /**  屏幕可旋转*/
                      protected boolean screenRotatable = true;
                      /** 手势处理*/
                      private GestureDetector gestureDetector;
                      /**
                       * Created once by enableGestures and kept when gestures are turned off, so
                       * its swiped flag stays readable by dispatchTouchEvent.
                       */
                      private SwipeGestureListener gestureListener;
                      /**
                       * Only read by setThemeColor, which skips the color change while it is null.
                       */
                      private View statusBarView;
                      /**
                       * Created lazily by addTask; onDestroy cancels every task still in it.
                       */
                      private TaskRegistry stateListeners;
                      /**
                       * True from onResume until onStop, so it stays true while a dialog covers
                       * the screen and the activity is only paused.
                       */
                      private boolean resumed = false;
                      /**
                       * Set at the start of onDestroy, before dialogs and listeners are torn down,
                       * so callbacks that check it stop early.
                       */
                      private boolean activityDestroyed = false;
                      /**
                       * Color resource that setThemeColor stores and applies to the status bar
                       * view.
                       */
                      private int themeColorRes = R.color.comm_theme_color;
                      /**
                       * True from the moment the write-settings prompt is shown until
                       * onActivityResult runs; leaving for the settings page pauses this activity,
                       * and the flag stops onPause from opening a second prompt meanwhile.
                       */
                      private boolean awaitingSettingsResult;
                      /**
                       * Made once in onCreate without a cancel button and reused for each prompt;
                       * showWriteSettingsPrompt replaces its confirm listener on every show.
                       */
                      private TwoButtonDialog permissionDialog;

                      /**
                       * Registered with the account service in onCreate for message 655620 and
                       * unregistered in onDestroy.
                       */
                      private MsgListener statusListener = new MsgListener(){
                          
                          @Override
                          public boolean onMessage(int what, Object obj) {
                              // Only message 655620 is handled; all others fall through to default
                              // and do nothing.
                              switch (what) {
                                  case 655620:
                                  /** 海外版本无需手机绑定*/
                                  if (userManager != null && !GlobalConfig.overseas) {
                                      // Phone verification starts only when the account service
                                      // returns a user whose temporary contact is empty; a null
                                      // user is skipped.
                                      User user = userManager.init();
                                      if (user != null && StringUtils.isEmpty(user.getTemporaryContact())) {
                                          startVerifyPhoneActivity();
                                      }
                                  }
                                  break;
                              
                                default:
                                  break;
                              }
                              // Always returns false, whatever the message.
                              return false;
                          }
                      };

                          /**
                           * Subclasses answer whether the screen needs the device connection; when
                           * true, onResume switches back to the recording network.
                           */
                          protected abstract boolean isDeviceConnectionRequired();
                          
                          @Override
                          protected void attachBaseContext(Context newBase) {
                              // Every resource lookup of the activity then uses
                              // GlobalConfig.locale instead of the system locale.
                              super.attachBaseContext(LocaleContextWrapper.wrap(newBase, GlobalConfig.locale));
                          }

                          @Override
                          protected void onCreate(Bundle savedInstanceState) {
                              // Reset here because the flag is only set again in onDestroy.
                              activityDestroyed = false;
                              // getClass gives the concrete subclass, so logs show, for example,
                              // the settings screen's name rather than the base class.
                              className = this.getClass().getSimpleName();
                              appContext = this;
                              Logger.info(className, "onCreate");
                              
                              /** 检查Application是否已初始化*/
                              checkAppInitialized();
                              // The transition is overridden before super.onCreate so the open
                              // animations from the overridable getters apply to this launch.
                              overridePendingTransition(getOpenEnterAnim(), getOpenExitAnim());
                              super.onCreate(savedInstanceState);
                              
                              // In developer builds the window is registered with ViewServer so
                              // the view hierarchy can be inspected; onResume marks it focused and
                              // onDestroy removes it.
                              if(GlobalConfig.developers) {
                                  ViewServer.get(this).addWindow(this);
                              }
                              
                              phoneManager = SdkCore.getInstance().phoneMgr;
                              networkManager = phoneManager != null ? phoneManager.networkManager : null;
                              userManager = SdkCore.getInstance().userMgr;
                              
                              // The verification listener is not registered on the verification
                              // screen itself or in overseas builds, so that screen cannot open
                              // another copy of itself.
                              if(userManager != null && !GlobalConfig.overseas && !(this instanceof VerfyPhoneActivity)) {
                                  userManager.register(655620, statusListener);
                              }
                              // Captures the system auto-rotate setting once at creation; a
                              // missing value counts as off. onResume and onPause only touch the
                              // setting when it was off here.
                              if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
                                  autoRotateEnabled = false;
                              } else {
                                  autoRotateEnabled = true;
                              }
                              // Pairs with VideoOperateMgr.onActivityDestroy in onDestroy.
                              VideoOperateMgr.getInstance().addActivity(this);
                              
                              // In the car variant lockOrientation ignores both arguments and
                              // forces landscape; the window is also made full screen.
                              if(GlobalConfig.isBeltetixCar()) {
                                  lockOrientation(true, false);
                                  // 不需要显示状态栏
                                  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                                          WindowManager.LayoutParams.FLAG_FULLSCREEN); 
                              }
                              // The dialog is built with getAppContext, which is this activity now
                              // that appContext is set.
                              permissionDialog = DialogFactory.createInfoDialog(getAppContext(),getString(R.string.open_write_setting_permission_hint));
                              permissionDialog.setCancelVisible(false);
                              StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.comm_theme_color));
                              if (getSupportActionBar() != null) {
                                  getSupportActionBar().setElevation(0);//去掉阴影
                                  // Applying downloaded resources needs the action bar, so it runs
                                  // only inside this null check.
                                  onDeviceConfirmed();
                              }
                              // If the resources still carry a locale other than
                              // GlobalConfig.locale, they are updated in place so strings loaded
                              // later in setup use the app locale.
                              Configuration configuration = getAppContext().getResources().getConfiguration();
                              if (configuration != null && !configuration.locale.equals(GlobalConfig.locale)) {
                                  Logger.info(className, "onConfigurationChanged newConfig.locale = " + configuration.locale + ", GlobalConfig.curLocale = " + GlobalConfig.locale);
                                  configuration.locale = GlobalConfig.locale;
                                  getAppContext().getResources().updateConfiguration(configuration, null);
                              }
                          }

                          /**
                           * Applies the downloaded navigation bar background and status bar color,
                           * but only in the BelteTix variant, when old resources exist and a
                           * background is loaded. A null or empty color falls back to the theme
                           * color.
                           */
                          private void onDeviceConfirmed() {
                              // resMgr is read with no null check before its fields are used.
                              ResourceManager resMgr = SdkCore.getInstance().resourceMgr;
                              if (resMgr.isOldResourceExists() && resMgr.navBarBackground != null&& GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix) {
                                  getSupportActionBar().setBackgroundDrawable(resMgr.navBarBackground);
                                  String updateColor = resMgr.updateColor;
                                  if (updateColor == null || TextUtils.isEmpty(updateColor)) {
                                      StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.comm_theme_color));
                                  }else {
                                      StatusBarUtil.setStatusBarColor(this,resMgr.parseColor(updateColor));
                                  }
                              }
                          }

                          /**
                           * 设置主题顶部颜色
                           * @param themeColorRes
                           */
                          public void setThemeColor(int themeColorRes) {
                              // The resource is stored even when there is no view yet, and applied
                              // immediately only if statusBarView exists.
                              this.themeColorRes = themeColorRes;
                              if (statusBarView != null)
                                  statusBarView.setBackgroundColor(getResources().getColor(this.themeColorRes));
                          }

                          @Override
                          protected void onStart() {
                              Logger.info(className, "onStart");
                              super.onStart();
                              // Taken after super.onStart; saveRunningTime subtracts it in onStop.
                              // Example: onStart at 1,000 ms and onStop at 31,000 ms add 30,000 ms
                              // to the total.
                              startTime = System.currentTimeMillis();
                          }

                          @Override
                          protected void onRestart() {
                              Logger.info(className, "onRestart");
                              super.onRestart();
                          }

                          @Override
                          protected void onResume() {
                              Logger.info(className, "onResume");
                              if(GlobalConfig.developers) {
                                  ViewServer.get(this).setFocusedWindow(this);
                              }
                              // Set before super.onResume, so fragments resuming inside it already
                              // see the screen as resumed.
                              resumed = true;
                              super.onResume();
                              resumeTime = System.currentTimeMillis();
                              // Throws unless the application passes the check, which stops the
                              // resume.
                              checkAppInitialized();
                              // Makes this screen the application's current activity.
                              VApplication.getInstance().currentActivity = this;
                              // Analytics session tracking is skipped in the Custom_roadeyes
                              // variant and when log collection is disabled; onPause follows the
                              // same rule so the calls stay paired.
                              if(GlobalConfig.AppVariant.Custom_roadeyes != GlobalConfig.variant) {
                                  if (GlobalConfig.isLogCollectEnabled()) {
                                      MobclickAgent.onResume(this);
                                  }
                              }
                              // When TaskExecutor reports this activity as blocked, the network
                              // switch, run-scene update and rotation handling below are all
                              // skipped.
                              if (TaskExecutor.isBlocked(this))
                                  return;
                              if (isDeviceConnectionRequired() && networkManager != null) {
                                  /** 重置网络为录像网络*/
                                  networkManager.switchToRecordedNetwork();
                              }
                              if(phoneManager != null) {
                                  phoneManager.statusMgr.updateRunScene();
                              }
                              /*********************************** 以下为自动旋转操作 ***********************************/
                              if (!autoRotateEnabled && orientationLocked) {
                                  // From Android M, writing system settings needs the
                                  // write-settings grant; without it the user is asked, and the
                                  // write happens later in onActivityResult.
                                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                      if (Settings.System.canWrite(this)) {
                                          Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                                      } else {
                                          /** 启动对话框*/
                                          if (!permissionDialog.isShowing()&&!awaitingSettingsResult) {
                                              // Request code 27 tells onActivityResult to turn
                                              // auto-rotate on after the grant.
                                              showWriteSettingsPrompt(27);
                                          }
                                      }
                                  } else {
                                      // Before M no runtime grant is needed, so the setting is
                                      // written directly.
                                      Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                                  }
                              }
                          }

                          @Override
                          protected void onPause() {
                              Logger.info(className, "onPause");
                              super.onPause();
                              pauseTime = System.currentTimeMillis();
                              if(SdkCore.getInstance().statisticMgr != null){
                                  // Elapsed time is truncated to whole seconds. Example: resume at
                                  // 10,000 ms and pause at 75,500 ms give 65 s, which is recorded;
                                  // 0 s or 3600 s and more are only logged.
                                  onlineSeconds = (int) ((pauseTime - resumeTime)/1000);
                                  if(onlineSeconds > 0 && onlineSeconds < 3600){
                                      SdkCore.getInstance().statisticMgr
                                              .recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.OTHER_ONLINE_TIME, onlineSeconds));
                                  }else {
                                      Logger.info(className, "onLineTime error = " + onlineSeconds);
                                  }
                              }
                              if(GlobalConfig.AppVariant.Custom_roadeyes != GlobalConfig.variant) {
                                  if (GlobalConfig.isLogCollectEnabled()) {
                                      MobclickAgent.onPause(this);
                                  }
                              }
                              /*********************************** 以下为自动旋转操作 ***********************************/
                              if (!autoRotateEnabled && orientationLocked) {
                                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                      if (Settings.System.canWrite(this)) {
                                          Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                                      } else {
                                          /** 启动对话框*/
                                          if (!permissionDialog.isShowing()&&!awaitingSettingsResult) {
                                              // Request code 28 tells onActivityResult to turn
                                              // auto-rotate off after the grant.
                                              showWriteSettingsPrompt(28);
                                          }
                                      }
                                  } else {
                                      Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                                  }
                              }
                          }
                          
                          /*********************************** 以下为自动旋转操作 ***********************************/
                          private void showWriteSettingsPrompt(final int requestCode) {
                              // Set before the dialog shows, so the onPause and onResume checks
                              // stop prompting until onActivityResult clears it.
                              awaitingSettingsResult = true;
                              permissionDialog.setConfirmClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                      // The settings page opens only from M onward; both callers
                                      // reach this method only on M or later.
                                      permissionDialog.dismiss();
                                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                          try {
                                              // Opens the write-settings page for this package
                                              // only, so the user sees the grant switch for this
                                              // app.
                                              Intent settingIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                                              settingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                              // The request code passes through to
                                              // onActivityResult to pick which value to write.
                                              startActivityForResult(settingIntent, requestCode);
                                          } catch (ActivityNotFoundException e) {
                                              // If no settings activity exists, the error is
                                              // logged and awaitingSettingsResult stays true, so
                                              // no further prompt appears.
                                              Logger.error(className,e.toString());
                                          }
                                      }
                                  }
                              });
                              permissionDialog.show();
                          }
                          /** 系统设置--应用--特殊权限中
                           * 修改系统设置权限页面的返回结果，不管是否授权，都会回调此方法。
                           */
                          @Override
                          protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                              super.onActivityResult(requestCode, resultCode, data);
                              // Cleared for every request code, including ones not started by the
                              // prompt.
                              awaitingSettingsResult = false;
                              switch (requestCode) {
                                  case 27:
                                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                          // The settings page returns whether or not the user
                                          // granted, so the grant is checked again before writing;
                                          // without it nothing is written and the next onResume or
                                          // onPause may prompt again.
                                          if (Settings.System.canWrite(this)) {
                                              Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                                          }
                                      }
                                      break;
                                  case 28:
                                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                          if (Settings.System.canWrite(this)) {
                                              Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                                          }
                                      }
                                      break;
                                  
                                  default:
                                      break;
                              }
                          }
                          
                          @Override
                          protected void onStop() {
                              Logger.info(className, "onStop");
                              // Cleared before super.onStop, matching the set in onResume.
                              resumed = false;
                              super.onStop();
                              checkAppInitialized();
                              // Outside the car variant the phone reconnects to Wi-Fi when the
                              // screen stops.
                              if (networkManager != null && GlobalConfig.isNotBeltetixCar()) {
                                  networkManager.reconnectWifi();
                              }
                              if(phoneManager != null) {
                                  phoneManager.statusMgr.updateRunScene();
                              }
                              // Adds this start-to-stop period to the stored running total.
                              saveRunningTime();
                          }

                          @Override
                          protected void onDestroy() {
                              Logger.info(className, "onDestroy");
                              if(GlobalConfig.developers) {
                                  ViewServer.get(this).removeWindow(this);
                              }
                              // Marked destroyed before dialogs are cleared and listeners removed,
                              // so code called during teardown already sees the state.
                              activityDestroyed = true;
                              // Removes the dialogs tied to this activity.
                              BaseDialog.clearAll(this);
                              checkAppInitialized();
                              // Ends the registration made by VideoOperateMgr.addActivity in
                              // onCreate.
                              VideoOperateMgr.getInstance().onActivityDestroy(this);
                              LoginGate.clearCallback(this);
                              if (userManager != null) {
                                  // Without this the account service would keep a listener that
                                  // can start activities from a destroyed screen.
                                  userManager.unregisterAll(statusListener);
                              }
                              // Cancels every task added through addTask that was not removed
                              // first.
                              if(stateListeners != null) stateListeners.cancelAll(true);
                              // The superclass teardown runs last, after the app-level cleanup.
                              super.onDestroy();
                          }

                          @Override
                          public void finish() {
                              Logger.info(className, "finish");
                              super.finish();
                              // The close animations must be set right after super.finish to apply
                              // to this exit.
                              overridePendingTransition(getCloseEnterAnim(), getCloseExitAnim());
                          }

                          @Override
                          public void onBackPressed() {
                              Logger.info(className, "onBackPressed");
                              // An exception from the default back handling is logged instead of
                              // propagating.
                              try {
                                  super.onBackPressed();
                              } catch (Exception e) {
                                  Logger.logException(className, e);
                              }
                          }

                          /**
                           * 初始化Application完成
                           */
                          public void onInitComplete() {

                          }

                          /**
                           * Empty hook for SDK events; subclasses override it.
                           */
                          public void onSdkEvent(int event, Object data) {

                          }

                          /** Hands the action bar to a custom view; the screen then sets its own view. */
                          public void initCustomActionBar() {
                              if (getSupportActionBar() != null) {
                                  getSupportActionBar().setDisplayShowCustomEnabled(true);
                              }
                          }

                          /**
                           * Lets a screen whose action bar depends on its current page rebuild it; the pages
                           * (AbsFragment) call it when they resume or pause.
                           */
                          public void refreshActionBar() {

                          }

                          /**
                           * 初始化界面Views完成
                           */
                          public void onSetupComplete() {

                          }
                          
                          /**
                           * 界面是否生命周期处于已经Resume但未Stop状态。注意：当有Dislog出现时，即使Activity生命周期处在Pause
                           * 但此时对Activity内部组件操作仍然是有效的，这时isActivityResumed状态值为true
                           */
                          public boolean isActivityResumed() {
                              // Plain flag read; see resumed for when it changes.
                              return resumed;
                          }
                          
                          /** 界面是否生命周期处于已经OnDestroy状态*/
                          public boolean isActivityDestroyed() {
                              return activityDestroyed;
                          }
                          
                          /**
                           * 返回当前Context，未设置时返回Application的Context
                           */
                          public final Context getAppContext() {
                              // Before onCreate sets appContext the application context is
                              // returned.
                              return appContext == null ? VApplication.getAppContext() : appContext;
                          }

                          @Override
                          public boolean onKeyDown(int keyCode, KeyEvent event) {
                              // The menu key is consumed and goes no further.
                              if (keyCode == KeyEvent.KEYCODE_MENU) {
                                  return true;
                              }
                              return super.onKeyDown(keyCode, event);
                          }

                          @Override
                          public boolean onMessage(int what, Object data) {
                              // Default message handler: handles nothing and returns false.
                              return false;
                          }

                          /**
                           * The four getters give the horizontal slide animations used by onCreate
                           * and finish; subclasses override them for other transitions.
                           */
                          public int getOpenEnterAnim() {
                              return R.anim.window_horizontal_open_enter;
                          }

                          public int getOpenExitAnim() {
                              return R.anim.window_horizontal_open_exit;
                          }

                          public int getCloseEnterAnim() {
                              return R.anim.window_horizontal_close_enter;
                          }

                          public int getCloseExitAnim() {
                              return R.anim.window_horizontal_close_exit;
                          }

                          @Override
                          public void onConfigurationChanged(Configuration newConfig) {
                              // A system locale change is replaced by GlobalConfig.locale before
                              // super handles it, so the screen keeps the app language.
                              if (newConfig != null && !newConfig.locale.equals(GlobalConfig.locale)) {
                                  Logger.info(className, "onConfigurationChanged newConfig.locale = " + newConfig.locale + ", GlobalConfig.curLocale = " + GlobalConfig.locale);
                                  newConfig.locale = GlobalConfig.locale;
                              }
                              super.onConfigurationChanged(newConfig);
                          }

                          /**
                           * 多次调用该方法总是会更新方向状态。
                           * 
                           * @param lock true:跟随传感器旋转，false:固定屏幕方向
                           * @param landscape true:横屏，false：竖屏
                           */
                          public void lockOrientation(boolean lock, boolean landscape) {
                              // In the car variant both arguments are ignored and landscape is
                              // forced; orientationLocked is still set, which turns on the
                              // auto-rotate handling in onResume and onPause.
                              if (GlobalConfig.isBeltetixCar()) {
                                  // 车机强制横屏
                                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                  orientationLocked = true;
                              } else {
                                  // Only sensor mode sets orientationLocked, the condition for
                                  // changing the system auto-rotate setting while this screen is
                                  // visible.
                                  if (lock) {
                                      /** 跟随传感器旋转*/
                                      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                      orientationLocked = true;
                                  } else {
                                      /** 固定横屏或竖屏*/
                                      if (landscape) {
                                          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                      } else {
                                          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                      }
                                      // A fixed orientation clears orientationLocked, so onResume
                                      // and onPause stop touching the system setting.
                                      orientationLocked = false;
                                  }
                              }
                          }

                          /**
                           * A null runnable is ignored; others are posted to the application's
                           * main handler, which runs them later on the UI thread even when called
                           * from it.
                           */
                          public void postToUiThread(Runnable r) {
                              if (r != null) {
                                  VApplication.getInstance().mainHandler.post(r);
                              }
                          }

                          /**
                           * Same as postToUiThread but after delayMillis; null is ignored.
                           */
                          public void postDelayedToUi(Runnable r, long delayMillis) {
                              if (r != null) {
                                  VApplication.getInstance().mainHandler.postDelayed(r, delayMillis);
                              }
                          }

                          /**
                           * 手势处理
                           */
                          private class SwipeGestureListener implements GestureDetector.OnGestureListener {
                              /**
                               * Set by onFling and cleared by onDown at the start of each gesture;
                               * dispatchTouchEvent reads it to swallow events after a handled
                               * swipe.
                               */
                              private boolean swiped = false;

                              @Override
                              public boolean onDown(MotionEvent e) {
                                  swiped = false;
                                  return false;
                              }

                              @Override
                              public void onShowPress(MotionEvent e) {

                              }

                              @Override
                              public boolean onSingleTapUp(MotionEvent e) {
                                  return false;
                              }

                              @Override
                              public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                                  // Returning true for scrolls has no effect on dispatch, which
                                  // reads only the swiped flag.
                                  return true;
                              }

                              @Override
                              public void onLongPress(MotionEvent e) {

                              }

                              @Override
                              public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                  // A swipe needs at least 80 px of travel along its axis and must
                                  // fit the 30-degree angle test of TouchHitTest.
                                  final int kSwipeMinDistance = 80;
                                  final int kSwipeMinDegrees = 30;

                                  /** 横向滑动*/
                                  if (TouchHitTest.isHorizontalSwipe(e1, e2, kSwipeMinDegrees)) {
                                      // Start minus end, so a negative value means the finger
                                      // moved right. Example: x from 100 to 250 gives -150, 150 px
                                      // is at least 80, and onHorizontalSwipe(true, 150) is
                                      // called.
                                      int distanceX = (int)(e1.getX() - e2.getX());
                                      if (Math.abs(velocityX) > 0 && Math.abs(distanceX) >= kSwipeMinDistance) {
                                          // swiped takes the handler's answer, so an unhandled
                                          // swipe does not swallow the touch.
                                          swiped = onHorizontalSwipe(distanceX < 0 ? true : false, Math.abs(distanceX));
                                          return swiped;
                                      }
                                  }

                                  if (TouchHitTest.isVerticalSwipe(e1, e2, kSwipeMinDegrees)) {
                                      // Negative means the finger moved down, the same way as the
                                      // horizontal case.
                                      int distanceY = (int)(e1.getY() - e2.getY());
                                      if (Math.abs(velocityY) > 0 && Math.abs(distanceY) >= kSwipeMinDistance) {
                                          swiped = onVerticalSwipe(distanceY < 0 ? true : false, Math.abs(distanceY));
                                          return swiped;
                                      }
                                  }
                                  // Flings that are too short, too slow or too far off-axis are
                                  // not treated as swipes.
                                  return false;
                              }
                          }

                          /**
                           * Enabling reuses an existing listener and detector; disabling drops
                           * only the detector, so dispatchTouchEvent stops feeding it.
                           */
                          public void enableGestures(boolean enable) {
                              if (enable) {
                                  if (gestureListener == null) {
                                      gestureListener = new SwipeGestureListener();
                                  }
                                  if(gestureDetector == null) {
                                      gestureDetector = new GestureDetector(this, gestureListener);
                                  }
                              } else {
                                  // Dropping the detector also stops dispatchTouchEvent from
                                  // reading the listener's swiped flag.
                                  gestureDetector = null;
                              }
                          }

                          /**
                           * 水平滑动
                           * 
                           * @param isSwipeRight true = 滑动方向为左至右，false = 滑动方向为右至左
                           * @param distance 滑动距离
                           */
                          public boolean onHorizontalSwipe(boolean isSwipeRight, int distance) {
                              // Default: a left-to-right swipe finishes the screen and counts as
                              // handled; right-to-left is ignored.
                              boolean swiped = false;
                              if (isSwipeRight) {
                                  finish();
                                  swiped = true;
                              }
                              return swiped;
                          }

                          /**
                           * 垂直滑动
                           * 
                           * @param isSwipeDown true = 滑动方向为下，false = 滑动方向为上
                           */
                          public boolean onVerticalSwipe(boolean isSwipeDown, int distance) {
                              // Default ignores vertical swipes; subclasses override it.
                              return false;
                          }

                          @Override
                          public boolean dispatchTouchEvent(MotionEvent ev) {
                              if(gestureDetector != null) {
                                  // The detector sees every event before the views, so a fling can
                                  // be caught even when a child view would handle it.
                                  gestureDetector.onTouchEvent(ev);
                                  // After a handled fling the lifting event is consumed here and
                                  // not given to the views, which keeps a tap from firing under a
                                  // swipe; the next down resets the flag.
                                  if (gestureListener != null && gestureListener.swiped) {
                                      return true;
                                  }
                              }
                              try {
                                  // An exception from normal dispatch is logged and the event is
                                  // reported as consumed.
                                  return super.dispatchTouchEvent(ev);
                              } catch (Exception e) {
                                  Logger.info(className, e.toString());
                              }
                              return true;
                          }
                          
                          /**
                           * 检查应用初始化状态，App未在SplashActivity完成初始化时抛出异常
                           */
                          private void checkAppInitialized() {
                              // Returns only when VApplication.exiting is true and SdkCore reports
                              // ready; in any other case it throws OpenTimeException, which stops
                              // the lifecycle step that called it.
                              if (VApplication.getInstance().exiting && SdkCore.getInstance().isReady()) {
                                  return;
                              }
                              throw new OpenTimeException("******** VApplication reinit out of SplashActivity. ******** " + VApplication.getInstance().exiting);
                          }

                          private void startVerifyPhoneActivity() {
                              // Posted to SdkCore's handler, so the check and launch run there
                              // later.
                              SdkCore.getInstance().handler.post(new NamedTask("") {

                                  @Override
                                  public void execute() {
                                      // The static isOpened flag is set before the launch, so
                                      // several screens handling the same message open only one
                                      // verification screen.
                                      if(!VerfyPhoneActivity.isOpened) {
                                          VerfyPhoneActivity.isOpened = true;
                                          Intent intent = new Intent(AbsActionbarActivity.this,VerfyPhoneActivity.class);
                                          // Number and area code start empty, and bind type 2 is
                                          // passed through to the verification screen.
                                          intent.putExtra("extra_number", "");
                                          intent.putExtra("extra_area_code", "");
                                          intent.putExtra("extra_bind_phone_type", 2);
                                          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                          startActivity(intent);
                                      }
                                  }});
                          }
                          
                          /**
                           * 计算应用运行总时间，写入到本地缓存
                           */
                          private void saveRunningTime() {
                              // Elapsed time since onStart, in milliseconds.
                              runningTime = System.currentTimeMillis() - startTime;
                              long runningTotalTime = 0;
                              /** 获取应用程序当前运行的总时间*/
                              runningTotalTime = (Long) PreferenceHelper.getValue("app_last_running_time_taglong", 0L);
                              runningTotalTime = runningTotalTime + runningTime;
                              PreferenceHelper.putValue("app_last_running_time_taglong", runningTotalTime);

                              Logger.info(runningTimeTag, className + " running time: " + runningTime);
                              Logger.info(runningTimeTag, "app total running time: " + runningTotalTime);
                          }
                          
                          @Override
                          public void addTask(Cancellable cancellable) {
                              // The registry is made on first use; onDestroy cancels whatever it
                              // still holds.
                              if(stateListeners == null) stateListeners = new TaskRegistry();
                              stateListeners.addTask(cancellable);
                          }
                          
                          @Override
                          public void removeTask(Cancellable cancellable) {
                              // A no-op when no task was ever added.
                              if(stateListeners != null) stateListeners.removeTask(cancellable);
                          }

                          /** Values that the screen's parts keep with it by key, e.g. the live controller's play time. */
                          private final SparseArray<Object> data = new SparseArray<Object>();

                          public void setData(int key, Object value) {
                              // put replaces any value already stored under the same key.
                              data.put(key, value);
                          }
                      }
