/*
 * Presents the user's repair records as swipeable cards in a ViewPager, with page-indicator dots,
 * a card count, a hotline link, and an add-repair entry shown when no card qualifies. onCreate
 * binds views and listeners, then checks the network and loads repairs in an AsyncTask. The result
 * is filtered, and then either the whole pager is rebuilt or a single card is swapped in place.
 * Each card's rows and action button depend on the repair's guarantee flag, its quality status and
 * its isSelected checkbox state. Child screens opened from a card return the card's position,
 * which sets applyPosition and needReload before the next load.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.AbstractCapability;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.repairmgr.model.Repair;
import com.bririrex.app.sdk.bz.repairmgr.service.RepairService;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener for the hotline text and the add-repair button, both
 * registered in saveRunningTime and handled in onClick.
 */
public class RepairActivity extends AbsActionbarActivity implements View.OnClickListener {
    private final static String TAG = RepairActivity.class.getSimpleName();

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    private TextView totalRepairText;
    private ViewPager viewPager;
    private RepairPagerAdapter pagerAdapter;
    private TextView hotlineText;
    private LinearLayout indicatorLayout;
    /**
     * Index of the dot currently drawn with the selected drawable. selectIndicator reads it to
     * reset the previous dot, and buildIndicators sets it back to 0 whenever dots are rebuilt.
     */
    private int currentIndicator;
    private View addRepairLayout;
    private TextView addRepairButton;

    /**
     * Taken from the SDK singleton in onCreate. listRepairs is called on it from the background
     * thread of the load task, never from the main thread in this class.
     */
    private RepairService repairManager;

    /**
     * Repair uuid passed by the launching intent and assigned only in onCreate. scrollToUuid uses
     * it to choose the card shown after a full reload.
     */
    private String uuid;
    /**
     * Set by onActivityResult when a child screen returns data. It is read and cleared in both
     * branches of the result handling in the load task, so it affects only the next load.
     */
    private boolean needReload = false;
    /**
     * Card index echoed back by the apply or logistic screen. The in-place swap uses it only after
     * the size and uuid checks pass.
     */
    private int applyPosition;



    @Override
    public void onClick(View v) {
        // Only the hotline text and the add-repair button register this listener, so other ids
        // fall through with no action.
        switch (v.getId()) {
            case R.id.tv_customer_service_hotline:
                dialHotline();
                break;
            case R.id.btn_add_repair:
                // Request code 6 routes the result to onActivityResult, which reconnects and
                // reloads regardless of result code or returned data.
                startActivityForResult(new Intent(this, DeviceSearchActivity.class), 6);
                break;
        }
    }

    private LoadingDialog loadingDialog;

