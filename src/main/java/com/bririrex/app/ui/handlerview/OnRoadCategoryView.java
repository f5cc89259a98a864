/*
 * Shows one feed of shared fragments in a pull-to-refresh list, seeded from a disk cache and then
 * filled from the server. The feed is chosen by listType: -1 uses the hot-feed calls, -2 the
 * attention-feed calls, and any other value is passed to getResfrags as a category. Pulling down
 * runs loadNewestData and pulling up runs loadMoreData; each fetches on a background task and
 * merges into fragList on the UI thread, with pinnedList entries kept at the head. FragListAdapter
 * binds each fragment into a recycled row whose ViewHolder records the bound position, which async
 * callbacks check before writing to the row. Messages registered in initView, and user actions
 * such as favourite, delete and opening a detail screen, edit the same fragList and then notify
 * the adapter.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.AbstractCapability;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.network.NetworkManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.paiyouq.model.ResFav;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.track.PaiyouqManager;
import com.bririrex.app.sdk.bz.report.model.ReportTypeCode;
import com.bririrex.app.sdk.bz.resmgr.resource.ResourceManager;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.activity.OnroadDetailActivityVideo;
import com.bririrex.app.ui.activity.OnroadTravelDetailActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.OnRoadFramgent;
import com.bririrex.app.ui.helper.AppInitializer;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.video.VideoOperateListener;
import com.bririrex.app.ui.video.VideoOperateMgr;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.OnRoadDriveScoreLayout;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class OnRoadCategoryView extends AbsHandlerView implements MsgListener, VideoOperateListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Binds fragList to the rows and remembers every row it inflates, so that updateFragFromIntent
     * and refreshVisibleItems can rebind live rows without a full notify.
     */
    OnRoadCategoryView.FragListAdapter adapter;
    /**
     * Chooses both the cache key and the server call: -1 fetches the hot feed, -2 fetches the
     * attention feed for the logged-in user, and any other value is used as the category argument
     * of getResfrags.
     */
    private int listType;
    private PullToRefreshListView listView;
    private String cacheKey;
    /**
     * Rows the adapter shows, with the pinned entries at the head. loadNewestData can assign a new
     * list object to this field, so callers of getMFragList must not hold the returned list across
     * a refresh.
     */
    List<Resfrag> fragList = new ArrayList<>();
    /**
     * While true, onMessage returns at once for the two enshrine-state messages, so no enshrine
     * counts are changed.
     */
    boolean updateLocked = false;
    private PaiyouqManager paiyouqService;
    private NetworkManager netHelper;
    private DisplayMetrics displayMetrics;
    /**
     * Set in bindMedia as one third of the content area, for example 1032 / 3 = 344 px.
     */
    int gridWidth;
    int gridHeight;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * contentWidth is the screen's short side minus two item spacings, and contentHeight is its
     * 16:9 height. For example, 1080 px with 24 px spacing gives 1032 x 580.
     */
    int contentWidth;
    int contentHeight;
    /**
     * Small grid thumbnail size requested from the image server. It is set in bindMedia as 0.8 of
     * gridWidth, then 16:9: 344 gives 275 x 154.
     */
    private int smallWidth;
    private int smallHeight;
    /**
     * Half the content width at 16:9, used for cover and track-thumbnail URLs. For example, 1032
     * gives 516 x 290.
     */
    private int coverWidth;
    private int coverHeight;
    private int itemSpacing;
    boolean detailOpening;
    /**
     * These layout params are single instances shared by the views of every row. A change written
     * to one of them, such as the height that bindMedia sets on imageLayoutParams, reaches every
     * view that holds it.
     */
    private LinearLayout.LayoutParams thumbLayoutParams;
    private LinearLayout.LayoutParams imageLayoutParams;
    private LinearLayout.LayoutParams wrapLayoutParams;
    private int unloadBgColor;
    private ResourceManager resourceManager;
    /**
     * Stays null unless loadCrownImage found the resource, and getView only sets the avatar
     * decoration when it is non-null.
     */
    private Bitmap crownBitmap;
    // Dispatches clicks on list item parts to the matching action
    private View.OnClickListener itemClickListener = new OnRoadCategoryItemClickListener(this);
    /**
     * True until the cached list has been applied. While it is true, forceRefresh and
     * refreshListView do nothing, so a user refresh cannot race the first fill of fragList.
     */
    private boolean initialLoadPending;
    private OnRoadCategoryView.OnRefreshNewestListener refreshNewestListener;
    /**
     * A private copy of the caller's pinned entries. Server pages drop any entry equal to one of
     * these, and every merge re-inserts them at index 0.
     */
    private List<Resfrag> pinnedList;
    Activity activity;
    AbsFragment parentFragment;
    ThirdPartyShareHandler loader;

    /**
     * Copying pinnedList into a new ArrayList keeps the removals made in confirmDelete out of the
     * caller's list. cacheKey and pinnedList must be set before initView, because
     * loadDataFromCache reads both of them.
     */
    public OnRoadCategoryView(Activity activity, AbsFragment fragment, int listType, List<Resfrag> pinnedList) {
        super(activity);
        this.pinnedList = new ArrayList<>();
        this.initialLoadPending = true;
        this.activity = activity;
        this.listType = listType;
        this.parentFragment = fragment;
        this.loader = new ThirdPartyShareHandler(this.activity, null);
        this.unloadBgColor = this.activity.getResources().getColor(R.color.comm_image_unload_bg_color);
        if (pinnedList != null) {
            this.pinnedList.addAll(pinnedList);
        }

        // Picks a cache key per feed so that each feed has its own cache entry. For example,
        // listType 7 gives "cache_obj_onroad_category_7".
        switch(this.listType) {
        case -2:
            this.cacheKey = "cache_obj_attentions_fragmet";
            break;
        case -1:
            this.cacheKey = "cache_obj_hot_fragmet";
            break;
        default:
            this.cacheKey = "cache_obj_onroad_category_" + this.listType;
        }

        this.initView();
    }

    final Activity getActivity() {
        return this.activity;
    }

    /**
     * Inflates the layout and resolves the SDK services, then sizes the items and starts the cache
     * load. The adapter is attached before loadDataFromCache so that the cached rows have
     * somewhere to go. The crown bitmap is loaded before any row is bound.
     */
    public void initView() {
        inflate(this.context, R.layout.onroad_category_details_view, this);
        this.paiyouqService = SdkCore.getInstance().accountMgr.paiyouqService;
        this.netHelper = SdkCore.getInstance().phoneMgr.networkManager;
        this.resourceManager = SdkCore.getInstance().resourceMgr;
        this.loadCrownImage();
        this.listView = (PullToRefreshListView)this.findViewById(R.id.onroad_category_pull_refresh_list);
        this.listView.setVerticalScrollBarEnabled(false);
        this.adapter = new OnRoadCategoryView.FragListAdapter();
        this.listView.setAdapter(this.adapter);
        this.displayMetrics = DisplayUtils.getDisplayMetrics(this.getActivity());
        // Puts the short side in widthPixels and the long side in heightPixels, so that item sizes
        // do not depend on the current orientation. For example, a landscape 1920 x 1080 becomes
        // width 1080 and height 1920.
        int min = Math.min(this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);
        this.displayMetrics.heightPixels = Math.max(this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);
        this.displayMetrics.widthPixels = min;
        this.itemSpacing = this.getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        // Worked example: width 1080 and spacing 24 give contentWidth 1032 and contentHeight 1032
        // * 9 / 16 = 580. The cover size is then 516 x 290.
        this.contentWidth = this.displayMetrics.widthPixels - this.itemSpacing * 2;
        this.contentHeight = this.contentWidth * 9 / 16;
        this.coverWidth = (int)((float)this.contentWidth * 0.5F);
        this.coverHeight = this.coverWidth * 9 / 16;
        // Enables both pull directions, which arrive at onPullDownToRefresh and onPullUpToRefresh
        // through the listener set on the next line.
        this.listView.setMode(PullToRefreshBase.Mode.BOTH);
        this.listView.setOnRefreshListener(this);
        // Must run after contentWidth and contentHeight are computed, because imageLayoutParams is
        // built from them.
        this.initLayoutParams();
        this.loadDataFromCache();
        // Registers for the five message codes that onMessage handles. onDestroy undoes this with
        // unregisterAll.
        SdkCore.getInstance().accountMgr.register(655617, this);
        SdkCore.getInstance().accountMgr.register(655364, this);
        SdkCore.getInstance().accountMgr.register(655363, this);
        SdkCore.getInstance().accountMgr.register(655618, this);
        SdkCore.getInstance().accountMgr.register(655619, this);
        // Pairs this view with its activity in VideoOperateMgr, as the listener for the video
        // views that getView adds per row.
        VideoOperateMgr.getInstance().putActivityBean(this.activity, this);
    }

    private void loadCrownImage() {
        // The crown image is only loaded for the BelteTix variant, and only when resources are ready
        // and the old resource folder exists. Otherwise crownBitmap stays null and no decoration
        // is set.
        if (this.resourceManager.resourceReady && GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix) {
            // The crown file is looked for under the store's resource directory, inside the folder
            // named by getOldResDir.
            String resDir = StoreManager.resourceDir + "old_resource/" + this.resourceManager.getOldResDir() + "/";
            if ((new File(resDir)).exists()) {
                this.crownBitmap = this.resourceManager.loadBitmapSized(this.context, resDir + "avatar_crown.png", 40, 10);
            }
        }

    }

    /**
     * Reads the cached list for cacheKey off the UI thread, drops any entry equal to a pinned one,
     * and puts the pinned entries first. For example, cache [A, B, C] with pinned [B] becomes [B,
     * A, C], so a pinned entry is never shown twice.
     */
    private void loadDataFromCache() {
        new BackgroundTask() {
            @Override
            public Object doInBackground(Object param) {
                return this.loadCachedFrags(param);
            }

            public List<Resfrag> loadCachedFrags(Object param) {
                // A missing cache entry is treated as an empty list, so the pinned entries alone
                // are shown.
                List<Resfrag> result = (List)CacheManager.cache.getList(OnRoadCategoryView.this.cacheKey, Resfrag.class);
                if (result == null) {
                    result = new ArrayList<>();
                }

                Iterator<Resfrag> iterator = result.iterator();

                while(iterator.hasNext()) {
                    Resfrag frag = iterator.next();
                    if (OnRoadCategoryView.this.pinnedList.contains(frag)) {
                        iterator.remove();
                    }
                }

                result.addAll(0, OnRoadCategoryView.this.pinnedList);
                return result;
            }

            @Override
            public void onPostExecute(Object result) {
                this.applyLoaded((List<Resfrag>)result);
            }

            public void applyLoaded(List<Resfrag> result) {
                // Invalidates before fragList is changed and notifies after, the same bracket
                // every other list edit in this file uses.
                OnRoadCategoryView.this.adapter.notifyDataSetInvalidated();
                // Appends rather than replaces, so any entries already in fragList stay ahead of
                // the cached ones.
                OnRoadCategoryView.this.fragList.addAll(result);
                OnRoadCategoryView.this.adapter.notifyDataSetChanged();
                // With nothing cached, the attention feed is fetched at once rather than waiting
                // for a pull.
                if (result.size() == 0 && OnRoadCategoryView.this.listType == -2) {
                    OnRoadCategoryView.this.loadNewestData();
                }

                // Cleared only after the cached rows are in place, which lets forceRefresh and
                // refreshListView act from now on.
                OnRoadCategoryView.this.initialLoadPending = false;
                // When online with an empty list, a refresh is started on the list view so that
                // the first page is requested without user action.
                if (OnRoadCategoryView.this.netHelper.isInternetConnected() && OnRoadCategoryView.this.fragList.isEmpty()) {
                    Logger.debug("OnRoadCategoryView", "empty refresh... OnRoadCategoryView on loadDataFromCache: " + OnRoadCategoryView.this.cacheKey);
                    if (OnRoadCategoryView.this.fragList.isEmpty()) {
                        OnRoadCategoryView.this.listView.setRefreshing();
                    }
                }

            }
        };
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        this.loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        this.loadData(false);
    }

    /**
     * Routes a pull to the newest or next-page load. When offline, the network check runs first;
     * if its login flag is false, the refresh indicator must be ended here, because neither loader
     * will run to end it.
     */
    private void loadData(final boolean refreshNewest) {
        if (!this.netHelper.isInternetConnected()) {
            this.netHelper.checkNetworkAndConnect(new AbstractCapability() {
                @Override
                public void applyFlags(boolean login, boolean cancel) {
                    if (login) {
                        if (refreshNewest) {
                            OnRoadCategoryView.this.loadNewestData();
                        } else {
                            OnRoadCategoryView.this.loadMoreData();
                        }
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                        OnRoadCategoryView.this.listView.onRefreshComplete();
                    }

                }
            });
        } else if (refreshNewest) {
            this.loadNewestData();
        } else {
            this.loadMoreData();
        }

    }

    /**
     * Returns the live list object, not a copy. refreshViewedCount reads it through the parent
     * fragment.
     */
    public List<Resfrag> getMFragList() {
        return this.fragList;
    }

    /**
     * Fetches the first page of 50 for the current feed off the UI thread, then merges it on the
     * UI thread. The background step returns fragList itself when the page is null or any
     * exception is thrown. applyResult detects that by identity, shows a network error and leaves
     * the list as it was.
     */
    private void loadNewestData() {
        TaskExecutor.execute(new AsyncTask<Object, Object, List<Resfrag>>() {
            protected List<Resfrag> loadInBackground(Object... params) {
                List<Resfrag> result;
                try {
                    long userId = -1L;
                    if (OnRoadCategoryView.this.listType == -1) {
                        result = OnRoadCategoryView.this.paiyouqService.resfragManager.getHotFragsFirstPage(1, 50, -1L);
                        if (result == null) {
                            return OnRoadCategoryView.this.fragList;
                        }
                    } else if (OnRoadCategoryView.this.listType != -2) {
                        result = OnRoadCategoryView.this.paiyouqService.resfragManager.getResfrags(1, -1L, 50, OnRoadCategoryView.this.listType);
                        if (result == null) {
                            return OnRoadCategoryView.this.fragList;
                        }

                        Iterator<Resfrag> iterator = result.iterator();
                        int size = OnRoadCategoryView.this.pinnedList.size();

                        // size counts the pinned entries not yet matched, and the scan stops once
                        // all have been found. For example, with 2 pinned entries matched at the
                        // 1st and 4th items, items after the 4th are not compared.
                        while(iterator.hasNext()) {
                            if (size == 0) {
                                break;
                            }

                            Resfrag frag = iterator.next();
                            for(Resfrag pinned : OnRoadCategoryView.this.pinnedList) {
                                if (pinned.equals(frag)) {
                                    --size;
                                    frag.copyToOther(pinned);
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                    } else {
                        // Uses the logged-in user's id, or -1 when nobody is logged on.
                        long loginId = SdkCore.getInstance().accountMgr.isLogon() ? SdkCore.getInstance().accountMgr.getCurrentUser().id : userId;
                        result = OnRoadCategoryView.this.paiyouqService.resfragManager.getAttentionFrags(-1L, 1, 50, loginId);
                        if (result == null) {
                            return OnRoadCategoryView.this.fragList;
                        }
                    }

                    // Orders the page by Resfrag's own compareTo before the invalid video entries
                    // are dropped, so the head and tail used in applyResult follow that order.
                    Collections.sort(result);
                    OnRoadCategoryView.this.removeInvalidFrags(result);
                } catch (Exception e) {
                    // Any failure yields fragList itself, which is the identity signal checked in
                    // applyResult.
                    result = OnRoadCategoryView.this.fragList;
                }

                return result;
            }

            @Override
            protected List<Resfrag> doInBackground(Object... params) {
                return this.loadInBackground(params);
            }

            @Override
            protected void onPostExecute(List<Resfrag> result) {
                this.applyResult(result);
            }

            protected void applyResult(List<Resfrag> result) {
                // Ends the pull indicator before any early return, so it never stays visible.
                OnRoadCategoryView.this.listView.onRefreshComplete();
                if (result != null) {
                    if (OnRoadCategoryView.this.fragList == result) {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                        return;
                    }

                    // Pinned entries are taken out before the merge, so that head-id comparisons
                    // use server entries only. They are added back at index 0 below.
                    OnRoadCategoryView.this.adapter.notifyDataSetInvalidated();
                    OnRoadCategoryView.this.fragList.removeAll(OnRoadCategoryView.this.pinnedList);
                    boolean newData = false;
                    // With no server entries held, the page is taken as it is and counts as new
                    // data, so the cache is rewritten.
                    if (OnRoadCategoryView.this.fragList.isEmpty()) {
                        OnRoadCategoryView.this.fragList.addAll(result);
                        newData = true;
                    } else {
                        // An empty page restores the pinned head, trims, and notifies the listener
                        // itself, then returns without saving the cache.
                        if (result.isEmpty()) {
                            OnRoadCategoryView.this.fragList.addAll(0, OnRoadCategoryView.this.pinnedList);
                            if (OnRoadCategoryView.this.fragList.size() > 200) {
                                OnRoadCategoryView.this.fragList = OnRoadCategoryView.this.fragList.subList(0, 200);
                            }

                            OnRoadCategoryView.this.adapter.notifyDataSetChanged();
                            if (OnRoadCategoryView.this.refreshNewestListener != null) {
                                OnRoadCategoryView.this.refreshNewestListener.onRefreshFinished();
                            }

                            return;
                        }

                        // Compares the current head with the page's head. Equal ids mean nothing
                        // newer arrived, which the hot feed reports with a toast, and newData
                        // stays false.
                        Resfrag currentMaxFrag = OnRoadCategoryView.this.fragList.get(0);
                        Resfrag nearMinFrag = result.get(result.size() - 1);
                        if (currentMaxFrag.id == result.get(0).id) {
                            if (OnRoadCategoryView.this.listType == -1) {
                                ToastUtil.showLongRes(R.string.onroad_category_already_newest);
                            }
                        } else {
                            newData = true;
                        }

                        // A gap of more than 2 between the page's tail id and the current head id
                        // replaces the list with the page. For example, head 100 and tail 110
                        // replace it; head 100 and tail 101 merge it, appending unseen entries and
                        // replacing known ones in place before sorting.
                        if (nearMinFrag.id - currentMaxFrag.id > 2L) {
                            OnRoadCategoryView.this.fragList = result;
                        } else {
                            Iterator<Resfrag> iterator = result.iterator();

                            while(iterator.hasNext()) {
                                Resfrag frag = iterator.next();
                                if (!OnRoadCategoryView.this.fragList.contains(frag)) {
                                    OnRoadCategoryView.this.fragList.add(frag);
                                } else {
                                    OnRoadCategoryView.this.replaceFrag(OnRoadCategoryView.this.fragList, frag);
                                }
                            }

                            Collections.sort(OnRoadCategoryView.this.fragList);
                        }
                    }

                    // Re-adds pinned entries at the head, then keeps only the first 200. For
                    // example, 3 pinned plus 240 fetched keeps 200 and drops the last 43.
                    OnRoadCategoryView.this.fragList.addAll(0, OnRoadCategoryView.this.pinnedList);
                    if (OnRoadCategoryView.this.fragList.size() > 200) {
                        OnRoadCategoryView.this.fragList = OnRoadCategoryView.this.fragList.subList(0, 200);
                    }

                    OnRoadCategoryView.this.adapter.notifyDataSetChanged();
                    // Writes the cache only when the head changed or the list was empty, which
                    // avoids rewriting an unchanged feed.
                    if (newData) {
                        OnRoadCategoryView.this.saveCache();
                    }
                }

                // Reached after any non-null merge. The empty-page branch calls the listener on
                // its own, and the failure branch returns before reaching here.
                if (OnRoadCategoryView.this.refreshNewestListener != null) {
                    OnRoadCategoryView.this.refreshNewestListener.onRefreshFinished();
                }

            }
        });
    }

    /**
     * Fetches the page after the last held id: 10 items for the hot and category feeds, 50 for the
     * attention feed. Once fragList holds 200 or more, a null result is returned, so applyResult
     * only ends the refresh indicator.
     */
    private void loadMoreData() {
        TaskExecutor.execute(new AsyncTask<Object, Object, List<Resfrag>>() {
            // Formats the limit text with the same 200 that the size check below uses.
            String limitMessage = MessageFormat.format(OnRoadCategoryView.this.getString(R.string.onroad_msg_load_limit), new Object[]{200});

            protected List<Resfrag> loadInBackground(Object... params) {
                long userId = -1L;
                List<Resfrag> result;
                if (OnRoadCategoryView.this.fragList.size() >= 200) {
                    ToastUtil.showShort(this.limitMessage);
                    result = null;
                } else {
                    try {
                        long lastId;
                        // Pages from the tail entry's id, or from -1 when the list is empty, which
                        // is the same starting argument loadNewestData uses.
                        if (OnRoadCategoryView.this.fragList.size() > 0) {
                            lastId = OnRoadCategoryView.this.fragList.get(OnRoadCategoryView.this.fragList.size() - 1).id;
                        } else {
                            lastId = -1L;
                        }

                        if (OnRoadCategoryView.this.listType == -1) {
                            result = OnRoadCategoryView.this.paiyouqService.resfragManager.getHotFrags(lastId, 1, 10, -1L);
                            if (result == null) {
                                return OnRoadCategoryView.this.fragList;
                            }
                        } else if (OnRoadCategoryView.this.listType != -2) {
                            // When fragList holds only pinned entries and its tail is the last
                            // pinned id, the category feed is requested from -1 instead of paging
                            // after a pinned id. For example, pinned [P1, P2] with fragList [P1,
                            // P2] asks from the start.
                            int pinnedSize = OnRoadCategoryView.this.pinnedList.size();
                            if (OnRoadCategoryView.this.fragList.size() == pinnedSize && pinnedSize > 0) {
                                // Decremented to index the last pinned entry, which is compared
                                // with lastId on the next line.
                                pinnedSize--;
                                if (lastId == OnRoadCategoryView.this.pinnedList.get(pinnedSize).id) {
                                    result = OnRoadCategoryView.this.paiyouqService.resfragManager.getResfrags(1, -1L, 10, OnRoadCategoryView.this.listType);
                                } else {
                                    result = OnRoadCategoryView.this.paiyouqService.resfragManager.getResfrags(1, lastId, 10, OnRoadCategoryView.this.listType);
                                }
                            } else {
                                result = OnRoadCategoryView.this.paiyouqService.resfragManager.getResfrags(1, lastId, 10, OnRoadCategoryView.this.listType);
                            }

                            if (result == null) {
                                return OnRoadCategoryView.this.fragList;
                            }

                            Iterator<Resfrag> iterator = result.iterator();
                            int size = OnRoadCategoryView.this.pinnedList.size();

                            while(iterator.hasNext()) {
                                if (size == 0) {
                                    break;
                                }

                                Resfrag frag = iterator.next();
                                for(Resfrag pinned : OnRoadCategoryView.this.pinnedList) {
                                    if (pinned.equals(frag)) {
                                        --size;
                                        frag.copyToOther(pinned);
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }
                        } else {
                            long loginId = SdkCore.getInstance().accountMgr.isLogon() ? SdkCore.getInstance().accountMgr.getCurrentUser().id : userId;
                            result = OnRoadCategoryView.this.paiyouqService.resfragManager.getAttentionFrags(lastId, 1, 50, loginId);
                            if (result == null) {
                                return OnRoadCategoryView.this.fragList;
                            }
                        }

                        // Only invalid video entries are dropped here. The page is sorted on the
                        // UI thread after it is merged.
                        OnRoadCategoryView.this.removeInvalidFrags(result);
                    } catch (Exception e) {
                        result = OnRoadCategoryView.this.fragList;
                    }
                }

                return result;
            }

            @Override
            protected List<Resfrag> doInBackground(Object... params) {
                return this.loadInBackground(params);
            }

            @Override
            protected void onPostExecute(List<Resfrag> result) {
                this.applyResult(result);
            }

            protected void applyResult(List<Resfrag> result) {
                OnRoadCategoryView.this.listView.onRefreshComplete();
                if (result != null) {
                    if (OnRoadCategoryView.this.fragList == result) {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    } else {
                        // Takes the pinned entries out, appends only the unseen page entries,
                        // sorts, and puts the pinned entries back at the head. Unlike
                        // loadNewestData, known entries are not replaced, the cache is not written
                        // and the listener is not called.
                        OnRoadCategoryView.this.adapter.notifyDataSetInvalidated();
                        OnRoadCategoryView.this.fragList.removeAll(OnRoadCategoryView.this.pinnedList);
                        Iterator<Resfrag> iterator = result.iterator();

                        while(iterator.hasNext()) {
                            Resfrag frag = iterator.next();
                            if (!OnRoadCategoryView.this.fragList.contains(frag)) {
                                OnRoadCategoryView.this.fragList.add(frag);
                            }
                        }

                        Collections.sort(OnRoadCategoryView.this.fragList);
                        OnRoadCategoryView.this.fragList.addAll(0, OnRoadCategoryView.this.pinnedList);
                        OnRoadCategoryView.this.adapter.notifyDataSetChanged();
                    }
                }

            }
        });
    }

    /**
     * Looks only at the first resource of each entry. Entries that are null, or that have no
     * resources, are kept. A type-2 first resource with an empty remotePath is dropped unless it
     * has an H265 path and PhoneManager.decodeLevel equals defaultLevel, which is the same
     * condition bindMedia uses to play the H265 URL.
     */
    private void removeInvalidFrags(List<Resfrag> list) {
        if (list != null && !list.isEmpty()) {
            // Matches are collected first and removed with removeAll, so that the list is not
            // changed while it is being iterated.
            List<Resfrag> deleteUnValueList = new ArrayList<>();
            Iterator<Resfrag> iterator = list.iterator();

            while(iterator.hasNext()) {
                Resfrag resfrag = iterator.next();
                if (resfrag != null && resfrag.resobjs != null && !resfrag.resobjs.isEmpty()) {
                    ResObj resObj = resfrag.resobjs.get(0);
                    if (resObj.type != 2 || !StringUtils.isEmpty(resObj.remotePath)) {
                        continue;
                    }

                    if (StringUtils.isEmpty(resObj.remotePathH265)) {
                        deleteUnValueList.add(resfrag);
                    } else if (PhoneManager.decodeLevel != PhoneManager.defaultLevel) {
                        deleteUnValueList.add(resfrag);
                    }
                }
            }

            if (!deleteUnValueList.isEmpty()) {
                Logger.debug("OnRoadCategoryView", "deleteUnValueList size:" + deleteUnValueList.toString());
                list.removeAll(deleteUnValueList);
            }
        }
    }

    /**
     * Picks the fragment at the holder's position from the list of the parent's show mode: mode 1
     * uses the nearby view, mode 2 uses the category view, and any other mode uses this view. It
     * then posts a view-count increment. Any exception, including a failed cast of parentFragment,
     * is logged and dropped.
     */
    void refreshViewedCount(OnRoadCategoryView.ViewHolder holder) {
        if (this.netHelper.isInternetConnected()) {
            try {
                Resfrag selected;
                int model = 0;
                if (this.parentFragment != null) {
                    model = ((OnRoadFramgent)this.parentFragment).getShowMode();
                }

                if (model == 1) {
                    selected = ((OnRoadFramgent)this.parentFragment).nearbyView.getFragList().get(holder.position);
                } else if (model == 2) {
                    selected = ((OnRoadFramgent)this.parentFragment).categoryView.getMFragList().get(holder.position);
                } else {
                    selected = this.fragList.get(holder.position);
                }

                final Resfrag frag = selected;
                final int position = holder.position;
                final OnRoadCategoryView.ViewHolder finalHolder = holder;
                TaskExecutor.execute(new AsyncTask<Object, Object, Long>() {
                    protected Long queryViewedCount(Object... params) {
                        return SdkCore.getInstance().accountMgr.paiyouqService.resfragManager.addViewCount(frag.id);
                    }

                    @Override
                    protected Long doInBackground(Object... params) {
                        return this.queryViewedCount(params);
                    }

                    @Override
                    protected void onPostExecute(Long result) {
                        this.applyViewedCount(result);
                    }

                    protected void applyViewedCount(Long result) {
                        // A result of -1 leaves the stored count as it was. The text is written
                        // only if the holder still shows the same position, because the row may
                        // have been recycled while the request ran.
                        if (result.longValue() != -1L) {
                            frag.showViewedCount = result;
                            if (finalHolder.position == position) {
                                finalHolder.viewedNum.setText("" + frag.showViewedCount);
                            }
                        }

                    }
                });
            } catch (Exception e) {
                Logger.error("OnRoadCategoryView", e);
            }
        }

    }

    /**
     * Chooses the screen by storyShowType: 2 opens the travel detail, 4 opens the web page at
     * adLink, and any other value opens the video detail. Detail screens use request code 5, which
     * onActivityResult handles. They start through parentFragment when there is one, so that the
     * fragment's onActivityResult receives the result.
     */
    void openDetail(View v, boolean expand) {
        OnRoadCategoryView.ViewHolder holder = (OnRoadCategoryView.ViewHolder)v.getTag();
        Resfrag frag = this.fragList.get(holder.position);
        switch(frag.storyShowType) {
        case 2:
            // detailOpening guards against starting the detail screen twice from quick taps.
            // onPause and the detail screen's result (onActivityResult) reset it.
            if (!this.detailOpening) {
                this.detailOpening = true;
                Intent itent = new Intent(this.activity, OnroadTravelDetailActivity.class);
                itent.putExtra("extra_resfrag", (Parcelable)frag);
                itent.putExtra("extra_image_cache_width", this.contentWidth);
                itent.putExtra("extra_image_cache_height", this.contentHeight);
                if (expand) {
                    itent.putExtra("is_need_expand_commoent", true);
                }

                itent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (this.parentFragment == null) {
                    this.activity.startActivityForResult(itent, 5);
                } else {
                    this.parentFragment.startActivityForResult(itent, 5);
                }
            }
            break;
        case 4:
            // Runs the network check with a null capability before the web page opens, and does
            // not wait for its outcome.
            SdkCore.getInstance().phoneMgr.networkManager.checkNetworkAndConnect((CapabilityBase)null);
            Intent intent = new Intent(this.activity, WebActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("web_url", frag.adLink);
            intent.putExtra("title", "");
            this.activity.startActivity(intent);
            break;
        default:
            if (!this.detailOpening) {
                this.detailOpening = true;
                Intent itent = new Intent(this.activity, OnroadDetailActivityVideo.class);
                itent.putExtra("extra_resfrag", (Parcelable)frag);
                itent.putExtra("extra_image_cache_width", this.contentWidth);
                itent.putExtra("extra_image_cache_height", this.contentHeight);
                if (expand) {
                    itent.putExtra("is_need_expand_commoent", true);
                }

                itent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (this.parentFragment == null) {
                    this.activity.startActivityForResult(itent, 5);
                } else {
                    this.parentFragment.startActivityForResult(itent, 5);
                }
            }
        }

    }

    /**
     * Asks for confirmation, then deletes the fragment on the server. A result of 0 removes it
     * from fragList, pinnedList, and the two cached mine lists before notifying. Any other result
     * only shows the failure toast.
     */
    void confirmDelete(final Resfrag frag) {
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this.getActivity(), this.getString(R.string.album_con_confirm_delete_file));
        dialog.autoDismiss = true;
        dialog.setConfirmClickListener((view) -> {
            dialog.dismiss();
            TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
                protected Integer deleteInBackground(Object... params) {
                    return SdkCore.getInstance().accountMgr.paiyouqService.resfragManager.deleteResfrag(frag.id);
                }

                @Override
                protected Integer doInBackground(Object... params) {
                    return this.deleteInBackground(params);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    this.onDeleteResult(result);
                }

                protected void onDeleteResult(Integer result) {
                    if (result.intValue() == 0) {
                        OnRoadCategoryView.this.adapter.notifyDataSetInvalidated();
                        OnRoadCategoryView.this.fragList.remove(frag);
                        if (OnRoadCategoryView.this.pinnedList != null) {
                            OnRoadCategoryView.this.pinnedList.remove(frag);
                        }

                        OnRoadCategoryView.this.removeFromEnshrine(frag);
                        OnRoadCategoryView.this.removeFromShareActivity(frag);
                        OnRoadCategoryView.this.adapter.notifyDataSetChanged();
                        ToastUtil.showShortRes(R.string.comm_file_del_done);
                    } else {
                        ToastUtil.showShortRes(R.string.comm_file_del_failed);
                    }

                }
            });
        });
        dialog.autoDismiss = true;
        dialog.show();
    }

    /**
     * Request 5 carries the edited fragment back from a detail screen. Request 14 only rebinds the
     * live rows. Neither is acted on when the result is RESULT_CANCELED.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5) {
            // The detail screen has closed; the attentions feed's view gets no onPause to clear
            // the guard.
            this.detailOpening = false;
        }
        if (resultCode != Activity.RESULT_CANCELED) {
            switch(requestCode) {
            case 5:
                this.updateFragFromIntent(data);
                break;
            case 14:
                this.refreshVisibleItems();
            }
        }

    }

    /**
     * Runs after the login gate. The background step first checks that the fragment still exists,
     * returning 196609 if it does not, then sets or clears the favourite on the server. The count
     * is adjusted before favByMe flips: favCount 5 with favByMe true becomes 4 with false. The row
     * is only updated if it still shows _pos.
     */
    void toggleFav(final Resfrag _frag, final OnRoadCategoryView.ViewHolder holder, final int _pos) {
        LoginGate.requireLogin(this.getActivity(), new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean requireCancel) {
                TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
                    protected Integer toggleInBackground(Object... params) {
                        if (!SdkCore.getInstance().accountMgr.paiyouqService.resfragManager.isFragExist(_frag.id)) {
                            return 196609;
                        } else {
                            Integer result;
                            if (_frag.favByMe) {
                                result = SdkCore.getInstance().accountMgr.paiyouqService.setFav((ResFav)null, false, _frag.id);
                            } else {
                                ResFav fav = new ResFav();
                                fav.fragId = _frag.id;
                                result = SdkCore.getInstance().accountMgr.paiyouqService.setFav(fav, true, _frag.id);
                            }

                            return result;
                        }
                    }

                    @Override
                    protected Integer doInBackground(Object... params) {
                        return this.toggleInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        this.onToggleResult(result);
                    }

                    protected void onToggleResult(Integer result) {
                        if (result.intValue() == 0) {
                            if (_frag.favByMe) {
                                --_frag.favCount;
                            } else {
                                ++_frag.favCount;
                            }

                            _frag.favByMe = !_frag.favByMe;
                            if (holder.position == _pos) {
                                holder.favNum.setText(String.valueOf(_frag.favCount));
                                if (_frag.favByMe) {
                                    holder.favImg.setImageResource(R.drawable.res_fav_on_btn);
                                } else {
                                    holder.favImg.setImageResource(R.drawable.res_fav_off_btn);
                                }
                            }
                        } else if (result.intValue() == 196609) {
                            OnRoadCategoryView.this.adapter.notifyDataSetInvalidated();
                            OnRoadCategoryView.this.fragList.remove(_frag);
                            OnRoadCategoryView.this.adapter.notifyDataSetChanged();
                            ToastUtil.showLongRes(R.string.svr_res_miss_err);
                        } else {
                            ToastUtil.showLongRes(R.string.svr_network_err);
                        }

                    }
                });
            }
        });
    }

    void performEnshrine(final Resfrag frag, final OnRoadCategoryView.ViewHolder holder, final int position) {
        // Enshrining goes through the same login gate, and the work is done in
        // OnRoadEnshrineCallback with the row's holder and position.
        LoginGate.requireLogin(this.getActivity(), new OnRoadEnshrineCallback(this, frag, holder, position));
    }

    private void initLayoutParams() {
        // Square thumbnails are a third of the content width, for example 1032 / 3 = 344. They use
        // 5 px left and top margins.
        this.thumbWidth = (this.displayMetrics.widthPixels - this.itemSpacing * 2) / 3;
        this.thumbHeight = this.thumbWidth;
        this.thumbLayoutParams = new LinearLayout.LayoutParams(this.thumbWidth, this.thumbHeight);
        this.thumbLayoutParams.leftMargin = 5;
        this.thumbLayoutParams.topMargin = 5;
        this.imageLayoutParams = new LinearLayout.LayoutParams(this.contentWidth, this.contentHeight);
        this.wrapLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.wrapLayoutParams.bottomMargin = 0;
        this.wrapLayoutParams.topMargin = 0;
    }

    /**
     * Only designation type 5 gets an icon and a red title. Every other type hides the icon and
     * uses black. The icon starts at -1, so the check on icon > 0 picks the hidden case.
     */
    private void setDesignation(OnRoadCategoryView.ViewHolder holder, Resfrag frag) {
        int icon = -1;
        int textColor;
        switch(frag.user.getShowDesignationType()) {
        case 5:
            icon = R.drawable.icon_neice_user;
            textColor = R.color.comm_text_color_red;
            break;
        default:
            textColor = R.color.comm_text_color_black;
        }

        if (icon > 0) {
            holder.designation.setVisibility(View.VISIBLE);
            holder.designation.setImageResource(icon);
        } else {
            holder.designation.setVisibility(View.GONE);
        }

        holder.titleView.setTextColor(this.getResources().getColor(textColor));
    }

    /**
     * Shows the traffic block only when the fragment has a traffic event, and sets its width to
     * the current image width. The plate background follows carInfo.type: 0 uses the small plate
     * and any other value uses the big one.
     */
    private void bindTrafficEvent(OnRoadCategoryView.ViewHolder holder, Resfrag frag) {
        if (frag.trafficEvt != null) {
            holder.trafficEvent.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = holder.trafficEvent.getLayoutParams();
            params.width = this.imageLayoutParams.width;
            holder.trafficEvent.setLayoutParams(params);
            if (holder.trafficPlate != null && frag.trafficEvt.carInfo != null) {
                holder.trafficPlate.setBackgroundResource(frag.trafficEvt.carInfo.type == 0 ? R.drawable.traffic_car_plate_small : R.drawable.traffic_car_plate_big);
                holder.trafficPlate.setText(frag.trafficEvt.carInfo.plate);
            }

            String showDes = frag.trafficEvt.wzdes;
            // With no ready-made description, a title is built from the area names for the event's
            // area code and the report type key.
            if (StringUtils.isEmpty(showDes)) {
                String areaName = AppInitializer.getAreaNames(frag.trafficEvt.areaCode, true, ReportTypeCode.getKeyByTypeCode(frag.trafficEvt.type));
                int typeDes = ReportTypeCode.getKeyByTypeCode(frag.trafficEvt.type);
                showDes = AppInitializer.formatEventTitle(areaName, typeDes);
            }

            holder.trafficType.setText(showDes);
            holder.trafficSite.setText(frag.trafficEvt.getShowAdress());
            // Prefers the first resource's creation time when it is positive, and otherwise falls
            // back to the event's commit date.
            long date = frag.resobjs.get(0).createTime > 0L ? frag.resobjs.get(0).createTime : frag.trafficEvt.commitDate;
            holder.trafficTime.setText(TimeUtils.formatDefault(date, true));
            if (frag.trafficEvt.isStatusSupportShow()) {
                holder.trafficStatus.setVisibility(View.VISIBLE);
                holder.trafficStatus.setImageResource(this.trafficStatusIcon(frag.trafficEvt.status));
            } else {
                holder.trafficStatus.setVisibility(View.GONE);
            }

            if (frag.trafficEvt.isHandleStatus()) {
                holder.trafficSeal.setVisibility(View.VISIBLE);
            } else {
                holder.trafficSeal.setVisibility(View.GONE);
            }
        } else {
            holder.trafficEvent.setVisibility(View.GONE);
        }

    }

    /**
     * Maps the event status to an icon: 3, 7 and 8 show accepted, 4 shows rejected, and any other
     * value keeps the submitted icon.
     */
    private int trafficStatusIcon(int status) {
        int statusIcon = R.drawable.traffic_status_submiited;
        switch(status) {
        case 7:
            statusIcon = R.drawable.traffic_status_accepted;
            break;
        case 8:
            statusIcon = R.drawable.traffic_status_accepted;
            break;
        case 3:
            statusIcon = R.drawable.traffic_status_accepted;
            break;
        case 4:
            statusIcon = R.drawable.traffic_status_rejected;
        }

        return statusIcon;
    }

    /**
     * The resolution badge is shown only when it is requested and the label is non-empty. In every
     * other case it is hidden.
     */
    private void setResolutionText(boolean visible, OnRoadCategoryView.ViewHolder holder, String resolution) {
        if (visible && !StringUtils.isEmpty(resolution)) {
            holder.resolutionNum.setText(resolution);
            holder.resolutionArea.setVisibility(View.VISIBLE);
        } else {
            holder.resolutionArea.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds a row's media area from scratch. A single resource, or a type-2 first resource, is
     * shown large, as a video or one image. Two or more resources otherwise become up to two rows
     * of three thumbnails, and no resources show nothing. For example, 4 photos give rows of 3 and
     * 1, 8 photos show only 6, and a video followed by 2 photos shows just the video.
     */
    private void bindMedia(OnRoadCategoryView.ViewHolder holder, LinearLayout parentView, Resfrag frag) {
        // The holder reuses one VVideoView, so it is released before being detached, so that the
        // new binding starts fresh.
        if (parentView.indexOfChild(holder.videoView) > -1) {
            holder.videoView.release();
            parentView.removeView(holder.videoView);
        }

        // Detaches the pooled image views, because an Android view can only have one parent and
        // they are added again below.
        TaskExecutor.clearChildViews(parentView);
        parentView.setPadding(0, 0, 0, 0);
        parentView.setOrientation(LinearLayout.VERTICAL);
        // Worked example: content 1032 x 580 gives grid 344 x 193 and small thumbnails 275 x 154.
        this.gridWidth = this.contentWidth / 3;
        this.gridHeight = this.contentHeight / 3;
        this.smallWidth = (int)((float)this.gridWidth * 0.8F);
        this.smallHeight = this.smallWidth * 9 / 16;
        int i = 0;
        // The drive-score layout and track thumbnail were hidden in getView. They are shown here
        // only for fragments that have a track.
        boolean track = frag.track != null;
        if (track) {
            holder.driveScoreLayout.setVisibility(View.VISIBLE);
            holder.driveScoreLayout.bindTrack(frag);
            if (!StringUtils.isEmpty(frag.track.thumbUrl)) {
                holder.trackThumb.setVisibility(View.VISIBLE);
                // The placeholder colour is the resource's averageColor formatted by
                // OnRoadFramgent.formatColor and prefixed with '#'.
                Glide.with(this.activity).load(ImageUrlUtils.getImgUrl(frag.track.thumbUrl, this.coverWidth, this.coverHeight)).placeholder(new ColorDrawable(Color.parseColor("#" + OnRoadFramgent.formatColor(frag.track.averageColor)))).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.trackThumb);
            }
        }

        List<ResObj> allRes = frag.resobjs;
        int size = allRes == null ? 0 : allRes.size();
        if (size != 1 && (size <= 0 || allRes.get(0).type != 2)) {
            if (size > 0) {
                this.setResolutionText(false, holder, "");
                parentView.setPadding(0, 0, 0, DisplayUtils.dpToPx(this.getActivity(), 4.0F));
                LinearLayout linearLayout = new LinearLayout(this.activity);
                linearLayout.setLayoutParams(this.wrapLayoutParams);
                int col = 0;

                while(col < 3 && col < size) {
                    // i walks through the holder's pool of 7 image views; the grid uses at most
                    // indices 0 to 5.
                    VNetworkImageView imgs = holder.imageViews.get(i);
                    imgs.setBackgroundColor(this.unloadBgColor);
                    Glide.with(this.activity).load(ImageUrlUtils.getImgUrl(allRes.get(col).remotePath, this.smallWidth, this.smallHeight)).placeholder(new ColorDrawable(Color.parseColor("#" + OnRoadFramgent.formatColor(allRes.get(col).averageColor)))).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imgs);
                    imgs.setLayoutParams(this.thumbLayoutParams);
                    imgs.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    linearLayout.addView(imgs);
                    col++;
                    i++;
                }

                parentView.addView(linearLayout);
                linearLayout = new LinearLayout(this.activity);
                linearLayout.setLayoutParams(this.wrapLayoutParams);
                int secondCol = 3;

                // The second row covers resources 3 to 5. For example, 5 resources give a second
                // row of 2, and 10 resources still stop at index 5.
                while(secondCol < (allRes.size() > 6 ? 6 : allRes.size()) && secondCol < size) {
                    VNetworkImageView imgs = holder.imageViews.get(i);
                    imgs.setBackgroundColor(this.unloadBgColor);
                    Glide.with(this.activity).load(ImageUrlUtils.getImgUrl(allRes.get(secondCol).remotePath, this.smallWidth, this.smallHeight)).placeholder(new ColorDrawable(Color.parseColor("#" + OnRoadFramgent.formatColor(allRes.get(secondCol).averageColor)))).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imgs);
                    imgs.setLayoutParams(this.thumbLayoutParams);
                    imgs.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    linearLayout.addView(imgs);
                    secondCol++;
                    i++;
                }

                // The second row is added only when it has images, so a list of three or fewer
                // does not add an empty row.
                if (linearLayout.getChildCount() > 0) {
                    parentView.addView(linearLayout);
                }
            } else {
                this.setResolutionText(false, holder, "");
            }
        } else {
            ResObj tmpObj = allRes.get(0);
            // When both the remotePath and the H265 path are empty, the media area is left empty.
            if (!StringUtils.isEmpty(tmpObj.remotePath) || !StringUtils.isEmpty(tmpObj.remotePathH265)) {
                String url;
                if (tmpObj.type == 2) {
                    // Quality 1 uses a 2:1 frame and any other quality uses 16:9. For example, a
                    // width of 1032 gives a height of 516 or 580. The height is written into the
                    // shared imageLayoutParams.
                    if (tmpObj.quality == 1) {
                        this.imageLayoutParams.height = this.imageLayoutParams.width / 2;
                    } else {
                        this.imageLayoutParams.height = this.contentHeight;
                    }

                    url = VideoOperateService.getQualityLabel(tmpObj.quality);
                    this.setResolutionText(true, holder, url);
                    holder.videoView.setTag(holder);
                    holder.videoView.setSportViewLayout(this.contentWidth, this.contentHeight);
                    holder.videoView.setLayoutParams(this.imageLayoutParams);
                    parentView.addView(holder.videoView);
                    if (frag.trafficEvt != null) {
                        holder.videoView.setSupportSport(false);
                    }

                    String filePath = SdkCore.getInstance().uploadMgr.getDataUrl(tmpObj.resourcePath);
                    String playUrl = SdkCore.getInstance().uploadMgr.getVideoUrl(tmpObj.remotePath);
                    // The H265 stream is chosen only when it exists and PhoneManager.decodeLevel
                    // equals defaultLevel. In every other case the remotePath URL is played.
                    if (!StringUtils.isEmpty(tmpObj.remotePathH265) && PhoneManager.decodeLevel == PhoneManager.defaultLevel) {
                        playUrl = SdkCore.getInstance().uploadMgr.getVideoUrl(tmpObj.remotePathH265);
                    }

                    String thumbPath = ImageUrlUtils.getDefaultImgUrl(tmpObj.thumbPath);
                    VideoOperateMgr.getInstance().startVideoInternal(holder.videoView, filePath, playUrl, tmpObj.quality, tmpObj.isCompressed, tmpObj.duration, thumbPath, tmpObj.averageColor, this.contentWidth, this.contentHeight);
                } else {
                    this.setResolutionText(false, holder, "");
                    // A single image takes the first pooled view, is requested at cover size, and
                    // is laid out at the full content size.
                    VNetworkImageView imgs = holder.imageViews.get(0);
                    imgs.setBackgroundColor(this.unloadBgColor);
                    Glide.with(this.activity).load(ImageUrlUtils.getImgUrl(tmpObj.remotePath, this.coverWidth, this.coverHeight)).placeholder(new ColorDrawable(Color.parseColor("#" + OnRoadFramgent.formatColor(tmpObj.averageColor)))).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imgs);
                    imgs.setLayoutParams(this.imageLayoutParams);
                    imgs.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    parentView.addView(imgs);
                }
            }
        }

        ViewGroup.LayoutParams params = parentView.getLayoutParams();
        // The media area is always the content width with wrap_content height.
        if (params == null) {
            params = new LinearLayout.LayoutParams(this.contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            params.width = this.contentWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        parentView.setLayoutParams(params);
    }

    /**
     * Sizes the travel cover and the two title overlays to the content area with an 8 px top
     * margin. It then fills the title, the photo count and the video count; the video flag is
     * hidden when the count is 0.
     */
    private void bindTravelItem(OnRoadCategoryView.ViewHolder holder, Resfrag frag) {
        if (!StringUtils.isEmpty(frag.coverPath)) {
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(this.contentWidth, this.contentHeight);
            relativeLayoutParams.topMargin = 8;
            holder.travelCover.setBackgroundColor(this.unloadBgColor);
            holder.travelCover.setImageUrl(ImageUrlUtils.getDefaultImgUrl(frag.coverPath), frag.averageColor);
            holder.travelCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.travelCover.setLayoutParams(relativeLayoutParams);
        }

        RelativeLayout.LayoutParams imgAreaParams = new RelativeLayout.LayoutParams(this.contentWidth, this.contentHeight);
        imgAreaParams.topMargin = 8;
        holder.travelTitleBottom.setLayoutParams(imgAreaParams);
        holder.travelTitleBottomLv.setLayoutParams(imgAreaParams);
        ViewGroup.LayoutParams flagParams = holder.travelFlagLayout.getLayoutParams();
        flagParams.width = this.contentWidth;
        holder.travelFlagLayout.setLayoutParams(flagParams);
        if (!StringUtils.isEmpty(frag.title)) {
            holder.travelTitle.setVisibility(View.VISIBLE);
            holder.travelTitle.setString(frag.title);
        } else {
            holder.travelTitle.setVisibility(View.GONE);
        }

        holder.travelImgSize.setText("" + this.countPhotos(frag));
        int videoNum = this.countVideos(frag);
        if (videoNum > 0) {
            holder.travelVideoFlag.setVisibility(View.VISIBLE);
            holder.travelVideoSize.setVisibility(View.VISIBLE);
            holder.travelVideoSize.setText("" + this.countVideos(frag));
        } else {
            holder.travelVideoFlag.setVisibility(View.GONE);
            holder.travelVideoSize.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the parent-story link when the fragment has no parent (id 0 or less). Otherwise it
     * loads the parent in the background and writes to the row only if it still shows the same
     * position. A transport error is logged and the link is hidden.
     */
    private void bindParentStory(final OnRoadCategoryView.ViewHolder holder, final Resfrag frag) {
        if (frag.parentStoryId <= 0L) {
            holder.travelTitleLink.setVisibility(View.GONE);
        } else {
            final int position = holder.position;
            TaskExecutor.execute(new AsyncTask<Object, Object, Resfrag>() {
                protected Resfrag loadParentInBackground(Object... params) {
                    Resfrag parent = null;

                    try {
                        parent = SdkCore.getInstance().accountMgr.paiyouqService.resfragManager.getTravelInfo(frag.parentStoryId);
                    } catch (TransportException e) {
                        Logger.error("OnRoadCategoryView", e);
                    }

                    return parent;
                }

                @Override
                protected Resfrag doInBackground(Object... params) {
                    return this.loadParentInBackground(params);
                }

                @Override
                protected void onPostExecute(Resfrag result) {
                    this.applyParent(result);
                }

                protected void applyParent(Resfrag parent) {
                    if (holder.position != position) {
                        return;
                    }

                    if (parent != null) {
                        holder.travelTitleLink.setVisibility(View.VISIBLE);
                        // The parent id is stored as the theme view's tag, so a tap on the link
                        // can find which story to open.
                        holder.travelTheme.setTag(parent.id);
                        if (!StringUtils.isEmpty(parent.title)) {
                            holder.travelTheme.setText(parent.title);
                        }
                    } else {
                        holder.travelTitleLink.setVisibility(View.GONE);
                    }

                }
            });
        }

    }

    /**
     * Resumes the activity's players and rebinds all rows, so that counts changed while the view
     * was away are shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.setPlayerActive(true);
        this.adapter.notifyDataSetChanged();
    }

    public void setPlayerActive(boolean isShow) {
        if (isShow) {
            VideoOperateMgr.getInstance().onActivityResume(this.activity);
        } else {
            VideoOperateMgr.getInstance().onActivityStop(this.activity);
        }

    }

    /**
     * Stops the players and clears detailOpening, so that a detail screen can be opened again
     * after returning.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.setPlayerActive(false);
        this.detailOpening = false;
    }

    /**
     * Refreshes only when the cached list has been applied and turned out empty. refreshListView
     * below refreshes whether or not the list is empty.
     */
    public void forceRefresh() {
        if (!this.initialLoadPending && this.fragList.isEmpty()) {
            Logger.debug("OnRoadCategoryView", "empty refresh... OnRoadCategoryView on forceRefresh: " + this.cacheKey);
            this.listView.setRefreshing();
        }

    }

    public void refreshListView() {
        if (!this.initialLoadPending) {
            Logger.debug("OnRoadCategoryView", "empty refresh... OnRoadCategoryView on refreshListView: " + this.cacheKey);
            this.listView.setRefreshing();
        }

    }

    /**
     * Finds the returned fragment by equals. A deleted fragment is removed with a full notify.
     * Otherwise the entry is swapped in at the same index and only the live row showing that index
     * is rebound, which avoids redrawing the whole list.
     */
    public void updateFragFromIntent(Object intent) {
        if (intent != null) {
            Intent data = (Intent)intent;
            Resfrag newFrag = (Resfrag)data.getParcelableExtra("extra_resfrag");
            int index = this.fragList.indexOf(newFrag);
            if (index >= 0) {
                if (newFrag.isDeleted) {
                    this.adapter.notifyDataSetInvalidated();
                    this.fragList.remove(index);
                    this.adapter.notifyDataSetChanged();
                } else {
                    this.fragList.remove(index);
                    this.fragList.add(index, newFrag);
                    Iterator<View> iterator = this.adapter.viewSet.iterator();

                    while(iterator.hasNext()) {
                        View cView = iterator.next();
                        OnRoadCategoryView.ViewHolder holder = (OnRoadCategoryView.ViewHolder)cView.getTag();
                        if (holder != null && holder.position == index) {
                            this.adapter.getView(holder.position, cView, (ViewGroup)null);
                        }
                    }
                }
            }

        }
    }

    /**
     * Rebinds every row the adapter has inflated, using each row's recorded position, without a
     * full notify.
     */
    private void refreshVisibleItems() {
        if (this.adapter != null && this.adapter.viewSet != null) {
            Iterator<View> iterator = this.adapter.viewSet.iterator();

            while(iterator.hasNext()) {
                View cView = iterator.next();
                OnRoadCategoryView.ViewHolder holder = (OnRoadCategoryView.ViewHolder)cView.getTag();
                if (holder != null) {
                    this.adapter.getView(holder.position, cView, (ViewGroup)null);
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Removes this view from both SDK registries, which undoes the registrations made in initView.
     */
    @Override
    public void onDestroy() {
        SdkCore.getInstance().phoneMgr.unregisterAll(this);
        SdkCore.getInstance().accountMgr.unregisterAll(this);
    }

    /** On the host's saved state, writes the list to its cache, from which initView reloads it. */
    public void saveState(Bundle bundle) {
        this.saveCache();
    }

    /**
     * Writes fragList, including its pinned head, to the cache on a named background task.
     * loadDataFromCache strips the pinned entries on reload, so they are not duplicated.
     */
    private void saveCache() {
        (new NamedTask("OnRoadCategoryView:" + this.cacheKey) {
            @Override
            public void execute() {
                CacheManager.cache.putList(OnRoadCategoryView.this.cacheKey, OnRoadCategoryView.this.fragList, 20);
            }
        }).submit();
    }

    /**
     * Each case edits fragList and the adapter inside runOnUiThread, because the message may
     * arrive on another thread. Every path returns false.
     */
    @Override
    public boolean onMessage(int what, final Object param) {
        switch(what) {
        // Copies the new coverPath to every fragment whose user equals the message's user, and
        // notifies only if at least one matched.
        case 655363:
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (OnRoadCategoryView.this.fragList != null && !OnRoadCategoryView.this.fragList.isEmpty()) {
                        User user = (User)param;
                        boolean isUpdate = false;
                        Iterator<Resfrag> iterator = OnRoadCategoryView.this.fragList.iterator();

                        while(iterator.hasNext()) {
                            Resfrag frag = iterator.next();
                            if (frag.user != null && user.equals(frag.user)) {
                                isUpdate = true;
                                frag.user.coverPath = user.coverPath;
                            }
                        }

                        if (isUpdate) {
                            OnRoadCategoryView.this.adapter.notifyDataSetInvalidated();
                            OnRoadCategoryView.this.adapter.notifyDataSetChanged();
                        }
                    }

                }
            });
            break;
        // The same matching as the case above, but it copies the nickName instead.
        case 655364:
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (OnRoadCategoryView.this.fragList != null && !OnRoadCategoryView.this.fragList.isEmpty()) {
                        User user = (User)param;
                        boolean isUpdate = false;
                        Iterator<Resfrag> iterator = OnRoadCategoryView.this.fragList.iterator();

                        while(iterator.hasNext()) {
                            Resfrag frag = iterator.next();
                            if (frag.user != null && user.equals(frag.user)) {
                                isUpdate = true;
                                frag.user.nickName = user.nickName;
                            }
                        }

                        if (isUpdate) {
                            OnRoadCategoryView.this.adapter.notifyDataSetInvalidated();
                            OnRoadCategoryView.this.adapter.notifyDataSetChanged();
                        }
                    }

                }
            });
            break;
        // Removes the first fragment whose id equals the message's id. With no match, the loop
        // returns and nothing is notified.
        case 655617:
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long fragId = (Long)param;
                    if (OnRoadCategoryView.this.fragList != null) {
                        Iterator<Resfrag> iterator = OnRoadCategoryView.this.fragList.iterator();

                        Resfrag tmpFrag;
                        do {
                            if (!iterator.hasNext()) {
                                return;
                            }

                            tmpFrag = iterator.next();
                        } while(tmpFrag.id != fragId);

                        OnRoadCategoryView.this.adapter.notifyDataSetInvalidated();
                        OnRoadCategoryView.this.fragList.remove(tmpFrag);
                        OnRoadCategoryView.this.adapter.notifyDataSetChanged();
                    }

                }
            });
            break;
        case 655618:
        case 655619:
            // updateLocked is read on the calling thread, before anything is posted to the UI
            // thread.
            if (this.updateLocked) {
                return false;
            }

            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (OnRoadCategoryView.this.fragList != null && !OnRoadCategoryView.this.fragList.isEmpty()) {
                        long fragId = (Long)param;
                        Iterator<Resfrag> iterator = OnRoadCategoryView.this.fragList.iterator();

                        Resfrag tmpFrag;
                        do {
                            if (!iterator.hasNext()) {
                                return;
                            }

                            tmpFrag = iterator.next();
                        } while(tmpFrag.id != fragId);

                        // Code 655618 marks the fragment enshrined and adds one; 655619 clears it
                        // and subtracts one. Nothing changes if the state already matches. A count
                        // at or below 0 becomes 1 if enshrined and 0 if not: 0 plus one is 1, and
                        // 0 minus one gives -1, which becomes 0.
                        boolean status = what == 655618;
                        if (tmpFrag.enshrineByMe != status) {
                            tmpFrag.enshrineByMe = status;
                            tmpFrag.enshrineCount = status ? tmpFrag.enshrineCount + 1L : tmpFrag.enshrineCount - 1L;
                            if (tmpFrag.enshrineCount <= 0L) {
                                tmpFrag.enshrineCount = status ? 1L : 0L;
                            }

                            OnRoadCategoryView.this.adapter.notifyDataSetInvalidated();
                            OnRoadCategoryView.this.adapter.notifyDataSetChanged();
                        }
                    }

                }
            });
        }

        return false;
    }

    @Override
    public void onStart() {
    }

    /**
     * Keeps the entry's slot and swaps in the newer object, where the two are equal by equals.
     * Nothing happens when the entry is absent.
     */
    private void replaceFrag(List<Resfrag> fragList, Resfrag frag) {
        int index = fragList.indexOf(frag);
        if (index >= 0) {
            fragList.remove(index);
            fragList.add(index, frag);
        }

    }

    /**
     * Supplies the photo badge for travel items. It looks at type-1 resources of the story itself
     * and of every child story, and skips children with no resources.
     */
    private int countPhotos(Resfrag s) {
        int num = 0;
        if (s.resobjs != null && s.resobjs.size() > 0) {
            num = 1;

            ResObj obj;
            for(Iterator<ResObj> objIt = s.resobjs.iterator(); objIt.hasNext(); num = obj.type == 1 ? num + 1 : num) {
                obj = objIt.next();
            }
        }

        if (s.childStorys != null) {
            Iterator<Resfrag> childIt = s.childStorys.iterator();

            while(childIt.hasNext()) {
                Resfrag item = childIt.next();
                if (item.resobjs != null) {
                    Iterator<ResObj> resIt = item.resobjs.iterator();

                    while(resIt.hasNext()) {
                        ResObj childObj = resIt.next();
                        if (childObj.type == 1) {
                            ++num;
                        }
                    }
                }
            }
        }

        return num;
    }

    public PullToRefreshListView getListView() {
        return this.listView;
    }

    /**
     * Counts type-2 resources in the story and in every child story. bindTravelItem shows the
     * video badge only when the result is above 0.
     */
    private int countVideos(Resfrag s) {
        int num = 0;
        if (s.resobjs != null && s.resobjs.size() > 0) {
            ResObj obj;
            for(Iterator<ResObj> objIt = s.resobjs.iterator(); objIt.hasNext(); num = obj.type == 2 ? num + 1 : num) {
                obj = objIt.next();
            }
        }

        if (s.childStorys != null) {
            Iterator<Resfrag> childIt = s.childStorys.iterator();

            while(childIt.hasNext()) {
                Resfrag item = childIt.next();
                if (item.resobjs != null) {
                    Iterator<ResObj> resIt = item.resobjs.iterator();

                    while(resIt.hasNext()) {
                        ResObj obj = resIt.next();
                        if (obj.type == 2) {
                            ++num;
                        }
                    }
                }
            }
        }

        return num;
    }

    /**
     * Only a resumed or started playback, as opposed to download-only, counts as a view. It bumps
     * the count for the row tagged on the video view in bindMedia and hides the info overlay.
     */
    public void onVideoPlay(Activity context, VVideoView sportView, String videoPath, boolean isSportResume) {
        if (isSportResume) {
            OnRoadCategoryView.ViewHolder holder = (OnRoadCategoryView.ViewHolder)sportView.getTag();
            this.refreshViewedCount(holder);
            sportView.setvideoInfoLayoutVisiable(false);
        }

    }

    public void onVideoPause(Activity context, VVideoView sportView, String videoPath) {
    }

    /**
     * Brings back the info overlay that onVideoPlay hid.
     */
    public void onVideoStop(Activity context, VVideoView sportView, String videoPath) {
        sportView.setvideoInfoLayoutVisiable(true);
    }

    /**
     * A finished video also counts as a view, so refreshViewedCount is called again.
     */
    public void onVideoComplete(Activity context, VVideoView sportView, String videoPath) {
        OnRoadCategoryView.ViewHolder holder = (OnRoadCategoryView.ViewHolder)sportView.getTag();
        this.refreshViewedCount(holder);
    }

    public void onVideoRelease() {
    }

    @Override
    public void onPlayStarted(Activity activity, VVideoView videoView, String videoUrl, boolean downloadOnly) {
        // Download-only starts pass false, so they neither count a view nor hide the overlay.
        onVideoPlay(activity, videoView, videoUrl, !downloadOnly);
    }

    @Override
    public void onPlayResumed(Activity activity, VVideoView videoView, String videoUrl) {
        onVideoPlay(activity, videoView, videoUrl, true);
    }

    @Override
    public void onPlayStopped(Activity activity, VVideoView videoView, String videoUrl) {
        onVideoStop(activity, videoView, videoUrl);
    }

    @Override
    public void onFullScreenOpen(Activity activity, VVideoView videoView, String videoUrl) {
    }

    public void setOnRefreshNewstListener(OnRoadCategoryView.OnRefreshNewestListener refreshNewestListener) {
        this.refreshNewestListener = refreshNewestListener;
    }

    /**
     * Removes the first equal entry from the cached enshrine list and stores the list's new size
     * as its count. The loop breaks right after remove, because the iterator is not used again
     * after the list has changed.
     */
    final void removeFromEnshrine(Resfrag resfrag) {
        Object result = CacheManager.getObject("cache_obj_mine_enshrine");
        if (result != null && result instanceof List) {
            List<Resfrag> list = (List)result;
            Iterator<Resfrag> iterator = list.iterator();

            while(iterator.hasNext()) {
                Resfrag rf = iterator.next();
                Logger.debug("OnRoadCategoryView", " equals=" + resfrag.equals(rf) + " resfrag=" + resfrag + " rf" + rf);
                if (resfrag.equals(rf)) {
                    list.remove(rf);
                    int count = (int)CacheManager.getCount("cache_obj_mine_enshrine");
                    CacheManager.putCount("cache_obj_mine_enshrine", list.size() != count ? list.size() : count);
                    break;
                }
            }
        }

    }

    /**
     * The same removal as removeFromEnshrine, applied to the cached share-activity list and its
     * count.
     */
    private void removeFromShareActivity(Resfrag resfrag) {
        Object result = CacheManager.getObject("cache_obj_mine_share_activity");
        if (result != null && result instanceof List) {
            List<Resfrag> list = (List)result;
            Iterator<Resfrag> iterator = list.iterator();

            while(iterator.hasNext()) {
                Resfrag rf = iterator.next();
                Logger.debug("OnRoadCategoryView", " equals=" + resfrag.equals(rf) + " resfrag=" + resfrag + " rf" + rf);
                if (resfrag.equals(rf)) {
                    list.remove(rf);
                    int count = (int)CacheManager.getCount("cache_obj_mine_share_activity");
                    CacheManager.putCount("cache_obj_mine_share_activity", list.size() != count ? list.size() : count);
                    break;
                }
            }
        }

    }

    /**
     * Views of one inflated row. position is the index the row is currently bound to, and async
     * callbacks compare it with the index they captured before writing. imageViews is a pool of 7
     * views that bindMedia reuses.
     */
    public static class ViewHolder {
        public CircleNetworkImageView avatar;
        public EmojiconTextView titleView;
        public EmojiconTextView descView;
        public LinearLayout resolutionArea;
        public TextView resolutionNum;
        public TextView createDate;
        public TextView createLoc;
        public TextView viewedNum;
        public VVideoView videoView;
        public LinearLayout imgArea;
        public View webUrlLayout;
        public TextView mainTag;
        public TextView favNum;
        public View topPadding;
        public ImageView favImg;
        public ImageView enshrineImg;
        public TextView enshrineNum;
        public TextView commentNum;
        public ArrayList<VNetworkImageView> imageViews = new ArrayList<>(7);
        public View moreBtn;
        public View rootView;
        public RelativeLayout travelArea;
        public ImageView designation;
        public View trafficEvent;
        public TextView trafficPlate;
        public TextView trafficType;
        public TextView trafficSite;
        public TextView trafficTime;
        public ImageView trafficStatus;
        public ImageView trafficSeal;
        public VNetworkImageView trackThumb;
        ImageView avatarDecorate;
        public RelativeLayout travelTitleBottomLv;
        public RelativeLayout travelTitleBottom;
        public LinearLayout travelTitleLink;
        public LinearLayout travelFlagLayout;
        public VNetworkImageView travelCover;
        public TextView travelTheme;
        public EmojiconTextView travelTitle;
        public ImageView travelSizeImgFlag;
        public TextView travelImgSize;
        public ImageView travelVideoFlag;
        public TextView travelVideoSize;
        public int position;
        public OnRoadDriveScoreLayout driveScoreLayout;
    }

    /**
     * Called after a newest-page load has been merged, including when the page was empty.
     */
    public static interface OnRefreshNewestListener {
        void onRefreshFinished();
    }

    /**
     * viewSet keeps every row view ever inflated, which lets rows be rebound by position outside a
     * full notify.
     */
    class FragListAdapter extends BaseAdapter {
        HashSet<View> viewSet = new HashSet<>();

        @Override
        public int getCount() {
            return OnRoadCategoryView.this.fragList == null ? 0 : OnRoadCategoryView.this.fragList.size();
        }

        @Override
        public Object getItem(int position) {
            return OnRoadCategoryView.this.fragList == null ? null : OnRoadCategoryView.this.fragList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever entries are inserted or removed.
            return (long)position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            OnRoadCategoryView.ViewHolder holder;
            // Inflates a new row, stores its holder as the tag, and records the view in viewSet.
            // Every clickable part shares itemClickListener and carries the holder, so the
            // listener can find the row's position.
            if (contentView == null) {
                holder = new OnRoadCategoryView.ViewHolder();
                contentView = View.inflate(OnRoadCategoryView.this.activity, R.layout.paiu_listview_content_item_full, (ViewGroup)null);
                holder.avatar = (CircleNetworkImageView)contentView.findViewById(R.id.user_avatar);
                holder.avatarDecorate = (ImageView)contentView.findViewById(R.id.iv_road_avatar_decorate);
                holder.avatar.setDefaultImageResId(R.drawable.user_img_unknown_user);
                holder.designation = (ImageView)contentView.findViewById(R.id.designation);
                holder.createDate = (TextView)contentView.findViewById(R.id.frag_create_date);
                holder.createLoc = (TextView)contentView.findViewById(R.id.frag_create_loc);
                holder.favImg = (ImageView)contentView.findViewById(R.id.fav_img);
                holder.enshrineImg = (ImageView)contentView.findViewById(R.id.enshrine_img);
                holder.moreBtn = contentView.findViewById(R.id.more_btn);
                holder.rootView = contentView.findViewById(R.id.root);
                holder.imgArea = (LinearLayout)contentView.findViewById(R.id.img_area);
                holder.webUrlLayout = contentView.findViewById(R.id.web_url_layout);
                holder.mainTag = (TextView)contentView.findViewById(R.id.main_frag_tag);
                holder.webUrlLayout.setOnClickListener(OnRoadCategoryView.this.itemClickListener);
                holder.titleView = (EmojiconTextView)contentView.findViewById(R.id.frag_title);
                holder.descView = (EmojiconTextView)contentView.findViewById(R.id.des_area);
                holder.viewedNum = (TextView)contentView.findViewById(R.id.viewed_num);
                holder.favNum = (TextView)contentView.findViewById(R.id.fav_num);
                holder.enshrineNum = (TextView)contentView.findViewById(R.id.enshrine_num);
                holder.commentNum = (TextView)contentView.findViewById(R.id.comment_num);
                holder.travelArea = (RelativeLayout)contentView.findViewById(R.id.travel_area);
                holder.travelTitleBottom = (RelativeLayout)contentView.findViewById(R.id.travel_title_bottom);
                holder.travelTitleBottomLv = (RelativeLayout)contentView.findViewById(R.id.travel_title_bottom_lv);
                holder.travelTitleLink = (LinearLayout)contentView.findViewById(R.id.travel_title_link);
                holder.travelFlagLayout = (LinearLayout)contentView.findViewById(R.id.travel_flag_layout);
                holder.travelCover = (VNetworkImageView)contentView.findViewById(R.id.travel_cover_img);
                holder.travelTheme = (TextView)contentView.findViewById(R.id.travel_theme);
                holder.travelTitle = (EmojiconTextView)contentView.findViewById(R.id.travel_title);
                holder.travelSizeImgFlag = (ImageView)contentView.findViewById(R.id.travel_siez_img_flag);
                holder.travelImgSize = (TextView)contentView.findViewById(R.id.travel_img_size);
                holder.travelVideoFlag = (ImageView)contentView.findViewById(R.id.travel_siez_video_flag);
                holder.travelVideoSize = (TextView)contentView.findViewById(R.id.travel_video_size);
                holder.resolutionNum = (TextView)contentView.findViewById(R.id.resolution_num);
                holder.resolutionArea = (LinearLayout)contentView.findViewById(R.id.resolution_area);
                holder.topPadding = contentView.findViewById(R.id.device_top_padding_lay);
                holder.driveScoreLayout = (OnRoadDriveScoreLayout)contentView.findViewById(R.id.lay_track_drive_score);
                holder.trackThumb = (VNetworkImageView)contentView.findViewById(R.id.img_track_thumb);
                holder.trackThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.trackThumb.setLayoutParams(OnRoadCategoryView.this.imageLayoutParams);
                holder.trackThumb.setBackgroundColor(OnRoadCategoryView.this.unloadBgColor);
                holder.trafficEvent = contentView.findViewById(R.id.traffic_event_ly);
                holder.trafficPlate = (TextView)contentView.findViewById(R.id.traffic_car_plate);
                holder.trafficType = (TextView)contentView.findViewById(R.id.traffic_violation_type);
                holder.trafficSite = (TextView)contentView.findViewById(R.id.traffic_violation_site);
                holder.trafficTime = (TextView)contentView.findViewById(R.id.traffic_violation_time);
                holder.trafficStatus = (ImageView)contentView.findViewById(R.id.traffic_violation_status);
                holder.trafficSeal = (ImageView)contentView.findViewById(R.id.traffic_seal_img);
                contentView.setTag(holder);
                this.viewSet.add(contentView);
                View favBtn = contentView.findViewById(R.id.fav_area);
                favBtn.setOnClickListener(OnRoadCategoryView.this.itemClickListener);
                favBtn.setTag(holder);
                View enshrineBtn = contentView.findViewById(R.id.enshrine_area);
                enshrineBtn.setOnClickListener(OnRoadCategoryView.this.itemClickListener);
                enshrineBtn.setTag(holder);
                View commentArea = contentView.findViewById(R.id.comment_area);
                commentArea.setOnClickListener(OnRoadCategoryView.this.itemClickListener);
                commentArea.setTag(holder);
                View shareArea = contentView.findViewById(R.id.share_area);
                shareArea.setOnClickListener(OnRoadCategoryView.this.itemClickListener);
                shareArea.setTag(holder);
                holder.rootView.setOnClickListener(OnRoadCategoryView.this.itemClickListener);
                holder.rootView.setTag(holder);
                holder.moreBtn.setOnClickListener(OnRoadCategoryView.this.itemClickListener);
                holder.moreBtn.setTag(holder);
                holder.avatar.setOnClickListener(OnRoadCategoryView.this.itemClickListener);
                holder.avatar.setTag(holder);
                holder.travelTitleLink.setOnClickListener(OnRoadCategoryView.this.itemClickListener);
                holder.travelTitleLink.setTag(holder);
                holder.trackThumb.setOnClickListener(OnRoadCategoryView.this.itemClickListener);
                // The track thumbnail and grid images keep the holder under a keyed tag, because
                // Glide uses the plain view tag; itemClickListener reads the keyed tag for them.
                holder.trackThumb.setTag(R.id.glide_image_holder, holder);
                // Each row owns one VVideoView, which is registered with VideoOperateMgr here and
                // attached to the media area only in bindMedia.
                holder.videoView = new VVideoView(OnRoadCategoryView.this.getActivity());
                VideoOperateMgr.getInstance().addVideoView(OnRoadCategoryView.this.activity, holder.videoView);

                // Builds the pool of 7 image views. All of them share the cover_img id, and each
                // is told apart by loadFlags, which is set to its index.
                for(int i = 0; i < 7; ++i) {
                    VNetworkImageView newTmpImgView = new VNetworkImageView(OnRoadCategoryView.this.getActivity());
                    holder.imageViews.add(newTmpImgView);
                    newTmpImgView.setOnClickListener(OnRoadCategoryView.this.itemClickListener);
                    newTmpImgView.setId(R.id.cover_img);
                    newTmpImgView.loadFlags = i;
                    newTmpImgView.setTag(R.id.glide_image_holder, holder);
                }
            } else {
                holder = (OnRoadCategoryView.ViewHolder)contentView.getTag();
            }

            // The top padding is hidden only for the first row of feeds other than the attention
            // feed.
            if (position == 0 && OnRoadCategoryView.this.listType != -2) {
                holder.topPadding.setVisibility(View.GONE);
            } else {
                holder.topPadding.setVisibility(View.VISIBLE);
            }

            holder.position = position;
            Resfrag frag = OnRoadCategoryView.this.fragList.get(position);
            // A fragment with an adLink shows the web link, and the fragment is stored as that
            // link's tag for the click listener.
            if (!StringUtils.isEmpty(StringUtils.nullToEmpty(frag.adLink))) {
                holder.webUrlLayout.setVisibility(View.VISIBLE);
                holder.mainTag.setVisibility(View.VISIBLE);
                holder.webUrlLayout.setTag(frag);
            } else {
                holder.webUrlLayout.setVisibility(View.GONE);
                holder.mainTag.setVisibility(View.GONE);
            }

            if (OnRoadCategoryView.this.crownBitmap != null) {
                holder.avatarDecorate.setImageBitmap(OnRoadCategoryView.this.crownBitmap);
            }

            this.bindUserOrTraffic(holder, frag);
            holder.createDate.setText(TimeUtils.timeAgo(OnRoadCategoryView.this.activity, frag.commitDate));
            if (!StringUtils.isEmpty(frag.des)) {
                holder.descView.setVisibility(View.VISIBLE);
                holder.descView.setString(frag.getShowDes());
            } else {
                holder.descView.setVisibility(View.GONE);
            }

            // The track views are reset on every bind, because a recycled row may have shown a
            // track. bindMedia shows them again when needed.
            holder.driveScoreLayout.setVisibility(View.GONE);
            holder.trackThumb.setVisibility(View.GONE);
            // Travel stories (storyShowType 2) use the travel block and hide the description,
            // link, tag, parent link and media area.
            if (frag.storyShowType == 2) {
                holder.travelArea.setVisibility(View.VISIBLE);
                holder.descView.setVisibility(View.GONE);
                holder.webUrlLayout.setVisibility(View.GONE);
                holder.mainTag.setVisibility(View.GONE);
                holder.travelTitleLink.setVisibility(View.GONE);
                holder.imgArea.setVisibility(View.GONE);
                OnRoadCategoryView.this.bindTravelItem(holder, frag);
                OnRoadCategoryView.this.setResolutionText(false, holder, "");
            } else {
                holder.travelArea.setVisibility(View.GONE);
                holder.imgArea.setVisibility(View.VISIBLE);
                OnRoadCategoryView.this.bindParentStory(holder, frag);
                OnRoadCategoryView.this.bindMedia(holder, holder.imgArea, frag);
            }

            if (frag.favByMe) {
                holder.favImg.setImageResource(R.drawable.res_fav_on_btn);
            } else {
                holder.favImg.setImageResource(R.drawable.res_fav_off_btn);
            }

            OnRoadCategoryView.this.bindTrafficEvent(holder, frag);
            holder.viewedNum.setText("" + frag.showViewedCount);
            if (frag.enshrineByMe) {
                holder.enshrineImg.setImageResource(R.drawable.res_enshrine_on_btn);
            } else {
                holder.enshrineImg.setImageResource(R.drawable.res_enshrine_off_btn);
            }

            holder.favNum.setText(String.valueOf(frag.favCount));
            holder.enshrineNum.setText(String.valueOf(frag.enshrineCount));
            holder.commentNum.setText(String.valueOf(frag.commentCount));
            return contentView;
        }

        /**
         * For a fragment with a traffic event, the real author is shown only to that author while
         * logged on. Everyone else sees the protected identity.
         */
        private void bindUserOrTraffic(OnRoadCategoryView.ViewHolder holder, Resfrag frag) {
            if (frag.trafficEvt != null) {
                if (SdkCore.getInstance().accountMgr.isLogon() && SdkCore.getInstance().accountMgr.getCurrentUser().id == frag.user.id) {
                    this.bindUser(holder, frag);
                } else {
                    this.bindSecretUser(holder);
                }
            } else {
                this.bindUser(holder, frag);
            }

        }

        /**
         * The avatar is loaded only when coverPath is a URL, and otherwise falls back to the
         * unknown-user image. An empty location is made invisible rather than gone, so it keeps
         * its space.
         */
        private void bindUser(OnRoadCategoryView.ViewHolder holder, Resfrag frag) {
            holder.avatar.setEnabled(true);
            if (frag.user != null && StringUtils.isUrl(frag.user.coverPath)) {
                holder.avatar.setImageUrl(ImageUrlUtils.getDefaultImgUrl(frag.user.coverPath));
            } else {
                holder.avatar.setImageDrawable(OnRoadCategoryView.this.getResources().getDrawable(R.drawable.user_img_unknown_user));
            }

            OnRoadCategoryView.this.setDesignation(holder, frag);
            holder.titleView.setString(frag.user.getShowNickName());
            if (StringUtils.isEmpty(StringUtils.nullToEmpty(frag.location))) {
                holder.createLoc.setVisibility(View.INVISIBLE);
            } else {
                holder.createLoc.setVisibility(View.VISIBLE);
                holder.createLoc.setText(frag.location);
            }

        }

        /**
         * Disables the avatar so it cannot be tapped, and replaces the name and location with
         * fixed strings.
         */
        private void bindSecretUser(OnRoadCategoryView.ViewHolder holder) {
            holder.avatar.setImageResource(R.drawable.icon_traffic_protecter);
            Logger.debug("OnRoadCategoryView", "加载本地安全卫士头像");
            holder.avatar.setEnabled(false);
            holder.designation.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(R.string.traffic_secret_name);
            holder.titleView.setTextColor(OnRoadCategoryView.this.getResources().getColor(R.color.comm_text_color_black));
            holder.createLoc.setVisibility(View.VISIBLE);
            holder.createLoc.setText(R.string.traffic_secret_share_location);
        }
    }
}
