/*
 * Shows the current user's driving rankings in three pager tabs (average score, total mileage,
 * total time) under a collapsing app bar. onCreate binds the views, may recolour the title bar,
 * sets up the action bar and headers, reads the current user and adds placeholder tabs before it
 * starts an AsyncTask. That task uses a same-day cached AllTrackRank or asks the track rank
 * manager for a new one, caches a freshly fetched result, then pads a clone so each list starts
 * with the user's own entry. The padded object goes to all three tab fragments and, on Mondays, to
 * a rank dialog shown at most once that day. A no-network hint appears when loading returns
 * nothing, and tapping it reruns the load after a network check.
 */
package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.resmgr.resource.ResourceManager;
import com.bririrex.app.sdk.bz.trackRank.model.AllTrackRank;
import com.bririrex.app.sdk.bz.trackRank.model.MileageRank;
import com.bririrex.app.sdk.bz.trackRank.model.ScoreRank;
import com.bririrex.app.sdk.bz.trackRank.model.TimeRank;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.fragment.DriverScoreRankTabFragment;
import com.bririrex.app.ui.fragment.MileageRankTabFragment;
import com.bririrex.app.ui.fragment.TimeRankTabFragment;
import com.bririrex.app.ui.statusbar.StatusBarUtil;
import com.bririrex.app.ui.widget.SubTitleView;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.RankDialogFragment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 行车排名
 */
@SuppressWarnings("rawtypes")
public class TrackRankActivity extends AbsActionbarActivity  implements AppBarLayout.OnOffsetChangedListener {
    private static final String TAG = TraceDetailActivity.class.getSimpleName();

    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private SubTitleView toolbarHeaderView;
    private SubTitleView floatHeaderView;
    /**
     * Tracks toolbarHeaderView in reverse: onOffsetChanged sets it true when it hides the header
     * and false when it shows it, so starting at false makes the first callback below full
     * collapse hide the header.
     */
    private boolean subtitleVisible = false;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Page titles in tab order score, mileage, time; initTabs fills them and the pager adapter
     * reads them after the load.
     */
    private List<String> tabTitles;
    /**
     * Set in onCreate before the load starts; fillRanks calls simpleEquals on it, so it has to be
     * assigned by then.
     */
    private User currentUser = null;

