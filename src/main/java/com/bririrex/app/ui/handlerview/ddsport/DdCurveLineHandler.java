/*
 * Overlays a curve line view and a point view inside one inflated layout and drives them as a
 * pair. setCustomStyle places both views on the same scaled rectangle, taken from the watermark's
 * frame string, and then passes the style on to each. setValue feeds the same track data to both
 * views, while the highlighted index and the valid value belong to the point view alone. The
 * lifecycle callbacks do nothing.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.ddsport.sportfile.WatermarkManager.TrackData;
import com.bririrex.app.sdk.bz.ddsport.model.AbsBaseWater;
import com.bririrex.app.sdk.bz.ddsport.model.WElevationCurveInfo;
import com.bririrex.app.sdk.bz.ddsport.model.WSpeedCurveInfo;
import com.bririrex.app.ui.handlerview.AbsHandlerView;
import com.bririrex.app.ui.widget.ddsport.DDCurveLine;
import com.bririrex.app.ui.widget.ddsport.DDCurvePoint;

public class DdCurveLineHandler extends AbsHandlerView{
    private Context context;
    private DDCurveLine curveLineView;    
    private DDCurvePoint pointView;
    
    public DdCurveLineHandler(Context context) {
        super(context);  
        this.context = context;
        initViews();
    }
    
    /**
     * Both views come from the inflated layout, and setCustomStyle later casts their layout params
     * to RelativeLayout params.
     */
    private void initViews(){
        inflate(context, R.layout.ddsport_curve_line_layout, this);            
        curveLineView = (DDCurveLine) findViewById(R.id.line_view);         
        pointView = (DDCurvePoint) findViewById(R.id.point_view);         
    }
    
    public void setCustomStyle(AbsBaseWater baseWater){        
        RelativeLayout.LayoutParams line_lp = (RelativeLayout.LayoutParams) curveLineView.getLayoutParams();
        RelativeLayout.LayoutParams point_lp = (RelativeLayout.LayoutParams) pointView.getLayoutParams();
        
        String [] curveFrame;
        // Any watermark that is not an elevation curve is cast to a speed curve, so another
        // AbsBaseWater subclass would throw a ClassCastException here.
        if(baseWater instanceof WElevationCurveInfo){
            curveFrame = ((WElevationCurveInfo)baseWater).getCommSplite(((WElevationCurveInfo)baseWater).curveFrame);
        }else {
            curveFrame = ((WSpeedCurveInfo)baseWater).getCommSplite(((WSpeedCurveInfo)baseWater).curveFrame);
        }
        // The split frame must hold at least four integers, in the order x, y, width, height;
        // fewer fields or non-numeric text throw.
        int x = Integer.valueOf(curveFrame[0]);
        int y = Integer.valueOf(curveFrame[1]);
        int width = Integer.valueOf(curveFrame[2]); //图例的宽
        int height = Integer.valueOf(curveFrame[3]); //图例的高
        // Each value is scaled on its own axis and truncated by the int cast: x 10 with
        // screenScaleX 1.5 gives a margin of 15, and width 101 gives 151 rather than 151.5.
        line_lp.leftMargin = (int)(x * baseWater.screenScaleX);
        line_lp.topMargin = (int)(y * baseWater.screenScaleY);
        line_lp.width = (int)(width * baseWater.screenScaleX);
        line_lp.height = (int)(height * baseWater.screenScaleY);   
        
        // The point view gets exactly the same rectangle, so its points line up over the drawn
        // curve.
        point_lp.leftMargin = (int)(x * baseWater.screenScaleX);
        point_lp.topMargin = (int)(y * baseWater.screenScaleY);
        point_lp.width = (int)(width * baseWater.screenScaleX);
        point_lp.height = (int)(height * baseWater.screenScaleY);
        curveLineView.setLayoutParams(line_lp);
        pointView.setLayoutParams(point_lp);
        
        curveLineView.setCustomStyle(baseWater);
        pointView.setCustomStyle(baseWater);
    }
    
    public void setCurNeedTranIndex(int index){
        pointView.setCurNeedTranIndex(index);
    }
    public void setValue(final TrackData value) {
        curveLineView.setValue(value);
        pointView.setValue(value);
    }
    public int getValidValue(){
        return pointView.getValidValue();
    }

    @Override
    public void onResume() {

    }
    @Override
    public void onPause() {

    }
    @Override
    public void onCreate(Bundle bundle) {

    }
    @Override
    public void onDestroy() {

    }
    
}
