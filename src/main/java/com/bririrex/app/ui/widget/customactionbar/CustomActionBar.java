/*
 * Inflates a fixed layout into this horizontal bar and sends clicks on its back, function and exit
 * icons to one listener that the caller supplies. The constructors inflate before they bind,
 * because binding uses the child views found during inflation. The listener gets the tapped child
 * view, so it tells the buttons apart by id.
 */
package com.bririrex.app.ui.widget.customactionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 自定义actionbar控件
 */
public class CustomActionBar extends LinearLayout implements View.OnClickListener{

    private LinearLayout rootLayout;
    private ViewGroup backButton;
    private ImageView functionButton;
    private ImageView exitButton;
    private TextView titleView;

    private View.OnClickListener clickListener;

    public CustomActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //加载布局并获取内部元素
        initViews(context);
        //绑定按钮点击监听
        bindClickListeners();
    }

    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        //加载布局并获取内部元素
        initViews(context);
        //绑定按钮点击监听
        bindClickListeners();
    }

    /**
     * 加载布局并获取内部元素
     * */
    private void initViews(Context context){
        // Passing this as the root attaches the layout to the bar, so the returned view is the bar
        // and the lookups below search its children.
        View view = inflate(context,R.layout.custom_actionbar_layout, this);

        rootLayout = view.findViewById(R.id.root);
        backButton = view.findViewById(R.id.icon_back);
        functionButton = view.findViewById(R.id.icon_function);
        exitButton = view.findViewById(R.id.icon_exit);
        titleView = view.findViewById(R.id.title);
    }

    /**
     * 绑定按钮点击监听
     * */
    private void bindClickListeners(){
        // The bar, not the caller's listener, is registered on each icon, so every icon tap passes
        // through onClick below.
        backButton.setOnClickListener(this);
        functionButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    /**
     * Stores the listener instead of registering it on the bar, so taps on the bar outside the
     * three icons are not reported. Passing null silences the icons.
     */
    @Override
    public void setOnClickListener(OnClickListener listener){
        this.clickListener = listener;
    }

    @Override
    public void onClick(View view) {
        // All three icons forward the tapped child view unchanged. Any other id is ignored.
        switch (view.getId()){
            case R.id.icon_back:
                if(clickListener != null){
                    clickListener.onClick(view);
                }
                break;
            case R.id.icon_function:
                if(clickListener != null) {
                    clickListener.onClick(view);
                }
                break;
            case R.id.icon_exit:
                if(clickListener != null) {
                    clickListener.onClick(view);
                }
                break;
        }
    }

    /**
     * 根据传入的资源文件ID设置功能按钮图标
     * */
    public void setFuncBtnIcon(int id){
        functionButton.setImageResource(id);
    }

    /**
     * 设置 exitButton 的显示隐藏
     * */
    public void setExitBtnVisibility(boolean visible){
        // GONE rather than INVISIBLE, so a hidden exit icon also gives up its space in the bar's
        // layout.
        exitButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * 设置标题文字
     */
    public void setTitle(String title) {
        // An empty or null title leaves the previous text in place rather than clearing it.
        if (!StringUtils.isEmpty(title) && titleView != null) {
            titleView.setText(title);
        }
    }
}
