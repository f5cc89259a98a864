package com.bririrex.app.ui.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.Logger;

import org.videolan.libvlc.LibVlcUtil;
import org.videolan.libvlc.Util;

import java.lang.reflect.Method;

public class DisplayUtils {

	/**
	 * Prevent the screen from going dark
	 *
	 * @param activity
	 * @param status   not used; the screen is always kept on
	 */
	public static void setKeepScreenOn(Activity activity, boolean status){
		// The status argument is ignored and the flag is only ever set, never cleared. Because the
		// mask equals the flag, no other window flag changes.
		Window window = activity.getWindow();
		int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		int mask = flag;
		window.setFlags(flag, mask);
	}

	/**
	 * Apply the fullscreen / immersive mode when available
	 * @param activity The reference activity
	 * @param layout The reference view
     * @param enableVisibilityListener Use the sticky immersive flags instead of the plain layout flags
     * @param goFullScreen Toggle to fullscreen status
     */
	@SuppressLint("NewApi")
	public static void applyImmersiveMode(Activity activity, View layout, boolean enableVisibilityListener, boolean goFullScreen) {
        // isLegacyHoneycombSdk excludes API 11 to 16, so this only acts on API 17 and later with a
        // navigation bar. goFullScreen false does nothing and restores no previous state.
        if (Util.isHoneycombOrLater() && Util.hasNavBar() && !isLegacyHoneycombSdk()) {
            if (Util.isJellyBeanOrLater()) {
                if (goFullScreen) {
                    if (enableVisibilityListener)
                        setImmersiveSticky(layout);
                    else
                        setLayoutFullscreen(layout);
                }
            }
        }
	}

    @SuppressLint("NewApi")
    private static void setImmersiveSticky(View layout){
        // Hides both bars. The layout flags keep content laid out behind where the bars were, so
        // it does not jump when they reappear.
        layout.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @SuppressLint("NewApi")
    private static void setLayoutFullscreen(View layout){
        // Only lets content extend under the bars. The bars themselves stay visible.
        layout.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

	/** True for API levels from Honeycomb up to Jelly Bean (11 to 16) */
	public static boolean isLegacyHoneycombSdk() {
		return (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
				&& Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN);
	}

	/** Get real display metrics.
	 * Works on all API levels but doesn't integrate the width of nav bars pre API17.
	 */
	@SuppressLint("NewApi")
	public static DisplayMetrics getRealDisplayMetrics(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// On API 17 and later only widthPixels and heightPixels are filled in. Density and the
		// other fields keep DisplayMetrics defaults, so callers must not read them from this
		// result.
		if (Util.isJelly_Bean_Mr1OrLater()) {
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			final Point sz = new Point();
			display.getRealSize(sz);
			displayMetrics.widthPixels = sz.x;
			displayMetrics.heightPixels = sz.y;
		} else {
			displayMetrics = context.getResources().getDisplayMetrics();
		}
		return displayMetrics;
	}

    /**
     * Determine if the device has soft keys
     * @return true if the device has soft / navigation bar keys
     */
    @SuppressLint("NewApi")
    public static boolean hasSoftKeys(){
        boolean hasSoftwareKeys = false;

        Resources resources = VApplication.getInstance().getResources();

        // getIdentifier returns 0 when the framework lacks this resource, leaving the default
        // false.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0)
            hasSoftwareKeys = resources.getBoolean(id);

        // When qemu.hw.mainkeys is "1" or "0" it overrides the resource value. Any other value
        // keeps the resource result.
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class);
            String s = (String) m.invoke(c, "qemu.hw.mainkeys");
            if ("1".equals(s)) {
                hasSoftwareKeys= false;
            } else if ("0".equals(s)) {
                hasSoftwareKeys= true;
            }
        } catch (Exception e) {
            Logger.logException("displayutils.hasSoftKey", e);
            // This fallback replaces the resource value rather than combining with it. Before ICS
            // the resource value stands.
            if (LibVlcUtil.isICSOrLater())
                hasSoftwareKeys = !ViewConfiguration.get(VApplication.getInstance()).hasPermanentMenuKey();
        }
        return hasSoftwareKeys;
    }

