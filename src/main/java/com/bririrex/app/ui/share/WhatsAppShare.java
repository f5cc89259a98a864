/*
 * Shares plain text to WhatsApp. shareTitledText puts up to two title lines in front of the body
 * and passes the result to shareToWhatsApp. That method targets the first matching activity whose
 * package starts with com.whatsapp and reports failures through the callback, which may be null.
 */
package com.bririrex.app.ui.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.handlerview.ThirdPartyShareHandler;

import java.util.List;

public class WhatsAppShare {

    /**
     * A title line is added only when it is non-empty, and title2 is skipped when it equals
     * title1. For example, title1 "News", title2 "News" and text "body" give "News\nbody", while a
     * 150-character title2 adds only its first 100 characters.
     */
    public static void shareTitledText(String title1, String title2, String text, String imageUrl,
                                       ThirdPartyShareHandler.ShareCallback cb) {
        String title = "";
        if (!StringUtils.isEmpty(title1) && !StringUtils.isEmpty(title2)) {
            String content_subtitle = "";
            title += title1 + "\n";
            if (!title1.equals(title2)) {
                content_subtitle = title2.length() > 100?title2.substring(0,100):title2;
                title += content_subtitle + "\n";
            }
        } else if (!StringUtils.isEmpty(title1)) {
            title += title1 + "\n";
        } else if (!StringUtils.isEmpty(title2)) {
            String content_subtitle = "";
            content_subtitle = title2.length() > 100?title2.substring(0,100):title2;
            title += content_subtitle + "\n";
        }
        shareToWhatsApp(title + text, cb);
    }

    /**
     * The imgPath argument is placed in EXTRA_TEXT, so callers pass the message text here.
     */
    public static void shareToWhatsApp(String imgPath, ThirdPartyShareHandler.ShareCallback cb) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage("com.whatsapp");

            intent.putExtra(Intent.EXTRA_TEXT, imgPath);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager packageManager = VApplication.getInstance().getPackageManager();
            // Only activities that answer ACTION_SEND for text/plain within the set package are
            // listed. The first one whose package starts with com.whatsapp becomes the explicit
            // target class.
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean install = false;
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo.packageName.startsWith("com.whatsapp")) {
                    intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    install = true;
                    break;
                }
            }
            if (install) {
                VApplication.getAppContext().startActivity(intent);
            } else if (cb != null) {
                // 2: no WhatsApp activity found
                cb.onError(2, null);
            }
        } catch (ActivityNotFoundException e) {
            // Code 0 means the launch itself threw, which is distinct from code 2, used when no
            // activity matched.
            if (cb != null) {
                cb.onError(0, e);
            }
        }
    }
}
