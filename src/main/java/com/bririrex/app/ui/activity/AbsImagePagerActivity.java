/*
 * Shows a swipeable, zoomable full-screen gallery of images whose URLs arrive in the launching
 * intent, and leaves the actual loading of each URL to a subclass through loadImage. The adapter
 * inflates one PhotoView page per URL and tags each page layout with its PhotoView; that tag is
 * later used to reset zoom, test pan edges and free bitmaps. The action bar and, on devices with
 * soft keys, the system bars are shown or hidden together through setControlsVisible, with
 * controlsHidden as the shared flag. A delayed hideRunnable posted on the weak handler hides them
 * again after autoHideDelay, and onDestroy frees every page and nulls rootView so late callbacks
 * do nothing.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;

import java.util.ArrayList;

import org.videolan.libvlc.Util;

/**
 * Also answers the pager's edge query through getTouchArea, so the pager can tell whether a swipe
 * should pan the zoomed image or turn the page.
 */
public abstract class AbsImagePagerActivity extends AbsMediaPageActivity implements View.OnClickListener, PhotoViewPager.OnInterceptTouchListener {
    protected PhotoViewPager      pager;
    protected ArrayList<String>   imageUrls;
    protected DisplayMetrics      displayMetrics;

    private ActionBar             actionBar         = null;
    private View                  currentView       = null;
    /**
     * Milliseconds between showing the controls and hideRunnable hiding them again.
     */
    private long                  autoHideDelay     = 6000L;
    /**
     * True while the action bar is hidden; it is read by the tap toggle, the page-change listener
     * and the system UI listener.
     */
    private boolean               controlsHidden   = false;
    /**
     * Starts at -1, which differs from every real visibility value, so the first callback is
     * always processed.
     */
    private int                   lastSystemUiVisibility = -1;
    /**
     * Read from the "img_opt" extra for subclasses; it is not put into the saved state, so it
     * always comes from the intent.
     */
    protected int                 imageOption       = 0;
    /**
     * Carries only posted runnables; its message handler is empty, and clearMessages in onDestroy
     * drops a pending hideRunnable.
     */
    public WeakHandler<AbsImagePagerActivity> handler = new WeakHandler<AbsImagePagerActivity>(this){
        @Override
        public void handleMessage(Message message) {}
    };

