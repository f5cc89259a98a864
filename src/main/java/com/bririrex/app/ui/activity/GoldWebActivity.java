package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fennera.gazer.R;

/**
 * The gold store page: a web page ("web_url") opened for the logged-in user, whose "userId",
 * "level", "gold" and "coupon" extras go to the page as query parameters. Its menu opens the
 * user's goods orders, where an exchanged order gets its receiver address.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gold_shop, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_goods_orders) {
            // order_list_type 0: the goods orders
            startActivity(new Intent(this, OrderListActivity.class).putExtra("order_list_type", 0));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
