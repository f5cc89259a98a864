/*
 * Builds a feed screen that puts a small box of recommended users, at most two rows, in the header
 * of a pull-to-refresh category list, and keeps each row's follow state current. Users are fetched
 * on a background task and merged into the shared userList, which the nested adapter reads. The
 * nested list's height is then set by hand so every row shows inside the outer list. Follow taps
 * go through a login gate and then a background follow request, and follow changes announced by
 * the account service under message 987140 update matching users in userList. The constructor must
 * run before any other call, and onDetach stops the messages and clears the activity so late
 * callbacks do nothing.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.resmgr.resource.ResourceManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.usermgr.model.account.Attention;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.PersonalHomePageActivity;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the category list view, which it passes to setView, and serves as the click listener for
 * the header and rows, the message listener for follow changes, and the refresh listener of the
 * category list.
 */
public class OnRoadAttentionsView extends AbsViewWrapper implements View.OnClickListener, MsgListener, OnRoadCategoryView.OnRefreshNewestListener {
    private Activity activity;
    private AbsFragment fragment;
    private ListView attentionsList;
    private View refreshLayout;
    private OnRoadAttentionsAdapter adapter;
    /**
     * Shared between the loading task, the follow-message handler and the adapter, which shows
     * only its first two entries. Its identity also marks a failed query in loadUsers, so it is
     * never replaced, only cleared and refilled.
     */
    private List<User> userList = new ArrayList<>();
    //在线推荐用户列表的分页索引
    private int pageIndex = 1;
    private OnRoadCategoryView categoryView;
    private View headerView;
    /**
     * Stays null unless loadCrown finds the resource folder.
     */
    private Bitmap crownBitmap;
    private ResourceManager resourceManager;

    /*** 我的关注用户管理 */
    private AccountService userManager;

    /**
     * The order matters: categoryView must exist before initViews attaches the header to it,
     * resourceManager must be set before loadCrown reads it, and userManager before
     * registerListener uses it.
     */
    public OnRoadAttentionsView(Activity activity, AbsFragment fragment) {
        super(activity, null);
        
        categoryView = new OnRoadCategoryView(activity, fragment, -2, null);
        setView(categoryView);
        this.activity = activity;
        this.fragment = fragment;
        userManager = SdkCore.getInstance().userMgr;
        resourceManager = SdkCore.getInstance().resourceMgr;
        initViews();
        loadCrown();
        registerListener();
    }


    private void initViews() {

        categoryView.setBackgroundColor(getColor(R.color.comm_layout_bg_gray));
        categoryView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        headerView = View.inflate(context, R.layout.onroad_attantions_head_view, null);
        refreshLayout = headerView.findViewById(R.id.refresh_ly);
        attentionsList = (ListView) headerView.findViewById(R.id.recommend_attentions_list);
        refreshLayout.setOnClickListener(this);
        adapter = new OnRoadAttentionsAdapter();
        attentionsList.setAdapter(adapter);
        // The header holding the refresh button and the nested recommendation list becomes the
        // first row of the outer pull-to-refresh list, so it scrolls with the category content.
        categoryView.getListView().getRefreshableView().addHeaderView(headerView);
        categoryView.getListView().setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // With this listener set, each finished pull-to-refresh of the outer list reloads the
        // recommended users through onRefreshFinished.
        categoryView.setOnRefreshNewstListener(this);

    }

    private void loadCrown() {
        // The crown image is only used for the BelteTix variant, and only once resources are ready.
        // Otherwise crownBitmap stays null and bindCrown leaves the decoration untouched.
        if (resourceManager.resourceReady && GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix) {
            // The folder is built from the store's resource directory, a fixed subfolder and the
            // folder name returned by the resource manager. If that folder is absent, the method
            // returns and crownBitmap stays null.
            String localRootPath = StoreManager.resourceDir
            		+ "old_resource/"
            		+ resourceManager.getOldResDir()+ "/";
            if (!new File(localRootPath).exists()) {
                return;
            }
            crownBitmap = resourceManager.loadBitmapSized(context, localRootPath + "avatar_crown.png", 40, 10);
        }
    }


