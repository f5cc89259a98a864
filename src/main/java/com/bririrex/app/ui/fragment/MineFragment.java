/*
 * Builds and keeps current the account tab: a profile header showing either the user's avatar,
 * level and signature or a login button, fan and follow counts, a driving-score row, an
 * unread-message badge, warning dots, a points counter in the action bar, and SIM data rows for
 * connected devices. onCreateView inflates only the outer layout and registers the fragment as a
 * MsgListener with the user, alarm, update, push and motion-track managers. The inner layout sits
 * in a ViewStub that onTabAppear inflates on first display, before initViews binds it. Refreshes
 * come from onResume, onTabAppear and onMessage, and slow lookups run in AsyncTask or
 * BackgroundTask subclasses whose onPostExecute writes the views. onDestroy removes the listener
 * from every manager it registered with.
 */
package com.bririrex.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.alarm.manager.AlarmManager;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.bz.resmgr.resource.ResourceManager;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.function.FunctionRegistry;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.sdk.utils.udp.WifiUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.ActiveMyActivity;
import com.bririrex.app.ui.activity.AvataActivity;
import com.bririrex.app.ui.activity.CouponListActivity;
import com.bririrex.app.ui.activity.GoldWebActivity;
import com.bririrex.app.ui.activity.LogonActivity;
import com.bririrex.app.ui.activity.MyJourneyActivity;
import com.bririrex.app.ui.activity.OrderListActivity;
import com.bririrex.app.ui.activity.PersonalHomePageActivity;
import com.bririrex.app.ui.activity.ProblemHelpActivity;
import com.bririrex.app.ui.activity.PushMulitMsgNewShowActivity;
import com.bririrex.app.ui.activity.SimManage4UcpaasActivity;
import com.bririrex.app.ui.activity.SimManageActivity;
import com.bririrex.app.ui.activity.SlideAboutActivity;
import com.bririrex.app.ui.activity.SlideSettingActivity;
import com.bririrex.app.ui.activity.TrackRankActivity;
import com.bririrex.app.ui.activity.UserCarListActivity;
import com.bririrex.app.ui.activity.UserFansActivity;
import com.bririrex.app.ui.activity.UserFollowActivity;
import com.bririrex.app.ui.activity.UserPointActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.third.roadeyes.activity.UserInfoActivityRE;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.DriveScoreView;
import com.fennera.gazer.R;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the View.OnClickListener for every row wired in initViews and initCustomView, and as the
 * MsgListener for the SDK events registered in onCreateView; each of the two dispatches through a
 * single switch, on view id or on event code.
 */
public class MineFragment extends AbsTabFragment implements View.OnClickListener, MsgListener{
	private ImageView settingWarnIcon;
    private ImageView aboutHintIcon;
    private DriveScoreView driverScoreWidget;
    private LinearLayout driverScoreRow;
    private EmojiconTextView personalAccount, signatureText; // 个性签名
    private ImageView sexIcon, designationIcon;
    private TextView userLevelText;
    private TextView followsNumText, fansNumText, totalCreditsText, totalCreditsIcon;
    private CircleNetworkImageView headImage;
    private boolean needsRefresh = true;
    private DeviceManager deviceMgr;
    private View rootView, simcardRow, trackRow, dividerRowOne, customView;
    private ExpandableListView simcardList;
    private RelativeLayout personalRow;
    private ImageView simFlowMoreIcon, trafficAlarmIcon;
    private TextView trafficInfoTip;
    /**
     * followsCount and fansCount are written by loadFollowCounts on a background thread and
     * formatted into their labels in its onPostExecute. Both start at 0, and that value is what
     * shows if the first fetch fails.
     */
    private int followsCount = 0, fansCount = 0, cachedCount = 0;
    /**
     * Profile shown in the header. It is set in onCreateView and replaced by the login event and
     * by refreshAll; refreshCreditsView and the avatar click read it. The logout event does not
     * clear it.
     */
    private User currentUser;
    /**
     * Login button layout added to personalRow while signed out. It is kept in a field so that
     * showLoginButton and showUserView can remove it before adding a new one or revealing the
     * profile children.
     */
    private View loginView, totalCreditsLayout;
    private TextView loginText;
    private int lastTabIndex = 0;
    private int lastCount = 0;
    private AlarmManager alarmManager;
    private MotionTrackManager paiyouManager;
    private ResourceManager resourceManager;
    /**
     * Unread count written by the background step of refreshNewMsgCount and read in its
     * onPostExecute. When a read fails, it keeps the last value.
     */
    private int newMsgCount = 0;
    private ImageView avatarDecorateIcon;
    private ImageView mineMsgIcon;
    private ImageView mineRankingIcon;
    private ImageView mineSimcardIcon;
    private ImageView mineOrderIcon;
    private ImageView mineSettingIcon;
    private ImageView mineHelpIcon;
    private ImageView mineAboutIcon;
    /**
     * Festival SIM icon loaded by applyFestivalIcons. It stays null when that method never ran or
     * failed, and applySimcardIcon then leaves the layout's own icon in place.
     */
    private Bitmap simFlowBitmap;
    private boolean firstLoad = true;
    private boolean dirty = false;
    /**
     * Maps group position to the holder last built by the SIM adapter's getGroupView. The expand
     * and collapse listeners look up the arrow icon here, so a group must have been drawn before
     * it is toggled.
     */
    private HashMap<Integer, GroupViewHolder> groupHolders = new HashMap<Integer, MineFragment.GroupViewHolder>();
    
    /**
     * Views of the single SIM list group header. The holder is cached in the header view's tag, so
     * recycled headers skip findViewById.
     */
    class GroupViewHolder {
        ImageView simcardIcon;
        ImageView alarmIcon;
        ImageView moreIcon;
    }
    
    /**
     * Warning flags under the keys update, appStore and devStore, filled by refreshUpdateFlags.
     * hasWarning reports true when any value in the map is true.
     */
    public HashMap<String,Boolean> updateFlags = new HashMap<String, Boolean>();
    /**
     * Number of main devices with simSupport 1 found by the last refreshSimcardManageView; it
     * decides between the single row and the expandable list.
     */
    private int simcardCount;
    /**ViewStub 是否已加载*/
    private boolean viewInflated = false;
    
