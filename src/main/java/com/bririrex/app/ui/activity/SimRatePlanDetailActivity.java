/*
 * Shows a SIM card's current-month data plans followed by its previously bought plans in one list,
 * read from the Device found through the uuid and bssid extras. onCreate binds the adapter to that
 * device's simCardInfo lists. Every onResume runs querySimPlans in the background, then on the UI
 * thread either shows the empty text or hands the refreshed lists to the adapter. The adapter lays
 * rows out as current-month plans, one separator row, then bought plans. getCount, getItem and
 * getView all map a position back into the right list by that same layout, so a change to one must
 * be matched in the others.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.VPullToRefreshListView;

import java.util.List;

public class SimRatePlanDetailActivity extends AbsActionbarActivity {
    /**
     * Pulling is disabled in onCreate, so this list changes only when onPostExecute pushes new
     * data to the adapter.
     */
    private VPullToRefreshListView listView;//当前月流量
    /**
     * Looked up once in onCreate; its simCardInfo lists are what querySimPlans refreshes and what
     * the adapter shows.
     */
    private Device simCard;
    private VodService cardService;
    private PlanAdapter planAdapter;
    private TextView emptyView;
    
    /**
     * Stores the list references it is handed rather than building its own, so the rows follow
     * whatever lists it was last given.
     */
    private class PlanAdapter extends BaseAdapter {
        private Context context;
        private List <BoughtRatePlan> curMonthPlans;
        private List <BoughtRatePlan> boughtRatePlans;
        
        public PlanAdapter(Context context, List <BoughtRatePlan> planList,
                           List <BoughtRatePlan> historyBoughtRatePlans) {
            this.context = context;
            this.curMonthPlans = planList;
            this.boughtRatePlans = historyBoughtRatePlans;
        }
        
        /**
         * The call is skipped, keeping the current rows, only when both lists are null; otherwise
         * both references are replaced and the list is redrawn.
         */
        public void updatePlans(List <BoughtRatePlan> planList,
                                List <BoughtRatePlan> historyBoughtRatePlans) {
            if(planList == null && historyBoughtRatePlans == null){
            	//什么也不做
            }else{
            	this.curMonthPlans = planList;
                this.boughtRatePlans = historyBoughtRatePlans;
            	notifyDataSetChanged();
            }
        }
        
        @Override
        public int getCount() {
            // Row count is current plus bought plus one separator, except that the separator is
            // dropped when there are no current-month plans: 2 current and 3 bought give 6 rows, 0
            // and 3 give 3, and 0 and 0 give 0.
            if((this.curMonthPlans.size() + this.boughtRatePlans.size()) == 0) return 0;
            else if((this.curMonthPlans.size() == 0) && (this.boughtRatePlans.size() != 0)){
                return this.boughtRatePlans.size();
            }
            else 
            return (this.curMonthPlans.size() + this.boughtRatePlans.size() + 1);
        }
        
        @Override
        public Object getItem(int position) {
            // Mirrors the layout from getCount: with 2 current plans, positions 0 and 1 are
            // current plans, 2 is the separator (null), and 3 maps to bought index 0; with no
            // current plans the position indexes the bought list directly.
            if (position < curMonthPlans.size())
                return curMonthPlans.get(position);
            if (curMonthPlans.size() == 0)
                return boughtRatePlans.get(position);
            //当前月套餐之后的一行是分隔行
            if (position == curMonthPlans.size())
                return null;
            return boughtRatePlans.get(position - curMonthPlans.size() - 1);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    Logger.debug("SimRatePlanDetailActivity", "position:" + position);
			ViewHolder holder;
	        // Rows are recycled: a view is inflated and its children cached in a ViewHolder tag
	        // only once, so every field below must be reset, since a reused view may last have
	        // shown a separator or a different kind of plan.
	        if (convertView == null) {
	            convertView = View.inflate(context, R.layout.sim_rate_detail_item, null);
	            holder = new ViewHolder();
	            holder.icon =  (ImageView)convertView.findViewById(R.id.activate_icon);
	            holder.monthText = (TextView) convertView.findViewById(R.id.month_tv);
	            holder.descriptionText = (TextView) convertView.findViewById(R.id.rateplan_description);
	            holder.dataText = (TextView) convertView.findViewById(R.id.total_data);
	            holder.durationText = (TextView) convertView.findViewById(R.id.rateplan_duration);
	            holder.spareDayText = (TextView) convertView.findViewById(R.id.spare_day);
	            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.root);
	            holder.lineLayout = (RelativeLayout) convertView.findViewById(R.id.line);
	            convertView.setTag(holder);
	        }
	        else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	     		        
            //展示更多套餐
            if ((position == (curMonthPlans.size())) && (position != 0)) {
                holder.lineLayout.setVisibility(View.VISIBLE);
                holder.rootLayout.setVisibility(View.GONE);
                return convertView;
            }            
            else {
                // A recycled view may come from a separator row, so both layouts are set back
                // explicitly.
                holder.lineLayout.setVisibility(View.GONE);
                holder.rootLayout.setVisibility(View.VISIBLE);
            }
	     
	        BoughtRatePlan plan = null;
            // Current-month rows get their own background and show days left to expiry; the else
            // branch hides the spare-day text again so a recycled row does not keep it.
            if (position < curMonthPlans.size()) {
	            plan = curMonthPlans.get(position);
	            holder.rootLayout.setBackgroundResource(R.drawable.sim_rate_detail_cur_month);
	            holder.spareDayText.setVisibility(View.VISIBLE);
	            holder.spareDayText.setText(String.format(getString(R.string.sim_rateplan_cur_month_spare_days), plan.toExpiryDays()));
	            holder.monthText.setText(plan.getCurMonthStr() + getString(R.string.comm_month));
	            holder.durationText.setText(plan.getCurMonDurationStr());
	        }
            else {
                // Same offset as getItem: skip the current plans and the separator, or use the
                // position as is when there are no current plans; with 2 current plans, position 4
                // reads bought index 1.
                int temp = position;
                if (curMonthPlans.size() == 0) temp = position - 0;
                else temp = position - curMonthPlans.size() - 1;
	            plan = boughtRatePlans.get(temp);
	            holder.rootLayout.setBackgroundResource(R.drawable.sim_rate_detail_other_month);
	            holder.spareDayText.setVisibility(View.GONE);
	            holder.monthText.setText(plan.getMonthStr() + getString(R.string.comm_month));
	            holder.durationText.setText(plan.getDurationStr());
	        }
	        
	        // The icon is shown only for type 3 plans.
	        holder.icon.setVisibility(plan.getSimRatePlan().getRatePlanType() == 3 ? View.VISIBLE : View.GONE);
            holder.dataText.setText(StringUtils.formatMegabytes(plan.getSimRatePlan().getRatePlanFlow().doubleValue()));
            //0：免费 1：主套 2：加量 3：激活
            if (plan.getSimRatePlan().getRatePlanType() == 1) {
                holder.descriptionText.setText(getString(R.string.sim_rateplan_detail_main_description,
                                                         plan.getSimRatePlan().getRatePlanPrice()));
            }
            else if (plan.getSimRatePlan().getRatePlanType() == 2) {
                holder.descriptionText.setText(getString(R.string.sim_rateplan_detial_increment_description,
                                                         plan.getSimRatePlan().getRatePlanPrice()));
            }
			else if(plan.getSimRatePlan().getRatePlanType() == 0) {
			    holder.descriptionText.setText(getString(R.string.sim_rateplan_detial_free_description)
			                                   + StringUtils.formatMegabytes(plan.getSimRatePlan().getRatePlanFlow().doubleValue()));
			}
            else if(plan.getSimRatePlan().getRatePlanType() == 3) {
                holder.descriptionText.setText(getString(R.string.sim_rateplan_detail_activate_description,
                                                         plan.getSimRatePlan().getRatePlanPrice()));
            }
		    
		    return convertView;
		}
        
    }
    
    /**
     * Caches a row's child views so findViewById runs only once per inflated row.
     */
    private static class ViewHolder {
        ImageView icon;
    	RelativeLayout rootLayout;
        RelativeLayout lineLayout;
        TextView monthText; //第几月
        TextView durationText;
        TextView descriptionText;
        TextView dataText;
        TextView spareDayText;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置标题栏
        getSupportActionBar().setTitle(R.string.activity_title_simcard_rateplan_detail);
        // 设置布局
        setContentView(R.layout.activity_sim_rate_plan_detail);
        // simCard is dereferenced without a null check from here on, so the extras must identify a
        // device the device service knows.
        simCard = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"),
                                              getIntent().getStringExtra("extra_bssid"));
        cardService = SdkCore.getInstance().vodService;
        
        listView = (VPullToRefreshListView) findViewById(R.id.cur_month_flow);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        // The adapter starts with the device's cached plan lists, so rows can show before the
        // query started in onResume returns.
        planAdapter = new PlanAdapter(this, simCard.simCardParamInfo.curMonthPlans, simCard.simCardParamInfo.boughtRatePlans);
        listView.setAdapter(planAdapter);
        emptyView = (TextView) findViewById(R.id.tv_empty);
    }
    
    @Override
    protected boolean isDeviceConnectionRequired() {
        // Tells the base activity that this page does not need a device connection.
        return false;
    }

    @Override
    public void onStart(){
        super.onStart();   
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Plans are re-queried on every resume, not only on first creation, so coming back to the
        // page refreshes them.
        onDeviceConfirmed();
    }

    // 后台查询套餐信息
    private void onDeviceConfirmed(){
        // querySimPlans runs off the UI thread; its integer result is not read, and onPostExecute
        // instead reads the device's simCardInfo lists after the query returns.
        TaskExecutor.execute(new AsyncTask<Object, Object, Integer>(){
            @Override
            protected Integer doInBackground(Object... params) {
                return cardService.querySimPlans(simCard);
            }
            // Runs on the UI thread: with both lists empty it swaps the list for the empty text,
            // otherwise it passes the lists to the adapter and shows the list again.
            @Override
            protected void onPostExecute(Integer result) {
                //更新套餐信息
                if(simCard.simCardParamInfo.curMonthPlans.size() == 0 && simCard.simCardParamInfo.boughtRatePlans.size() == 0){
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }else{
                    planAdapter.updatePlans(simCard.simCardParamInfo.curMonthPlans,
                                            simCard.simCardParamInfo.boughtRatePlans);
                    emptyView.setVisibility(View.GONE); 
                    listView.setVisibility(View.VISIBLE);
                }
            }});
    }
    
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the page, and the call still falls through to the superclass
        // afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
