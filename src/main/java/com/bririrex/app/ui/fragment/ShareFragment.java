/*
 * Shows the signed-in user's shared items in a pull-to-refresh grid, where only pulling up loads
 * more. onCreateView sizes the item images from the short side of the screen, seeds the list from
 * a cache when the user is phone-self-logged-on, and then requests data. ShareLoadTask copies the
 * fragment's state, fetches one page of 10 in the background, merges and sorts it, and hands the
 * result back to replace shareList. Tapping an item stores it in selectedRes and opens a detail
 * screen with request code 5. On return, updateSelectedRes removes or refreshes that item, and
 * onDestroy caches the first 10 items and the total count.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.track.PaiyouqManager;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.OnroadDetailActivityVideo;
import com.bririrex.app.ui.activity.OnroadTravelDetailActivity;
import com.bririrex.app.ui.activity.PersonalHomePageActivity;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.task.WeakAsyncTask;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分享
 */
public class ShareFragment extends AbsTabFragment {

    /**
     * Root container of the inflated layout; the empty-state views are looked up inside it.
     */
    LinearLayout contentLayout;
    GridView gridView;
    View rootView;

    private PullToRefreshGridView pullRefreshGrid;
    private LinearLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;

    /**
     * Size of the image area in each grid cell, computed once in onCreateView and also sent in
     * thumbnail URL requests.
     */
    private int itemImageHeight = 0, itemImageWidth = 0;
    private DisplayMetrics displayMetrics;
    /**
     * Service taken from userManager; it supplies the share count and the paged share lists.
     */
    private PaiyouqManager resfragService;
    private AccountService userManager;

