/*
 * Shows the result screen after a filtered image is saved: the user can share the saved image,
 * whose path comes from the "save_img_url" extra, or finish to go back. Network changes reported
 * by InternetNeedActivity are ignored here.
 */
package com.bririrex.app.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.ui.helper.ShareUtils;

public class ImgFilterDoneActivity extends InternetNeedActivity implements View.OnClickListener {
    private TextView shareButton;
    private TextView backAlbumButton;
    private String savedImageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_activity_filter_done_layout);
        getSupportActionBar().setTitle(R.string.comm_btn_subtitles);

        // 保存后的图片url
        savedImageUrl = getIntent().getStringExtra("save_img_url");

        shareButton = (TextView) findViewById(R.id.btn_share);
        backAlbumButton = (TextView) findViewById(R.id.btn_back_album);

        // Wires both buttons to onClick once the views are found.
        onDeviceConfirmed();
    }

    private void onDeviceConfirmed() {
        // 分享按钮
        shareButton.setOnClickListener(this);
        // 返回相册界面
        backAlbumButton.setOnClickListener(this);
    }

    @Override
    protected void onNetworkChanged(boolean isAvailable) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the screen, and the item is still passed to the superclass,
        // whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home: // 返回
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // 不要求连接设备
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share: // 分享按钮
                // The stored path is turned into a file URI with ImageFile.toFileUrl before
                // sharing it as an image.
                ShareUtils.getInstance().shareFile(this, false, "", Uri.parse(ImageFile.toFileUrl(savedImageUrl)), ShareUtils.TYPE_IMAGE);
                break;
            case R.id.btn_back_album: // 返回相册界面
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
