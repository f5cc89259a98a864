/*
 * Hosts a configurable in-app web page: onCreate reads the URL, title and behaviour flags from the
 * launching Intent, builds a custom action bar and a code-created WebView, and onResume waits on a
 * DeviceConnector callback before loading the page. Page start and finish events come back through
 * WebPageClient, update curUrl and are forwarded to the static pageListener, which onDestroy
 * releases and clears. The refresh button reloads curUrl, and back steps through page history when
 * allowed. finish() decides where the user goes next: the main screen, push content, the intro
 * screen or home, depending on how the page was opened.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.fennera.gazer.getui.VPushIntentService;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.update.UpdateManager;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.activity.car.MainActivity4Car;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.service.ProcessLiveBroadcaster;
import com.bririrex.app.ui.widget.WebProgressClient;
import com.bririrex.app.ui.widget.WebPageClient;

/**
 * 网页浏览Activity基类
 * <p/>
 * 静态的pageListener用于监听页面的开始与结束，在onDestroy中回调释放并置为null
 */
public class WebActivity extends AbsActionbarActivity implements View.OnClickListener, WebPageClient.PageCallback {

    /**
     * Built in code with the application context rather than inflated, so onDestroy must remove it
     * from parentLayout and destroy it by hand.
     */
    private WebView webView;
    private RelativeLayout rootLayout;
    private FrameLayout parentLayout;
    /**
     * Starts as the "web_url" extra and is then overwritten on every page start and finish, so
     * refresh reloads the page currently shown, not the first one.
     */
    protected String curUrl = "";
    private ProgressBar progressBar;
    protected boolean hasRefreshBtn = true;
    protected boolean canGoBack = true;
    /**
     * Set on the first onResume; with no refresh button it stops later resumes from reloading the
     * page.
     */
    private boolean pageLoaded = false;
    private boolean isLocal = false;
    /**
     * Static and shared by every instance; whoever sets it receives the dlg_layout panel on each
     * page event, and it is dropped in onDestroy.
     */
    public static WebPageListener pageListener;
    private View exitButton;
    private RelativeLayout dlgLayout;
    private boolean jumpIntoMain;
    private WebProgressClient chromeClient;
    private boolean fromPush = false;
    private VPushMsg pushMsg;
    private boolean fromSplashAd = false;//是否为从开屏广告页面进入

    public interface WebPageListener {
        void onPageStarted(WebActivity activity, WebView view, RelativeLayout panel, String url);

        void onPageFinished(WebActivity activity, WebView view, RelativeLayout panel, String url);

        void onPageRelease();
    }

