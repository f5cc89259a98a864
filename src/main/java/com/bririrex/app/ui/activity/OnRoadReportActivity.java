/*
 * Lets the user pick a report reason and returns it to the caller, also sending it to the server
 * when the story id is non-negative. Reasons come from the local reason map for non-negative ids
 * and from the city's traffic rules otherwise, with a background fetch when no rules are cached.
 * Either way they land in the shared reasons list, sorted by descending weight, which
 * ReasonAdapter renders. A row click marks the selection, and the action bar button built in
 * onCreateOptionsMenu submits it.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.report.model.ReportTypeCode;
import com.bririrex.app.sdk.bz.report.model.TrafficRule;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.AppInitializer;
import com.bririrex.app.ui.helper.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OnRoadReportActivity extends InternetNeedActivity implements View.OnClickListener{
    /**
     * Backing list for ReasonAdapter, changed only on the UI thread; the background fetch fills
     * its own list first.
     */
    private ArrayList<ReportReason> reasons = new ArrayList<ReportReason>();
    private ReasonAdapter reasonAdapter;

    /**
     * The selected reason and the holder of the row showing it; the holder is kept so its icon can
     * be reset on the next click.
     */
    private ReportReason selectedReason;
    private ReasonViewHolder selectedHolder;
    /**
     * Negative values switch to traffic rule reasons and skip the server report in submitReport.
     */
    private long storyId;
    TextView confirmText;
    private String fromWhere;
    private String storyKey;
    private LinearLayout rewardTipLayout;
    /**
     * From key_city_code, default 0; only 340 turns on the reward tips.
     */
    private int cityCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onroad_activity_report);
        getSupportActionBar().setTitle(R.string.activity_title_report_reason);
        rewardTipLayout = (LinearLayout) findViewById(R.id.reward_tip_layout);

        fromWhere = getIntent().getStringExtra("report_come_where");
        Logger.debug("OnRoadReportActivity", "fromWhere:" + fromWhere);
        storyId = getIntent().getLongExtra("key_story_id", 0);
        storyKey = String.valueOf(storyId);
        cityCode = getIntent().getIntExtra("key_city_code", 0);
        // confirmText is assigned in onCreateOptionsMenu, which sets the same label, so this check
        // just skips the call while it is still null.
        if (confirmText != null && storyId < 0) {
            confirmText.setText(R.string.comm_ok);
        }
        // The reward banner and the per-row reward line are shown only for city code 340.
        if (cityCode == 340){
            rewardTipLayout.setVisibility(View.VISIBLE);
        }else {
            rewardTipLayout.setVisibility(View.GONE);
        }
        ListView listView = (ListView) findViewById(R.id.listView);
        reasonAdapter = new ReasonAdapter();
        listView.setAdapter(reasonAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    long id) {
                // Only the previous row's icon is reset here; the selection itself is tracked by
                // the ReportReason object, which getView compares against.
                if (selectedHolder != null) {
                    selectedHolder.selectImage.setImageResource(R.drawable.icon_report_unselect);
                }
                selectedHolder = (ReasonViewHolder)view.getTag();
                selectedHolder.selectImage.setImageResource(R.drawable.icon_report_selected);
                selectedReason = selectedHolder.reason;
            }


        });
        rewardTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OnRoadReportActivity.this, WebActivity.class);
                // Opens the reward URL from resources with an empty title; CLEAR_TOP closes any
                // activities above an existing WebActivity in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("web_url", getString(R.string.report_reward_url));
                intent.putExtra("title", "");
                startActivity(intent);
            }
        });

        // 加载举报原因
        loadReasons();
    }

    /**
     * 加载举报原因
     */
    private void loadReasons(){
        // Builds reasons from local codes or from city rules, sorts them and refreshes the list;
        // it runs once from onCreate.
        reasonAdapter.notifyDataSetInvalidated();
        int addInt = 286261248;
        if(storyId < 0){
            if (storyId== -2){
                addInt = 275 * 1048576;//1048576 = 1024 * 1024
            }else {
                addInt = 274 * 1048576;//1048576 = 1024 * 1024
            }
        }
        // Each local code packs two numbers. The remainder by addInt, divided by 4096, is the
        // weight, and its remainder by 4096 is the type code: a remainder of 8195 gives weight 2
        // and type code 3.
        if(storyId >= 0){//使用本地原因表
            for (Map.Entry<Integer, String> entry : AppInitializer.getReasonMap(273).entrySet()) {
                ReportReason mr = new ReportReason();
                mr.desc = entry.getValue();
                int code = entry.getKey();
                mr.weight = (code%addInt)/4096;
                mr.typeCode = (code%addInt)%4096;
                Logger.info("OnRoadReportActivity", mr.toString());
                reasons.add(mr);
            }
        }else {
            // For negative ids, weight and type code are both the rule type, so rules sort by
            // type, highest first.
            List<TrafficRule> cityRules = SdkCore.getInstance().trafficMgr.getTrafficRules(cityCode);
            for (TrafficRule rule : cityRules) {
                ReportReason mr = new ReportReason();
                mr.desc = rule.wzDes;
                mr.weight = rule.type;
                mr.typeCode = rule.type;
                mr.rewardValue = rule.rewardValue;
                mr.rewardNum = rule.rewardNum;
                Logger.info("OnRoadReportActivity", mr.toString());
                reasons.add(mr);
            }
            // With no rules cached for the city, the server fetch runs and adds its reasons to the
            // list later.
            if (cityRules==null || cityRules.isEmpty()){
                loadReasonsFromServer(cityCode);
            }
        }
        // Collections.sort is stable, so reasons of equal weight keep the order they were added
        // in.
        Collections.sort(reasons);
        reasonAdapter.notifyDataSetChanged();
    }

    /**
     * 从服务器获取地区规则
     */
    private void loadReasonsFromServer(final int cityCode) {
        // Calls loadTrafficRules(true, cityCode) in the background, then converts the city's rules
        // into ReportReason entries.
        TaskExecutor.execute(new AsyncTask() {
            private final ArrayList<ReportReason> loaded = new ArrayList<ReportReason>();

            @Override
            protected Object doInBackground(Object[] p1) {
                return runInBackground(p1);
            }

            @Override
            protected void onPostExecute(Object obj) {
                // Runs on the UI thread with runInBackground's result: 0 on success, 1 when the
                // rules stay empty or loading throws.
                applyResult((Integer) obj);
            }

            protected Integer runInBackground(Object... p1) {
                try {
                    SdkCore.getInstance().trafficMgr.loadTrafficRules(true, cityCode);
                    List<TrafficRule> cityRules = SdkCore.getInstance().trafficMgr.getTrafficRules(cityCode);
                    for (TrafficRule rule : cityRules) {
                        ReportReason mr = new ReportReason();
                        mr.desc = rule.wzDes;
                        mr.weight = rule.type;
                        mr.typeCode = rule.type;
                        mr.rewardValue = rule.rewardValue;
                        mr.rewardNum = rule.rewardNum;
                        Logger.info("OnRoadReportActivity", mr.toString());
                        loaded.add(mr);
                    }
                    if (cityRules==null || cityRules.isEmpty()){
                        // If the rules are still empty after the fetch, the user is told in
                        // applyResult.
                        return 1;
                    }
                    // The loaded entries are merged into the shared list on the UI thread in
                    // onPostExecute.
                } catch (Exception e) {
                    Logger.error("OnRoadReportActivity", e.toString());
                    return 1;
                }
                return 0;
            }

            // Merges whatever was loaded even when the result is 1, then re-sorts and refreshes;
            // only a non-zero result shows the network error toast.
            protected void applyResult(Integer respObj) {
                reasons.addAll(loaded);
                Collections.sort(reasons);
                reasonAdapter.notifyDataSetChanged();
                if (respObj != 0) {
                    ToastUtil.showShortRes(R.string.svr_network_err);
                }
            }
        });
    }

    /**
     * 提交
     */
    private void submitReport(){
        // Without a selection, only a prompt toast is shown and the screen stays open.
        if (selectedReason == null) {
            ToastUtil.showShortRes(R.string.onroad_msg_report_reason);
        }
        else {
            Intent intent = new Intent();
            // The result carries the code mapped from the selected type code, plus its
            // description. It is set before any server call, so it is in place whenever the screen
            // closes.
            intent.putExtra("key_reason_code", ReportTypeCode.getTypeCodeByKey(selectedReason.typeCode));
            intent.putExtra("key_reason_desc", selectedReason.desc);
            setResult(RESULT_OK, intent);
            // A story of the feed (a non-negative id) is reported to the server; the report
            // screen's reasons (negative ids) are only returned.
            if (storyId >= 0 && storyKey != null) {
                TaskExecutor.execute(new AsyncTask() {
                    int code = 0;

                    @Override
                    protected Object doInBackground(Object[] p1) {
                        return runInBackground(p1);
                    }

                    @Override
                    protected void onPostExecute(Object obj) {
                        applyResult((Integer)obj);
                    }

                    protected Integer runInBackground(Object...args) {
                        try {
                            // The server gets the story id and the raw type code, not the mapped
                            // code put in the result.
                            code = SdkCore.getInstance().userMgr.paiyouqService.resfragManager.reportResfrag(storyId, selectedReason.typeCode);
                        }
                        catch (TransportException e) {
                            e.printStackTrace();
                            code = -1;
                        }
                        return code;
                    }


                    protected void applyResult(Integer obj) {
                        // 0 means success; a TransportException sets a non-zero code.
                        if (obj == 0) {
                            ToastUtil.showShortRes(R.string.onroad_msg_report_success);
                            finish();
                        } else {
                            // On failure the screen stays open, so the user can submit again.
                            ToastUtil.showShortRes(R.string.svr_network_err);
                        }
                    }
                });
            }
            else {
                finish();
            }
        }
    }

    /**
     * Network changes need no handling on this screen.
     */
    @Override
    protected void onNetworkChanged(final boolean isWifi) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.RIGHT;

        // The custom view takes the place of a menu item: a right-aligned button layout whose
        // click reaches onClick and so submitReport.
        View actionbarLayout = getLayoutInflater().inflate(R.layout.common_actionbar_rt_one_btn, null);
        actionBar.setCustomView(actionbarLayout, params);

        actionbarLayout.setOnClickListener(this);
        confirmText = (TextView) actionbarLayout.findViewById(R.id.text_1);
        // Negative story ids show the OK label instead of the layout's own text.
        if (storyId < 0) {
            confirmText.setText(R.string.comm_ok);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onClick(View view) {
        submitReport();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /**
     * Orders by weight alone, largest first; a null other counts as smaller, so this reason goes
     * first. equals is not overridden.
     */
    static class ReportReason implements Comparable {
        //原因权重，值越大，显示位置越靠前
        int weight;
        //类型编码
        int typeCode;
        //描述
        String desc;
        int rewardValue;
        int rewardNum;

        @Override
        public int compareTo(Object o) {
            return compareByWeight((ReportReason) o);
        }

        /**
         * Weights 5 and 3 give -1, so the 5 sorts before the 3; equal weights give 0.
         */
        public int compareByWeight(final ReportReason r) {
            if (r == null || this.weight > r.weight) {
                return -1;
            } else if (this.weight < r.weight) {
                return 1;
            }
            return 0;
        }

        @Override
        public String toString() {
            // rewardValue and rewardNum are left out of the log text.
            return "mReport{" +
                    "weight=" + weight +
                    ", typeCode=" + typeCode +
                    ", desc='" + desc + '\'' +
                    '}';
        }
    }

    /**
     * Reads reasons directly, so every change to that list must be followed by a notify call, as
     * loadReasons and applyResult do.
     */
    class ReasonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reasons.size();
        }

        @Override
        public Object getItem(int position) {
            return reasons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ReasonViewHolder holder = null;
            // New rows build a holder and store it as the view's tag, while recycled rows reuse
            // theirs. Every field is rebound below, so nothing from the previous position shows.
            if (convertView == null) {
                holder = new ReasonViewHolder();
                convertView = View.inflate(getAppContext(), R.layout.onroad_report_reason_listitem, null);
                convertView.setTag(holder);
                holder.typeText = (TextView) convertView.findViewById(R.id.type_text);
                holder.selectImage = (ImageView) convertView.findViewById(R.id.select_image);
                holder.rewardLayout = convertView.findViewById(R.id.report_reward_layout);
                holder.rewardText = (TextView) convertView.findViewById(R.id.report_reward_tv);
            } else {
                holder = (ReasonViewHolder) convertView.getTag();
            }
            holder.reason = reasons.get(position);

            holder.typeText.setText(reasons.get(position).desc);
            // ReportReason does not override equals, so this is an identity check against the
            // selected object.
            if (holder.reason.equals(selectedReason)) {
                holder.selectImage.setImageResource(R.drawable.icon_report_selected);
            }else {
                holder.selectImage.setImageResource(R.drawable.icon_report_unselect);
            }
            // The reward line needs both city code 340 and a positive reward value; the format
            // string gets the value, then the count.
            if (cityCode == 340 && holder.reason.rewardValue > 0) {
                holder.rewardLayout.setVisibility(View.VISIBLE);
                holder.rewardText.setText(String.format(getString(R.string.report_reward_value),
                        holder.reason.rewardValue, holder.reason.rewardNum));
            }else {
                holder.rewardLayout.setVisibility(View.GONE);
            }
            return convertView;
        }

    }
    /**
     * Cached child views of one row, plus the reason currently bound to it, which the click
     * listener reads back through the view's tag.
     */
    static class ReasonViewHolder {
        TextView typeText;
        ImageView selectImage;
        View rewardLayout;
        TextView rewardText;
        ReportReason reason;
    }
}
