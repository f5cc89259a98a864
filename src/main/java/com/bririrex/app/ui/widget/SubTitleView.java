package com.bririrex.app.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;

public class SubTitleView extends LinearLayout {

    TextView titleView;
    TextView subTitleView;

    public SubTitleView(Context context) {
        super(context);
    }

    public SubTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public SubTitleView(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The two TextViews are looked up after inflation, so setTitles must not be called before the
     * layout's children exist.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.header_view_title);
        subTitleView = (TextView) findViewById(R.id.header_view_sub_title);
    }

    public void setTitles(String title,String subTitle) {
        setTextOrHide(titleView, title);
        setTextOrHide(subTitleView, subTitle);
    }

    /**
     * Null or empty text hides the view. Non-empty text is set, but a view hidden earlier is not
     * made visible again.
     */
    private void setTextOrHide(TextView v,String s){
        if (s == null || s.equals("")){
            v.setVisibility(View.GONE);
        }else {
            v.setText(s);
        }
    }
}