    /**
     * Layout hook: -1 selects web_activity_layout, and any other value is used as the layout
     * resource id, so that layout must still contain parentLayout, rlyt_root, wait_progress and
     * dlg_layout.
     */
    public int onDeviceConfirmed() {
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(onDeviceConfirmed()==-1?R.layout.web_activity_layout:onDeviceConfirmed());
        curUrl = getIntent().getStringExtra("web_url");
        isLocal = getIntent().getBooleanExtra("islocal", false);
        Logger.info("WebActivity", "curUrl="+curUrl);
        if (curUrl != null && !curUrl.startsWith("http")&&!isLocal){
        	curUrl=curUrl.trim();
            curUrl = "http://" + curUrl;
        }
        String title = getIntent().getStringExtra("title");
        hasRefreshBtn = getIntent().getBooleanExtra("hasRefeshBtn", hasRefreshBtn);
        canGoBack = getIntent().getBooleanExtra("isCanGoBack", canGoBack);
        jumpIntoMain = getIntent().getBooleanExtra("extra_jumpInto_main", false);
        fromSplashAd = getIntent().getBooleanExtra("is_from_splashactivity_ad", false);
        fromPush = getIntent().getIntExtra("extra_start_from_flag", 0) == 1; // 从推送启动
        // Must run after fromPush is read, because it rebuilds pushMsg and may turn fromPush back
        // off.
        saveRunningTime();
        View customView = View.inflate(this, R.layout.web_browser_custom_layout, null);
        exitButton = customView.findViewById(R.id.exit_btn);
        exitButton.setOnClickListener(this);
        customView.findViewById(R.id.refresh_btn).setOnClickListener(this);
        customView.findViewById(R.id.refresh_btn).setVisibility(hasRefreshBtn ? View.VISIBLE : View.INVISIBLE);
        ((TextView) customView.findViewById(R.id.title_text)).setText(title == null ? "" : title);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // When the support action bar is backed by a Toolbar, its padding and content insets are
        // zeroed so the custom view spans the full width.
        ViewParent p = customView.getParent();
        if (p instanceof Toolbar) {
            Toolbar parent = (Toolbar) p;
            parent.setPadding(0, 0, 0, 0);
            parent.setContentInsetsAbsolute(0, 0);
        }

        webView = new WebView(getApplicationContext());
        parentLayout = (FrameLayout) findViewById(R.id.parentLayout);
        parentLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout = (RelativeLayout) findViewById(R.id.rlyt_root);
        progressBar = (ProgressBar) findViewById(R.id.wait_progress);
        webView.setWebViewClient(new WebPageClient(this));
        chromeClient = new WebProgressClient(this);
        webView.setWebChromeClient(chromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//是否支持js
        webSettings.setAllowFileAccess(true);//是否允许访问本地磁盘
        webSettings.setLoadsImagesAutomatically(true);//自动加载图片
        webSettings.setDomStorageEnabled(true);
        // No caching, together with the history, form-data and cache clears, means each opening
        // starts from a fresh network load.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        dlgLayout = (RelativeLayout) findViewById(R.id.dlg_layout);
    }

    public void setExitButtonVisible(boolean visible) {
        if (visible) {
            exitButton.setVisibility(View.VISIBLE);
            exitButton.setClickable(true);
        } else {
            exitButton.setVisibility(View.INVISIBLE);
            exitButton.setClickable(false);
        }
    }

    /**
     * Despite its name, this only rebuilds push data: it takes the numeric id query parameter from
     * the Intent data and points pushMsg at a resource detail link built from it.
     */
    private void saveRunningTime() {
        if (fromPush) { // 推送->本地详情页
            pushMsg = getIntent().getParcelableExtra("extra_push_msg");
            Uri packageUri = getIntent().getData(); // 获取应用传递过来的参数获取id
            if (null != packageUri) {
                String id = packageUri.getQueryParameter("id");
                // 验证id是否有效
                long resourceId = (StringUtils.isEmpty(id) || !StringUtils.isNumeric(id) ? 0 : Long.parseLong(id));
                String newWebLink = "http://web.example/d/res/" + resourceId;
                // A zero id clears fromPush, so startVerifyPhoneActivity falls back to the intro
                // or home path even though pushMsg was replaced.
                fromPush = resourceId > 0;
                pushMsg = new VPushMsg();
                pushMsg.msgLink = newWebLink;
                Logger.info("WebActivity", "detail webLink : " + newWebLink);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no refresh button, the page is loaded only once; otherwise every resume registers a
        // new listener and reloads curUrl.
        if (!hasRefreshBtn && pageLoaded) {
            return;
        }
        pageLoaded = true;
        DeviceConnector.registerConnectListener(new CapabilityBase() {
            @Override
            public boolean checkSupport(boolean connectFlag, boolean testFlag) {
                if(!connectFlag){
                    finish();
                    ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                }else{
                    loadUrl(curUrl);
                }
                return connectFlag;
            }

            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public void applyFlags(boolean connectFlag, boolean testFlag) {
                if(!connectFlag){
                    finish();
                    ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                }else{
                    loadUrl(curUrl);
                }
            }

            @Override
            public void applyLevel(int level) {
            }
        });
    }

    @Override
    protected boolean isDeviceConnectionRequired(){
        return false;
    }

    /**
     * Called by the refresh button; it simply reloads whatever curUrl holds now.
     */
    protected void checkAppInitialized() {
        Logger.debug("WebActivity", "doRefresh() curUrl:" + curUrl);
        loadUrl(curUrl);
    }

    /**
     * Ignores calls before the WebView exists or with no URL; if loadUrl throws, the activity
     * finishes, which still runs the navigation in finish().
     */
    private void loadUrl(String url) {
        if (webView == null || url == null) {
            return;
        }
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            Logger.warn("WebActivity", "loading url:" + url);
            finish();
            Logger.debug("WebActivity", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Only walks back through page history when the isCanGoBack extra allowed it; otherwise
        // back leaves the activity.
        if (canGoBack && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared listener before the WebView is torn down, so it cannot be called
        // with a destroyed view.
        if (pageListener != null) {
            pageListener.onPageRelease();
            pageListener = null;
        }
        webView.clearCache(true);
        webView.clearHistory();
        // Detaching the WebView from its parent before destroy() is required because it was added
        // in code.
        parentLayout.removeAllViews();
        try {
            webView.destroy();
        } catch (Exception e) {
            Logger.debug("WebActivity", e);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.debug("WebActivity", "onPageFinished curUrl:" + curUrl);
        curUrl = url == null ? "" : url;
        progressBar.setVisibility(View.GONE);
        if (pageListener != null) {
            pageListener.onPageFinished(this, view, dlgLayout, curUrl);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The log prints the previous curUrl, because curUrl is only updated on the next line.
        Logger.debug("WebActivity", "onPageStarted curUrl:" + curUrl);
        curUrl = url == null ? "" : url;
        if (pageListener != null) {
            pageListener.onPageStarted(this, view, dlgLayout, curUrl);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_btn:
                finish();
                break;
            case R.id.refresh_btn:
                this.checkAppInitialized();
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // Opened with extra_jumpInto_main, closing returns to MainActivity with CLEAR_TOP; opened
        // from the splash ad, it continues the startup flow instead. Every other case just closes.
        if (jumpIntoMain) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if(fromSplashAd){//从开屏广告页进入
            startVerifyPhoneActivity();
        }
        super.finish();
    }

    /**
     * Carries on the startup flow that the splash ad interrupted: it opens the push message, or
     * shows the intro once after a version upgrade, or opens home, and then optionally starts the
     * background service.
     */
    private void startVerifyPhoneActivity() {
        String lastVersionTag = (String) PreferenceHelper.getValue("app_last_version_tagstring", "v1.0.0.1");
        if (fromPush) { // 从push启动
            VPushIntentService.openPushMsg(this, pushMsg, true, true);
        } else {
            // The intro appears only when the stored version tag is lower than the running one and
            // the locale offers the new guide.
            if (UpdateManager.isLowerVersion(lastVersionTag, SdkCore.getInstance().versionTag) && LocaleFeatures.isNewGuideAvailable(null)) {
                // 启动引导页
                PreferenceHelper.putValue("app_last_version_tagstring", SdkCore.getInstance().versionTag);

                Intent goto_intro = new Intent(this, IntroActivity.class);
                goto_intro.putExtra("form_splash", 1);
                goto_intro.putExtra("is_need_query_ad", true);
                startActivity(goto_intro);
            } else { // 其它
                Intent goto_home = new Intent(this,
                        GlobalConfig.isBeltetixCar() ? MainActivity4Car.class : MainActivity.class);
                goto_home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goto_home.putExtra("is_need_query_ad", true);
                startActivity(goto_home);
            }
        }
        // Runs on every branch, push included, whenever background processing is enabled in
        // SyncConfig.
        if (SyncConfig.bgProcessEnabled) {
            ProcessLiveBroadcaster.startLiveBroadcast();
            //启动后台进程服务
            Intent runningServiceIntent = new Intent(this, BgProcessService.class);
            startService(runningServiceIntent);
        }
    }
}
