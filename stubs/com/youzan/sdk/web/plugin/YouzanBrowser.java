package com.youzan.sdk.web.plugin;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.youzan.sdk.web.event.ShareDataEvent;
import com.youzan.sdk.web.event.UserInfoEvent;

/**
 * Stand-in for the Youzan shop SDK's browser (no registry serves the SDK): a plain WebView that
 * loads the shop page and keeps the event handlers it is given. No Youzan page script talks to
 * it, so the events are not raised.
 */
public class YouzanBrowser extends WebView {
    public interface OnChooseFile {
        void onWebViewChooseFile(Intent intent, int requestCode);
    }

    private UserInfoEvent userInfoEvent;
    private ShareDataEvent shareDataEvent;
    private OnChooseFile chooseFile;

    public YouzanBrowser(Context context) {
        super(context);
    }

    public void subscribe(UserInfoEvent event) {
        userInfoEvent = event;
    }

    public void subscribe(ShareDataEvent event) {
        shareDataEvent = event;
    }

    public void setOnChooseFileCallback(OnChooseFile callback) {
        chooseFile = callback;
    }

    /** The file chosen for the page; no page asked for one, so nothing is taken. */
    public boolean isReceiveFileForWebView(int requestCode, Intent data) {
        return false;
    }

    /** Goes one page back; false when there is no page to go back to. */
    public boolean pageGoBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }
}
