/*
 * Shows one drive record: a score circle, acceleration, braking and turn counts, start and end
 * time with place, distance, duration and average speed. The constructor's mode picks the layout
 * and time format, then initViews binds the child views once. bind fills them from a Resfrag's
 * track and can be called again for new data, either directly or through setResfrag and update.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.config.DateFormats;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.handlerview.AbsViewWrapper;

import java.util.Locale;

/**
 * 驾驶评分信息视图
 */
public class DriveScoreView extends AbsViewWrapper {

	private Context context3;
	private LinearLayout centerArea;
	private LinearLayout divider;
	private View verticalDivider;
	private DriveScoreCircleProgress scoreCircle;
	private TextView lastTimeView;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView speedUpView;
	private TextView speedCutView;
	private TextView swerveView;
	private TextView dimensionView;
	private TextView durationView;
	private TextView speedView;
	/**
	 * 0 selects the summary layout with the last-drive line and the score time format; 1 selects
	 * the detail layout with the full date-time pattern.
	 */
	private int mode;

	public DriveScoreView(Context context, int mode) {
		super(context, null);
		context3 = context;
		this.mode = mode;
		if (mode == 0) {
			setView(View.inflate(context, R.layout.driver_score_layout, null));
		} else if (mode == 1) {
			setView(View.inflate(context, R.layout.drive_score_detail_layout, null));
		}
		initViews();
	}

	private void initViews() {
		scoreCircle = (DriveScoreCircleProgress) findView(R.id.driver_score_circle_progress);
		centerArea = (LinearLayout) findView(R.id.center_area);
		lastTimeView = (TextView) findView(R.id.tv_last_time_drive);
		lastTimeView.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
		divider = (LinearLayout) findView(R.id.divider);
		verticalDivider = findView(R.id.vertical_divider);
		startTimeView = (TextView) findView(R.id.tv_start_time_and_position);
		endTimeView = (TextView) findView(R.id.tv_end_time_and_position);
		speedUpView = (TextView) findView(R.id.tv_speed_up_times);
		speedCutView = (TextView) findView(R.id.tv_speed_cut_times);
		swerveView = (TextView) findView(R.id.tv_swerve_times);
		dimensionView = (TextView) findView(R.id.tv_drive_dimension);
		durationView = (TextView) findView(R.id.tv_drive_duration);
		speedView = (TextView) findView(R.id.tv_drive_speed);
		initSpeedLabels();
	}

	/**
	 * For the es_ES locale, built from language and country, the three speed labels are shrunk to
	 * font_size_10 in pixels; any other locale, or a null one, keeps the layout sizes.
	 */
	private void initSpeedLabels() {
		Locale locale = GlobalConfig.locale;
		if(locale != null) {
			String str = locale.getLanguage() + "_" + locale.getCountry();
			if("es_ES".equals(str)) {
				TextView s1 = (TextView) findView(R.id.speed_1);
				TextView s2 = (TextView) findView(R.id.speed_2);
				TextView s3 = (TextView) findView(R.id.speed_3);
				int size = context3.getResources().getDimensionPixelSize(R.dimen.font_size_10);
				s1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				s2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				s3.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		}
	}

	/**
	 * A null record or a record without a track leaves every view as it was.
	 */
	public void bind(Resfrag r) {
		if (r == null || r.track == null) {
			return;
		}
		MotionTrack m = r.track;
		scoreCircle.setScore(m.score);
		speedUpView.setText(String.valueOf(m.accelerationNum));
		speedCutView.setText(String.valueOf(m.brakesNum));
		swerveView.setText(String.valueOf(m.turnNum));
		startTimeView.setText(context3.getString(R.string.my_journey_time_and_pos,
				TimeUtils.formatTime(m.createTime, mode == 0 ? DateFormats.scoreTimeFormat() : DateFormats.getDateTimePattern(), true), m.getLocationStart(true)));
		// The end time is createTime plus totalTime * 1000, so createTime is in milliseconds and
		// totalTime in seconds; a 3600 s drive ends 3,600,000 ms after the start.
		endTimeView.setText(context3.getString(R.string.my_journey_time_and_pos,
				TimeUtils.formatTime(m.createTime + m.totalTime * 1000L, mode==0 ? DateFormats.scoreTimeFormat() : DateFormats.getDateTimePattern(), true), m.getLocationEnd(true)));
		// totalMileage and avgSpeed are both divided by 1000 before LengthUtils converts them, so
		// 12345 becomes 12.345 before conversion and one-decimal formatting, followed by the unit
		// string LengthUtils picks.
		dimensionView.setText(StringUtils.formatOneDecimal(LengthUtils.convertDistance(m.totalMileage / 1000f)) + context3.getResources().getString(LengthUtils.distanceUnitRes()));
		String[] hmsTime = TimeUtils.splitDuration(m.totalTime * 1000L);
		// Only the first two parts returned by splitDuration are shown.
		durationView.setText(hmsTime[0]+hmsTime[1]);
		speedView.setText(StringUtils.formatOneDecimal(LengthUtils.convertDistance(m.avgSpeed / 1000f)) + context3.getResources().getString(LengthUtils.speedUnitRes()));
		// A sensor status of 0 hides the score and event counts. Any other status shows them
		// again on a later bind.
		if (m.sensorStatus == 0) {
			scoreCircle.setVisibility(View.GONE);
			centerArea.setVisibility(View.GONE);
		} else {
			scoreCircle.setVisibility(View.VISIBLE);
			centerArea.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both setResfrag and update only delegate to bind.
	 */
	public void setResfrag(Resfrag r) {
		bind(r);
	}

	public void update(Resfrag r) {
		bind(r);
	}
}
