/*
 * Static helpers for a VLC-based player: reading the screen's pixel size, converting dp to pixels,
 * checking whether a local video can yield a thumbnail, and writing a bitmap to a JPEG file. The
 * methods share no state beyond the log tag, so they can be called in any order.
 */
package com.bririrex.app.sdk.player.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.videolan.libvlc.Util;

/** 
 * vlc 播放器工具类 
 */
public class PlayerUtil {
    private static String TAG = "VPlayerUtil";

    @SuppressLint("NewApi")
    public static DisplayMetrics getScreenMetrics(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        // On 4.2 and later the real display size includes system bars, but only widthPixels and
        // heightPixels are filled here; density and the other fields keep their defaults.
        if (Util.isJelly_Bean_Mr1OrLater())// on 4.2+, get the exactly size of the
                                           // entire screen
        {
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point mRealSizeOfDisplay = new Point();
            display.getRealSize(mRealSizeOfDisplay);
            outMetrics.widthPixels = mRealSizeOfDisplay.x;
            outMetrics.heightPixels = mRealSizeOfDisplay.y;
        } else
            outMetrics = context.getResources().getDisplayMetrics();
        return outMetrics;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive sizes, e.g. 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 判断本地视频文件能否正常生成缩略图(依此来判断视频文件是否损坏)
     */
    @SuppressLint("NewApi")
    public static boolean canCreateVideoThumbnail(String localPath) {
        boolean retValue = false;
        try {
            String tempPath = localPath.replace("file://", "");
            Bitmap videoImg = ThumbnailUtils.createVideoThumbnail(tempPath,
                    MediaStore.Video.Thumbnails.MICRO_KIND);
            if (videoImg != null) {
                // The thumbnail serves only as a probe, so it is freed at once.
                videoImg.recycle();
                retValue = true;
            }
        } catch (Exception e) {
            retValue = false;
        }

        return retValue;
    }

    /**
     * @Title: saveBitmapAsJpeg
     * @Description: 保存bitmap为JPEG文件
     */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, String path) {
        boolean retValue = false;
        BufferedOutputStream bos = null;

        // A null or recycled bitmap returns false without creating the file.
        if (bitmap == null || bitmap.isRecycled()) {
            return retValue;
        }
        try {
            File file = new File(path);
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            retValue = true;
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            if (bitmap != null) {
                // The bitmap is recycled whether or not the write succeeded, so callers cannot use
                // it after this call.
                bitmap.recycle();
            }
            IoUtils.closeQuietly(bos);
        }

        return retValue;
    }
}
