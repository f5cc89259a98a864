/*
 * Shows a pull-to-refresh list of coupons fetched from the account service in pages of ten, with
 * each row styled by the coupon's usedStatus. onCreate builds the views first, then starts a
 * background fetch; its result is merged with the current list, de-duplicated, sorted and swapped
 * in on the UI thread, and each pull repeats that fetch for the next page. The coupons field is
 * the adapter's only data source and is replaced as a whole rather than edited in place. Tapping a
 * row's code area either marks an unused coupon as used, with a background account-service call,
 * or copies a used coupon's code to the clipboard.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.Coupon;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * description：我的优惠券
 */
public class CouponListActivity extends AbsActionbarActivity {
    private LinearLayout           couponTipLayout;
    private LinearLayout           emptyView;
    private PullToRefreshListView couponListView;
    /**
     * Created once in initViews and shared by the fetch task and the click handler, which both
     * notify it after changing coupons.
     */
    private com.bririrex.app.ui.activity.CouponListActivity.CouponAdapter adapter;
    private ActionBar actionBar;
    /**
     * Page opened in WebActivity when the tip row is tapped.
     */
    private String          integrationUrl  = "http://203.0.113.10/d/appweb/shopping/integration.html";
    private AccountService accountService;  // 用户管理
    /**
     * Shared by the adapter, the fetch task and the page calculation; updateCouponList replaces
     * the reference instead of mutating it, so the adapter always reads whichever list was
     * assigned last.
     */
    private List<Coupon>   coupons         = new ArrayList<>();

