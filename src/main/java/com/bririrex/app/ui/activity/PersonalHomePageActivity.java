/*
 * Shows a user's profile page: a header with avatar, nickname, signature, location, sex, level,
 * badge, fan and follow counts and a background image, above a sticky tab strip and a ViewPager of
 * AbsTabFragment pages. onCreate reads the user from the intent and decides whether it is the
 * logged-in user. That decision sets the tab layout (an extra drive tab goes first), the action
 * bar buttons and which header taps do anything. Header views are filled from the shared user
 * field, then refreshed in onResume while LoadUserInfoTask fetches counts and follow state in the
 * background. For the own profile, a pick-or-capture, crop, save and upload chain runs through
 * onActivityResult with request codes 1, 2 and 3 around the file at bgImagePath. For other users,
 * the status button toggles following through AttentionTask, guarded by isAttentionBusy.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.bz.resmgr.resource.ResourceManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.usermgr.callback.CallbackAdapter;
import com.bririrex.app.sdk.bz.usermgr.model.account.Attention;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.VersionUtil;
import com.bririrex.app.ui.fragment.AbsTabFragment;
import com.bririrex.app.ui.fragment.CollectionFragment;
import com.bririrex.app.ui.fragment.DriveFragment;
import com.bririrex.app.ui.fragment.ShareFragment;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.statusbar.StatusBarUtil;
import com.bririrex.app.ui.task.WeakAsyncTask;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.customactionbar.CustomActionBar;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.stickyNavLayout.StickyNavLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 个人主页：用viewPager+fragment，viewPager管理每页一个fragment，切换tab
 */
@SuppressLint("NewApi")
public class PersonalHomePageActivity extends AbsActionbarActivity implements OnClickListener{
    /**
     * One fixed file is shared by camera capture, crop output, header display and logout cleanup;
     * both picker options delete it first, so the existence checks after a capture only see the
     * new photo.
     */
    private static final String bgImagePath = StoreManager.imageDir + "personbg.jpg";

    /**
     * EXIF rotation of the last captured photo; uploadBackground applies it only when
     * hasCameraPhoto is true.
     */
    private int cameraDegree;
    /**
     * Profile being shown; resolveSelf may swap it for the object returned by userMgr.init(), and
     * the header update methods, tabs and background tasks all read this field.
     */
    private User user;
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private View indicatorView;
    private int screenWidth;
    /**
     * Starts at 2 (share and collect); initFragments raises it to 3 when the drive tab is added.
     * It sizes the fragment array, the adapter count, the offscreen page limit and the indicator
     * width.
     */
    private int tabCount = 2;
    private int statusBarHeight;
    private VNetworkImageView bgImageView;
    private TextView levelView;
    private TextView followNumView;
    private TextView fansNumView;
    private EmojiconTextView nicknameView;
    private EmojiconTextView signatureView;
    private StickyNavLayout stickyNavLayout;
    private FrameLayout personalDataLayout;
    private ImageView designationIcon;
    private CircleNetworkImageView headImageView;
    /**
     * True after a camera result and false after a gallery pick, so only camera photos get the
     * EXIF rotation fix in uploadBackground.
     */
    private boolean hasCameraPhoto;
    /**
     * Tab positions, with -1 meaning no drive tab. When the drive tab is added all three shift by
     * one, giving drive 0, share 1, collect 2.
     */
    private int driveTabIndex = -1;
	private int shareTabIndex = 0;// 作品
	private int collectTabIndex = 1;// 收藏
    private TextView driveScoreView;
	private TextView sharesNumView;
	private TextView collectionsNumView;
	private View shareBottomLine;
	private View collectBottomLine;
	private View driveBottomLine;
	private CustomActionBar actionBar;
	private ImageView sexIcon;
	private EmojiconTextView sexView;
    private EmojiconTextView locationView;
	private AbsTabFragment[] tabFragments;
	private AccountService accountService;
	private LoadingDialog loadingDialog;
	/**
	 * Set by resolveSelf before any view is built; it chooses the action bar buttons, the tab set,
	 * the background source and whether the attention status layout is shown.
	 */
	private boolean isSelf;
    /**
     * Null until updateAttentionStatus builds a default from user or LoadUserInfoTask fetches one
     * for another user; AttentionTask treats attentionType 0 as not yet followed.
     */
    private Attention attention;
	private View attentionStatusLayout;
	private ImageView attentionStatusIcon;
    private TextView attentionStatusText;
	private List<Integer> bgResIds = new ArrayList<Integer>();
    /**
     * Set just before AttentionTask is queued and cleared in its handleResult on success and
     * failure alike, so taps during a request are ignored.
     */
    private boolean isAttentionBusy;//标记是否正在关注
    /**
     * Cached counts read in loadIntentData; HomePagerAdapter formats them into its title fields
     * when it is built.
     */
    private int sharedNum=0;
    private int collectNum=0;