    private View                  rootView = null;
    private BaseDialog confirmDialog;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.image_activity_pager_layout);
        displayMetrics = DisplayUtils.getRealDisplayMetrics(this);
        rootView = findViewById(R.id.root);
        Bundle bundle = getIntent().getExtras();

        // The intent must carry extras with an "imgs_extr" list, because the adapter's getCount
        // calls size on imageUrls.
        int pagerPosition = bundle.getInt("img_pos", 0);
        imageUrls = bundle.getStringArrayList("imgs_extr");
        imageOption = bundle.getInt("img_opt", 0);

        // After recreation, the saved position and list replace the intent values, so the user
        // returns to the page they were viewing.
        if (state != null) {
            pagerPosition = state.getInt("STATE_POSITION");
            imageUrls = state.getStringArrayList("STATE_URLS");
        }

        actionBar = getSupportActionBar();
        checkAppInitialized();

        pager = (PhotoViewPager)findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setOnInterceptTouchListener(this);
        pager.setCurrentItem(pagerPosition);

        // Created once here for subclasses to show; setting cancelable lets it be dismissed
        // without a choice.
        confirmDialog = DialogFactory.createInfoDialog(this, getString(R.string.album_con_confirm_delete_file));
        confirmDialog.cancelable = true;

        // 虚拟按键需要
        if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
            Logger.debug("AbsImagePagerActivity", "set setOnSystemUiVisibilityChangeListener.");
            // When the user swipes the system bars back in while the controls are hidden, this
            // reschedules hideRunnable, so immersive mode is reapplied after autoHideDelay.
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Repeated callbacks with an unchanged value are ignored.
                    if(lastSystemUiVisibility != visibility){
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && controlsHidden) {
                            cancelAutoHide();
                            startVerifyPhoneActivity();
                        }
                        lastSystemUiVisibility = visibility ;
                    }
                }
            });
        }
        orientationLocked = true;
    }

    /**
     * Tints the action bar only when the resource manager is enabled and the build is the one
     * variant tested; otherwise the default background stays.
     */
    private void checkAppInitialized() {
        if (!SdkCore.getInstance().resourceMgr.enabled || GlobalConfig.variant != GlobalConfig.AppVariant.BelteTix) {
            return;
        }
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.theme_menu_color));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate; imageOption is not saved here.
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
        outState.putStringArrayList("STATE_URLS", imageUrls);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // 后退
                finish();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Both null and empty titles become an empty string, so the bar never shows a stale title.
     */
    protected void setActionBarTitle(String title) {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
        if (StringUtils.isEmpty(title)) {
            actionBar.setTitle("");
        }else{
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDeviceConfirmed();
        }
    };

    /**
     * Each tap on an image calls this through toggleListener and flips the controls; showing them
     * this way also arms the auto-hide timer.
     */
    public void onDeviceConfirmed() {
        setControlsVisible(!controlsHidden, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first argument true means hide, so the gallery always resumes with the bars hidden
        // and no timer.
        setControlsVisible(true, false);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Despite its name, this only restarts the auto-hide countdown; removing first keeps at most
     * one hideRunnable pending.
     */
    private void startVerifyPhoneActivity() {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, autoHideDelay);
    }

    private void cancelAutoHide(){
        handler.removeCallbacks(hideRunnable);
    }
    
    /**
     * Passing true hides the controls, and the hide branch also cancels any further timer.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setControlsVisible(true, true);
        }
    };

    /**
     * isDestHide true hides the bars and cancels the timer; false shows them and, if autoHide is
     * set, hides them again after autoHideDelay.
     */
    protected void setControlsVisible(boolean isDestHide, boolean autoHide){
        // rootView is null after onDestroy, so a late hideRunnable or tap does nothing.
        if(rootView == null){
            return ;
        }
        controlsHidden = isDestHide;
        if (controlsHidden) {
            actionBar.hide();
            // Request immersive mode on SDKs that support it
            if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
                DisplayUtils.applyImmersiveMode(this, pager, true, true);
            }
            cancelAutoHide();
        } else{
            // Immersive mode is left before the action bar is shown so both reappear together.
            if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
                DisplayUtils.applyImmersiveMode(this, pager, false, true);
            }
            actionBar.show();
            if (autoHide) {
                startVerifyPhoneActivity();
            }
        }
    }

    /**
     * Every page layout carries its PhotoView as its tag; destroyItem, setPrimaryItem,
     * getTouchArea and onDestroy all depend on that tag.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater = getLayoutInflater();

        ImagePagerAdapter() {}

        /**
         * The bitmap is recycled only when saveRunningTime allows it, which subclasses can turn
         * off; release runs either way before the view is removed.
         */
        @Override
        public void destroyItem (ViewGroup container, int position, Object object){
            Object tmpObj = ((View)object).getTag();
            if(tmpObj != null && tmpObj instanceof PhotoView){
                if(((PhotoView)tmpObj).getPhoto() != null && !((PhotoView)tmpObj).getPhoto().isRecycled()
                        && saveRunningTime()){
                    ((PhotoView)tmpObj).getPhoto().recycle();
                }
                ((PhotoView)tmpObj).release();
            }
            ((ViewPager)container).removeView((View)object);

        }
        @Override
        public void finishUpdate(View container) {}

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so a changed imageUrls
            // list is shown at once.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        /**
         * The page is created with zoom enabled and the initial scale capped at 1.0, so small
         * images are not enlarged on first display.
         */
        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.image_listitem_pager_image, view, false);
            PhotoView imageViewSrc = (PhotoView)imageLayout.findViewById(R.id.image);
            imageViewSrc.setMaxInitialScale(1.0F);
            imageViewSrc.setZoomable(true);
            imageViewSrc.setOnClickListener(toggleListener);
            // If decoding runs out of memory, the page is still added, just without an image,
            // after asking for a collection.
            try {
                loadImage(imageUrls.get(position), imageViewSrc);
            }catch (OutOfMemoryError e){
                System.gc();
            }
            imageLayout.setTag(imageViewSrc);
            ((ViewPager)view).addView(imageLayout, 0);
            return imageLayout;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}
        @Override
        public Parcelable saveState() {
            return null;
        }
        @Override
        public void startUpdate(View container) {}
        /**
         * When the primary page changes, the previous one is returned to its unzoomed scale, so
         * swiping back shows it fresh.
         */
        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            if(currentView != null && currentView != object && currentView.getTag() != null && currentView.getTag() instanceof PhotoView ){
                ((PhotoView)currentView.getTag()).resetScale();
            }
            currentView = (View)object;
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) { }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageSelected(int position) {
            // Subclass hook for reacting to the newly selected page; it does nothing here.
            showWriteSettingsPrompt(position);

            // While the bars are visible, each page change restarts the six-second countdown.
            if (!controlsHidden) {
                cancelAutoHide();
                startVerifyPhoneActivity();
            }
        }
    };

    protected void showWriteSettingsPrompt(int position){

    }

    protected abstract void loadImage(String url, PhotoView imageView);

    /**
     * Called by the pager during a touch; with no current page, it reports NONE.
     */
    @Override
    public PhotoViewPager.TouchEdge getTouchArea(float x, float y) {
        boolean isLeftBoundary = false;
        boolean isRightBoundary = false;
        if (currentView != null) {
            isLeftBoundary = ((PhotoView)currentView.getTag()).isAtLeftEdge(x, y);
            isRightBoundary = ((PhotoView)currentView.getTag()).isAtRightEdge(x, y);
        }
        if (isLeftBoundary) {
            // Being at both edges at once means the whole image width is visible, so a swipe
            // either way may turn the page.
            if (isRightBoundary) {
                return PhotoViewPager.TouchEdge.BOTH;
            }
            return PhotoViewPager.TouchEdge.LEFT;
        } else if (isRightBoundary) {
            return PhotoViewPager.TouchEdge.RIGHT;
        } else {
            return PhotoViewPager.TouchEdge.NONE;
        }

    }

    /**
     * Subclasses return false to keep page bitmaps from being recycled when pages are dropped.
     */
    protected boolean saveRunningTime(){
        return true ;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the bitmaps of all still-attached pages the same way destroyItem does, then
        // detaches them.
        if(pager != null){
            pager.destroyDrawingCache();
            int childCount = pager.getChildCount();
            for (int i=0 ; i < childCount;i++) {
                Object obj = pager.getChildAt(i).getTag();
                if(obj != null && obj instanceof PhotoView){
                    if(((PhotoView)obj).getPhoto() != null && !((PhotoView)obj).getPhoto().isRecycled()
                            && saveRunningTime()){
                        ((PhotoView)obj).getPhoto().recycle();
                    }
                    ((PhotoView) obj).release();
                }
            }
            pager.removeAllViews();
            pager = null;
        }
        // Turns later setControlsVisible calls into no-ops.
        rootView = null;
        // Drops any pending hideRunnable so it cannot run after destruction.
        handler.clearMessages();
    }

    @Override
    protected boolean isDeviceConnectionRequired(){
        return false;
    }
}
