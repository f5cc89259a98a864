/*
 * Shows a SIM card's data usage history month by month in a list that loads more when pulled up
 * from its end. onCreate reads the card id and card type from the intent, picks one of two row
 * adapters that both wrap the same records list, and loads the first page. Each load queries the
 * VOD service off the main thread for the current pageIndex, then appends the result to records on
 * the main thread, so the list only grows. The empty label replaces the list while records has no
 * rows.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.model.SimHisFlowRecordPlan;
import com.bririrex.app.sdk.bz.vod.model.SimRatePlan;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 流量卡历史使用流量  
 * @ClassName: SimFlowHisRecordUsedActivity 
 */
public class SimFlowHisRecordUsedActivity extends AbsActionbarActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {
    private Context context;
    private PullToRefreshListView flowListView;
    private BaseAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Shared by reference with whichever adapter onCreate builds, so appending here and calling
     * notifyDataSetChanged is how new rows reach the screen. It is never cleared, so pages pile up
     * in load order.
     */
    private List<SimHisFlowRecordPlan> records = new ArrayList<SimHisFlowRecordPlan>();
    /**
     * Sent with every query and only ever incremented, by one per pull-up, so pages are requested
     * in order.
     */
    private int pageIndex = 0; //页码,0首页，1，2，3。。
    private VodService simFlowService;
    /**
     * Card id taken from the intent extra and passed unchanged to every history query.
     */
    private String iccid;
    /**
     * Read once, in onCreate, to choose the row adapter.
     */
    private int simCardType ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_simcard_flow_detail);
        setContentView(R.layout.activity_sim_flow_his_record_used);
        context = this;
        iccid = getIntent().getStringExtra("bundle_iccid");
        simCardType = getIntent().getIntExtra("bundle_sim_card_type", -1);
        this.simFlowService = SdkCore.getInstance().vodService;
        flowListView = (PullToRefreshListView) findViewById(R.id.sim_flow_pull_refresh_list);
        flowListView.setVerticalScrollBarEnabled(false);
        // Only a pull from the end of the list fires a refresh, so onPullUpToRefresh is the only
        // path that loads more.
        flowListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        flowListView.setOnRefreshListener(this);
        // Types 1 and 3 get the Ucpaas row layout. Every other value gets the plain layout,
        // including the -1 default used when the extra is missing. Both adapters hold this
        // activity's records list itself.
        this.adapter = simCardType == SimCardParamInfo.SIM_TYPE_UCPAAS_CUSTOM || simCardType == SimCardParamInfo.SIM_TYPE_UCPAAS_CUSTOM_NEW ? new UcpaasHistoryAdapter(this, records):new HistoryAdapter(this, records);
        flowListView.setAdapter(adapter);
        progressBar = (ProgressBar) findViewById(R.id.wait_progress);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        // Loads page 0 as soon as the views exist. Later pages come only from pull-up.
        onDeviceConfirmed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Queues one background task per call. doInBackground reads pageIndex at run time through
     * loadRecords, and onPostExecute hands the page to showRecords on the main thread.
     */
    private void onDeviceConfirmed() {
        TaskExecutor.execute(new AsyncTask<Object, Integer, List<SimHisFlowRecordPlan>>() {
            @Override
            protected List<SimHisFlowRecordPlan> doInBackground(Object... params1) {
                return loadRecords(params1);
            }

            @Override
            protected void onPostExecute(List<SimHisFlowRecordPlan> result) {
                showRecords(result);
            }

            protected List<SimHisFlowRecordPlan> loadRecords(Object... params1) {
                return simFlowService.querySimHisFlowRecords(iccid, pageIndex);
            }

            // Ends the pull-up indicator first, then appends the page after the existing rows and
            // refreshes the adapter. Visibility depends on the total row count, not on this page,
            // so an empty later page keeps the list shown. Only a load that leaves no rows at all
            // shows the empty label.
            protected void showRecords(List<SimHisFlowRecordPlan> recordList) {
                // 通知加载完事儿
                flowListView.onRefreshComplete();
                records.addAll(recordList);
                adapter.notifyDataSetChanged();
                if(records.size() == 0){
                    emptyView.setVisibility(View.VISIBLE);
                    flowListView.setVisibility(View.GONE);
                }else{
                    emptyView.setVisibility(View.GONE);
                    flowListView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opts this screen out of the base activity's device-connection requirement.
     */
    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /**
     * Left empty because the PULL_FROM_END mode never fires a pull-down.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        saveRunningTime();
    }
    
    /**
     * Moves to the next page before querying. For example, after the initial page 0 load, the
     * first pull-up requests page 1 and appends it below page 0.
     */
    private void saveRunningTime() {
        pageIndex++ ;
        onDeviceConfirmed();
    }
    
    /**
     * Holds a row's child views in the convertView tag, so recycled rows in HistoryAdapter skip
     * findViewById.
     */
    private static class HistoryItemHolder {
        public TextView monthTv;
        public TextView totalFlowData;//订单总流量
        public TextView usedFlowData;
        public TextView usedFlowTimeDuration;
        public ProgressBar flowBar;
        public LinearLayout rateplanMainLayout;
        public TextView rateplanMainName;
        public LinearLayout rateplanFreeLayout;
        public TextView rateplanFreeName;
        public LinearLayout rateplanIncrementLayout;
        public TextView rateplanIncrementName;
        public LinearLayout rateplanActivitiLayout;
        public TextView rateplanActivitiName;
        public LinearLayout rateplanActivitiStayFirstLayout;
        public TextView rateplanActivitiStayFirstName;
    }
    
    /**
     * View cache for Ucpaas rows, stored in the row tag the same way.
     */
    private static class UcpaasItemHolder {
        public TextView monthTv;
        public TextView usedFlowData;//已用
        public View prunchaseMember;
        public TextView prunchaseNone;
        public ImageView prunchaseImg;
        public LinearLayout prunchaseDetailTimeFlow;
    }
    
    /**
     * Binds Ucpaas-type records: the month, the used flow, and a list of top-up purchases the user
     * can expand and collapse.
     */
    private class UcpaasHistoryAdapter extends BaseAdapter{
        private Context context;
        private List<SimHisFlowRecordPlan> recordList;
        
        public UcpaasHistoryAdapter(Context context, List<SimHisFlowRecordPlan> recordList) {
            super();
            this.context = context;
            this.recordList = recordList;
        }
        
        @Override
        public int getCount() {
            return recordList.size();
        }
        @Override
        public Object getItem(int position) {
            return recordList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Reuses convertView when one is given and reads its holder from the tag. Every bind
         * resets visibility and text on each view, because a recycled row still shows the last
         * record it held.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UcpaasItemHolder holder = null;
            
            if (convertView == null) {
                // 使用LayoutInflater为view创建并填充
                convertView = View.inflate(this.context, R.layout.sim_flow_used_history_ucpaas_item, null);
                holder = new UcpaasItemHolder();
                holder.monthTv = (TextView) convertView.findViewById(R.id.month_tv);
                holder.usedFlowData = (TextView) convertView.findViewById(R.id.tv_use_flow);
                holder.prunchaseMember = convertView.findViewById(R.id.ly_flow_pruchase);
                holder.prunchaseNone = (TextView) convertView.findViewById(R.id.tv_flow_no_pruchase);//无购买时
                holder.prunchaseImg = (ImageView) convertView.findViewById(R.id.iv_flow_prunchase);
                holder.prunchaseDetailTimeFlow = (LinearLayout) convertView.findViewById(R.id.ll_flow_pruchase_detail);
                convertView.setTag(holder);
            } else {
                holder = (UcpaasItemHolder) convertView.getTag();
            }
            
            final SimHisFlowRecordPlan plan = recordList.get(position);
            // The month is a year and a month joined by a dash. Under the zh_CN tag, "A-B" becomes
            // "A年B月", and otherwise "A/B". String.replace changes every dash.
            if("zh_CN".equals(LanguageMgr.getCurrentLanguageTag())){
                holder.monthTv.setText(plan.month.replace("-", "年") + "月");
            }else{
                holder.monthTv.setText(plan.month.replace("-", "/"));
            }
            double usedFlowData = plan.usedFlow;//已用流量
            holder.usedFlowData.setText(SimCardParamInfo.getFlowShowStr(usedFlowData));
          //加油包
            if(plan.incrementRateplans4Ucpaas == null || plan.incrementRateplans4Ucpaas.isEmpty()){
                // A null or empty top-up list makes the row unclickable, shows the no-purchase
                // text, and hides the arrow and the detail container.
                holder.prunchaseMember.setClickable(false);
                holder.prunchaseNone.setVisibility(View.VISIBLE);
                holder.prunchaseImg.setVisibility(View.GONE);
                holder.prunchaseDetailTimeFlow.setVisibility(View.GONE);
            } else{
                holder.prunchaseMember.setClickable(true);
                holder.prunchaseNone.setVisibility(View.GONE);
                holder.prunchaseImg.setVisibility(View.VISIBLE);
                // The listener is set again on every bind and captures this position's plan, so a
                // recycled row toggles the record it now shows. The expanded flag is stored on the
                // model, so it survives scrolling, and notifyDataSetChanged re-runs getView to
                // redraw.
                holder.prunchaseMember.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        plan.isShowingIncrementRateplans = !plan.isShowingIncrementRateplans;
                        notifyDataSetChanged();
                    }
                });
                if(plan.isShowingIncrementRateplans){
                    holder.prunchaseImg.setImageResource(R.drawable.sim_card_pruchase_fold);
                    holder.prunchaseDetailTimeFlow.setVisibility(View.VISIBLE);
                    // Clears child lines left by an earlier bind of this recycled row before
                    // adding new ones. Without it, purchase lines would pile up on each redraw.
                    holder.prunchaseDetailTimeFlow.removeAllViews();
                    
                    for(SimRatePlan ratePlan : plan.incrementRateplans4Ucpaas){
                        // Inflates one line per purchase, showing its purchase time and its flow
                        // amount.
                        View ratePlanItemV = View.inflate(context, R.layout.sim_flow_item_for_pruchase, null);
                        TextView timeTv = (TextView) ratePlanItemV.findViewById(R.id.tv_time);
                        timeTv.setText("" + TimeUtils.formatFullDateTime(ratePlan.getPrunchaseTime(), true));
                        TextView flowUsed = (TextView) ratePlanItemV.findViewById(R.id.tv_flow_prunchase);
                        flowUsed.setText(SimCardParamInfo.getFlowShowStr(ratePlan.getRatePlanFlow().doubleValue(),true));
                        holder.prunchaseDetailTimeFlow.addView(ratePlanItemV);
                    }
                }else{
                    holder.prunchaseImg.setImageResource(R.drawable.sim_card_pruchase_unfold);
                    holder.prunchaseDetailTimeFlow.setVisibility(View.GONE);
                }
            }
            
            return convertView;
        }
        
    }

    /**
     * Binds plain-type records: the month, total and used flow, a usage bar, and up to four plan
     * boxes (main, first top-up, free, activity).
     */
    private class HistoryAdapter extends BaseAdapter {
        private Context context;
        private List<SimHisFlowRecordPlan> recordList;

        public HistoryAdapter(Context context, List<SimHisFlowRecordPlan> recordList) {
            super();
            this.context = context;
            this.recordList = recordList;
        }

        @Override
        public int getCount() {
            return recordList.size();
        }

        @Override
        public Object getItem(int position) {
            return recordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the same holder reuse as the Ucpaas adapter. Each plan box is shown or hidden on
         * every bind, so a recycled row never keeps a box from its last record.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryItemHolder holder = null;

            if (convertView == null) {
                // 使用LayoutInflater为view创建并填充
                convertView = View.inflate(this.context, R.layout.sim_flow_used_history_item, null);
                holder = new HistoryItemHolder();
                holder.monthTv = (TextView) convertView.findViewById(R.id.month_tv);
                holder.totalFlowData = (TextView) convertView.findViewById(R.id.total_flow_data);
                holder.usedFlowData = (TextView) convertView.findViewById(R.id.flow_used_data);
                holder.usedFlowTimeDuration = (TextView) convertView.findViewById(R.id.flow_used_time_duration);
                holder.flowBar = (ProgressBar) convertView.findViewById(R.id.flow_bar);
                holder.rateplanMainLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);
                holder.rateplanIncrementLayout = (LinearLayout) convertView.findViewById(R.id.increment_layout);
                holder.rateplanFreeLayout = (LinearLayout) convertView.findViewById(R.id.free_layout);
                holder.rateplanActivitiLayout = (LinearLayout) convertView.findViewById(R.id.activate_layout);
                holder.rateplanMainName = (TextView) convertView.findViewById(R.id.main_flow_data);
                holder.rateplanIncrementName = (TextView) convertView.findViewById(R.id.increment_flow_data);
                holder.rateplanFreeName = (TextView) convertView.findViewById(R.id.free_flow_data);
                holder.rateplanActivitiName = (TextView) convertView.findViewById(R.id.activate_flow_data);
                holder.rateplanActivitiStayFirstLayout = (LinearLayout) convertView.findViewById(R.id.activate_first_layout);
                holder.rateplanActivitiStayFirstName = (TextView) convertView.findViewById(R.id.activate_first_flow_data);
                convertView.setTag(holder);
            } else {
                holder = (HistoryItemHolder) convertView.getTag();
            }

            SimHisFlowRecordPlan plan = recordList.get(position);
            // Always shows the month "A-B" as "A/B" here, with no language check.
            holder.monthTv.setText(plan.month.replace("-", "/"));
            double totalFlowData = plan.totalFlow;
            // A total that is zero or less prints "0.00". A positive total uses the "#.00"
            // pattern, which keeps two decimals and drops a zero integer part: 12.5 gives "12.50"
            // and 0.5 gives ".50".
            holder.totalFlowData.setText(totalFlowData <= 0 ? "0.00" : new DecimalFormat("#.00").format(totalFlowData));
            holder.usedFlowData.setText(getString(R.string.sim_rateplan_month_has_used_flow) + StringUtils.formatMegabytes(plan.usedFlow));
            holder.usedFlowTimeDuration.setText(getString(R.string.sim_rateplan_used_flow_time_duration) + plan.dateRange);
            // Percent of the total that is used, cut toward zero. For example, 30 used of 120
            // total gives 25.0 and a progress of 25.
            int progress = Double.valueOf(plan.usedFlow / plan.totalFlow * 100).intValue();
            holder.flowBar.setProgress(progress);
            
            bindRatePlan(holder.rateplanMainLayout, holder.rateplanMainName, plan.mainRateplan);
            // Only the first top-up plan gets a box. A null or empty list hides the box.
            bindRatePlan(holder.rateplanIncrementLayout, holder.rateplanIncrementName, plan.incrementRateplans == null || plan.incrementRateplans.isEmpty() ? null : plan.incrementRateplans.get(0));
            bindRatePlan(holder.rateplanFreeLayout, holder.rateplanFreeName, plan.freeRateplan);
            
            // If the main plan or the free plan is null, or the top-up list is null or empty, the
            // activity plan goes into the first-row box and the lower box is hidden. If all three
            // boxes are shown, it goes into the box below R.id.first_flow instead. Either box is
            // one third of the real screen width.
            if(plan.mainRateplan == null || plan.incrementRateplans == null || plan.incrementRateplans.isEmpty() || plan.freeRateplan == null){
                holder.rateplanActivitiLayout.setVisibility(View.GONE);
                if(plan.activiRateplan != null){
                    holder.rateplanActivitiStayFirstLayout.setVisibility(View.VISIBLE);
                    DisplayMetrics metrics = DisplayUtils.getRealDisplayMetrics(SimFlowHisRecordUsedActivity.this.context);
                    LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(metrics.widthPixels / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.rateplanActivitiStayFirstLayout.setLayoutParams(para);
                    holder.rateplanActivitiStayFirstName.setText(StringUtils.formatMegabytes(plan.activiRateplan.getRatePlanFlow().doubleValue()));
                }else{
                    holder.rateplanActivitiStayFirstLayout.setVisibility(View.GONE);
                }
            }else{
                holder.rateplanActivitiStayFirstLayout.setVisibility(View.GONE);
                if(plan.activiRateplan != null){
                    holder.rateplanActivitiLayout.setVisibility(View.VISIBLE);
                    DisplayMetrics metrics = DisplayUtils.getRealDisplayMetrics(SimFlowHisRecordUsedActivity.this.context);
                    RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(metrics.widthPixels / 3, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The params class follows each box's parent layout: LinearLayout for the
                    // first-row box, RelativeLayout with a BELOW rule for this one.
                    para.addRule(RelativeLayout.BELOW, R.id.first_flow);
                    holder.rateplanActivitiLayout.setLayoutParams(para);
                    holder.rateplanActivitiName.setText(StringUtils.formatMegabytes(plan.activiRateplan.getRatePlanFlow().doubleValue()));
                }else{
                    holder.rateplanActivitiLayout.setVisibility(View.GONE);
                }
            }
            
          
            return convertView;
        }
        
        /**
         * Shows the box with the plan's flow in megabytes, at one third of the real screen width
         * (1080 px gives 360 px). A null plan hides the box.
         */
        private void bindRatePlan(LinearLayout layout, TextView nameView, SimRatePlan ratePlan) {
            if(ratePlan != null) {
                layout.setVisibility(View.VISIBLE);
                DisplayMetrics metrics = DisplayUtils.getRealDisplayMetrics(SimFlowHisRecordUsedActivity.this.context);
                LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(metrics.widthPixels / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(para);
                nameView.setText(StringUtils.formatMegabytes(ratePlan.getRatePlanFlow().doubleValue()));
            }else{
                layout.setVisibility(View.GONE);
            }
        }

    }

}
