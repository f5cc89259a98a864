package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

/**
 * 可嵌入界面的控件基类：持有 Context，跟随宿主（Activity / Fragment）的生命周期
 */
public abstract class AbsHandlerView extends FrameLayout {

    protected Context context;

    public AbsHandlerView(Context context) {
        super(context);
        this.context = context;
    }

    public AbsHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AbsHandlerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /** 绑定宿主界面，需要宿主的子类覆盖 */
    public void setContainer(Activity activity, Fragment fragment, Bundle savedInstanceState) {
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public void getView2() {
    }

    public void refresh() {
    }

    public void release() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }
}
