/*
 * Shows a swipeable, zoomable, full-screen gallery of ResObj images passed in the launching
 * intent. It has a page counter in the title, an address and description panel, and an action that
 * saves the current picture. onCreate reads the list and start index, with saved state taking
 * precedence, and PhotoPagerAdapter builds one PhotoView page per item. Local files are decoded
 * directly; remote ones show a cached preview until PhotoLoadListener decodes the full file off
 * the main thread. Page changes update currentPosition, the title and the panel, while taps toggle
 * the controls, which hideControlsTask hides again after hideDelayMillis.
 */
package com.bririrex.app.ui.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.storage.service.StorageService;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.task.WeakAsyncTask;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.Util;

/**
 * 动态图片浏览
 */
public class OnroadImagesPagerActivity extends AbsMediaPageActivity implements View.OnClickListener, PhotoViewPager.OnInterceptTouchListener {

    //是否隐藏地址
    private boolean hideLocation = false;
    //默认图片加载大小
    private int defaultImageSize = 1280;
    /**
     * The larger of 1280 and the longer screen side, set in onCreate. For example, a 1080x2340
     * screen gives 2340, and defaultImageSize is then set to the same value.
     */
    private int maxImageSize = 1280;
    protected DisplayMetrics displayMetrics;
    private android.support.v7.app.ActionBar actionBar = null;
    private View primaryView = null;//当前可见的图片
    /**
     * Delay in milliseconds before hideControlsTask hides the action bar and description area.
     */
    private long hideDelayMillis = 6000;//控制栏delay消隐时间
    /**
     * True while the controls are hidden. setControlsVisible stores its first argument here
     * directly, so passing true hides them.
     */
    private boolean controlsHidden = false;
    /**
     * Last value seen by the system UI listener. Starting at -1 makes the first callback always
     * count as a change.
     */
    private int lastUiVisibility = -1;
    /**
     * Index of the page whose details are shown. It is written only by showWriteSettingsPrompt and
     * read by the save action.
     */
    protected int currentPosition = 0;
    /**
     * Items shown by the pager, and the list onSaveInstanceState stores. It stays null when the
     * given list is empty.
     */
    private List<ResObj> resObjs = null;
    /**
     * Size passed to ImageUrlUtils when looking up a cached preview of a remote image. It defaults
     * to the screen size when the intent gives none.
     */
    private int cacheWidth = 0;
    private int cacheHeight = 0;