    /**
     * The call order matters: initViews must run before checkAppInitialized and saveRunningTime,
     * because both use couponListView and adapter and would hit null fields otherwise.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        accountService = SdkCore.getInstance().userMgr;
        onDeviceConfirmed();
        initViews();
        checkAppInitialized();
        saveRunningTime();
    }

    /**
     * Enables the up arrow that onOptionsItemSelected handles as android.R.id.home, and sets the
     * title; it needs the layout from setContentView to exist first.
     */
    private void onDeviceConfirmed() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.my_coupon_title);
    }

    private void saveRunningTime() {
        // The tip row opens the web page; FLAG_ACTIVITY_CLEAR_TOP brings an existing WebActivity
        // in this task forward and closes anything above it instead of stacking another copy.
        couponTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(CouponListActivity.this, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("web_url", integrationUrl);
                intent.putExtra("title", getString(R.string.coupon_use_text));
                startActivity(intent);
            }
        });

        // Only the refresh callback does work: each pull runs the same paged fetch as the first
        // load, so it adds the next page to the list rather than reloading it.
        couponListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override public void onPullDown(PullToRefreshBase<ListView> refreshView) {}

            @Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                startVerifyPhoneActivity();
            }
        });
    }

    private void checkAppInitialized() {
        startVerifyPhoneActivity();

        adapter.notifyDataSetChanged();
    }

    /**
     * Runs one fetch on TaskExecutor: the page is taken when the task is created, doInBackground
     * fetches it, and onPostExecute merges the result into the list on the UI thread and ends the
     * pull-to-refresh spinner.
     */
    private void startVerifyPhoneActivity() {
        TaskExecutor.execute(new AsyncTask<Object, Integer, List<Coupon>>() {
            // The page number follows from how many coupons are held, ten per page: 0 coupons
            // gives page 1, 10 gives page 2, and 15 gives page 2 as well, so a short page is
            // requested again and its repeats are dropped by the merge.
            private final int page = 1 + coupons.size() / 10;

            @Override
            protected List<Coupon> doInBackground(Object... params) {
                List<Coupon> couponList;
                couponList = fetchCoupons(params);
                return couponList;
            }

            @Override
            protected void onPostExecute(List<Coupon> couponList) {
                updateCouponList(couponList);
            }

            protected void updateCouponList(List<Coupon> couponList) {
                // Ends the spinner on every completion, even when nothing new arrived, so the list
                // never stays stuck in its refreshing state.
                couponListView.onRefreshComplete();
                adapter.notifyDataSetInvalidated();
                // mergeWithExisting always returns a new non-null list, so after this assignment the
                // adapter's count matches that list's size.
                List<Coupon> merged = mergeWithExisting(couponList);
                // Uses Coupon's own natural ordering, so the order of the merged list does not
                // depend on the order in which pages arrived.
                Collections.sort(merged);
                coupons = merged;
                adapter.notifyDataSetChanged();
            }

            protected List<Coupon> fetchCoupons(Object... params) {
                return accountService.getCoupons(page, 10, 0);
            }

            // Builds a new list starting with the current coupons, then appends each fetched
            // coupon not already present; a null fetch result just yields a copy of the current
            // list.
            private   List<Coupon> mergeWithExisting(List<Coupon> coupons) {
                List<Coupon> couponList = new ArrayList<>();
                couponList.addAll(CouponListActivity.this.coupons);
                if (coupons != null) {
                    for (Coupon coupon:coupons){
                        // Duplicates are found with Coupon's equals, so a page fetched twice adds
                        // nothing new.
                        if (!couponList.contains(coupon)) {
                            couponList.add(coupon);
                        }
                    }
                }
                return couponList;
            }
        });

    }

    private void initViews() {
        couponTipLayout = (LinearLayout) findViewById(R.id.coupon_tip_layout);
        emptyView = (LinearLayout)findViewById(R.id.empty_view);
        couponListView = (PullToRefreshListView)findViewById(R.id.recycleView_coupon);
        couponListView.setEmptyView(emptyView);
        adapter = new CouponListActivity.CouponAdapter(this);
        couponListView.setAdapter(adapter);
    }

    /**
     * The holder comes from the code layout's tag, which getView sets, and holder.coupon is the
     * item bound last, so recycled rows act on the coupon they currently show.
     */
    private void onCouponCodeClicked(View view) {
        ViewHolder holder = (ViewHolder)view.getTag();
        Coupon      coupon   = holder.coupon;
        if (coupon.usedStatus == 0) {
            // The local status flips before the background call starts, so a second quick tap
            // already takes the copy branch and does not start another call.
            coupon.usedStatus = 1;
            TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    return markUsedRemotely(params);
                }

                protected Integer markUsedRemotely(Object[] params) {
                    return SdkCore.getInstance().userMgr.queryAccountStatus(coupon.id);
                }
            });
            // Redraws right away so applyStatusStyle moves the row to its used style without
            // waiting for the background call.
            adapter.notifyDataSetChanged();
        }else if (coupon.usedStatus == 1) {
            ToastUtil.showShortRes(R.string.string_cpoy);
            ShareUtils.getInstance().copyToClipboard(this,coupon.code);
        }
    }

    /**
     * The home item is the up arrow enabled in onDeviceConfirmed, and it simply closes this
     * screen.
     */
    @Override  public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /**
     * A new instance is attached to each inflated row, and it reacts only to the code_layout id,
     * so taps on other views are ignored.
     */
    class CodeClickListener implements View.OnClickListener {
        public CodeClickListener() {
            super();
        }

        @Override public void onClick(View view) {
            switch (view.getId()) {
                case R.id.code_layout:
                    onCouponCodeClicked(view);
                    break;
            }
        }
    }

    /**
     * Reads the outer coupons field on every call instead of keeping its own copy, so replacing
     * that field and calling notifyDataSetChanged is enough to show new data.
     */
    class CouponAdapter extends BaseAdapter {
        private Context context;

        public CouponAdapter(Context context) {
            this.context = context;
        }

        @Override public int getCount() {
            // A null list counts as empty, which lets the list view show emptyView.
            return coupons == null ? 0 : coupons.size();
        }

        @Override public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override public long getItemId(int position) {
            // The position is used as the id, so ids are not stable when the merged list is
            // re-sorted.
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are looked up only when a row is first inflated; recycled rows reuse the
            // holder saved in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context,R.layout.coupon_item,null);
                holder.codeView = (TextView)convertView.findViewById(R.id.coupon_code);
                holder.remainTimeView = (TextView)convertView.findViewById(R.id.remain_time);
                holder.startTimeView = (TextView)convertView.findViewById(R.id.coupond_start_time);
                holder.endTimeView = (TextView)convertView.findViewById(R.id.coupond_end_time);
                holder.worthView = (TextView)convertView.findViewById(R.id.coupon_worth);
                holder.codeLayout = (LinearLayout)convertView.findViewById(R.id.code_layout);
                holder.codeLayout.setOnClickListener(new CodeClickListener());
                // The holder is tagged on the code layout as well as on the row, because the click
                // listener receives the code layout and reads the coupon from its tag.
                holder.codeLayout.setTag(holder);
                holder.defaultCodeLayout = (LinearLayout)convertView.findViewById(R.id.default_coupon_code_layout);
                holder.usedCodeLayout = (LinearLayout)convertView.findViewById(R.id.coupon_code_layout);
                holder.backgroundLayout = (RelativeLayout)convertView.findViewById(R.id.coupon_layout_bg);
                holder.outDateIcon = (ImageView) convertView.findViewById(R.id.out_date_iv);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            Coupon coupon = coupons.get(position);
            // The bound coupon is updated on every call, because recycled rows keep their holder
            // but show a different item.
            holder.coupon = coupon;
            bindCouponInfo(holder,coupon);
            applyStatusStyle(holder,coupon);
            return convertView;
        }

        private void bindCouponInfo(ViewHolder holder,Coupon coupon) {
            holder.worthView.setText("" + coupon.worth);
            holder.startTimeView.setText(TimeUtils.formatDateTime(coupon.startTime, true));
            holder.endTimeView.setText(TimeUtils.formatDateTime(coupon.endTime, true));
            holder.codeView.setText(coupon.code);
            // Whole days left, using integer division that truncates: an end time 36 hours away
            // gives 1, while 20 hours away or a past end time gives 0 or a negative number.
            int day = (int) ((coupon.endTime - System.currentTimeMillis()) / (1000L * 60 * 60 * 24));
            // Rows with less than a full day left hide the countdown with INVISIBLE, which keeps
            // the row's layout space.
            if (day > 0) {
                holder.remainTimeView.setVisibility(View.VISIBLE);
                holder.remainTimeView.setText(String.format(getString(R.string.coupon_remaintime), day));
            }else {
                holder.remainTimeView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Every branch sets every visibility, color and background it uses, because recycled rows
         * would otherwise keep the styling of the coupon shown before; statuses 0, 3 and unknown
         * values all look the same.
         */
        private void applyStatusStyle(ViewHolder holder,Coupon coupon) {
            switch (coupon.usedStatus) {
                // 未使用
                case 0:
                    holder.defaultCodeLayout.setVisibility(View.VISIBLE);
                    holder.usedCodeLayout.setVisibility(View.GONE);
                    holder.outDateIcon.setVisibility(View.INVISIBLE);
                    holder.codeView.setTextColor(getResources().getColor(R.color.yellow_fe9520));
                    holder.backgroundLayout.setBackgroundResource(R.drawable.bg_coupon);
                    holder.startTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    holder.endTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    holder.remainTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    break;
                case 1:
                    holder.defaultCodeLayout.setVisibility(View.GONE);
                    holder.usedCodeLayout.setVisibility(View.VISIBLE);
                    holder.usedCodeLayout.setBackgroundColor(getResources().getColor(R.color.yellow_ffrfde));
                    holder.codeView.setTextColor(getResources().getColor(R.color.yellow_fe9520));
                    holder.outDateIcon.setVisibility(View.INVISIBLE);
                    holder.backgroundLayout.setBackgroundResource(R.drawable.bg_coupon);
                    holder.startTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    holder.endTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    holder.remainTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    break;
                // 已过期
                case 2:
                    holder.defaultCodeLayout.setVisibility(View.GONE);
                    holder.usedCodeLayout.setVisibility(View.VISIBLE);
                    holder.usedCodeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    holder.outDateIcon.setVisibility(View.VISIBLE);
                    holder.backgroundLayout.setBackgroundResource(R.drawable.bg_coupon_outdate);
                    holder.codeView.setTextColor(getResources().getColor(R.color.gray_d1));
                    holder.startTimeView.setTextColor(getResources().getColor(R.color.gray_d1));
                    holder.endTimeView.setTextColor(getResources().getColor(R.color.gray_d1));
                    holder.remainTimeView.setTextColor(getResources().getColor(R.color.gray_d1));
                    break;
                case 3:
                    holder.defaultCodeLayout.setVisibility(View.VISIBLE);
                    holder.usedCodeLayout.setVisibility(View.GONE);
                    holder.outDateIcon.setVisibility(View.INVISIBLE);
                    holder.backgroundLayout.setBackgroundResource(R.drawable.bg_coupon);
                    holder.codeView.setTextColor(getResources().getColor(R.color.yellow_fe9520));
                    holder.startTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    holder.endTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    holder.remainTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    break;
                default://默认情况为未使用
                    holder.defaultCodeLayout.setVisibility(View.VISIBLE);
                    holder.usedCodeLayout.setVisibility(View.GONE);
                    holder.outDateIcon.setVisibility(View.INVISIBLE);
                    holder.backgroundLayout.setBackgroundResource(R.drawable.bg_coupon);
                    holder.codeView.setTextColor(getResources().getColor(R.color.yellow_fe9520));
                    holder.startTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    holder.endTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    holder.remainTimeView.setTextColor(getResources().getColor(R.color.gray_80));
                    break;
            }
        }

    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls; coupon is the item
     * most recently bound to that row.
     */
    public static class ViewHolder {
        TextView codeView;
        TextView remainTimeView;
        TextView startTimeView;
        TextView endTimeView;
        TextView worthView;
        LinearLayout codeLayout;
        LinearLayout defaultCodeLayout;
        LinearLayout usedCodeLayout;
        RelativeLayout     backgroundLayout;
        ImageView outDateIcon;
        Coupon coupon;
    }

}
