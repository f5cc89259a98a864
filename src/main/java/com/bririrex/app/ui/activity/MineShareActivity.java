/*
 * Shows a list of Resfrag items shared by one user: the signed-in user by default, or a user
 * passed in the intent. onCreate decides whether the list is the user's own. initViews wires the
 * adapter, the swipe-to-delete menu and, for the own list only, a cached copy. Pulling up at the
 * end runs fetchRemoteShares, which loads the next page of 10 in the background and merges it into
 * the shared items list. The adapter sorts that list on every change notification. Detail screens
 * return an edited or deleted item through request code 5, and on destroy the own list is written
 * back to the cache.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.utils.DecimalFormatUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.track.PaiyouqManager;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshAndSwipeMenu;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenu;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuCreator;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuItem;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MineShareActivity extends InternetNeedActivity implements PullToRefreshBase.OnRefreshListener2<ListView>{
    /**
     * Also used as the prefix of the name of the cache-saving task in onDestroy.
     */
    private static String TAG = "MineShareActivity";
    
    private PullToRefreshAndSwipeMenu listView;
    private TextView emptyView;
    private ShareAdapter adapter;
    /**
     * Single list behind the adapter, changed by the fetch merge, cache load, delete and detail
     * result callbacks; doInBackground also reads its size to pick the next page.
     */
    private List<Resfrag> items = new ArrayList<Resfrag>();
    private ActionBar actionBar = null;
    private PaiyouqManager shareRepository;
    private AccountService userManager;
    private SwipeMenuCreator menuCreator;
    /**
     * Pixel size used both as the width of the swipe delete button and as both sides of the
     * requested thumbnail.
     */
    private int thumbHeight;
    private boolean loadingFromCache = true;
    /**
     * Stays true until the first remote page is merged; it selects page 1, makes that merge
     * replace cached entries, and makes onResume start a refresh.
     */
    private boolean firstPage = true;
    /**
     * Defaults to true, so an intent without an "extra_user" shows the signed-in user's own list.
     */
    private boolean isSelf = true;
    private User user;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_collect_onroad_fragment_list);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            user = bundle.getParcelable("extra_user");
            if (user != null) {
                User u = SdkCore.getInstance().userMgr.getCurrentUser();
                // Own only when a current user is logged on and the login names match, so passing
                // the signed-in user in the extra still enables cache and delete.
                isSelf = (u != null && u.isLogon && user.loginName.equals(u.loginName));
            }
        }
        // Must run after isSelf is settled, since initViews uses it to choose the swipe menu and
        // the cache load.
        initViews();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions are one ahead of items, so position 1 maps to items[0]; the
                // swipe menu's positions in deleteItem are used without this offset.
                Resfrag item = items.get(position - 1);
                // storyShowType 2 opens the travel detail and any other value opens the video
                // detail; both use request code 5 so onActivityResult routes the answer to
                // onTravelResult.
                switch (item.storyShowType) {
                	case 2:
                		Intent it = new Intent(MineShareActivity.this, OnroadTravelDetailActivity.class);
                		it.putExtra("extra_resfrag", (Parcelable) item);
                		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                		MineShareActivity.this.startActivityForResult(it, 5);
                		break;
                	default:
                		Intent intent = new Intent(MineShareActivity.this,OnroadDetailActivityVideo.class);
                		intent.putExtra("extra_resfrag", (Parcelable) item);
                		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                		MineShareActivity.this.startActivityForResult(intent, 5);
                		break;
                }
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                return ret;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initViews() {
        listView = (PullToRefreshAndSwipeMenu) findViewById(R.id.listView);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.mine_share));
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        emptyView = (TextView) findViewById(R.id.empty_tv);
        thumbHeight = getResources().getDimensionPixelSize(R.dimen.capture_thumb_height);
        userManager = SdkCore.getInstance().userMgr;
        shareRepository = userManager.paiyouqService;
        adapter = new ShareAdapter();
        listView.setAdapter(adapter);
        initSwipeMenu();
        // Only pulling up from the end refreshes, which is why onPullDownToRefresh is empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(this);
        adapter.notifyDataSetChanged();
        if (isSelf) {
            // Only the own list reads the cache, matching onDestroy, which only saves the own
            // list.
            loadCachedShares();
        }
    }
    
    /**
     * Loads the next remote page for the shown user and merges it into items, after a login check
     * for the own list.
     */
    private void fetchRemoteShares(){
        LoginGate.LoginCallback loginCallback = new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean login) {
                // The login result is not checked; once the callback runs, the fetch task always
                // starts.
                TaskExecutor.execute(new AsyncTask<Object, Integer, List<Resfrag>>() {

                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected List<Resfrag> doInBackground(Object... arg0) {
                        List<Resfrag> shareList = null;
                        try {
                            User sUser = user;
                            // For the own list the current user is re-read at fetch time; with no
                            // user the id -1 is sent.
                            if (isSelf) {
                                sUser = userManager.getCurrentUser();
                            }
                            // page index is 1-based, 10 items per page
                            int index = 1;
                            // Integer division picks the page: 10 items gives page 2, and 25 gives
                            // page 3, which covers items 21–30 again, so the contains check below
                            // drops entries already shown.
                            if(!firstPage){
                                index += items.size()/10;
                            }
                            shareList = shareRepository.getResfrags(index, 10, (sUser!=null)? sUser.id: -1L);
                        } catch (final Exception e) {
                            // Returning the items list itself marks a failure; showResult tells it
                            // apart by identity.
                            shareList = items;
                        }

                        return shareList;
                    }

                    @Override
                    protected void onPostExecute(List<Resfrag> shareList) {
                        showResult(shareList);
                    }

                    protected void showResult(List<Resfrag> shareList) {
                        // The spinner is stopped before any early return, so it ends on null and
                        // failed results too.
                        listView.onRefreshComplete();

                        if (shareList == null) {
                            return;
                        }

                        if (items == shareList) { // 加载异常
                            ToastUtil.showLongRes(R.string.svr_network_err);
                        }
                        else {
                            adapter.notifyDataSetInvalidated();
                            // The first successful page clears items, replacing entries that came
                            // from the cache.
                            if(firstPage){
                                firstPage = false;
                                items.clear();
                            }
                            for (Resfrag share : shareList) {
                                // Duplicates are detected with Resfrag's equals; matching entries
                                // already in the list are kept, not updated.
                                if (!items.contains(share)) {
                                    items.add(share);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }

                });
            }
        };
        // For another user's list no login is needed. In that case requireLogin is skipped and the
        // callback is run directly. For one's own list, a refused login
        // leaves no task running, so the spinner must be stopped here or it stays on screen.
        if (!isSelf) {
            // Another user's list needs no login, so the fetch is started directly on the calling
            // thread.
            loginCallback.onResult(true);
        }
        else if (!LoginGate.requireLogin(this, loginCallback)) {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            });
        }
    }
    
    private void initSwipeMenu() {
        // The delete swipe menu is installed only for the own list.
        if (isSelf) {
            menuCreator = new SwipeMenuCreator() {
                
                @Override
                public void create(SwipeMenu menu) {
                    // create "delete" item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(MineShareActivity.this);
                    deleteItem.setBackground(MineShareActivity.this.getResources().getDrawable(R.drawable.listview_item_delete_red_bg));
                    // set item width
                    deleteItem.setWidth(thumbHeight);
                    // set a icon
                    deleteItem.setIcon(R.drawable.swipemenu_delete);
                    // add to menu
                    menu.addMenuItem(deleteItem);
                }
            };
            
            listView.setMenuCreator(menuCreator);
            listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    switch (index) {
                        // The menu built above has one item, so index 0 is delete.
                        case 0:
                            deleteItem(position);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }
    
    private void deleteItem(int position) {
        // The swipe position indexes items directly, with no header offset.
        final Resfrag item = items.get(position);
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.album_con_confirm_delete_file));
        dialog.autoDismiss = true;
        dialog.setConfirmClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {

                    @Override
                    protected Integer doInBackground(Object... arg0) {
                        // A result of 0 is treated as success in onDeleted; any other value shows
                        // the failure toast.
                        return Integer.valueOf(SdkCore.getInstance().userMgr.paiyouqService.resfragManager.deleteResfrag(item.id));
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        onDeleted(result);
                    }

                    protected void onDeleted(Integer result) {
                        if (result.intValue() == 0) {
                            adapter.notifyDataSetInvalidated();
                            // Removal is by object, not by position, since the list may have been
                            // re-sorted while the dialog was open.
                            items.remove(item);
                            adapter.notifyDataSetChanged();
                            ToastUtil.showShortRes(R.string.comm_file_del_done);
                            if (items.size() == 0) {
                                // When the last item is deleted, the list is put back into its
                                // refreshing state.
                                listView.setRefreshing();
                            }
                        }
                        else {
                            ToastUtil.showShortRes(R.string.comm_file_del_failed);
                        }
                    }

                });
            }
        });
        dialog.autoDismiss = true;
        dialog.show();
    }
    
    @Override
    protected boolean isDeviceConnectionRequired() {
        // This screen works without a device connection, and network changes are ignored.
        return false;
    }
    
    @Override
    protected void onNetworkChanged(boolean connected) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves only the own list and only while a current user exists; the named task reads the
        // live items list after the activity is destroyed.
        if (isSelf && userManager.getCurrentUser()!= null) {
            new NamedTask(TAG+"save_obj_cache") {
                @Override
                public void execute() {
                    CacheManager.cache.saveList("cache_obj_mine_share_activity", items, 20);
                }
            }.submit();
        }
    }
    
    private void loadCachedShares() {
        loadingFromCache = true;
        
        new BackgroundTask(){

            @Override
            protected void onPostExecute(Object result) {
                showCached((List<Resfrag>)result);
            }

            @Override
            protected Object doInBackground(Object params) {
                return readCache(params);
            }

            protected List<Resfrag> readCache(Object params) {
                return CacheManager.cache.loadList("cache_obj_mine_share_activity", Resfrag.class);
            }
            
            protected void showCached(List<Resfrag> cachedList) {
                // Cached entries are applied only if nothing is shown yet, so a remote page that
                // arrived first is not mixed with stale data.
                if (items.isEmpty() && cachedList != null) {
                    adapter.notifyDataSetInvalidated();
                    items.addAll(cachedList);
                    adapter.notifyDataSetChanged();
                }
                loadingFromCache = false;
            }
        };
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        fetchRemoteShares();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume until the first page loads, including when coming back from a
        // detail screen.
        if (firstPage) {
            listView.setRefreshing();
        }
    }
    
    class ShareAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is re-sorted.
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            // Every change notification re-sorts items in place, so all positions, including click
            // and swipe positions, refer to the sorted order; Resfrag must be comparable for this
            // to work.
            Collections.sort(items);
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String imgUrl = null;
            String colorStr = null;
            ViewHolder holder = null;
            // New rows cache their child views in a ViewHolder tag, and recycled rows reuse it.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(MineShareActivity.this, R.layout.mine_collect_onroad_fragment_item_detail, null);
                holder.thumbView = (VNetworkImageView) convertView.findViewById(R.id.onroad_info_img);
                holder.videoTagView = convertView.findViewById(R.id.video_tag_view);
                holder.siteView = (EmojiconTextView) convertView.findViewById(R.id.onroad_site);
                holder.addressView = (TextView) convertView.findViewById(R.id.onroad_address);
                holder.permissionView = convertView.findViewById(R.id.permission_img);
                holder.speedLayout = convertView.findViewById(R.id.speed_layout);
                holder.speedView = (TextView) convertView.findViewById(R.id.onroad_speed);
                holder.timeView = (TextView) convertView.findViewById(R.id.onroad_time);
                holder.addressLayout = convertView.findViewById(R.id.onroad_address_layout);
                holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            Resfrag item = items.get(position);
            // contentType 1 shows the video tag, and permissionType 1 shows the permission icon;
            // other values hide them.
            holder.videoTagView.setVisibility(item.contentType == 1? View.VISIBLE: View.GONE);
            holder.permissionView.setVisibility(item.permissionType == 1? View.VISIBLE: View.GONE);
            // Thumbnail priority is track thumb first, then the first resource's thumb, then its
            // remote path, then the cover. If none is set, imgUrl stays null and the recycled view
            // has its old image cleared.
            if (item.track != null && !StringUtils.isEmpty(item.track.thumbUrl)) {
                imgUrl = item.track.thumbUrl;
                colorStr = item.track.averageColor;
            }
            else if (item.resobjs != null && item.resobjs.size() > 0 && !StringUtils.isEmpty(item.resobjs.get(0).remotePath)) {
                if (!StringUtils.isEmpty(item.resobjs.get(0).thumbPath)) {
                    imgUrl = item.resobjs.get(0).thumbPath;
                    colorStr = item.resobjs.get(0).averageColor;
                }
                else {
                    imgUrl = item.resobjs.get(0).remotePath;
                    colorStr = item.resobjs.get(0).averageColor;
                }
            }else if (!StringUtils.isEmpty(item.coverPath)) {
                imgUrl = item.coverPath;
                colorStr = item.averageColor;
            }
            if (imgUrl != null) {
                // The thumbnail is requested as a thumbHeight by thumbHeight square, with the
                // average color passed along with the URL.
                holder.thumbView.setImageUrl(ImageUrlUtils.getImgUrl(imgUrl, thumbHeight, thumbHeight), colorStr);
            }
            else {
                holder.thumbView.setImageBitmap(null);
            }
            // A null title is shown as an empty string, so a recycled row never keeps an old
            // title.
            holder.siteView.setString(item.title == null ? "" : item.title);
            if (!StringUtils.isEmpty(item.location)) {
                holder.addressLayout.setVisibility(View.VISIBLE);
                holder.addressView.setText(item.location);
            }
            else {
                // INVISIBLE rather than GONE keeps the row layout the same height for rows without
                // a location.
                holder.addressLayout.setVisibility(View.INVISIBLE);
            }
            if (item.track != null) {
                holder.speedLayout.setVisibility(View.VISIBLE);
                holder.speedView.setText(DecimalFormatUtils.formatSpeed(item.track.avgSpeed));
            }else{
                holder.speedLayout.setVisibility(View.INVISIBLE);
            }
            // A commitDate of 0 or less shows an empty time instead of a formatted date.
            holder.timeView.setText(item.commitDate > 0 ? TimeUtils.formatShortDateTime(item.commitDate, true) : "");
            return convertView;
        }
        
        /**
         * Holds one row's child views so getView looks them up only once per inflated row.
         */
        class ViewHolder {
            VNetworkImageView thumbView;
            View videoTagView;
            EmojiconTextView siteView;
            TextView addressView; 
            View permissionView;
            View speedLayout;
            TextView speedView;
            TextView timeView;
            View addressLayout;
        }

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 5, used by both detail screens, is handled.
        switch (requestCode) {
            case 5:
                onTravelResult(data);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Null data, such as coming back without a result, is ignored. The returned item is found with
     * equals, and the entry at that index is removed and, unless it is marked isDeleted, replaced
     * by the returned copy. Then the list is re-sorted; an item that is not found changes nothing.
     */
    public void onTravelResult(Object resultObj) {
        if (resultObj != null) {
            Intent intent = (Intent) resultObj;
            Resfrag track = intent.getParcelableExtra("extra_resfrag");
            int idx = items.indexOf(track);
            if (idx >= 0) {
                items.remove(idx);
                if (!track.isDeleted){
                    items.add(idx, track);
                }
                adapter.notifyDataSetChanged();
            }
            // An empty list, after a deletion in the detail screen or because nothing was loaded,
            // is put back into its refreshing state.
            if (items.size() == 0) {
                listView.setRefreshing();
            }
        }
    }
}
