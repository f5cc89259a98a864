/*
 * Displays a swipeable, zoomable set of local images whose URLs come from the launching intent,
 * with a bottom menu to filter, share, favourite, delete or play an attached video. The adapter
 * builds one PhotoView page per URL and loads its bitmap through showWriteSettingsPrompt, which
 * records failed pages in notExistPositions and deletedPositions for later warnings. Each page
 * selection runs updatePageInfo to refresh currentEntry, the title and the buttons. Tapping an
 * image toggles the action bar and menu, a handler timer hides them again, and onDestroy recycles
 * bitmaps and clears pending messages.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;
import com.bririrex.app.ui.widget.popup.DismissablePopup;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.videolan.libvlc.Util;

/**
 * 图片缩放浏览Activity
 */
public class ImagePagerActivity extends AbsMediaPageActivity implements View.OnClickListener, PhotoViewPager.OnInterceptTouchListener {

    private MediaCacheManager mediaCacheManager;
    private PhotoViewPager pager;
    /**
     * Also the adapter's backing list; deleteCurrent replaces it with a shorter copy and it is
     * saved across recreation, so pager positions always index this array.
     */
    private String[] imageUrls; // image urls to bind to view pager
    /**
     * Refreshed by updatePageInfo on each page change; stays null when the URL has no record, and
     * then filter and play do nothing.
     */
    private ImageFile currentEntry;
    private View rootView;
    /**
     * Real display size, used as the target size when decoding each page bitmap.
     */
    private DisplayMetrics displayMetrics;
    private DismissablePopup controlOverlay;
    private View ctrlMenuView;
    /**
     * Taken from the "hide_ctrlmenu" extra; when true the bottom menu is never made visible,
     * neither on create nor when the controls reappear.
     */
    private boolean hideCtrlMenu = false;

    private ActionBar actionBar = null;

    // 当前显示的页面
    private View primaryView = null;

    private ImageView faveImage;
    private TextView faveText;

    // 找不到和已经删除的位置集合
    private Set<Integer> deletedPositions;
    /**
     * Both sets hold pager positions filled by the bitmap load: notExistPositions when the decode
     * failed but a non-hidden record was found, deletedPositions when no file exists at the URL; a
     * later successful decode removes the position from both.
     */
    private Set<Integer> notExistPositions;

    private BaseDialog confirmDialog;
    /**
     * Delay in milliseconds before hideControlsRunnable runs, so 4000 hides the controls four
     * seconds after they were last shown.
     */
    private long hideDelayMillis = 4000;
    /**
     * True while the action bar and menu are hidden; onDeviceConfirmed flips it and the system UI
     * listener reads it.
     */
    private boolean controlsHidden = false;
    /**
     * Last value seen by the system UI visibility listener; starting at -1 makes the first
     * callback always count as a change.
     */
    private int lastSystemUiVisibility = -1;
    /**
     * True when the "from_page" extra names any page other than the album thumbnails; deleting
     * then only toggles the favourite flag.
     */
    private boolean fromOtherPage = false;