    /**
     * Only failures of the background upload are reported. The toast goes through runOnUiThread
     * because the upload runs on a pool thread, and it is shown only while the activity is
     * resumed.
     */
    private CallbackAdapter uploadCallback = new CallbackAdapter() {
        @Override
        public void onError(Object result, Exception e) {
            if (isActivityResumed()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                });
            }
        }
    };

	/**
	 * The order matters. stickyNavLayout must exist before loadIntentData passes isSelf to it, and
	 * loadIntentData must settle isSelf and the tab indices before initViews sizes the indicator
	 * and pager. The views must exist before the action bar setup and the update methods run. The
	 * final call highlights position 0: the drive tab when present, share otherwise.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_homepage);
		StatusBarUtil.setStatusBarColor(this, Color.BLACK);

		accountService = SdkCore.getInstance().userMgr;
		stickyNavLayout=(StickyNavLayout)findViewById(R.id.stickNavLayout);
        checkAppInitialized();
		loadIntentData();
		initViews();
		startVerifyPhoneActivity();
		refreshViews();
        updateDesignation(user);
        updateAttentionStatus();
        updateCounts();
        bindClickListeners();
		showWriteSettingsPrompt(0);
	}
	
	private boolean isMyFans;

    /**
     * 读取状态栏高度及屏幕宽度。
     */
	private void checkAppInitialized(){
		// The status bar height is looked up by name among platform resources. If the name were
		// missing, getIdentifier would return 0 and getDimensionPixelSize would throw.
		int resourceIdentifier = getResources().getIdentifier("status_bar_height","dimen", "android");
		statusBarHeight = getResources().getDimensionPixelSize(resourceIdentifier);
		DisplayMetrics dm = getResources().getDisplayMetrics();
	    // Width in pixels; updateBackground scales the header bitmap to exactly this width.
	    screenWidth = dm.widthPixels;
	}

    /**
     * 初始化操作栏及背景图资源
     */
	private void startVerifyPhoneActivity() {
	    bgResIds.addAll(Arrays.asList(R.drawable.person_bg_1,R.drawable.person_bg_2,R.drawable.person_bg_3,
	    		R.drawable.person_bg_4,R.drawable.person_bg_5));

		actionBar=(CustomActionBar)findViewById(R.id.custom_actionbar);
		setDefaultActionBarBG();
		actionBar.setOnClickListener(this);
		// The bar background starts fully transparent and the StickyNavLayout scroll callback
		// raises its alpha. mutate() keeps the alpha change from reaching other users of the same
		// drawable state.
		actionBar.getBackground().mutate().setAlpha(0);
		// The tab strip stops just below the bar, whose height is known once it is laid out.
		actionBar.post(() -> stickyNavLayout.setStickTop(actionBar.getHeight()));

		actionBar.setTitle(getString(R.string.mine_homepage));
		// The function button is handled as R.id.icon_function in onClick. On the own profile it
		// opens UserInfoActivity and the exit button is shown; for others it opens the report
		// menu.
		if(isSelf){
			actionBar.setFuncBtnIcon(R.drawable.car_info_reedit);
			actionBar.setExitBtnVisibility(true);
		}else {
			actionBar.setFuncBtnIcon(R.drawable.onroad_actionbar_more_btn);
			actionBar.setExitBtnVisibility(false);
		}
    }

	/**
     *
     * 加载Intent传递过来的数据
     */
	private void loadIntentData() {
		// Every step sits inside one try block, so a failure is only logged and the fields set so
		// far stay. For example, with no user extra the tabs are still built, and the log line
		// then throws and is caught.
		try
		{
			Intent bundle = getIntent();
			user = bundle.getParcelableExtra("show_user");
			isMyFans=bundle.getBooleanExtra("is_my_fans_flag", false);

			// The cache holds doubles, and the cast truncates them to int.
			sharedNum = (int)CacheManager.getDouble("cache_obj_mine_share_activity");
			collectNum = (int)CacheManager.getDouble("cache_obj_mine_enshrine");

			// Must run before initFragments, because the drive tab depends on isSelf, and because
			// it may replace user, which the fragments receive.
			resolveSelf();
			
			// 初始化fragments
			initFragments();
			
			// 把是否属于自己传递到StickyNavLayout里面
			stickyNavLayout.setIsSelf(isSelf);
			Logger.debug("PersonalHomePageActivity", "bundleUserId=" + user.id +",sharedNum="+sharedNum+",collectNum="+collectNum);
		}catch (Exception e) {
			Logger.error("PersonalHomePageActivity",e.toString());
		}
		
	}
	
	private void setDefaultActionBarBG() {
		ResourceManager rsMgr = SdkCore.getInstance().resourceMgr;
		// The action bar and status bar are recoloured only when resources are ready and the BelteTix
		// variant is running.
		if(rsMgr.resourceReady && GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix){
			int bgRgb = rsMgr.parseColor(rsMgr.updateColor);
			// The same parsed colour is applied to the status bar, replacing the black set in
			// onCreate.
			actionBar.setBackgroundColor(bgRgb);
			StatusBarUtil.setStatusBarColor(this, bgRgb);
		}
    }

	/**
	 * Must run after initViews has found these views; onClick acts on both only for the own
	 * profile.
	 */
	private void bindClickListeners(){
		levelView.setOnClickListener(this);
		personalDataLayout.setOnClickListener(this);
	}
	
	/**
	 * Each resume starts a background fetch of counts and follow state and redraws the header from
	 * user, so edits made on other screens show on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadUserInfo();
		refreshViews();
		updateDesignation(user);
	}
	
    /**
     * 初始化界面
     */
	private void initViews() {
		
	    // 初始化stickyNavLayout
		stickyNavLayout.setCallBack(new StickyNavLayout.ScrollCallback() {
			@Override
			public void onScroll(int alpha){
				// The alpha comes from StickyNavLayout as the header scrolls and fades in the bar
				// background that starts transparent.
				actionBar.getBackground().setAlpha(alpha);
			}
		});

		personalDataLayout = (FrameLayout)findViewById(R.id.personal_data_layout);	
		
		// 驾驶
		driveScoreView = (TextView)findViewById(R.id.tv_drive_score);
		// Highlights the label before jumping without animation; with no drive tab this entry is
		// hidden in initIndicator, so the listener is not reached with index -1.
		driveScoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWriteSettingsPrompt(driveTabIndex);
				viewPager.setCurrentItem(driveTabIndex, false);
			}
		});
		
		// 作品
		sharesNumView = (TextView)findViewById(R.id.tv_shares_num);
		sharesNumView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWriteSettingsPrompt(shareTabIndex);
				viewPager.setCurrentItem(shareTabIndex, false);
			}
		});
		
		// 收藏
		collectionsNumView = (TextView)findViewById(R.id.tv_collections_num);
		collectionsNumView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWriteSettingsPrompt(collectTabIndex);
				viewPager.setCurrentItem(collectTabIndex, false);
			}
		});

        levelView = (TextView) findViewById(R.id.user_level);
        bgImageView = (VNetworkImageView) findViewById(R.id.personnal_bg);
        bgImageView.setScaleType(ScaleType.CENTER_CROP);
        shareBottomLine = findViewById(R.id.share_bottom_line);
        collectBottomLine = findViewById(R.id.collect_bottom_line);
        driveBottomLine = findViewById(R.id.drive_bottom_line);
		// Depends on the final tabCount, so it needs loadIntentData to have run.
		initIndicator();
		viewPager = (ViewPager) findViewById(R.id.id_stickynavlayout_viewpager);
		// With a limit of tabCount - 1, every tab stays alive: 1 for two tabs, 2 for three.
		viewPager.setOffscreenPageLimit(tabCount - 1);
		FragmentManager fm = getSupportFragmentManager();
		pagerAdapter = new HomePagerAdapter(fm);
		viewPager.setAdapter(pagerAdapter);
		// The indicator moves by tabWidth per page. While dragging it follows the finger, and on
		// settling or going idle it snaps to the selected page.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			// True only between DRAGGING and SETTLING, so the jumps made by setCurrentItem move
			// the indicator only through onPageSelected.
			private boolean flexing = false;
			private int pageIdx = 0;
			@Override
			public void onPageSelected(int position) {
				 pageIdx = position;
				indicatorView.setTranslationX(tabWidth*position);
				showWriteSettingsPrompt(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if(flexing&&positionOffset!=0){
					// Example: 1080 px wide and 2 tabs gives tabWidth 540, so page 0 at offset 0.5
					// shifts it 270 px.
					indicatorView.setTranslationX(tabWidth*position+(tabWidth*positionOffset));
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				if(state==ViewPager.SCROLL_STATE_DRAGGING){
					flexing = true;
				}else if(state==ViewPager.SCROLL_STATE_SETTLING){
					flexing = false;
					indicatorView.setTranslationX(pageIdx*tabWidth);
				}else if(state==0){
					// State 0 is ViewPager's idle state.
					indicatorView.setTranslationX(pageIdx*tabWidth);
				}
			}
		});
        fansNumView = (TextView) findViewById(R.id.num_fans);
        followNumView = (TextView) findViewById(R.id.num_follows);
		fansNumView.setOnClickListener(this);
		followNumView.setOnClickListener(this);
        designationIcon = (ImageView) findViewById(R.id.designation);
        headImageView = (CircleNetworkImageView) findViewById(R.id.personal_head_img);
		headImageView.setBorderColor(getResources().getColor(R.color.comm_text_color_white));
        // Adds a 1 dp white ring around the round avatar.
        headImageView.setBorderWidth(DisplayUtils.dpToPx(getAppContext(), 1));
        nicknameView = (EmojiconTextView) findViewById(R.id.person_nickname);
        signatureView = (EmojiconTextView) findViewById(R.id.person_signature);
        locationView = (EmojiconTextView) findViewById(R.id.person_location);
        headImageView.setOnClickListener(this);

        // 性别
		sexIcon = (ImageView) findViewById(R.id.sex);
		sexView = (EmojiconTextView) findViewById(R.id.person_sex);
		attentionStatusLayout = findViewById(R.id.attention_status_ly);
        attentionStatusIcon = (ImageView)findViewById(R.id.attention_status_iv);
		attentionStatusText = (TextView) findViewById(R.id.attention_status_tv);
		attentionStatusLayout.setOnClickListener(this);
	}

	/**
	 * Screen width divided by tabCount, set in initIndicator and used for every indicator
	 * translation.
	 */
	private int tabWidth;
	/**
	 * The indicator is two thirds of a tab wide and inset by one sixth, which centres it. Example:
	 * 1080 px and 3 tabs give tabWidth 360, width 240 and margin 60, so it spans 60 to 300 inside
	 * the first tab. Translating by tabWidth keeps it centred on later tabs.
	 */
	private void initIndicator() {
		indicatorView = findViewById(R.id.indictor);
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		// This local shadows the screenWidth field and is read from the default display.
		int screenWidth = display.getWidth();
		LinearLayout.LayoutParams cursor_Params = (LinearLayout.LayoutParams) indicatorView
				.getLayoutParams();
		tabWidth = screenWidth / tabCount;
		cursor_Params.width = 2 * tabWidth / 3;
		cursor_Params.setMargins(tabWidth / 6, 0, 0, 0);
		indicatorView.setLayoutParams(cursor_Params);
		
		if(driveTabIndex<0){// 没有驾驶页时隐藏其入口
			findViewById(R.id.ll_drive_score).setVisibility(View.GONE);
		}

	}

    /**
     * 初始化fragments，这些fragments都是在viewpager里面展示
     */
	private void initFragments() {
		if (isSelf && MotionTrackManager.init().totalInfo.isValid()) {//是本人且时光相册已开启
			// Runs once from loadIntentData; the shift gives -1 to 0, 0 to 1, 1 to 2 and count 2
			// to 3. A second call would shift again.
			driveTabIndex++;
			shareTabIndex++;		
			collectTabIndex++;	
			tabCount++;
		}
		tabFragments = new AbsTabFragment[tabCount];
		if(driveTabIndex>=0)tabFragments[driveTabIndex] = new DriveFragment();
		tabFragments[shareTabIndex] = new ShareFragment();
		tabFragments[collectTabIndex] = new CollectionFragment();
		// Every slot is filled: without a drive tab, share and collect occupy indices 0 and 1 of
		// the two-slot array.
		for(AbsTabFragment tab : tabFragments){
			tab.setUser(user);
		}
	}

	/**
	 * 根据是否传递过来user，可以判断是否是查看自己个人信息还是查看他人的个人信息
	 */
	private boolean resolveSelf() {
		// A missing user means not self. When the passed user is the logged-in one, it is replaced
		// by the object userMgr.init() returns, so the page edits and shows that object rather
		// than the intent copy.
		if (user == null){
            isSelf = false;
        }else{
            isSelf = user.isPhoneSelfLogon();
            if (isSelf) {
                user = SdkCore.getInstance().userMgr.init();
            }
        }
		
		return isSelf;
	}

    /**
     * 根据当前viewpager的位置变化更新一下被选中的fragment字体变色及底部的横线显示
     * @param position viewpager当前位置
     */
	public void showWriteSettingsPrompt(int position) {
		// Each branch makes one label red with its underline visible, and the others gray with
		// hidden underlines. A position matching no index changes nothing. Without a drive tab,
		// driveTabIndex is -1, so position 0 falls to the share branch.
		if (position == driveTabIndex) {
			driveScoreView.setTextColor(getResources().getColor(R.color.red_f36959));
			sharesNumView.setTextColor(getResources().getColor(R.color.gray_80));
			collectionsNumView.setTextColor(getResources().getColor(R.color.gray_80));
			driveBottomLine.setVisibility(View.VISIBLE);
			shareBottomLine.setVisibility(View.INVISIBLE);
			collectBottomLine.setVisibility(View.INVISIBLE);
		} else if (position == shareTabIndex) {
			driveScoreView.setTextColor(getResources().getColor(R.color.gray_80));
			sharesNumView.setTextColor(getResources().getColor(R.color.red_f36959));
			collectionsNumView.setTextColor(getResources().getColor(R.color.gray_80));
			driveBottomLine.setVisibility(View.INVISIBLE);
			shareBottomLine.setVisibility(View.VISIBLE);
			collectBottomLine.setVisibility(View.INVISIBLE);
		} else if (position == collectTabIndex) {
			driveScoreView.setTextColor(getResources().getColor(R.color.gray_80));
			sharesNumView.setTextColor(getResources().getColor(R.color.gray_80));
			collectionsNumView.setTextColor(getResources().getColor(R.color.red_f36959));
			driveBottomLine.setVisibility(View.INVISIBLE);
			shareBottomLine.setVisibility(View.INVISIBLE);
			collectBottomLine.setVisibility(View.VISIBLE);
		} 
	}

    /**
     * 后台查询关注人数及关注状态。
     */
    private void loadUserInfo() {
        // Runs on every resume; the task holds the activity only through WeakAsyncTask.
        TaskExecutor.execute(new LoadUserInfoTask(this));
    }

    /**
     * Returns -1 on any failure and 0 on success. handleResult then shows a network toast or
     * redraws the counts and follow status. getHost is checked for null on both sides.
     */
    static class LoadUserInfoTask extends WeakAsyncTask<PersonalHomePageActivity> {
        public LoadUserInfoTask(PersonalHomePageActivity activity) {
            super(activity);
        }

        @Override
        protected Object doInBackground(Object... params) {
            PersonalHomePageActivity activity = getHost();
            if (activity == null){
                return -1;
            }
            // A null result from fetchAttentionCounts is a failure; updateCounts later reads
            // user.inviteNum and user.followNum.
            if (activity.accountService.fetchAttentionCounts(activity.user) == null) {
                return -1;
            }

            // The own profile shows no follow status, so no attention is fetched for it.
            if (!activity.isSelf) {
                activity.attention = activity.accountService.buildAttention(activity.user);
                if (activity.attention == null){
                    return -1;
                }
            }

            return 0;
        }

        @Override
        protected void handleResult(Object result) {
            PersonalHomePageActivity activity = getHost();
            // Results that arrive after the page is finishing or destroyed are dropped.
            if (activity == null || activity.isFinishing() || activity.isActivityDestroyed()) {
                return;
            }
            if (((Integer) result) == -1 ) {
                ToastUtil.showShortRes(R.string.svr_network_err);
            } else {
                activity.updateCounts();
                activity.updateAttentionStatus();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("PersonalHomePageActivity", "requestCode=" + requestCode + ",resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 is the camera, 2 the gallery, 3 the crop and 101 UserInfoActivity.
        // Codes 1 and 2 each start a crop with code 3, and code 3 leads to the upload.
        switch (requestCode)
        {
            // 拍照返回
            case 1:
            	File cameraFile = new File(bgImagePath);
            	// The camera wrote to bgImagePath through EXTRA_OUTPUT, so the file's existence
            	// confirms a capture; cancelled or failed captures do nothing.
            	if(resultCode ==  Activity.RESULT_OK && cameraFile.exists()) {
            		hasCameraPhoto = true;
                    cameraDegree = ImageUtils.readExifRotation(bgImagePath);
                    Logger.debug("PersonalHomePageActivity","camera degree:" + cameraDegree);
                    Uri outputUri = Uri.fromFile(cameraFile);
                    this.grantUriPermission("com.android.camera", Uri.fromFile(cameraFile), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Crops in place into the same file, 800 by 400, matching the 2:1 aspect set
                    // in startCropWithOutput.
                    startCrop(outputUri, 800, 400, 3, true);
            	}
                break;

            // 如果是调用相册返回
            case 2:
                if (data != null && data.getData() != null) {
                    Uri inputUri = data.getData();
                    if (inputUri != null) {
                        // The content URI is resolved to a file path when possible; otherwise the
                        // crop reads the original URI. Either way the output goes to bgImagePath.
                        String path = ImageUtils.getFilePath(this, inputUri);
                        Logger.debug("PersonalHomePageActivity", "inputUri:" + inputUri + " " + path);
                        Uri outputUri = path != null ? Uri.fromFile(new File(path)) : inputUri;
                        hasCameraPhoto = false;
                        startCropWithOutput(outputUri, Uri.fromFile(new File(bgImagePath)), 800, 400, 3, true, false);
                    }
                }

                break;
            case 3:
                // The crop returns no data, so the result is read back from bgImagePath; the
                // upload runs only on RESULT_OK with a decoded bitmap.
                Bitmap bitmapUri = ImageUtils.decodeSampled(bgImagePath, 800, 400);
            	if(resultCode == Activity.RESULT_OK && bitmapUri != null){
            		uploadBackground(bitmapUri);
            	}
                break;

            case 101:
                // Returning from UserInfoActivity redraws the header with any edited fields.
                refreshViews();
                break;
        }

    }

	/**
	 * Only when DeviceConnector.isNetworkSwitching() returns true is the bitmap rotated if needed,
	 * saved as PNG into StoreManager.coverDir and shown. Its path is then stored on user and
	 * persisted, listeners are notified, and the upload is queued. Otherwise only a network error
	 * toast appears.
	 */
	@SuppressLint("SimpleDateFormat")
    private void uploadBackground(Bitmap bitmap) {
		Logger.debug("PersonalHomePageActivity","head image - bitmap = " + bitmap + ", bitmap.width = " +bitmap.getWidth() + ", bitmap.height = " + bitmap.getHeight());
		if (bitmap != null) {
			if (DeviceConnector.isNetworkSwitching()) {
				if (hasCameraPhoto && cameraDegree != 0) {
					// Example: a 90 degree camera photo is rotated 90, or 0 on a listed device
					// after adjustRotation.
					bitmap = ImageUtils.rotateBitmap(adjustRotation(cameraDegree), bitmap);
				}

                File localBgFile = new File(user.getLocalBgPath());
                ImageUtils.savePng(StoreManager.coverDir,
                        localBgFile.getName(), bitmap, true);
                bgImageView.setScaleType(ScaleType.CENTER_CROP);
                bgImageView.setImageBitmap(bitmap);
                if (bitmap != null && bitmap.isRecycled())
                    bitmap.recycle();
				user.localBackGroundPath = localBgFile.getAbsolutePath();
				// 保存背景到数据库中
                SdkCore.getInstance().userMgr.userDao.update(user);
				// 通知其他界面更新用户信息
                SdkCore.getInstance().userMgr.dispatch(655363, user);

                // The upload runs on a pool thread; uploadCallback reports only errors.
                ThreadPoolManager.submitTask(new NamedTask("updateUserBg") {
					@Override
					public void execute() {
                        SdkCore.getInstance().userMgr.paiyouqService.uploadBackground(user.localBackGroundPath, user, uploadCallback);
					}
				});
			} else {
                ToastUtil.showLongRes(R.string.svr_network_err);
			}
		}

	}

    /**
     * On listed devices the angle is reduced by 90, for example 90 to 0, 180 to 90 and 270 to 180;
     * elsewhere it is unchanged.
     */
    private int adjustRotation(int srcDegree){
	    if(isBlacklistedDevice()){
	        srcDegree = srcDegree + 90 - 180;
        }
        return srcDegree;
    }

    /**
     * The list is rebuilt on every call. A device matches only when model, SDK string and release
     * string are all equal, as compared by DeviceInfo.equals.
     */
    private boolean isBlacklistedDevice(){
	    List<DeviceInfo> blacklistedDevices = new ArrayList<DeviceInfo>();
	    DeviceInfo device1 = new DeviceInfo("SM-N7508V", "18", "4.3");
        DeviceInfo device2 = new DeviceInfo("SM-G9350", "23", "6.0.1");
        blacklistedDevices.add(device1);
        blacklistedDevices.add(device2);
        DeviceInfo currentDevice = new DeviceInfo(Build.MODEL,Build.VERSION.SDK, Build.VERSION.RELEASE);
        for(DeviceInfo info: blacklistedDevices){
            if(info.equals(currentDevice)){
                return true;
            }
        }
        return false;
    }

    /**
     * A value holder whose equality covers all three strings. Nulls are allowed and match only
     * null, and hashCode combines the same fields with factor 31, so equal objects hash equally.
     */
    static class DeviceInfo{
	    String model;
	    String sdkVersion;
	    String release;

        public DeviceInfo(String model, String sdkVersion, String release) {
            this.model = model;
            this.sdkVersion = sdkVersion;
            this.release = release;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DeviceInfo info = (DeviceInfo) o;

            return (model != null ? model.equals(info.model) : info.model == null)
                    &&(sdkVersion != null ? sdkVersion.equals(info.sdkVersion) : info.sdkVersion == null)
                    &&(release != null ? release.equals(info.release) : info.release == null);

        }

        @Override
        public int hashCode() {
            int result = model != null ? model.hashCode() : 0;
            result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
            result = 31 * result + (release != null ? release.hashCode() : 0);
            return result;
        }
    }

	/**
	 * Decodes the whole image at full size through the content resolver and always closes the
	 * stream. It returns null when the URI cannot be opened or the data cannot be decoded.
	 */
	private Bitmap decodeUri(Uri selectedImage){  
        InputStream is = null;
	      
	        try {  
	        	is = getContentResolver().openInputStream(selectedImage);
	        	return  BitmapFactory.decodeStream(is);
	        } catch (FileNotFoundException e) {
	        	Logger.exception("PersonalHomePageActivity",e);
	        }finally {
				IoUtils.closeQuietly(is);
			}
	        
	        return null;
	}
	
	/**
	 * Input and output are the same URI, so the crop overwrites the source file.
	 */
	private void startCrop(Uri outputUri,int width, int height, int requestCode, boolean isCrop) {

		startCropWithOutput(outputUri, outputUri, width, height, requestCode, isCrop, true);
    }
	/**
	 * Builds a crop intent with a 2:1 aspect and the requested output size, writing to outputUri.
	 * Because return-data is false, the result must be read from that file. With isCrop false the
	 * action is GET_CONTENT, though the crop extras are still added; both callers pass true.
	 */
	private void startCropWithOutput(Uri inputUri, Uri outputUri, int width, int height, int requestCode, boolean isCrop, boolean isAbove23) {
        Intent intent = null;

        if (isCrop) {
            intent = new Intent("com.android.camera.action.CROP");
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        }
        if(Build.VERSION.SDK_INT > 23 && isAbove23) {
        }
        intent.setDataAndType(inputUri, "image/*");

        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        if(Build.VERSION.SDK_INT > 23 && isAbove23) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        }else{
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        }
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}

    /**
     * 用户个人信息发生了变化，刷新界面
     */
	private void refreshViews(){
		// Redraws every header field from user; it runs in onCreate, in onResume and after request
		// 101.
		updateAvatar();
		updateNickname();
        updateSignature();
        updateLocation();
        updateSex();
        updateBackground();
        updateLevel();
	}

    private void updateLocation(){
        // An empty location shows the unknown text.
        if (!StringUtils.isEmpty(user.location)){
            locationView.setText(user.location);
        }else{
            locationView.setText(R.string.comm_unknown);
        }
    }

    private void updateSignature(){
        if (!StringUtils.isEmpty(user.des)){
            signatureView.setString(user.des);
        }else{
            signatureView.setString(getString(R.string.signing_messages));
        }
    }

	private void updateNickname(){
        if (!StringUtils.isEmpty(user.getShowNickName())) {
            nicknameView.setString(user.getShowNickName());
        } else {
            nicknameView.setString(getString(R.string.comment_anonymous_user));
        }
    }

	/**
	 * Another user's avatar loads from the remote cover path. The own profile always uses the
	 * local cover file when it exists, even if a remote path is set. Anything else falls back to
	 * the default image.
	 */
	private void updateAvatar(){
        if (!isSelf && !StringUtils.isEmpty(user.coverPath)) {
            headImageView.setImageUrl(ImageUrlUtils.getDefaultImgUrl(user.coverPath));
        } else if (!StringUtils.isEmpty(user.localCoverPath)
                && new File(user.localCoverPath).exists()) {
            Drawable localImg = Drawable.createFromPath(user.localCoverPath);
            headImageView.setImageDrawable(localImg);
        } else {
            headImageView.setImageResource(R.drawable.user_img_unknown_user);
        }
    }

    private void updateLevel(){
        String levelStr = null;
        // A null grade counts as level 1, which is passed as a string into the level_text format.
        int level = user.grade ==  null ? 1 : user.grade.level;
        levelStr = String.format(getString(R.string.level_text), level + "");
        levelView.setText(levelStr);
    }

	private void updateSex(){
        // 1 shows male and 2 female; any other value hides both the icon and the text.
        if (user.sex == 1) {
            sexIcon.setVisibility(View.VISIBLE);
            sexView.setVisibility(View.VISIBLE);
            sexIcon.setImageResource(R.drawable.icon_homepage_male);
            sexView.setText(getString(R.string.user_personal_male));
        } else if (user.sex == 2) {
            sexIcon.setVisibility(View.VISIBLE);
            sexView.setVisibility(View.VISIBLE);
            sexIcon.setImageResource(R.drawable.icon_homepage_female);
            sexView.setText(getString(R.string.user_personal_female));
        } else {
            sexView.setVisibility(View.GONE);
            sexIcon.setVisibility(View.GONE);
        }
    }

	/**
	 * Sources in order: the local file at bgImagePath, own profile only; then the remote
	 * backgroundPath; then the built-in default. Local images are scaled to screenWidth by 174 dp,
	 * for example 1080 by 522 at density 3.
	 */
	private void updateBackground(){
        if (new File(bgImagePath).exists() && isSelf) {
            Bitmap uri = decodeUri(Uri.fromFile(new File(bgImagePath)));// Bitmap对象
            if (uri != null) {
                Bitmap bitmap2 = Bitmap.createScaledBitmap(uri, screenWidth,
                        DisplayUtils.dpToPx(this, 174), true);
                bgImageView.setImageBitmap(bitmap2);
            }
		}
		else if(!StringUtils.isEmpty(user.backgroundPath)){
        	bgImageView.setImageUrl(ImageUrlUtils.getDefaultImgUrl(user.backgroundPath));
		}
		else{
			Bitmap uri = ImageUtils.drawableToBitmap(getResources().getDrawable(R.drawable.person_bg_1));
            if (uri != null) {
				Bitmap bitmap2 = Bitmap.createScaledBitmap(uri, screenWidth, DisplayUtils.dpToPx(
						this, 174), true);
                bgImageView.setImageBitmap(bitmap2);
            }
		}
    }

	private void updateCounts(){
        // Fans come from inviteNum, which AttentionTask adjusts by one after each successful
        // follow change.
        int fanNum = user.inviteNum;
		int followNum =user.followNum;
		Logger.debug("PersonalHomePageActivity", "inviteNum=" +fanNum+",followNum"+followNum);
		fansNumView.setText(MessageFormat.format(getString(R.string.onroad_attention_fans), fanNum));
		followNumView.setText(MessageFormat.format(getString(R.string.onroad_attention_follow), followNum));
    }

	private void updateDesignation(User user){
		int designationDrawableId = -1;//默认不显示
		// Only type 5 shows a badge; every other type leaves the id at -1, and the icon is hidden.
		switch (user.getShowDesignationType()) {
		case 5:
			designationDrawableId = R.drawable.icon_neice_user;
			break;
		}
		if (designationDrawableId > 0)
        {
			designationIcon.setVisibility(View.VISIBLE);
			designationIcon.setImageResource(designationDrawableId);
        }
		else{
			designationIcon.setVisibility(View.GONE);
		}
	}

	private void updateAttentionStatus(){
		// 如果是自己则不显示关注状态
		if(isSelf){
			attentionStatusLayout.setVisibility(View.GONE);
		}else {
			attentionStatusLayout.setVisibility(View.VISIBLE);
            if (attention == null){
                // Building a default here means attention is non-null after onCreate, which
                // AttentionTask's constructor relies on.
                attention = new Attention(user);
            }

			// Type 1 shows the mutual icon only when isMyFans is set, and type 2 always shows it.
			// Any other value, including 0, shows the add-follow state.
			switch (attention.attentionType) {
				case 1:
					if(isMyFans){
						attentionStatusIcon.setImageResource(R.drawable.icon_both_follow);
					}else{
						attentionStatusIcon.setImageResource(R.drawable.icon_follow);
					}
	                attentionStatusText.setText(R.string.onroad_follows_already);
	                attentionStatusText.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
					break;
				case 2:
					attentionStatusIcon.setImageResource(R.drawable.icon_both_follow);
	                attentionStatusText.setText(R.string.onroad_follows_already);
	                attentionStatusText.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
					break;
				default:
	                attentionStatusIcon.setImageResource(R.drawable.icon_no_follow);
	                attentionStatusText.setText(R.string.onroad_add_follow);
	                attentionStatusText.setTextColor(getResources().getColor(R.color.comm_text_color_theme));
					break;
			}
		}
	}

	/**
	 * Always returns RESULT_OK with the possibly changed user under show_user. This runs on every
	 * exit path, including the back button that first adds user_from_other.
	 */
	@Override
	public void finish() {
		Intent data = getIntent();
		if (user != null)data.putExtra("show_user", (Parcelable) user);
		setResult(Activity.RESULT_OK, data);
		super.finish();
	}
	
	@Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.attention_status_ly:
			onDeviceConfirmed();
			break;
		case R.id.num_fans:
			Intent intent = new Intent(this, UserFansActivity.class);
			intent.putExtra("extra_user", (Parcelable) user);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case R.id.num_follows:
			intent = new Intent(this, UserFollowActivity.class);
			intent.putExtra("extra_user", (Parcelable) user);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case R.id.icon_function:
           
			if (isSelf) {
				Intent intent1 = new Intent(getAppContext(), UserInfoActivity.class);
				intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent1, 101);
			}else {
				showReportMenu();
			}
			break;
		case R.id.icon_back:
            Intent data = getIntent();
            data.putExtra("user_from_other", (Parcelable) user);
			setResult(Activity.RESULT_OK, data);
			finish();
			break;
		case R.id.personal_head_img:
            // 点击头像进入avata界面
          String localUrl = "";
            String remoteUrl = "";
            if (!StringUtils.isEmpty(user.coverPath)) {
                remoteUrl = user.coverPath;
            } else {
                if (!StringUtils.isEmpty(user.localCoverPath)
                        && new File(user.localCoverPath).exists()) {
                    localUrl = user.localCoverPath;
                }
            }

            Intent intent2 = new Intent(this, AvataActivity.class);
            intent2.putExtra("avata_remote", remoteUrl);
            intent2.putExtra("avata_local", localUrl);
            startActivity(intent2);
			break;
		case R.id.icon_exit:
			// Logout starts only after confirmation and after the dialog is dismissed.
			final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.account_con_logon_exit_confirm));
			dialog.autoDismiss = true;
			dialog.setConfirmClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					logout();
				}
			});
			
			dialog.show();
			break;
		case R.id.user_level:
			if(isSelf){
				Intent listIntent = new Intent(this, MyLevelActivity.class);
                listIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(listIntent);
			}
			break;
		case R.id.personal_data_layout:
			// Only the own profile can change its background.
			if(isSelf)showAvatarPicker();
			break;
		default:
			break;
		}
	}

	/**
	 * Item 0 reports the user; item 1, cancel, has no case in the listener and just closes the
	 * dialog.
	 */
	private void showReportMenu() {
		String[] items = new String[] {
				getString(R.string.comm_btn_report),
				getString(R.string.comm_btn_cancel) };

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setItems(items, reportDialogListener);
		dlgBuilder.show();
	}
	
	private DialogInterface.OnClickListener reportDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
                TaskExecutor.execute(new ReportUserTask(user));
				break;
			}
		}
	};
	
    /**
     * Keeps only the User, not the activity. It returns false for a null user, otherwise the
     * service result, and onPostExecute toasts success or a network error.
     */
    static class ReportUserTask extends AsyncTask {
    	User reportedUser;
		ReportUserTask(User user) {
			super();
			reportedUser = user;
		}

		@Override
		protected Object doInBackground(Object[] params) {
            return reportUser(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onReportResult((Boolean) result);
		}

		protected Boolean reportUser(Object... params) {
			if (reportedUser == null) {
				return false;
			}

			return SdkCore.getInstance().userMgr.reportUser(reportedUser.id);
		}

		protected void onReportResult(Boolean result) {
			if (result) {
				ToastUtil.showShortRes(R.string.onroad_msg_report_success);
			} else {
				ToastUtil.showShortRes(R.string.svr_network_err);
			}
		}
	}

	/**
	 * Item 0 opens the gallery (request 2) and item 1 the camera (request 1). Both delete the old
	 * file first, so the result handlers see only new output.
	 */
	@SuppressLint("SimpleDateFormat")
	private void showAvatarPicker() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        FileUtils.deleteFile(bgImagePath);
                        Intent intent = new Intent(Intent.ACTION_PICK,null);
                        intent.setType("image/*");
                        startActivityForResult(intent, 2);
                        break;
                    case 1:
                        FileUtils.deleteFile(bgImagePath);
                        File file = new File(bgImagePath);
                        // Without camera permission nothing starts.
                        if (VersionUtil.checkCameraPermission(PersonalHomePageActivity.this)) {
                            Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
                            // Up to API 23 a file URI is passed. Above it, a FileProvider content
                            // URI with grant flags is used, since the platform rejects file URIs
                            // shared with other apps there.
                            if(Build.VERSION.SDK_INT <= 23) {
                                camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                            }else{
                                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(PersonalHomePageActivity.this, "com.gazer.apps.camera.takephoto.fileprovider", file));
                                PersonalHomePageActivity.this.grantUriPermission("com.android.camera", Uri.fromFile(file), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                            startActivityForResult(camera, 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(getResources().getStringArray(R.array.user_avatar_item), listener);
		builder.setTitle(getString(R.string.user_bg_set));
		builder.show();
	}

    /**
     * 开启退出登录的后台任务。
     */
	private void logout(){
        // The task holds the activity weakly and shows its own loading dialog.
        TaskExecutor.execute(new LogoutTask(this));
    }

    /**
     * 退出登录的后台执行任务
     */
	static class LogoutTask extends WeakAsyncTask<PersonalHomePageActivity> {
        LoadingDialog progressDialog;
        public LogoutTask(PersonalHomePageActivity activity) {
            super(activity);
            // Overwritten in onPreExecute, which creates a fresh dialog.
            this.progressDialog = activity.loadingDialog;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return requestLogout(params);
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread right after execute, while the host still exists.
            progressDialog = LoadingDialog.create(getHost(), getHost().getString(R.string.account_logout_wait));
            progressDialog.showWithTimeout(10);
        }

        protected Integer requestLogout(Object... params) {
            // The background file is deleted before the logout call; a result of 0 means success.
            FileUtils.deleteFile(bgImagePath);// 退出删除背景图片
            return SdkCore.getInstance().userMgr.logout();
        }

        @Override
        protected void handleResult(Object result) {
            PersonalHomePageActivity activity = getHost();
            if (activity == null || activity.isFinishing() || activity.isActivityDestroyed()) {
                return;
            }

            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

            } catch (Exception ignored) {
            }
            // The dialog is always dismissed, but the result is acted on only while the page is
            // resumed.
            if (activity.isFinishing() || !activity.isActivityResumed()) {
                return;
            }

            int rst = ((Integer) result).intValue();
            if (rst == 0) {
                // Marks the user as logged out; finish() then returns this user to the caller.
                activity.user.isLogon = false;
                ToastUtil.showShortRes(R.string.user_logout);
                activity.finish();
            } else {
                ToastUtil.showLongRes(R.string.svr_network_err);
            }
        }

    }

    /**
     * 关注或取消关注的后台任务
     */
    static class AttentionTask extends WeakAsyncTask<PersonalHomePageActivity> {
        /**
         * The new Attention and the follow direction are captured on the UI thread at creation:
         * type 0 means follow, anything else means unfollow. On a 0 result, inviteNum moves by one
         * and the status is redrawn. Example: inviteNum 10 and type 0 give 11.
         */
        boolean wantsFollow;
        Attention attentionData;
        AccountService userManager;

        public AttentionTask(PersonalHomePageActivity activity) {
            super(activity);
            this.attentionData = new Attention(activity.user);
            // activity.attention must be non-null here, which updateAttentionStatus ensures for
            // other users.
            this.wantsFollow = activity.attention.attentionType == 0;
            this.userManager = activity.accountService;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return changeAttention(params);
        }

        protected Integer changeAttention(Object... params) {
            return userManager.applyAttention(attentionData, wantsFollow, false);
        }

        @Override
        protected void handleResult(Object result) {
            Integer rst = (Integer) result;
            PersonalHomePageActivity activity = getHost();
            if (activity == null || activity.isFinishing() || activity.isActivityDestroyed()) {
                return;
            }

            // Any non-zero result is a failure that only clears the busy flag and leaves the
            // status unchanged.
            if (rst != 0) {
                ToastUtil.showShortRes(R.string.svr_network_err);
                activity.isAttentionBusy = false;
                return;
            }
            if (wantsFollow) {
                activity.user.inviteNum++;
            }else {
                activity.user.inviteNum--;
            }
            activity.attention = attentionData;

            activity.updateAttentionStatus();
            activity.updateCounts();

            activity.isAttentionBusy = false;
        }
    }

    /**
     * An inner class, so it reads tabCount and tabFragments directly. getItem returns the
     * fragments built in initFragments rather than creating new ones, and titles come from each
     * fragment.
     */
    class HomePagerAdapter extends FragmentStatePagerAdapter {
		String worksTitle = MessageFormat.format(getString(R.string.user_personal_works),sharedNum);
		String collectTitle = MessageFormat.format(getString(R.string.activity_title_collect),collectNum);
		
		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabCount;
		}

		@Override
		public Fragment getItem(int position) {
			return tabFragments[position];
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return tabFragments[position].getTitle();
		}
	}
	
	/**
	 * The count follows a space only when positive, so 0 shows the label alone and 7 shows the
	 * label, a space and 7.
	 */
	public void setWorksCount(int count){
		sharesNumView.setText(getString(R.string.user_personal_works)+(count>0?" "+count:""));
	}
	
	public void setCollectionsCount(int count){
		collectionsNumView.setText(getString(R.string.activity_title_collect)+(count>0?" "+count:""));
	}
	
	/**
	 * Repeated taps while a request is running are ignored. LoginGate runs the callback, which
	 * sets the busy flag before queuing AttentionTask.
	 */
	public void onDeviceConfirmed() {
		if (isAttentionBusy) {
			return;
		}
		LoginGate.requireLogin(this, new LoginGate.LoginCallback() {
			
			@Override
			public void onResult(boolean ok) {
				isAttentionBusy = true;
				TaskExecutor.execute(new PersonalHomePageActivity.AttentionTask(PersonalHomePageActivity.this));
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog so it does not outlive the window.
		if(loadingDialog!=null){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		super.onDestroy();
	}
}
