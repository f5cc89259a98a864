package com.bririrex.app.sdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.bririrex.app.sdk.network.StoreManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片解码、缩放、裁剪、保存
 */
public class ImageUtils {

    /** 本地路径或file://、content:// uri */
    private static String toPath(String pathOrUri) {
        if (pathOrUri != null && pathOrUri.startsWith("file://")) return Uri.parse(pathOrUri).getPath();
        return pathOrUri;
    }

    private static int sampleSize(int w, int h, int reqW, int reqH) {
        int s = 1;
        if (reqW <= 0 || reqH <= 0) return s;
        while (w / (s * 2) >= reqW && h / (s * 2) >= reqH) s *= 2;
        return s;
    }

    /** 按2的幂采样解码，使结果不小于reqW x reqH */
    public static Bitmap decodeSampled(String path, int reqW, int reqH) {
        path = toPath(path);
        if (path == null || !new File(path).isFile()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            o.inSampleSize = sampleSize(o.outWidth, o.outHeight, reqW, reqH);
            o.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, o);
        } catch (OutOfMemoryError e) {
            Logger.warn("ImageUtils", "decode OOM " + path);
            return null;
        }
    }

    /** 解码并缩放到恰好 w x h */
    public static Bitmap decodeScaled(String path, int w, int h) {
        Bitmap b = decodeSampled(path, w, h);
        if (b == null || w <= 0 || h <= 0 || (b.getWidth() == w && b.getHeight() == h)) return b;
        Bitmap s = Bitmap.createScaledBitmap(b, w, h, true);
        if (s != b) b.recycle();
        return s;
    }

    /** 解码并等比缩放到w x h之内；fill为true时等比缩放到铺满w x h */
    public static Bitmap decodeScaledFit(String path, int w, int h, boolean fill) {
        Bitmap b = decodeSampled(path, w, h);
        if (b == null || w <= 0 || h <= 0) return b;
        float sx = (float) w / b.getWidth(), sy = (float) h / b.getHeight();
        float scale = fill ? Math.max(sx, sy) : Math.min(sx, sy);
        if (scale >= 1f) return b;
        Bitmap s = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)), Math.max(1, Math.round(b.getHeight() * scale)), true);
        if (s != b) b.recycle();
        return s;
    }

    public static Bitmap loadBitmap(String path) {
        path = toPath(path);
        if (path == null || !new File(path).isFile()) return null;
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap loadResourceBitmap(Context context, int resId, int sampleSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = Math.max(1, sampleSize);
        return BitmapFactory.decodeResource(context.getResources(), resId, o);
    }

    public static int readExifRotation(String path) {
        try {
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        if (bitmap == null || degree % 360 == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(degree);
        Bitmap r = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (r != bitmap) bitmap.recycle();
        return r;
    }

    public static Bitmap toRoundedCorners(Bitmap bitmap, float radius) {
        if (bitmap == null) return null;
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        c.drawRoundRect(new RectF(r), radius, radius, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bitmap, r, r, p);
        return out;
    }

    public static Bitmap drawableToBitmap(Drawable d) {
        if (d == null) return null;
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) return ((BitmapDrawable) d).getBitmap();
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        return b;
    }

    /** Draws v into a new bitmap; a view not laid out since it changed is first laid out in place, at its width and as tall as its content. */
    public static Bitmap captureView(View v) {
        if (v == null) return null;
        if (v.isLayoutRequested() || v.getWidth() <= 0 || v.getHeight() <= 0) {
            int w = v.getWidth();
            v.measure(w > 0 ? View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(v.getLeft(), v.getTop(), v.getLeft() + v.getMeasuredWidth(), v.getTop() + v.getMeasuredHeight());
        }
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return null;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static boolean save(Bitmap b, File f, Bitmap.CompressFormat fmt, int quality) {
        if (b == null) return false;
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(f);
            return b.compress(fmt, quality, os);
        } catch (Exception e) {
            Logger.warn("ImageUtils", "save " + f + " failed", e);
            return false;
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

    public static boolean saveJpeg(Bitmap b, String path) {
        return path != null && save(b, new File(path), Bitmap.CompressFormat.JPEG, 90);
    }

    /** 保存png；the callers show b after saving it, so it is not recycled here, whatever the flag */
    public static boolean savePng(String dir, String name, Bitmap b, boolean recycle) {
        return save(b, new File(dir, name), Bitmap.CompressFormat.PNG, 100);
    }

    /** 缩放到长边不超过maxSide，并降低质量直到不大于maxBytes；写入dst */
    public static boolean compressImageTo(String src, String dst, int maxSide, long maxBytes) {
        Bitmap b = decodeScaledFit(src, maxSide, maxSide, false);
        if (b == null) return false;
        b = rotateBitmap(readExifRotation(src), b);
        File out = new File(dst);
        int q = 90;
        boolean ok;
        do {
            ok = save(b, out, Bitmap.CompressFormat.JPEG, q);
            q -= 10;
        } while (ok && maxBytes > 0 && out.length() > maxBytes && q > 10);
        b.recycle();
        return ok;
    }

    /** 压缩到StoreManager.compressDir，返回新路径；失败返回null */
    public static String compressImage(String src, int maxSide, long maxBytes) {
        if (src == null) return null;
        String dst = StoreManager.compressDir + FileUtils.getBaseName(src) + "_c.jpg";
        return compressImageTo(src, dst, maxSide, maxBytes) ? dst : null;
    }

    /** 按宽高比w:h从底部裁掉多余部分（保留顶部）并缩放到w x h */
    public static boolean cropBottomAndScale(String src, String dst, int w, int h) {
        Bitmap b = loadBitmap(src);
        if (b == null) return false;
        int ch = Math.min(b.getHeight(), b.getWidth() * h / w);
        Bitmap c = Bitmap.createBitmap(b, 0, 0, b.getWidth(), ch);
        Bitmap s = Bitmap.createScaledBitmap(c, w, h, true);
        boolean ok = saveJpeg(s, dst);
        b.recycle();
        return ok;
    }

    /** 居中裁剪到宽/高 = ratio */
    public static boolean cropByRatio(String src, String dst, float ratio) {
        Bitmap b = loadBitmap(src);
        if (b == null || ratio <= 0) return false;
        int w = b.getWidth(), h = b.getHeight();
        int cw = w, ch = h;
        if ((float) w / h > ratio) cw = Math.round(h * ratio);
        else ch = Math.round(w / ratio);
        Bitmap c = Bitmap.createBitmap(b, (w - cw) / 2, (h - ch) / 2, cw, ch);
        boolean ok = saveJpeg(c, dst);
        b.recycle();
        return ok;
    }

    /** content/file uri转本地路径 */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) return uri.getPath();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception e) {
            Logger.warn("ImageUtils", e);
        } finally {
            IoUtils.closeQuietly(c);
        }
        return null;
    }
}
