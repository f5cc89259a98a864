/*
 * Shows a track-detail snapshot full screen and lets the user save it into the app's album or
 * share it. The intent carries two paths: cachePath, where the image currently is, and localUrl,
 * where a saved copy goes. Display prefers the cache file, saving copies cache to local and
 * registers the copy with the album service, and sharing prefers the local copy. onDeviceConfirmed
 * must run before saveRunningTime, because decoding needs photoView and screenMetrics.
 */
package com.bririrex.app.ui.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;

import java.io.File;
import java.text.MessageFormat;

/**
 * 轨迹详情 - 截图
 */
public class TrackDetailSnapshotActivity extends AbsActionbarActivity  implements View.OnClickListener {
    /**
     * Destination of the saved copy; its name after the last '/' appears in the "already exists"
     * toast.
     */
    private String localUrl;
    /**
     * Source image path; it is also the path shared when no local copy exists yet.
     */
    private String cachePath;
    private Bitmap bitmap;
    private PhotoView photoView;
    private DisplayMetrics screenMetrics;
    private ImageView backButton;
    private TextView saveButton;
    private TextView shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_detail_snapshot_layout);

        localUrl = getIntent().getStringExtra("bitmap_save_local_url");
        cachePath = getIntent().getStringExtra("bitmap_cache_path");

        onDeviceConfirmed();
        saveRunningTime();
    }

    private void onDeviceConfirmed() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        saveButton = (TextView) findViewById(R.id.tv_save);
        shareButton = (TextView) findViewById(R.id.tv_share);
        photoView = (PhotoView) findViewById(R.id.photoview_detail);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        photoView.setMaxInitialScale(1F);
        photoView.setZoomable(true);
        screenMetrics = DisplayUtils.getRealDisplayMetrics(this);
    }

    /**
     * 加载截图,内存不足时以一半尺寸重新加载
     */
    private void saveRunningTime() {
        String path;
        // The cache file wins when it exists; otherwise localUrl is decoded, which covers a cache
        // removed after an earlier save.
        if (startVerifyPhoneActivityCheck()) {
            path = cachePath;
        } else {
            path = localUrl;
        }

        try {
            // Decodes to fit the real screen size, including system bars, for example 1080x2340.
            bitmap = ImageUtils.decodeScaledFit(path, screenMetrics.widthPixels , screenMetrics.heightPixels, false);
        } catch (OutOfMemoryError e) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            System.gc();
            bitmap = ImageUtils.decodeScaled(path, screenMetrics.widthPixels / 2, screenMetrics.heightPixels / 2);
        }
        photoView.setBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                saveToGallery();
                break;
            case R.id.tv_share:
                shareImage();
                break;
            default:
                break;
        }
    }

    /**
     * True when a file already exists at localUrl. Saving uses this to refuse a second copy, and
     * sharing uses it to prefer the saved file.
     */
    private boolean checkAppInitialized() {
        File f = new File(localUrl);
        return f.exists();
    }

    private boolean startVerifyPhoneActivityCheck() {
        File f = new File(cachePath);
        return f.exists();
    }

    /**
     * 保存到图库
     */
    private void saveToGallery() {
        //判断本地是否存在
        if (checkAppInitialized()) {
            // Only the file name is shown; for example, a localUrl ending in "/abc.jpg" shows
            // "abc.jpg".
            ToastUtil.showShort(MessageFormat.format(getString(R.string.comm_param_exist), localUrl.substring(localUrl.lastIndexOf("/") + 1)));
            return;
        }
        // If the copy fails, the method returns with no message and no album record.
        if (!FileUtils.copyFile(cachePath,localUrl)) {
            return;
        }
        File localFile = new File(localUrl);
        // The album record takes its size from the copied file and its album id from the path. It
        // is then inserted, the file is media-scanned, and album listeners are notified with no
        // payload.
        ImageFile file = new ImageFile(localFile);
        file.isHidden = true;
        file.fileSize = localFile.length();
        file.albumsId = AlbumRegistry.getIdByPath(localUrl);
        SdkCore.getInstance().mediaCacheManager.imageDao.insert(file);
        SdkCore.getInstance().mediaCacheManager.imageDao.scanFiles(new String[]{ file.localUrl });
        SdkCore.getInstance().mediaCacheManager.dispatch(196611, null);
        // Unlike the "exists" toast, this message shows the full destination path.
        ToastUtil.showShort(MessageFormat.format(getString(R.string.comm_param_save), localUrl));

    }


    /**
     * 分享图片
     */
    private void shareImage() {
        if (checkAppInitialized()) {
            ShareUtils.getInstance().shareFile(this, false, "", Uri.parse(ImageFile.toFileUrl(localUrl)), ShareUtils.TYPE_IMAGE);
        } else {
            ShareUtils.getInstance().shareFile(this, false, "", Uri.parse(ImageFile.toFileUrl(cachePath)), ShareUtils.TYPE_IMAGE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
