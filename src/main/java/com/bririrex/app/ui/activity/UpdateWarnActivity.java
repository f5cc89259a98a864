package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.callback.Converter;

/**
 * Warning shown before a camera update. With "action_warn_type" 1 the user confirms or declines
 * and resultCallback gets true or false; without it the page only tells the user to keep the
 * camera powered while it updates.
 */
public class UpdateWarnActivity extends AbsActionbarActivity implements View.OnClickListener {
    /** Set by the caller right before it opens this page; taken (and cleared) once answered. */
    public static Converter resultCallback;
    private boolean answered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_warn_layout);
        ((TextView) findViewById(R.id.update_warn_text)).setText(R.string.setting_con_confirm_update_device);
        View cancel = findViewById(R.id.update_warn_cancel);
        cancel.setVisibility(getIntent().getIntExtra("action_warn_type", 0) == 1 ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(this);
        findViewById(R.id.update_warn_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        answer(v.getId() == R.id.update_warn_confirm);
        finish();
    }

    /** Reports the answer once; leaving the page without answering declines. */
    void answer(boolean confirmed) {
        if (answered) return;
        answered = true;
        Converter callback = resultCallback;
        resultCallback = null;
        if (callback != null && getIntent().getIntExtra("action_warn_type", 0) == 1) {
            callback.convert(confirmed);
        }
    }

    @Override
    protected void onDestroy() {
        answer(false);
        super.onDestroy();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
