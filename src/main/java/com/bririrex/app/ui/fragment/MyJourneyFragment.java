/*
 * Shows the user's recorded trips as a pull-to-refresh list under a totals header, and lets the
 * user select, share or delete trips. Background tasks (WeakAsyncTask subclasses run through
 * TaskExecutor) load the totals, the cached or fallback trip list and further remote trips. Their
 * results come back to the fragment on the UI thread, where journeyList is sorted and pushed into
 * JourneyAdapter. Checking the title-bar select box enters edit mode, in which row taps toggle
 * membership in selectedTracks and a bottom bar offers share or delete. Deletion is asynchronous:
 * deleteTracks asks MotionTrackManager, and the outcome returns through onMessage, which posts to
 * the main handler before onDeleteResult updates both the list and the manager's recentResfrags
 * cache.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.beltetix.filecache.FileCache;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.devicehandler.DeviceStateUtil;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackOptResult;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackTotalInfo;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.bz.hardware.AbstractCapability;
import com.bririrex.app.sdk.format.FormatUtils;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.DecimalFormatUtils;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.DateTimeFields;
import com.bririrex.app.ui.activity.ShareEditActivity;
import com.bririrex.app.ui.activity.TraceDetailActivity;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.task.WeakAsyncTask;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.VerticalLineDrawable;
import com.bririrex.app.ui.widget.cell.BaseCell;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Receives track-operation messages as a MsgListener and taps on the Me button as a click
 * listener; the message registration is made in onCreateView and undone in onDestroy.
 */
public class MyJourneyFragment extends AbsTabFragment implements View.OnClickListener, MsgListener {
    private JourneyAdapter adapter;
    private List<Resfrag> journeyList;
    private PullToRefreshListView pullListView;
    private TextView totalMileageText;
    private TextView totalDurationText;
    private TextView totalDurationDescText;
    private TextView yearText;
    private TextView firstMonthText;
    private TextView speedUpCountText;
    private TextView speedCutCountText;
    private TextView swerveCountText;
    private View headerView;
    /**
     * Set by bindTotalInfo when it attaches headerView to the list, and cleared when it detaches
     * it.
     */
    private boolean headerAdded;
    private MotionTrackManager trackManager;
    /**
     * First GPS trip in sorted order, found by onTracksLoaded and given to the adapter as its
     * initially expanded card; onRemoveItem clears it when that trip's row is removed.
     */
    private Resfrag firstGpsResfrag;
    private TextView tvMe;
    private CheckBox selectCheckBox;
    private CheckBox selectAllCheckBox;
    private TextView titleText;
    private View bottomBarView;
    /**
     * Kept as a field so the mode can recolour its line: grey normally, transparent in edit mode,
     * and white after leaving edit mode with an empty list.
     */
    private VerticalLineDrawable listBackground;
    private BottomDialog bottomDialog;
    private View bottomContainer;

    /**
     * Row index of the trip opened in TraceDetailActivity; onActivityResult removes that row when
     * the detail screen reports the trip deleted. Stays -1 until a trip is opened.
     */
    private int clickedPosition = -1;
    /**
     * True until the first MoreTracksTask result is handled; a task built while this is true
     * replaces the manager's recentResfrags cache instead of appending to it.
     */
    private boolean firstPage = true;
    /**
     * Filled from selectedTracks when the user confirms deletion, passed to deleteTracks, and
     * cleared when the result arrives or the selection is reset.
     */
    private List<MotionTrack> deleteTracks = new ArrayList<MotionTrack>();
    /**
     * Read from the IS_JUMP_FROM_SHARE intent extra; when true, paging and the totals header are
     * off, delete is hidden and edit mode starts at once.
     */
    private boolean fromShare = false;
    /**
     * True between enterEditMode and exitEditMode; while set, cards show selection marks and taps
     * toggle selection instead of opening details.
     */
    private boolean editMode = false;
    // 默认编辑处于不锁定状态
    private boolean bottomBarLocked;
    /**
     * Computed by updateShareButton: true with no selection or with exactly one GPS trip selected;
     * the share button only acts when it is true.
     */
    private boolean shareEnabled;
    /**
     * Raised only around the programmatic uncheck in updateSelectionState, so the select-all
     * listener keeps selectedTracks instead of clearing it.
     */
    private boolean ignoreCheckChange;
    /**
     * Trips picked in edit mode. Being a set, select-all can add every track again without
     * duplicates. Created in loadInitialData before any listener can read it.
     */
    private HashSet<MotionTrack> selectedTracks;
    /**
     * Written by deleteTracks before the request is sent and read by onDeleteResult once the list
     * has become empty.
     */
    private long minCreateTime;
    /**
     * Shown while a delete is in flight and dismissed by onDeleteResult whatever the outcome code.
     */
    private LoadingDialog loadingDialog;

    /**
     * Loads the overall trip totals off the UI thread and fills the list header with them.
     */
    static class TotalInfoTask extends WeakAsyncTask<MyJourneyFragment> {
        public TotalInfoTask(MyJourneyFragment target) {
            super(target);
        }

        @Override
        protected TrackTotalInfo doInBackground(Object... params) {
            return TrackTotalInfo.getLastInfo();
        }

        @Override
        protected void handleResult(Object result) {
            // The result is dropped if the host is null or no longer visible, so header views are
            // not touched once the screen has gone.
            MyJourneyFragment targetThumb = getHost();
            if (targetThumb != null) {
                if (!targetThumb.isVisible()) {
                    return;
                }
                targetThumb.bindTotalInfo((TrackTotalInfo) result);
            }
        }
    }

    static class TracksLoadTask extends WeakAsyncTask<MyJourneyFragment> {
        boolean fromShare;
        public TracksLoadTask(MyJourneyFragment target) {
            super(target);
            // The share flag is copied here, when the task is built, so the background step reads
            // no fragment state.
            this.fromShare = target.fromShare;
        }

        @Override
        protected List<Resfrag> doInBackground(Object... params) {
            // Share mode uses only the manager's cached trips; otherwise getResfragsWithFallback
            // supplies the list.
            return fromShare ? MotionTrackManager.init().getCachedResfrags() : MotionTrackManager.init().getResfragsWithFallback();
        }

        @Override
        protected void handleResult(Object result) {
            List<Resfrag> resfragList = (List<Resfrag>) result;
            MyJourneyFragment targetThumb = getHost();
            if (targetThumb != null) {
                if (!targetThumb.isVisible()) {
                    return;
                }
                // onTracksLoaded sorts this list in place and makes it journeyList itself.
                targetThumb.onTracksLoaded(resfragList);
            }
        }
    }

    /**
     * Loads further trips from the server relative to fromTime and merges them into both the
     * manager's recentResfrags cache and journeyList.
     */
    static class MoreTracksTask extends WeakAsyncTask<MyJourneyFragment> {
        private long fromTime;
        boolean reset;
        public MoreTracksTask(MyJourneyFragment target, long fromTime) {
            super(target);
            this.fromTime = fromTime;
            // Captured at construction, so the cache decision matches the fragment state when the
            // request was made even if firstPage changes while the task runs.
            this.reset = target.firstPage;
        }

        @Override
        protected List<Resfrag> doInBackground(Object... params) {
            List<Resfrag> moreList = MotionTrackManager.init().loadRemoteResfrags(fromTime, 10);
            // A non-empty result replaces the cache on the first page and is appended afterwards;
            // a null or empty result becomes an empty list so handleResult can always call addAll.
            if (moreList != null && moreList.size() > 0) {
                if (reset) {
                    MotionTrackManager.init().recentResfrags = moreList;
                } else {
                    MotionTrackManager.init().recentResfrags.addAll(moreList);
                }
            } else {
                moreList = new ArrayList<Resfrag>();
            }
            return moreList;
        }

        @Override
        protected void handleResult(Object result) {
            List<Resfrag> resfragList = (List<Resfrag>) result;
            MyJourneyFragment targetThumb = getHost();
            if (targetThumb != null) {
                if (!targetThumb.isVisible()) {
                    return;
                }
                if (reset) {
                    // Only a task built for the first page flips firstPage, so every later result
                    // appends to the cache.
                    targetThumb.firstPage = false;
                }
                targetThumb.journeyList.addAll(resfragList);
                // The list is re-sorted after every merge because new trips are simply appended to
                // its end.
                targetThumb.sortByCreateTime(targetThumb.journeyList);
                targetThumb.adapter.updateItems(targetThumb.journeyList);
            }
        }
    }

