/*
 * Shows the user's driving summary: a score with a comment, mileage, duration and event counts,
 * plus a chart of this month's daily scores. onCreateView looks up the views and renders the total
 * and month data that MotionTrackManager already caches, then starts DriveInfoLoadTask if either
 * part is stale. That task fetches from the cloud, updates the cache and renders again from it. On
 * the first resume the four score circles play a chained animation that ends by showing the score.
 * A screenshot can be shared only after shareReady has been set by the loading path and the score
 * view is visible.
 */
package com.bririrex.app.ui.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackDayInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackMonthInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackTotalInfo;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.settings.SingleFileManager;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.DateTimeFields;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.SpanHelper;
import com.bririrex.app.ui.task.WeakAsyncTask;
import com.bririrex.app.ui.widget.SimpleChartLineView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 个人主页，行车
 */
public class DriveFragment extends AbsTabFragment implements View.OnClickListener {
	/**
	 * Root of the stats layout. The circles and text views are looked up inside it, and it is the
	 * view captured when sharing.
	 */
	private View rootView;
	private View bigCircleView;
	private View middleCircleView;
	private View smallCircleView;
	private View topCircleView;
    private TextView scoreText;
    private TextView scoreDescText;
    private TextView driveTimeDescText;
    private View mileageLayout;
    private View mileageDivider;
    private TextView mileageText;
    private TextView durationText;
    private TextView accelerationText;
    private TextView brakesText;
    private TextView turnText;
    /**
     * 本月行车统计
     */
    private TextView thisMonthLabelText;
    private TextView thisMonthDescText;
    private SimpleChartLineView chartView;
    