    /**
     * Creates a dialog only while none is held, so a second call during loading keeps the first
     * dialog and ignores the new text. dismissLoading clears the field so the next call can create
     * again.
     */
    private void showLoading(String text) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this, text);
            loadingDialog.setTimeout(30);
        }
    }

    /**
     * The field is always cleared, so the next showLoading creates a new dialog even when the
     * previous one already closed itself.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.apply_repair));
        // The layout must be set before onDeviceConfirmed looks up views.
        setContentView(R.layout.activity_repair);
        repairManager = SdkCore.getInstance().repairMgr;

        uuid = getIntent().getStringExtra("uuid");
        // onDeviceConfirmed must run before saveRunningTime, which attaches listeners to the views
        // it finds. The load starts last because its callbacks write to those views and to the
        // adapter.
        onDeviceConfirmed();
        saveRunningTime();
        checkAppInitialized();

    }

    /**
     * The action-bar home arrow finishes the screen, and every other item is handled by the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Looks up the views and installs an adapter over an empty list. Cards arrive later, when the
     * load task fills that same list object.
     */
    private void onDeviceConfirmed() {

        totalRepairText = (TextView) findViewById(R.id.tv_total_repair);
        viewPager = (ViewPager) findViewById(R.id.repair_view_pager);
        List<Repair> repairs = new ArrayList<>();
        pagerAdapter = new RepairPagerAdapter(this, repairs);
        // The page margin leaves a gap between neighbouring cards while swiping.
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.pager_margin));
        viewPager.setAdapter(pagerAdapter);
        hotlineText = (TextView) findViewById(R.id.tv_customer_service_hotline);
        hotlineText.setText(buildHotlineText());
        addRepairLayout = findViewById(R.id.add_repair_layout);
        addRepairButton = (TextView) findViewById(R.id.btn_add_repair);
        indicatorLayout = (LinearLayout) findViewById(R.id.indicator_layout);

    }

    /**
     * Attaches the click listeners and the page-change listener. It uses hotlineText,
     * addRepairButton and viewPager, so it throws NullPointerException if called before
     * onDeviceConfirmed.
     */
    private void saveRunningTime() {
        hotlineText.setOnClickListener(this);
        addRepairButton.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Dots exist only when buildIndicators created them. With more than ten repairs
                // the layout is GONE, so selection updates are skipped.
                if (indicatorLayout.getVisibility() == View.VISIBLE) {
                    selectIndicator(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Maps a quality status code to the status label on a card. Codes 3 and 5 share the ended
     * label, and 7 to 9 share the completed one. An unknown code returns an empty string, so
     * status 10 would leave the label blank.
     */
    private String showWriteSettingsPrompt(int code) {
        String showText = "";
        switch (code) {
            case 1:
                showText = getString(R.string.repair_pending);
                break;
            case 2:
                showText = getString(R.string.repair_supplement);
                break;
            case 3:
            case 5:
                showText = getString(R.string.repair_ended);
                break;
            case 4:
                showText = getString(R.string.repair_receive);
                break;
            case 6:
                showText = getString(R.string.repair_in_process);
                break;
            case 7:
            case 8:
            case 9:
                showText = getString(R.string.repair_completed);
                break;
        }
        return showText;
    }

    /**
     * Picks the title shown beside the card's time value, using the same status codes. Codes 1, 3
     * and 5 share the apply-time title, and unknown codes give an empty title.
     */
    private String timeTitle(int code) {
        String title = "";
        switch (code) {
            case 1:
                title = getString(R.string.repair_apply_time);
                break;
            case 2:
                title = getString(R.string.acceptance_time);
                break;
            case 3:
            case 5:
                title = getString(R.string.repair_apply_time);
                break;
            case 4:
                title = getString(R.string.submission_time);
                break;
            case 6:
                title = getString(R.string.collection_item);
                break;
            case 7:
            case 8:
            case 9:
                title = getString(R.string.delivery_time);
                break;
        }
        return title;
    }

    /**
     * Starts a repair load, first asking networkManager to connect when it reports no internet. It
     * is called from onCreate, after apply or logistic results, and after a reconnect, so every
     * load in this class goes through here.
     */
    private void checkAppInitialized() {
        if (!networkManager.isInternetConnected()) {
            networkManager.checkNetworkAndConnect(new AbstractCapability() {
                @Override
                public void applyFlags(boolean supported, boolean needReCheck) {
                    // When the connection check reports unsupported, only a toast is shown and no
                    // load starts, so the pager keeps whatever cards it had.
                    if (supported) {
                        startVerifyPhoneActivity();
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                }

            });
        } else {
            startVerifyPhoneActivity();
        }
    }

    /**
     * Loads repairs off the main thread. onPreExecute shows the loading dialog, doInBackground
     * calls listRepairs through loadRepairs, and onPostExecute hands the list to showRepairs back
     * on the main thread, where the views may be touched.
     */
    private void startVerifyPhoneActivity() {
        TaskExecutor.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return loadRepairs(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                // The raw AsyncTask passes the result as an Object, so it is cast back to the list
                // returned by loadRepairs.
                showRepairs((List<Repair>) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading(getString(R.string.comm_waiting));
            }

            protected List<Repair> loadRepairs(Object... objects) {
                return repairManager.listRepairs();
            }

            protected void showRepairs(List<Repair> o) {
                super.onPostExecute(o);
                RepairActivity repairActivity = RepairActivity.this;
                // The dialog is dismissed before any branch, including the early finish below.
                repairActivity.dismissLoading();
                List<Repair> validRepairs = null;
                // A null list from listRepairs closes the screen. A non-null empty list instead
                // goes through the filter and shows the add-repair layout.
                if(o == null){
                    RepairActivity.this.finish();
                    return;
                }
                    validRepairs = filterValidRepairs(o);
                    // filterValidRepairs never returns null, so this branch covers an empty
                    // result. For example, if every repair lacks a model, the dots and count are
                    // hidden and the add-repair entry is offered.
                    if (validRepairs == null || validRepairs.isEmpty()) {
                        indicatorLayout.setVisibility(View.GONE);
                        totalRepairText.setVisibility(View.GONE);
                        addRepairLayout.setVisibility(View.VISIBLE);
                    } else {
                        // After returning from the apply or logistic screen, only the card at
                        // applyPosition is swapped in place, provided the fresh filtered list has
                        // the same length and the same card at that slot. Otherwise the pager is
                        // rebuilt.
                        if(RepairActivity.this.needReload == true
                                && validRepairs.size() == pagerAdapter.getCount()
                                && applyPosition < validRepairs.size()
                                && TextUtils.equals(validRepairs.get(applyPosition).uuid, pagerAdapter.getRepairs().get(applyPosition).uuid)){
                            // notifyDataSetChanged rebuilds every page, because getItemPosition
                            // returns POSITION_NONE while the adapter has items. The swapped card
                            // is therefore bound again from the fresh repair, including its
                            // isSelected state.
                            Repair repairItem = validRepairs.get(applyPosition);
                            pagerAdapter.getRepairs().set(applyPosition,repairItem);
                            pagerAdapter.notifyDataSetChanged();
                            RepairActivity.this.needReload = false;
                        }
                        else{
                            // Full reload path. Old page views are dropped, and the filtered
                            // repairs replace the adapter's existing list.
                            RepairActivity.this.needReload = false;
                            viewPager.removeAllViews();
                            pagerAdapter.getRepairs().clear();
                            pagerAdapter.addRepairs(validRepairs);
                            // Dots are rebuilt for the new count, and scrollToUuid posts a delayed
                            // jump instead of moving the pager now. When that jump changes the
                            // page, onPageSelected moves the selected dot away from index 0.
                            buildIndicators(validRepairs.size());
                            scrollToUuid(validRepairs);
                            totalRepairText.setVisibility(View.VISIBLE);
                            // MessageFormat inserts the filtered card count, validRepairs.size(),
                            // as the first argument of the card-count string.
                            totalRepairText.setText(MessageFormat.format(getString(R.string.your_repair_card_format), validRepairs.size()));
                            indicatorLayout.setVisibility(View.VISIBLE);
                            addRepairLayout.setVisibility(View.GONE);
                        }

                    }

            }
        });
    }

    /**
     * Keeps repairs that have a non-empty model and either no quality record or a quality time no
     * older than seven days. The window is 7*24*60*60*1000 = 604,800,000 ms, which fits in an int.
     * For example, a repair whose quality time is eight days old is dropped, while one from six
     * days ago is kept. Null or empty input returns a new empty list.
     */
    private List<Repair> filterValidRepairs(List<Repair> repairs) {
        List<Repair> repairList = new ArrayList<>();
        // Read once, so every repair is measured against the same instant.
        long currentTime = System.currentTimeMillis();
        if (repairs == null || repairs.isEmpty()) {
            return repairList;
        }
        for (Repair repair : repairs) {
            Logger.log(TAG, "uuid = " + repair.uuid);
            if (repair.model != null && !TextUtils.isEmpty(repair.model)) {
                if (repair.quality == null || currentTime - repair.quality.time <= 7 * 24 * 60 * 60 * 1000) {
                    repairList.add(repair);
                }
            }
        }
        return repairList;
    }

    /**
     * Clears and rebuilds the dots. More than ten repairs hides the layout and creates no dots.
     * Otherwise one dot per repair is added, the first drawn selected, and currentIndicator
     * restarts at 0. A size of zero just leaves the layout empty.
     */
    private void buildIndicators(int size) {
        indicatorLayout.removeAllViews();
        if (size > 10) {
            indicatorLayout.setVisibility(View.GONE);
        } else if (indicatorLayout.getChildCount() == 0) {
            for (int index = 0; index < size; index++) {
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Converts 8 dp to pixels with rounding. At density 2.0, 8 * 2.0 + 0.5 = 16.5
                // truncates to 16 px, and at density 1.5 it gives 12. The same value is used for
                // the width, height and right margin.
                params.rightMargin = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                params.width = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                params.height = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                imageView.setImageDrawable(index == 0 ? ContextCompat.getDrawable(this, R.drawable.repair_indicator_sel) : ContextCompat.getDrawable(this, R.drawable.repair_indicator_nor));
                indicatorLayout.addView(imageView, params);
            }
            currentIndicator = 0;
        }

    }

    /**
     * Resets the previously selected dot and highlights the dot at position. getChildAt returns
     * null for an index with no child, so missing dots are skipped without error, yet
     * currentIndicator still follows position.
     */
    private void selectIndicator(int position) {
        ImageView preView = (ImageView) indicatorLayout.getChildAt(currentIndicator);
        ImageView currentView = (ImageView) indicatorLayout.getChildAt(position);
        if (preView != null) {
            preView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.repair_indicator_nor));
        }
        if (currentView != null) {
            currentView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.repair_indicator_sel));
        }
        currentIndicator = position;
    }

    /**
     * Builds each card on demand from a shared list. The activity edits that list directly through
     * getRepairs, then calls notifyDataSetChanged.
     */
    private class RepairPagerAdapter extends PagerAdapter {
        /**
         * This is the list object passed to the constructor. The activity clears, fills and edits
         * it in place rather than replacing it.
         */
        private List<Repair> repairs;
        private Context context;
        private LayoutInflater inflater;

        RepairPagerAdapter(Context context, List<Repair> repairs) {
            super();
            this.context = context;
            this.repairs = repairs;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return repairs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity match is enough, because instantiateItem returns the card view itself as
            // the page key.
            return object == view;
        }

        /**
         * Appends rather than replaces, so the full reload clears the list first.
         */
        public void addRepairs(List<Repair> repairs) {
            this.repairs.addAll(repairs);
            notifyDataSetChanged();
        }

        public List<Repair> getRepairs(){
            return this.repairs;
        }

        /**
         * Returning POSITION_NONE whenever there are items makes ViewPager destroy and recreate
         * every page on notifyDataSetChanged. Both reload paths rely on this to refresh card
         * contents. With no items, the PagerAdapter default is returned.
         */
        @Override
        public int getItemPosition(Object object) {
            int count = getCount();
            if (count > 0) {
                return PagerAdapter.POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Repair repair = repairs.get(position);

            // Captured for the button listener, which passes it to the child screen.
            // onActivityResult later reads it back into applyPosition.
            final int position_t =  position;
            View view = this.inflater.inflate(R.layout.repair_list_item, container, false);

            TextView modelView = (TextView) view.findViewById(R.id.tv_model);
            TextView guaranteeView = (TextView) view.findViewById(R.id.tv_guarantee);
            TextView detailView = (TextView) view.findViewById(R.id.tv_repair_detail);
            View statusTopLine = view.findViewById(R.id.status_top_line);
            View statusBottomLine = view.findViewById(R.id.status_bottom_line);
            ImageView statusView = (ImageView) view.findViewById(R.id.iv_repair_status);
            TextView repairStatusText = (TextView) view.findViewById(R.id.tv_repair_status);
            TextView repairDescriptionView = (TextView) view.findViewById(R.id.tv_repair_description);
            TextView refuseReason = (TextView) view.findViewById(R.id.tv_refuse_reason);
            View oddNumberLayout = view.findViewById(R.id.odd_number_layout);
            TextView oddNumberText = (TextView) view.findViewById(R.id.tv_odd_number);
            View applyTimeLayout = view.findViewById(R.id.apply_time_layout);
            TextView applyTimeTitle = (TextView) view.findViewById(R.id.tv_apply_time_title);
            TextView applyTimeText = (TextView) view.findViewById(R.id.tv_apply_time);
            View logisticCompanyLayout = view.findViewById(R.id.logistic_company_layout);
            TextView logisticCompanyText = (TextView) view.findViewById(R.id.tv_logistic_company);
            View logisticNumberLayout = view.findViewById(R.id.logistic_number_layout);
            TextView logisticNumberText = (TextView) view.findViewById(R.id.tv_logistic_number);
            final TextView applyRepairBtn = (TextView) view.findViewById(R.id.btn_apply_repair);
            View cb_agreeLayout = view.findViewById(R.id.cb_agree_repair_layout);
            final CheckBox agreeCheckBox = (CheckBox) view.findViewById(R.id.cb_agree_repair);

            // The card title shows name, while the filter tests model.
            modelView.setText(repair.name);
            // Only 0 selects the out-of-guarantee label here. Any other value shows the
            // in-guarantee label, but the status section below requires exactly 1.
            if (repair.isGuaranteed == 0) {
                guaranteeView.setText(getString(R.string.over_guarantee));
                guaranteeView.setTextColor(ContextCompat.getColor(getAppContext(), R.color.comm_theme_color));
            } else {
                guaranteeView.setText(getString(R.string.in_guarantee));
                guaranteeView.setTextColor(ContextCompat.getColor(getAppContext(), R.color.black_2f));
            }

            // The detail screen receives the whole repair as a Serializable extra and is started
            // without a request code.
            detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getAppContext(), RepairDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("repairDetail", repair);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });


            applyRepairBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 2 opens the logistic screen with request code 3. Every other case,
                    // including a missing quality record, opens the apply screen with request code
                    // 0. Both screens receive the card position under their own extra key.
                    if(repair.quality != null && (repair.quality.status == 2)){
                            Intent logisticIntent = new Intent(getAppContext(), LogisticDeviceActivity.class);
                            Bundle logisticBundle = new Bundle();
                            logisticBundle.putInt("logisticDevicePosition", position_t);
                            logisticBundle.putSerializable("logisticDevice", repair);
                            logisticIntent.putExtras(logisticBundle);
                            startActivityForResult(logisticIntent, 3);
                        }
                        else{
                            Intent applyRepair = new Intent(getAppContext(), ApplyRepairActivity.class);
                            Bundle applyRepairBundle = new Bundle();
                            applyRepairBundle.putInt("applyRepairPosition", position_t);
                            applyRepairBundle.putSerializable("applyRepair", repair);
                            applyRepair.putExtras(applyRepairBundle);
                            startActivityForResult(applyRepair, 0);
                        }

                }
            });

            // The tag carries the repair, so the listener writes isSelected to the model rather
            // than only to the view. Pages are rebuilt on every data change, and rebinding from
            // isSelected restores both the box and the button state. setChecked runs before the
            // listener is attached, so binding itself does not trigger the listener.
            agreeCheckBox.setTag(repair);
            agreeCheckBox.setChecked(repair.isSelected);
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Repair modifiedRepair = (Repair) agreeCheckBox.getTag();
                    modifiedRepair.isSelected = buttonView.isChecked();
                        {
                            // The checkbox state enables or disables the apply button directly,
                            // using the same selected and unselected styles as the bind code
                            // below.
                            applyRepairBtn.setClickable(buttonView.isChecked());
                            applyRepairBtn.setEnabled(buttonView.isChecked());
                            if (buttonView.isChecked() == true) {
                                applyRepairBtn.setBackgroundResource(R.drawable.btn_repair_sel_bg);
                                applyRepairBtn.setTextColor(getResources().getColorStateList(R.color.btn_repair_sel_textcolor));
                            } else {
                                applyRepairBtn.setBackgroundResource(R.drawable.btn_repair_nor_bg);
                                applyRepairBtn.setTextColor(ContextCompat.getColor(context, R.color.color_a6a6a6));
                            }

                        }
                }
            });


            // Only isGuaranteed == 1 reaches the status section. Inside it, the quality status
            // decides which rows show. INVISIBLE keeps each hidden row's space, so the card's
            // height stays the same across states.
            if (repair.isGuaranteed == 1) {
                if (repair.quality != null) {
                    // Made visible before the switch, then hidden again by statuses 1, 4 and 6.
                    applyRepairBtn.setVisibility(View.VISIBLE);
                    int status = repair.quality.status;
                    repairStatusText.setText(showWriteSettingsPrompt(repair.quality.status));
                    repairDescriptionView.setText(repair.quality.des);
                    oddNumberText.setText(repair.quality.code);
                    applyTimeTitle.setText(timeTitle(repair.quality.status));
                    applyTimeText.setText(TimeUtils.formatShortDateTime(repair.quality.time, true));
                    switch (status) {
                        // Status 2 enables the button unconditionally with the supplement label
                        // and hides the checkbox, so no agreement tick is needed.
                        case 2:
                            applyRepairBtn.setClickable(true);
                            applyRepairBtn.setEnabled(true);
                            applyRepairBtn.setBackgroundResource(R.drawable.btn_repair_sel_bg);
                            applyRepairBtn.setTextColor(getResources().getColorStateList(R.color.btn_repair_sel_textcolor));
                            applyRepairBtn.setText(getString(R.string.supplement_message));
                            statusTopLine.setVisibility(View.VISIBLE);
                            statusBottomLine.setVisibility(View.VISIBLE);
                            statusView.setImageResource(R.drawable.ic_repair_supplement);
                            repairStatusText.setVisibility(View.VISIBLE);
                            repairDescriptionView.setVisibility(View.VISIBLE);
                            refuseReason.setVisibility(View.INVISIBLE);
                            oddNumberLayout.setVisibility(View.VISIBLE);
                            applyTimeLayout.setVisibility(View.VISIBLE);
                            logisticCompanyLayout.setVisibility(View.INVISIBLE);
                            logisticNumberLayout.setVisibility(View.INVISIBLE);
                            cb_agreeLayout.setVisibility(View.INVISIBLE);
                            break;
                        // Statuses 1, 4 and 6 differ only in their icon. The button and checkbox
                        // are hidden, so these cards only report progress.
                        case 1:
                        case 4:
                        case 6:
                            if (status == 1) {
                                statusView.setImageResource(R.drawable.ic_repair_pending);
                            } else if (status == 4) {
                                statusView.setImageResource(R.drawable.ic_repair_receive);
                            } else if (status == 6) {
                                statusView.setImageResource(R.drawable.ic_repair_process);
                            }
                            statusTopLine.setVisibility(View.VISIBLE);
                            statusBottomLine.setVisibility(View.VISIBLE);
                            repairStatusText.setVisibility(View.VISIBLE);
                            repairDescriptionView.setVisibility(View.VISIBLE);
                            refuseReason.setVisibility(View.INVISIBLE);
                            oddNumberLayout.setVisibility(View.VISIBLE);
                            applyTimeLayout.setVisibility(View.VISIBLE);
                            logisticCompanyLayout.setVisibility(View.INVISIBLE);
                            logisticNumberLayout.setVisibility(View.INVISIBLE);
                            applyRepairBtn.setVisibility(View.INVISIBLE);
                            cb_agreeLayout.setVisibility(View.INVISIBLE);
                            break;
                        // Ended cases show the refusal reason and gate the apply button on the
                        // checkbox. With isSelected false, the button stays disabled and grey
                        // until the box is ticked.
                        case 3:
                        case 5:
                            refuseReason.setText(MessageFormat.format(getString(R.string.refuse_reason_format), repair.quality.reason));
                            if (repair.isSelected) {
                                applyRepairBtn.setClickable(true);
                                applyRepairBtn.setEnabled(true);
                                applyRepairBtn.setBackgroundResource(R.drawable.btn_repair_sel_bg);
                                applyRepairBtn.setTextColor(getResources().getColorStateList(R.color.btn_repair_sel_textcolor));
                                applyRepairBtn.setText(getString(R.string.apply_repair));
                            } else {
                                applyRepairBtn.setClickable(false);
                                applyRepairBtn.setEnabled(false);
                                applyRepairBtn.setBackgroundResource(R.drawable.btn_repair_nor_bg);
                                applyRepairBtn.setTextColor(ContextCompat.getColor(context, R.color.color_a6a6a6));
                                applyRepairBtn.setText(getString(R.string.apply_repair));
                            }
                            statusTopLine.setVisibility(View.VISIBLE);
                            statusBottomLine.setVisibility(View.VISIBLE);
                            repairStatusText.setVisibility(View.VISIBLE);
                            statusView.setImageResource(R.drawable.ic_repair_ended);
                            repairDescriptionView.setVisibility(View.VISIBLE);
                            refuseReason.setVisibility(View.VISIBLE);
                            oddNumberLayout.setVisibility(View.VISIBLE);
                            applyTimeLayout.setVisibility(View.VISIBLE);
                            logisticCompanyLayout.setVisibility(View.INVISIBLE);
                            logisticNumberLayout.setVisibility(View.INVISIBLE);
                            cb_agreeLayout.setVisibility(View.VISIBLE);
                            break;
                        // Completed cases add the logistics company and number rows. The button is
                        // gated on the checkbox, as in the ended case.
                        case 7:
                        case 8:
                        case 9:
                            logisticCompanyText.setText(repair.quality.logisticsCompany);
                            logisticNumberText.setText(repair.quality.logisticsCode);
                            if (repair.isSelected) {
                                applyRepairBtn.setClickable(true);
                                applyRepairBtn.setEnabled(true);
                                applyRepairBtn.setBackgroundResource(R.drawable.btn_repair_sel_bg);
                                applyRepairBtn.setTextColor(getResources().getColorStateList(R.color.btn_repair_sel_textcolor));
                                applyRepairBtn.setText(getString(R.string.apply_repair));
                            } else {
                                applyRepairBtn.setClickable(false);
                                applyRepairBtn.setEnabled(false);
                                applyRepairBtn.setBackgroundResource(R.drawable.btn_repair_nor_bg);
                                applyRepairBtn.setTextColor(ContextCompat.getColor(context, R.color.color_a6a6a6));
                                applyRepairBtn.setText(getString(R.string.apply_repair));
                            }
                            statusTopLine.setVisibility(View.VISIBLE);
                            statusBottomLine.setVisibility(View.VISIBLE);
                            repairStatusText.setVisibility(View.VISIBLE);
                            statusView.setImageResource(R.drawable.ic_repair_completed);
                            repairDescriptionView.setVisibility(View.VISIBLE);
                            refuseReason.setVisibility(View.INVISIBLE);
                            oddNumberLayout.setVisibility(View.VISIBLE);
                            applyTimeLayout.setVisibility(View.VISIBLE);
                            logisticCompanyLayout.setVisibility(View.VISIBLE);
                            logisticNumberLayout.setVisibility(View.VISIBLE);
                            cb_agreeLayout.setVisibility(View.VISIBLE);
                            break;
                        // Any other status code hides all status rows but still offers the
                        // checkbox-gated apply button.
                        default:
                            statusTopLine.setVisibility(View.INVISIBLE);
                            statusBottomLine.setVisibility(View.INVISIBLE);
                            repairStatusText.setVisibility(View.INVISIBLE);
                            repairDescriptionView.setVisibility(View.INVISIBLE);
                            refuseReason.setVisibility(View.INVISIBLE);
                            oddNumberLayout.setVisibility(View.INVISIBLE);
                            applyTimeLayout.setVisibility(View.INVISIBLE);
                            logisticCompanyLayout.setVisibility(View.INVISIBLE);
                            logisticNumberLayout.setVisibility(View.INVISIBLE);
                            if (repair.isSelected) {
                                applyRepairBtn.setClickable(true);
                                applyRepairBtn.setEnabled(true);
                                applyRepairBtn.setBackgroundResource(R.drawable.btn_repair_sel_bg);
                                applyRepairBtn.setTextColor(getResources().getColorStateList(R.color.btn_repair_sel_textcolor));
                                applyRepairBtn.setText(getString(R.string.apply_repair));
                            } else {
                                applyRepairBtn.setClickable(false);
                                applyRepairBtn.setEnabled(false);
                                applyRepairBtn.setBackgroundResource(R.drawable.btn_repair_nor_bg);
                                applyRepairBtn.setTextColor(ContextCompat.getColor(context, R.color.color_a6a6a6));
                                applyRepairBtn.setText(getString(R.string.apply_repair));
                            }
                            cb_agreeLayout.setVisibility(View.VISIBLE);
                            break;
                    }

                } else {
                    // A guaranteed repair without a quality record has no status to show, so only
                    // the checkbox and the gated apply button remain.
                    statusTopLine.setVisibility(View.INVISIBLE);
                    statusBottomLine.setVisibility(View.INVISIBLE);
                    repairStatusText.setVisibility(View.INVISIBLE);
                    repairDescriptionView.setVisibility(View.INVISIBLE);
                    refuseReason.setVisibility(View.INVISIBLE);
                    oddNumberLayout.setVisibility(View.INVISIBLE);
                    applyTimeLayout.setVisibility(View.INVISIBLE);
                    logisticCompanyLayout.setVisibility(View.INVISIBLE);
                    logisticNumberLayout.setVisibility(View.INVISIBLE);
                    if (repair.isSelected) {
                        applyRepairBtn.setClickable(true);
                        applyRepairBtn.setEnabled(true);
                        applyRepairBtn.setBackgroundResource(R.drawable.btn_repair_sel_bg);
                        applyRepairBtn.setTextColor(getResources().getColorStateList(R.color.btn_repair_sel_textcolor));
                        applyRepairBtn.setText(getString(R.string.apply_repair));
                    } else {
                        applyRepairBtn.setClickable(false);
                        applyRepairBtn.setEnabled(false);
                        applyRepairBtn.setBackgroundResource(R.drawable.btn_repair_nor_bg);
                        applyRepairBtn.setTextColor(ContextCompat.getColor(context, R.color.color_a6a6a6));
                        applyRepairBtn.setText(getString(R.string.apply_repair));
                    }
                    cb_agreeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Cards with isGuaranteed other than 1 show only the title, the guarantee label
                // and the detail link.
                statusTopLine.setVisibility(View.INVISIBLE);
                statusBottomLine.setVisibility(View.INVISIBLE);
                repairStatusText.setVisibility(View.INVISIBLE);
                repairDescriptionView.setVisibility(View.INVISIBLE);
                refuseReason.setVisibility(View.INVISIBLE);
                oddNumberLayout.setVisibility(View.INVISIBLE);
                applyTimeLayout.setVisibility(View.INVISIBLE);
                logisticCompanyLayout.setVisibility(View.INVISIBLE);
                logisticNumberLayout.setVisibility(View.INVISIBLE);
                applyRepairBtn.setVisibility(View.INVISIBLE);
                cb_agreeLayout.setVisibility(View.INVISIBLE);
            }


            // The page must be added to the container here to satisfy PagerAdapter. destroyItem
            // removes the same view object.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /*自定义Handler 用于处理延迟加载页面问题*/
    private Handler handler = new WeakHandler<RepairActivity>(this) {
        @Override
        public void handleMessage(android.os.Message msg) {
            // The target page travels in msg.what, and the jump happens without animation.
            int page = msg.what;
            viewPager.setCurrentItem(page, false);
        }
    };

    /**
     * 滚动到对应uuid的小卡片上
     *
     * @param repairs 列表
     */
    private void scrollToUuid(List<Repair> repairs) {
        Logger.log(TAG, "scroll uuid = " + uuid);
        // Without a uuid, nothing is posted and the pager is not moved.
        if (uuid == null || TextUtils.isEmpty(uuid)) {
            return;
        }
        // Defaults to 0, so a uuid absent from the filtered list lands on the first card. This
        // happens, for example, when that repair was dropped by the seven-day rule.
        int scrollPosition = 0;
        for (int i = 0; i < repairs.size(); i++) {
            Repair repair = repairs.get(i);
            if (TextUtils.equals(uuid, repair.uuid)) {
                scrollPosition = i;
                Logger.log(TAG, "scrollPosition = " + scrollPosition);
                break;
            }
        }
        Message msg = Message.obtain();
        msg.what = scrollPosition;
        // Posted 300 ms later instead of applied at once. onDestroy removes any pending message,
        // so it cannot reach a destroyed activity.
        handler.sendMessageDelayed(msg, 300);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending scroll posted by scrollToUuid.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 3 and 0 come from a card's logistic and apply screens, and 6 comes from the device
        // search. resultCode is not checked, so any returned data triggers a reload. A missing
        // position extra falls back to 0, which the in-place check then compares by uuid.
        switch (requestCode) {
            case 3:
            {
                if(data != null){
                    applyPosition = data.getIntExtra("logisticDevicePosition",0);
                    needReload = true;
                    checkAppInitialized();
                }
                break;
            }
            case 0:
            {
                if(data != null){
                    applyPosition = data.getIntExtra("applyRepairPosition",0);
                    needReload = true;
                    checkAppInitialized();
                }
                break;
            }
            case 6:
            {
                reconnectAndReload();

                break;
            }

        }
    }
    /**
     * 重新连接后刷新维修列表
     *
     */
      private void reconnectAndReload() {
        // Shows the reconnect dialog when checkSupport is invoked, and dismisses it in either
        // applyFlags or applyLevel. Only applyFlags goes on to reload repairs, through
        // checkAppInitialized.
        networkManager.checkNetworkAndConnect(new CapabilityBase() {
                    @Override
                    public boolean checkSupport(boolean async, boolean monitor) {
                        showLoading(getString(R.string.repair_reconnect_network));
                        return false;
                    }

                    @Override
                    public boolean isSupported() {
                        return false;
                    }

                    @Override
                    public void applyFlags(boolean supported, boolean needReCheck) {
                        dismissLoading();
                        checkAppInitialized();
                    }

                    @Override
                    public void applyLevel(int ret) {
                        dismissLoading();
                    }
                }
        );
    }

    /**
     * Appends the number after the title and colours only the number. The span runs from the title
     * length to the title length plus the number length. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either edge uncoloured.
     */
    private SpannableStringBuilder buildHotlineText() {
        final String hotlineTitle = getString(R.string.consumer_hotLine);
        String hotline = "400-555-0100";
        SpannableStringBuilder styledText = new SpannableStringBuilder();
        styledText.append(hotlineTitle).append(hotline).setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue_2271f2)), hotlineTitle.length(), hotlineTitle.length() + hotline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledText;
    }

    private void dialHotline() {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
        // number here is a separate literal from the one shown by buildHotlineText, so both must
        // be edited together.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400-555-0100"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
