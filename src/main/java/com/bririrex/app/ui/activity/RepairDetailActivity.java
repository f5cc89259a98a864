/*
 * Shows the after-sales repair records of one Repair, passed in the launching intent's extras, as
 * a paged pull-to-refresh list whose rows expand to reveal more detail. onCreate builds a header
 * with the model name, installs an empty adapter and requests page 1. loadPage makes sure the
 * network is up, fetchPage queries RepairService on a background task in pages of 10, and
 * showDetails appends the results and updates either the total line or the empty view. The
 * activity and its inner adapter share the paging flags and two sparse arrays that remember, for
 * each row position, whether the row is open and how tall its detail area is. Tapping a row
 * animates its detail area open or shut, and tapping a fault image opens a pager activity over all
 * of that record's images.
 */
package com.bririrex.app.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.AbstractCapability;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.repairmgr.model.Repair;
import com.bririrex.app.sdk.bz.repairmgr.model.RepairDetail;
import com.bririrex.app.sdk.bz.repairmgr.service.RepairService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 售后详情
 */
public class RepairDetailActivity extends AbsActionbarActivity {
    private static final String TAG = RepairDetailActivity.class.getSimpleName();

    private PullToRefreshListView listView;
    private TextView totalText;
    private View totalLayout;
    private View headerView;
    private TextView emptyText;
    private RepairDetailAdapter adapter;

    /**
     * Page number of the last result that arrived; pull-up asks for pageNumber + 1. It changes
     * only in onPostExecute, so a failed network check or a skipped fetch leaves it as it was.
     */
    private int pageNumber = 1;
    /**
     * Record read from the "repairDetail" extra; it stays null when the intent has no extras, and
     * the header then shows an empty model name. fetchPage reads its uuid for every request.
     */
    private Repair repair;
    private RepairService repairService;

