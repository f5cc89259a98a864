/*
 * Lays out a fixed set of image slots from the track snapshot layout (map, drive score, speed,
 * elevation and property) and fills each from a Bitmap handed in by the caller. Every constructor
 * inflates the same layout into this view and looks the slots up once, so each setter works on
 * views found in initView. getRootViewForBmp hands out the content layout that holds all the
 * filled images.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fennera.gazer.R;

public class TrackSnapshotView extends LinearLayout{

    private Context context;
    RelativeLayout contentLayout;//截屏内容布局
    
    View rootView = null;
    ImageView trackMapImage = null;
    ImageView driveScoreImage = null;
    ImageView driveSpeedImage = null;
    RelativeLayout elevationLayout = null;
    ImageView elevationImage = null;
    ImageView propertyImage = null;

    public TrackSnapshotView(Context context) {
        super(context);
        initView(context);
    }

    public TrackSnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TrackSnapshotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Inflating with this as the root attaches the layout's views under this LinearLayout, so
        // the lookups below search the inflated tree.
        rootView = LayoutInflater.from(context).inflate(R.layout.track_detail_snapshot_layout, this);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.ll_content);
        trackMapImage = (ImageView) rootView.findViewById(R.id.iv_track_map_bmp);
        driveScoreImage = (ImageView) rootView.findViewById(R.id.iv_drive_scroe_bmp);
        driveSpeedImage = (ImageView) rootView.findViewById(R.id.iv_drive_speed_bmp);
        // The elevation group is kept apart from its image, so setDriEleRlVisible can hide the
        // whole section and not only the picture.
        elevationLayout = (RelativeLayout) rootView.findViewById(R.id.rl_drive_elevation);
        elevationImage = (ImageView) rootView.findViewById(R.id.iv_drive_elevation_bmp);
        propertyImage = (ImageView) rootView.findViewById(R.id.iv_drive_property_bmp);
    }
    
    /**
     * @Title: setDriEleRlVisible
     * @Description: 设置海拔显示属性
     * @param visible
     */
    public void setDriEleRlVisible(boolean visible){
        // GONE, unlike INVISIBLE, also gives up the section's space, so the views laid out after
        // it move up.
        if (visible) {
            elevationLayout.setVisibility(View.VISIBLE);
        }else{
            elevationLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * 设置地图的bitmap
     * @param bitmap
     */
    public void setMapBmp(Bitmap bitmap){
        // The map view takes the bitmap's pixel height, e.g. a 480-pixel-tall bitmap makes the
        // view 480 pixels tall; the cast needs the view's parent in the layout to be a
        // RelativeLayout, and bitmap must not be null.
        int height = bitmap.getHeight();
        RelativeLayout.LayoutParams contentsImageParams =  (RelativeLayout.LayoutParams) trackMapImage.getLayoutParams();
        contentsImageParams.height = height;
        trackMapImage.setLayoutParams(contentsImageParams);
        trackMapImage.setImageBitmap(bitmap);
    }
    
    /**
     * 设置驾驶评分的bitmap
     * @param bitmap
     */
    public void setDriScoreBmp(Bitmap bitmap){
        driveScoreImage.setImageBitmap(bitmap);
    }
    
    /**
     * 设置车速bitmap
     * @param bitmap
     */
    public void setDriSpeedBmp(Bitmap bitmap){
        driveSpeedImage.setImageBitmap(bitmap);
    }
    
    /**
     * 设置海拔bitmap
     * @param bitmap
     */
    public void setDriEleBmp(Bitmap bitmap){
        elevationImage.setImageBitmap(bitmap);
    }
    
    /**
     * 设置属性bitmap
     * @param bitmap
     */
    public void setDriProperBmp(Bitmap bitmap){
        propertyImage.setImageBitmap(bitmap);
    }
    
    public View getRootViewForBmp(){
        return contentLayout;
    }
    
}