    /**
     * Retrieve the size of the navigation bar on the X or Y axis
     * @param context The reference context
     * @param isWidth True when checking the navigation bar width on the right side of it (landscape mode)
     * @return the size of the navigation bar if there is one
     */
    public static int getNavigationBarSize(Context context, boolean isWidth) {
        // Stays 0 when there are no soft keys or the reflective call fails.
        int result = 0;

        if (hasSoftKeys()) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();

            Method mGetRawH = null;
            try {
                Class<?> disp = Class.forName("android.view.Display");

                mGetRawH = disp.getMethod("getRealMetrics", DisplayMetrics.class);

                mGetRawH.invoke(d, realDisplayMetrics);
                if (isWidth) {
                    // The bar size is real size minus usable size, e.g. real height 1920 and
                    // usable height 1794 give 126.
                    result = realDisplayMetrics.widthPixels - wm.getDefaultDisplay().getWidth();
                } else {
                    result = realDisplayMetrics.heightPixels - wm.getDefaultDisplay().getHeight();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Convert a dp value to raw pixels
     * @param context The reference context
     * @param dp The dp value to be converted
     * @return the converted px value
     */
    public static int dpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 11dp at
        // density 1.5 is 16.5 + 0.5, giving 17. Negative inputs are not rounded symmetrically.
        int px = (int) (dp * (metrics.density) + 0.5f);
        return px;
    }

    public static int pxToDp(Context context, float px) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // For example, 100px at density 3 is 33.3 + 0.5, giving 33.
        int dp = (int) (px / (metrics.density) + 0.5f);
        return dp;
    }

    public static Bitmap addFilmBorder(Context context,
                                       View footer,
                                       Bitmap src,
                                       int displayWidth,
                                       int displayHeight,
                                       boolean enableCaption) {
        float scale = 1.0f;
        // Upscale factor by display width: 213 to 319 gives 4, 320 to 479 gives 3, 480 to 639
        // gives 2, anything else gives 1. A new bitmap is returned and src is only read.
        if (displayWidth >= 213 && displayWidth < 320) {
            scale = 4.0f;
        } else if (displayWidth >= 320 && displayWidth < 480) {
            scale = 3.0f;
        } else if (displayWidth >= 480 && displayWidth < 640) {
            scale = 2.0f;
        }

        //宽高做相同比例缩放
        int scaledWidth = (int) (scale * src.getWidth());
        int scaledHeight = (int) (scale * src.getHeight());
        Bitmap dst = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);

        //画缩放后的原始图片
        canvas.drawBitmap(src, null, new Rect(0, 0, scaledWidth, scaledHeight), null);

        int borderHeight = 0;
        if (enableCaption) {
            //画底纹
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            //计算边框的相对高度
            int borderHeight1 =
                    context.getResources().getDimensionPixelOffset(R.dimen.img_film_border);
            // Maps the border dimension from screen to bitmap scale, e.g. 60px with displayHeight
            // 1920 and scaledHeight 960 gives 30. This uses integer division, and displayHeight 0
            // throws ArithmeticException.
            borderHeight = scaledHeight * borderHeight1 / displayHeight;
            canvas.translate(0F, 0F);
            canvas.drawRect(0F, 0F, scaledWidth, borderHeight, paint);
            canvas.drawRect(0F, (scaledHeight - borderHeight), scaledWidth, scaledHeight, paint);
        }

        if (footer != null) {
            //footer的相对位置
            float scaleX = (float) scaledWidth / footer.getWidth();
            // The footer is scaled to the full bitmap width and sits above the bottom border. The
            // view must already be laid out, since a zero width makes scaleX infinite.
            int footerBottomY = scaledHeight - (int) (footer.getHeight() * scaleX) - borderHeight;
            float left = (scaledWidth - footer.getWidth() * scaleX) / 2.0f;
            // Translation comes before scaling, so the offset and the 5px gap are in bitmap pixels
            // rather than footer pixels.
            canvas.translate(left, footerBottomY - 5);
            //按比例缩放footer
            canvas.scale(scaleX, scaleX);
            footer.draw(canvas);
        }
        return dst;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static float dpToPxFloat(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Sticky immersive full screen over the activity's whole window. */
    public static void applyImmersive(Activity activity, boolean goFullScreen) {
        applyImmersiveMode(activity, activity.getWindow().getDecorView(), true, goFullScreen);
    }

    /** A screen whose shorter side is at least 600dp. */
    public static boolean isTablet() {
        return VApplication.getInstance().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