    /**
     * Inflates only the outer layout; the ViewStub content and every view bound in initViews stay
     * absent until onTabAppear runs. initCustomView runs before currentUser is assigned, so its
     * refreshCreditsView sees null and the action-bar points start hidden. Each register call
     * pairs an event code with this listener; onMessage switches on the same codes, and onDestroy
     * unregisters from all five managers used here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("MineFragment", "---------------onCreateView-----------------");
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.slide_activity_mine_layout,null);
        setShowTitle(false);
        bindRootView(rootView);
        initCustomView(inflater);
        
        alarmManager = SdkCore.getInstance().alarmMgr;
        
        paiyouManager = MotionTrackManager.init();
        resourceManager = SdkCore.getInstance().resourceMgr;
        currentUser = SdkCore.getInstance().userMgr.getCurrentUser();
        
        // onMessage handles the three user-manager codes as login, logout, and an event whose User
        // carries a new avatar path.
        SdkCore.getInstance().userMgr.register(655361, this);
        SdkCore.getInstance().userMgr.register(655362, this);
        SdkCore.getInstance().userMgr.register(655363, this);
        alarmManager.register(327936, this);
        alarmManager.register(328192, this);
        SdkCore.getInstance().updateMgr.register(459009, this);
        SdkCore.getInstance().pushMgr.register(917505, this);
        paiyouManager.register(1052674, this);
        SdkCore.getInstance().pushMgr.register(917508, this);
        
        return rootView;
    }
    
    /**
     * Binds the views inside the inflated ViewStub, so it runs only after the stub is inflated;
     * before that, findViewSafe returns null for these ids and the listener calls below would
     * throw NullPointerException. deviceMgr is assigned before hideUnsupportedRows because that
     * call reaches refreshSimcardManageView, which reads the device list. The festival icons are
     * loaded only after all the icon views they replace have been bound.
     */
    private void initViews() {
        settingWarnIcon = (ImageView) findViewSafe(R.id.setting_warn_img);
        aboutHintIcon = (ImageView) findViewSafe(R.id.about_hint_img);
        
        driverScoreWidget = new DriveScoreView(getContext(), 0);
        driverScoreRow = (LinearLayout) findViewSafe(R.id.driver_score_table_row);
        driverScoreRow.addView(driverScoreWidget.getView());
        driverScoreRow.setOnClickListener(this);
        
        findViewSafe(R.id.store_table_row).setOnClickListener(this);
        findViewSafe(R.id.insurance_table_row).setOnClickListener(this);
        findViewSafe(R.id.setting_table_row).setOnClickListener(this);
        findViewSafe(R.id.help_table_row).setOnClickListener(this);
        findViewSafe(R.id.about_table_row).setOnClickListener(this);
        findViewSafe(R.id.ll_mine_msg).setOnClickListener(this);
        findViewSafe(R.id.ll_mine_ranking).setOnClickListener(this);
        findViewSafe(R.id.ll_mine_gold).setOnClickListener(this);
        findViewSafe(R.id.active_table_row).setOnClickListener(this);
        findViewSafe(R.id.table_row_mine_order).setOnClickListener(this);
        findViewSafe(R.id.car_table_row).setOnClickListener(this);
        findViewSafe(R.id.coupon_table_row).setOnClickListener(this);
        // The order row shows only for the BelteTix variant outside its overseas build; every
        // other combination hides it.
        if(GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix && !GlobalConfig.beltetixOverseas){
            findViewSafe(R.id.table_row_mine_order).setVisibility(View.VISIBLE);
        }else{
            findViewSafe(R.id.table_row_mine_order).setVisibility(View.GONE);
        }
        
        findViewSafe(R.id.track_table_row).setOnClickListener(this);
        sexIcon = (ImageView)findViewSafe(R.id.sex);
        userLevelText = (TextView)findViewSafe(R.id.user_level);
        designationIcon = (ImageView) findViewSafe(R.id.designation);
        personalAccount = (EmojiconTextView) findViewSafe(R.id.personal_account);
        
        personalRow = (RelativeLayout) findViewSafe(R.id.personal_table_row);
        personalRow.setOnClickListener(this);
        
        signatureText = (EmojiconTextView) findViewSafe(R.id.tv_person_signature);
        
        fansNumText = (TextView) findViewSafe(R.id.tv_fans_num);
        fansNumText.setOnClickListener(this);
        followsNumText = (TextView) findViewSafe(R.id.tv_follows_num);
        followsNumText.setOnClickListener(this);
        
        headImage = (CircleNetworkImageView) findViewSafe(R.id.personal_head_img);
        headImage.setOnClickListener(this);
        headImage.setBorderColor(getAppResources().getColor(R.color.comm_text_color_white));
        // The border width is given in dp and converted to pixels for the current screen density.
        headImage.setBorderWidth(DisplayUtils.dpToPx(getContext(), 1.0F));        //边框
        simcardRow = findViewSafe(R.id.M6p_simcard_traffic_mange_row);
        trafficAlarmIcon = (ImageView) findViewSafe(R.id.traffic_alarm_icon);
        trafficInfoTip = (TextView) findViewSafe(R.id.traffic_info_tip);
        simFlowMoreIcon = (ImageView) findViewSafe(R.id.sim_flow_more);
        simcardList = (ExpandableListView) findViewSafe(R.id.more_simcard_setting);
        // Removing the default group indicator leaves the arrow to moreIcon, whose image the
        // expand and collapse listeners swap.
        simcardList.setGroupIndicator(null);
        trackRow = findViewSafe(R.id.track_table_row);
        dividerRowOne = findViewSafe(R.id.divider_table_row_one);
        simcardRow.setOnClickListener(this);
        
        deviceMgr = SdkCore.getInstance().deviceMgr;
        hideUnsupportedRows();
        
        avatarDecorateIcon = (ImageView) findViewSafe(R.id.iv_avatar_decorate);
        mineMsgIcon = (ImageView) findViewSafe(R.id.mine_msg_img);
        mineRankingIcon = (ImageView) findViewSafe(R.id.mine_ranking_img);
        mineSimcardIcon = (ImageView) findViewSafe(R.id.mine_simcard_img);
        mineOrderIcon = (ImageView) findViewSafe(R.id.mine_order_img);
        mineSettingIcon = (ImageView) findViewSafe(R.id.mine_setting_img);
        mineHelpIcon = (ImageView) findViewSafe(R.id.mine_help_img);
        mineAboutIcon = (ImageView) findViewSafe(R.id.mine_about_img);
        loadFestivalResources();
        
        initSimcardListListeners();
    }
    
    /**
     * Looks for themed icons only for the BelteTix variant with festival resources enabled, in the
     * folder resourceDir + "old_resource/" + the current resource name + "/". If that folder does
     * not exist, nothing changes and the layout's default icons stay.
     */
    private void loadFestivalResources() {
        if (resourceManager.festivalEnabled&&GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix) {
            String dict = StoreManager.resourceDir + "old_resource/" + resourceManager.getResourceName() + "/";
            if(new File(dict).exists()){
                applyFestivalIcons(getActivity(), dict);
            }
        }
    }
    
