/*
 * Shows a track's elevation figures and chart in an inflated layout. The constructor takes the
 * track from the given Resfrag, binds the views, then fills the text fields from that track.
 * setTrack swaps the track and refills the text. setTrackPoints gives the point list and the
 * current track to the chart. seekToIndex passes that same stored list to the indicator before
 * moving it, so setTrackPoints must run first, and stopIndicator hides the indicator.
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
 * 海拔视图
 *
 */
public class TrackElevationView extends AbsViewWrapper {
    private TextView                totalElevationText;
    private TextView                maxElevationText;
    private TextView                averageSpeedText;
    private TextView                totalTimeText;
    private SimpleLineChartView     elevationChart;
    private TrackPlayIndicatorView  elevationIndicator;
    private MotionTrack             track;
    private Resfrag                 resfrag;
    private List<GpsRmcInfo>        trackPoints;
    
    /**
     * resfrag must be non-null with its track set, because refreshValues reads track fields at
     * once; initViews must run first because refreshValues writes into the views it binds.
     */
    public TrackElevationView(Context context, Resfrag resfrag) {
        super(context, View.inflate(context, R.layout.view_track_detail_elevation, null));
        this.context = context;
        this.resfrag = resfrag;
        this.track = resfrag.track;
        initViews();
        refreshValues();
    }
    
    private void initViews(){
        totalElevationText = (TextView) findView(R.id.tv_total_elevation);
        maxElevationText = (TextView) findView(R.id.max_elevation);
        averageSpeedText = (TextView) findView(R.id.average_speed);
        totalTimeText = (TextView) findView(R.id.tv_total_time);
        elevationChart = (SimpleLineChartView) findView(R.id.elevation_chart_view);
        elevationIndicator = (TrackPlayIndicatorView) findView(R.id.elevation_chart_translate_indicator);
    }

    /**
     * Replaces only the track: resfrag keeps its earlier value, and the chart keeps its last data
     * until setTrackPoints is called again.
     */
    public void setTrack(MotionTrack track) {
        this.track = track;
        refreshValues();
    }
    
    /**
     * Each figure goes through LengthUtils.convertLength and is then formatted to one decimal. The
     * label beside each is chosen by pickByUnit from a pair of string resources, so the labels are
     * reset on every refresh too.
     */
    private void refreshValues(){
        totalElevationText.setText(StringUtils.formatOneDecimal(LengthUtils.convertLength(track.addElevation)));
        TextView totalElevationDescription = (TextView) findView(R.id.tv_total_elevation_unit);
        totalElevationDescription.setText(
        		LengthUtils.pickByUnit(R.string.track_detail_total_elevaton_des, R.string.track_detail_total_elevaton_des_english)
        );
        
        maxElevationText.setText(StringUtils.formatOneDecimal(LengthUtils.convertLength(track.topElevation)));
        TextView maxElevationDescription = (TextView) findView(R.id.max_elevation_unit);
        maxElevationDescription.setText(
        		LengthUtils.pickByUnit(R.string.track_detail_max_elevation_des, R.string.track_detail_max_elevation_des_english)
        );
        
        averageSpeedText.setText(StringUtils.formatOneDecimal(LengthUtils.convertLength(track.averageElevation)));
        TextView averageSpeedDescription = (TextView) findView(R.id.average_speed_unit);
        averageSpeedDescription.setText(
        		LengthUtils.pickByUnit(R.string.track_detail_average_des, R.string.track_detail_average_des_english)
        );
        // totalTime is scaled by 1000 before formatting, so 5400 becomes 5400000 when it reaches
        // formatHoursMinutes.
        totalTimeText.setText(TimeUtils.formatHoursMinutes(track.totalTime * 1000L));
        
        
        // Type 1 is used here and TrackSpeedView uses 0; seekToIndex passes the same 1 to the
        // indicator.
        elevationChart.setType(1);
		TextView description = (TextView) findView(R.id.tv_elevation_description);
		description.setText(
        		LengthUtils.pickByUnit(R.string.track_detail_elevation_description, R.string.track_detail_elevation_description_english)
        );
    }
    
    /**
     * Keeps the list for seekToIndex and draws it against the track held now, so after setTrack
     * call this again if the chart should follow the new track.
     */
    public void setTrackPoints(List<GpsRmcInfo> points) {
        trackPoints = points;
        elevationChart.setValue(points, track);
    }    
    
    /**
     * The stored list is sent to the indicator again on every seek; trackPoints stays null until
     * setTrackPoints has run.
     */
    public void seekToIndex(int index){
        elevationIndicator.setValue(trackPoints, 1);
        elevationIndicator.setCurNedTranIndex(index);
    }    
    
    public void stopIndicator(){
    	elevationIndicator.hideIndicator();
    }    
}