    /**
     * Makes the circle animation run only on the first onResume, not each time the fragment
     * resumes.
     */
    private boolean firstResume=true;
    /**
     * Set once no fetch is needed or once DriveInfoLoadTask has rendered; until then the share
     * button does nothing.
     */
    private boolean shareReady;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_drive, null);
		bindViews(view);
		loadDriveInfo();
		return view;
	}
	
	@Override
    public void onTabVisibleChanged(boolean visible) {
    }
	
    @Override
    protected boolean showBackButton() {
        return false;
    }
	
	/**
	 * Must run before loadDriveInfo, which writes into these views. It also registers this
	 * fragment as the share button's click listener and adjusts text sizes for some locales.
	 */
	void bindViews(View parent) {
		rootView = parent.findViewById(R.id.ll_rootview);
		bigCircleView = rootView.findViewById(R.id.iv_circle_big);
		middleCircleView = rootView.findViewById(R.id.iv_circle_middle);
		smallCircleView = rootView.findViewById(R.id.iv_circle_small);
		topCircleView = rootView.findViewById(R.id.iv_circle_top);
		chartView = (SimpleChartLineView) rootView.findViewById(R.id.chart_line);
		scoreText = (TextView) rootView.findViewById(R.id.tv_score_text);
		scoreDescText = (TextView) rootView.findViewById(R.id.tv_desc_score);
		driveTimeDescText = (TextView) rootView.findViewById(R.id.tv_drive_time_stati_desc);
        mileageLayout = rootView.findViewById(R.id.ll_mileage);
        mileageDivider = rootView.findViewById(R.id.divider_mileage);
		mileageText = (TextView) rootView.findViewById(R.id.tv_mileage);
		durationText = (TextView) rootView.findViewById(R.id.tv_duration);
		accelerationText = (TextView) rootView.findViewById(R.id.tv_acceleration);
		brakesText = (TextView) rootView.findViewById(R.id.tv_brakes);
		turnText = (TextView) rootView.findViewById(R.id.tv_turn);
		thisMonthLabelText = (TextView) rootView.findViewById(R.id.tv_this_month_lable);
		thisMonthDescText = (TextView) rootView.findViewById(R.id.tv_this_month_desc);
		rootView.findViewById(R.id.iv_share_btn).setOnClickListener(this);
		applyLocaleTextSize();
	}
	
	/**
	 * Only for the language_country tags de_DE, fr_FR, ru_RU and pt_PT are the drive-time title
	 * and description set to the font_size_12 dimension. That dimension is read in pixels, hence
	 * COMPLEX_UNIT_PX. Other locales, or a null locale, keep the layout sizes.
	 */
	private void applyLocaleTextSize() {
	    Locale locale = GlobalConfig.locale;
	    if(locale!=null) {
	        String countryLanguage = locale.getLanguage() + "_" + locale.getCountry();
	        if("de_DE".equals(countryLanguage) || "fr_FR".equals(countryLanguage) || "ru_RU".equals(countryLanguage) || "pt_PT".equals(countryLanguage)) {
	            TextView tv_drive_time_stati_title = (TextView) rootView.findViewById(R.id.tv_drive_time_stati_title);
	            int font12 = getResources().getDimensionPixelSize(R.dimen.font_size_12);
	            driveTimeDescText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font12);
	            tv_drive_time_stati_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, font12);
	        }
	    }
	}

	/**
	 * Renders the cached data first so the page fills at once; loadDataIfNeeded then decides
	 * whether a background fetch is required.
	 */
	private void loadDriveInfo() {
	    TrackTotalInfo totalInfo = MotionTrackManager.init().totalInfo;
	    TrackMonthInfo monthInfo = MotionTrackManager.init().monthInfo;
	    renderDriveInfo(totalInfo, monthInfo);
	    loadDataIfNeeded(totalInfo, monthInfo);
	}
	
	/**
	 * Either argument may be null. A null total leaves the summary views as laid out, and a null
	 * month still sets an empty chart on the fixed axes.
	 */
	private void renderDriveInfo(TrackTotalInfo totalInfo, TrackMonthInfo monthInfo) {
	    if(totalInfo!=null){
            //汇总信息的评语
            String comment = totalInfo.driveComment;
            // When no comment is present, one is chosen locally: the no-data text if total time is
            // 0, otherwise an entry from drive_scroe_descs, which must hold at least six entries.
            // The score is tested as at most 30, 60, 70, 80 or 90 in turn, falling to the sixth
            // entry above 90; a score of 75 picks entry 3.
            if(StringUtils.isEmpty(comment)) {
                if (totalInfo.totalTime == 0) {
                    comment = getLocalizedString(R.string.drive_con_none_data_desc);
                } else {
                    String[] scoreDescs = getAppResources().getStringArray(R.array.drive_scroe_descs);
                    if (totalInfo.driveScore <= 30) {
                        comment = scoreDescs[0];
                    } else if (totalInfo.driveScore <= 60) {
                        comment = scoreDescs[1];
                    } else if (totalInfo.driveScore <= 70) {
                        comment = scoreDescs[2];
                    } else if (totalInfo.driveScore <= 80) {
                        comment = scoreDescs[3];
                    } else if (totalInfo.driveScore <= 90) {
                        comment = scoreDescs[4];
                    } else {
                        comment = scoreDescs[5];
                    }
                }
            }
	      
            //渲染
            scoreText.setText(String.valueOf(totalInfo.driveScore));
            scoreDescText.setText(comment);
            // Builds the "since" text from the start time's year and month. For en_US it uses the
            // month name instead, passing month minus one, just as month minus one indexes
            // date_month_names below.
            DateTimeFields leapDateTime = new DateTimeFields(totalInfo.strat);
            String durationDateStr = leapDateTime.year+getLocalizedString(R.string.comm_year)+getContext().getString(
                    R.string.my_journey_to_today, (leapDateTime.month+getLocalizedString(R.string.comm_month)));
            if("en_US".equals(LanguageMgr.getCurrentLanguageTag())) {
                durationDateStr = TimeUtils.getMonthName(leapDateTime.month-1) + " " + leapDateTime.year + " "+getContext().getString(R.string.my_journey_to_today_us);
            }
            driveTimeDescText.setText(durationDateStr);
            // Mileage is hidden when it is zero or negative. Otherwise it is divided by 1000 and
            // shown with one decimal and a km unit, so 12345 shows as 12.3 km.
            if(totalInfo.totalMileage<=0) {
                mileageLayout.setVisibility(View.GONE);
                mileageDivider.setVisibility(View.GONE);
            } else {
                mileageLayout.setVisibility(View.VISIBLE);
                mileageDivider.setVisibility(View.VISIBLE);
                SpannableStringBuilder totalMilage = new SpannableStringBuilder();
                totalMilage.append(StringUtils.formatOneDecimal(totalInfo.totalMileage/1000f));
                totalMilage.append(" ");
                totalMilage.append(SpanHelper.buildHtmlText("km", R.color.comm_text_hint_color));
                mileageText.setText(totalMilage);
            }
            SpannableStringBuilder totalTime = new SpannableStringBuilder();
            // splitDuration gives the number at index 0 and its unit at index 1. The unit gets the
            // hint color, like the km label.
            String[] totalTimeArr = TimeUtils.splitDuration(totalInfo.totalTime);
            totalTime.append(totalTimeArr[0]);
            totalTime.append(" ");
            totalTime.append(SpanHelper.buildHtmlText(totalTimeArr[1], R.color.comm_text_hint_color));
            durationText.setText(totalTime);
            accelerationText.setText(String.valueOf(totalInfo.totalAccelerationNum));
            brakesText.setText(String.valueOf(totalInfo.totalBrakesNum));
            turnText.setText(String.valueOf(totalInfo.totalTurnNum));
        }
        
        //月度信息
        SimpleChartLineView.AxisData leftData = new SimpleChartLineView.AxisData(new int[]{0, 20, 40, 60, 80, 100}, 110);
        SimpleChartLineView.AxisData bottomData = new SimpleChartLineView.AxisData(new int[]{1, 5, 10, 15, 20, 25, 30}, 35);
        List<SimpleChartLineView.DataPoint> lineDatas = new ArrayList<>();
        if(monthInfo!=null) {
            // A month record whose start is 0 is replaced by a freshly built, cleared one, so the
            // labels and chart are drawn from zeroed data rather than from that record.
            if(monthInfo.start==0){
                monthInfo = TrackMonthInfo.bulid();
                monthInfo.clearData();
            }
            String[] monthNames = getAppResources().getStringArray(R.array.date_month_names);
            // Treats month as 1-based, so month 1 picks the first name. Out-of-range values are
            // clamped: 0 maps to the first name and 13 to the last.
            int index = monthInfo.month-1;
            if(index>=monthNames.length) {
                index = monthNames.length - 1;
            } else if(index<0) {
                index = 0;
            }
            String monthName = monthNames[index];
            String stati_txt = getLocalizedString(R.string.drive_lable_this_month_stati);
            String monthLabel = MessageFormat.format(stati_txt, monthName);
            thisMonthLabelText.setText(monthLabel);
            String num_txt = getLocalizedString(R.string.drive_lable_this_month_num);
            // Colors the day count by splitting the template on %s: "a %s b" gives two parts with
            // the count inserted between them. A template with no %s, or with %s at its very end
            // (split drops the trailing empty part), yields one part and falls back to
            // MessageFormat.
            String[] num_txts = num_txt.split("%s");
            if(num_txts.length==2) {
                SpannableStringBuilder monthNums = new SpannableStringBuilder();
                monthNums.append(num_txts[0]);
                monthNums.append(SpanHelper.buildHtmlText(""+monthInfo.validDayNum, R.color.comm_text_color_theme));
                monthNums.append(num_txts[1]);
                thisMonthDescText.setText(monthNums);
            } else {
                thisMonthDescText.setText(MessageFormat.format(getLocalizedString(R.string.drive_lable_this_month_num), monthInfo.validDayNum));
            }
            //月度信息
            for (TrackDayInfo dayInfo : monthInfo.days) {
                SimpleChartLineView.DataPoint lineData = new SimpleChartLineView.DataPoint(dayInfo.monthDay, dayInfo.score);
                lineDatas.add(lineData);
            }
        }
        chartView.setDatas(leftData, bottomData, lineDatas);
    }
	
	/**
	 * Totals need fetching unless the cached totals end today, and month data needs fetching
	 * unless the cache has at least one valid day. A null cache always counts as stale.
	 */
	private void loadDataIfNeeded(TrackTotalInfo totalInfo, TrackMonthInfo monthInfo) {
	    boolean updateTotal = true;
	    if(totalInfo!=null) {
	        if(TimeUtils.isSameDay(totalInfo.end, System.currentTimeMillis())) {//行车汇总信息，非当天数据则更新
	            updateTotal = false;
	        }
	    }
	    boolean updateMonth = true;
	    if(monthInfo!=null) {
	        if(monthInfo.validDayNum!=0) {//月度统计信息，若无行车数据则更新，有则不更新
	            updateMonth = false;
            }
	    }
	    // When nothing is stale, sharing is enabled at once; otherwise it waits for the task's
	    // handleResult.
	    if(updateTotal || updateMonth) {
	        TaskExecutor.execute(new DriveInfoLoadTask(this, updateTotal, totalInfo, updateMonth, monthInfo));
	    } else {
	        shareReady=true;
	    }
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if(firstResume) {
            firstResume=false;
            //延迟启动动画，确保圆环已完成布局测量
            postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    animateCircle(bigCircleView);
                }
            }, 40);
        }
	}
	
	/**
	 * Plays one 300 ms step and chains the next from onAnimationEnd: big, then middle, small and
	 * top. Each of the first three grows from the size of the ring outside it to its own size, and
	 * the big circle starts at its parent's width. For example, a 300 px big circle and a 200 px
	 * middle one give the middle a starting scale of 1.5. The top circle rotates from -30 to 0
	 * degrees instead, and when it ends the score view is shown.
	 */
	private void animateCircle(final View view) {
        Animation zoomAnima;
        float scale = 1;
        final View nextView;
        boolean iszoom = true;
        if(view.equals(bigCircleView)) {
            nextView = middleCircleView;
            float target = ((View)bigCircleView.getParent()).getWidth();
            scale = target*1f/bigCircleView.getWidth();
            // The first step hides all circles, the score and the comment. Each circle becomes
            // visible again only when its own animation starts.
            bigCircleView.setVisibility(View.INVISIBLE);
            middleCircleView.setVisibility(View.INVISIBLE);
            smallCircleView.setVisibility(View.INVISIBLE);
            topCircleView.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.ii_score).setVisibility(View.GONE);
            scoreDescText.setVisibility(View.GONE);
        } else if(view.equals(middleCircleView)) {
            nextView = smallCircleView;
            scale = bigCircleView.getWidth()*1f/middleCircleView.getWidth();
        } else if(view.equals(smallCircleView)) {
            nextView = topCircleView;
            scale = middleCircleView.getWidth()*1f/smallCircleView.getWidth();
        }  else if(view.equals(topCircleView)) {
            nextView = null;
            iszoom = false;
            scoreDescText.setVisibility(View.VISIBLE);
        } else {
            nextView = null;
        }
        if (iszoom) {// 放大
            zoomAnima = new ScaleAnimation(scale, 1f, scale, 1f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {// 旋转动画
            zoomAnima = new RotateAnimation(-30, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        zoomAnima.setRepeatCount(0); // 设置动画的重复次数
        zoomAnima.setDuration(300);
        view.startAnimation(zoomAnima);
        zoomAnima.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 下一层的缩放显示动画开始播放
                if (null!=nextView) {
                    animateCircle(nextView);
                } else {
                    rootView.findViewById(R.id.ii_score).setVisibility(View.VISIBLE);
                }
            }
        });
    }
	
    @Override
    public String getTitle() {
        return getLocalizedString(R.string.user_personal_drive);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_share_btn:
            // Sharing needs the data loaded and the circle animation finished, which is the point
            // at which the score view becomes visible.
            if (!shareReady
                    || rootView.findViewById(R.id.ii_score).getVisibility() != View.VISIBLE) {
                break;
            }
            SingleFileManager.SingleFileInfo fileInfo = SingleFileManager
                    .createInfo(SingleFileManager.SingleFileType.snapshot_drive_score,
                            user.getFlag() + ".jpg");
            fileInfo.deleteOthers(true);
            // Hides the share button during the capture so it does not appear in the screenshot,
            // then shows it again.
            v.setVisibility(View.GONE);
            Bitmap homeMap = ImageUtils.captureView(rootView);
            ImageUtils.saveJpeg(homeMap, fileInfo.filePath);
            v.setVisibility(View.VISIBLE);
            File f = new File(fileInfo.filePath);
            // Shares only if the JPEG was written and the host is an AbsActionbarActivity;
            // otherwise the click does nothing further.
            if (f.exists() && getContext() instanceof AbsActionbarActivity) {
                String imageUrl = ImageFile.toFileUrl(f.getAbsolutePath());
                Uri uri = Uri.parse(imageUrl);
                ShareUtils shareUtils = ShareUtils.getInstance();
                shareUtils.shareFile(getContext(), false, "", uri, ShareUtils.TYPE_IMAGE);
            }
            break;
        }
    }
    
    /**
     * Static, and holds the fragment through WeakAsyncTask, so it can outlive the fragment;
     * getHost returns null once the fragment is gone. The two flags choose which parts to fetch,
     * and parts not fetched keep the values passed in.
     */
    static class DriveInfoLoadTask extends WeakAsyncTask<DriveFragment> {
        boolean needTotalInfo;
        TrackTotalInfo totalInfo;
        boolean needMonthInfo;
        TrackMonthInfo monthInfo;
        
        public DriveInfoLoadTask(DriveFragment target, boolean needTotalInfo, TrackTotalInfo totalInfo, boolean needMonthInfo, TrackMonthInfo monthInfo) {
            super(target);
            this.needTotalInfo = needTotalInfo;
            this.totalInfo = totalInfo;
            this.needMonthInfo = needMonthInfo;
            this.monthInfo = monthInfo;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return loadData(params);
        }

        /**
         * Replaces only the requested parts with cloud results. handleResult ignores the returned
         * total and reads the fields instead.
         */
        protected TrackTotalInfo loadData(Object... params) {
            if(needTotalInfo) {
                totalInfo = MotionTrackManager.init().cloudTrackApi.fetchRecentTotalInfo();
            }
            if(needMonthInfo) {
                monthInfo =MotionTrackManager.init().cloudTrackApi.fetchMonthInfo();
            }
            return totalInfo;
        }
        
        @Override
        protected void handleResult(Object result) {
            // Totals are cached only when their end is today and month data only when it has
            // valid days. Rendering then reads the cache, so uncached query results are not drawn.
            if(totalInfo!=null&&(TimeUtils.isSameDay(totalInfo.end, System.currentTimeMillis()))) {
                MotionTrackManager.init().totalInfo = totalInfo;
            }
            
            if(monthInfo!=null&&monthInfo.validDayNum>0) {
                MotionTrackManager.init().monthInfo = monthInfo;
            }
            
            DriveFragment frag = getHost();
            // The caching above happens even when the fragment is gone or its activity is
            // finishing; only rendering and enabling sharing are skipped.
            if (frag == null||frag.activity.isFinishing()) {
                return;
            }
            frag.renderDriveInfo(MotionTrackManager.init().totalInfo, MotionTrackManager.init().monthInfo);
            frag.shareReady=true;
        }
        
    }

}
