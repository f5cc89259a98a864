/*
 * Hosts a typed content view inside a content layout and moves that layout between five
 * placements: hidden behind a pull bar, a small box at the top right, full screen, and the top or
 * bottom half. The constructors inflate the given layout, or a default one when layoutId is -1,
 * and look up the child views. setContentMode then switches the pull bar icon and calls
 * onBeforeContentModeChange, updateLayout and onContentModeChanged in that order. contentMode
 * changes only at the end of updateLayout, so the animation choice can still compare the old mode
 * with the new one.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.gps.model.GpsCounter;
import com.bririrex.app.sdk.handler.WeakHandler;

/**
 * 视频播放view基类
 */
public abstract class AbsFrameView<T extends View> extends RelativeLayout implements View.OnTouchListener{
    public static enum ContentMode {
      hide, small_right_top, full,half_top,half_bottom;
    }

    /**
     * Set in initView, so subclasses can use it from any constructor path.
     */
    protected Context          context;
    private T                  contentView;
    /**
     * Size of the small box in pixels, worked out once in initView from the screen size at
     * construction.
     */
    int smallWidth,smallHeight;
    private ImageView          pullBar;
    private ContentMode        contentMode = ContentMode.full;
    protected Resources        resources;
    private View               centerVerticalLine,centerHorizontalLine;
    protected LinearLayout     contentLayout;
    
    /**
     * Subclasses can post work through this handler; release clears its queued messages.
     */
    public WeakHandler<AbsFrameView<T>> holder = new WeakHandler<AbsFrameView<T>>(this){};

    public AbsFrameView(Context context,int layoutId) {
        super(context);
        initView(context,layoutId);
    }

    public AbsFrameView(Context context, AttributeSet attrs,int layoutId) {
        super(context, attrs);
        initView(context,layoutId);
    }

    public AbsFrameView(Context context, AttributeSet attrs, int defStyle,int layoutId) {
        super(context, attrs, defStyle);
        initView(context,layoutId);
    }

    /**
     * Must run from every constructor, because setContentMode and updateLayout use the views and
     * sizes set here.
     */
    private void initView(Context context,int layoutId) {
    	View.inflate(context, layoutId==-1?R.layout.frame_map_view_lay:layoutId,this);
        this.context = context;
        resources = context.getResources();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Takes the longer screen side for the width and the shorter side for the height, so the
		// box is the same in either orientation; on a 1080x1920 screen both branches give
		// smallWidth 1920*0.35 = 672 and smallHeight 1080*0.4 = 432.
		if(dm.heightPixels>dm.widthPixels){
			smallWidth = (int) (dm.heightPixels*0.35f);
			smallHeight = (int) (dm.widthPixels*0.4f);
		}else{
			smallWidth = (int) (dm.widthPixels*0.35f);
			smallHeight = (int) (dm.heightPixels*0.4f);
		}
        contentLayout = (LinearLayout) findViewById(R.id.content_lay);
        contentView = (T) findViewById(R.id.content_view);
        pullBar = (ImageView) findViewById(R.id.pull_bar);
        centerHorizontalLine =  findViewById(R.id.center_horizontal_line);
        centerVerticalLine =  findViewById(R.id.center_vertical_line);
        // The pull bar toggles only between hide and small_right_top; a tap in any other mode does
        // nothing.
        pullBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentMode == ContentMode.hide) {
                    setContentMode(ContentMode.small_right_top);
                } else if (contentMode == ContentMode.small_right_top) {
                    setContentMode(ContentMode.hide);
                }
            }
        });
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent){
    	if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
    	} else if(MotionEvent.ACTION_MOVE == motionEvent.getAction()){
    		
    	} else if(MotionEvent.ACTION_UP == motionEvent.getAction()){
    	}
    	// Returning false leaves every touch event unconsumed, so other handlers still receive it.
    	return false;
    }

    public abstract void onBeforeContentModeChange() ;

    public abstract void onContentModeChanged() ;
    
  public void setContentMode(ContentMode mode) {
	  // A null mode, or the mode already set, returns without calling either callback.
	  if (contentMode != mode && mode!=null) {
		if(mode == ContentMode.hide){
			pullBar.setVisibility(View.VISIBLE);
			pullBar.setImageResource(R.drawable.pull_point_left);
		} else if(mode==ContentMode.small_right_top){
			pullBar.setVisibility(View.VISIBLE);
            pullBar.setImageResource(R.drawable.pull_point_right);
		}else{
			pullBar.setVisibility(View.GONE);
		}
		this.onBeforeContentModeChange();
          updateLayout(mode);
          this.onContentModeChanged();
	  }
  }

    private void updateLayout(ContentMode mode) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // Resets the top margin and overwrites the ABOVE and BELOW rules so that settings from an
        // earlier mode, such as a half mode's anchor, do not carry over.
        params.topMargin = 0;
        params.addRule(RelativeLayout.ABOVE,-1);
        params.addRule(RelativeLayout.BELOW,-1);
        Animation anim = null;
        contentLayout.clearAnimation();
        if (mode == ContentMode.hide) {
            params.topMargin = 50;
            // Only the pull bar's width is kept, so the bar is all that shows; getWidth is 0 until
            // the bar has been laid out.
            params.width = pullBar.getWidth();
            params.height = smallHeight;
        } else if (mode == ContentMode.small_right_top) {
            params.topMargin = 50;
            params.width = smallWidth + pullBar.getWidth();
            params.height = smallHeight;
            // The fade-out plays only when the move comes from full; a move from hide has no
            // animation.
            if (contentMode == ContentMode.full) {
                anim = AnimationUtils.loadAnimation(context, R.anim.player_alpha_fade_out);
            }
        } else if (mode == ContentMode.full) {
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            // The scale animation plays only on the move from small_right_top to full.
            if (contentMode == ContentMode.small_right_top) {
            	anim = AnimationUtils.loadAnimation(context, R.anim.player_scale_full);
            }
        } else if(mode == ContentMode.half_top){
        	params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            // Both half modes fill the parent and are limited by anchoring to centerVerticalLine:
            // above it for half_top, below it for half_bottom.
            params.addRule(RelativeLayout.ABOVE,centerVerticalLine.getId());
        } else if(mode == ContentMode.half_bottom){
        	params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            params.addRule(RelativeLayout.BELOW,centerVerticalLine.getId());
        }
        if (anim != null) {
            contentLayout.setAnimation(anim);
        }
        contentLayout.setLayoutParams(params);
        // Updated after the params so the branches above still read the previous mode.
        contentMode = mode;
  }

    public T getContentView() {
        return contentView;
    }

    public ContentMode getContentMode() {
        return contentMode;
    }
    
    public void onPlayStatus(GpsCounter gpsCounter, boolean landscape){
    }
    
    public void release(){
    	holder.clearMessages();
    }
}
