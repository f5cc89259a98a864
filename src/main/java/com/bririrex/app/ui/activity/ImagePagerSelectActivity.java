/*
 * Shows local images in a swipeable full-screen pager, lets the user pick up to a maximum number
 * of them, and returns the chosen paths to the caller. onCreate reads intent extras, or saved
 * state, into allResList and selectedList, then builds the action bar, the overlays and the
 * ImagePagerAdapter, which decodes each page's bitmap when the page is created. Page changes move
 * currentRes, and the overlays, description editor, location picker and filter all act on that
 * object. The integer source type read from the intent decides which menus and panels appear and
 * which result code is returned. For type 2, the final selection is also written back into the
 * shared ShareTransferManager lists, and the bars hide themselves after a delay.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.map.coord.PlayServicesChecker;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.transfer.share.ShareTransferManager;
import com.bririrex.app.sdk.config.FormatConfig;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.InfoEditDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.videolan.libvlc.Util;

/**
 * 类描述：图片查看界面
 */
public class ImagePagerSelectActivity extends AbsMediaPageActivity implements View.OnClickListener, PhotoViewPager.OnInterceptTouchListener{
    /**
     * Kept as a field so onActivityResult can call notifyDataSetChanged after a page's path or the
     * whole list changes.
     */
    private ImagePagerAdapter pagerAdapter;
    /**
     * Last page handed to setPrimaryItem. Its tag holds the PhotoView that getTouchArea queries
     * and whose zoom is reset on the next page change.
     */
    private View currentPrimaryView = null;
    // auto-hiding
    private long hideDelayMs = 4000;
    /**
     * Set from setBarsVisible's first argument, so true means the action bar and menu are hidden.
     */
    private boolean barsVisible = false;
    /**
     * Starts at -1 so the first system UI callback always counts as a change.
     */
    private int lastSystemUiVisibility = -1;
    /**
     * Read from "stem_from". It chooses the title, the visible menus and panels, the result code
     * on cancel, and whether the transfer manager is updated (type 2).
     */
    private int fromType = 0;
    /**
     * With the default of 1, picking an image replaces the previous pick instead of adding to it.
     */
    private int selectMaxNum = 1;
    /**
     * When true, completing requires at least one selection and then opens ShareEditActivity.
     */
    private boolean selectInterEdit = false;
    /**
     * When true, the first resource's path is remembered as videoCoverPath and passed on to the
     * cover chooser.
     */
    private boolean selectVideoCover = false;
    private ActionBar actionBar = null;
    private View rootView, ctrlMenuView;
    private ImageView filterEditLineImage,shareLocationLineImage,locationMenuImage;
    private View fileEditBtnLayout, locationBtnLayout;
    private TextView titleText, selectCompleteText;
    
    // view.
    private View detailInfoView,locationLayout,tagLayout;
    private ImageView locationImage,tagImage;
    private TextView locationText,dateText;
    private EmojiconTextView descEdit;
    private RelativeLayout.LayoutParams detailLayoutParams;
    /**
     * Distance the detail panel slides, and the bottom margin it keeps while the menu is shown.
     */
    private int bottomMenuHeight;
    private Animation hideAnim,showAnim;
    /**
     * Becomes true after the first panel animation ends. onResume does nothing to the bars before
     * that.
     */
    private boolean animEnded;
    
    //data
    private String videoCoverPath;
    /**
     * selectedList holds the same ResObj instances as allResList (looked up by path), so contains
     * and equals checks find the page objects.
     */
    private ArrayList<ResObj> allResList,selectedList;
    /**
     * Object behind the page on screen. It is updated on every page change and read by all overlay
     * and edit actions.
     */
    private ResObj currentRes;
    private String completeText;
    private DisplayMetrics displayMetrics;
    private PhotoViewPager pager;
    private int startPosition;
    private SimpleDateFormat dateFormat;
    private InfoEditDialog descDialog;
    /**
     * Positions whose bitmap could not be decoded. It is filled by the adapter and checked when a
     * page is selected.
     */
    private HashSet<Integer> failedIndexes;
    private ShareTransferManager resManager;
    
