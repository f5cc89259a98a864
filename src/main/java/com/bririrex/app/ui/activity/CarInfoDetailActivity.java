/*
 * Lists a car's traffic violations in a pull-to-refresh list that pages only from the end, using
 * the CarInfo passed under "bundle_data_info". onCreate finds the views and the car, then
 * startVerifyPhoneActivity attaches ViolationListAdapter and calls loadViolations(true), and
 * setupList wires row clicks and pull-up paging. fetchViolations merges a fetched page into a new
 * list, and updateList puts that list in place of violationList, the shared state the adapter
 * reads for every row. A row's detail button opens ViolationOrderActiviyt with request code 100,
 * and a returned order removes the violation it names from the list.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.ViolationOrderInfo;
import com.bririrex.app.sdk.bz.report.model.ViolationInfo;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class CarInfoDetailActivity extends AbsActionbarActivity implements View.OnClickListener,PullToRefreshBase.OnPullDownRefreshListener<ListView> {
    private static String TAG="CarInfoDetailActivity";
    private PullToRefreshListView listView;
    private ViolationListAdapter adapter;
    /**
     * Replaced as a whole by updateList and shrunk by onActivityResult; its size decides the next
     * page number.
     */
    private List<ViolationInfo> violationList = new ArrayList<ViolationInfo>();
    private CarInfo carInfo;
    private LinearLayout emptyLayout;
    private ProgressBar progressBar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carinfo_detail_activity_layout);
        // onDeviceConfirmed must run first, because the next two calls use the listView,
        // emptyLayout and progressBar it finds.
        onDeviceConfirmed();
        startVerifyPhoneActivity();
        setupList();
    }

    private void onDeviceConfirmed() {
        getSupportActionBar().setTitle(R.string.violation_histoty);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        listView = (PullToRefreshListView) findViewById(R.id.carinfo_pull_refresh_list);
        progressBar = (ProgressBar)findViewById(R.id.wait_progress);
        carInfo = getIntent().getParcelableExtra("bundle_data_info");
    }
    /**
     * Shows the progress bar; checkAppInitialized, called from updateList, hides it again.
     */
    private void saveRunningTime() {
        if(progressBar.getVisibility()!=View.VISIBLE){
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    private void checkAppInitialized() {
        if(progressBar.getVisibility()!=View.GONE){
            progressBar.setVisibility(View.GONE);
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled, and super is called only in that case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    ViolationOrderInfo  info=data.getParcelableExtra("bundle_data_info");
                    // The returned order names its violation by orderDetails.id; without an order
                    // or its details the method returns before super.
                    if(info!=null&&info.orderDetails!=null){
                        Logger.info(TAG,"info "+info.id+" "+info.orderDetails.id);
                        adapter.notifyDataSetInvalidated();
                        boolean  flag = false;
                        for(ViolationInfo violationInfo:violationList){
                            if(violationInfo.id==info.orderDetails.id){
                                // The break right after the remove stops the for-each before it
                                // can hit ConcurrentModificationException, so only the first match
                                // is removed.
                                flag=violationList.remove(violationInfo);
                                Logger.info(TAG,"violationOrderInfos remove = "+flag+"  "+info.orderDetails.id);
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        return;
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void setupList() {
        // A row opens the violation's details.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CarInfoDetailActivity.this, ViolationDetailActivity.class);
                // The cast requires ViolationInfo to implement Parcelable, or it fails at run
                // time.
                intent.putExtra("bundle_data_info", (Parcelable) violationList.get(position));
                startActivity(intent);
            }
        });
        listView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    // Pulling down does nothing; the list mode allows pulling from the end only.
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Each pull-up asks for the next page without showing the progress bar.
                        loadViolations(false);
                    }
                });
    }

    /**
     * isProgress only decides whether onPreExecute shows the progress bar; updateList hides it in
     * either case.
     */
    private void loadViolations(final boolean isProgress) {
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                updateList((List<ViolationInfo>) result);
            }

            @Override
            protected Object doInBackground(Object params) {
                return fetchViolations(params);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(isProgress==true){
                    saveRunningTime();
                }
            }

            protected List<ViolationInfo> fetchViolations(Object params) {
                // Pages hold 10 items: 0 loaded gives page 1, 10 gives page 2, and 23 gives page
                // 3, which asks again for the partly loaded page; the contains check below drops
                // the repeats.
                int page = 1+violationList.size()/10;

                List<ViolationInfo> result =SdkCore.getInstance().trafficMgr.queryViolations(carInfo, page, 10);
                // A null or empty result returns the current list object itself, so updateList
                // only stops the refresh and reassigns the same list.
                List<ViolationInfo>  percentageInfos =violationList;
                if (result != null && !result.isEmpty()) {
                     percentageInfos = new ArrayList<ViolationInfo>();
                    percentageInfos.addAll(violationList);
                    for (ViolationInfo violationInfo : result) {
                        // contains relies on ViolationInfo.equals; because the new list grows as
                        // items are added, repeats within the same result are also skipped.
                        if (!percentageInfos.contains(violationInfo)) {
                            percentageInfos.add(violationInfo);
                        }
                    }
                }
                return percentageInfos;
            }


            protected void updateList(List<ViolationInfo> result) {
                checkAppInitialized();
                listView.onRefreshComplete();
                // The adapter is invalidated before the reference is swapped and then notified, so
                // it rereads the count and rows from the new list.
                adapter.notifyDataSetInvalidated();
                violationList=result;
                adapter.notifyDataSetChanged();
            }
        };
    }

    private void startVerifyPhoneActivity() {
        adapter = new ViolationListAdapter();
        // The empty layout is shown whenever the adapter's count is zero.
        listView.setEmptyView(emptyLayout);
        listView.setAdapter(adapter);
            // Matches the listener in setupList, where only onPullUpToRefresh loads data.
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        loadViolations(true);
    }

    class ViolationListAdapter extends BaseAdapter {
        @Override
        public Object getItem(int arg0) {
            return getViolation(arg0);
        }

        @Override
        public int getCount() {
            return violationList.size();
        }

        public ViolationInfo getViolation(int position) {
            return   violationList.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViolationViewHolder holder;
            if (convertView == null) {
                holder = new ViolationViewHolder();
                // Rows are inflated only when no recycled view is given; a recycled view brings
                // its holder through its tag.
                convertView = View.inflate(getBaseContext(), R.layout.violation_list_new_item, null);
                holder.emptyLayout = convertView.findViewById(R.id.empty_layout);
                holder.contentLayout = convertView.findViewById(R.id.content_layout);
                holder.timeText = (TextView) convertView.findViewById(R.id.violation_time_tv);
                holder.addText = (TextView) convertView.findViewById(R.id.violation_add_tv);
                holder.reasonText = (TextView) convertView.findViewById(R.id.violation_reason_tv);
                holder.fineText = (TextView) convertView.findViewById(R.id.violation_fine_tv);
                holder.pointText = (TextView) convertView.findViewById(R.id.violation_point_tv);
                holder.handleStatusText = (TextView) convertView.findViewById(R.id.handle_status_tv);
                holder.overFineLayout = convertView.findViewById(R.id.ll_over_fine);
                holder.overFineText = (TextView) convertView.findViewById(R.id.tv_violation_over_fine);
                holder.detailButton = (TextView) convertView.findViewById(R.id.tv_violation_order_detail);
                // Every row's detail button goes to the activity's onClick, which tells rows apart
                // by the id stored in the button's tag.
                holder.detailButton.setOnClickListener(CarInfoDetailActivity.this);
                holder.contentLayout.setTag(holder);
                convertView.setTag(holder);
            } else {
                holder = (ViolationViewHolder) convertView.getTag();
            }
            ViolationInfo violationInfo = getViolation(position);
            bindViolation(holder, violationInfo);
            return convertView;
        }

        private void bindViolation(ViolationViewHolder holder, ViolationInfo info) {
            // A null entry shows the row's empty layout instead of its content.
            if (info == null) {
                holder.emptyLayout.setVisibility(View.VISIBLE);
                holder.contentLayout.setVisibility(View.GONE);
            } else {
                // The tag is keyed by the button's own id and set on every bind, so a recycled
                // button always carries the id of the row now shown.
                holder.detailButton.setTag(R.id.tv_violation_order_detail,info.id);
                holder.emptyLayout.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.timeText.setText(info.violationTime);
                holder.addText.setText(info.violationLocation);
                holder.reasonText.setText(info.violationBehavior);
                holder.fineText
                        .setText(MessageFormat.format(getString(R.string.violation_fine_txt), info.fine));
                // Concatenating with "" passes text to setText, whatever numeric type
                // violationPoints has.
                holder.pointText.setText(info.violationPoints+"");
                holder.handleStatusText.setText(showWriteSettingsPrompt(info.handleStatus));
                if(info.hasOrder()){
                    holder.detailButton.setVisibility(View.VISIBLE);
                }else{
                    holder.detailButton.setVisibility(View.GONE);
                }
                // The overdue row appears only when payable is 0 and znj is positive. Example:
                // payable 0 with znj 50 shows it, while payable 1 hides it.
                if(0==info.payable && info.znj>0){
                    holder.overFineLayout.setVisibility(View.VISIBLE);
                    holder.overFineText
                            .setText(MessageFormat.format(getString(R.string.violation_fine_txt), info.znj));
                }else{
                    holder.overFineLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }


    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_violation_order_detail:
                // Unboxes the violation id that bindViolation stored on the button.
                int id=(Integer)view.getTag(R.id.tv_violation_order_detail);
                Logger.info(TAG,"id "+id);
                Intent intent = new Intent(this, ViolationOrderActiviyt.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("violation_id",id);
                // Request code 100 is the code onActivityResult checks to remove the violation.
                startActivityForResult(intent,100);
                break;
        }
    }

    /**
     * Maps a handle status to a label: 0 to 3 and any status not listed, such as 4 or 7, give
     * "handling", 5 gives "completed" and 6 gives "refund failed".
     */
    public String showWriteSettingsPrompt(int handleStatus) {
        String messageText = getString(R.string.violation_order_status_handling);
        switch (handleStatus) {
            case 0:
            case 1:
            case 2:
            case 3:
                messageText = getString(R.string.violation_order_status_handling);
                break;
            case 5:
                messageText = getString(R.string.violation_order_status_handle_completed);
                break;
            case 6:
                messageText = getString(R.string.violation_order_status_refund_fail);
                break;
        }
        return messageText;
    }

    public static class ViolationViewHolder {
        public View contentLayout;
        public TextView timeText;
        public TextView addText;
        public TextView reasonText;
        public TextView fineText;
        public TextView pointText;
        public TextView handleStatusText;
        public View emptyLayout;
        public View overFineLayout;
        public TextView overFineText;
        public TextView detailButton;
    }

    /**
     * Left empty; paging goes through the OnRefreshListener set in setupList.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    }

}