    /**
     * ListView嵌套问题的设置
     *
     * @param listView
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        // A ListView inside another scrolling list would be given only about one row of height, so
        // each row is built and measured with unspecified size, and the sum becomes a fixed
        // height.
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            // getView is called with a null convertView, so each row is inflated again only for
            // measuring; the adapter caps the count at two, so at most two rows are built.
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
            Logger.log("OnRoadAttentionsView", "totalHeight = " + totalHeight);
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The dividers come between rows, so there is one fewer than the count. For example, two
        // rows of 80px with a 1px divider give 161. With zero rows no divider height is added.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        Logger.log("OnRoadAttentionsView", "totalHeight = " + params.height);
        // Setting the params again asks the list to re-layout with the new fixed height.
        listView.setLayoutParams(params);
    }

    public List<Resfrag> getFragList() {
        return categoryView.getMFragList();
    }

    private void registerListener() {
        // The same message id is handled in onMessage; the registration lasts until onDetach calls
        // unregisterAll.
        userManager.register(987140, this);
    }

    public void release() {
        categoryView.release();
    }

    /**
     * Reloads the recommended users on each call, whether visible is true or false, then passes
     * the flag on to the category list's player.
     */
    public void setUserVisible(boolean visible) {
        loadUsers(pageIndex);
        //通知分好类的视频列表View可视化
        if (categoryView != null) {
            categoryView.setPlayerActive(visible);
        }
    }

   
    /**
     * Clearing activity makes later task and message callbacks return early, because onUsersLoaded
     * and updateAttention check it for null.
     */
    public void onDetach() {
        userManager.unregisterAll(this);
        categoryView.onDestroy();
        activity = null;
    }

    @Override
    public void onClick(View view) {
        // The row views share the holder as their tag, so the user and follow handlers both read
        // the row's current user from the clicked view.
        switch (view.getId()) {
            case R.id.refresh_ly:
                onRefresh();
                break;
            case R.id.user_info_ly:
                onUserInfoClick(view);
                break;
            case R.id.follow_ly:
                onFollowClick(view);
                break;
        }
    }

