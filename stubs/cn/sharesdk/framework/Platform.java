package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for ShareSDK's Platform (one share target; no registry serves ShareSDK). No share
 * client is reachable here, so a share is answered, on the main thread, as the user cancelling it.
 */
public abstract class Platform {
    public static final int ACTION_SHARE = 9;

    /** What is shared: title, text, link, image and place. */
    public static class ShareParams {
        public String title, text, url, titleUrl, imageUrl, imagePath;
        public int shareType;
        public float latitude, longitude;

        public void setTitle(String v) { title = v; }
        public void setText(String v) { text = v; }
        public void setUrl(String v) { url = v; }
        public void setTitleUrl(String v) { titleUrl = v; }
        public void setImageUrl(String v) { imageUrl = v; }
        public void setImagePath(String v) { imagePath = v; }
        public void setShareType(int v) { shareType = v; }
        public void setLatitude(float v) { latitude = v; }
        public void setLongitude(float v) { longitude = v; }
    }

    private PlatformActionListener listener;

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    public void share(ShareParams params) {
        final PlatformActionListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onCancel(Platform.this, ACTION_SHARE);
                }
            }
        });
    }
}
