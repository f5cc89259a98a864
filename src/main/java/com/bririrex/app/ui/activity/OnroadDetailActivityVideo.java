package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.ResFav;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;

/**
 * Detail of one shared clip or photo set (extra "extra_resfrag"). Show mode 3 is the preview
 * from the share editor, without the like button. The shown frag, with its like state, goes back
 * as the result under "extra_resfrag".
 */
public class OnroadDetailActivityVideo extends AbsActionbarActivity implements View.OnClickListener {
    protected Resfrag frag;
    protected TextView titleView;
    protected TextView desView;
    protected TextView locationView;
    protected TextView favView;
    protected ImageView coverView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onroad_detail_activity_layout);
        frag = getIntent().getParcelableExtra("extra_resfrag");
        titleView = (TextView) findViewById(R.id.onroad_detail_title);
        desView = (TextView) findViewById(R.id.onroad_detail_des);
        locationView = (TextView) findViewById(R.id.onroad_detail_location);
        favView = (TextView) findViewById(R.id.onroad_detail_fav);
        coverView = (ImageView) findViewById(R.id.onroad_detail_cover);
        if (frag == null) {
            finish();
            return;
        }
        favView.setOnClickListener(this);
        favView.setVisibility(getIntent().getIntExtra("extra_show_mode", 0) == 3 ? View.GONE : View.VISIBLE);
        bindFrag();
    }

    protected void bindFrag() {
        titleView.setText(frag.title);
        desView.setText(frag.des);
        locationView.setText(frag.location);
        favView.setText(String.valueOf(frag.favCount));
        favView.setSelected(frag.favByMe);
        String url = frag.track != null && !StringUtils.isEmpty(frag.track.thumbUrl) ? frag.track.thumbUrl
                : !frag.resobjs.isEmpty() ? (StringUtils.isEmpty(frag.resobjs.get(0).thumbPath) ? frag.resobjs.get(0).remotePath : frag.resobjs.get(0).thumbPath)
                : frag.coverPath;
        if (!StringUtils.isEmpty(url)) {
            int w = getIntent().getIntExtra("extra_image_cache_width", 0);
            int h = getIntent().getIntExtra("extra_image_cache_height", 0);
            Glide.with(this).load(w > 0 ? ImageUrlUtils.getImgUrl(url, w, h) : url).into(coverView);
        }
    }

    /** Likes or unlikes the frag; the count and state change only when the server answers 0. */
    @Override
    public void onClick(View v) {
        LoginGate.requireLogin(this, new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean proceed) {
                TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
                    @Override
                    protected Integer doInBackground(Object... params) {
                        ResFav fav = null;
                        if (!frag.favByMe) {
                            fav = new ResFav();
                            fav.fragId = frag.id;
                        }
                        return SdkCore.getInstance().userMgr.paiyouqService.setFav(fav, !frag.favByMe, frag.id);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        if (result != null && result == 0) {
                            frag.favCount += frag.favByMe ? -1 : 1;
                            frag.favByMe = !frag.favByMe;
                            bindFrag();
                        } else {
                            ToastUtil.showLongRes(R.string.svr_network_err);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        if (frag != null) {
            setResult(RESULT_OK, new Intent().putExtra("extra_resfrag", (Parcelable) frag));
        }
        super.finish();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
