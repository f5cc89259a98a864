/*
 * Mirrors a WebView's loading progress on the host activity's progress bar and confirms
 * page-unload prompts automatically.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.Logger;

/**
 * webview 加载进度监听
 */
public class WebProgressClient extends WebChromeClient {
    private Activity activity;
    private ProgressBar progressBar;
    private String logTag = "VWebChromeViewClient";

    public WebProgressClient(Activity activity) {
        this.activity = activity;
        // The wait_progress view is looked up once here, so the activity's content must already
        // include it.
        progressBar = (ProgressBar) activity.findViewById(R.id.wait_progress);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        System.out.println("");
        // Confirming and returning true lets the navigation proceed without showing any dialog.
        result.confirm();
        return true;
    }
    
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setMax(100);
        Logger.debug(logTag, "onProgressChanged newProgress:" + newProgress);
        // Below 100 the bar is shown and advanced, so 40 shows it at 40 percent. At 100 it is
        // hidden until a later load reports less.
        if (newProgress < 100) {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        super.onProgressChanged(view, newProgress);
    }
}
