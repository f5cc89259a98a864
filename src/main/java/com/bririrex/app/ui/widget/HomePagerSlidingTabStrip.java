/*
 * Home-page tab strip built on PagerSlidingTabStrip that draws each tab as an icon, optionally
 * with its page title underneath, and swaps icons and title colours when the selected page
 * changes. addIconTab builds each tab view, and updateTabStyles later reads those views back by
 * child index, so the two must agree on how a tab is laid out. Recolouring happens only when the
 * pager's adapter is a PageIconSource, which supplies both the normal and the selected icons. A
 * car variant, chosen by GlobalConfig.isBeltetixCar(), uses its own backgrounds, colours and title
 * spacing.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.ui.helper.DisplayUtils;

public class HomePagerSlidingTabStrip extends PagerSlidingTabStrip {

    /**
     * Selected title colours indexed by tab position; null until the first updateTabStyles call
     * loads them from resources.
     */
    private int[] selectedTextColors;
    /**
     * Unselected title colour, loaded together with selectedTextColors.
     */
    private int unselectedTextColor;
    public HomePagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HomePagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomePagerSlidingTabStrip(Context context) {
        super(context);
    }

    /**
     * Builds one tab from an icon drawable and registers it at pos through addTab.
     */
    @Override
    protected void addIconTab(int pos, Drawable drawable) {
        ImageView iv = new ImageView(getContext());
        iv.setImageDrawable(drawable);
        iv.setAdjustViewBounds(true);
        View tabView = iv;

        // The icon-plus-title layout is built only when showTabTitles is set and isIconOnlyTab(pos) is false; otherwise
        // the bare ImageView becomes the tab.
        if (showTabTitles && !isIconOnlyTab(pos)) {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);

            // Only the icon inside the icon-and-title layout is fixed to a tabIconSize square.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tabIconSize, tabIconSize);
            linearLayout.addView(iv, 0, lp);

            TextView textView = new TextView(getContext());
            // tabTextSize is a size in pixels, not sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getContext().getResources()
                    .getColor(R.color.widget_home_pager_tab_text_unselect_color));
            // The adapter must return a non-null title for pos, because toString is called on it.
            CharSequence title = pager.getAdapter().getPageTitle(pos);
            textView.setText(title.toString());
            // The title spans the tab width; the gap above it is 5 dp in the car variant and 2 dp
            // otherwise.
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            /*
             * 车机首页面文字，间距设置
             */
            if(GlobalConfig.isBeltetixCar())
                lp.topMargin = DisplayUtils.dpToPx(getContext(), 5.0F);
            else
                lp.topMargin = DisplayUtils.dpToPx(getContext(), 2.0F);
            // Index order matters: the recolouring in updateTabStyles(int) reads child 0 as the ImageView and
            // child 1 as the TextView.
            linearLayout.addView(textView, 1, lp);
            tabView = linearLayout;
        }

        addTab(pos, tabView);
    }

    /**
     * Called with the selected position: every other tab is reset first, then the selected tab is
     * styled.
     */
    @Override
    protected void updateTabStyles(int position) {
        // Four colours, one each for tab positions 0 to 3.
        if(selectedTextColors == null) {
            Resources rs = getContext().getResources();
            selectedTextColors = new int[4];
            selectedTextColors[0] = rs.getColor(R.color.widget_home_pager_tab_text_select_color_0);
            selectedTextColors[1] = rs.getColor(R.color.widget_home_pager_tab_text_select_color_1);
            selectedTextColors[2] = rs.getColor(R.color.widget_home_pager_tab_text_select_color_2);
                    
            selectedTextColors[3] = rs.getColor(R.color.widget_home_pager_tab_text_select_color_3);
            unselectedTextColor = rs.getColor(R.color.widget_home_pager_tab_text_unselect_color);
        }
        // When the adapter is not a PageIconSource nothing is recoloured. Inside this block the else
        // branches never run, because the adapter is already known to be one.
        if (pager.getAdapter() instanceof PageIconSource) {
            // Every tab except the selected one gets its getTabIcon(i) icon and the unselected colour; the
            // selected tab gets getSelectedTabIcon(position) afterwards.
            for (int i = 0; i < tabCount; i++) {
                if(i == position)
                	continue;
                // A LinearLayout child is an icon-and-title tab from addIconTab; any other child
                // is treated as a bare ImageView.
                View tabView = tabsContainer.getChildAt(i);
                if (tabView instanceof LinearLayout)
                {
                    if (pager.getAdapter() instanceof PageIconSource) {
                        ((ImageView)((ViewGroup)tabView).getChildAt(0)).setImageDrawable(((PageIconSource)pager.getAdapter()).getTabIcon(i));
                    }
                    else {
                        ((ImageView)((ViewGroup)tabView).getChildAt(0)).setImageDrawable(((PageIconSource)pager.getAdapter()).getTabIcon(i));
                        ((ImageView)((ViewGroup)tabView).getChildAt(0)).setAdjustViewBounds(true);
                    }
                    // In the car variant, unselected tabs get the divider background and a fixed
                    // grey title in place of unselectedTextColor.
                    if(GlobalConfig.isBeltetixCar())
                    {
                        tabView.setBackgroundResource(R.drawable.car_divide);
                        ((TextView)((ViewGroup)tabView).getChildAt(1)).setTextColor(getResources().getColor(R.color.gray_8d959d));
                    }else{
                        ((TextView)((ViewGroup)tabView).getChildAt(1)).setTextColor(unselectedTextColor);
                    }
                        
                }
                else
                {
                    if (pager.getAdapter() instanceof PageIconSource) {
                        ((ImageView)tabView).setImageDrawable(((PageIconSource)pager.getAdapter()).getTabIcon(i));
                    }
                    else {
                        ((ImageView)tabView).setImageDrawable(((PageIconSource)pager.getAdapter()).getTabIcon(i));
                        ((ImageView)tabView).setAdjustViewBounds(true);
                    }
                }
            }
            // The selected tab is looked up by position, which must be a valid child index of
            // tabsContainer.
            View tabView = tabsContainer.getChildAt(position);
            if (tabView instanceof LinearLayout) {
                if (pager.getAdapter() instanceof PageIconSource) {
                    ((ImageView)((ViewGroup)tabView).getChildAt(0)).setImageDrawable(((PageIconSource)pager.getAdapter()).getSelectedTabIcon(position));
                }
                else {
                    ((ImageView)((ViewGroup)tabView).getChildAt(0)).setImageDrawable(((PageIconSource)pager.getAdapter()).getSelectedTabIcon(position));
                    ((ImageView)((ViewGroup)tabView).getChildAt(0)).setAdjustViewBounds(true);
                }
                // The car variant marks the selected tab with a blue background and a light title
                // colour.
                if (GlobalConfig.isBeltetixCar()) {
                    tabView.setBackgroundColor(getResources().getColor(R.color.blue_2271f2));
                    ((TextView) ((ViewGroup) tabView).getChildAt(1))
                            .setTextColor(getResources().getColor(R.color.white_efecf2));
                }else{
                    // Positions beyond the colour array fall back to the first colour: with four
                    // colours, position 5 uses selectedTextColors[0].
                    int index = position;
                    if(selectedTextColors.length <= position)
                        index = 0;
                    ((TextView)((ViewGroup)tabView).getChildAt(1)).setTextColor(selectedTextColors[index]);
                }
            }
            else
            {
                // A bare icon tab has no title, so only its icon changes to the selected one.
                if (pager.getAdapter() instanceof PageIconSource) {
                    ((ImageView)tabView).setImageDrawable(((PageIconSource)pager.getAdapter()).getSelectedTabIcon(position));
                }
                else {
                    ((ImageView)tabView).setImageDrawable(((PageIconSource)pager.getAdapter()).getSelectedTabIcon(position));
                    ((ImageView)tabView).setAdjustViewBounds(true);
                }
            }
        }
    }
}