    /**
     * List backing the adapter; ShareLoadTask replaces it with a new list rather than changing it
     * in place.
     */
    private List<Resfrag> shareList = new ArrayList<>();
    private ShareAdapter adapter;
    /**
     * True until the first successful load; while true, the task also fetches the total count and
     * the "all loaded" guard is skipped.
     */
    private boolean firstLoad = true;
    /**
     * Set by checkSelfLogon; it controls cache use, the caching in onDestroy, and whether items
     * with a trafficEvt are shown.
     */
    private boolean selfLogon = false;
    /**
     * Total number of shares; it comes from the cache, then from the first load, and drops by one
     * for each item deleted on return from a detail screen.
     */
    private int totalCount = 0;
    /**
     * Item whose detail screen was opened last; it is cleared after updateSelectedRes applies the
     * returned state.
     */
    private Resfrag selectedRes;
    /**
     * 视频缩略图缓存大小
     */
    private int imageCacheWidth, imageCacheHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_share, null);

        contentLayout = (LinearLayout) rootView.findViewById(R.id.ll);
        pullRefreshGrid = (PullToRefreshGridView) rootView.findViewById(R.id.id_stickynavlayout_innerscrollview);
        pullRefreshGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
            }

            // Only pull-up triggers loading; pull-down is an empty handler.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                requestShares();
            }
        });

        gridView = pullRefreshGrid.getRefreshableView();
        emptyLayout = (LinearLayout) contentLayout.findViewById(R.id.empty_layout);
        emptyImage = (ImageView) contentLayout.findViewById(R.id.iv_empty);
        emptyImage.setImageResource(R.drawable.icon_emptyview_share);
        emptyText = (TextView) contentLayout.findViewById(R.id.tv_empty);
        emptyText.setText(R.string.share_empty_data);
        // The grid shows emptyLayout on its own whenever the adapter reports zero items.
        gridView.setEmptyView(emptyLayout);
        // 统计屏幕
        displayMetrics = DisplayUtils.getDisplayMetrics(activity);
        // 设置竖屏时候的宽高是相应的短宽长高的形式
        int desityWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Takes the smaller side as width and the larger as height, so a landscape 1920x1080
        // screen gives the portrait values 1080x1920.
        int desityHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        displayMetrics.widthPixels = desityWidth;
        displayMetrics.heightPixels = desityHeight;
        // 设置listitem的imageb宽高
        itemImageWidth = (desityWidth - getAppResources()
                .getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing) * 3) / 2;
        // Two images and three spacings fill the width at 3:2. With width 1080 and spacing 10, the
        // width is (1080-30)/2 = 525 and the height is (int)(0.6666667*525) = 350.
        itemImageHeight = (int) (0.6666667f * itemImageWidth);
        // 设置缩略图的大小显示宽高，便于图片缓存
        int margin = getResources()
                .getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        // Thumbnail size passed to the video detail screen: full width minus two margins, at 16:9.
        // With 1080 and margin 10 this gives 1060 by 9*1060/16 = 596 after integer division.
        imageCacheWidth = displayMetrics.widthPixels - 2 * margin;
        imageCacheHeight = 9 * imageCacheWidth / 16;

        userManager = SdkCore.getInstance().userMgr;
        resfragService = userManager.paiyouqService;
        adapter = new ShareAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);
        // Has to run after the adapter is set, because loadCache notifies the adapter and
        // requestShares uses pullRefreshGrid.
        loadCache();
        return rootView;
    }

    /**
     * Sets the selfLogon field as a side effect and returns it. A null inherited user counts as
     * not self-logged-on; a self-logged-on user is replaced by the result of userMgr.init().
     */
    private boolean checkSelfLogon() {
        if (user == null) {
            return selfLogon = false;
        }
        selfLogon = user.isPhoneSelfLogon();
        if (selfLogon) {
            user = SdkCore.getInstance().userMgr.init();
        }
        return selfLogon;
    }

    private void loadCache() {
        checkSelfLogon();
        if (selfLogon) {
            Object cacheObj = CacheManager.getObject("cache_obj_mine_share_activity");
            // The instanceof test already rejects null, so a missing cache entry skips seeding.
            if (cacheObj != null && cacheObj instanceof List) {
                List<Resfrag> resfragList = new ArrayList<>();
                // The cached list is copied before it is merged into shareList, so the cache
                // object itself is never added.
                resfragList.addAll((List<Resfrag>) cacheObj);
                if (resfragList.size() > 0) {
                    // 加载总数
                    totalCount = (int) CacheManager.getDouble("cache_obj_mine_share_activity");
                    // The host activity is assumed to be a PersonalHomePageActivity; any other
                    // host would fail this cast.
                    if (totalCount > 0) {
                        ((PersonalHomePageActivity) activity).setWorksCount(totalCount);
                    }
                    shareList.addAll(resfragList);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // Runs whether or not the cache was used; since firstLoad is still true, the guard in
        // requestShares lets this first request through.
        requestShares();
    }

    private void requestShares() {
        // After the first load, stops once the list holds totalCount items. For example, with 23
        // of 23 loaded it shows the "all ready" toast and ends the pull indicator, which would
        // otherwise keep spinning.
        if (shareList.size() >= totalCount && !firstLoad) {
            ToastUtil.showLongRes(R.string.string_show_all_ready);
            pullRefreshGrid.onRefreshComplete();
            return;
        }
        TaskExecutor.execute(new ShareLoadTask(this));
    }

    /**
     * Static task holding its fragment through the WeakAsyncTask host. The constructor copies
     * every field the background step needs, so loadShares never reads the live fragment.
     */
    static class ShareLoadTask extends WeakAsyncTask<ShareFragment> {
        User user;
        boolean firstLoad;
        boolean selfLogon;
        int totalCount;
        List<Resfrag> shareList;
        PaiyouqManager resfragService;

        public ShareLoadTask(ShareFragment host) {
            super(host);
            user = host.user;
            firstLoad = host.firstLoad;
            selfLogon = host.selfLogon;
            // A copy, so the background merge cannot change the list the adapter is showing.
            shareList = new ArrayList<>(host.shareList);
            totalCount = host.totalCount;
            resfragService = host.resfragService;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return loadShares(params);
        }

        @Override
        protected void handleResult(Object result) {
            ShareFragment fragment = getHost();
            // Drops the result if the fragment is gone or its activity is finishing.
            if (null == fragment || fragment.activity.isFinishing()) {
                return;
            }
            List<Resfrag> sharedList = null;
            if (result != null) {
                sharedList = (List<Resfrag>) result;
            }
            // The pull indicator is ended on both success and failure.
            fragment.pullRefreshGrid.onRefreshComplete();
            if (sharedList == null) {
                ToastUtil.showLongRes(R.string.svr_network_err);
            } else {
                // The fetched count is used only on the first load; later pages keep the
                // fragment's count, which deletions may have lowered.
                if (fragment.firstLoad) {
                    fragment.totalCount = totalCount;
                    ((PersonalHomePageActivity) fragment.activity).setWorksCount(totalCount);
                }
                fragment.firstLoad = false;
                // Items in the task's copy that the fragment has since removed, such as one
                // deleted while the page loaded, are taken out of the result so they do not come
                // back. Matching uses equals.
                for (Resfrag old : shareList) {
                    if (!fragment.shareList.contains(old)) {
                        sharedList.remove(old);
                    }
                }
                // The adapter is invalidated, the list reference is swapped, and then the adapter
                // is notified of the change.
                fragment.adapter.notifyDataSetInvalidated();
                fragment.shareList = sharedList;
                fragment.adapter.notifyDataSetChanged();
            }
        }

        /**
         * Returns the old items merged with the new page, or null when there is no user, the page
         * is null, or a TransportException occurs; handleResult shows null as a network error.
         */
        protected List<Resfrag> loadShares(Object... params) {
            List<Resfrag> sharedList = null;
            if (user != null) {
                // Pages are 1-based with 10 items each. The first load asks for page 1 and the
                // total count; later loads ask for 1 + size/10, so 25 items held leads to page 3.
                int pageSize = 10;
                try {
                    List<Resfrag> resfragList = null;
                    int pageNum = 1;
                    if (firstLoad) {
                        totalCount = resfragService.resfragManager.getShareCount(user.id);
                    } else {
                        pageNum += shareList.size() / pageSize;
                    }
                    resfragList = resfragService.getResfrags(pageNum, pageSize, user.id);
                    if (resfragList != null) {
                        sharedList = new ArrayList<>();
                        sharedList.addAll(shareList);
                        for (Resfrag resfrag : resfragList) {
                            // indexOf uses equals, so an item that is already present is skipped.
                            // Items with a trafficEvt are added only when the user is
                            // self-logged-on.
                            if (-1 == sharedList.indexOf(resfrag)) {
                                if (null == resfrag.trafficEvt || selfLogon)
                                    sharedList.add(resfrag);
                            }
                        }
                        // The merged list is sorted by Resfrag's natural ordering, so the new page
                        // takes its sorted place instead of being appended.
                        Collections.sort(sharedList);
                    }
                } catch (TransportException e) {
                    Logger.error("ShareFragment", e);
                    // 处理网络异常
                }
            }
            return sharedList;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 5 is the request code used by onItemClick for both detail screens.
            case 5:
                Resfrag clickedRes = data != null ? (Resfrag) data.getParcelableExtra("extra_resfrag") : null;
                if (clickedRes != null) {
                    // Only a returned item equal to the one that was opened is applied.
                    if (clickedRes.equals(selectedRes)) {
                        // The change is broadcast through deviceMgr only when the deleted or
                        // enshrined flag differs from the held copy.
                        if (clickedRes.isDeleted != selectedRes.isDeleted
                                || clickedRes.enshrineByMe != selectedRes.enshrineByMe) {
                            SdkCore.getInstance().deviceMgr.dispatch(17825810, clickedRes);
                        }
                        // The returned copy replaces selectedRes; updateSelectedRes then applies
                        // it and clears the field, so a later onResume does nothing.
                        selectedRes = clickedRes;
                        updateSelectedRes(selectedRes);
                    }
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Applies whatever selectedRes still holds, for example after a detail screen that
        // returned no data, and then clears it.
        updateSelectedRes(selectedRes);
        super.onResume();
    }

    /**
     * Does nothing for null. A deleted item is removed and lowers the total shown by the host; any
     * other item found in the list is replaced by this instance and the list is re-sorted, so its
     * new fields show in the right place.
     */
    private void updateSelectedRes(Resfrag clickedRes) {
        if (null == clickedRes) {
            return;
        }
        Logger.info("ShareFragment", "clickedRes:" + selectedRes.toString());
        adapter.notifyDataSetInvalidated();
        if (clickedRes.isDeleted && shareList.contains(clickedRes)) {
            if (shareList.remove(clickedRes)) {
                // The count changes only when remove actually found the item.
                totalCount -= 1;
                ((PersonalHomePageActivity) activity).setWorksCount(totalCount);
            }
        } else if (shareList.contains(clickedRes)) {
            // Remove then add puts the returned instance, with its updated fields, into the list
            // in place of the old one.
            if (shareList.remove(clickedRes)) {
                shareList.add(clickedRes);
                Collections.sort(shareList);
            }
        }
        adapter.notifyDataSetChanged();
        // Cleared so that onResume does not apply the same item again.
        selectedRes = null;
    }

    @Override
    protected boolean hasTitleBar() {
        return false;
    }

    /**
     * Reads shareList from the fragment on every call, so swapping the list and notifying is all a
     * refresh needs.
     */
    class ShareAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return shareList.size();
        }

        @Override
        public Object getItem(int position) {
            return shareList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareItemHolder itemHolder = null;
            // A new cell gets its views looked up once and stored as the tag; recycled cells reuse
            // that holder.
            if (convertView == null) {
                itemHolder = new ShareItemHolder();
                convertView = View.inflate(activity, R.layout.fragment_share_item, null);
                itemHolder.contentImage = (VNetworkImageView) convertView
                        .findViewById(R.id.content_img);
                itemHolder.videoTag = (ImageView) convertView.findViewById(R.id.video_tag);
                itemHolder.fragDesc = (EmojiconTextView) convertView.findViewById(R.id.frag_desc);
                itemHolder.viewedNum = (TextView) convertView.findViewById(R.id.viewed_num);
                itemHolder.voteNum = (EmojiconTextView) convertView.findViewById(R.id.vote_num);
                itemHolder.commentNum = (EmojiconTextView) convertView.findViewById(R.id.comment_num);
                itemHolder.privateIcon = (ImageView) convertView.findViewById(R.id.icon_private);
                itemHolder.picNum = (TextView) convertView.findViewById(R.id.pic_num);
                // 填充到指定大小，多余的裁掉，不留白边
                itemHolder.contentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ShareItemHolder) convertView.getTag();
            }

            Resfrag resfrag = shareList.get(position);
            // 设置图片
            ViewGroup.LayoutParams imageLayoutParams = itemHolder.contentImage.getLayoutParams();
            // Only the height is forced; the width comes from the grid column.
            imageLayoutParams.height = itemImageHeight;
            itemHolder.contentImage.setLayoutParams(imageLayoutParams);
            // Placeholder colour shown until the image loads.
            itemHolder.contentImage.setBackgroundColor(getAppResources().getColor(R.color.comm_image_unload_bg_color));
            // 加载显示内容
            if (resfrag.track != null && !StringUtils.isEmpty(resfrag.track.thumbUrl)) {
                // Image source in priority order: the track thumbnail, then the cover for
                // contentType 1, then the first resobj's remote path.
                itemHolder.videoTag.setImageResource(R.drawable.icon_picture);
                itemHolder.contentImage.setImageUrl(
                        ImageUrlUtils.getImgUrl(resfrag.track.thumbUrl, itemImageWidth, itemImageHeight),
                        resfrag.track.averageColor);
                // The count badge appears only when there is more than one picture.
                if (resfrag.resobjs != null && resfrag.resobjs.size() > 1) {
                    itemHolder.picNum.setVisibility(View.VISIBLE);
                    itemHolder.picNum.setText(String.valueOf(resfrag.resobjs.size()));
                } else {
                    itemHolder.picNum.setVisibility(View.GONE);
                }
            } else if(resfrag.contentType == 1){
                // Cover-image branch: the badge is hidden and the video tag icon is shown.
                itemHolder.picNum.setVisibility(View.INVISIBLE);
                itemHolder.videoTag.setImageResource(R.drawable.icon_video);
                itemHolder.contentImage.setImageUrl(
                        ImageUrlUtils.getImgUrl(resfrag.coverPath, itemImageWidth, itemImageHeight),
                        resfrag.averageColor);
            } else if (resfrag.resobjs != null && resfrag.resobjs.size() > 0 && !StringUtils.isEmpty(resfrag.resobjs.get(0).remotePath)) {
                // The outer test already ensures at least one resobj, so this means two or more.
                if (resfrag.resobjs.size() != 1) {
                    itemHolder.picNum.setVisibility(View.VISIBLE);
                    itemHolder.picNum.setText(String.valueOf(resfrag.resobjs.size()));
                } else {
                    itemHolder.picNum.setVisibility(View.GONE);
                }
                itemHolder.videoTag.setImageResource(R.drawable.icon_picture);
                itemHolder.contentImage.setImageUrl(
                        ImageUrlUtils.getImgUrl(resfrag.resobjs.get(0).remotePath, itemImageWidth, itemImageHeight));
            }

            // Only a permissionType of 1 shows the private icon.
            if (resfrag.permissionType != 1) {
                itemHolder.privateIcon.setVisibility(View.GONE);
            } else {
                itemHolder.privateIcon.setVisibility(View.VISIBLE);
            }
            String fragDesc;
            // A null or empty description falls back to a placeholder string.
            if (resfrag.des != null && resfrag.des.length() > 0) {
                fragDesc = resfrag.des;
            } else {
                fragDesc = getString(R.string.forget_write_some_things);
            }
            itemHolder.fragDesc.setString(fragDesc);
            itemHolder.viewedNum.setText(String.valueOf(resfrag.showViewedCount));
            itemHolder.commentNum.setText(String.valueOf(resfrag.commentCount));
            itemHolder.voteNum.setText(String.valueOf(resfrag.favCount));
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Resfrag clickResfrag = shareList.get(position);
            // Recorded before launching, so the returned item can be matched in onActivityResult.
            selectedRes = clickResfrag;
            // storyShowType 2 opens the travel detail screen; every other value opens the video
            // detail screen, which also receives the thumbnail cache size.
            switch (clickResfrag.storyShowType) {
                case 2:
                    Intent intent = new Intent(activity, OnroadTravelDetailActivity.class);
                    intent.putExtra("extra_resfrag", (Parcelable) clickResfrag);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ShareFragment.this.startActivityForResult(intent, 5);
                    break;

                default:
                    Intent intent1 = new Intent(activity, OnroadDetailActivityVideo.class);
                    intent1.putExtra("extra_resfrag", (Parcelable) clickResfrag);
                    intent1.putExtra("extra_image_cache_width", imageCacheWidth);
                    intent1.putExtra("extra_image_cache_height", imageCacheHeight);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ShareFragment.this.startActivityForResult(intent1, 5);
                    break;
            }
        }

    }

    /**
     * Holds the child views of one cell, so getView does not look them up again.
     */
    static class ShareItemHolder {
        public VNetworkImageView contentImage;// 内容图片
        public ImageView videoTag;// 视频标签
        public ImageView privateIcon;
        public EmojiconTextView fragDesc;
        public TextView viewedNum;
        public EmojiconTextView voteNum;
        public EmojiconTextView commentNum;
        public TextView picNum;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Writes the cache only for a self-logged-on user while userManager.init() returns a user.
        if (selfLogon && userManager.init() != null) {
            List<Resfrag> resfragList = shareList;
            // Caches at most the first 10 items, one page. The sub-list is copied into its own
            // ArrayList so that a view of shareList is not stored.
            if (shareList.size() > 10) {
                resfragList = new ArrayList<>();
                resfragList.addAll(shareList.subList(0, 10));
            }
            CacheManager.putObject("cache_obj_mine_share_activity", resfragList);
            CacheManager.putDouble("cache_obj_mine_share_activity", totalCount);
        }
    }

    @Override
    public String getTitle() {
        return getLocalizedString(R.string.user_personal_works);
    }

    @Override
    public void onTabAppear(boolean firstTime) {
    }

}
