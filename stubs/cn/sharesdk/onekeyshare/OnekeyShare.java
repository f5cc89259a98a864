package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import cn.sharesdk.framework.PlatformActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ShareSDK's one-key share panel (no registry serves ShareSDK). It keeps what the
 * share is set up with; show() opens no panel, as if the user closed it without picking a
 * target, so no callback follows.
 */
public class OnekeyShare {
    public String title, text, imagePath, filePath;
    public boolean silent;
    public final List<String> hiddenPlatforms = new ArrayList<String>();
    public final List<View.OnClickListener> customerLogos = new ArrayList<View.OnClickListener>();
    public PlatformActionListener callback;

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        customerLogos.add(listener);
    }

    public void addHiddenPlatform(String name) {
        hiddenPlatforms.add(name);
    }

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String v) { title = v; }

    public void setText(String v) { text = v; }

    public void setImagePath(String v) { imagePath = v; }

    public void setFilePath(String v) { filePath = v; }

    public void setCallback(PlatformActionListener l) { callback = l; }

    public void setSilent(boolean v) { silent = v; }

    public void show(Context context) {
    }
}