    // Handler for our UI needs
    public WeakHandler<ImagePagerSelectActivity> handler = 
                            new WeakHandler<ImagePagerSelectActivity>(this) {

        @Override
        public void handleMessage(Message msg) {
        }
    };
    
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: parseArguments needs resManager from initData, updateTitle needs
        // titleText from onSetupComplete and pager from initViews, and the animations exist only
        // after initAnimations.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager_select_activity_layout);
        initData();
        parseArguments(savedInstanceState);
        onSetupComplete();
        initViews();
        updateTitle();
        updateBottomMenu();
        updateContentViews();
        refreshOverlays();
        initAnimations();
    }
    
    private void initData(){
        resManager = ShareTransferManager.getInstance();
        displayMetrics = DisplayUtils.getRealDisplayMetrics(this);
        bottomMenuHeight = getResources().getDimensionPixelSize(R.dimen.buttom_menu_height);
        completeText = getString(R.string.share_select_complete);
        dateFormat = new SimpleDateFormat(FormatConfig.getDatePattern(), Locale.getDefault());
        failedIndexes = new HashSet<Integer>();
        orientationLocked = true;
    }

    private void initViews() {
        rootView = findViewById(R.id.root);
        ctrlMenuView = findViewById(R.id.img_ctrl_menu);
        ctrlMenuView.setVisibility(View.VISIBLE);
        filterEditLineImage = (ImageView) findViewById(R.id.filter_edit_line_img);
        fileEditBtnLayout = findViewById(R.id.file_edit_btn_lay);
        shareLocationLineImage = (ImageView) findViewById(R.id.share_location_line_img);
        locationBtnLayout = findViewById(R.id.file_location_btn_lay);
        locationMenuImage = (ImageView) findViewById(R.id.location_menu_iv);
        findViewById(R.id.file_edit_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_location_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_filter_btn_lay).setOnClickListener(this);
        // The listener is attached only under the same ICS-and-soft-keys condition that
        // setBarsVisible uses for immersive mode.
        if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
            Logger.info("ImagePagerSelectActivity", "set setOnSystemUiVisibilityChangeListener.");
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // If the system bars reappear while this screen's bars are hidden, the timer
                    // is restarted, so hideBarsRunnable hides everything again after hideDelayMs.
                    if (lastSystemUiVisibility != visibility) {
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && barsVisible) {
                            cancelAutoHide();
                            scheduleAutoHide();
                        }
                        lastSystemUiVisibility = visibility;
                    }
                }
            });
        }
        
        // The filter button and its divider are removed when TaskExecutor is unsupported or the
        // locale disables filters.
        if(!TaskExecutor.isSupported(this) || !LocaleFeatures.isBeautifyAvailable(null)){
            findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
            findViewById(R.id.share_location_line_img).setVisibility(View.GONE);
        }
        detailInfoView = findViewById(R.id.detail_info_ly);
        // Cached because both animation listeners change this same params object's bottom margin.
        detailLayoutParams = (RelativeLayout.LayoutParams) detailInfoView.getLayoutParams();
        locationLayout = findViewById(R.id.location_ly);
        locationImage = (ImageView) findViewById(R.id.location_img);
        locationText = (TextView) findViewById(R.id.location_info_text);
        dateText = (TextView) findViewById(R.id.date_info_text);
        tagLayout = findViewById(R.id.select_tag_ly);
        tagImage = (ImageView) findViewById(R.id.select_tag_img);
        descEdit = (EmojiconTextView) findViewById(R.id.image_desc_edit);
        // Lets a description longer than the view be scrolled inside it.
        descEdit.setMovementMethod(ScrollingMovementMethod.getInstance());
        
        pager = (PhotoViewPager) findViewById(R.id.pager);
        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setOnInterceptTouchListener(this);
        // startPosition has already been clamped to the list size by parseArguments.
        pager.setCurrentItem(startPosition);
        tagLayout.setOnClickListener(this);
        locationText.setOnClickListener(this);
        locationImage.setOnClickListener(this);
        // Hidden by locale, independent of fromType; updateBottomMenu may also hide it for some
        // types.
        if(!LocaleFeatures.isNotVolvoOrSaic(null)){
            locationBtnLayout.setVisibility(View.GONE);
        }
    }
    
    private void parseArguments(Bundle savedInstanceState) {
        String[] resPaths = null,selectPaths = null;
        ArrayList<ResObj> originalSelectItems = null;
        // 取得初始化参数
        Bundle args = getIntent().getExtras();
        // Intent extras give the source type, the maximum count, the start page and the path
        // arrays used to build the lists.
        if (args != null) {
            fromType = args.getInt("stem_from", 0);
            selectMaxNum = args.getInt("select_max_num", selectMaxNum);
            startPosition = args.getInt("start_position", 0);
            resPaths = args.getStringArray("all_res_list");
            selectPaths = args.getStringArray("external_select_list");
            selectInterEdit = args.getBoolean("select_inter_editpage", false);
            selectVideoCover = args.getBoolean("select_video_cover", false);
        }

        // Saved state overrides the extras. Its lists come back as parcelled ResObj objects rather
        // than paths, so edited fields on them are kept.
        if (savedInstanceState != null) {
            fromType = savedInstanceState.getInt("stem_from", 0);
            allResList = savedInstanceState.getParcelableArrayList("all_res_list");
            selectMaxNum = savedInstanceState.getInt("select_max_num", selectMaxNum);
            originalSelectItems = savedInstanceState.getParcelableArrayList("external_select_list");
            startPosition = savedInstanceState.getInt("start_position", 0);
            selectInterEdit = args != null && args.getBoolean("select_inter_editpage", false);
        }
        
        // Paths from the intent take priority. For type 2 with no paths, the manager's resObjs are
        // used instead.
        if(allResList == null){
            allResList = new ArrayList<ResObj>();
            if(resPaths != null && resPaths.length > 0){
                allResList.addAll(toResList(resPaths));
            } else if(fromType == 2){
                allResList.addAll(resManager.resObjs);
            }
        }
        // Same fallback order as the page list: explicit paths first, then the manager's selected
        // objects for type 2.
        if(originalSelectItems == null){
            originalSelectItems = new ArrayList<ResObj>();  
            if(selectPaths != null && selectPaths.length > 0){
                originalSelectItems.addAll(toResList(selectPaths));
            } else if(fromType == 2){
                originalSelectItems.addAll(resManager.getSelectedObjs());
            }
        }
        // Each original item is matched by path against allResList, so selectedList refers to page
        // objects. Paths with no page are dropped, and a path given twice adds the same object
        // twice.
        selectedList = new ArrayList<ResObj>();
        for(int i = 0; i < originalSelectItems.size(); i++){
            addSelected(findResByPath(originalSelectItems.get(i).localPath));
        }

        // With an empty list, currentRes stays null and no start page is set.
        if(!allResList.isEmpty()){
            // Clamps an out-of-range start: for example, start 7 with 5 items becomes index 4.
            startPosition = startPosition >= allResList.size()?allResList.size() - 1:startPosition;
            currentRes = allResList.get(startPosition);
            if(selectVideoCover){
                // The cover path is always the first resource, whatever the start page is.
                videoCoverPath = allResList.get(0).localPath;
            }
        }
    }

    /**
     * Null or empty paths are skipped, so the result can be shorter than the input and later
     * indexes shift down.
     */
    private ArrayList<ResObj> toResList(String[] resPaths){
        ArrayList<ResObj> resList = new ArrayList<ResObj>();
        if(resPaths == null || resPaths.length == 0){
            return resList;
        }
        for(String path : resPaths){
            ResObj res = createResObj(path);
            if(res != null){
                resList.add(res);
            }
        }
        return resList;
    }

    /**
     * Returns null for a null or empty path; otherwise returns a new ResObj of type 1 with only
     * localPath set.
     */
    private ResObj createResObj(String resPath) {
        ResObj res = null;
        if(resPath == null || resPath.isEmpty()){
            return res;
        }
        res = new ResObj();
        res.type = 1;
        res.localPath = resPath;
        return res;
    }
    
    /**
     * Linear scan that returns the first page whose localPath equals the given string, or null.
     */
    private ResObj findResByPath(String resPath) {
        if(resPath == null || resPath.isEmpty()){
            return null;
        }
        for(ResObj item : allResList){
            if(resPath.equals(item.localPath)){
                return item;
            }
        }
        return null;
    }
    
    /**
     * Null is ignored, so failed lookups in parseArguments never put null into the list.
     */
    private void addSelected(ResObj res) {
        if(res != null){
            selectedList.add(res);
        }
    }
    
    /**
     * Finds the last element equal to res and removes that element. If none matches, remove is
     * called with null and, since nulls are never added, nothing changes.
     */
    private void removeSelected(ResObj res) {
        if(res != null){
            ResObj resObj = null;
            for(ResObj item : selectedList){
                if(res.equals(item)){
                    resObj = item;
                }
            }
            selectedList.remove(resObj);
        }
    }
    
    private void clearSelected() {
        selectedList.clear();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same keys parseArguments reads, so a recreated activity returns to this
        // page with these lists.
        outState.putInt("start_position", pager.getCurrentItem());
        outState.putParcelableArrayList("all_res_list", allResList);
        outState.putParcelableArrayList("external_select_list", selectedList);
        outState.putInt("stem_from", fromType);
        outState.putInt("select_max_num", selectMaxNum);
        // The stored edit-page flag is always false.
        outState.putBoolean("select_inter_editpage", false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Source type 3 reports RESULT_OK even on Up; all other types go through the
                // not-complete result path.
                if(fromType == 3){
                    finishWithResult(true);
                } else {
                    finishWithResult(false);
                }
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Same result rule as the Up button, applied before the default back handling finishes the
        // activity.
        if(fromType == 3){
            finishWithResult(true);
        } else {
            finishWithResult(false);
        }
        super.onBackPressed();
    }

    /**
     * Builds the title from the pager's zero-based index: index 2 of 10 pages shows "3/10".
     */
    protected void updateTitle() {
        String title = "";
        String actionText = "";
        switch (fromType) {
            case 0:
            case 2:
            case 5:
                title = (pager.getCurrentItem() + 1) + "/" + allResList.size();
                // MessageFormat fills argument 0 with the selected count and argument 1 with the
                // maximum, for example 2 and 9.
                actionText = MessageFormat.format(completeText, selectedList.size(), selectMaxNum);
                break;
            case 1:
            case 4:
                title = (pager.getCurrentItem() + 1) + "/" + allResList.size();
                // Types 1 and 4 hide the complete button; its text is then set to the empty
                // actionText.
                selectCompleteText.setVisibility(View.GONE);
                break;
            case 3:
                // Type 3 shows no page count, and the button carries the cover label instead.
                title = "";
                actionText = getString(R.string.share_edit_travels_cover);
                break;
        }
        titleText.setText(title);
        selectCompleteText.setText(actionText);
    }
    
    /**
     * Types 0, 1 and 4 hide the whole control menu. Types 3 and 5 keep only the filter button.
     * Other types keep every button that initViews left visible.
     */
    private void updateBottomMenu(){
        switch (fromType) {
        case 0:
        case 1:
        case 4:
            ctrlMenuView.setVisibility(View.GONE);
            break;
        case 3:
        case 5:
            locationBtnLayout.setVisibility(View.GONE);
            shareLocationLineImage.setVisibility(View.GONE);
            fileEditBtnLayout.setVisibility(View.GONE);
            filterEditLineImage.setVisibility(View.GONE);
            break;
        }
    }
    
    /**
     * Called directly from onCreate. It must run before updateTitle, because titleText and
     * selectCompleteText are created here.
     */
    @Override
    public void onSetupComplete() {
        // Set up ActionBar
        super.onSetupComplete();
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = getLayoutInflater();
        View customNav = inflater.inflate(R.layout.image_pager_activity_custom_layout, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT
        );
        actionBar.setCustomView(customNav, lp);
        // Removing the Toolbar's padding and content insets lets the custom view start at the very
        // edge.
        ViewParent viewParent = customNav.getParent();
        if(viewParent instanceof Toolbar){
            Toolbar parent = (Toolbar) viewParent;
            parent.setPadding(0, 0, 0, 0);
            parent.setContentInsetsAbsolute(0, 0);
        }
        titleText = (TextView) customNav.findViewById(R.id.title_text);
        selectCompleteText = (TextView) customNav.findViewById(R.id.select_complete_text);
        selectCompleteText.setOnClickListener(this);
        titleText.setOnClickListener(this);
        // The theme colour is applied only when the resource manager is enabled and the configured
        // app variant matches.
        if(SdkCore.getInstance().resourceMgr.enabled && GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix){
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.theme_menu_color));
        }
    }
    
    /**
     * Types 0 and 5 hide location and description, types 3 and 4 hide the whole detail panel, and
     * type 1 hides only the selection tag.
     */
    private void updateContentViews(){
        switch (fromType) {
        case 0:
        case 5:
            locationLayout.setVisibility(View.GONE);
            descEdit.setVisibility(View.GONE);
            break;
        case 3:
        case 4:
            detailInfoView.setVisibility(View.GONE);
            break;
        case 1:
            tagLayout.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Reads currentRes, so it runs only after currentRes has been set: at creation and on each
     * page change.
     */
    private void refreshOverlays() {
        updateDesc();
        updateLocationInfo();
        updateSelectIcon();
    }

    private View.OnClickListener photoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            toggleBars();
        }
    };

    /**
     * Because barsVisible true means hidden, flipping it alternates between hiding and showing.
     */
    public void toggleBars() {
        setBarsVisible(!barsVisible, true);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Before any panel animation has finished, resuming leaves the bars as they are. After
        // that, every resume shows the bars and starts the auto-hide timer.
        if (!animEnded) {
            return;
        }
        setBarsVisible(false, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Removing first keeps at most one pending hide. Each call restarts the full 4000 ms
     * countdown.
     */
    private void scheduleAutoHide() {

        handler.removeCallbacks(hideBarsRunnable);
        handler.postDelayed(hideBarsRunnable, hideDelayMs);
    }
    
    private void cancelAutoHide() {
        handler.removeCallbacks(hideBarsRunnable);
    }
    
    private Runnable hideBarsRunnable = new Runnable() {

        @Override
        public void run() {
            // Passing true hides the bars, since true means hidden in setBarsVisible.
            setBarsVisible(true, true);
        }
    };

    /**
     * Hides or shows the action bar and the bottom menu.
     * 
     * @param visible  True hides the bars, false shows them.
     * @param animate  When showing, true schedules the auto-hide.
     */
    protected void setBarsVisible(boolean visible, boolean animate) {
        // rootView is nulled in onDestroy, so a hide that fires late does nothing.
        if (rootView == null)
            return;

        barsVisible = visible;
        
        // Hide path: the action bar goes away, immersive mode starts, the menu fades out, the
        // pending timer is dropped, and the detail panel slides down except for types 0, 1 and 4.
        if (barsVisible) {
            actionBar.hide();
            if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
                DisplayUtils.applyImmersiveMode(this, pager, true, true);
            }
            // The check skips the fade when the menu is already gone, for example for types whose
            // menu updateBottomMenu removed.
            if(ctrlMenuView.getVisibility() != View.GONE){
                ctrlMenuView.setVisibility(View.GONE);
                ctrlMenuView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_bottom));
            }
            
            cancelAutoHide();
            switch (fromType) {
            case 0:
            case 1:
            case 4:
                break;
            default:
                detailInfoView.startAnimation(showAnim);
                break;
            }
        } else {
            // Show path: immersive mode ends, the action bar returns, the timer is started if
            // animate is set, and for other types the menu fades in while the detail panel slides
            // up.
            if (Util.isICSOrLater() && DisplayUtils.hasSoftKeys()) {
                DisplayUtils.applyImmersiveMode(this, pager, false, true);
            }
            actionBar.show();
            if (animate) {
                scheduleAutoHide();
            }
            switch (fromType) {
            case 0:
            case 1:
            case 4:
                break;
            default:
                ctrlMenuView.setVisibility(View.VISIBLE);
                ctrlMenuView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_bottom));
                detailInfoView.startAnimation(hideAnim);
                break;
            }
        }
    }
    
    /**
     * With bottomMenuHeight of 120 px, showAnim slides the panel 120 px down over 300 ms, then
     * sets margin 0. hideAnim slides it 120 px up, then sets a 120 px bottom margin.
     */
    private void initAnimations() {
        showAnim = new TranslateAnimation(0, 0, 0, bottomMenuHeight);
        showAnim.setDuration(300);
        showAnim.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation offset is cleared and replaced by a layout margin matching its end
                // point, so the panel stays where the slide left it.
                detailLayoutParams.setMargins(0, 0, 0, 0);
                detailInfoView.setLayoutParams(detailLayoutParams);
                detailInfoView.clearAnimation();
                animEnded = true;
            }
            
        });
        hideAnim = new TranslateAnimation(0, 0, 0, -bottomMenuHeight);
        hideAnim.setDuration(300);
        hideAnim.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                detailLayoutParams.setMargins(0, 0, 0, bottomMenuHeight);
                detailInfoView.setLayoutParams(detailLayoutParams);
                detailInfoView.clearAnimation();
                animEnded = true;
            }
            
        });
    }
    
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // failedIndexes was filled when the adapter created this page, which can happen before
            // the page is selected.
            if(failedIndexes.contains(position)){
                ToastUtil.showShortRes(R.string.album_con_deleted_file);
            }
                
            // currentRes must change before updateTitle and refreshOverlays, because both read it.
            currentRes = allResList.get(position);
            updateTitle();
            refreshOverlays();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    
    private class ImagePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater = getLayoutInflater();
        @Override
        public int getCount() {
            // Returns 0 while allResList is still null.
            return allResList == null ? 0 : allResList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Each page decodes its image scaled to fit the real display size, for example
            // 1080x1920.
            View imageLayout = inflater.inflate(R.layout.image_listitem_pager_image, view, false);
            PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.image);
            photoView.setMaxInitialScale(1.0f);
            photoView.setAllowZoom(true);
            photoView.setOnClickListener(photoClickListener);
            Bitmap sourceImg = null;
            try {
                sourceImg = ImageUtils.decodeScaledFit(allResList.get(position).localPath, displayMetrics.widthPixels, displayMetrics.heightPixels, false);
                // A null decode leaves the PhotoView without a photo and marks the position
                // failed, so selecting it shows a toast.
                if(sourceImg == null){
                    failedIndexes.add(position);
                    Logger.warning("ImagePagerSelectActivity", "load image faild:" + allResList.get(position).localPath);
                } else {
                    // A later successful decode of the same position clears its failed mark.
                    failedIndexes.remove(position);
                    photoView.setPhoto(sourceImg);
                }
            } catch (OutOfMemoryError e) {
                Logger.error("ImagePagerSelectActivity", e);
                if(sourceImg != null){
                    sourceImg.recycle();
                    sourceImg = null;
                }
                CacheManager.fileCache.clearMemory();
                System.gc();
                try {
                    // retry at half the screen size
                    sourceImg = ImageUtils.decodeScaledFit(allResList.get(position).localPath, displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2, false);
                    photoView.setPhoto(sourceImg);
                    if(sourceImg == null){
                        failedIndexes.add(position);
                        Logger.warning("ImagePagerSelectActivity", "load image faild:" + allResList.get(position).localPath);
                    } else {
                        failedIndexes.remove(position);
                    }
                } catch (OutOfMemoryError e1) {
                    // A second out-of-memory marks the page failed and leaves it without a photo.
                    failedIndexes.add(position);
                    Logger.error("ImagePagerSelectActivity", e1);
                } 
            } 
            // The tag lets destroyItem, setPrimaryItem, getTouchArea and onDestroy reach the
            // PhotoView from the page view.
            imageLayout.setTag(photoView);
            ((ViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Recycles the page's bitmap unless it is already recycled, releases the PhotoView,
            // and removes the view from the pager.
            View view = (View) object;
            Object viewTag = view.getTag();
            if(viewTag != null && viewTag instanceof PhotoView){
                if(((PhotoView) viewTag).getPhoto() != null && !((PhotoView) viewTag).getPhoto().isRecycled()){
                    ((PhotoView) viewTag).getPhoto().recycle();
                }
                ((PhotoView) viewTag).release();
            }
            ((ViewPager) container).removeView(view);
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is plain
            // equality.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader loader) {
        }

        /**
         * The adapter saves nothing; pages are always rebuilt from allResList.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
        
        @Override
        public void finishUpdate(View container) {
        }

        /**
         * Returning POSITION_NONE for every object makes notifyDataSetChanged destroy and recreate
         * all pages. This is how a filtered file or a replaced cover list gets decoded again.
         */
        @Override
        public int getItemPosition(Object object) {
            // refresh all items
            return POSITION_NONE;
        }
        
        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            // Resets the zoom of the previously recorded page, then records the new one for
            // getTouchArea.
            if (currentPrimaryView != null && currentPrimaryView != object && currentPrimaryView.getTag() != null
                    && currentPrimaryView.getTag() instanceof PhotoView) {
                ((PhotoView) currentPrimaryView.getTag()).resetZoom();
            }
            currentPrimaryView = (View) object;
        }
    }
    
    /**
     * The dialog is created once and then reused with setTextAsync. The confirm listener reads
     * currentRes at click time, so the text goes to the page shown when confirm is pressed.
     */
    private void showDescEditor(){
        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentRes.des = descDialog.getText();
                descDialog.dismiss();
                updateDesc();
            }
        };
        if(currentRes != null){
            if(descDialog == null){
                descDialog = DialogFactory.createInfoEditDialog(this, currentRes.des);
                descDialog.cancelable = true;
                descDialog.setConfirmClickListener(confirmListener);
            } else {
                descDialog.setTextAsync(currentRes.des);
            }
            descDialog.show();
            // Focuses the input and opens the soft keyboard as soon as the dialog appears.
            if(descDialog.getInputText() != null){
                descDialog.getInputText().requestFocus();
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(descDialog.getInputText(),0);
            }
        }
    }
    
    /**
     * Request code 2 comes back to onActivityResult, which swaps in the saved file path.
     */
    private void openFilter(){
        if(currentRes != null){
            Intent intent = new Intent(this, ImgFilterActivity.class);
            intent.putExtra("img_url", currentRes.localPath);
            intent.putExtra("enter_doshare_key", false);
            startActivityForResult(intent, 2);
        }
    }
    
    private void openLocationPicker(){
        if(currentRes != null){
            // The picker opens only when the map setting does not need Play services or they are
            // available. Request code 1 is handled in onActivityResult.
            if(!GlobalConfig.googleMap || PlayServicesChecker.isPlayServicesAvailableInApp()){
                //选择位置 
                Intent intent = new Intent(this, LocationChooseActivity.class);
                ShareTransferManager.ResItem resItem = resManager.findItem(currentRes);
                // An existing geo point from the transfer manager is passed along so the picker
                // can start there.
                if(resItem != null && resItem.geoPoint != null){
                    intent.putExtra("dataLat", resItem.geoPoint.latitude);
                    intent.putExtra("dataLnt", resItem.geoPoint.longitude);
                    intent.putExtra("gpsType", resItem.geoPoint.gpsType);
                } 
                startActivityForResult(intent, 1);
            }
        }
    }
    /**
     * Deselecting never checks the limit. With a maximum of 1, the list is cleared first, so a new
     * pick replaces the old one. With a maximum of 3 and three picked, a toast shows and nothing
     * is added.
     */
    private void toggleSelection(){
        if(selectedList.contains(currentRes)){
            removeSelected(currentRes);
        } else {
            if(selectMaxNum == 1){
                clearSelected();
            }
            if(selectedList.size() >= selectMaxNum){
                ToastUtil.showLong(MessageFormat.format(getString(R.string.share_select_limit_image), selectMaxNum));
            } else {
                addSelected(currentRes);
            }
        }
    }

    private void updateSelectIcon(){
        if(currentRes != null && selectedList.contains(currentRes)){
            tagImage.setBackgroundResource(R.drawable.share_select_bg);
        } else {
            tagImage.setBackgroundResource(R.drawable.share_un_select_bg);
        }
    }
    
    private void updateDesc(){
        if(currentRes != null){
            descEdit.setString(currentRes.des);
        }
    }
    
    /**
     * Only source type 2 fills the location and date views; all other types leave them unchanged.
     */
    private void updateLocationInfo(){
        switch (fromType) {
        case 2:
            ShareTransferManager.ResItem resItem = resManager.findItem(currentRes);
            // With no manager item, a placeholder is shown, the date is cleared, and the location
            // button stays enabled.
            if(resItem == null){
                //is invalid.
                locationText.setText(R.string.location_choose_no_location_info);
                dateText.setText("");
                locationBtnLayout.setEnabled(true);
                locationMenuImage.setBackgroundResource(R.drawable.location_menu_able);
            } else {
                // The item's timestamp is formatted with the locale date pattern from initData.
                dateText.setText(dateFormat.format(Long.valueOf(resItem.timestamp)));
                if (resItem.location != null && resItem.location.hasAddress()) {
                    locationText.setText(resItem.location.getShortAddress());
                    // A known address backed by valid GPS disables the location button, so the
                    // location cannot be changed. Without valid GPS it stays editable.
                    if(resItem.hasValidGps){
                        locationBtnLayout.setEnabled(false);
                        locationMenuImage.setBackgroundResource(R.drawable.location_menu_disable);
                    } else {
                        locationBtnLayout.setEnabled(true);
                        locationMenuImage.setBackgroundResource(R.drawable.location_menu_able);
                    }
                } else {
                    locationText.setText(R.string.location_choose_no_location_info);
                    locationBtnLayout.setEnabled(true);
                    locationMenuImage.setBackgroundResource(R.drawable.location_menu_able);
                }
            }
            break;
        }
    }


    /**
     * Combines the current photo's left and right hit tests into NONE, LEFT, RIGHT or BOTH, and
     * reports the result back to PhotoViewPager.
     */
    @Override
    public PhotoViewPager.TouchEdge getTouchArea(float x, float y) {
        PhotoViewPager.TouchEdge reVal = PhotoViewPager.TouchEdge.NONE;
        boolean leftCheck = false;
        boolean rightCheck = false;
        if(currentPrimaryView != null){
            // The cast relies on the tag that instantiateItem sets on every page.
            leftCheck = ((PhotoView)currentPrimaryView.getTag()).hitLeft(x, y);
            rightCheck = ((PhotoView)currentPrimaryView.getTag()).hitRight(x, y);
        }

        if (leftCheck) {
            reVal = rightCheck?PhotoViewPager.TouchEdge.BOTH:PhotoViewPager.TouchEdge.LEFT;
        } else {
            reVal = rightCheck?PhotoViewPager.TouchEdge.RIGHT:PhotoViewPager.TouchEdge.NONE;
        }
        return reVal;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the title acts like Up, with the same result rule.
            case R.id.title_text:
                if(fromType == 3){
                    finishWithResult(true);
                } else {
                    finishWithResult(false);
                }
                finish();
                break;
            case R.id.select_tag_ly:
                // The icon and the count in the title are refreshed right after the selection
                // changes.
                toggleSelection();
                updateSelectIcon();
                updateTitle();
                break;
            case R.id.file_edit_btn_lay:
                showDescEditor();
                break;
            case R.id.file_location_btn_lay:
                openLocationPicker();
                break;
            case R.id.file_filter_btn_lay:
                openFilter();
                break;
            case R.id.select_complete_text:
                // For type 3, the button opens the single-image cover chooser instead of
                // finishing.
                if(fromType == 3){
                    startSharingSelect();
                    break;
                }
                // When the edit page follows, an empty selection is refused with a toast.
                if(selectedList.size() <= 0 && selectInterEdit){
                    ToastUtil.showLongRes(R.string.share_select_some_image);
                    break;
                }
                finishWithResult(true);
                // The result is set before ShareEditActivity is started with CLEAR_TOP, and then
                // this screen finishes.
                if(selectInterEdit){
                    startShareEdit();
                }
                finish();
                break;
        }
    }
    
    /**
     * Reuses the launching intent as the result data and adds the selected paths in selection
     * order.
     */
    private void finishWithResult(boolean isComplete){
        Intent it = getIntent();
        it.putExtra("select_result_list", getSelectedPaths());
        if(isComplete){
            setResult(RESULT_OK, it);
        } else{
            switch (fromType) {
                case 0:
                case 5:
                    // Types 0 and 5 report a not-complete exit with RESULT_FIRST_USER; all other
                    // types report RESULT_CANCELED.
                    setResult(RESULT_FIRST_USER, it);
                    break;
                default:
                    setResult(RESULT_CANCELED, it);
                    break;
            }
        }
        // Only a completed type 2 rewrites the manager: selectedObjs becomes this selection, and
        // resObjs keeps every page in multi-select mode, otherwise only the selected pages in page
        // order.
        if(fromType == 2){
            if(isComplete){
                resManager.resObjs.clear();
                resManager.selectedObjs.clear();
                resManager.selectedObjs.addAll(selectedList);
                if(resManager.multiSelect){
                    resManager.resObjs.addAll(allResList);
                } else {
                    for(ResObj resObj : allResList){
                        if(selectedList.contains(resObj)){
                            resManager.resObjs.add(resObj);
                        }
                    }
                }
            }
        }
    }
    
    private void startShareEdit(){
        Intent intent = new Intent(this, ShareEditActivity.class);
        intent.putExtra("select_result_list", getSelectedPaths());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    /**
     * Request code 12 asks for exactly one image, passing the video cover flag and path so the
     * chooser can use them.
     */
    private void startSharingSelect(){
        Intent intent = new Intent(this, SharingImageSelectActivity.class);
        intent.putExtra("select_inter_editpage", false);
        intent.putExtra("select_max_num", 1);
        intent.putExtra("select_video_cover", selectVideoCover);
        intent.putExtra("video_cover_path", selectVideoCover?videoCoverPath:null);
        startActivityForResult(intent, 12);
    }
    
    private String[] getSelectedPaths(){
        String[] selectArray = new String[selectedList.size()];
        for(int i = 0; i < selectedList.size(); i++){
            selectArray[i] = selectedList.get(i).localPath;
        }
        return selectArray;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                // Missing coordinates default to 0. An empty address produces a location info
                // built without one.
                String locationAddress = intent.getStringExtra("dataAddrs");
                double locationLat = intent.getDoubleExtra("dataLat", 0);
                double locationLng = intent.getDoubleExtra("dataLnt", 0);
                int gpsType = intent.getIntExtra("gpsType", 0);
                VLocationInfo locationInfo;
                if (locationAddress == null || locationAddress.isEmpty()) {
                    locationInfo = new VLocationInfo();
                } else{
                    locationInfo = new VLocationInfo(locationAddress);
                }
                locationInfo.lat = locationLat;
                locationInfo.lng = locationLng;
                locationInfo.gpsType = gpsType;
                // The chosen location is written into currentRes and cached by path. The matching
                // manager item is then updated so updateLocationInfo shows it.
                ResObj.formatLocation(currentRes, locationInfo.formatTemplate(), locationInfo.toGpsInfo());
                resManager.cacheLocation(currentRes.localPath, locationInfo);
                //update.
                ShareTransferManager.ResItem item = resManager.findItem(currentRes);
                if(item != null){
                    item.location = locationInfo;
                    item.geoPoint = currentRes.getLatLng();
                }
                updateLocationInfo();
                break;

            case 2:
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                // 图片编辑完毕
                String fileUrl = intent.getStringExtra("save_url_key");
                if (fileUrl == null || fileUrl.isEmpty()) {
                    return;
                }
                // The manager item is looked up before currentRes's path changes. Its cached
                // location is copied to the new file path, since the cache is keyed by path.
                ShareTransferManager.ResItem editedItem = resManager.findItem(currentRes);
                currentRes.localPath = fileUrl;
                if(editedItem != null){
                    resManager.cacheLocation(fileUrl, editedItem.location);
                }
                // The path now points to the saved file, and the refresh recreates every page so
                // it is decoded again.
                pagerAdapter.notifyDataSetChanged();
                break;

            case 12:
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                String[] paths = intent.getStringArrayExtra("select_result_list");
                if(paths != null && paths.length > 0){
                    // The single chosen path replaces both the page list and the selection, and
                    // becomes currentRes.
                    ResObj coverItem = createResObj(paths[0]);
                    allResList.clear();
                    selectedList.clear();
                    allResList.add(coverItem);
                    selectedList.add(coverItem);
                    currentRes = coverItem;
                    pagerAdapter.notifyDataSetChanged();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the bitmaps of pages still attached, releases their PhotoViews, and removes
        // them, because destroyItem is not called for these pages.
        if(pager != null){
            pager.destroyDrawingCache();
            int childCount = pager.getChildCount();
            for(int i = 0; i < childCount; i++){
                View view = pager.getChildAt(i);
                Object viewTag = view.getTag();
                if(viewTag != null && viewTag instanceof PhotoView){
                    if(((PhotoView) viewTag).getPhoto() != null && !((PhotoView) viewTag).getPhoto().isRecycled()){
                        ((PhotoView) viewTag).getPhoto().recycle();
                    }
                    ((PhotoView) viewTag).release();
                }
            }
            pager.removeAllViews();
            pager = null;
        }
        // Nulling rootView makes any late setBarsVisible call return at once; the handler's queued
        // messages are then cleared.
        rootView = null;
        handler.clearMessages();
    }
    
    @Override
    protected boolean isDeviceConnectionRequired() {
        // Returning false means this screen does not require a device connection.
        return false;
    }
    
}
