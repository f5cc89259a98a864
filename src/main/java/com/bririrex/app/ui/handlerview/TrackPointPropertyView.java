/*
 * Shows four best results of a track in an inflated layout: two entries with a duration only and
 * two with a duration and a distance. The constructor and setTrack both store the track and call
 * refreshValues. refreshValues reads getBestPropertyData and fills each field with a number or a
 * placeholder.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.List;

/**
 * 加速/刹车数据视图
 *
 */
public class TrackPointPropertyView extends AbsViewWrapper {
    private TextView    accelerationSecondText;
    private TextView    accelerationTypeTwoText;
    private TextView    brakeSecondText;
    private TextView    brakeDistanceText;
    private TextView    brakeTypeTwoText;
    private TextView    brakeSecondDistanceText;
    private MotionTrack track;
    
    /**
     * track must be non-null, because refreshValues runs at once and reads its property list.
     */
    public TrackPointPropertyView(Context context, MotionTrack track) {
        super(context, View.inflate(context, R.layout.track_detail_point_property_view, null));
        this.track = track;
        initViews();
        refreshValues();
    }

    private void initViews(){
        accelerationSecondText = (TextView) findView(R.id.acceleration_second_value);
        accelerationTypeTwoText = (TextView) findView(R.id.acceleration_type_two_value);
        brakeSecondText = (TextView) findView(R.id.brake_second_value);
        brakeDistanceText = (TextView) findView(R.id.brake_distance_value);
        brakeTypeTwoText = (TextView) findView(R.id.brake_type_two_value);
        brakeSecondDistanceText = (TextView) findView(R.id.brake_second_distance_value);        
    }

    public void setTrack(MotionTrack track) {
        this.track = track;
        refreshValues();
    }
    
    /**
     * Reads entries 0 to 3 by fixed position, so the list from getBestPropertyData needs at least
     * four items or get throws IndexOutOfBoundsException. Entries 0 and 1 fill the
     * acceleration-named fields and entries 2 and 3 fill the brake-named ones.
     */
    private void refreshValues(){
        List<TrackPointData.CarPropertyData> propertyDatas = track.getBestPropertyData();
        TrackPointData.CarPropertyData propertyData = propertyDatas.get(0);
        // An entry counts as empty when its duration is still Float.MAX_VALUE or isValid returns
        // false, and then "---.-" is shown. A valid duration of 4.25 goes through formatOneDecimal
        // instead.
        if(propertyData.duration == Float.MAX_VALUE || !propertyData.isValid()) {
            accelerationSecondText.setText("---.-");
        } else {            
            accelerationSecondText.setText(StringUtils.formatOneDecimal(propertyData.duration));
        }
        propertyData = propertyDatas.get(1);
        if(propertyData.duration == Float.MAX_VALUE || !propertyData.isValid()) {
            accelerationTypeTwoText.setText("---.-");
        } else {            
            accelerationTypeTwoText.setText(StringUtils.formatOneDecimal(propertyData.duration));
        }
        propertyData = propertyDatas.get(2);
        if(propertyData.duration == Float.MAX_VALUE || !propertyData.isValid()) {
            brakeSecondText.setText("---.-");
            brakeDistanceText.setText("---.-");
        } else {            
            brakeSecondText.setText(StringUtils.formatOneDecimal(propertyData.duration));
            // The distance is converted with LengthUtils.convertLength before formatting. The unit
            // label below is set from lengthUnitRes on every refresh, valid entry or not, so the
            // number and the unit follow the same setting.
            brakeDistanceText.setText(StringUtils.formatOneDecimal(LengthUtils.convertLength(propertyData.distance)));
        }
        TextView brakeDistanceUnit = (TextView) findView(R.id.brake_distance_value_unit);
        brakeDistanceUnit.setText(LengthUtils.lengthUnitRes());

        // Same rule as entry 2, applied to the second pair of brake fields and their unit label.
        propertyData = propertyDatas.get(3);
        if(propertyData.duration == Float.MAX_VALUE || !propertyData.isValid()) {
            brakeTypeTwoText.setText("---.-");
            brakeSecondDistanceText.setText("---.-");
        } else {            
            brakeTypeTwoText.setText(StringUtils.formatOneDecimal(propertyData.duration));
            brakeSecondDistanceText.setText(StringUtils.formatOneDecimal(LengthUtils.convertLength(propertyData.distance)));
        }
        TextView brakeSecondDistanceUnit = (TextView) findView(R.id.brake_second_distance_value_unit);
        brakeSecondDistanceUnit.setText(LengthUtils.lengthUnitRes());
    }
}