    // 响应Handler
    public WeakHandler<ImagePagerActivity> handler = new WeakHandler<ImagePagerActivity>(this) {
        // Messages are ignored; the handler only schedules hideControlsRunnable and is cleared in
        // onDestroy.
        @Override
        public void handleMessage(Message msg) {

        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaCacheManager = SdkCore.getInstance().mediaCacheManager; // 资源缓存管理器
        setContentView(R.layout.image_activity_pager_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        displayMetrics = DisplayUtils.getRealDisplayMetrics(this);
        notExistPositions = new HashSet<Integer>();
        deletedPositions = new HashSet<Integer>();

        rootView = this.findViewById(R.id.root);
        Bundle bundle = getIntent().getExtras();

        // 读取intent中的资源文件url列表
        imageUrls = bundle.getStringArray("imgs_extr");
        // 读取intent中的资源文件在资源文件url列表中的位置
        int pagerPosition = bundle.getInt("img_pos", 0);
        // 不显示所有操作菜单
        hideCtrlMenu = bundle.getBoolean("hide_ctrlmenu", false);
        // 请求此activity的页面名
        String fromPage = bundle.getString("from_page", "AlbumThumbActivity");
        // 如果不是来自AlbumThumbActivity的请求，则认为是来自别的页面
        fromOtherPage = !fromPage.equals("AlbumThumbActivity");

        // After recreation the saved position replaces "img_pos", and the saved URL array replaces
        // the intent one only when present, so pages removed by deleteCurrent stay removed.
        if (savedInstanceState != null) {
            // 恢复状态下特殊处理
            pagerPosition = savedInstanceState.getInt("STATE_POSITION");

            String[] savedUrls = savedInstanceState.getStringArray("STATE_URLS");
            if (savedUrls != null) {
                imageUrls = savedUrls;
            }
        }

        // action bar
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        saveRunningTime();

        // 图像控制菜单
        ctrlMenuView = findViewById(R.id.img_ctrl_menu);
        // In the BeltetixCar variant the menu keeps its layout visibility here and is forced to GONE
        // whenever the controls are shown.
        if (!GlobalConfig.isBeltetixCar()) {
            ctrlMenuView.setVisibility(hideCtrlMenu ? View.GONE : View.VISIBLE);
        }

        // 图像控制菜单按钮
        faveImage = (ImageView) findViewById(R.id.file_fave_btn_img);
        faveText = (TextView) findViewById(R.id.file_fave_btn_text);

        findViewById(R.id.file_filter_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_share_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_fave_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_delete_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_play_btn_lay).setOnClickListener(this);

        findViewById(R.id.fave_delete_line_img).setVisibility(View.GONE);

        pager = (PhotoViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setOnInterceptTouchListener(this);
        pager.setCurrentItem(pagerPosition);
        // Called directly so the title and buttons match the starting page without waiting for a
        // page change.
        updatePageInfo(pagerPosition);

        // 删除资源文件确认对话框
        confirmDialog = DialogFactory.createInfoDialog(this, getString(R.string.album_con_confirm_delete_file));
        confirmDialog.cancelable = true;

        // 监听系统UI可见性变化
        if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
            Logger.log("ImagePagerActivity", "set setOnSystemUiVisibilityChangeListener.");
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int vis) {
                    // Repeated callbacks with the same flags are ignored. When the system bars
                    // come back while the controls are meant to be hidden, the hide timer is
                    // restarted, so after hideDelayMillis the runnable hides them again with
                    // controlsHidden still true.
                    if (lastSystemUiVisibility != vis) {
                        if (vis == View.SYSTEM_UI_FLAG_VISIBLE && controlsHidden) {
                            startVerifyPhoneActivity();
                            checkAppInitialized();
                        }
                        lastSystemUiVisibility = vis;
                    }
                }
            });
        }

        // 不在线或不支持该功能时隐藏滤镜按钮
        if (!TaskExecutor.isOnline(this) || !LocaleFeatures.isBeautifyAvailable(null)) {
            // The filter button and its divider are removed when the device is offline or
            // LocaleFeatures.isBeautifyAvailable reports false.
            findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
            findViewById(R.id.filter_share_line_img).setVisibility(View.GONE);
        }

