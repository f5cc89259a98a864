/*
 * Shows a GPS track with a marker layer drawn on top of it. initViews links the marker view to the
 * track view once. setCustomStyle then gives both views the same scaled rectangle from the track
 * info's frame string. Track points and the mark point are pushed to their own views separately,
 * and the lifecycle callbacks are empty.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.ddsport.model.WTrackInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.ui.handlerview.AbsHandlerView;
import com.bririrex.app.ui.widget.ddsport.DDVTrackMark;
import com.bririrex.app.ui.widget.ddsport.DDVTrackView;

import java.util.List;

public class DdTrackHandler extends AbsHandlerView{
    private Context context;
    private DDVTrackView trackView;    
    private DDVTrackMark markView;
    private View rootView;
    
    public DdTrackHandler(Context context) {
        super(context);          
        this.context = context;
        initViews();
    }
    
    private void initViews(){
        inflate(context, R.layout.ddsport_track_line_layout, this);
        rootView = findViewById(R.id.root_view);
        trackView = (DDVTrackView) findViewById(R.id.track_view);         
        markView = (DDVTrackMark) findViewById(R.id.marker_view);
        
        // The marker view gets a reference to the track view here, so every later setMarkPoint
        // call works against this same track view.
        markView.setTrackView(trackView);
    }
    
    public void setCustomStyle(WTrackInfo trackInfo){        
        RelativeLayout.LayoutParams line_lp = (RelativeLayout.LayoutParams) trackView.getLayoutParams();
        RelativeLayout.LayoutParams point_lp = (RelativeLayout.LayoutParams) markView.getLayoutParams();
        
        // The frame is read as x, y, width, height, and each value is multiplied by the matching
        // screen scale and truncated; for example, y 20 with screenScaleY 0.75 gives a top margin
        // of 15.
        String [] curveFrame = trackInfo.getCommSplite(trackInfo.curveFrame);
        int x = Integer.valueOf(curveFrame[0]);
        int y = Integer.valueOf(curveFrame[1]);
        int width = Integer.valueOf(curveFrame[2]); //图例的宽
        int height = Integer.valueOf(curveFrame[3]); //图例的高
        line_lp.leftMargin = (int)(x * trackInfo.screenScaleX);
        line_lp.topMargin = (int)(y * trackInfo.screenScaleY);
        line_lp.width = (int)(width * trackInfo.screenScaleX);
        line_lp.height = (int)(height * trackInfo.screenScaleY);   
        
        point_lp.leftMargin = (int)(x * trackInfo.screenScaleX);
        point_lp.topMargin = (int)(y * trackInfo.screenScaleY);
        point_lp.width = (int)(width * trackInfo.screenScaleX);
        point_lp.height = (int)(height * trackInfo.screenScaleY);
        // Each view gets its layout params before its style, and both share one rectangle so the
        // marker overlays the track exactly.
        trackView.setLayoutParams(line_lp);
        trackView.setCustomStyle(trackInfo);
        markView.setLayoutParams(point_lp);
        markView.setCustomStyle(trackInfo);
    }
       
    public void setMarkPoint(GpsRmcInfo markPoint) {
        markView.setMarkPoint(markPoint);
    }
    
    /**
     * isCenter is passed straight to the track view together with the point list.
     */
    public void setTrackPoints(List<GpsRmcInfo> trackPoints,boolean isCenter) {
        trackView.setTrackPoints(trackPoints,isCenter);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {

    }
}
