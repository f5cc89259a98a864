/*
 * Shows one of four load states by switching between an image and a progress bar inflated from a
 * layout. The state comes from the loadStatus XML attribute, or STATUS_NONE when that is unset. It
 * is applied once the child views exist, and setStatus can change it later.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fennera.gazer.R;

/*************************************************************
 * 加载状态view组件
 *************************************************************/
public class VLoadStatusView extends FrameLayout{
    
    public final static int STATUS_LOADING = 1; //加载中
    public final static int STATUS_ERROR = 2; //加载失败
    public final static int STATUS_OVER = 3; //加载结束
    public final static int STATUS_NONE = 0; //无显示
    
    private ImageView statusImage;
    private ProgressBar progressBar;
    /**
     * Holds the last accepted state. The XML constructor fills it before initView reads it, and
     * the other constructor leaves it at STATUS_NONE.
     */
    private int status = 0;
    
    
    public VLoadStatusView(Context context) {
        super(context);
        initView(context);
    }
    
    public VLoadStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.VLoadStatusView);
        // It falls back to STATUS_NONE when unset. The value is kept in the field and applied by
        // initView after inflation.
        status = a.getInt(R.styleable.VLoadStatusView_loadStatus, STATUS_NONE);
        a.recycle();
        initView(context);
    }
    
    /**
     * 初始化组件
     * @param context
     */
    void initView(Context context) {
        // The children can only be found after inflating, and setStatus uses both of them, so the
        // state is applied last and setStatus must not run before this.
        inflate(context, R.layout.widget_load_status_layout, this);
        statusImage = (ImageView)findViewById(R.id.status_img);
        progressBar = (ProgressBar)findViewById(R.id.status_bar);
        setStatus(status);
    }
    
    /**
     * 设置load组件的状态
     * @param status
     */
    public void setStatus(int status) {
        // Values other than the four constants are ignored, leaving both the stored status and the
        // shown views as they were; for example setStatus(5) changes nothing.
        switch (status) {
        case STATUS_NONE:
        case STATUS_LOADING:
        case STATUS_ERROR:
        case STATUS_OVER:
            this.status = status;
            switch (status) {
            // Each state shows exactly one child. None, error and over show the image, each with
            // its own drawable, and hide the bar; loading shows only the progress bar.
            case STATUS_NONE:
                statusImage.setImageResource(R.drawable.load_status_none);
                statusImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            case STATUS_LOADING:
                statusImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case STATUS_ERROR:
                statusImage.setImageResource(R.drawable.load_status_error);
                statusImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            case STATUS_OVER:
                statusImage.setImageResource(R.drawable.load_status_finish);
                statusImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }
}
