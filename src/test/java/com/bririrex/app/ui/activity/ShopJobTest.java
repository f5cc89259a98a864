package com.bririrex.app.ui.activity;

import static com.bririrex.app.ui.activity.ServiceJobs.idleUntil;
import static com.bririrex.app.ui.activity.ServiceJobs.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.goodsmgr.model.OrderInfo;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.fennera.gazer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The shop's job: gold exchanged for goods on the gold shop's page, then the order is completed with a receiver address from the gold shop's order list. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobTest {
    private Intent main;

    @Before
    public void start() throws Exception {
        main = ServiceJobs.startLoggedIn("buyer@mail.com"); // today's log-in earns 5 gold
    }

    /** What the shop's WebView does with a URL (Robolectric's runs no page): fetches it; the page's text. */
    private static String load(URL url) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }).get();
    }

    /** A tap on the page's exchange link beside the goods named; the answering page's text. */
    private static String exchange(URL shop, String page, String goods) throws Exception {
        Matcher link = Pattern.compile(Pattern.quote(goods) + "[^<]*<a href=\"([^\"]+)\">Exchange</a>").matcher(page);
        assertTrue(link.find());
        return load(new URL(shop, link.group(1)));
    }

    /** Two of one goods ordered through the order manager: one exchange order (type 1) that holds both. */
    @Test
    public void anOrderOfTwoGoodsHoldsBoth() throws Exception {
        ServiceJobs.logIn("pair@mail.com", main); // today's log-in earns 5 gold: two phone holders take 4
        OrderInfo order = Executors.newSingleThreadExecutor().submit(
                () -> SdkCore.getInstance().goodsOrderManager.updateOrder(1, 2)).get();
        assertEquals(OrderInfo.EXPENSE_GOLD, order.type);
        assertEquals(2, order.goldItem.size());
    }

    @Test
    public void anExchangedOrderIsPlacedWithANewAddress() throws Exception {
        ServiceJobs.tapMineRow(R.id.ll_mine_gold);
        GoldWebActivity shop = Robolectric.buildActivity(GoldWebActivity.class, opened(GoldWebActivity.class)).setup().get();
        WebView web = (WebView) ((ViewGroup) shop.findViewById(R.id.parentLayout)).getChildAt(0);
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        URL url = new URL(shadowOf(web).getLastLoadedUrl());
        String page = load(url);
        assertTrue(page, page.contains("Your gold: 5")); // today's log-in
        assertTrue(exchange(url, page, "Phone holder").contains("Exchanged Phone holder")); // 2 gold
        assertTrue(exchange(url, page, "Car charger").contains("Exchanged Car charger")); // 3 gold
        assertTrue(exchange(url, page, "Phone holder").contains("not enough gold"));

        assertTrue(shadowOf(shop).clickMenuItem(R.id.action_goods_orders));
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class, opened(OrderListActivity.class)).setup().get();
        ListView rows = (ListView) ((PullToRefreshListView) orders.findViewById(R.id.pull_refresh_orderlist)).getRefreshableView();
        idleUntil(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);
        OrderInfo newest = (OrderInfo) rows.getAdapter().getItem(rows.getHeaderViewsCount());
        assertEquals("Car charger", newest.goldItem.get(0).name);
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);

        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, opened(OrderActivity.class)).setup().get();
        assertEquals("3", ((TextView) order.findViewById(R.id.total_golds)).getText().toString());
        StartedApp.tap(order.findViewById(R.id.addr_layout));
        Intent listIntent = opened(ReceiverLocListActivity.class);
        ReceiverLocListActivity list = Robolectric.buildActivity(ReceiverLocListActivity.class, listIntent).setup().get();
        Intent editIntent = opened(LocEditActivity.class); // no address yet: straight to a new one
        LocEditActivity edit = Robolectric.buildActivity(LocEditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.receiver_name_edit)).setText("Li Lei");
        ((EditText) edit.findViewById(R.id.contact_phone_edit)).setText("1380013");
        ((EditText) edit.findViewById(R.id.contact_loc_edt)).setText("Guangdong Guangzhou");
        ((EmojiconEditText) edit.findViewById(R.id.receiver_detail_edit)).setText("1 Harbour Road");
        StartedApp.tap(edit.findViewById(R.id.header_function));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(edit.getString(R.string.account_phone_error), ServiceJobs.toast());
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.contact_phone_edit)).setText("13800138000");
        StartedApp.tap(edit.findViewById(R.id.header_function));
        idleUntil(edit::isFinishing);
        shadowOf(list).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        RecyclerView addrs = (RecyclerView) list.findViewById(R.id.locListRecyclerView);
        idleUntil(() -> addrs.getChildCount() > 0);
        StartedApp.tap(addrs.getChildAt(0).findViewById(R.id.root));
        assertTrue(list.isFinishing());
        shadowOf(order).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        StartedApp.tap(order.findViewById(R.id.exchange_order_btn));

        OrderCompleteActivity done = Robolectric.buildActivity(OrderCompleteActivity.class, opened(OrderCompleteActivity.class)).setup().get();
        assertEquals(done.getString(R.string.order_receiver_name, "Li Lei"),
                ((TextView) done.findViewById(R.id.receiver_name)).getText().toString());
        assertEquals("13800138000", ((TextView) done.findViewById(R.id.receiver_phone)).getText().toString());
        assertEquals(newest.code, ((TextView) done.findViewById(R.id.order_serialcode)).getText().toString());
        OrderInfo placed = Executors.newSingleThreadExecutor().submit(
                () -> SdkCore.getInstance().goodsOrderManager.fetchOrders(-1, 1, 10).get(0)).get();
        assertEquals(OrderInfo.ORDER_ALREADY_PAY, placed.status);
        assertEquals("Li Lei", placed.receiverAddr.recipient);
    }
}
