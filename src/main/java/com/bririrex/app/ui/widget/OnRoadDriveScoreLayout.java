/*
 * Shows one drive's statistics in a vertical layout with 8dp padding, inflated from
 * onroad_journey_data. Each constructor ends in the three-argument one, which sets padding and
 * orientation and then runs initViews to inflate the content and cache its text views and the
 * context. bindTrack, also reached through setData, then fills in start and end times with
 * positions, event counts, score, speed, mileage and duration from the journey's MotionTrack.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.config.DateFormats;
import com.bririrex.app.sdk.utils.DecimalFormatUtils;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.DisplayUtils;

/**
 * 行车评分详细信息
 */
public class OnRoadDriveScoreLayout extends LinearLayout {

    /**
     * Saved by initViews and used by bindTrack to format strings.
     */
    private Context     context;

    private View        rootView;

    private TextView          mileageView;

    private TextView          maxSpeedView;

    /** 开始时间位置 */
    private TextView          startTimeView;

    /** 结束时间位置 */
    private TextView          endTimeView;

    /** 总时长 */
    private TextView          timeView;

    /** 总时长描述 */
    private TextView          timeDescriptionView;

    /** 急加速次数 */
    private TextView          speedUpCountView;

    /** 急减速次数 */
    private TextView          speedCutCountView;

    /** 急转弯次数 */
    private TextView          swerveCountView;

    /** 行车评分 */
    private TextView          scoreView;

    public OnRoadDriveScoreLayout(Context context) {
        // Delegates so that padding, orientation and inflation happen exactly once, in the
        // three-argument constructor.
        this(context, null);
    }

    public OnRoadDriveScoreLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnRoadDriveScoreLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int padding = DisplayUtils.dpToPx(context, 8.0F);
        setPadding(padding, padding, padding, padding);
        setOrientation(LinearLayout.VERTICAL);

        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // inflate with a non-null root attaches the content to this view and returns this view, so
        // rootView is this layout and rootView.findViewById and findViewById search the same tree.
        rootView = inflater.inflate(R.layout.onroad_journey_data, this);

        startTimeView = (TextView) rootView.findViewById(R.id.tv_start_time_position);
        mileageView = (TextView) rootView.findViewById(R.id.tv_mileage);
        timeView = (TextView) rootView.findViewById(R.id.tv_time);
        timeDescriptionView = (TextView) findViewById(R.id.tv_time_description);
        maxSpeedView = (TextView) rootView.findViewById(R.id.tv_max_speed);
        scoreView = (TextView) rootView.findViewById(R.id.tv_drive_score);
        endTimeView = (TextView) rootView.findViewById(R.id.tv_end_time_position);
        speedUpCountView = (TextView) rootView.findViewById(R.id.tv_urgency_speed_up_counts);
        speedCutCountView = (TextView) rootView.findViewById(R.id.tv_urgency_speed_cut_counts);
        swerveCountView = (TextView) rootView.findViewById(R.id.tv_urgency_swerve_counts);
    }

    public void bindTrack(Resfrag journey) {
        // A null journey or track leaves every view showing its previous text.
        if (journey == null || journey.track == null)
            return;

        MotionTrack track = journey.track;

        // The start and end rows share one format string, filled with a long-pattern time and the
        // track's start or end location.
        startTimeView.setText(context.getString(R.string.my_journey_time_and_pos,
                                                TimeUtils.formatTime(track.createTime,
                                                                           DateFormats.getLongPattern(), true),
                                                track.getLocationStart(false)));

        // The end time is createTime plus totalTime times 1000, so totalTime is read as seconds on
        // a millisecond clock; a totalTime of 90 adds 90000, and 1000L makes the arithmetic long.
        endTimeView.setText(context.getString(R.string.my_journey_time_and_pos,
                                              TimeUtils.formatTime(track.createTime
                                                                                   + track.totalTime * 1000L,
                                                                     DateFormats.getLongPattern(), true),
                                              track.getLocationEnd(false)));
        speedUpCountView.setText(context.getString(R.string.on_road_drive_score_urgency_speed_up,
                                                   track.accelerationNum));
        speedCutCountView.setText(context.getString(R.string.on_road_drive_score_urgency_speed_cut,
                                                    track.brakesNum));
        swerveCountView.setText(context.getString(R.string.on_road_drive_score_urgency_swerve,
                                                  track.turnNum));

        scoreView.setText(String.valueOf(track.score));

        // maxSpeedView shows track.avgSpeed, and its unit label is taken from the average speed
        // strings.
        maxSpeedView.setText(DecimalFormatUtils.formatSpeed(track.avgSpeed));
        TextView maxSpeedUnitTextView = (TextView) rootView.findViewById(R.id.tv_average_speed_unit);
        // Both string ids go to LengthUtils.pickByUnit, whose result becomes this label's text;
        // the unit views are looked up on each bind rather than cached.
        maxSpeedUnitTextView.setText(LengthUtils.pickByUnit(R.string.track_detail_speed_average_description,
                                                            R.string.track_detail_speed_average_description_english));

        mileageView.setText(DecimalFormatUtils.formatMileage(track.totalMileage));
        TextView mileageUnitTextView = (TextView) rootView.findViewById(R.id.tv_mileage_unit);
        // The mileage unit label is chosen the same way, from the mileage string pair.
        mileageUnitTextView.setText(LengthUtils.pickByUnit(R.string.my_journey_mileage,
                                                           R.string.my_journey_mileage_english));

        // splitDuration returns a pair: index 0 is the value text and index 1 is the unit used in
        // the description.
        String[] time = TimeUtils.splitDuration(track.totalTime * 1000L);
        timeView.setText(time[0]);
        // The unit part is put into the my_journey_time format for the description line.
        timeDescriptionView.setText(context.getString(R.string.my_journey_time, time[1]));
    }

    public void setData(Resfrag journey) {
        // Alias for bindTrack, with the same null handling.
        bindTrack(journey);
    }
}