    /**
     * Loads a crown image and seven icons from dict. The defaults are replaced only when all six
     * icons passed to allNotNull have loaded, so those six are never a mix of themed and default
     * images; the crown and the SIM bitmap are not part of that check. The SIM bitmap is only
     * stored in simFlowBitmap for applySimcardIcon. On success, the profile row also takes the
     * theme colour. On any Exception, the method requests garbage collection and prints the stack
     * trace.
     */
    private  void applyFestivalIcons(Context context, String dict) {
        try {
            Bitmap crown = resourceManager.loadBitmap(context, dict + "avatar_crown.png", 70, 20);
            
            Bitmap mineMsg = resourceManager.loadIcon(context, dict + "mine_message.png", 25);
            Bitmap mineRanking = resourceManager.loadIcon(context, dict + "mine_rankingList.png", 25);
            simFlowBitmap = resourceManager.loadIcon(context, dict + "mine_simcard_flow.png", 25);
            Bitmap mineOrder = resourceManager.loadIcon(context, dict + "mine_my_order.png", 25);
            Bitmap mineSetting = resourceManager.loadIcon(context, dict + "mine_setting.png", 25);
            Bitmap mineHelp = resourceManager.loadIcon(context, dict + "mine_help.png", 25);
            Bitmap mineAbout = resourceManager.loadIcon(context, dict + "mine_about.png", 25);
            
            boolean res = resourceManager.allNotNull(mineMsg, mineRanking, mineOrder, mineSetting, mineHelp, 
                    mineAbout);
            if (res) {
                avatarDecorateIcon.setImageBitmap(crown);
                mineMsgIcon.setImageBitmap(mineMsg);
                mineRankingIcon.setImageBitmap(mineRanking);
                mineOrderIcon.setImageBitmap(mineOrder);
                mineSettingIcon.setImageBitmap(mineSetting);
                mineHelpIcon.setImageBitmap(mineHelp);
                mineAboutIcon.setImageBitmap(mineAbout);
                
                int bgColor = resourceManager.parseColor(resourceManager.themeColor);
                personalRow.setBackgroundColor(bgColor);
            }
        } catch (Exception e) {
            System.gc();
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the action-bar view returned by getActionBarView. Tapping either the points number or
     * its icon reaches onClick, which opens the points screen or the login screen.
     */
    private void initCustomView(LayoutInflater inflater) {
        customView = inflater.inflate(R.layout.mine_custom_layout,null);
        totalCreditsLayout = customView.findViewById(R.id.total_credits_layout);
        totalCreditsText = (TextView) customView.findViewById(R.id.custom_total_credits_text);
        totalCreditsIcon = (TextView) customView.findViewById(R.id.custom_total_credits_icon);
        totalCreditsText.setOnClickListener(this);
        totalCreditsIcon.setOnClickListener(this);
        
        refreshCreditsView();
    }
    
    /**
     * Shows the points pair only when a user is signed in, has point data and the locale allows
     * points. Any other case, including a null currentUser, hides both views. The total is shown
     * through string concatenation, so 1250 becomes "1250".
     */
    private void refreshCreditsView() {
        if(currentUser != null && currentUser.isLogon && currentUser.point != null && LocaleFeatures.isIntegralAvailable(null)){
            totalCreditsText.setVisibility(View.VISIBLE);
            totalCreditsIcon.setVisibility(View.VISIBLE);
            totalCreditsText.setText(currentUser.point.totalPoints + "");
        }else{
            totalCreditsText.setVisibility(View.GONE);
            totalCreditsIcon.setVisibility(View.GONE);
        }
    }
    
    /**
     * Fills the header from mUser and does nothing for null. An empty description falls back to
     * the localized placeholder only while isAdded() is true; otherwise the previous signature
     * text stays. The avatar comes from the local cover file when that file exists, and otherwise
     * from the unknown-user image; the remote cover path is not used here.
     */
    private void showUserInfo(User mUser) {
        if (mUser != null) {
            personalAccount.setString(mUser.nickName);
            signatureText.setVisibility(View.VISIBLE);
            if(!StringUtils.isEmpty(mUser.des)){
            	signatureText.setString(mUser.des);
            }else if(isAdded()){
            	signatureText.setString(getLocalizedString(R.string.signing_messages));
            }
            if(!StringUtils.isEmpty(mUser.localCoverPath) && new File(mUser.localCoverPath).exists()){
                Drawable drawable =  Drawable.createFromPath(mUser.localCoverPath);
                headImage.setImageDrawable(drawable);
            }else{
                headImage.setImageResource(R.drawable.user_img_unknown_user);
            }
            
            showDesignation(mUser);//身份标志
            showUserLevel(mUser);
        }
    }
    /**
     * Grades 1 through 10 print their own number in the level_text format, and any other value,
     * such as 0 or 11, prints 1. An exception, for example a NullPointerException from a null
     * grade, is logged and leaves the previous label in place, while the rest of the header still
     * fills.
     */
    private void showUserLevel(User user) {
        if(user != null){
            try {            
                switch (user.grade.level) {
                    case 1:
                        userLevelText.setText(String.format(getString(R.string.level_text), "1"));
                        break;
                    case 2:
                        userLevelText.setText(String.format(getString(R.string.level_text), "2"));
                        break;
                    case 3:
                        userLevelText.setText(String.format(getString(R.string.level_text), "3"));
                        break;
                    case 4:
                        userLevelText.setText(String.format(getString(R.string.level_text), "4"));
                        break;
                    case 5:
                        userLevelText.setText(String.format(getString(R.string.level_text), "5"));
                        break;
                    case 6:
                        userLevelText.setText(String.format(getString(R.string.level_text), "6"));
                        break;
                    case 7:
                        userLevelText.setText(String.format(getString(R.string.level_text), "7"));
                        break;
                    case 8:
                        userLevelText.setText(String.format(getString(R.string.level_text), "8"));
                        break;
                    case 9:
                        userLevelText.setText(String.format(getString(R.string.level_text), "9"));
                        break;
                    case 10:
                        userLevelText.setText(String.format(getString(R.string.level_text), "10"));
                        break;
                    default:
                        userLevelText.setText(String.format(getString(R.string.level_text), "1"));
                        break;
                    }
            } catch (Exception e) {
                Logger.debug("MineFragment", e);
            }
        }
    }
    
    /**
     * 身份标志显示
     */
    private void showDesignation(User mUser) {
        // Only designation type 5 maps to an icon. Every other type keeps -1, which fails the > 0
        // test and hides the icon view. mUser is read without a null check, so this relies on
        // showUserInfo having checked it.
        int iconResId = -1;
        switch (mUser.getShowDesignationType()) {
            case 5:
                iconResId = R.drawable.icon_neice_user;
                break;
            default:
                break;
        }

        if (iconResId > 0) {
            designationIcon.setVisibility(View.VISIBLE);
            designationIcon.setImageResource(iconResId);
        } else {
            designationIcon.setVisibility(View.GONE);
        }
    }
    /**
     * Returns the points view built in initCustomView, which exists from onCreateView onward.
     */
    @Override
    public View getActionBarView() {
        return customView;
    }
    
    /**
     * On each toggle, these listeners give the list an explicit height through new LinearLayout
     * params and swap the arrow icon in the holder that getGroupView stored.
     */
    private void initSimcardListListeners() {
        //联网流量管理的展开事件
        simcardList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // When collapsed, the list is exactly one item high, enough for the group header,
                // and keeps the shared top margin.
                int heightPix = getResources().getDimensionPixelSize(R.dimen.sim_item_height);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        heightPix);
                param.topMargin = getResources().getDimensionPixelSize(R.dimen.sim_item_top_margin);
                simcardList.setLayoutParams(param);
                groupHolders.get(groupPosition).moreIcon.setImageResource(R.drawable.setting_more_img);
            }
        });
        simcardList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // getChildrenCount(0) reads the only group the adapter ever holds. The height
                // covers one header, every child row and one divider per child: 3 devices with 48
                // px rows and 2 px dividers give 48*3 + 48 + 2*3 = 198 px.
                int childCount = simcardAdapter.getChildrenCount(0);
                int heightPix = getResources().getDimensionPixelSize(R.dimen.sim_item_height);
                int dividerHeight = simcardList.getDividerHeight();
                int height = (heightPix*childCount) + heightPix + (dividerHeight*childCount);
                Logger.debug("MineFragment", "childCount:" + childCount + "  heightPix:" + heightPix + " dividerHeight:" + dividerHeight + " height:" + height);;
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        height);
                param.topMargin = getResources().getDimensionPixelSize(R.dimen.sim_item_top_margin);
                simcardList.setLayoutParams(param);
                groupHolders.get(groupPosition).moreIcon.setImageResource(R.drawable.setting_more_expand);
            }
        });
    }
    
    /**
     * 根据产品特性，隐藏不必要的条目
     */
    private void hideUnsupportedRows() {
        // 如果没有指定url或不支持则隐藏
        String url = getLocalizedString(R.string.app_store_address_url);
        findViewSafe(R.id.store_table_row).setVisibility((StringUtils.isEmpty(url)||!LocaleFeatures.isMarketAvailable(null)) ? View.GONE : View.VISIBLE);
        
        // 如果没有指定url或不支持则隐藏
        url = getLocalizedString(R.string.app_help_address_url);
        findViewSafe(R.id.help_table_row).setVisibility((StringUtils.isEmpty(url)||!LocaleFeatures.isHelpAvailable(null)) ? View.GONE : View.VISIBLE);
        
        // A row's final visibility is set by the last call in this method that touches it, so the
        // calls below can override the URL checks above.
        findViewSafe(R.id.insurance_table_row).setVisibility(View.GONE);
        findViewSafe(R.id.insurance_table_row_diviver).setVisibility(View.GONE);
        
        findViewSafe(R.id.store_table_row).setVisibility(View.GONE);
        findViewSafe(R.id.divider_table_row_two).setVisibility(View.GONE);
        
        // 如果没有登录，则添加
        if (!SdkCore.getInstance().userMgr.isLogon()) {
            showLoginButton();
        }
        
        // Runs here so the SIM rows are set up as soon as the views are bound.
        refreshSimcardManageView();
                
        // Custom devices, and builds without the onroad function, hide the profile, store and help
        // rows whatever the URL checks found.
        if(GlobalConfig.isCustomDevice()||!FunctionRegistry.isFunctionEnabled("app", "function_support_onroad")){
            findViewSafe(R.id.personal_table_row).setVisibility(View.GONE);
            findViewSafe(R.id.store_table_row).setVisibility(View.GONE);
            findViewSafe(R.id.help_table_row).setVisibility(View.GONE);
        }
      
        // The activity row is visible only when isLocaleCheckNoop is true.
        if(!GlobalConfig.isLocaleCheckNoop()){
        	findViewSafe(R.id.active_table_row).setVisibility(View.GONE);
        }else {
        	findViewSafe(R.id.active_table_row).setVisibility(View.VISIBLE);
        }
        // Without onroad support, the profile row, the activity row and the whole message and
        // ranking block are hidden.
        if(!GlobalConfig.isOnroadSupported()){
            findViewSafe(R.id.personal_table_row).setVisibility(View.GONE);
            findViewSafe(R.id.active_table_row).setVisibility(View.GONE);
            findViewSafe(R.id.ll_mine_msg_ranking_total).setVisibility(View.GONE);
        }
    }
    
    /**
     * 添加登录按钮
     */
    private void showLoginButton() {
        // Removes any earlier login view first, so repeated calls from initViews, refreshAll or
        // logout events leave a single button. The other children go INVISIBLE rather than GONE
        // and keep their layout space while the button sits centered over them; showUserView
        // reverses both steps.
        if(loginView != null) personalRow.removeView(loginView);
        
        setPersonalRowChildrenVisibility(View.INVISIBLE);
        
        loginView = View.inflate(getActivity(), R.layout.widget_login_layout,null);
        loginText = (TextView) loginView.findViewById(R.id.tv_login);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        personalRow.addView(loginView, params);
        
        // In festival mode on BelteTix, the button takes the festival background.
        if(resourceManager.festivalEnabled&&GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix){
            loginText.setBackgroundResource(R.drawable.btn_festival_bg);
        }
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network manager's callback is cleared before moving to another screen; the same
                // step comes before every login or points navigation in this class.
                SdkCore.getInstance().phoneMgr.networkManager.checkNetworkAndConnect((CapabilityBase) null);
                Intent intent;
                    intent = new Intent(getActivity(), LogonActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        
        // The points counter is hidden as well while the login button shows.
        hideCredits();
    }
    
    /**
     * 隐藏积分显示
     */
    private void hideCredits() {
        // The points views come from initCustomView; if this runs before them, they are null and
        // the method returns without changes.
        if(totalCreditsIcon == null || totalCreditsText == null){
            return;
        }
        totalCreditsText.setVisibility(View.GONE);
        totalCreditsIcon.setVisibility(View.GONE);
    }
    
    /**
     * 更新或添加(再次调用)联网流量的相关显示
     * */
    private void refreshSimcardManageView() {
        // First hides the single row, its divider and the list. It then counts main devices whose
        // SIM info has simSupport 1: none leaves everything hidden, one shows the single row, and
        // two or more fill the expandable list. Example: devices A (1), B (0) and C (1) give
        // simcardCount 2 and a list of A and C.
        List<Device> devs = new ArrayList<Device>();
        devs.addAll(deviceMgr.filterMainDevices(deviceMgr.getDevList()));
        simcardCount = 0;
        ArrayList<Device> simcardDevs = new ArrayList<Device>();
        Logger.debug("MineFragment", "devs:" + devs.toString());
        simcardRow.setVisibility(View.GONE);
        findViewSafe(R.id.simcard_divider).setVisibility(View.GONE);
        simcardList.setVisibility(View.GONE);
        for(int i = 0; i < devs.size();i++){
            Device tempDev = devs.get(i);
            Logger.debug("MineFragment", "refreshSimcardManageView devs:" + tempDev.ssid + " " + tempDev.simCardParamInfo.toString());
            if(tempDev.simCardParamInfo.simSupport == 1 ){
                simcardDevs.add(tempDev);
                simcardCount++;
            }
        }
        if(simcardCount == 1){
            showSingleSimcard(simcardDevs.get(0));
        }else if(simcardCount > 1){
            showMultiSimcard(simcardDevs);
        }
    }
    
    /**
     * 一个 sim 卡列表
     */
    private void showSingleSimcard(Device dev) {
        // The tag carries the device to onClick, which reads it back with getTag to open that
        // device's SIM screen.
        simcardRow.setTag(dev);
        simcardRow.setVisibility(View.VISIBLE);
        findViewSafe(R.id.simcard_divider).setVisibility(View.GONE);
        applySimcardIcon(mineSimcardIcon);
        simcardList.setVisibility(View.GONE);
        simFlowMoreIcon.setImageResource(R.drawable.setting_next_img);
        showTrafficTip(dev, trafficInfoTip);
        SimCardParamInfo simCardInfo = dev.simCardParamInfo;
        // The alarm icon shows only for a custom SIM with a plan or daily traffic alarm;
        // non-custom SIMs never show it.
        if(simCardInfo.isCustomSimCard()){
            if(simCardInfo.isFlowAlarm()||simCardInfo.isDayFlowAlarm()){
                trafficAlarmIcon.setVisibility(View.VISIBLE);
            }else{
                trafficAlarmIcon.setVisibility(View.GONE);
            }
        }else{
            trafficAlarmIcon.setVisibility(View.GONE);
        }
    }
    
    /**
     * Created on the first multi-SIM refresh and reused afterwards through setData; the expand
     * listener reads its child count.
     */
    private SimcardListAdapter simcardAdapter;
    /**
     * 多个 sim 卡可显示列表
     * 展开，id=more_simcard_setting
     * 收起
     */
    private void showMultiSimcard(ArrayList<Device> simcardDevs) {
        simcardRow.setVisibility(View.GONE);
        findViewSafe(R.id.simcard_divider).setVisibility(View.GONE);
        simcardList.setVisibility(View.VISIBLE);
        simcardList.setVisibility(View.VISIBLE);
        
        // The adapter expects one inner list per group, so wrapping the devices in a single outer
        // list gives exactly one group, at position 0.
        ArrayList<ArrayList<Device>> datas = new ArrayList<ArrayList<Device>>();
        datas.add(simcardDevs);
        if(simcardAdapter == null){
            simcardAdapter = new SimcardListAdapter(datas);
            simcardList.setAdapter(simcardAdapter);
        }else{
            simcardAdapter.setData(datas);
        }
    }
    
    /**
     * 节日资源可用时使用自定义的 sim 卡图标
     */
    private void applySimcardIcon(ImageView view) {
        // Replaces the view's image only when resources are ready, festival mode is on, the
        // variant is BelteTix and the festival SIM bitmap has loaded. In every other case the view
        // keeps the image it already had.
        ResourceManager resMgr = SdkCore.getInstance().resourceMgr;
        if (resMgr.isResourceReady() && resMgr.festivalEnabled && GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix && simFlowBitmap != null) {
            view.setImageBitmap(simFlowBitmap);
        }
    }
    
    /**
     * Opens group 0, the only group; the expand listener then resizes the list.
     */
    public void expandSimcardGroup() {
        simcardList.expandGroup(0);
    }
    /**
     * Applies one visibility to every current child of personalRow. Callers run it after removing
     * the old login view and before adding a new one, so the login button is never among the
     * children it changes.
     */
    private void setPersonalRowChildrenVisibility(int visibility){
        int count = personalRow.getChildCount();//设置其它控件的可见性
        for (int i = 0; i < count; i++) {
            personalRow.getChildAt(i).setVisibility(visibility);
        }
    }

    /**
     * Dispatches on the clicked view's id, and each case starts one screen. Cases that need an
     * account either check userMgr.isLogon themselves or go through LoginGate.requireLogin.
     */
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
        // Signed-in users open their profile: the Roadeyes build uses its own user-info screen,
        // and other builds get PersonalHomePageActivity with the current User under "show_user".
        // Signed-out users get the login screen.
        case R.id.personal_table_row:{
            // 登录信息
            SdkCore.getInstance().phoneMgr.networkManager.checkNetworkAndConnect((CapabilityBase) null);
            if (SdkCore.getInstance().userMgr.isLogon()) {
                User u = SdkCore.getInstance().userMgr.getCurrentUser();
                Intent intent;
                if (GlobalConfig.isRoadeyes()) {
                    intent = new Intent(getActivity(), UserInfoActivityRE.class);
                }else{
                    intent = new Intent(getActivity(), PersonalHomePageActivity.class);
                    intent.putExtra("show_user", (Parcelable) u);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

            } else {
                Intent intent;
                if(GlobalConfig.overseas){
                    intent = new Intent(getActivity(), LogonActivity.class);
                }else{
                    intent = new Intent(getActivity(), LogonActivity.class);
                }
                
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
            break;
            
        // Opens the avatar viewer only when a user is loaded. A local cover file that exists takes
        // precedence; otherwise the remote path is sent. The unused extra stays an empty string,
        // so the viewer gets at most one non-empty path.
        case R.id.personal_head_img:{
            String localHeadPath = "",remoteHeadPath = "";
            if(currentUser != null){
                if(!StringUtils.isEmpty(currentUser.localCoverPath)&&new File(currentUser.localCoverPath).exists()){
                    localHeadPath = currentUser.localCoverPath;
                }else if(!StringUtils.isEmpty(currentUser.coverPath)){
                    remoteHeadPath = currentUser.coverPath;
                }
               Intent intent = new Intent(getActivity(), AvataActivity.class);
               intent.putExtra("avata_remote", remoteHeadPath);
               intent.putExtra("avata_local", localHeadPath);
               startActivity(intent);
            }
            break;
        }
        // The score row and the track row both open the journey screen.
        case R.id.driver_score_table_row:
        case R.id.track_table_row:
            startActivity(new Intent(activity, MyJourneyActivity.class));
            break;
        case R.id.setting_table_row:{
            Intent intent = new Intent(getActivity(), SlideSettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            AbsActionbarActivity actionbarActivity = (AbsActionbarActivity) activity;
           break;
        }
        // BelteTix outside its overseas build opens the native help screen; every other build
        // loads the localized help URL in WebActivity.
        case R.id.help_table_row:{
            if(GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix&& !GlobalConfig.beltetixOverseas){
                startActivity(new Intent(getActivity(),ProblemHelpActivity.class));
            }else{
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("web_url", getLocalizedString(R.string.app_help_address_url));
                intent.putExtra("title", getLocalizedString(R.string.sliderbar_lab_onlinehelp));
                startActivity(intent);
            }
            
            break;
        }
        case R.id.about_table_row:{
            Intent intent = new Intent(getActivity(), SlideAboutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        }
        // The points number, its icon and the score row open the points screen for signed-in users
        // and the login screen for everyone else.
        case R.id.custom_total_credits_icon:
        case R.id.custom_total_credits_text:
        case R.id.score_table_row: {
            SdkCore.getInstance().phoneMgr.networkManager.checkNetworkAndConnect((CapabilityBase) null);
            if (SdkCore.getInstance().userMgr.isLogon()) {
                Intent intent = new Intent(getActivity(), UserPointActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }else{
                Intent intent = new Intent(getActivity(), LogonActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            break;
        }
        // The fans and follows labels both pass the current User under "extra_user" to their list
        // screens.
        case R.id.tv_fans_num:{
            Intent intent = new Intent(getActivity(), UserFansActivity.class);
            User u = SdkCore.getInstance().userMgr.getCurrentUser();
            intent.putExtra("extra_user", (Parcelable) u);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            break;
        }
        case R.id.tv_follows_num:{
            Intent intent = new Intent(getActivity(), UserFollowActivity.class);
            User u = SdkCore.getInstance().userMgr.getCurrentUser();
            intent.putExtra("extra_user", (Parcelable) u);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            break;
        }
        case R.id.store_table_row:{
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("web_url", getLocalizedString(R.string.app_store_address_url));
            intent.putExtra("title", getLocalizedString(R.string.sliderbar_lab_store));
            startActivity(intent);
            break;
        }
        case R.id.insurance_table_row:{
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("web_url", getLocalizedString(R.string.app_insurance_address_url));
            intent.putExtra("title", getLocalizedString(R.string.sliderbar_lab_insurance));
            startActivity(intent);
            break;
        }
        // requireLogin invokes the callback. The callback does not read isLogon and starts the
        // screen whenever it is called.
        case R.id.active_table_row:{
			// 我的活动
            LoginGate.requireLogin(getActivity(), new LoginGate.LoginCallback() {
                @Override
                public void onResult(boolean isLogon) {
                    Intent intent = new Intent(getActivity(), ActiveMyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                };
            });
            break;
        }
        // The car and coupon rows share one handler; the clicked id picks the screen before the
        // login gate runs.
        case R.id.car_table_row:
        case R.id.coupon_table_row: {
            // 我的车辆 / 我的优惠券
            final Class<?> screen = v.getId() == R.id.car_table_row ? UserCarListActivity.class : CouponListActivity.class;
            LoginGate.requireLogin(activity, new LoginGate.LoginCallback() {
                @Override
                public void onResult(boolean isLogon) {
                    startActivity(new Intent(getActivity(), screen));
                };
            });
            break;
        }
        case R.id.ll_mine_msg: {
            LoginGate.LoginCallback loginCallback = new LoginGate.LoginCallback() {
                @Override
                public void onResult(boolean isLogon) {
                    // 我的消息
                    Intent intent = new Intent(getActivity(), PushMulitMsgNewShowActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                };
            };
            LoginGate.requireLogin(activity, loginCallback);
            break;
        }
        case R.id.ll_mine_ranking: {
            LoginGate.LoginCallback loginCallback = new LoginGate.LoginCallback() {
                @Override
                public void onResult(boolean isLogon) {
                    Intent intent = new Intent(getActivity(), TrackRankActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                };
            };
            LoginGate.requireLogin(activity, loginCallback);
            break;
        }
        // The exchange page URL is webBaseUrl plus a fixed path, and the user id, level, gold and
        // coupon count go along as extras. The callback reads the current User and its grade, so
        // it expects a signed-in user with grade data.
        case R.id.ll_mine_gold: {
            LoginGate.LoginCallback loginCallback = new LoginGate.LoginCallback() {
                @Override
                public void onResult(boolean isLogon) {
                    User  u = SdkCore.getInstance().userMgr.getCurrentUser();
                    Intent intent = new Intent(getActivity(), GoldWebActivity.class);
                    intent.putExtra("web_url", ServerUrls.webBaseUrl+"/appweb/shopping/index.html");
                    intent.putExtra("title", getLocalizedString(R.string.gold_exchange_text));
                    intent.putExtra("isCanGoBack", true);
                    intent.putExtra("userId",u.id);
                    intent.putExtra("level",u.grade.level);
                    intent.putExtra("gold",u.grade.gold);
                    intent.putExtra("coupon",u.couponNum);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                };
            };
            LoginGate.requireLogin(activity, loginCallback);
            break;
        }
        // Reads the device that showSingleSimcard set with setTag. Signed-in users open
        // SimManageActivity for a BelteTix custom SIM and SimManage4UcpaasActivity for any other
        // SIM, with the device uuid and bssid as extras. Signed-out users see a toast and the
        // login screen in a new task.
        case R.id.M6p_simcard_traffic_mange_row:{
            
            User currentUser = SdkCore.getInstance().userMgr.getCurrentUser();
            Device dev = (Device) v.getTag();
            if(currentUser != null && currentUser.isLogon){
                boolean isBeltetixSimcard = dev!= null&&dev.simCardParamInfo.isBeltetixCustomSimCard();
                Intent toSpeedMobileSimcardIntent = new Intent(getActivity(), isBeltetixSimcard? SimManageActivity.class: SimManage4UcpaasActivity.class);
                toSpeedMobileSimcardIntent.putExtra("extra_uuid", dev.devUuid);
                toSpeedMobileSimcardIntent.putExtra("extra_bssid", dev.bssid);
                toSpeedMobileSimcardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(toSpeedMobileSimcardIntent);
            }else{
                ToastUtil.showShortRes(R.string.user_need_logon);       
                Intent intent = new Intent(activity, LogonActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
            break;
        }
        
        // After the login gate, the order list opens only through the network manager's
        // CapabilityBase callbacks. checkSupport shows a waiting dialog and reports false.
        // applyFlags opens order list type 1 when prepared is true, and otherwise dismisses the
        // dialog and shows a network error. applyLevel dismisses the dialog.
        case R.id.table_row_mine_order: {
			// 我的订单
        	LoginGate.requireLogin(getActivity(), new LoginGate.LoginCallback() {
                @Override
                public void onResult(final boolean isLogon) {
                    networkManager.checkNetworkAndConnect(new CapabilityBase() {
                        LoadingDialog loadingDialog;

                        @Override
                        public boolean checkSupport(boolean sync, boolean req) {
                                // The dialog is kept in the callback object, so repeated
                                // checkSupport calls reuse it instead of stacking new dialogs.
                                if (loadingDialog == null) {
                                    loadingDialog = LoadingDialog.create(
                                            getActivity() , getString(R.string.comm_waiting));
                                    loadingDialog.show();
                                }
                                    return false;
                        }

                        @Override
                        public boolean isSupported() {
                        	return false;
                        }

                        @Override
                        public void applyFlags(final boolean prepared,
                                boolean checkNet) {
                            if (prepared) {
                                try {
                                        Intent intent = new Intent(getActivity(),
                                                OrderListActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.putExtra("order_list_type", 1);
                                        startActivity(intent);
                                } catch (NullPointerException e) {
                                    Logger.e("MineFragment", e.toString());
                                }
                            } else {
                                if (loadingDialog != null) {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                }
                                ToastUtil.showLongRes(R.string.svr_network_err);
                            	
                            }
                        }

                        @Override
                        public void applyLevel(int level) {
                            if (loadingDialog != null) {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                        }
                    });
                };
            });      	
        	
            break;
        }
        default:
            break;
        }
    }
    
    /**
     * 显示 sim 卡的流量提示
     */
    private void showTrafficTip(Device dev, TextView textView) {
        // Picks one tip per device. Signed out gives the log-in-first text, and a signed-in
        // non-custom SIM gives an empty string. A custom SIM that needs activation gives the
        // not-activated text, and with no alarm it shows the remaining traffic from
        // getFlowShowStr. The daily alarm takes priority over the plan alarm. The plan alarm shows
        // the not-enough text followed by the remaining amount, and that is replaced by the
        // no-flow text when isNoFlowLeft is true.
        SimCardParamInfo simCardInfo = dev.simCardParamInfo;
        User currentUser = SdkCore.getInstance().userMgr.getCurrentUser();
        if(currentUser != null && currentUser.isLogon){
            if(simCardInfo.isCustomSimCard()){
                if(simCardInfo.isNeedSimEnableTip()){
                    textView.setText(getLocalizedString(R.string.sim_not_activated_tip));
                }else{
                    if(!simCardInfo.isDayFlowAlarm()&&!simCardInfo.isFlowAlarm()){
                        textView.setText(SimCardParamInfo.getFlowShowStr(simCardInfo.dataRemainTraffic));
                    }else{
                        if(simCardInfo.isDayFlowAlarm()){
                            textView.setText(getLocalizedString(R.string.sim_flow_day_alarm));
                        }else if(simCardInfo.isFlowAlarm()){
                            textView.setText(getLocalizedString(R.string.sim_traffic_not_enough)+SimCardParamInfo.getFlowShowStr(simCardInfo.dataRemainTraffic));
                            if(simCardInfo.isNoFlowLeft()){
                                textView.setText(R.string.sim_card_no_flow);
                            }
                        }
                    }
                }
            }else{
                textView.setText("");
            }
        }else{
            textView.setText(getLocalizedString(R.string.sim_not_activated_logon_first));
        }
    }
    
    /**
     * Recomputes the warning flags and the dots they drive. The about dot follows update, which is
     * true when the update manager holds a non-empty list of pending downloads. The method ends by
     * passing this fragment to the host's onSdkEvent with activity cast to AbsActionbarActivity,
     * so the host has to be one.
     */
    private void refreshUpdateFlags() {
        updateFlags.put("update",(SdkCore.getInstance().updateMgr.allNeedDownInfos != null && !SdkCore.getInstance().updateMgr.allNeedDownInfos.isEmpty()));
        aboutHintIcon.setVisibility(updateFlags.get("update") ? View.VISIBLE : View.GONE);
        
        // Unread state from the alarm manager is checked under codes 1282 and 1281, and either
        // one shows the settings warning dot.
        updateFlags.put("appStore", alarmManager.hasAlarmGroup(1282));
        updateFlags.put("devStore", alarmManager.hasAlarmGroup(1281));
        settingWarnIcon.setVisibility(updateFlags.get("appStore")||updateFlags.get("devStore") ? View.VISIBLE : View.GONE);
        
        ((AbsActionbarActivity)activity).onSdkEvent(16908545,this);
    }
    
    /**
     * Removes this listener from each of the five managers it registered with in onCreateView, so
     * their events stop reaching a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        alarmManager.unregisterAll(this);
        paiyouManager.unregisterAll(this);
        SdkCore.getInstance().userMgr.unregisterAll(this);
        SdkCore.getInstance().updateMgr.unregisterAll(this);
        SdkCore.getInstance().pushMgr.unregisterAll(this);
    }

    /**
     * Drops every event while the fragment is detached, being removed or not added, or before the
     * ViewStub content is inflated, because the handlers touch views that initViews binds. Login,
     * logout and avatar events post their work to the application's main handler, and the alarm
     * and update codes use postToMainThread. Codes 1052674, 917505 and 917508 call their refresh
     * methods directly. Every path returns false.
     */
    @Override
    public boolean onMessage(int what, final Object obj) {
    	if (this.isDetached() || this.isRemoving() || !this.isAdded() || !viewInflated) {
            return false;
        }
    	
        switch (what) {
            case 655361://登录
            {
                VApplication.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The event object becomes the new current User, and the header, points
                        // and follow counts are rebuilt from it.
                        currentUser = (User) obj;
                        showUserView();
                        refreshCreditsView();
                        
                        // 登录成功
                        loadFollowCounts(currentUser);
                    }
                });
                break;
            }
            case 655362: {
                VApplication.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 注销后显示登录按钮
                        showLoginButton();
                    }
                });
                break;
            }
            case 655363:{
                VApplication.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The User carried by this event supplies the new avatar file path; only
                        // the head image changes.
                        User mineU = (User) obj;
                        Drawable drawable = Drawable.createFromPath(mineU.localCoverPath);
                        headImage.setImageDrawable(drawable);
                    }
                });
                break;
            }
            case 327936:
            case 328192:
            case 459009:
            {
               // The two alarm-manager codes and the update-manager code all lead to the same
               // warning-dot refresh.
               this.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshUpdateFlags();
                    }
                });
               break;
            }
            case 1052674:{
                refreshDriveScore();
                break;
            }
            case 917505: {
                refreshNewMsgCount(false);
                break;
            }
            case 917508: {
                refreshSimcardManageView();
                break;
            }
            default:
                break;
        }
        return false;
    }
    
    /**
     * Reverses showLoginButton: removes the login view, makes the profile children visible again
     * and fills them from currentUser.
     */
    private void showUserView()  {
        if(loginView != null) personalRow.removeView(loginView);
        setPersonalRowChildrenVisibility(View.VISIBLE);
        
        showUserInfo(currentUser);
        
    }
    
    /**
     * Refreshes only after the first onTabAppear has inflated the content (viewInflated) and the
     * base class reports isPrepared. Any open BaseDialog is dismissed first. The header, counts,
     * flags and SIM rows are then rebuilt, and the visible hint is set to true, which onPause sets
     * back to false.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isPrepared && viewInflated){
            BaseDialog.dismissAll();
            refreshAll();
            refreshSimcardManageView();
            setUserVisibleHint(true);
        }
    }
    
    /**
     * With a signed-in state and a loaded User, it adopts that User, starts the follow-count
     * fetch, shows the profile and points, and starts a background sync of the user info. Signed
     * out, it shows the login button. A signed-in state with a null User changes neither. The
     * score, the message badge and the warning flags are refreshed in every case.
     */
    private void refreshAll() {
        refreshDriveScore();
        // This local variable shadows the field; the field is replaced only inside the signed-in
        // branch.
        User currentUser = SdkCore.getInstance().userMgr.getCurrentUser();
        if (SdkCore.getInstance().userMgr.isLogon()) {
            if(currentUser != null){
                this.currentUser = currentUser;
                
                // 登录成功
                loadFollowCounts(currentUser);
                showUserView();
                refreshCreditsView();
                
                syncUserInfo();
            }
        } else {
            showLoginButton();
        }
        
        // Passing true makes the badge refresh re-initialize the server-side service before
        // counting; the push event path passes false.
        refreshNewMsgCount(true);
        
        refreshUpdateFlags();
    }
    
    /**
     * Runs the user-info sync in the background only when the internet is reachable; the result is
     * not used here.
     */
    private void syncUserInfo() {
        // 登录成功
        TaskExecutor.execute(new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                if(SdkCore.getInstance().phoneMgr.networkManager.isInternetConnected()){
                    SdkCore.getInstance().userMgr.syncUserInfo();
                }
                return null;
            }
        });
    }
    
    /**设置粉丝和关注数量的显示*/
    private void loadFollowCounts(final User user){
        // Fetches the counts off the main thread and writes them to the labels in onPostExecute.
        // The returned array holds fans at index 0 and follows at index 1. A null array, no
        // connection or any exception leaves both fields unchanged, so the labels show the
        // previous values, which are 0 at first. Each label is a localized MessageFormat pattern
        // whose argument {0} gets the count as a string, e.g. "12".
        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                try {
                        if(SdkCore.getInstance().phoneMgr.networkManager.isInternetConnected()){
                            int[] counts = SdkCore.getInstance().userMgr.fetchAttentionCounts(user);
                            if(counts!= null){
                                followsCount = counts[1];
                                fansCount = counts[0];
                            }
                        }
                } catch (Exception e) {
                }
                
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                ((TextView) findViewSafe(R.id.tv_fans_num)).setText(MessageFormat.format(getLocalizedString(R.string.onroad_attention_fans),""+fansCount));
                ((TextView) findViewSafe(R.id.tv_follows_num)).setText(MessageFormat.format(getLocalizedString(R.string.onroad_attention_follow),""+followsCount));
            }
        });
    }
    
    /**设置行车轨迹的显示*/
    private void refreshDriveScore() {
        // Hides the track row on every call. A Resfrag with a non-null track shows the score row
        // and its divider and updates the widget; a null result or a null track hides both.
        trackRow.setVisibility(View.GONE);
        // The task starts as it is built; onPostExecute is the only place that shows or hides the
        // score row.
        new BackgroundTask<Void,Resfrag>(){
            @Override
            protected Resfrag doInBackground(Void params) {
                return paiyouManager.getLatestResfrag();
                
            }

            @Override
            protected void onPostExecute(Resfrag result) {
                if(result != null && result.track != null){
                    driverScoreRow.setVisibility(View.VISIBLE);
                    dividerRowOne.setVisibility(View.VISIBLE);
                    driverScoreWidget.update(result);
                }else{
                    driverScoreRow.setVisibility(View.GONE);
                    dividerRowOne.setVisibility(View.GONE);
                }
            }
        };
    }
    /**
     * Reads the unread count in the background, first re-initializing the service when synServer
     * is true and the internet is up. onPostExecute shows the badge only for counts above 0 and
     * caps its text: 7 shows "7" and 150 shows "99+". A failed read is logged, and the badge shows
     * the previous count.
     */
    private void refreshNewMsgCount(final boolean synServer) {
        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                try {
                    if(synServer && SdkCore.getInstance().phoneMgr.networkManager.isInternetConnected()){
                        SdkCore.getInstance().userMgr.paiyouqService.init();
                    }
                    newMsgCount = SdkCore.getInstance().pushMgr.getNewMsgCount();
                } catch (Exception e) {
                    Logger.debug("MineFragment", e);
                }
                
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                TextView newMsgText = (TextView) findViewSafe(R.id.tv_msg_new_num);
                if(newMsgCount > 0){
                    newMsgText.setVisibility(View.VISIBLE);
                    if (newMsgCount > 99) {
                        newMsgText.setText("99+");
                    } else {
                        newMsgText.setText("" + newMsgCount);
                    }
                }else{
                    newMsgText.setVisibility(View.GONE); 
                }
                
            }
        });
    }
    @Override
    protected boolean showBackButton() {
        return false;
    }

    @Override
    public String getTitle() {
        return getLocalizedString(R.string.main_fragment_mine);
    }

    @Override
    public int getMenuRes() {
        return R.menu.menu_action_mine_msg;
    }
    
    /**
     * Looks up ids under rootView and returns null while rootView is unset. Ids from the ViewStub
     * layout resolve only after onTabAppear inflates the stub, which adds that content to
     * rootView's hierarchy.
     */
    private View findViewSafe(int res) {
        return rootView == null ? null : rootView.findViewById(res);
    }

    /**
     * Hides the message action on every call, whatever visible is; the tab reaches messages
     * through its ll_mine_msg row.
     */
    @Override
    public void prepareTabMenu(Menu menu, boolean visible) {
        menu.findItem(R.id.action_mine_msg).setVisible(false);
    }

    /**
     * True when any flag in updateFlags is true. The map is empty before the first
     * refreshUpdateFlags, so the result is false until then.
     */
    @Override
    public boolean hasWarning() {
        for (Boolean b : updateFlags.values()) {
            if(b)return true;
        }
        return false;
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
    
    /**
     * Clears the visible hint that onResume sets.
     */
    @Override
    public void onPause() {
        super.onPause();
        setUserVisibleHint(false);
    }
    
    /**
     * Serves one fixed group whose children are the SIM-capable devices passed by
     * showMultiSimcard. The group list gets its only entry in the constructor, and setData
     * replaces only the children, so the group position is always 0 and getChildrenCount(0) is the
     * device count.
     */
    private class SimcardListAdapter extends BaseExpandableListAdapter {
        private ArrayList<String> groups = new ArrayList<String>();
        private ArrayList<ArrayList<Device>> children;
        
        /**
         * Swaps the outer device list and asks the list to redraw; the group count stays at one.
         */
        public void setData(ArrayList<ArrayList<Device>> simcardDevs) {
            children = simcardDevs;
            notifyDataSetChanged();
        }
        
        public SimcardListAdapter(ArrayList<ArrayList<Device>> simcardDevs){
            groups.add("group");
            children = simcardDevs;
        }
        
        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return children.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return children.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses a recycled header's holder from its tag and records it in groupHolders for the
         * expand and collapse listeners. The group alarm icon shows when any device has a plan
         * alarm; unlike the child rows, a daily-only alarm does not light it.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            GroupViewHolder groupViewHolder;
            if(convertView == null){
                groupViewHolder = new GroupViewHolder();
                convertView = View.inflate(getContext(), R.layout.sim_flow_group_item_for_setting,null);
                groupViewHolder.simcardIcon = (ImageView) convertView.findViewById(R.id.iv_simcard_icon);
                groupViewHolder.alarmIcon = (ImageView) convertView.findViewById(R.id.traffic_alarm_icon);
                groupViewHolder.moreIcon = (ImageView) convertView.findViewById(R.id.sim_flow_more);
                convertView.setTag(groupViewHolder);
            }else{
                groupViewHolder = (GroupViewHolder) convertView.getTag();
            }
            applySimcardIcon(groupViewHolder.simcardIcon);
            groupHolders.put(groupPosition,groupViewHolder);
            boolean isHasAlarm = false;
            for (Device dev : children.get(groupPosition)) {
                if(dev.simCardParamInfo.isFlowAlarm()){
                    isHasAlarm = true;
                    break;
                }
            }
            if(isHasAlarm){
                groupViewHolder.alarmIcon.setVisibility(View.VISIBLE);
            }else{
                groupViewHolder.alarmIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * On every bind, the name, traffic tip, alarm icon and trafficLayout tag are set again for
         * the current device, so a recycled row does not keep another device's values for these.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = View.inflate(getContext(),R.layout.sim_flow_item_for_setting,null);
                holder.trafficLayout = (LinearLayout) convertView.findViewById(R.id.traffic_layout);
                holder.cameraName = (TextView) convertView.findViewById(R.id.camera_name);
                holder.simcardIcon = (ImageView) convertView.findViewById(R.id.iv_simcard_icon);
                holder.alarmIcon = (ImageView) convertView.findViewById(R.id.traffic_alarm_icon);
                holder.trafficInfoTip = (TextView) convertView.findViewById(R.id.traffic_info_tip);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();

            }
            Device dev = children.get(groupPosition).get(childPosition);
            applySimcardIcon(holder.simcardIcon);
            // Third-party devices are named from deviceLocale and all others from ssid, both
            // through DeviceUtils.getDisplayName.
            if(WifiUtils.isThirdDevice(dev)){
                holder.cameraName.setText(DeviceUtils.getDisplayName(dev.deviceLocale,dev));
            }else{
                holder.cameraName.setText(DeviceUtils.getDisplayName(dev.ssid,dev));
            }
            showTrafficTip(dev,holder.trafficInfoTip);
            if(dev.simCardParamInfo.isCustomSimCard()){
                if(dev.simCardParamInfo.isFlowAlarm()||dev.simCardParamInfo.isDayFlowAlarm()){
                    holder.alarmIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.alarmIcon.setVisibility(View.GONE);
                }
            }else {
                holder.alarmIcon.setVisibility(View.GONE);
            }
            
            // The row's own click listener handles taps; isChildSelectable returns false for every
            // child.
            holder.trafficLayout.setTag(dev);
            holder.trafficLayout.setOnClickListener(itemClickListener);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            
            return false;
        }
        
        class ChildViewHolder{
            LinearLayout trafficLayout;
            TextView cameraName;
            ImageView simcardIcon;
            ImageView alarmIcon;
            TextView trafficInfoTip;
        }
    }
    
    /**
     * Handles taps on a multi-SIM child row using the device that getChildView tagged. The screen
     * choice and the signed-out fallback match the single SIM row in onClick, but no CLEAR_TOP
     * flag is set here.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.traffic_layout: {
                User user = SdkCore.getInstance().userMgr.getCurrentUser();
                if(user != null && user.isLogon){
                    Device dev = (Device) v.getTag();
                    boolean isBeltetixSimcard = dev != null&&dev.simCardParamInfo.isBeltetixCustomSimCard();
                    Intent toSpeedMobileSimcardIntent = new Intent(getActivity(), isBeltetixSimcard ? SimManageActivity.class : SimManage4UcpaasActivity.class);
                    toSpeedMobileSimcardIntent.putExtra("extra_uuid", dev.devUuid);
                    toSpeedMobileSimcardIntent.putExtra("extra_bssid", dev.bssid);
                    startActivity(toSpeedMobileSimcardIntent);
                }else{
                    ToastUtil.showShortRes(R.string.user_need_logon);       
                    Intent intent = new Intent(activity, LogonActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
                break;
            }

            default:
                break;
            }
            
        }
    };

    /** Brings the tab up to date when another screen sends the user here. */
    public void onNavigatedTo() {
        // Takes the same path as a visible tab switch, including the first-time inflation.
        onTabAppear(true);
    }

    /**
     * Does nothing when visible is false. On the first visible call, it inflates the ViewStub,
     * binds the views and only then sets viewInflated, which lets onMessage and onResume proceed.
     * Every visible call then rebuilds the header, counts and SIM rows.
     */
    @Override
    public void onTabAppear(boolean visible) {
        if (visible) {
            Logger.info("MineFragment",
                    "tabFragmentAppear isShow = " + visible + ", isVisible() = " + this.isVisible()+ ", isInitOk = " + this.isInitOk());

            if (!viewInflated) {
                // The stub can be found by id only before inflation, because inflate replaces it
                // in the hierarchy; the viewInflated check keeps this to one call.
                ViewStub vs = (ViewStub) rootView.findViewById(R.id.viewstub_mine_layout);
                vs.inflate();
                initViews();
                viewInflated = true;
            }
            
            refreshAll();
            
            refreshSimcardManageView();
            
            // 已展开的分组重新展开以刷新高度
            if (null != simcardList && simcardAdapter != null && simcardList.isGroupExpanded(0)) {
                // Collapsing and re-expanding group 0 runs both listeners again, so the list
                // height is recomputed for the device count just loaded; going from 2 to 3
                // devices, for example, adds one row and one divider.
                simcardList.collapseGroup(0);
                simcardList.expandGroup(0);
            }
        }
    }
    
}