    private void onFollowClick(View view) {
        // The holder is read now, but it is used only after login and the network call finish, so
        // the request and the rebind use whatever user the holder has at that time.
        final AttentionViewHolder holder = (AttentionViewHolder) view.getTag();
        //先判断是否登录，未登录状态先去登录
        LoginGate.requireLogin(activity, new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean success) {
                // success is false when the user was already logged in (LoginGate.requireLogin);
                // a cancelled login never calls back, so the request is made either way.
                TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Object[] objects) {
                        return attention(objects);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        onAttentionResult(result);
                    }

                    protected Integer attention(Object... params) {
                        // A user whose attentionType is 0 is sent with true, and any other value
                        // is sent with false, so a tap toggles the follow state.
                        return userManager.attentionUser(holder.user, holder.user.attentionType == 0, false);
                    }

                    protected void onAttentionResult(Integer result) {
                        // A nonzero result counts as failure and only shows a toast; the row is
                        // rebound either way so the button matches the user's stored
                        // attentionType.
                        if (result != 0) {
                            ToastUtil.showShortRes(R.string.svr_network_err);
                        }
                        adapter.bindFollow(holder);
                    }
                });
            }
        });
    }

    private void onUserInfoClick(View view) {
        Logger.log("OnRoadAttentionsView", "onItemClick=");
        //内部使用的是和关注点击相同的tag
        AttentionViewHolder holder = (AttentionViewHolder) view.getTag();
        // The cast to Parcelable picks the Parcelable overload of putExtra, so User must implement
        // that interface or the cast throws at run time.
        if (holder.user != null) {
            Intent intent = new Intent(activity, PersonalHomePageActivity.class);
            intent.putExtra("show_user", (Parcelable) holder.user);
            activity.startActivity(intent);
        }
    }

    /**
     * Each tap on the refresh area increments pageIndex before reloading.
     */
    private void onRefresh() {
        pageIndex++;
        loadUsers(pageIndex);
    }

    /**
     * The query runs in the background and the list changes run in onPostExecute on the UI thread,
     * where adapter notifications are allowed.
     */
    private void loadUsers(final int pageIndex) {
        TaskExecutor.execute(new AsyncTask<Object, Void, List<User>>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected List<User> doInBackground(Object[] objects) {
                return queryUsers(objects);
            }

            @Override
            protected void onPostExecute(List<User> users) {
                onUsersLoaded(users);
            }

            protected List<User> queryUsers(Object... params) {
                // When no one is logged in, -1 is passed as the user id.
                long uid = -1;
                if (userManager.isLogon()) {
                    uid = userManager.getCurrentUser().id;
                }
                List<User> cacheList = userManager.getRecommendList(uid);
                // A null result from the service is replaced by userList itself, so the UI step
                // can spot a failed query by reference without a separate flag.
                return cacheList == null ? userList : cacheList;
            }

            protected void onUsersLoaded(List<User> newCacheList) {
                // The task may finish after onDetach or after the screen closes, so the result is
                // dropped then.
                if(activity == null || activity.isFinishing()) {
                    return;
                }
                // The returned reference is the shared list only in the failure case set up in
                // queryUsers; a new list with the same content would not match.
                if (newCacheList == userList) {
                    ToastUtil.showLongRes(R.string.svr_network_err);
                    return;
                }
                // An empty result leaves the current rows in place but still recomputes the height
                // below.
                if (newCacheList.size() > 0) {
                    Logger.log("OnRoadAttentionsView", "cacheList=" + newCacheList.size());
                    adapter.notifyDataSetInvalidated();
                    //如果更新的数量小于2，则不清空原来列表
                    if (newCacheList.size() >= 2) {
                        userList.clear();
                    }
                    // New users go in front. For example, old [A, B, C] and new [D] are not
                    // cleared and give [D, A, B, C], so the rows show D and A; new [D, E] clears
                    // first and gives [D, E].
                    userList.addAll(0, newCacheList);
                    adapter.notifyDataSetChanged();
                }
                // Runs after every successful load, even with no new users, so the nested list's
                // height follows the current row count (zero, one or two).
                setListViewHeightBasedOnChildren(attentionsList);
            }
        });
    }

    @Override
    public boolean onMessage(int msg, Object obj) {
        switch (msg) {
            // The payload for this id is cast straight to Attention; other message ids are
            // ignored.
            case 987140:
                updateAttention((Attention) obj);
                break;
        }
        return false;
    }

    private void updateAttention(final Attention attention) {
        if (userList == null || attention == null) {
            return;
        }
        // onMessage may arrive off the UI thread, so the list update and adapter refresh are
        // posted to the SDK handler. The attentionType fields are changed there and read later by
        // bindFollow.
        SdkCore.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                // Every user with a matching id gets the new state, so duplicates in the list stay
                // in step.
                for (User user : userList) {
                    if (user.id == attention.id) {
                        user.attentionType = attention.attentionType;
                    }
                }
                // The data is updated even after detach, but the adapter is refreshed only while
                // the activity is alive.
                if(activity == null || activity.isFinishing()) {
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefreshFinished() {
        loadUsers(pageIndex);
    }

    public void startRefreshing() {
        categoryView.getListView().setRefreshing();
    }

    /**
     * Inner class, so it reads the outer userList, crownBitmap and activity directly and routes
     * row clicks back to the outer view.
     */
    class OnRoadAttentionsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // At most two rows are shown. With five users, getView is asked only for positions 0
            // and 1, and an empty list shows no rows.
            return Math.min(2, userList.size());
        }

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        public User getUser(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return userList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AttentionViewHolder holder;
            // On first use the row is inflated and its child views are looked up once into a
            // holder; recycled rows get that holder back from the tag.
            if (convertView == null) {
                holder = new AttentionViewHolder();
                convertView = View.inflate(activity, R.layout.onroad_recoment_item_layout, null);
                convertView.setTag(holder);
                holder.avatarView = (CircleNetworkImageView) convertView.findViewById(R.id.user_avatar);
                holder.avatarDecorateView = (ImageView) convertView.findViewById(R.id.iv_avatar_decorate);
                holder.designationView = (ImageView) convertView.findViewById(R.id.designation);
                holder.nicknameView = (EmojiconTextView) convertView.findViewById(R.id.user_nickname);
                holder.sexView = (ImageView) convertView.findViewById(R.id.user_sex);
                holder.signatureView = (EmojiconTextView) convertView.findViewById(R.id.user_signature);
                holder.followLayout = convertView.findViewById(R.id.follow_ly);
                holder.followIcon = (ImageView) convertView.findViewById(R.id.follow_iv);
                holder.followText = (TextView) convertView.findViewById(R.id.follow_text);
                // The follow area and the info area both carry the holder as their tag, which
                // onFollowClick and onUserInfoClick read in onClick.
                holder.followLayout.setTag(holder);
                holder.followLayout.setOnClickListener(OnRoadAttentionsView.this);
                holder.rootView = convertView.findViewById(R.id.user_info_ly);
                holder.rootView.setTag(holder);
                holder.rootView.setOnClickListener(OnRoadAttentionsView.this);
            } else {
                holder = (AttentionViewHolder) convertView.getTag();
            }
            // The holder's user is replaced on each bind, so every bind method below must set or
            // reset each view for recycled rows.
            holder.user = getUser(position);
            bindAvatar(holder);
            bindCrown(holder);
            bindDesignation(holder);
            bindSignature(holder);
            bindSex(holder);
            bindFollow(holder);
            return convertView;
        }

        public void bindAvatar(AttentionViewHolder holder) {
            // Any coverPath that is not a URL, such as an empty one, shows the default
            // unknown-user image instead of loading from the network.
            if (!StringUtils.isUrl(holder.user.coverPath)) {
                holder.avatarView.setImageDrawable(context.getResources().getDrawable(R.drawable.user_img_unknown_user));
            } else {
                holder.avatarView.setImageUrl(ImageUrlUtils.getDefaultImgUrl(holder.user.coverPath));
            }
            holder.nicknameView.setString(holder.user.getShowNickName());
        }

        public void bindCrown(AttentionViewHolder holder) {
            if (crownBitmap != null) {
                holder.avatarDecorateView.setImageBitmap(crownBitmap);
            }
        }

        public void bindSignature(AttentionViewHolder holder) {
            if (!StringUtils.isEmpty(holder.user.des)) {
                holder.signatureView.setString(holder.user.des);
            } else {
                holder.signatureView.setString(context.getString(R.string.signing_messages));
            }
        }

        public void bindDesignation(AttentionViewHolder holder) {
            // Only designation type 5 sets a drawable and the red name color. Any other type keeps
            // -1, fails the resid > 0 check, hides the badge and resets the nickname to black, so
            // a recycled row does not keep the last user's badge.
            int resid = -1;
            int textColorId = R.color.comm_text_color_black;
            switch (holder.user.getShowDesignationType()) {
                case 5:
                    resid = R.drawable.icon_neice_user;
                    textColorId = R.color.comm_text_color_red;
                    break;
            }
            if (resid > 0) {
                holder.designationView.setVisibility(View.VISIBLE);
                holder.designationView.setImageResource(resid);
            } else {
                holder.designationView.setVisibility(View.GONE);
            }
            holder.nicknameView.setTextColor(OnRoadAttentionsView.this.getColor(textColorId));
        }

        public void bindSex(AttentionViewHolder holder) {
            // Sex 1 shows the male icon and 2 the female icon; any other value hides the icon so a
            // recycled row does not show a stale one.
            if (holder.user.sex == 1) {
                holder.sexView.setVisibility(View.VISIBLE);
                holder.sexView.setImageResource(R.drawable.male);
            } else if (holder.user.sex == 2) {
                holder.sexView.setVisibility(View.VISIBLE);
                holder.sexView.setImageResource(R.drawable.female);
            } else {
                holder.sexView.setVisibility(View.GONE);
            }

        }

        public void bindFollow(AttentionViewHolder holder) {
            // Type 2 shows the both-follow icon and type 1 the single-follow icon, both with the
            // already-following text; any other value, including 0, shows the add-follow state,
            // which matches the toggle in onFollowClick.
            switch (holder.user.attentionType) {
                case 2:
                    holder.followText.setText(R.string.onroad_follows_already);
                    holder.followText.setTextColor(getColor(R.color.comm_text_hint_color));
                    holder.followIcon.setBackgroundResource(R.drawable.icon_both_follow);
                    break;
                case 1:
                    holder.followText.setText(R.string.onroad_follows_already);
                    holder.followText.setTextColor(getColor(R.color.comm_text_hint_color));
                    holder.followIcon.setBackgroundResource(R.drawable.icon_follow);
                    break;
                default:
                    holder.followText.setText(R.string.onroad_add_follow);
                    holder.followText.setTextColor(getColor(R.color.comm_text_color_theme));
                    holder.followIcon.setBackgroundResource(R.drawable.icon_no_follow);
                    break;
            }
        }


    }

    /**
     * One instance per row, tagged on the row, its follow area and its info area; user points at
     * the entry currently bound to that row.
     */
    public static class AttentionViewHolder {
        public CircleNetworkImageView avatarView;
        public ImageView avatarDecorateView;
        public ImageView designationView;
        public EmojiconTextView nicknameView;
        public ImageView sexView;
        public EmojiconTextView signatureView;
        public View followLayout;
        public ImageView followIcon;
        public TextView followText;
        public View rootView;
        public User user;
    }

    /**
     * Results are only forwarded to the category list; this view handles none itself.
     */
    public void onActivityResult(int requestCode, int result, Intent data) {
        categoryView.onActivityResult(requestCode, result, data);
    }
}
