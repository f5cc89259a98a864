/*
 * Measures how long activities deriving from AbsActionbarActivity or AbsDftActivity take to open
 * and reports slow ones. As a lifecycle callback, it remembers one such activity and its create
 * time in onActivityCreated, and records a start time for every activity in onActivityStarted.
 * When the remembered activity resumes, it posts a SlowOpenReporter 50 ms later on the main
 * looper. Over the thresholds, the reporter shows a toast and submits a background task that
 * appends one line to a log file. Only one activity is remembered at a time, so a later create
 * replaces an earlier pending one.
 */
package com.bririrex.app.ui.startup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsDftActivity;
import com.bririrex.app.ui.helper.ToastUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * activity 打开耗时统计，对onCreate,onResume耗时比较明显跟踪提示，大约超过500ms的提示并记录日志
 */
public class ActivityOpenTracker implements Application.ActivityLifecycleCallbacks {
  /**
   * Static and shared by all reporters; it is only read through currentTimestamp in the reporter
   * constructor.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd/ HH:mm:ss");
  private long startTime, createTime, resumeTime;
  Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Cleared on resume, so each tracked create yields at most one report.
   */
  private Activity activity;

  private static String currentTimestamp() {
    return "[" + dateFormat.format(new Date()) + "] ";
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    if (activity instanceof AbsActionbarActivity || activity instanceof AbsDftActivity) {
      this.activity = activity;
      this.createTime = System.currentTimeMillis();
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Set for every activity, tracked or not; the reporter gets whatever start came last before
    // the resume.
    this.startTime = System.currentTimeMillis();
  }

  @Override
  public void onActivityResumed(Activity activity) {
    this.resumeTime = System.currentTimeMillis();
    if (this.activity == activity) {
      this.activity = null;
      // The 50 ms delay stands in for the moment the screen is shown, and the main looper lets the
      // reporter show a toast.
      handler.postDelayed(
          new SlowOpenReporter(activity.getClass().getSimpleName(), createTime, startTime,
              resumeTime), 50);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {

  }

  static class SlowOpenReporter implements Runnable {
    String activityName;// activity名
    long createTime, startTime, resumeTime, screenTime;// 各项时间点
    String timestamp;

    SlowOpenReporter(String activityName, long createTime, long startTime, long resumeTime) {
      this.activityName = activityName;
      this.createTime = createTime;
      this.startTime = startTime;
      this.resumeTime = resumeTime;
      // Taken at resume, not when the log line is later written.
      this.timestamp = currentTimestamp();
    }

    @Override
    public void run() {
      screenTime = System.currentTimeMillis();
      // Returns without reporting unless create-to-start reaches 300 ms or create-to-screen
      // reaches 500 ms; e.g. start 200 ms and screen 600 ms after create reports, since 600 is not
      // below 500.
      StringBuilder sb = new StringBuilder(activityName).append(" open too slow(ms)");
      // 创建到启动超过300ms或到显示超过500ms，就提示
      if (startTime - createTime < 300 && screenTime - createTime < 500)
        return;

      sb.append("\nonCreate:").append(startTime - createTime);
      // Every figure is counted from createTime, so the values add up over the phases instead of
      // timing each phase alone.
      sb.append("\nonResume: ").append(resumeTime - createTime);
      sb.append("\nscreenShow: ").append(screenTime - createTime);
      // 显示提示
      ToastUtil.showLong(sb.toString());
      // 写入日志
      new NamedTask("profile_activity_open_time") {
        @Override
        public void execute() {
          // The log keeps only the total create-to-screen time.
          writeLog(screenTime - createTime, activityName);
        }
      }.submit();
    }

    private void writeLog(long costTime, String activityName) {
      FileWriter writer = null;
      try {
        // The file name is joined to logDir by plain concatenation, with no separator added.
        File file = new File(StoreManager.logDir + "openSlowActivity.txt");
        if (!file.exists()) {
          file.createNewFile();
        }
        // Opened in append mode, so each report adds one line.
        writer = new FileWriter(file, true);
        writer.append(timestamp).append(costTime + "").append("(ms)").append(activityName)
            .append("\n");
        // 将缓存数据写入文件
        writer.flush();
      } catch (Exception e) {
        // Failures are logged and dropped; the toast has already been shown.
        Logger.error("ActivityStartStatistics", e);
      } finally {
        // 关闭文件流
        IoUtils.closeQuietly(writer);
      }
    }
  }
}