    /**
     * Runs on pull-up: asks the server for trips relative to the oldest listed trip and appends
     * any that come back.
     */
    private static class RefreshTask extends WeakAsyncTask<MyJourneyFragment> {
        private long latestTime;
        public RefreshTask(MyJourneyFragment target) {
            super(target);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MyJourneyFragment target = getHost();
            if (target != null) {
                // With no rows latestTime keeps its default of 0, and that is the value the
                // request sends.
                if (target.journeyList == null || target.journeyList.size() <= 0) {
                    return;
                }
                // Starts at the last row and walks back while create times keep falling; a rise
                // marks a newer day. With rows [D2 09:00, D2 10:00, D1 08:00, D1 12:00],
                // latestTime goes 12:00, then 08:00, then D2 10:00 is larger than 08:00 and ends
                // the walk, leaving D1 08:00, the oldest trip.
                this.latestTime = target.journeyList.get(target.journeyList.size()-1).track.createTime;
                for (int i = target.journeyList.size()-2; i > 0; i--) {
                    latestTime = Math.min(target.journeyList.get(i).track.createTime, latestTime);
                    if(target.journeyList.get(i).track.createTime > target.journeyList.get(i+1).track.createTime)
                        break;
                }
            }
        }

        @Override
        protected List<Resfrag> doInBackground(Object... params) {
            return MotionTrackManager.init().loadRemoteResfrags(latestTime, 10);
        }

        @Override
        protected void handleResult(Object result) {
            // A null or empty result adds nothing, but the pull indicator is completed whenever
            // the host still exists.
            List<Resfrag> resfragList = result != null?(List<Resfrag>)result:null;
            MyJourneyFragment targetThumb = getHost();
            if (targetThumb != null) {
                if (resfragList != null && resfragList.size() > 0) {
                    // journeyList is created here if the first load produced none, so a refresh
                    // can still fill an empty screen.
                    if (targetThumb.journeyList == null) {
                        targetThumb.journeyList = new ArrayList<Resfrag>();
                    }
                    targetThumb.journeyList.addAll(resfragList);
                    targetThumb.sortByCreateTime(targetThumb.journeyList);
                    targetThumb.adapter.updateItems(targetThumb.journeyList);
                    // Only the newly fetched trips are checked for the collect-data prompt.
                    targetThumb.showCollectTipIfNeeded(resfragList);
                }
                targetThumb.pullListView.onRefreshComplete();
            }
        }
    }

    /**
     * Prepares a GPS trip whose data sits at a URL for sharing by fetching its track detail and a
     * locally cached copy of the GPS data.
     */
    static class GpsFetchTask extends WeakAsyncTask<MyJourneyFragment> {
        private Resfrag resfrag;
        public GpsFetchTask(MyJourneyFragment target, Resfrag resfrag) {
            super(target);
            this.resfrag = resfrag;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean ret = true;
            String url = resfrag.track.gpsDataPath;
            // The cache key joins the owner's id and nickname with '@', so each user's data is
            // stored apart in CacheManager.dataCache.
            String path = CacheManager.dataCache.getCachedFile(resfrag.user.id + "@" + resfrag.user.nickName, url);
            // Both steps must succeed. On success gpsDataPath is replaced by the local path, so
            // ShareEditActivity gets a file path instead of the URL; otherwise handleResult shows
            // a network error toast.
            if (MotionTrackManager.init().cloudTrackApi.fetchTrackDetail(resfrag) == null || TextUtils.isEmpty(path)) {
                ret = false;
            } else {
                resfrag.track.gpsDataPath = path;
            }
            return ret;
        }

        @Override
        protected void handleResult(Object result) {
            MyJourneyFragment targetThumb = getHost();
            if (targetThumb != null) {
                if ((Boolean) result) {
                    targetThumb.openShareEdit((Parcelable) resfrag);
                } else {
                    ToastUtil.showShortRes(R.string.svr_network_err);
                }
            }
        }
    }