    /**
     * Keyed by data position (header excluded); true while that row's detail area is open. It is
     * cleared on pull-down because the positions would otherwise point at rows of the old list.
     */
    private SparseBooleanArray expandedStates = new SparseBooleanArray();
    /**
     * Per position, the height the detail area was last animated to: the measured content height
     * after expanding, 0 after collapsing. getView reapplies it so a recycled row comes back at
     * the right size without animating.
     */
    private SparseIntArray expandedHeights = new SparseIntArray();
    /**
     * True until the first page result has been handled, so the initial page-1 load never clears
     * the adapter; any later page-1 result (pull-down) replaces the list instead of appending to
     * it.
     */
    private boolean firstPage = true;
    /**
     * Set once a page returns fewer than 10 items or none at all. While it is true, fetchPage
     * makes no request and only ends the refresh indicator; pull-down resets it.
     */
    private boolean lastPageLoaded = false;

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.repair_detail));
        setContentView(R.layout.activity_repair_detail);

        // The order of steps matters: repair must be read before initHeaderView uses its name, and
        // the header must exist before initListView attaches it to the list.
        this.repairService = SdkCore.getInstance().repairMgr;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.repair = (Repair) bundle.getSerializable("repairDetail");
        }
        this.emptyText = (TextView) this.findViewById(R.id.tv_no_repair_detail);

        this.initHeaderView();
        this.initListView();
        this.loadPage(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home (up) button closes this screen; every other item is left to the base activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initHeaderView() {
        // Inflated without a parent because ListView.addHeaderView attaches it later; the total
        // layout and text are kept in fields so showDetails can update them.
        this.headerView = LayoutInflater.from(this).inflate(R.layout.repair_detail_list_header, null);
        TextView modelText = (TextView) this.headerView.findViewById(R.id.tv_model);
        this.totalLayout = headerView.findViewById(R.id.repair_detail_total_layout);
        this.totalText = (TextView) this.headerView.findViewById(R.id.tv_total_repair_detail);
        String modelName = this.repair != null ? this.repair.name : "";
        modelText.setText(modelName);
    }

    private void initListView() {
        this.listView = (PullToRefreshListView) this.findViewById(R.id.ptr_list_view);
        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase<ListView> refreshView) {
                // Reset before requesting page 1; otherwise fetchPage would skip the request once
                // the last page had been reached, and refreshing would never reload.
                lastPageLoaded = false;
                expandedStates.clear();
                expandedHeights.clear();
                loadPage(1);
            }

            @Override
            public void onPullUpToRefresh(com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase<ListView> refreshView) {
                // Pull-up always asks for the page after the last one shown, e.g. page 3 after
                // pages 1 and 2 have arrived.
                loadPage(pageNumber + 1);
            }
        });

        // BOTH enables pull-down (reload from page 1) and pull-up (next page).
        this.listView.setMode(PullToRefreshBase.Mode.BOTH);
        // The header is added before setAdapter, which older ListView versions require; it also
        // shifts click positions by one, which onItemClick corrects.
        this.listView.getRefreshableView().addHeaderView(this.headerView);

        List<RepairDetail> detailList = new ArrayList<>();
        // The adapter works on this list directly; addDetails and clearDetails change it in place.
        this.adapter = new RepairDetailAdapter(this, detailList);
        this.listView.getRefreshableView().setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.adapter);
    }

    private void loadPage(final int page) {
        // The network manager must be ready before fetching. If preparing it fails, only a network
        // error toast is shown and no page is requested.
        if (!networkManager.isInternetConnected()) {
            networkManager.checkNetworkAndConnect(new AbstractCapability() {
                @Override
                public void applyFlags(boolean success, boolean timeout) {
                    // Only the success flag decides the branch; the timeout flag is not read here.
                    if (success) {
                        fetchPage(page);
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                        // Ends the pull indicator so it does not stay spinning after a failed
                        // network check.
                        onRefreshComplete();
                    }
                }
            });
        } else {
            fetchPage(page);
        }
    }

    private void fetchPage(final int page) {
        // Guards pull-up after the end of the data, so no empty request is sent for a page that
        // cannot exist.
        if (lastPageLoaded) {
            Logger.log(TAG, "is loaded last page");
            onRefreshComplete();
        } else {
            // doInBackground runs off the main thread and asks for 10 records of the given page;
            // onPostExecute runs on the main thread, where the adapter and views may be touched.
            TaskExecutor.execute(new AsyncTask<Object, Object, List<RepairDetail>>() {
                @Override
                protected List<RepairDetail> doInBackground(Object... params) {
                    return repairService.listRepairDetails(RepairDetailActivity.this.repair.uuid, page, 10);
                }

                @Override
                protected void onPostExecute(List<RepairDetail> repairDetails) {
                    super.onPostExecute(repairDetails);

                    // Clears only for a page-1 result that is not the first load and finds rows
                    // already shown. For example, after pages 1 to 3 a pull-down gives page == 1,
                    // firstPage false and 30 rows, so the list is emptied before the new rows are
                    // added.
                    if (page == 1 && !adapter.getDetails().isEmpty() && !firstPage) {
                        adapter.clearDetails();
                    }
                    firstPage = false;
                    // The page number advances only after a result arrives, even when that result
                    // is empty.
                    pageNumber = page;
                    showDetails(repairDetails);
                    onRefreshComplete();
                }
            });
        }
    }

    private void showDetails(List<RepairDetail> repairs) {
        // A null and an empty result are both treated as the end of the data. With 23 records,
        // pages 1 and 2 return 10 each and page 3 returns 3, so page 3 sets lastPageLoaded and the
        // total reads 23.
        if (repairs != null && !repairs.isEmpty()) {
            if (repairs.size() < 10) {
                lastPageLoaded = true;
            }
            this.adapter.addDetails(repairs);

            // The count shown is the number of rows loaded so far, not a total reported by the
            // server.
            this.totalText.setText(MessageFormat.format(getString(R.string.total_repair_detail_format), adapter.getDetails().size()));
            this.totalLayout.setVisibility(View.VISIBLE);
            this.emptyText.setVisibility(View.GONE);
        } else {
            lastPageLoaded = true;
            // When a later page is empty, rows already shown stay visible; the empty message
            // appears only if nothing is loaded at all.
            if (adapter.isEmpty()) {
                this.totalLayout.setVisibility(View.GONE);
                this.emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onRefreshComplete() {
        // Every loading path ends here, so the pull indicator is released 1000 ms after the result
        // is handled, never at once.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        }, 1000);
    }

    /**
     * Groups status codes into three labels: 3 and 5 show repair_ended, 1, 2, 4 and 6 show
     * being_accept, 7, 8 and 9 show repair_completed, and any other code shows an empty label.
     */
    private String getStatusText(int status) {
        Logger.log(TAG, "item status = " + status);
        String statusText;
        switch (status) {
            case 3:
            case 5:
                statusText = getString(R.string.repair_ended);
                break;
            case 1:
            case 2:
            case 4:
            case 6:
                statusText = getString(R.string.being_accept);
                break;
            case 7:
            case 8:
            case 9:
                statusText = getString(R.string.repair_completed);
                break;
            default:
                statusText = "";
        }
        return statusText;
    }

    /**
     * Renders the loaded RepairDetail rows and also handles row clicks; it reads and writes the
     * activity's expandedStates and expandedHeights, so expand state outlives view recycling.
     */
    private class RepairDetailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<RepairDetail> repairDetails;
        private LayoutInflater inflater;
        private Context context;

        RepairDetailAdapter(Context context, List<RepairDetail> details) {
            this.context = context;
            this.repairDetails = details;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return repairDetails.size();
        }

        public RepairDetail getDetail(int position) {
            return repairDetails.get(position);
        }

        @Override
        public Object getItem(int position) {
            return this.getDetail(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the data position; no stable id comes from the record.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Logger.log(TAG, "position = " + position);
            final RepairDetail detail = getDetail(position);
            final ViewHolder holder;
            // Standard holder pattern: views are looked up once per inflated row and kept in the
            // tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.repair_detail_list_item, parent, false);
                holder = new ViewHolder();
                holder.repairLayout = convertView.findViewById(R.id.repair_layout);
                holder.applyTimeText = (TextView) convertView.findViewById(R.id.tv_apply_time);
                holder.contentText = (TextView) convertView.findViewById(R.id.tv_service_content);
                holder.orderNumberText = (TextView) convertView.findViewById(R.id.tv_order_number);
                holder.serviceStatusText = (TextView) convertView.findViewById(R.id.tv_service_status);

                holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.repair_detail_layout);
                holder.logisticCompanyText = (TextView) convertView.findViewById(R.id.tv_logistic_company);
                holder.logisticNumberText = (TextView) convertView.findViewById(R.id.tv_logistic_number);
                holder.reasonTitleText = (TextView) convertView.findViewById(R.id.tv_reason_title);
                holder.reasonText = (TextView) convertView.findViewById(R.id.tv_refuse_reason);
                holder.descriptionTitleText = (TextView) convertView.findViewById(R.id.tv_description_title);
                holder.descriptionText = (EmojiconTextView) convertView.findViewById(R.id.tv_repair_description);
                holder.imagesLayout = (LinearLayout) convertView.findViewById(R.id.repair_images_layout);
                holder.firstImage = (ImageView) convertView.findViewById(R.id.iv_repair_first_image);
                holder.secondImage = (ImageView) convertView.findViewById(R.id.iv_repair_second_image);
                holder.thirdImage = (ImageView) convertView.findViewById(R.id.iv_repair_third_image);
                holder.expandButton = (ImageView) convertView.findViewById(R.id.iv_expand_repair_detail);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final int status = detail.status;
            // 申请时间
            holder.applyTimeText.setText(MessageFormat.format(getString(R.string.service_apply_time),
                    TimeUtils.formatShortDateTime(detail.applyTime, true)));
            // 服务内容
            holder.contentText.setText(MessageFormat.format(
                    getString(R.string.service_content_format), getString(R.string.in_guarantee_repair)));
            // 订单编号
            holder.orderNumberText.setText(MessageFormat.format(getString(R.string.service_odd_number_format),
                    detail.code));

            // 服务状态
            holder.serviceStatusText.setText(getStatusText(detail.status));
            // Statuses labelled ended or completed (3, 5, 7, 8, 9) are drawn in dark grey; every
            // other status, including unknown ones, is drawn in red.
            if (status == 3 || status == 5 || status == 7 || status == 8 || status == 9) {
                holder.serviceStatusText.setTextColor(ContextCompat.getColor(context, R.color.color_black_2f2f2f));
            } else {
                holder.serviceStatusText.setTextColor(ContextCompat.getColor(context, R.color.red_f36858));
            }

            holder.descriptionText.setString(detail.faultDes);

            // Only the text is filled here; whether the reason or logistics lines are visible is
            // decided by bindDetailVisibility when the row is open.
            if (status == 3 || status == 5) {
                holder.reasonText.setText(detail.reason);
            } else if (status == 7 || status == 8 || status == 9) {
                holder.logisticCompanyText.setText(
                        MessageFormat.format(getString(R.string.logistic_company_format),
                                detail.logisticsCompany));
                holder.logisticNumberText.setText(
                        MessageFormat.format(getString(R.string.logistic_number_format),
                                detail.logisticsCode));
            }

            // Image views are bound only when there are 1, 2 or 3 fault images, and each bound
            // view shares one click listener for this record.
            if (detail.faultImg != null && !detail.faultImg.isEmpty()) {
                ImageClickListener imageClickListener = new ImageClickListener(detail);
                int size = detail.faultImg.size();
                if (size == 1) {
                    Glide.with(context).load(detail.faultImg.get(0).img)
                            .into(holder.firstImage);
                    holder.firstImage.setOnClickListener(imageClickListener);
                    holder.firstImage.setVisibility(View.VISIBLE);
                    holder.secondImage.setVisibility(View.GONE);
                    holder.thirdImage.setVisibility(View.GONE);
                } else if (size == 2) {
                    Glide.with(context).load(detail.faultImg.get(0).img)
                            .into(holder.firstImage);
                    Glide.with(context).load(detail.faultImg.get(1).img)
                            .into(holder.secondImage);

                    holder.firstImage.setOnClickListener(imageClickListener);
                    holder.secondImage.setOnClickListener(imageClickListener);
                    holder.firstImage.setVisibility(View.VISIBLE);
                    holder.secondImage.setVisibility(View.VISIBLE);
                    holder.thirdImage.setVisibility(View.GONE);
                } else if (size == 3) {
                    Glide.with(context).load(detail.faultImg.get(0).img)
                            .into(holder.firstImage);
                    Glide.with(context).load(detail.faultImg.get(1).img)
                            .into(holder.secondImage);
                    Glide.with(context).load(detail.faultImg.get(2).img)
                            .into(holder.thirdImage);

                    holder.firstImage.setOnClickListener(imageClickListener);
                    holder.secondImage.setOnClickListener(imageClickListener);
                    holder.thirdImage.setOnClickListener(imageClickListener);
                    holder.firstImage.setVisibility(View.VISIBLE);
                    holder.secondImage.setVisibility(View.VISIBLE);
                    holder.thirdImage.setVisibility(View.VISIBLE);
                }
            }

            // A recycled view may still carry another row's height, so the height and visibility
            // are always reset from this position's saved state.
            ViewGroup.LayoutParams params = holder.detailLayout.getLayoutParams();
            if (expandedStates.get(position)) {
                // Uses the height saved by toggleExpand, so reopening the row after scrolling
                // needs no new measurement.
                params.height = expandedHeights.get(position);
                holder.detailLayout.setLayoutParams(params);
                bindDetailVisibility(detail, holder);
                holder.expandButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_arrow_up));
            } else {
                params.height = 0;
                holder.detailLayout.setLayoutParams(params);
                holder.reasonTitleText.setVisibility(View.GONE);
                holder.reasonText.setVisibility(View.GONE);
                holder.descriptionTitleText.setVisibility(View.GONE);
                holder.descriptionText.setVisibility(View.GONE);
                holder.logisticCompanyText.setVisibility(View.GONE);
                holder.logisticNumberText.setVisibility(View.GONE);
                holder.imagesLayout.setVisibility(View.GONE);
                holder.expandButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_arrow_down));
            }

            // The row header and the arrow both toggle the same way as onItemClick, flipping the
            // state currently saved for this position.
            holder.repairLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleExpand(!expandedStates.get(position), detail, holder, position);
                }
            });

            holder.expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleExpand(!expandedStates.get(position), detail, holder, position);
                }
            });

            return convertView;
        }

        /**
         * Chooses which detail lines are shown by status: 3 and 5 show the reason, 7, 8 and 9 show
         * the logistics company and number, and other codes show neither. The description is
         * always shown, and the images block only when there are fault images. It must run before
         * measureHeight so the measured height counts only the visible lines.
         */
        private void bindDetailVisibility(RepairDetail data, ViewHolder holder) {
            int status = data.status;
            if (status == 3 || status == 5) {
                holder.reasonTitleText.setVisibility(View.VISIBLE);
                holder.reasonText.setVisibility(View.VISIBLE);
                holder.logisticCompanyText.setVisibility(View.GONE);
                holder.logisticNumberText.setVisibility(View.GONE);
            } else if (status == 7 || status == 8 || status == 9) {
                holder.reasonTitleText.setVisibility(View.GONE);
                holder.reasonText.setVisibility(View.GONE);
                holder.logisticCompanyText.setVisibility(View.VISIBLE);
                holder.logisticNumberText.setVisibility(View.VISIBLE);
            } else {
                holder.reasonTitleText.setVisibility(View.GONE);
                holder.reasonText.setVisibility(View.GONE);
                holder.logisticCompanyText.setVisibility(View.GONE);
                holder.logisticNumberText.setVisibility(View.GONE);
            }
            holder.descriptionTitleText.setVisibility(View.VISIBLE);
            holder.descriptionText.setVisibility(View.VISIBLE);
            if (data.faultImg == null || data.faultImg.isEmpty()) {
                holder.imagesLayout.setVisibility(View.GONE);
            } else {
                holder.imagesLayout.setVisibility(View.VISIBLE);
            }
        }

        private int measureHeight(View view) {
            // Measures with the view's last measured width as an exact width and at most 2000 px
            // of height, so the result is the content height at the current width, capped at 2000.
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            return view.getMeasuredHeight();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Logger.log(TAG, "on item click position = " + position);
            // List positions include the header view. With one header, a tap at position 1 maps to
            // data index 0, and a tap on the header gives -1 and is ignored.
            int index = position - listView.getRefreshableView().getHeaderViewsCount();
            if (index < 0 || index >= getCount()) {
                return;
            }
            ViewHolder holder = (ViewHolder) view.getTag();

            RepairDetail detail = getDetail(index);
            toggleExpand(!expandedStates.get(index), detail, holder, index);
        }

        /**
         * Animates the detail area between 0 and its content height. Expanding from closed shows
         * the lines first, measures, say, 300 px, then animates 0 to 300. Collapsing re-measures
         * the content and animates from that height to 0, hiding the lines at the end.
         */
        private void toggleExpand(final boolean expand, final RepairDetail detail, final ViewHolder holder, final int position) {
            Logger.log(TAG, "expand position = " + position);
            int endHeight;
            int startHeight;
            if (expand) {
                expandedStates.put(position, true);
                bindDetailVisibility(detail, holder);
                endHeight = measureHeight(holder.detailLayout);
                startHeight = 0;
                holder.expandButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_arrow_up));
            } else {
                expandedStates.put(position, false);
                endHeight = 0;
                startHeight = measureHeight(holder.detailLayout);
                holder.expandButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_arrow_down));
            }
            // Stores the target height (300 or 0 in the example) so getView can restore this row
            // without animating.
            expandedHeights.put(position, endHeight);

            ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
            // The height change takes 500 ms.
            animator.setDuration(500);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int heightValue = (int) animation.getAnimatedValue();
                    // Each frame writes the animated height into the layout params and sets them
                    // again, so the list lays the row out at its new height.
                    holder.detailLayout.getLayoutParams().height = heightValue;
                    holder.detailLayout.setLayoutParams(holder.detailLayout.getLayoutParams());
                    // Hide the detail views once the collapse animation has finished
                    if (!expand && 0 == heightValue) {
                        holder.reasonTitleText.setVisibility(View.GONE);
                        holder.reasonText.setVisibility(View.GONE);
                        holder.descriptionTitleText.setVisibility(View.GONE);
                        holder.descriptionText.setVisibility(View.GONE);
                        holder.logisticCompanyText.setVisibility(View.GONE);
                        holder.logisticNumberText.setVisibility(View.GONE);
                        holder.imagesLayout.setVisibility(View.GONE);
                    }
                }
            });
            animator.start();
        }

        /**
         * Holds the row's views so getView and toggleExpand can reach them without searching
         * again.
         */
        private class ViewHolder {
            View repairLayout;
            TextView applyTimeText;
            TextView contentText;
            TextView orderNumberText;
            TextView serviceStatusText;
            LinearLayout detailLayout;
            TextView logisticCompanyText;
            TextView logisticNumberText;
            TextView reasonText;
            TextView reasonTitleText;
            TextView descriptionTitleText;
            EmojiconTextView descriptionText;
            LinearLayout imagesLayout;
            ImageView firstImage;
            ImageView secondImage;
            ImageView thirdImage;
            ImageView expandButton;
        }

        /**
         * Returns the adapter's own list, not a copy, so fetchPage checks exactly the rows on
         * screen.
         */
        public List<RepairDetail> getDetails() {
            return RepairDetailAdapter.this.repairDetails;
        }

        public void addDetails(List<RepairDetail> details) {
            // Appends, never replaces; fetchPage calls clearDetails first when a fresh page 1
            // should replace the list.
            RepairDetailAdapter.this.repairDetails.addAll(details);
            this.notifyDataSetChanged();
        }

        public void clearDetails() {
            RepairDetailAdapter.this.repairDetails.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public boolean isEmpty() {
            // Overridden to reflect only the data list; showDetails uses it to decide whether to
            // show the empty message.
            return RepairDetailAdapter.this.repairDetails.isEmpty();
        }

        /**
         * Opens the image pager for one record, starting at the image that was tapped.
         */
        private class ImageClickListener implements View.OnClickListener {
            private RepairDetail detail;

            ImageClickListener(RepairDetail details) {
                this.detail = details;
            }

            @Override
            public void onClick(View v) {
                int selectedImageIndex = 0;
                // Maps the tapped view to its image index; any other view leaves the index at 0.
                switch (v.getId()) {
                    case R.id.iv_repair_first_image:
                        selectedImageIndex = 0;
                        break;
                    case R.id.iv_repair_second_image:
                        selectedImageIndex = 1;
                        break;
                    case R.id.iv_repair_third_image:
                        selectedImageIndex = 2;
                        break;
                    default:
                }

                List<ResObj> resObjList = new ArrayList<>();
                // All of the record's images are passed, not only the tapped one, so the pager can
                // move between them; each remote path also gives the item its file name.
                for (int i = 0; i < detail.faultImg.size(); i++) {
                    Logger.log(TAG, "big image path = " + detail.faultImg.get(i).img);
                    ResObj imageObj = new ResObj();
                    imageObj.remotePath = detail.faultImg.get(i).img;
                    imageObj.name = FileUtils.getFileName(imageObj.remotePath);
                    imageObj.type = 17;
                    imageObj.createTime = System.currentTimeMillis();
                    resObjList.add(imageObj);
                }

                Intent intent = new Intent(context, OnroadImagesPagerActivity.class);
                // SINGLE_TOP reuses the pager activity if it is already on top instead of stacking
                // another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("hide_location", true);
                intent.putExtra("img_pos", selectedImageIndex);
                intent.putParcelableArrayListExtra("imgs_extr", (ArrayList<ResObj>) resObjList);
                startActivity(intent);
            }
        }
    }
}