        orientationLocked = true;
    }

    /**
     * 特定版本下设置ActionBar的背景色
     */
    private void saveRunningTime() {
        // The action bar gets the theme menu colour only when resourceMgr is enabled and the
        // variant is BelteTix; otherwise its background is left as is.
        if (SdkCore.getInstance().resourceMgr.enabled) {
            if (GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix) {
                actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.theme_menu_color));
            }
        }
    }

    /**
     * 更新页面信息
     * 
     * @param pos 资源文件在列表中的位置
     */
    private void updatePageInfo(int pos) {
        // An empty URL list leaves currentEntry and the buttons untouched.
        if (imageUrls.length == 0) {
            return;
        }
        // Out-of-range positions are clamped to the last page, e.g. with 3 URLs a pos of 5 becomes
        // 2; deleteCurrent relies on this after removing the last page.
        if (pos >= imageUrls.length) {
            pos = imageUrls.length - 1;
        }
        // 根据url查找资源文件
        currentEntry = mediaCacheManager.imageDao.findByFilePath(imageUrls[pos]);
        // 喜欢按钮
        if (currentEntry != null) {
            // Viewing an entry clears its isNew flag once and saves it through updateFile.
            if (currentEntry.isNew) {
                currentEntry.isNew = false;
                mediaCacheManager.unregisterAll(currentEntry);
            }
            // The button offers the opposite action: a favourite shows the filled icon with the
            // unfave label.
            if (currentEntry.isFave) {
                faveImage.setImageResource(R.drawable.comm_fave_btn);
                faveText.setText(getString(R.string.comm_btn_unfave));
            } else {
                faveImage.setImageResource(R.drawable.comm_unfave_btn);
                faveText.setText(getString(R.string.comm_btn_fave));
            }
            // 获取附件视频文件
            currentEntry.attachVideo = null;
            // attachVideo is cleared first so a video from an earlier view never survives; it is
            // set again only when the record exists and its local file is on disk.
            VideoFile attachVideo = mediaCacheManager.videoDao.findByPath(currentEntry.attachVideoUrl);
            if (attachVideo != null) {
                File localFile = new File(attachVideo.localUrl);
                if (!localFile.exists()) {
                    attachVideo = null;
                }
                currentEntry.attachVideo = attachVideo;
            }
            // 播放按钮仅在附件视频文件存在的情况下显示
            if (currentEntry.attachVideo != null) {
                // Both branches hide the divider; only the play button's visibility depends on the
                // attached video.
                findViewById(R.id.delete_play_line_img).setVisibility(View.GONE);
                findViewById(R.id.file_play_btn_lay).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.delete_play_line_img).setVisibility(View.GONE);
                findViewById(R.id.file_play_btn_lay).setVisibility(View.GONE);
            }
            // 标题
            if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_NE && imageUrls.length > 0) {
                // In Custom_NE the title is a counter from the pager's current item, e.g. item 0
                // of 4 gives "1/4"; other variants show the display name of the local file.
                actionBar.setTitle(pager.getCurrentItem() + 1 + "/" + imageUrls.length);
            } else {
                String fileName = FileUtils.getFileName(currentEntry.localUrl);
                actionBar.setTitle(fileName);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The shortened URL array is saved with the position so recreation shows the same pages
        // after deletions.
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
        outState.putStringArray("STATE_URLS", imageUrls);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            // The home arrow closes the viewer.
            case android.R.id.home:
                this.finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toggles the controls by passing the inverse of controlsHidden as the hide flag with the
     * timer on, so showing them starts the auto-hide countdown; every image tap arrives here
     * through clickListener.
     */
    public void onDeviceConfirmed() {
        // 显示/隐藏控制
        setControlsVisible(!controlsHidden, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the current entry in case it changed while another screen was open, then hides
        // the controls without starting a timer.
        updatePageInfo(pager.getCurrentItem());
        // 恢复后隐藏控制
        setControlsVisible(true, false);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    // 启动隐藏计时
    private void checkAppInitialized() {
        // Removing first keeps only one pending hide, so each call restarts the countdown from
        // hideDelayMillis.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, hideDelayMillis);
    }

    // 取消隐藏计时
    private void startVerifyPhoneActivity() {
        // Cancels a pending hide; used when the controls are hidden and when the system bars
        // reappear.
        handler.removeCallbacks(hideControlsRunnable);
    }

    // 隐藏计时runnable
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the controls when the timer fires; the timer flag only matters when showing.
            setControlsVisible(true, true);
        }
    };

    // 显示/隐藏控制
    protected void setControlsVisible(boolean hide, boolean timer) {
        // hide true hides the action bar and menu; false shows them and, when timer is true,
        // schedules an automatic hide. rootView is nulled in onDestroy, so a late call after
        // destruction does nothing.
        if (rootView != null) {
            controlsHidden = hide;
            if (controlsHidden) { // 移除按钮显示
                actionBar.hide();
                if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
                    DisplayUtils.applyImmersiveMode(this, pager, true, true);
                }
                // Only a menu that is still shown is faded out, so repeated hides do not replay
                // the animation.
                if (ctrlMenuView.getVisibility() != View.GONE) {
                    ctrlMenuView.setVisibility(View.GONE);
                    ctrlMenuView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_bottom));
                }
                if (controlOverlay != null) {
                    controlOverlay.dismiss();
                }
                startVerifyPhoneActivity();
            } else {
                if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
                    DisplayUtils.applyImmersiveMode(this, pager, false, true);
                }
                actionBar.show(); // 显示顶部标题
                // When hideCtrlMenu is true the menu keeps whatever visibility it has.
                if (GlobalConfig.isBeltetixCar()) {
                    ctrlMenuView.setVisibility(View.GONE);
                } else {
                    if (!hideCtrlMenu) {
                        ctrlMenuView.setVisibility(View.VISIBLE);
                        ctrlMenuView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_bottom));
                    }
                }
                if (timer) {
                    checkAppInitialized();
                }
            }
        }
    }

    // 分享
    private void shareCurrent() {
        // 资源文件是否存在
        if (notExistPositions.contains(pager.getCurrentItem())) {
            ToastUtil.showShortRes(R.string.album_thumb_not_exsit);
        }
        // 资源文件是否被删除
        else if (deletedPositions.contains(pager.getCurrentItem())) {
            ToastUtil.showShortRes(R.string.album_con_deleted_file);

        } else {
            // Shares only when the current position is not flagged; the raw URL is turned into a
            // file URI through ImageFile.toFileUrl.
            ShareUtils.getInstance().shareFile(this, false, "",
                    Uri.parse(ImageFile.toFileUrl(imageUrls[pager.getCurrentItem()])), ShareUtils.TYPE_IMAGE);
        }
    }

    // 喜欢
    private void toggleFave() {
        // The record is read again from the DAO instead of using currentEntry; the button shows
        // the state after the toggle, then setImageProtected stores the inverted isFave. Without a
        // record nothing changes.
        String url = imageUrls[pager.getCurrentItem()];
        FileItem entry = mediaCacheManager.imageDao.findByFilePath(url);
        if (entry != null) {
            if (!entry.isFave) {
                faveImage.setImageResource(R.drawable.comm_fave_btn);
                faveText.setText(getString(R.string.comm_btn_unfave));

            } else {
                faveImage.setImageResource(R.drawable.comm_unfave_btn);
                faveText.setText(getString(R.string.comm_btn_fave));
            }
            mediaCacheManager.setImageProtected(url, !entry.isFave);
        }
    }

    // 删除
    private void deleteCurrent() {
        // A fresh confirmation dialog is built on each call.
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.album_con_confirm_delete_file));
        dialog.cancelable = true;
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 来自其他页面时不删除文件，只切换喜欢状态
                if (fromOtherPage) {
                    // From other pages the confirm action only toggles the favourite flag, yet
                    // still shows the deleted message.
                    toggleFave();
                    ToastUtil.showShortRes(R.string.album_msg_all_file_deleted);
                } else if (mediaCacheManager.deleteImageFile(imageUrls[pager.getCurrentItem()])) {
                    ToastUtil.showShortRes(R.string.album_msg_all_file_deleted);
                } else {
                    ToastUtil.showShortRes(R.string.comm_file_del_failed);
                }
                // With one URL left the viewer closes, since no page would remain.
                if (imageUrls.length <= 1) {
                    finish();
                } else {
                    int currItem = pager.getCurrentItem();
                    // Copies around the current index, e.g. [a,b,c,d] at index 1 becomes [a,c,d];
                    // removing index 3 gives [a,b,c].
                    String[] tmp = new String[imageUrls.length - 1];
                    System.arraycopy(imageUrls, 0, tmp, 0, currItem);
                    System.arraycopy(imageUrls, currItem + 1, tmp, currItem, imageUrls.length - currItem - 1);
                    imageUrls = tmp;
                    // getItemPosition returns POSITION_NONE, so every page is rebuilt from the new
                    // array.
                    pager.getAdapter().notifyDataSetChanged();
                    // When the last page was removed the info is read for the new last page, e.g.
                    // currItem 3 with 3 URLs left uses 2.
                    if (currItem >= tmp.length) {
                        updatePageInfo(currItem - 1);
                    } else {
                        updatePageInfo(currItem);
                    }
                }

                dialog.dismiss();
            }
        });
        dialog.cancelable = true;
        dialog.show();
    }

    // 播放附件视频
    private void playCurrent() {
        // Plays only when updatePageInfo found an attached video whose local file exists;
        // LocalPlayerActivity gets a one-item list starting at 0.
        if (currentEntry != null && currentEntry.attachVideo != null) {
            Intent intent = new Intent(this, LocalPlayerActivity.class);
            intent.putExtra("extra", new String[] { currentEntry.attachVideoUrl });
            intent.putExtra("position", 0);
            startActivity(intent);
            Logger.log("ImagePagerActivity", "start to play :" + currentEntry.attachVideoUrl);
        }
    }

    // 滤镜
    private void filterCurrent() {
        // Opens ImgFilterActivity with the local path under "img_url", unless the page is flagged
        // as missing or deleted.
        if (currentEntry != null) {
            // 资源文件是否存在
            if (notExistPositions.contains(pager.getCurrentItem())) {
                ToastUtil.showShortRes(R.string.album_thumb_not_exsit);
            }
            // 资源文件是否被删除
            else if (deletedPositions.contains(pager.getCurrentItem())) {
                ToastUtil.showShortRes(R.string.album_con_deleted_file);

            } else {
                Intent intent = new Intent(this, ImgFilterActivity.class);
                intent.putExtra("img_url", currentEntry.localUrl);
                startActivity(intent);
                Logger.log("ImagePagerActivity", "start to filter :" + currentEntry.cacheImgUrl);
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Each newly selected page refreshes the title and buttons.
            updatePageInfo(position);
        }
    };

    /**
     * Pages are the inflated layouts themselves, each tagged with its PhotoView so destroyItem,
     * setPrimaryItem, getTouchArea and onDestroy can reach it.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        ImagePagerAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Recycles the page bitmap unless already recycled and releases the view before
            // removing it, freeing memory for off-screen pages.
            Object tag = ((View) object).getTag();
            if (tag != null && tag instanceof PhotoView) {
                if (((PhotoView) tag).getPhoto() != null && !((PhotoView) tag).getPhoto().isRecycled()) {
                    ((PhotoView) tag).getPhoto().recycle();
                }
                ((PhotoView) tag).release();
            }
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            // A null array counts as no pages.
            return imageUrls == null ? 0 : imageUrls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            View imageLayout = inflater.inflate(R.layout.image_listitem_pager_image, view, false);
            final PhotoView pView = (PhotoView) imageLayout.findViewById(R.id.image);

            pView.setMaxInitialScale(1.0f);
            pView.setZoomable(true);

            pView.setOnClickListener(clickListener);

            // doInBackground decodes through showWriteSettingsPrompt for this position and
            // onPostExecute sets the result on the PhotoView; a null result, including one after
            // running out of memory, leaves the page empty.
            new BackgroundTask() {
                @Override
                protected void onPostExecute(Object result) {
                    showBitmap((Bitmap) result);
                }

                @Override
                protected Object doInBackground(Object param) {
                    return loadBitmap(param);

                }

                protected Bitmap loadBitmap(Object param) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = showWriteSettingsPrompt(position);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                    return bitmap;
                }

                protected void showBitmap(Bitmap result) {
                    if (result != null) {
                        pView.setBitmap(result);
                    }
                }
            };

            imageLayout.setTag(pView);
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is kept; pages are rebuilt from imageUrls.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and re-create all
            // pages.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            // Before storing a new page, the PhotoView of the page stored on the previous call
            // is reset; the same page passed again keeps its zoom.
            if (primaryView != null && primaryView != object) {
                // 页面切换，去除上一页面的状态
                if (primaryView.getTag() != null && (primaryView.getTag() instanceof PhotoView)) {
                    ((PhotoView) primaryView.getTag()).reset();
                }
            }

            primaryView = (View) object;

            // Guards against positions past a shortened array before warning about a flagged page.
            if (position < imageUrls.length) {
                // 检测是否是不存在或者已经删除的资源
                if (notExistPositions.contains(position)) {
                    ToastUtil.showShortRes(R.string.album_thumb_not_exsit);
                } else if (deletedPositions.contains(position)) {
                    ToastUtil.showShortRes(R.string.album_con_deleted_file);
                }
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onDeviceConfirmed();
        }
    };

    /**
     * Reports to PhotoViewPager which horizontal edges of the current image the touch lies on;
     * both edges give BOTH, and no current page gives NONE.
     */
    @Override
    public PhotoViewPager.TouchEdge getTouchArea(float x, float y) {
        boolean l = false, r = false;
        if (primaryView != null) {
            // Assumes the primary page's tag is a PhotoView, as set in instantiateItem.
            l = ((PhotoView) primaryView.getTag()).isLeftEdge(x, y);
            r = ((PhotoView) primaryView.getTag()).isRightEdge(x, y);
        }
        if (l && r) {
            return PhotoViewPager.TouchEdge.BOTH;
        }

        if (l) {
            return PhotoViewPager.TouchEdge.LEFT;
        }

        if (r) {
            return PhotoViewPager.TouchEdge.RIGHT;
        }
        return PhotoViewPager.TouchEdge.NONE;
    }

    @Override
    public void onClick(View v) {
        // Routes the bottom menu buttons registered in onCreate.
        switch (v.getId()) {
            case R.id.file_filter_btn_lay: // 滤镜
                filterCurrent();
                break;
            case R.id.file_fave_btn_lay: // 喜欢
                toggleFave();
                break;
            case R.id.file_share_btn_lay: // 分享
                shareCurrent();
                break;
            case R.id.file_delete_btn_lay: // 删除
                deleteCurrent();
                break;
            case R.id.file_play_btn_lay: // 播放附件视频
                playCurrent();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放图像视图及其位图内存
        if (pager != null) {
            pager.destroyDrawingCache();
            // Recycles bitmaps of pages still attached, the same way destroyItem does, then drops
            // the pager.
            int childCount = pager.getChildCount();
            for (int i = 0; i < childCount; i++) {
                Object tag = pager.getChildAt(i).getTag();
                if (tag != null && tag instanceof PhotoView) {
                    if (((PhotoView) tag).getPhoto() != null && !((PhotoView) tag).getPhoto().isRecycled()) {
                        ((PhotoView) tag).getPhoto().recycle();
                    }
                    ((PhotoView) tag).release();
                }
            }
            pager.removeAllViews();
            pager = null;
        }
        rootView = null;
        // Drops a pending hideControlsRunnable so it cannot run after destruction.
        handler.clearMessages();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // 不要求连接设备
        return false;
    }

    /**
     * Decodes the image at the position scaled to fit the display. When that returns null it falls
     * back to the record's cacheImgUrl, flags the position in notExistPositions unless the record
     * is hidden, and in deletedPositions when no file exists at the URL; success clears both
     * flags. Runs from the background task, so it touches no views.
     */
    protected Bitmap showWriteSettingsPrompt(int position) {
        FileItem entry;
        Bitmap bitmap = null;
        try {
            bitmap = ImageUtils.decodeScaledFit(imageUrls[position], displayMetrics.widthPixels, displayMetrics.heightPixels, false);
            if (bitmap == null) {
                String url = imageUrls[position];
                entry = mediaCacheManager.imageDao.findByFilePath(url);
                if (entry == null) {
                    // 找不到文件
                    Logger.log("ImagePagerActivity", "getBitmapLocal file ==null");
                } else {
                    // prepare is called before cacheImgUrl is read.
                    entry.prepare();
                    bitmap = BitmapFactory.decodeFile(entry.cacheImgUrl);
                    if (!entry.isHidden) {
                        notExistPositions.add(position);
                    }
                }

                if (!FileUtils.exists(imageUrls[position])) {
                    deletedPositions.add(position);
                }
            } else {
                // 找到文件，则从set中移除相应的位置信息
                deletedPositions.remove(position);
                notExistPositions.remove(position);
            }
        } catch (OutOfMemoryError olderror) {
            // On running out of memory, cached images are cleared and the decode is retried once
            // at half size, e.g. 1080x1920 becomes 540x960; a second failure returns null.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            CacheManager.fileCache.clearMemory();
            System.gc();

            try {
                // retry again with half size
                bitmap = ImageUtils.decodeScaledFit(imageUrls[position], displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2, false);
            } catch (OutOfMemoryError finalerror) {
                // 内存仍然不足，放弃加载
            }
        }

        return bitmap;
    }
}
