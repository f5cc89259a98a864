/*
 * Shows a track's speed figures and chart, much like the elevation view. It builds the layout,
 * sets three description labels once in initViews, and fills the maximum, average and total-time
 * text from the track of the given Resfrag. setResfrag swaps both the Resfrag and the track, then
 * refills the text. setTrackPoints stores the points and passes them with the track to the chart.
 * seekToIndex reuses that stored list for the indicator, so it must come after setTrackPoints.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.widget.SimpleLineChartView;
import com.bririrex.app.ui.widget.TrackPlayIndicatorView;

import java.util.List;

/**
 * 速度视图
 *
 */
public class TrackSpeedView extends AbsViewWrapper {
    private TextView                maxSpeedText;
    private TextView                averageSpeedText;
    private TextView                totalTimeText;
    private SimpleLineChartView     speedChart;
    private TrackPlayIndicatorView  speedIndicator;
    private MotionTrack             track;
    private Resfrag                 resfrag;
    private List<GpsRmcInfo>        speedPoints;
    
    public TrackSpeedView(Context context, Resfrag resfrag) {
        super(context, View.inflate(context, R.layout.view_track_detail_speed, null));
        this.context = context;
        this.resfrag = resfrag;
        this.track = resfrag.track;
        initViews();
        refreshValues();
    }    
    
    /**
     * The description labels are set only here, unlike the numbers, so setResfrag does not refresh
     * them.
     */
    private void initViews(){
        maxSpeedText = (TextView) findView(R.id.max_speed);
        averageSpeedText = (TextView) findView(R.id.average_speed);
        totalTimeText = (TextView) findView(R.id.tv_total_time);
        speedChart = (SimpleLineChartView) findView(R.id.speed_chart_view);
        speedIndicator = (TrackPlayIndicatorView) findView(R.id.speed_chart_translate_indicator);
        
        TextView maxSpeedDescription = (TextView) findView(R.id.max_speed_unit);
        maxSpeedDescription.setText(
        		LengthUtils.pickByUnit(R.string.track_detail_speed_max_description, R.string.track_detail_speed_max_description_english)
        );
        
        TextView averageSpeedDescription = (TextView) findView(R.id.average_speed_unit);
        averageSpeedDescription.setText(
        		LengthUtils.pickByUnit(R.string.track_detail_speed_average_description, R.string.track_detail_speed_average_description_english)
        );
        TextView speedDescription = (TextView) findView(R.id.speed_description);
        speedDescription.setText(
        		LengthUtils.pickByUnit(R.string.track_detail_speed_description, R.string.track_detail_speed_description_english)
        );
    }    

    /**
     * resfrag must be non-null; its track replaces the current one, while the chart keeps its old
     * points until setTrackPoints is called again.
     */
    public void setResfrag(Resfrag resfrag) {
        this.resfrag = resfrag;
        this.track = resfrag.track;
        refreshValues();
    }    
    
    private void refreshValues(){
        // peakSpeed and avgSpeed are divided by 1000.0F before convertDistance, so a peakSpeed of
        // 36000 becomes 36.0, which is then converted and formatted to one decimal.
        maxSpeedText.setText(StringUtils.formatOneDecimal(LengthUtils.convertDistance(track.peakSpeed / 1000.0F)));
        averageSpeedText.setText(StringUtils.formatOneDecimal(LengthUtils.convertDistance(track.avgSpeed / 1000.0F)));
        totalTimeText.setText(TimeUtils.formatHoursMinutes(track.totalTime * 1000L));        
        
        // Chart type 0 matches the 0 given to the indicator in seekToIndex; the elevation view
        // uses 1 for both.
        speedChart.setType(0);
    }
    
    public void setTrackPoints(List<GpsRmcInfo> points) {
        speedPoints = points;
        speedChart.setValue(points, track);
    }    
    
    /**
     * speedPoints is null until setTrackPoints has run, and the list is sent to the indicator
     * again on every seek.
     */
    public void seekToIndex(int index){
        speedIndicator.setValue(speedPoints, 0);
        speedIndicator.setCurNedTranIndex(index);
    }    
    
    public void stopIndicator(){
    	speedIndicator.hideIndicator();
    }    
}
