package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.filter.ContrastFilter;
import com.bririrex.app.ui.filter.ExposureFilter;
import com.bririrex.app.ui.filter.GammaFilter;
import com.bririrex.app.ui.filter.SharpnessFilter;
import com.bririrex.app.ui.filter.WhiteBalanceFilter;
import com.bririrex.app.ui.helper.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * 图片滤镜: adjusts the local image named by "img_url" with the app's filters (exposure,
 * contrast, gamma, sharpness, white balance; one seek bar each, 50 = unchanged) and saves a
 * filtered copy into the image folder. The subtitles button opens SubtitlesActivity with the
 * current "cn" and "en" pair; the pair it returns is shown over the picture and written into the
 * saved copy. With "enter_doshare_key" true (the default) the saved path goes on to
 * ImgFilterDoneActivity as "save_img_url"; with false it is returned to the caller as
 * "save_url_key".
 */
public class ImgFilterActivity extends AbsActionbarActivity implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "ImgFilterActivity";
    private static final int[] BAR_IDS = {R.id.filter_exposure_bar, R.id.filter_contrast_bar,
            R.id.filter_gamma_bar, R.id.filter_sharpness_bar, R.id.filter_white_balance_bar};
    private static final int REQUEST_SUBTITLES = 1;
    private final int[] levels = {50, 50, 50, 50, 50};
    private String subtitleCn, subtitleEn;
    private TextView subtitleText;
    private String imgPath;
    private boolean doShare;
    private Bitmap source;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_activity_filter_layout);
        imgPath = getIntent().getStringExtra("img_url");
        doShare = getIntent().getBooleanExtra("enter_doshare_key", true);
        preview = (ImageView) findViewById(R.id.filter_image);
        source = imgPath == null ? null : BitmapFactory.decodeFile(imgPath);
        if (source == null) {
            ToastUtil.showShortRes(R.string.album_thumb_not_exsit);
            finish();
            return;
        }
        preview.setImageBitmap(source);
        for (int id : BAR_IDS) {
            SeekBar bar = (SeekBar) findViewById(id);
            bar.setMax(100);
            bar.setProgress(50);
            bar.setOnSeekBarChangeListener(this);
        }
        subtitleText = (TextView) findViewById(R.id.filter_subtitles_text);
        findViewById(R.id.filter_subtitles_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ImgFilterActivity.this, SubtitlesActivity.class);
                intent.putExtra("cn", subtitleCn);
                intent.putExtra("en", subtitleEn);
                startActivityForResult(intent, REQUEST_SUBTITLES);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SUBTITLES && resultCode == RESULT_OK && data != null) {
            boolean has = data.getBooleanExtra("hasSubtitle", false);
            subtitleCn = has ? data.getStringExtra("cn") : null;
            subtitleEn = has ? data.getStringExtra("en") : null;
            subtitleText.setText(subtitleLines());
            subtitleText.setVisibility(has ? View.VISIBLE : View.GONE);
        }
    }

    /** The subtitle pair as shown and written: Chinese over English, an empty line left out. */
    private String subtitleLines() {
        StringBuilder sb = new StringBuilder(StringUtils.isEmpty(subtitleCn) ? "" : subtitleCn);
        if (!StringUtils.isEmpty(subtitleEn)) sb.append(sb.length() > 0 ? "\n" : "").append(subtitleEn);
        return sb.toString();
    }

    /** Draws the subtitle lines centred along the bottom of a copy of the picture, smaller where the widest would not fit across it. */
    private Bitmap withSubtitles(Bitmap bmp) {
        String text = subtitleLines();
        if (text.isEmpty()) return bmp;
        Bitmap out = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(12f, out.getHeight() / 16f));
        paint.setShadowLayer(3f, 0f, 0f, Color.BLACK);
        String[] lines = text.split("\n");
        for (String line : lines) paint.setTextSize(Math.min(paint.getTextSize(), paint.getTextSize() * (out.getWidth() - 8f) / paint.measureText(line)));
        float y = out.getHeight() - paint.getTextSize() * (lines.length - 1) - paint.descent() - 4f;
        for (String line : lines) {
            canvas.drawText(line, out.getWidth() / 2f, y, paint);
            y += paint.getTextSize();
        }
        return out;
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /** The filter chain for the current levels; a bar left at 50 adds no filter. */
    GPUImageFilter buildFilter() {
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        if (levels[0] != 50) group.addFilter(new ExposureFilter((levels[0] - 50) / 10f));
        if (levels[1] != 50) { ContrastFilter f = new ContrastFilter(); f.setPercent(levels[1] / 100f); group.addFilter(f); }
        if (levels[2] != 50) { GammaFilter f = new GammaFilter(); f.setPercent(levels[2] / 100f); group.addFilter(f); }
        if (levels[3] != 50) { SharpnessFilter f = new SharpnessFilter(); f.setPercent(levels[3] / 100f); group.addFilter(f); }
        if (levels[4] != 50) { WhiteBalanceFilter f = new WhiteBalanceFilter(); f.setPercent(levels[4] / 100f); group.addFilter(f); }
        return group.getFilters().isEmpty() ? new GPUImageFilter() : group;
    }

    private Bitmap applyFilter(Bitmap bmp) {
        GPUImage gpuImage = new GPUImage(this);
        gpuImage.setFilter(buildFilter());
        return gpuImage.getBitmapWithFilterApplied(bmp);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        levels[indexOf(seekBar.getId())] = progress;
    }

    private int indexOf(int id) {
        for (int i = 0; i < BAR_IDS.length; i++) if (BAR_IDS[i] == id) return i;
        return 0;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        preview.setImageBitmap(applyFilter(source));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_btn) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Writes the filtered image as a JPEG into the image folder and hands its path on. */
    void save() {
        File dir = new File(StoreManager.imageDir);
        dir.mkdirs();
        File out = new File(dir, "filter_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream os = new FileOutputStream(out)) {
            withSubtitles(applyFilter(source)).compress(Bitmap.CompressFormat.JPEG, 95, os);
        } catch (Exception e) {
            Logger.error(TAG, e);
            ToastUtil.showShortRes(R.string.comm_msg_save_failed);
            return;
        }
        if (doShare) {
            Intent intent = new Intent(this, ImgFilterDoneActivity.class);
            intent.putExtra("save_img_url", out.getAbsolutePath());
            startActivity(intent);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("save_url_key", out.getAbsolutePath()));
        }
        finish();
    }
}
