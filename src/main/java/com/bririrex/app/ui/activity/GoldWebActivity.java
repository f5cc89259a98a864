package com.bririrex.app.ui.activity;

import android.net.Uri;
import android.os.Bundle;

/**
 * The gold store page: a web page ("web_url") opened for the logged-in user, whose "userId",
 * "level", "gold" and "coupon" extras go to the page as query parameters.
 */
public class GoldWebActivity extends WebActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String url = getIntent().getStringExtra("web_url");
        if (url != null) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("userId", String.valueOf(getIntent().getLongExtra("userId", 0)));
            builder.appendQueryParameter("level", String.valueOf(getIntent().getIntExtra("level", 0)));
            builder.appendQueryParameter("gold", String.valueOf(getIntent().getIntExtra("gold", 0)));
            builder.appendQueryParameter("coupon", String.valueOf(getIntent().getIntExtra("coupon", 0)));
            getIntent().putExtra("web_url", builder.build().toString());
        }
        super.onCreate(savedInstanceState);
    }
}