    /**
     * Builds the list, header, action bar and selection listeners, then starts loading.
     * loadInitialData must come last: in share mode initBottomBar checks selectCheckBox, and its
     * listener enters edit mode using the views and adapter set up here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_my_journey, container, false);
        // Register message listener.
        trackManager = MotionTrackManager.getInstance(this.getContext());
        // Message type 1052673 is the one onMessage handles; track operation results arrive
        // through it.
        trackManager.register(1052673, this);
        pullListView = view.findViewById(R.id.list_view);
        bottomContainer = view.findViewById(R.id.view_bottom);
        listBackground = new VerticalLineDrawable(getContext());
        listBackground.setLineColor(getResources().getColor(R.color.gray_d2d2d2));
        pullListView.getRefreshableView().setBackgroundDrawable(listBackground);
        // The coupling from share.
        fromShare = activity.getIntent().getBooleanExtra("IS_JUMP_FROM_SHARE", false);
        // Set up pull list view.
        if (fromShare||!GlobalConfig.isOnroadSupported()) {
            // Share mode and devices without on-road support get no totals header and no paging;
            // headerView stays null, and loadInitialData skips TotalInfoTask under the same
            // condition.
            pullListView.setMode(Mode.DISABLED);
        } else {
            // Create header view.
            headerView = inflater.inflate(R.layout.my_journey_head_list_item, null);
            bindTotalInfoViews(headerView);
            pullListView.getRefreshableView().addHeaderView(headerView);
            // Only pulling from the end is enabled and the pull-down callback is empty; pulling up
            // at the bottom calls refreshData to fetch more trips.
            pullListView.setMode(Mode.PULL_FROM_END);
            pullListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    //加载更多
                    refreshData();
                }
            });
        }
        // Set up the adapter.
        adapter = new JourneyAdapter(getContext(), this);
        pullListView.setAdapter(adapter);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View view1 = View.inflate(getContext(),R.layout.fragment_my_journey_actionbar,null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(view1, layoutParams);
        // When the action bar sits in a Toolbar, its padding and content insets are zeroed so the
        // custom title bar spans the full width.
        if(actionBar.getCustomView().getParent() instanceof Toolbar) {
            Toolbar parent = (Toolbar)actionBar.getCustomView().getParent();
            parent.setPadding(0, 0, 0, 0);
            parent.setContentInsetsAbsolute(0, 0);
        }
        tvMe = view1.findViewById(R.id.tv_me);
        selectAllCheckBox = view1.findViewById(R.id.tv_select_all);
        titleText = view1.findViewById(R.id.tv_my_journey);
        selectCheckBox = view1.findViewById(R.id.tv_my_journey_select);
        tvMe.setOnClickListener(this);
        // Other code enters and leaves edit mode by calling setChecked on this box, so this
        // listener is where the switch happens and its label follows the state.
        selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectCheckBox.setText(getString(R.string.album_fragment_select_file_back));
                    enterEditMode(null);
                } else {
                    exitEditMode();
                    selectCheckBox.setText(getString(R.string.share_already_select));
                }
            }
        });
        // Checking select-all adds every listed trip to selectedTracks; unchecking clears the
        // selection and pending deletions unless ignoreCheckChange marks it as a sync from
        // updateSelectionState. Both paths refresh the title count, share button and rows.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectAllCheckBox.setText(R.string.album_fragment_select_file_un_select);
                    if (journeyList != null && journeyList.size() != 0) {
                        for(Resfrag resfrag : journeyList) {
                            selectedTracks.add(resfrag.track);
                        }
                    }
                    if (!bottomBarLocked) {
                        updateShareButton();
                    }
                    if (editMode) {
                        titleText.setText(MessageFormat.format(getString(R.string.comm_title_choice_nums), selectedTracks.size()));
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    selectAllCheckBox.setText(R.string.comm_btn_check_all);
                    if (!ignoreCheckChange) {
                        selectedTracks.clear();
                        deleteTracks.clear();
                    }
                    if (!bottomBarLocked) {
                        updateShareButton();
                    }
                    if (editMode) {
                        titleText.setText(MessageFormat.format(getString(R.string.comm_title_choice_nums), selectedTracks.size()));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        loadInitialData();
        return view;
    }

    @Override
    public void onTabVisibleChanged(boolean hidden) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Undoes the register call made in onCreateView before the fragment is destroyed.
        trackManager.unregisterAll(this);
        super.onDestroy();
    }

    /**
     * Fetches more trips for pull-up after a login check. Failure paths complete the pull
     * indicator here, and RefreshTask completes it after its request.
     */
    private void refreshData() {
        LoginGate.LoginCallback cb = new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean islogined) {
                // When offline, the network manager first tries to connect, and the refresh runs
                // only if that succeeds.
                if (!networkManager.isInternetConnected()) {

                    networkManager.checkNetworkAndConnect(new AbstractCapability() {

                        @Override
                        public void applyFlags(boolean success, boolean isCache) {
                            if (success){
                                TaskExecutor.execute(new RefreshTask(MyJourneyFragment.this));
                            }else {
                                ToastUtil.showLongRes(R.string.svr_network_err);
                                // Posted so the view call runs on the main thread whatever thread
                                // delivers applyFlags.
                                postToMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pullListView.onRefreshComplete();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    TaskExecutor.execute(new RefreshTask(MyJourneyFragment.this));
                }
            }
        };

        // A true return ends the method and leaves the work to the callback; on false the pull
        // indicator is stopped here.
        if (LoginGate.requireLogin(activity, cb)) {
            return;
        } else {  // Stop the refresh indicator.
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    pullListView.onRefreshComplete();
                }
            });
        }
    }

    /**
     * Reloads trips relative to time after deletions emptied the list, connecting first if
     * offline; a failed connection only shows a toast.
     */
    private void loadTracksBefore(final long time) {
        if (!networkManager.isInternetConnected()) {
            networkManager.checkNetworkAndConnect(new AbstractCapability() {
                @Override
                public void applyFlags(boolean success, boolean isCache) {
                    if (success) {
                        requestTracks(time);
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                }
            });
        } else {
            requestTracks(time);
        }
    }

    private void requestTracks(final long time) {
        // Custom devices request nothing here; for others MoreTracksTask runs from the login
        // callback whatever islogined reports.
        if (!GlobalConfig.isCustomDevice()) {
            LoginGate.LoginCallback cb = new LoginGate.LoginCallback() {
                @Override
                public void onResult(boolean islogined) {
                    TaskExecutor.execute(new MoreTracksTask(MyJourneyFragment.this, time));
                }
            };
            LoginGate.requireLogin(activity, cb);
        }
    }

    /**
     * Offers a prompt to allow track data collection. It needs at least one trip lacking GPS data,
     * a device flag set, collection not yet allowed, the prompt not shown before, and on-road
     * support.
     */
    private void showCollectTipIfNeeded(List<Resfrag> resfragList) {
        if (resfragList == null) {
            return;
        }
        boolean needAllow = false;
        for (int i = 0; i < resfragList.size(); i++) {
            if (resfragList.get(i).track.isGpsTrackLack() && DeviceStateUtil.isAnyFlagSet(null)
                    && !SdkCore.getInstance().dataMgr.isTrackCollectAllowed() && !GlobalConfig.collectTipShown
                    && GlobalConfig.isOnroadSupported()) {
                needAllow = true;
                break;
            }
        }
        if (!needAllow)
        {
            return;
        }
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(getContext(), getLocalizedString(R.string.track_data_allow_collect_tip));
        dialog.setCancelVisible(true);
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only the confirm button grants permission; cancelling leaves collection as it
                // was.
                SdkCore.getInstance().dataMgr.setTrackCollectAllowed(true);
            }
        });
        // The flag is set before showing, so the prompt is not offered again even if the user
        // cancels.
        GlobalConfig.collectTipShown = true;
        dialog.show();
    }

    /**
     * Looks up the header's text views once; bindTotalInfo fills them later.
     */
    private void bindTotalInfoViews(View v) {
        totalMileageText = v.findViewById(R.id.tv_total_Mileage);
        totalDurationText = v.findViewById(R.id.tv_total_duration);
        totalDurationDescText = v.findViewById(R.id.tv_total_duration_description);
        yearText = v.findViewById(R.id.tv_year);
        firstMonthText = v.findViewById(R.id.tv_first_month);
        speedUpCountText = v.findViewById(R.id.tv_urgency_speed_up_counts);
        speedCutCountText = v.findViewById(R.id.tv_urgency_speed_cut_counts);
        swerveCountText = v.findViewById(R.id.tv_urgency_swerve_counts);
    }

    /**
     * Handles a tap on a GPS card's map or position area; rows without GPS data are ignored here.
     */
    private void onItemClicked(int position, View v) {
        if (journeyList.get(position).track.isGpsTrack()) {
            if (editMode) {
                // In edit mode the tap is forwarded to clickArea, whose listener is
                // hasGpsClickListener, so tapping either part of the card toggles its selection.
                JourneyAdapter.HasGpsHolder holder = (JourneyAdapter.HasGpsHolder)v.getTag();
                if (v.getId() == R.id.map_lly) {
                    holder.clickArea.performClick();
                } else if (v.getId() == R.id.rlyt_position) {
                    holder.clickArea.performClick();
                }
            } else {
                if (fromShare) {
                    shareResfrag(position);
                } else {
                    // The position is remembered so onActivityResult can remove this row if the
                    // trip is deleted there; request code 21 is the one onActivityResult checks.
                    clickedPosition = position;
                    Resfrag resfrag = journeyList.get(position);
                    if (resfrag.track != null) {
                        Intent intent = new Intent(getContext(), TraceDetailActivity.class);
                        intent.putExtra("from_which_activity", "MyJourneyFragment");
                        intent.putExtra("extra_resfrag", (Parcelable)resfrag);
                        startActivityForResult(intent, 21);
                    }
                }
            }
        }
    }

    /**
     * Counterpart of onItemClicked for cards without GPS data: a summary tap only matters in edit
     * mode, where clickArea runs noGpsClickListener to toggle selection.
     */
    private void onSummaryClicked(int position, View v) {
        if (editMode) {
            JourneyAdapter.NoGpsHolder holder = (JourneyAdapter.NoGpsHolder)v.getTag();
            if (v.getId() == R.id.rlyt_summary) {
                holder.clickArea.performClick();
            }
        }
    }

    private void onItemLongClicked(int position, View v) {
        // Checking the box first runs its listener, which enters edit mode, so the forwarded tap
        // below already sees editMode true and selects the long-pressed row.
        selectCheckBox.setChecked(true);
        if (v.getId() == R.id.rlyt_summary) {
            onSummaryClicked(position, v);
        } else {
            onItemClicked(position, v);
        }
    }

    /**
     * Starts an asynchronous delete: shows a loading dialog, saves the oldest listed create time
     * and asks the manager to delete; the result comes back through onMessage. A null or empty
     * list does nothing.
     */
    private void deleteTracks(List<MotionTrack> tracks) {
        if (tracks == null || tracks.size() == 0) {
            return;
        }
        loadingDialog = new LoadingDialog(getActivity(), "", "");
        loadingDialog.setBackgroundRes(R.color.white_translate_ff);
        loadingDialog.show();
        // 记录最早的创建时间，列表删空后从这里重新加载
        if (journeyList != null && journeyList.size() > 0) {
            // Same backwards walk as RefreshTask.onPreExecute, so minCreateTime ends as the
            // earliest time of the oldest day shown.
            minCreateTime = journeyList.get(journeyList.size()-1).track.createTime;
            for (int i = journeyList.size()-2; i > 0; i--) {
                minCreateTime = Math.min(journeyList.get(i).track.createTime, minCreateTime);
                if(journeyList.get(i).track.createTime > journeyList.get(i+1).track.createTime)
                    break;
            }
        }
        trackManager.deleteTracks(tracks);
    }

    /**
     * Applies a delete outcome: codes 0 and 4 count as success, 1 shows a failure toast, and any
     * other code changes nothing but the loading dialog.
     */
    private void onDeleteResult(int result, List<MotionTrack> tracks) {
        switch(result) {
            case 0:
            case 4:
                // Every row whose track equals a deleted track is removed from both journeyList
                // and the manager's shared recentResfrags, keeping the cache in step with the
                // screen.
                for(MotionTrack track : tracks) {
                    Iterator<Resfrag> iterator = journeyList.iterator();
                    while (iterator.hasNext()) {
                        Resfrag resfrag = iterator.next();
                        if (resfrag.track.equals(track)) {
                            iterator.remove();
                        }
                    }
                    Iterator<Resfrag> resfragIterator = MotionTrackManager.getInstance(getActivity()).recentResfrags.iterator();
                    while (resfragIterator.hasNext()) {
                        Resfrag resfrag = resfragIterator.next();
                        if (resfrag.track.equals(track)) {
                            resfragIterator.remove();
                        }
                    }
                }
                selectedTracks.clear();
                deleteTracks.clear();
                titleText.setText(MessageFormat.format(getString(R.string.comm_title_choice_nums), selectedTracks.size()));
                adapter.updateItems(journeyList);
                //当前journeyList为空，向服务器请求数据
                if (journeyList.isEmpty()) {
                    //全部删除，满足条件不选中
                    selectAllCheckBox.setChecked(false);
                    // The time saved by deleteTracks is where fetching starts again.
                    loadTracksBefore(minCreateTime);
                }
                ToastUtil.showShortRes(R.string.album_msg_all_file_deleted);
                // Unchecking the select box leaves edit mode through its listener.
                selectCheckBox.setChecked(false);
                break;
            case 1:
                ToastUtil.showShortRes(R.string.my_journey_journey_delete_fail);
                break;
            default:
                break;
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Removes one row after the detail screen reports the trip deleted. The manager's cache is
     * only trimmed for rows whose id is -1, inside a lock on this fragment.
     */
    private void onRemoveItem(int result, int position) {
        switch(result) {
            case 0:
            case 4:
                // Compared by reference, so firstGpsResfrag is cleared only when this exact row
                // goes.
                if (journeyList.get(position) == firstGpsResfrag) {
                    firstGpsResfrag = null;
                }
                Resfrag resfrag = journeyList.remove(position);
                this.selectedTracks.remove(resfrag.track);
                titleText.setText(MessageFormat.format(getString(R.string.comm_title_choice_nums), selectedTracks.size()));
                synchronized(this) {
                    if(trackManager.recentResfrags != null && resfrag.id == -1){
                        trackManager.recentResfrags.remove(resfrag);
                    }
                }
                adapter.updateItems(journeyList);
                //当前journeyList为空，向服务器请求数据
                if (journeyList.isEmpty()) {
                    // When the last row is removed, fetching restarts from the removed trip's
                    // create time.
                    loadTracksBefore(resfrag.track.createTime);
                }

                // For result 4 the removed trip is also queued in the manager's pendingResfrags,
                // creating that list if needed.
                if (result == 4) {
                    if (trackManager.pendingResfrags == null) {
                        trackManager.pendingResfrags = new ArrayList<Resfrag>();
                    }
                    trackManager.pendingResfrags.add(resfrag);
                }
                break;
            case 1:
                ToastUtil.showShortRes(R.string.my_journey_journey_delete_fail);
                break;
            default:
                break;
        }
    }

    /**
     * Shares the trip at position once ShareUtils runs its login flow. Edit mode is left first;
     * GPS data stored at a URL is fetched by GpsFetchTask before the share screen opens, and
     * anything else opens directly.
     */
    private void shareResfrag(final int position) {
        ShareUtils.shareFromActivity(activity, new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean islogined) {
                Resfrag resfrag = journeyList.get(position);
                selectCheckBox.setChecked(false);
                if (StringUtils.isUrl(resfrag.track.gpsDataPath)) {
                    prepareGpsAndShare(resfrag);
                } else {
                    openShareEdit((Parcelable) resfrag);
                }
            }
        });
    }

    private void prepareGpsAndShare(Resfrag resfrag) {
        TaskExecutor.execute(new GpsFetchTask(this, resfrag));
    }

    /**
     * The trip travels as a Parcelable under extra_resfrag, the same key the detail screen's
     * result is read with.
     */
    private void openShareEdit(Parcelable resfrag) {
        Intent shareIntent = new Intent(activity, ShareEditActivity.class);
        shareIntent.putExtra("extra_resfrag", resfrag);
        startActivity(shareIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with data counts; for request 21 a returned trip flagged
        // isDeleted removes the row at clickedPosition, passing 0 as a success code.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch(requestCode) {
            case 21:
                Resfrag resfrag = data.getParcelableExtra("extra_resfrag");
                if (resfrag == null) {
                   break;
                }
                if (resfrag.isDeleted) {
                    onRemoveItem(0, clickedPosition);
                }
            default:
                break;
        }
    }


    /**
     * sortByCreateTime sorts in place and returns the same list, so journeyList and resfragList
     * are one object and the GPS scan runs in sorted order. A null or empty load leaves
     * journeyList and the adapter as they were.
     */
    private void onTracksLoaded(List<Resfrag> resfragList) {
        if (resfragList != null && resfragList.size() > 0) {
            journeyList = sortByCreateTime(resfragList);
            for(int i = 0; i < resfragList.size(); i++) {

                if(resfragList.get(i).track.isGpsTrack()) {
                    firstGpsResfrag = resfragList.get(i);
                    break;
                }
            }
            // With no GPS trip in the list, firstGpsResfrag keeps its earlier value.
            adapter.setItemsExpanded(journeyList, this.firstGpsResfrag);
        }
    }

    /**
     * selectedTracks is created before initBottomBar because, in share mode, initBottomBar checks
     * the select box and enterEditMode reads selectedTracks.
     */
    private void loadInitialData() {
        selectedTracks = new HashSet<>();
        initBottomBar();
        TaskExecutor.execute(new TracksLoadTask(this));
        if (!fromShare && GlobalConfig.isOnroadSupported()) {
            // The totals header is loaded only outside share mode and with on-road support,
            // because otherwise the header views do not exist.
            TaskExecutor.execute(new TotalInfoTask(this));
        }
    }

    // Orders days newest first and create times ascending within the same day.
    private List<Resfrag> sortByCreateTime(List<Resfrag> resfragList) {
        if (resfragList == null) {
            resfragList = new ArrayList<Resfrag>();
        } else {
            // Example: trips on day 2 at 09:00 and 10:00 and on day 1 at 12:00 come out as day 2
            // 09:00, day 2 10:00, day 1 12:00. Equal times on one day compare as 0, and a null
            // list becomes a new empty list.
            Collections.sort(resfragList,new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    Resfrag a = (Resfrag) o1;
                    Resfrag b = (Resfrag) o2;
                    int ret = 0;
                    if (TimeUtils.isSameDay(a.track.createTime, b.track.createTime)) {
                        if (a.track.createTime > b.track.createTime) {
                            ret = 1;
                        } else if (a.track.createTime < b.track.createTime) {
                            ret = -1;
                        }
                    } else {
                        ret = a.track.createTime > b.track.createTime ? -1 : 1;
                    }
                    return ret;
                }
            });
        }
        return resfragList;
    }

    @Override
    protected boolean hasActionMenu() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Fills the totals header. A start or end time of 0 means there is no total to show, and the
     * header is left off the list.
     */
    private void bindTotalInfo(TrackTotalInfo info) {
        pullListView.getRefreshableView().removeHeaderView(headerView);
        if(info.strat == 0L || info.end == 0L) {
            if (headerAdded) {
                pullListView.getRefreshableView().removeHeaderView(headerView);
                headerAdded = false;
            }
            return;
        }
        if (!headerAdded) {
            pullListView.getRefreshableView().addHeaderView(headerView);
            headerAdded = true;
        }
        totalMileageText.setText(DecimalFormatUtils.formatKb(info.totalMileage));
        ((TextView)headerView.findViewById(R.id.tv_total_Mileage_unit)).setText(LengthUtils.pickByUnit(R.string.my_journey_mileage, R.string.my_journey_mileage_english));
        // splitDuration gives two parts: the first is shown as the number, the second is formatted
        // into the my_journey_time string.
        String[] splits = TimeUtils.splitDuration(info.totalTime);
        totalDurationText.setText(splits[0]);
        totalDurationDescText.setText(getContext().getString(R.string.my_journey_time, splits[1]));
        speedUpCountText.setText(String.valueOf(info.totalAccelerationNum));
        speedCutCountText.setText(String.valueOf(info.totalBrakesNum));
        swerveCountText.setText(String.valueOf(info.totalTurnNum));
        // The year and month of info.strat fill the year label and the my_journey_to_today string.
        DateTimeFields date = new DateTimeFields(info.strat);
        yearText.setText(String.valueOf(date.year) + getLocalizedString(R.string.comm_year));
        firstMonthText.setText(getContext().getString(R.string.my_journey_to_today, String.valueOf(date.month) + getLocalizedString(R.string.comm_month)));
    }

    @Override
    public boolean onMessage(int type, final Object data) {
        switch(type) {
            case 1052673:
                // Handling is posted to the main handler because it changes views, and any payload
                // that is not a TrackOptResult is ignored.
                VApplication.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if((data instanceof TrackOptResult)){
                            TrackOptResult trackOptResult = (TrackOptResult)data;
                            onTrackOptResult(trackOptResult);
                        }
                    }
                });
            default:
                break;
        }

        return false;
    }

    /**
     * Every TrackOptResult is handled as a delete result.
     */
    private void onTrackOptResult(TrackOptResult result) {
        onDeleteResult(result.result, result.trackList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_me:
                // The Me button closes the host activity.
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /**
     * Switches to selection: the Me button gives way to select-all, the title shows the count, the
     * bottom bar appears and cards redraw with selection marks. A non-null v is clicked only after
     * editMode is true, so its tap is treated as a selection.
     */
    public void enterEditMode(View v) {
        if (!editMode) {
            tvMe.setVisibility(View.GONE);
            selectAllCheckBox.setVisibility(View.VISIBLE);
            titleText.setText(MessageFormat.format(getString(R.string.comm_title_choice_nums), selectedTracks.size()));
            // Paging is off while editing; leaving edit mode restores PULL_FROM_END, or DISABLED
            // in share mode or without on-road support.
            pullListView.setMode(Mode.DISABLED);
            listBackground.setLineColor(getResources().getColor(R.color.comm_transparent_00));
            pullListView.getRefreshableView().setBackgroundDrawable(listBackground);
            selectAllCheckBox.setText(R.string.comm_btn_check_all);
            editMode = true;
            bottomDialog.requestShow();
            bottomContainer.setVisibility(View.VISIBLE);
            if (v != null) {
                v.performClick();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves selection mode, clearing the selection and pending deletions before cards redraw,
     * then restores the title bar and paging and hides the bottom bar. updateSelectionState runs
     * after editMode is false so the title returns to its normal text.
     */
    public void exitEditMode() {
        if (editMode) {
            selectedTracks.clear();
            deleteTracks.clear();
            adapter.notifyDataSetChanged();
            if (journeyList == null || journeyList.size() == 0) {
                listBackground.setLineColor(getResources().getColor(R.color.white_translate_ff));
                pullListView.getRefreshableView().setBackgroundDrawable(listBackground);
            } else {
                listBackground.setLineColor(getResources().getColor(R.color.gray_d2d2d2));
                pullListView.getRefreshableView().setBackgroundDrawable(listBackground);
            }
            tvMe.setVisibility(View.VISIBLE);
            selectAllCheckBox.setVisibility(View.GONE);
            // This runs the select-all listener, which clears the already empty selection again.
            selectAllCheckBox.setChecked(false);
            pullListView.setMode(fromShare || !GlobalConfig.isOnroadSupported() ? Mode.DISABLED : Mode.PULL_FROM_END);
            titleText.setText(R.string.my_journey);
            bottomDialog.dismiss();
            bottomContainer.setVisibility(View.GONE);
            editMode = false;
            updateSelectionState();
        }
    }

    /**
     * Enables share only for no selection or a single GPS trip. One GPS trip enables it; one trip
     * without GPS or any two trips disable it; an empty selection enables it, though the click
     * handler then rejects it with a toast.
     */
    private void updateShareButton() {
        MotionTrack currentTrack = null;
        //判断选中列表里面是否只包含一个元素，包含一个元素在进行比较的时候取出元素
        if (selectedTracks.size() == 1) {
            // The loop runs once and leaves currentTrack on the only selected trip; the size check
            // below guards its use.
            Iterator<MotionTrack> iterator = selectedTracks.iterator();
            while (iterator.hasNext()) {
                currentTrack = iterator.next();
            }
        }
        if (selectedTracks.size() > 1 || (selectedTracks.size() == 1 && !currentTrack.isGpsTrack())) {
            shareEnabled = false;
            ImageView shareImage = bottomBarView.findViewById(R.id.file_share_img);
            shareImage.setImageResource(R.drawable.mine_unshare_img);
            TextView shareText = bottomBarView.findViewById(R.id.file_share_text);
            shareText.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
        } else {
            shareEnabled = true;
            ImageView shareImage = bottomBarView.findViewById(R.id.file_share_img);
            shareImage.setImageResource(R.drawable.mine_share_img);
            TextView shareText = bottomBarView.findViewById(R.id.file_share_text);
            shareText.setTextColor(getResources().getColor(R.color.gray_80));
        }
    }

    /**
     * Builds the share/delete bar shown in a BottomDialog during edit mode, wiring both buttons to
     * one listener. In share mode delete is hidden and the select box is checked, which enters
     * edit mode at once.
     */
    private void initBottomBar() {
        View.OnClickListener bottomClickListener = new View.OnClickListener() {
            private int selectedIndex;
            @Override
            public void onClick(View v) {
                // Both guards give the same nothing-selected toast: one for an empty list, one for
                // an empty selection.
                if (journeyList != null && journeyList.isEmpty() && v.getId() != R.id.file_down_btn_lay) {
                    ToastUtil.showShortRes(R.string.album_msg_select_zero);
                    return;
                }
                if (selectedTracks.size() == 0) {
                    ToastUtil.showShortRes(R.string.album_msg_select_zero);
                    return;
                }
                switch (v.getId()) {
                    case R.id.file_share_btn_lay:
                        //只有一个文件并且是gps的情况下才能够点亮分享键
                        if (shareEnabled) {
                            // Past the guards, shareEnabled means exactly one trip is selected, so
                            // this loop finds its row index.
                            for (MotionTrack track : selectedTracks) {
                                for (int i = 0; i < journeyList.size(); i++) {
                                    if (journeyList.get(i).track.equals(track)) {
                                        selectedIndex = i;
                                    }
                                }
                            }
                            if (journeyList != null && journeyList.get(selectedIndex).track.isGpsTrack() && GlobalConfig.isOnroadSupported()) {
                                if (selectedTracks.size() == 1) {
                                    shareResfrag(selectedIndex);
                                }
                            }
                        }
                        break;
                    case R.id.file_delete_btn_lay:
                        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(activity, getString(R.string.album_con_confirm_delete_file));
                        // Matching tracks are collected only after the user confirms, then handed
                        // to deleteTracks; the result arrives later through onMessage.
                        dialog.setConfirmClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                for (MotionTrack track : selectedTracks) {
                                    for (Resfrag resfrag : journeyList) {
                                        if (resfrag.track.equals(track)) {
                                            deleteTracks.add(resfrag.track);
                                        }
                                    }
                                }
                                deleteTracks(deleteTracks);
                            }
                        });
                        dialog.setCancelVisible(true);
                        dialog.show();
                        break;
                    default:
                        break;
                }
            }
        };

        bottomBarView = View.inflate(getContext(), R.layout.album_file_bottom_layout_2new, null);
        bottomBarView.findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
        bottomBarView.findViewById(R.id.file_fave_btn_lay).setVisibility(View.GONE);
        bottomBarView.findViewById(R.id.file_delete_btn_lay_txt).setVisibility(View.GONE);
        bottomBarView.findViewById(R.id.file_down_btn_lay).setVisibility(View.GONE);
        // Share is only offered on devices with on-road support.
        bottomBarView.findViewById(R.id.file_share_btn_lay).setVisibility(GlobalConfig.isOnroadSupported() ? View.VISIBLE : View.GONE);
        bottomBarView.findViewById(R.id.file_share_btn_lay).setOnClickListener(bottomClickListener);
        bottomBarView.findViewById(R.id.file_delete_btn_lay).setOnClickListener(bottomClickListener);
        bottomDialog = new BottomDialog(getActivity(), bottomBarView);
        if (fromShare) {
            View deleteView = bottomBarView.findViewById(R.id.file_delete_btn_lay);
            deleteView.setVisibility(View.GONE);
            selectCheckBox.setChecked(true);
        } else {
            View deleteView = bottomBarView.findViewById(R.id.file_delete_btn_lay);
            deleteView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the title count, share button and select-all box in step with selectedTracks after
     * each toggle. With 3 rows, selecting the third checks select-all; deselecting one of 3
     * unchecks it with ignoreCheckChange raised, so the other 2 stay selected.
     */
    private void updateSelectionState() {
        int count = selectedTracks.size();
        // 如果底部栏没有锁定，则进行更新
        if (!bottomBarLocked) {
            updateShareButton();
        }
        if (editMode) {
            titleText.setText(MessageFormat.format(getString(R.string.comm_title_choice_nums), count));
        } else {
            titleText.setText(R.string.my_journey);
        }
        //判断是否与adapter的长度相等，如果相等勾选全选，不相等则取消勾选
        if (journeyList == null || journeyList.size() == 0 || count != journeyList.size()) {
            ignoreCheckChange = true;
            selectAllCheckBox.setChecked(false);
            ignoreCheckChange = false;
        } else {
            selectAllCheckBox.setChecked(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        //当前处于编辑模式需要拦截返回键
        if (editMode) {
            // Unchecking runs the select box listener, which calls exitEditMode.
            selectCheckBox.setChecked(false);
            return true;
        }
        return false;
    }

    /**
     * Renders journeyList as two kinds of cards, for trips with and without GPS data, keeping at
     * most one GPS card expanded to show its map.
     */
    private class JourneyAdapter extends BaseAdapter {
        private final float cardHeight;
        private Context context;
        private List<Resfrag> items;
        private MyJourneyFragment fragment;
        /**
         * Last expanded item.
         */
        private Resfrag expandedItem;

        public JourneyAdapter(Context context, MyJourneyFragment frag) {
            this(context, frag, null);
        }

        public JourneyAdapter(Context context, MyJourneyFragment frag, List<Resfrag> items) {
            this.context = context;
            this.items = items;
            this.fragment = frag;
            // Card height is a 16:9 share of the screen width minus 48dp. If the screen is 1080px
            // wide and 48dp is 144px, this gives (1080 - 144) * 0.5625 = 526.5, used as 526 once
            // cast.
            cardHeight = (DisplayUtils.getDisplayMetrics(context).widthPixels
                    - DisplayUtils.dpToPx(context, 48)) * 0.5625F;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Binding runs for new and recycled views alike, so each visual state set in bind must
            // be set on both branches of its condition.
            Resfrag resfrag = (Resfrag) getItem(position);
            // The previous item decides whether this row shows a date label; the first row has
            // none, so its label is shown.
            Resfrag prevResfrag = position > 0?(Resfrag) getItem(position-1):null;
            BaseCell holder = null;
            if (convertView == null) {
                // The holder type follows the row's view type, so a recycled view comes with the
                // matching holder.
                holder = createHolder(position);
                convertView = holder.createView(this.context, parent);
                convertView.setTag(holder);
            } else {
                holder = (BaseCell) convertView.getTag();
            }
            // Fill the layout.
            holder.bind(this.context, resfrag, prevResfrag, position, holder);
            return convertView;
        }

        /**
         * Applies the edit-mode look to whichever holder type it gets; each holder's bind calls it
         * last.
         */
        private void bindItem(BaseCell view, Resfrag resfrag) {
            if (view instanceof NoGpsHolder) {
                bindNoGpsHolder((NoGpsHolder) view, resfrag);
            } else if (view instanceof HasGpsHolder) {
                bindHasGpsHolder((HasGpsHolder) view, resfrag);
            }
        }

        /**
         * In edit mode the trip content is hidden and only the selection mark and highlight show;
         * outside it the content returns and the highlight is reset.
         */
        private void bindNoGpsHolder(NoGpsHolder holder, Resfrag resfrag) {
            if (MyJourneyFragment.this.editMode) {
                holder.noGpsItemLayout.setVisibility(View.GONE);
                holder.selectIcon.setVisibility(View.VISIBLE);
                if (MyJourneyFragment.this.selectedTracks.contains(resfrag.track)) {
                    holder.selectFrame.setBackgroundResource(R.drawable.bg_my_journey_item_translate_30_bottom_and_top);
                    holder.selectIcon.setBackgroundResource(R.drawable.bg_select_tag);
                } else {
                    holder.selectFrame.setBackgroundResource(R.color.white_translate_ff);
                    holder.selectIcon.setBackgroundResource(R.drawable.bg_my_journey_unselect_tag);
                }
            } else {
                holder.selectFrame.setBackgroundResource(R.color.white_translate_ff);
                holder.selectIcon.setVisibility(View.GONE);
                holder.noGpsItemLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * In edit mode the position area gives way to the selection layout, with shades and frame
         * showing whether the trip is selected; outside it all selection visuals are cleared.
         */
        private void bindHasGpsHolder(HasGpsHolder holder, Resfrag resfrag) {
            if (MyJourneyFragment.this.editMode) {
                holder.selectLayout.setVisibility(View.VISIBLE);
                holder.positionLayout.setVisibility(View.GONE);
                if (MyJourneyFragment.this.selectedTracks.contains(resfrag.track)) {
                    holder.selectIcon.setBackgroundResource(R.drawable.bg_select_tag);
                    holder.shadeBottom.setBackgroundResource(R.drawable.bg_my_journey_item_translate_30_bottom);
                    holder.shadeTop.setBackgroundResource(R.drawable.bg_my_journey_item_translate_30_top);
                    holder.selectFrame.setVisibility(View.VISIBLE);
                } else {
                    holder.shadeBottom.setBackgroundResource(R.color.white_translate_ff);
                    holder.shadeTop.setBackgroundResource(R.color.white_translate_ff);
                    holder.selectFrame.setVisibility(View.GONE);
                    holder.selectIcon.setBackgroundResource(R.drawable.bg_my_journey_unselect_tag);
                }
            } else {
                holder.shadeBottom.setBackgroundResource(R.color.white_translate_ff);
                holder.shadeTop.setBackgroundResource(R.color.white_translate_ff);
                holder.selectFrame.setVisibility(View.GONE);
                holder.selectLayout.setVisibility(View.GONE);
                holder.positionLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, matching the codes 0 and 1 returned by getItemViewType.
            return ItemType.values().length;
        }

        /**
         * typeOf yields only the two enum values, so the holder is one of the two classes below.
         */
        private BaseCell createHolder(int position) {
            BaseCell holder = null;
            switch (typeOf(position)) {
                case HAS_GPS:
                    holder = new HasGpsHolder();
                    break;
                case NO_GPS:
                    holder = new NoGpsHolder();
                    break;
                default:
                    break;
            }
            return holder;
        }

        /**
         * @param items items will be shown at UI.
         * @param expandedItem The specific item to display in an expanded form.
         */
        public void setItemsExpanded(List<Resfrag> items, Resfrag expandedItem) {
            this.expandedItem = expandedItem;
            updateItems(items);
        }

        /**
         * Passing the same list object only redraws. Otherwise an existing list is cleared and
         * refilled, and only when there is none is the caller's list adopted by reference. After
         * setItemsExpanded(journeyList, ...) that reference is journeyList itself, so later calls
         * with journeyList take the first branch.
         */
        public void updateItems(List<Resfrag> items) {
            if (items == this.items) {
                notifyDataSetChanged();
                return;
            }
            if (this.items != null) {
                this.items.clear();
                if (items != null && items.size() != 0) {
                    this.items.addAll(items);
                }
            } else {
                this.items = items;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return typeOf(position).getCode();
        }

        private ItemType typeOf(int position) {
            return hasGps(position) ? ItemType.HAS_GPS : ItemType.NO_GPS;
        }

        /**
         * Every row must carry a track, since its view type is read from it.
         */
        private boolean hasGps(int position) {
            Resfrag resfrag = (Resfrag)getItem(position);
            return resfrag.track.isGpsTrack();
        }

        /**
         * Card for a trip without GPS data: start and end times, score and driving event counts,
         * with a selection mark in edit mode.
         */
        public class NoGpsHolder extends BaseCell<Resfrag> implements View.OnClickListener, View.OnLongClickListener {
            public RelativeLayout noGpsItemLayout;
            public ImageView selectIcon;
            private ImageView indicatorPoint;
            private TextView startTimeText;
            private TextView endTimeText;
            private TextView speedUpCountText;
            private TextView speedCutCountText;
            private TextView swerveCountText;
            private TextView driveScoreText;
            private TextView traceDateText;
            private RelativeLayout summaryLayout;
            private View divider;
            private LinearLayout scoreLayout;
            public FrameLayout selectFrame;
            private LinearLayout noGpsTimeLayout;
            public Resfrag resfrag;
            public LinearLayout clickArea;
            @Override
            public void bind(Context context, Resfrag resfrag, Resfrag prevResfrag, int position, BaseCell holder) {
                this.resfrag = resfrag;
                this.position = position;
                MotionTrack track = resfrag.track;
                long localTime = track.createTime;
                long startTime = track.createTime;
                // totalTime is multiplied by 1000 before being added to the millisecond
                // createTime; a totalTime of 1800 ends 30 minutes after the start.
                long endTime = startTime + 1000L*track.totalTime;
                long prevLocalTime = 0L;
                if (prevResfrag != null) {
                    prevLocalTime = prevResfrag.track.createTime;
                }
                // Today's trips get the red dot and theme colour; older ones show their formatted
                // date in grey.
                if(DateUtils.isToday(localTime)) {
                    traceDateText.setText(context.getString(R.string.date_today));
                    indicatorPoint.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_my_journey_red_point));
                    driveScoreText.setTextColor(context.getResources().getColor(R.color.comm_theme_color));
                    speedCutCountText.setTextColor(context.getResources().getColor(R.color.comm_theme_color));
                    speedUpCountText.setTextColor(context.getResources().getColor(R.color.comm_theme_color));
                    swerveCountText.setTextColor(context.getResources().getColor(R.color.comm_theme_color));
                } else {
                    traceDateText.setText(TimeUtils.formatTime(localTime, FormatUtils.getDateFormat(), true));
                    indicatorPoint.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_my_journey_gray_point));
                    driveScoreText.setTextColor(context.getResources().getColor(R.color.gray_98a5ab));
                    speedCutCountText.setTextColor(context.getResources().getColor(R.color.gray_98a5ab));
                    speedUpCountText.setTextColor(context.getResources().getColor(R.color.gray_98a5ab));
                    swerveCountText.setTextColor(context.getResources().getColor(R.color.gray_98a5ab));
                }
                // The date label shows only on a day's first trip, since sorting keeps a day's
                // trips together. In edit mode such a label row gets a 4dp left margin.
                if (TimeUtils.isSameDay(localTime, prevLocalTime)) {
                    traceDateText.setVisibility(View.GONE);
                } else {
                    if (MyJourneyFragment.this.editMode) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)noGpsTimeLayout.getLayoutParams();
                        lp.setMargins(DisplayUtils.dpToPx(MyJourneyFragment.this.getActivity(), 4), 0, 0, 0);
                    }
                    traceDateText.setVisibility(View.VISIBLE);
                }
                startTimeText.setText(TimeUtils.formatTime(track.createTime, FormatUtils.getTimeFormat(), true));
                endTimeText.setText(TimeUtils.formatTime(endTime, FormatUtils.getTimeFormat(), true));
                driveScoreText.setText(String.valueOf(track.score));
                speedCutCountText.setText(String.valueOf(track.brakesNum));
                speedUpCountText.setText(String.valueOf(track.accelerationNum));
                swerveCountText.setText(String.valueOf(track.turnNum));
                // A sensorStatus of 0 hides the score, and any other value shows it again.
                if(track.sensorStatus == 0) {
                    divider.setVisibility(View.GONE);
                    scoreLayout.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                    scoreLayout.setVisibility(View.VISIBLE);
                }
                // The holder is stored as the tag on both tap targets because the click handlers
                // read it back with getTag.
                clickArea.setTag(holder);
                summaryLayout.setTag(holder);
                clickArea.setOnClickListener(noGpsClickListener);
                bindItem(holder, resfrag);
            }

            @Override
            protected void onViewCreated(View view) {
                this.itemView = view;
                indicatorPoint = view.findViewById(R.id.iv_indicator_point);
                startTimeText = view.findViewById(R.id.tv_start_time);
                endTimeText = view.findViewById(R.id.tv_end_time);
                speedUpCountText = view.findViewById(R.id.tv_speed_up_counts);
                speedCutCountText = view.findViewById(R.id.tv_speed_cut_counts);
                swerveCountText = view.findViewById(R.id.tv_swerve_counts);
                driveScoreText = view.findViewById(R.id.tv_drive_score);
                traceDateText = view.findViewById(R.id.tv_trace_date);
                noGpsTimeLayout = view.findViewById(R.id.ll_my_journey_no_gps_time);
                summaryLayout = view.findViewById(R.id.rlyt_summary);
                divider = view.findViewById(R.id.view);
                scoreLayout = view.findViewById(R.id.score_layout);
                selectFrame = view.findViewById(R.id.fl_my_journey_select);
                noGpsItemLayout = view.findViewById(R.id.rl_my_journey_no_gps_list_item);
                selectIcon = view.findViewById(R.id.iv_my_journey_no_gps_list_item_select);
                clickArea = view.findViewById(R.id.ll_my_journey_item_click_no_gps);
                summaryLayout.setOnLongClickListener(this);
                summaryLayout.setOnClickListener(this);
            }

            @Override
            protected int getLayoutId() {
                return R.layout.my_journey_no_gps_list_item;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rlyt_summary:
                        // position comes from the last bind, so a recycled card reports the row it
                        // currently shows.
                        if (fragment != null && position >= 0) {
                            fragment.onSummaryClicked(position, v);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public boolean onLongClick(View v) {
                // Long press also checks position against items, so a card never forwards an index
                // past the list.
                if (fragment != null && position >= 0  && position < items.size()) {
                    fragment.onItemLongClicked(position, v);
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Card for a GPS trip: start and end with places, distance, duration, average speed and
         * score, plus an expandable map or thumbnail.
         */
        public class HasGpsHolder extends BaseCell<Resfrag> implements View.OnClickListener, View.OnLongClickListener {
            private TextView dateText;
            private ImageView expandIcon;
            public RelativeLayout positionLayout;
            public LinearLayout clickArea;
            private ImageView indicatorPoint;
            private TextView startTimeAndPosText;
            private TextView endTimeAndPosText;
            private TextView driveScoreText;
            private LinearLayout mapLayout;
            private VNetworkImageView mapImage;
            private ImageView locationIcon;
            private TextView driveDimensionText;
            private TextView driveDimensionUnitText;
            private TextView driveDurationText;
            private TextView driveDurationDescText;
            private TextView avgSpeedText;
            private TextView avgSpeedUnitText;
            private RelativeLayout positionTapLayout;
            private LinearLayout timeLayout;
            private View divider;
            private LinearLayout scoreLayout;
            public FrameLayout selectFrame;
            public ImageView shadeBottom;
            public View shadeTop;
            public RelativeLayout selectLayout;
            public ImageView selectIcon;
            public Resfrag resfrag;


            @Override
            public void bind(Context context, Resfrag resfrag, Resfrag prevResfrag, int position, BaseCell holder) {
                this.resfrag = resfrag;
                this.position = position;
                final MotionTrack track = resfrag.track;
                long localTime = track.createTime;
                long startTime = track.createTime;
                long endTime = startTime + 1000L * track.totalTime;
                long prevLocalTime = 0L;
                if (prevResfrag != null) {
                    prevLocalTime = prevResfrag.track.createTime;
                }
                if(DateUtils.isToday(localTime)) {
                    dateText.setText(context.getString(R.string.date_today));
                    indicatorPoint.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_my_journey_red_point));
                    driveScoreText.setTextColor(context.getResources().getColor(R.color.comm_theme_color));
                } else {
                    dateText.setText(TimeUtils.formatTime(localTime, FormatUtils.getDateFormat(), true));
                    indicatorPoint.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_my_journey_gray_point));
                    driveScoreText.setTextColor(context.getResources().getColor(R.color.gray_98a5ab));
                }
                if (TimeUtils.isSameDay(localTime, prevLocalTime)) {
                    dateText.setVisibility(View.GONE);
                } else {
                    if (MyJourneyFragment.this.editMode) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)timeLayout.getLayoutParams();
                        lp.setMargins(DisplayUtils.dpToPx(MyJourneyFragment.this.getActivity(), 4), 0, 0, 0);
                    }
                    dateText.setVisibility(View.VISIBLE);
                }
                // Expansion is decided on each bind by comparing this row's item with expandedItem
                // by reference.
                updateExpandState();
                startTimeAndPosText.setText(context.getString(R.string.my_journey_time_and_pos,
                        TimeUtils.formatTime(localTime, FormatUtils.getTimeFormat(), true), track.getLocationStart(true)));
                endTimeAndPosText.setText(context.getString(R.string.my_journey_time_and_pos,
                        TimeUtils.formatTime(endTime, FormatUtils.getTimeFormat(), true), track.getLocationEnd(true)));
                driveScoreText.setText(String.valueOf(track.score));
                // totalMileage is divided by 1000 and passed through LengthUtils.convertDistance
                // before one-decimal formatting; the unit label follows the same unit setting.
                driveDimensionText.setText(StringUtils.formatOneDecimal(LengthUtils.convertDistance(track.totalMileage/1000f)));
                driveDimensionUnitText.setText(LengthUtils.pickByUnit(R.string.my_journey_mileage, R.string.my_journey_mileage_english));
                if(track.sensorStatus == 0) {
                    divider.setVisibility(View.GONE);
                    scoreLayout.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                    scoreLayout.setVisibility(View.VISIBLE);
                }
                // Here totalTime is turned into milliseconds before splitDuration.
                String[] durationSplits = TimeUtils.splitDuration(track.totalTime * 1000L);
                driveDurationText.setText(durationSplits[0]);
                driveDurationDescText.setText(context.getString(R.string.my_journey_time, durationSplits[1]));
                avgSpeedText.setText(DecimalFormatUtils.formatMb(track.avgSpeed));
                avgSpeedUnitText.setText(LengthUtils.pickByUnit(R.string.track_detail_speed_average_description, R.string.track_detail_speed_average_description_english));
                // A URL thumbnail loads through the network image view; an existing local file is
                // decoded in the background; anything else falls back to the default icon.
                if (StringUtils.isUrl(track.thumbUrl)) {
                    setMapVisible(true);
                    mapImage.setImageUrl(ImageUrlUtils.getDefaultImgUrl(track.thumbUrl), track.averageColor);
                } else {
                    setMapVisible(false);
                    if (StringUtils.isEmpty(track.thumbUrl) || !new File(track.thumbUrl).exists()) {
                        locationIcon.setImageResource(R.drawable.myjourney_icon_gps_thumb_default);
                    } else {
                        TaskExecutor.execute(new AsyncTask<Object,Object,Object>() {

                            int position;

                            protected Object doInBackground(Object... params) {
                                return decodeThumb(params);
                            }

                            @Override
                            protected void onPostExecute(Object obj) {
                                showThumb((Bitmap)obj);
                            }

                            protected Bitmap decodeThumb(Object... params) {
                                Bitmap thumb = null;
                                try {
                                    // An OutOfMemoryError while decoding clears the file cache's
                                    // memory and yields null, which shows the default icon.
                                    thumb = BitmapFactory.decodeFile(track.thumbUrl);
                                } catch(OutOfMemoryError err) {
                                    FileCache.getInstance().clearMemory();
                                }
                                return thumb;
                            }

                            protected void showThumb(Bitmap bm) {
                                // The position captured when the task was built must still match
                                // the holder's, so a recycled card does not show another trip's
                                // thumbnail.
                                if(position == HasGpsHolder.this.position) {
                                    if(bm != null) {
                                        locationIcon.setImageBitmap(bm);
                                    } else {
                                        locationIcon.setImageResource(R.drawable.myjourney_icon_gps_thumb_default);
                                    }
                                }
                            }

                            {
                                // This initializer runs when the task is built during bind, before
                                // the holder can be rebound to another row.
                                position =  HasGpsHolder.this.position;
                            }
                        });
                    }

                }
                clickArea.setTag(holder);
                positionTapLayout.setTag(holder);
                mapLayout.setTag(holder);
                clickArea.setOnClickListener(hasGpsClickListener);
                bindItem(holder, resfrag);
            }

            /**
             * Expands this card if its map is hidden, else collapses it. As expandedItem holds one
             * item, expanding a card collapses the previous one on redraw.
             */
            private void toggleExpand() {
                if (mapLayout.getVisibility() == View.GONE) {
                    expandedItem = items.get(position);
                } else {
                    expandedItem = null;
                }
                JourneyAdapter.this.notifyDataSetChanged();
            }

            private void updateExpandState() {
                // A collapsed card hides the map and bottom shade; an expanded one shows both,
                // sizing the shade to cardHeight so it matches the map's height.
                if (JourneyAdapter.this.expandedItem != items.get(position)) {
                    expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.expand_arrow));
                    positionTapLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_my_journey_item_white_bottom));
                    mapLayout.setVisibility(View.GONE);
                    selectFrame.setBackgroundResource(R.drawable.bg_my_journey_item_translate_30_bottom);
                    shadeBottom.setVisibility(View.GONE);
                } else {
                    expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shrink_arrow));
                    positionTapLayout.setBackgroundColor(context.getResources().getColor(R.color.white_grey_4));
                    mapLayout.setVisibility(View.VISIBLE);
                    selectFrame.setBackgroundResource(R.color.comm_black_translate_30);
                    shadeBottom.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams lp =  shadeBottom.getLayoutParams();
                    lp.height = (int) cardHeight;
                    shadeBottom.setLayoutParams(lp);
                }
            }

            /**
             * Whichever of the network map or the local icon is shown gets cardHeight as its
             * height.
             */
            private void setMapVisible(boolean visible) {
                if (visible) {
                    locationIcon.setVisibility(View.GONE);
                    mapImage.setVisibility(View.VISIBLE);
                    mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ViewGroup.LayoutParams lp =  mapImage.getLayoutParams();
                    lp.height = (int) cardHeight;
                    mapImage.setLayoutParams(lp);
                } else {
                    locationIcon.setVisibility(View.VISIBLE);
                    mapImage.setVisibility(View.GONE);
                    ViewGroup.LayoutParams lp =  locationIcon.getLayoutParams();
                    lp.height = (int) cardHeight;
                    locationIcon.setLayoutParams(lp);
                }
            }

            @Override
            protected void onViewCreated(View view) {
                this.itemView = view;
                dateText = view.findViewById(R.id.tv_trace_date);
                expandIcon = view.findViewById(R.id.iv_expand_and_shrink);
                indicatorPoint = view.findViewById(R.id.iv_indicator_point);
                startTimeAndPosText = view.findViewById(R.id.tv_start_time_and_position);
                endTimeAndPosText = view.findViewById(R.id.tv_end_time_and_position);
                driveScoreText = view.findViewById(R.id.tv_drive_score);
                mapLayout = view.findViewById(R.id.map_lly);
                mapImage = view.findViewById(R.id.iv_trace_map_network);
                locationIcon = view.findViewById(R.id.iv_trace_map_location);
                driveDimensionText = view.findViewById(R.id.tv_drive_dimension);
                driveDimensionUnitText = view.findViewById(R.id.tv_drive_dimension_unit);
                driveDurationText = view.findViewById(R.id.tv_drive_duration);
                driveDurationDescText = view.findViewById(R.id.tv_drive_duration_description);
                avgSpeedText = view.findViewById(R.id.tv_avg_speed);
                avgSpeedUnitText = view.findViewById(R.id.tv_avg_speed_unit);
                positionTapLayout = view.findViewById(R.id.rlyt_position);
                timeLayout = view.findViewById(R.id.ll_my_journey_hasgps_time);
                divider = view.findViewById(R.id.view);
                scoreLayout = view.findViewById(R.id.score_layout);
                positionTapLayout.setOnClickListener(this);
                mapLayout.setOnClickListener(this);
                expandIcon.setOnClickListener(this);
                positionTapLayout.setOnLongClickListener(this);
                mapLayout.setOnLongClickListener(this);
                mapImage.setDefaultImageResId(R.drawable.myjourney_icon_gps_thumb_default);
                selectFrame = view.findViewById(R.id.fl_my_journey_select_has_gps);
                shadeBottom = view.findViewById(R.id.view_my_journey_has_gps_shade_bottom);
                shadeTop = view.findViewById(R.id.view_my_journey_has_gps_shade_top);
                positionLayout = view.findViewById(R.id.rl_my_journey_has_gps_list_item);
                selectIcon = view.findViewById(R.id.iv_my_journey_has_gps_list_item_select);
                selectLayout = view.findViewById(R.id.rl_my_journey_has_gps_list_item_select);
                clickArea = view.findViewById(R.id.ll_my_journey_item_click);
            }

            @Override
            protected int getLayoutId() {
                return R.layout.my_journey_has_gps_list_item;
            }


            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_expand_and_shrink:
                        // Expanding is blocked in edit mode so taps there only change selection.
                        if (!editMode){
                            toggleExpand();
                        }
                        break;
                    case R.id.rlyt_position:
                    case R.id.map_lly:
                        if (fragment != null && position >= 0) {
                            fragment.onItemClicked(position, v);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public boolean onLongClick(View v) {
                if (fragment != null && position >= 0 && position < items.size()) {
                    fragment.onItemLongClicked(position, v);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * View types of the adapter; the codes double as ListView view type indexes, so they must stay
     * within 0 to values().length - 1.
     */
    enum ItemType {
        HAS_GPS(0),
        NO_GPS(1);
        private int code;

        ItemType(int code) {
            this.code = code;
        }

        int getCode() { return code; }
    }

    /**
     * Toggles a trip's selection in edit mode and repaints that card at once; outside edit mode
     * the tap does nothing.
     */
    private View.OnClickListener noGpsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JourneyAdapter.NoGpsHolder holder = (JourneyAdapter.NoGpsHolder)v.getTag();
            if (editMode) {
                if (selectedTracks.contains(holder.resfrag.track)) {
                    selectedTracks.remove(holder.resfrag.track);
                    holder.selectFrame.setBackgroundResource(R.color.white_translate_ff);
                    holder.selectIcon.setBackgroundResource(R.drawable.bg_my_journey_unselect_tag);
                } else {
                    selectedTracks.add(holder.resfrag.track);
                    holder.selectFrame.setBackgroundResource(R.drawable.bg_my_journey_item_translate_30_bottom_and_top);
                    holder.selectIcon.setBackgroundResource(R.drawable.bg_select_tag);
                }
                updateSelectionState();
            }
        }
    };

    /**
     * Same toggle for GPS cards, switching both shades, the frame and the mark.
     */
    private View.OnClickListener hasGpsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JourneyAdapter.HasGpsHolder holder = (JourneyAdapter.HasGpsHolder)v.getTag();
            if (editMode) {
                if (selectedTracks.contains(holder.resfrag.track)) {
                    selectedTracks.remove(holder.resfrag.track);
                    holder.shadeBottom.setBackgroundResource(R.color.white_translate_ff);
                    holder.shadeTop.setBackgroundResource(R.color.white_translate_ff);
                    holder.selectFrame.setVisibility(View.GONE);
                    holder.selectIcon.setBackgroundResource(R.drawable.bg_my_journey_unselect_tag);
                } else {
                    selectedTracks.add(holder.resfrag.track);
                    holder.shadeBottom.setBackgroundResource(R.drawable.bg_my_journey_item_translate_30_bottom);
                    holder.shadeTop.setBackgroundResource(R.drawable.bg_my_journey_item_translate_30_top);
                    holder.selectFrame.setVisibility(View.VISIBLE);
                    holder.selectIcon.setBackgroundResource(R.drawable.bg_select_tag);
                }
                // updateSelectionState then refreshes the count, share button and select-all
                // state.
                updateSelectionState();
            }

        }
    };

}
