package com.bririrex.app.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows an avatar full screen: the local file "avata_local" when it exists, otherwise the image
 * at "avata_remote". A tap closes it.
 */
public class AvataActivity extends AbsActionbarActivity {
    private ImageView avatarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.user_title_set_avatar);
        setContentView(R.layout.avata_activity_layout);
        avatarView = (ImageView) findViewById(R.id.avata_image);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final String local = getIntent().getStringExtra("avata_local");
        final String remote = getIntent().getStringExtra("avata_remote");
        if (!StringUtils.isEmpty(local) && new File(local).exists()) {
            avatarView.setImageBitmap(BitmapFactory.decodeFile(local));
        } else if (!StringUtils.isEmpty(remote)) {
            TaskExecutor.execute(new AsyncTask<Object, Integer, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Object... params) {
                    try (InputStream in = new URL(remote).openStream()) {
                        return BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null && !isFinishing()) avatarView.setImageBitmap(bitmap);
                }
            });
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