    private RelativeLayout noNetworkLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rank_activity_layout);
        // Order matters: this binds every view field that the following calls dereference, and
        // currentUser and tabTitles are set before saveRunningTime starts the load that reads
        // them.
        checkAppInitialized();
        startVerifyPhoneActivity();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back_nor);
        collapsingToolbar.setTitle(" ");
        toolbarHeaderView.setTitles(getString(R.string.track_rank_rank_list),getString(R.string.track_rank_rank_list_subtitle));
        floatHeaderView.setTitles(getString(R.string.track_rank_rank_list),getString(R.string.track_rank_rank_list_subtitle));
        appBarLayout.addOnOffsetChangedListener(this);
        currentUser = SdkCore.getInstance().userMgr.getCurrentUser();
        initTabs();
        saveRunningTime();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the background rank load; each call runs a new AsyncTask, so a retry builds a fresh
     * pager adapter and fragments when it finishes.
     */
    private void saveRunningTime() {

        TaskExecutor.execute(new AsyncTask<Object, Object, AllTrackRank>() {
            // Written on the worker thread in loadRank and read on the main thread in showRank;
            // AsyncTask orders doInBackground before onPostExecute, so the value is visible there.
            private boolean cacheStale = false;

            @Override
            protected AllTrackRank doInBackground(Object... params) {
                return loadRank(params);
            }

            @Override
            protected void onPostExecute(AllTrackRank rank) {
                showRank(rank);
            }

            protected AllTrackRank loadRank(Object... params) {
                // The cache entry is reused only if its createTime falls on today's calendar day;
                // a rank cached yesterday at 23:00 is refetched today and cacheStale marks it for
                // rewriting.
                AllTrackRank rank = CacheManager.cache.getObject("cache_obj_track_rank_activity", AllTrackRank.class);
                if (rank == null || !TimeUtils.isSameDay(rank.createTime, System.currentTimeMillis())) {
                    cacheStale = true;
                    // May return null, which showRank treats as a load failure.
                    rank = SdkCore.getInstance().trackRankManager.init();
                }
                return rank;
            }

            protected void showRank(AllTrackRank rank) {
                super.onPostExecute(rank);
                if (rank == null) {
                    // A null result shows the retry hint unless the connector reports a network
                    // switch in progress; any non-null result hides it.
                    if(! DeviceConnector.isNetworkSwitching()){
                        noNetworkLayout.setVisibility(View.VISIBLE);
                    }else {
                        noNetworkLayout.setVisibility(View.GONE);
                    }
                } else {
                    noNetworkLayout.setVisibility(View.GONE);
                }
                // Only freshly fetched results are written back, and the object passed to
                // saveCache is the unpadded one, because the padding below works on the clone.
                if (cacheStale) {
                    saveCache(rank);
                }
                AllTrackRank clonedRank = null;
                if (rank != null) {
                    try {
                        // If cloning fails or rank is null, clonedRank stays null and fillRanks
                        // starts from a new AllTrackRank, so the tabs still get a row for the
                        // user.
                        clonedRank = (AllTrackRank) rank.clone();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Logger.error(TAG, e1);
                    }
                }
                // 填充rank数据到UI
                AllTrackRank fillRank = fillRanks(clonedRank);
                // The tabs and pager become visible even after a failed load, showing the padded
                // placeholder data.
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                showRankTabs(fillRank);
                //周一显示一周排名
                showWeeklyRankDialog(fillRank);
            }

            // Writes on a named background task so the cache write stays off the main thread; a
            // null rank is never stored.
            private void saveCache(final AllTrackRank rank) {
                if (rank != null) {
                    new NamedTask(TAG + "save_obj_cache") {
                        @Override
                        public void execute() {
                            CacheManager.cache.putObject("cache_obj_track_rank_activity", rank);
                        }
                    }.submit();
                }
            }

            // Puts the current user's entry at index 0 of each list. A null list becomes a single
            // rank 0 entry with a zero value for the user. Otherwise the last entry whose user
            // simpleEquals currentUser is taken (the loop does not stop at the first match), or a
            // new entry is made. An entry ranked above 10 is moved to the top, so a 12-entry list
            // stays at 12; one ranked 1 to 10 stays in place and is also inserted at the top, so
            // 12 becomes 13.
            private AllTrackRank fillRanks(AllTrackRank rank) {
                if (rank == null) {
                    rank = new AllTrackRank();
                }
                if (rank.scoreRank == null) {
                    rank.scoreRank = new ArrayList<ScoreRank>();
                    ScoreRank addRank = new ScoreRank();
                    addRank.score = 0;
                    addRank.rank = 0;
                    addRank.user = SdkCore.getInstance().userMgr.getCurrentUser();
                    rank.scoreRank.add(addRank);
                } else {
                    ScoreRank meRank = null;
                    for (ScoreRank scoreRank : rank.scoreRank) {
                        if (currentUser.simpleEquals(scoreRank.user)) {
                            meRank = scoreRank;
                        }
                    }
                    if (meRank == null) {
                        meRank = new ScoreRank();
                        meRank.user = currentUser;
                    }
                    if (meRank.rank > 10) // 不在前10名时移出列表
                        rank.scoreRank.remove(meRank);
                    rank.scoreRank.add(0, meRank);
                }
                // Same padding for the mileage list, with a zero-mileage placeholder when the list
                // is null.
                if (rank.mileageRank == null) {
                    rank.mileageRank = new ArrayList<MileageRank>();
                    MileageRank addRank = new MileageRank();
                    addRank.mileage = 0;
                    addRank.rank = 0;
                    addRank.user = SdkCore.getInstance().userMgr.getCurrentUser();
                    rank.mileageRank.add(addRank);
                } else {
                    MileageRank meRank = null;
                    for (MileageRank mileageRank : rank.mileageRank) {
                        if (currentUser.simpleEquals(mileageRank.user)) {
                            meRank = mileageRank;
                        }
                    }
                    if (meRank == null) {
                        meRank = new MileageRank();
                        meRank.user = currentUser;
                    }
                    if (meRank.rank > 10)
                        rank.mileageRank.remove(meRank);
                    rank.mileageRank.add(0, meRank);
                }
                // Same padding for the time list, with a zero-time placeholder when the list is
                // null.
                if (rank.timeRank == null) {
                    rank.timeRank = new ArrayList<TimeRank>();
                    TimeRank addRank = new TimeRank();
                    addRank.time = 0;
                    addRank.rank = 0;
                    addRank.user = SdkCore.getInstance().userMgr.getCurrentUser();
                    rank.timeRank.add(addRank);
                } else {
                    TimeRank meRank = null;
                    for (TimeRank timeRank : rank.timeRank) {
                        if (currentUser.simpleEquals(timeRank.user)) {
                            meRank = timeRank;
                        }
                    }
                    if (meRank == null) {
                        meRank = new TimeRank();
                        meRank.user = currentUser;

                    }
                    if (meRank.rank > 10)
                        rank.timeRank.remove(meRank);
                    rank.timeRank.add(0, meRank);
                }
                return rank;
            }
        });

    }

    /**
     * Builds one fragment per tab in the same order as tabTitles, and each fragment gets the same
     * AllTrackRank under "All_Rank". setupWithViewPager then rebuilds the tab strip from the
     * adapter's page titles and replaces the tabs added by initTabs.
     */
    private void showRankTabs(AllTrackRank rank) {
        // Fill ViewPager
        List<Fragment> fragments = new ArrayList<Fragment>();
        Fragment tabFragment1 = new DriverScoreRankTabFragment();
        Bundle scoreRankBundle = new Bundle();
        scoreRankBundle.putParcelable("All_Rank", rank);
        tabFragment1.setArguments(scoreRankBundle);
        fragments.add(tabFragment1);
        Fragment tabFragment2 = new MileageRankTabFragment();
        Bundle mileageRankBundle = new Bundle();
        mileageRankBundle.putParcelable("All_Rank", rank);
        tabFragment2.setArguments(mileageRankBundle);
        fragments.add(tabFragment2);
        Fragment tabFragment3 = new TimeRankTabFragment();
        Bundle timeRankBundle = new Bundle();
        timeRankBundle.putParcelable("All_Rank", rank);
        tabFragment3.setArguments(timeRankBundle);
        fragments.add(tabFragment3);

        TrackRankPagerAdapter pagerAdapter = new TrackRankPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Binds every view field, so it must run before any other setup in onCreate; tapping the
     * no-network hint goes to retryWhenNetworkReady.
     */
    private void checkAppInitialized() {
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.vp_rank);
        toolbarHeaderView = (SubTitleView) findViewById(R.id.toolbar_header_view);
        floatHeaderView = (SubTitleView) findViewById(R.id.float_header_view);
        noNetworkLayout = (RelativeLayout) findViewById(R.id.rlyt_no_network_hint);
        noNetworkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryWhenNetworkReady();
            }
        });

    }

    private void startVerifyPhoneActivity() {
        //标题栏背景色
        ResourceManager resourceManager= SdkCore.getInstance().resourceMgr;
        // The title bar colour is replaced only for the BelteTix variant and only once resources are
        // ready; otherwise the layout colours are kept.
        if (resourceManager.resourceReady && GlobalConfig.variant== GlobalConfig.AppVariant.BelteTix) {
            // One parsed colour covers the expanded background, the scrim shown when collapsed and
            // the status bar, so the three stay matched.
            int parseColor=resourceManager.parseColor(resourceManager.updateColor);
            collapsingToolbar.setBackgroundColor(parseColor);
            collapsingToolbar.setContentScrimColor(parseColor);
            StatusBarUtil.setStatusBarColor(this, parseColor);

        }
    }

    /**
     * Acts only while offline, so tapping the hint does nothing when the internet is already
     * reported connected; otherwise it shows a waiting dialog and asks networkManager to check and
     * connect.
     */
    private void retryWhenNetworkReady() {
        if (! networkManager.isInternetConnected()){
            LoadingDialog.show(this, getString(R.string.comm_con_wait_internet_switch)).setDelay(50);
            networkManager.checkNetworkAndConnect(new CapabilityBase() {
                @Override
                public boolean checkSupport(boolean foreground, boolean async) {
                    return false;
                }
                @Override
                public boolean isSupported() {
                    return ! isActivityResumed();
                }
                @Override
                public void applyFlags(boolean success, boolean timeout) {
                    // Reloads whatever success and timeout report, so if the load still returns
                    // null the hint is shown again, as long as no network switch is in progress.
                    saveRunningTime();
                }
                @Override
                public void applyLevel(int resultLevel) {
                }
            });
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }


    /**
     * Acts only on Mondays, and only if the stored show time (default 0L) is not on today's date.
     * When called from showRank, index 0 of each list is the user's own entry placed by fillRanks,
     * so get(0) has an element. The dialog shows when any of those ranks is 1 to 10, checked with
     * short-circuit in mileage, time, score order, and storing the time first keeps it to one
     * showing that day.
     */
    public void showWeeklyRankDialog(AllTrackRank rank) {
        GregorianCalendar ca = new GregorianCalendar();
        if(ca.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.MONDAY && !TimeUtils.isSameDay(((Long)PreferenceHelper.getValue("track_rank_dialog_show_time_taglong", 0L)), System.currentTimeMillis()) ) {
            if(showWriteSettingsPrompt(rank.mileageRank.get(0).rank)
                    ||showWriteSettingsPrompt(rank.timeRank.get(0).rank)
                    ||showWriteSettingsPrompt(rank.scoreRank.get(0).rank)){
                PreferenceHelper.putValue("track_rank_dialog_show_time_taglong", System.currentTimeMillis());
                RankDialogFragment rankDialogFragment = new RankDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("All_Rank", rank);
                rankDialogFragment.setArguments(bundle);
                rankDialogFragment.show(getSupportFragmentManager(), "EditNameDialog");
            }
        }
    }
    /**
     * True only for ranks 1 to 10: 0, the placeholder value fillRanks uses, and 11 or above give
     * false.
     */
    private boolean showWriteSettingsPrompt(int rank){
        if(rank <= 0 || rank > 10){
            return false;
        }
        return true;
    }

    /**
     * These tabs show until the load finishes; showRankTabs then replaces them through
     * setupWithViewPager.
     */
    private void initTabs() {
        tabTitles = new ArrayList<String>();
        tabTitles.add(getString(R.string.track_rank_tab_average_drive_score));
        tabTitles.add(getString(R.string.track_rank_tab_drive_total_mileage));
        tabTitles.add(getString(R.string.track_rank_tab_drive_total_time));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(1)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(2)));
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // offsetAlpha is the collapsed fraction: with a range of 300, offset -300 gives 1.0 and
        // shows the toolbar header, and offset -150 gives 0.5 and hides it. The flag check makes
        // each visibility change happen once per crossing. A zero range gives 0/0 = NaN, which
        // matches neither branch.
        final int maxScroll = appBarLayout.getTotalScrollRange();
        final float offsetAlpha = (float) Math.abs(verticalOffset) / (float) maxScroll;
        if( offsetAlpha == 1.0f && subtitleVisible){
            toolbarHeaderView.setVisibility(View.VISIBLE);
            subtitleVisible = !subtitleVisible;
        }else if(offsetAlpha < 1.0f && !subtitleVisible){
            toolbarHeaderView.setVisibility(View.GONE);
            subtitleVisible = !subtitleVisible;
        }
    }

    /**
     * A FragmentPagerAdapter that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    public static class TrackRankPagerAdapter extends FragmentPagerAdapter {
        /**
         * Pages in display order; getItem hands back these prebuilt instances rather than creating
         * new ones.
         */
        private List<Fragment> fragments;
        private List<String> titles;
        // Each adapter instance gets its own item ids, so fragments from an earlier load are not
        // reattached in place of the new ones.
        private static int generation = 0;
        /**
         * First item id of this instance; FragmentPagerAdapter tags the fragments it adds with
         * getItemId.
         */
        private final long idBase;

        public TrackRankPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
            // generation is shared by all instances and post-incremented: with 3 fragments the
            // first adapter gets idBase 0 (ids 0 to 2) and the second 3 (ids 3 to 5).
            this.idBase = (long) generation++ * fragments.size();
        }

        @Override
        public long getItemId(int position) {
            return idBase + position;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // titles must hold at least getCount entries; in this activity both lists have three.
            return titles.get(position);
        }
    }
}