    protected PhotoViewPager pager;
    /** 根布局 */
    private View rootView;
    /** 描述区域 */
    private View desArea;
    /** 地址 */
    private TextView locationView;
    /** 描述 */
    private EmojiconTextView descriptionView;
    /** 删除确认框 */
    private BaseDialog deleteConfirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_img_activity_pager_layout);

        displayMetrics = DisplayUtils.getRealDisplayMetrics(this);
        maxImageSize = Math.max(defaultImageSize, Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels));
        defaultImageSize = maxImageSize;

        rootView = findViewById(R.id.root);

        ArrayList<Parcelable> urls = null;
        int position = 0;
        Bundle bundle = getIntent().getExtras();
        urls = bundle.getParcelableArrayList("imgs_extr");
        position = bundle.getInt("img_pos", 0);
        // Cache sizes are always read from the intent; only the list and position are taken from a
        // restored bundle.
        cacheWidth = getIntent().getIntExtra("extra_image_cache_width", displayMetrics.widthPixels);
        cacheHeight = getIntent().getIntExtra("extra_image_cache_height", displayMetrics.heightPixels);

        // A restored state replaces the intent's list and position with what onSaveInstanceState
        // stored, so the same items reopen at the page last shown.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("STATE_POSITION");
            urls = savedInstanceState.getParcelableArrayList("STATE_URLS");
        }

        // Without a list there is nothing to page through. finish() still reports RESULT_OK to the
        // caller.
        if (null == urls) {
            finish();
            return;
        }
        setMediaList(urls);

        actionBar = getSupportActionBar();

        checkAppInitialized();

        desArea = findViewById(R.id.des_area);
        locationView = (TextView) findViewById(R.id.img_loc);
        descriptionView = (EmojiconTextView) findViewById(R.id.img_des);
        hideLocation = getIntent().getBooleanExtra("hide_location", false);
        locationView.setVisibility(hideLocation ? View.GONE : View.VISIBLE);

        pager = (PhotoViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PhotoPagerAdapter());
        // The page listener is attached before setCurrentItem. When the start position is not 0,
        // onPageSelected therefore receives it, and currentPosition already holds it when
        // showWriteSettingsPrompt runs below.
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setOnInterceptTouchListener(this);
        pager.setCurrentItem(position);

        deleteConfirmDialog = DialogFactory.createInfoDialog(this, getString(R.string.album_con_confirm_delete_file));
        deleteConfirmDialog.autoDismiss = true;
        // 系统栏重新显示时，重新计时自动隐藏
        if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
            Logger.info("OnroadImagesPagerActivity", "set setOnSystemUiVisibilityChangeListener.");
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Only real changes count. If the system bars reappear while the controls are
                    // hidden, the hide timer restarts, so hideControlsTask hides them again and
                    // reapplies immersive mode after hideDelayMillis.
                    if (lastUiVisibility != visibility) {
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && controlsHidden) {
                            cancelAutoHide();
                            scheduleAutoHide();
                        }
                        lastUiVisibility = visibility;
                    }
                }
            });
        }
        orientationLocked = true;
        this.showWriteSettingsPrompt(currentPosition);
        // Only pages next to the current one stay built. Others go through destroyItem and lose
        // their bitmaps.
        pager.setOffscreenPageLimit(1);
    }

    private void checkAppInitialized() {
        // The theme color is applied only for one app variant, and only once the SDK resource
        // manager reports it is initialized.
        if (SdkCore.getInstance().resourceMgr.initialized && GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix) {
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(OnroadImagesPagerActivity.this, R.color.theme_menu_color));
        }
    }

    /**
     * Copies the parcelables into a typed list, casting each to ResObj. A null or empty input
     * leaves the field unchanged.
     */
    private void setMediaList(ArrayList<Parcelable> resObjs) {
        if (resObjs != null && resObjs.size() > 0) {
            this.resObjs = new ArrayList<ResObj>(resObjs.size());
            for (int i = 0; i < resObjs.size(); i++) {
                this.resObjs.add((ResObj) resObjs.get(i));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the visible page and the list for the restore branch in onCreate.
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
        outState.putParcelableArrayList("STATE_URLS", (ArrayList) resObjs);
    }

    protected void showWriteSettingsPrompt(int index) {
        currentPosition = index;
        // The title is a one-based counter. For example, index 2 of 10 items gives "3/10".
        this.setTitleText((currentPosition + 1) + "/" + resObjs.size());

        //加载详细信息
        if (null != resObjs && index < resObjs.size()) {
            // 加载信息
            ResObj resObj = resObjs.get(index);
            String location = resObj.getAddress();
            // An empty address falls back to the localized "unknown" string.
            if(StringUtils.isEmpty(location)){
                location = getString(R.string.comm_unknown);
            }

            locationView.setText(location);
            descriptionView.setString(resObj.des);
        }

    }

    /** 查询图片缓存 */
    private Bitmap loadCachedBitmap(String path) {
        // Looks up the preview stored for the URL built with cacheWidth x cacheHeight, using a key
        // with zero width and height. It returns null on a miss.
        String url = ImageUrlUtils.getImgUrl(path, cacheWidth, cacheHeight);
        String imgKey = buildCacheKey(url, 0, 0);
        return CacheManager.fileCache.getBitmap(imgKey);
    }

    /** 生成带宽高的图片缓存键 */
    private String buildCacheKey(String url, int maxWidth, int maxHeight) {
        // Prefixes the size to the URL; for example, url "u" with 0 and 0 becomes "#W0#H0u". The
        // extra 12 only presizes the builder.
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth).append("#H").append(maxHeight).append(url).toString();
    }

    // ------Action Bar事件处理------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the gallery and the save item stores the current image. Both then fall
        // through to the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save_btn:
                // 下载文件
                startVerifyPhoneActivity();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void startVerifyPhoneActivity() {
        // wait_progress is shown by loadRemoteImage and hidden by the load task, so saving is
        // refused while a remote image is still loading.
        if (findViewById(R.id.wait_progress).getVisibility() == View.VISIBLE) {
            return;
        }

        if (this.currentPosition < 0 || this.currentPosition >= resObjs.size()) {
            return;
        }

        // Only items with a remotePath can be saved; local-only items are ignored.
        // DownloadImageListener writes the file when the loader responds.
        String path = resObjs.get(this.currentPosition).remotePath;
        if (!StringUtils.isEmpty(path)) {
            CacheManager.imageLoader.get(path, new  DownloadImageListener(path), true);
        }


    }

    protected void setTitleText(String text) {
        // Turns on title display on every call so the counter appears. An empty text clears the
        // title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
        if (StringUtils.isEmpty(text)) {
            actionBar.setTitle("");
        } else {
            actionBar.setTitle(text);
        }
    }

    // ------UI事件处理------
    /** 切换控制栏的显示与隐藏 */
    public void onDeviceConfirmed() {
        // Passes the negation of controlsHidden. This hides the controls when they are shown, and
        // shows them with the auto-hide rescheduled when they are hidden.
        setControlsVisible(!controlsHidden, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Has no message handling of its own. It only posts and removes hideControlsTask, and is
     * cleared in onDestroy so the task cannot run after destruction.
     */
    public WeakHandler<OnroadImagesPagerActivity> handler = new WeakHandler<OnroadImagesPagerActivity>(this) {
        @Override
        public void handleMessage(Message msg) {}
    };
    private final View.OnClickListener imageClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDeviceConfirmed();
        }
    };

    /**
     * Passes true, which hides the controls; the scheduleHide flag has no effect in that branch.
     */
    private final Runnable    hideControlsTask    = new Runnable() {
        @Override
        public void run() {
            setControlsVisible(true, true);
        }
    };

    private void scheduleAutoHide() {
        // Removing first keeps a single pending hide, so repeated calls push the deadline back
        // instead of queueing several.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, hideDelayMillis);
    }

    private void cancelAutoHide() {
        handler.removeCallbacks(hideControlsTask);
    }

    protected void setControlsVisible(boolean visible, boolean scheduleHide) {
        // rootView is nulled in onDestroy, so late calls from the hide task or the UI listener do
        // nothing after that.
        if (null == rootView) {
            return;
        }
        controlsHidden = visible;
        // Hiding cancels any pending auto-hide, while showing reschedules it only when
        // scheduleHide is true. Immersive mode is toggled only on devices with soft navigation
        // keys.
        if (controlsHidden) {
            actionBar.hide();
            desArea.setVisibility(View.GONE);
            if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
                DisplayUtils.applyImmersiveMode(this, pager, true, true);
            }
            cancelAutoHide();
        } else {
            if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
                DisplayUtils.applyImmersiveMode(this, pager, false, true);
            }
            actionBar.show();
            desArea.setVisibility(View.VISIBLE);
            if (scheduleHide) {
                scheduleAutoHide();
            }
        }
    }

    @Override
    public PhotoViewPager.TouchEdge getTouchArea(float startX, float startY) {
        boolean left = false;
        boolean right = false;
        if (primaryView != null) {
            // The tag is the PhotoView set in instantiateItem.
            left = ((PhotoView) primaryView.getTag()).isLeftEdge(startX, startY);
            right = ((PhotoView) primaryView.getTag()).isRightEdge(startX, startY);
        }

        if (left) {
            if (right) {
                return PhotoViewPager.TouchEdge.BOTH;
            } else {
                return PhotoViewPager.TouchEdge.LEFT;
            }
        } else {
            if (right) {
                return PhotoViewPager.TouchEdge.RIGHT;
            } else {
                return PhotoViewPager.TouchEdge.NONE;
            }
        }

    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Keeps currentPosition, the title and the info panel in step with the page the user
            // lands on.
            showWriteSettingsPrompt(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /* -------- [Adapter Definitions] -------- */

    private class PhotoPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater = getLayoutInflater();

        PhotoPagerAdapter() {}

        @Override
        public int getCount() {
            // The page count follows resObjs directly.
            return resObjs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Builds a page and picks local or remote loading by whether remotePath is empty. It
            // tags the layout with its PhotoView, which setPrimaryItem, interceptTouch,
            // destroyItem and onDestroy all read back.
            View layout = inflater.inflate(R.layout.image_listitem_pager_image, view, false);

            PhotoView imageView = (PhotoView) layout.findViewById(R.id.image);
            imageView.setMaxInitialScale(1.0f);
            imageView.setEnableZoom(true);
            imageView.setOnClickListener(imageClickListener);
            try {
                if (StringUtils.isEmpty(resObjs.get(position).remotePath)) {
                    loadLocalImage(resObjs.get(position).localPath, imageView);
                } else {
                    loadRemoteImage(resObjs.get(position).remotePath, imageView);
                }

            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError while loading leaves the page without a picture. The page is
                // still added, so positions stay aligned with resObjs.
                System.gc();
            }

            layout.setTag(imageView);
            ((ViewPager) view).addView(layout, 0);

            return layout;
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            // Before switching, the previously primary page has its zoom reset, so it shows at its
            // initial scale if the user returns to it.
            if (primaryView != object && primaryView != null && primaryView.getTag() != null && primaryView.getTag() instanceof PhotoView) {
                ((PhotoView) primaryView.getTag()).resetZoom();
            }
            primaryView = (View) object;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are identified by the layout view that instantiateItem returns.
            return view.equals(object);
        }

        @Override
        public void startUpdate(View arg0) {}

        @Override
        public void finishUpdate(View arg0) {}

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged instead
            // of reusing any.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Recycles the page's bitmap only while saveRunningTime() is true, then releases the
            // PhotoView and detaches the layout.
            View item = (View) object;
            Object tag = item.getTag();
            if (tag != null) {
                if (tag instanceof PhotoView) {
                    if (((PhotoView) tag).getPhoto() != null && !((PhotoView) tag).getPhoto().isRecycled() && saveRunningTime()) {
                        ((PhotoView) tag).getPhoto().recycle();
                    }
                    ((PhotoView) tag).release();
                }
            }

            ((ViewPager) container).removeView((View) object);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {}
    }

    @Override
    protected void onDestroy() {
        // Applies the same cleanup as destroyItem to pages still attached. It then nulls the pager
        // and rootView, so setControlsVisible stops touching views.
        super.onDestroy();
        if (pager != null) {
            pager.destroyDrawingCache();

            int childCount = pager.getChildCount();
            for (int i = 0; i < childCount; i++) {
                Object tag = pager.getChildAt(i).getTag();
                if (tag != null) {
                    if (tag instanceof PhotoView) {
                        if (((PhotoView) tag).getPhoto() != null && !((PhotoView) tag).getPhoto().isRecycled()
                                && saveRunningTime()) {
                            ((PhotoView) tag).getPhoto().recycle();
                        }
                        ((PhotoView) tag).release();
                    }
                }
            }
            pager.removeAllViews();
            pager = null;
        }

        rootView = null;
        // Drops any pending hideControlsTask.
        handler.clearMessages();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /**
     * 执行bitmap释放
     */
    protected boolean saveRunningTime() {
        // Gates bitmap recycling in destroyItem and onDestroy. Returning true here means page
        // bitmaps are always recycled.
        return true;
    }

    /**
     * 加载本地图片
     */
    protected void loadLocalImage(final String url, PhotoView photoView) {
        Bitmap bmp = null;
        try {
            // Decodes scaled to fit the screen, and a null result is reported as a deleted file.
            // On OutOfMemoryError it retries at half size; for example, 1080x1920 becomes 540x960.
            bmp = ImageUtils.decodeScaledFit(url, displayMetrics.widthPixels, displayMetrics.heightPixels, false);
            if (bmp == null) {
                ToastUtil.showShortRes(R.string.album_con_deleted_file);
            } else {
                photoView.setPhotoBitmap(bmp);
            }
        } catch (OutOfMemoryError e) {
            if (bmp != null) {
                bmp.recycle();
            }
            System.gc();
            bmp = ImageUtils.decodeScaledFit(url, displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2, false);
            photoView.setPhotoBitmap(bmp);
        }
    }

    /**
     * 加载网络图片
     */
    protected void loadRemoteImage(String url, PhotoView photoView) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        // The spinner stays visible until the load task starts or the load fails. A cached preview,
        // if any, is shown meanwhile so the page is not blank.
        findViewById(R.id.wait_progress).setVisibility(View.VISIBLE);
        Bitmap bitmap = loadCachedBitmap(url);
        if (null != bitmap) {
            photoView.setPhotoBitmap(bitmap);
        }

        // The full image is requested even after a cache hit. The listener keeps only weak
        // references to the view and spinner.
        CacheManager.imageLoader.get(url, new PhotoLoadListener(this, photoView, findViewById(R.id.wait_progress)), true);
    }

    @Override
    public void finish() {
        // Every close, including the early one when no list was passed, reports RESULT_OK.
        setResult(RESULT_OK);
        super.finish();
    }

    static class PhotoLoadListener implements ImageLoader.ImageListener {
        /**
         * Weak references stop this listener from keeping page views alive after the pager drops
         * them.
         */
        WeakReference<PhotoView> photoRef;
        WeakReference<View>      progressRef;
        WeakAsyncTask            loadTask   = null;
        /**
         * False until the first response arrives. After that, each response needs a new task
         * rather than the one already executed.
         */
        boolean                  firstResponse  = false;
        /**
         * Disk path from the latest response. It is set before the task runs and read by
         * doInBackground.
         */
        String                   diskPath;

        public PhotoLoadListener(OnroadImagesPagerActivity activity, PhotoView photoView, View view) {
            photoRef = new WeakReference<PhotoView>(photoView);
            progressRef = new WeakReference<View>(view);

            loadTask = createLoadTask(activity);
        }

        /**
         * The argument goes straight to WeakAsyncTask and is read back through getHost(). Each
         * callback does nothing once that returns null.
         */
        private WeakAsyncTask createLoadTask(final Object host) {
            return new WeakAsyncTask(host) {
                Bitmap bitmap;

                @Override
                public void detachAndCancel(boolean interrupt) {
                    // Clearing both references makes any later callback find no view to update.
                    super.detachAndCancel(interrupt);
                    photoRef.clear();
                    progressRef.clear();
                }

                @Override
                protected void onPreExecute() {
                    if (getHost() != null) {
                        // hide wait progress
                        View progress = progressRef.get();
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    try {
                        // Decodes at full size. An OutOfMemoryError is logged and leaves bitmap
                        // null, which handleResult answers by showing the spinner again.
                        bitmap = BitmapFactory.decodeFile(diskPath);
                    } catch (OutOfMemoryError error) {
                        Logger.error("OnroadImagesPagerActivity", "error:" + error.getMessage());
                    }
                    return null;
                }

                @Override
                protected void handleResult(Object result) {
                    if (getHost() != null) {
                        if (bitmap == null) {
                            // show wait progress
                            View progress = progressRef.get();
                            if (progress != null) {
                                progress.setVisibility(View.VISIBLE);
                            }
                        } else {
                            PhotoView photoView = photoRef.get();
                            if (photoView != null) {
                                photoView.setPhotoBitmap(bitmap);
                            }
                        }
                    }
                }
            };
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            View progress = progressRef.get();
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // Ignored once getHost() is null. isImmediate is not checked, so every response
            // decodes its disk path.
            if (loadTask.getHost() != null) {
                if (firstResponse) {
                    // Rebuilt from the same object, so each later response gets a fresh task.
                    loadTask = createLoadTask(loadTask.getHost());
                }
                firstResponse = true;
                diskPath = response.getDiskPath();
                TaskExecutor.execute(loadTask);
            }
        }

    }

    /**
     * 下载图片
     * */
    static class DownloadImageListener implements ImageLoader.ImageListener {
        /**
         * Remote path of the image being saved; it also supplies the saved file's name.
         */
        String remotePath;

        public DownloadImageListener(String remotePath) {
            this.remotePath = remotePath;
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // 本地路径
            String fileName = "down_" + FileUtils.getFileName(remotePath);
            // The name is "down_" plus FileUtils.getFileName of the remote path, appended directly
            // to the cache directory string.
            String localFile = StorageService.getCacheDir(null, 0) + fileName;
            final File imgFile = new File(localFile);

            // An existing file of that name is left alone. The user is told it exists, and nothing
            // is written or registered.
            if (imgFile.exists()) {
                ToastUtil.showShort(MessageFormat.format(SdkCore.getInstance().context.getString(R.string.comm_param_exist), fileName));
                return;
            }

            // 保存图片
            if (!FileUtils.copyFile(response.getDiskPath(), localFile)) {
                // When copying the loader's disk file fails, the in-memory bitmap is saved
                // instead. A copy in its own config, or RGB_565 when the config is unknown, is
                // written as JPEG and then recycled, leaving the loader's bitmap untouched.
                if (null != response.getBitmap()) {
                    Bitmap bmp = response.getBitmap();
                    Bitmap.Config config = bmp.getConfig();
                    if (config == null) {
                        config = Bitmap.Config.RGB_565;
                    }
                    bmp = bmp.copy(config, false);
                    ImageUtils.saveJpeg(bmp, localFile);
                    bmp.recycle();
                }
            }

            // Success is judged by the file now existing, however it was written. It is then
            // registered as a saved album image and the registry is refreshed for its path.
            // Listeners are notified, the user is shown the location, and one download is counted.
            if (new File(localFile).exists()) {
                ImageFile pf = new ImageFile(imgFile);
                pf.isHidden = true;
                pf.fileSize = imgFile.length();
                pf.createTime = AlbumRegistry.getCurrentId();
                SdkCore.getInstance().mediaCacheManager.imageDao.insert(pf);
                SdkCore.getInstance().mediaCacheManager.imageDao.scanFiles(new String[] { pf.localUrl });
                SdkCore.getInstance().mediaCacheManager.dispatch(196611, null);
                ToastUtil.showShort(MessageFormat.format(SdkCore.getInstance().context.getString(R.string.comm_param_save), localFile));
                // 保存成功, 统计一次下载量
                reportDownloadStatistic();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {}

        private void reportDownloadStatistic() {
            // Counts one picture download for each newly saved file.
            SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.COMMUNITY_DOWNLOAD_PICTURE));
        }
    }

}
