/*
 * Shows a pull-to-refresh list of users fetched page by page for one id: the applicants of an
 * event when the type flag is 1, otherwise the users who favourited it. onCreate first reads the
 * launching intent's extras, then wires the list and its refresh listener, then fills the adapter
 * and starts loading page 1, and finally titles the action bar; each step relies on fields set by
 * the one before. Network calls run in AsyncTasks through TaskExecutor and change the shared users
 * list only in onPostExecute, on the UI thread. When the signed-in user is the event's convenor,
 * rows get a swipe delete item that removes an applicant with a typed reason, and rows show the
 * applicant's contact instead of their description. Every row also carries a follow toggle.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.EventInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.InfoEditDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshAndSwipeMenu;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenu;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuCreator;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuItem;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the users who favourited an item, or the applicants of an event.
 */
public class FavDetailUserActivity extends AbsActionbarActivity{
    private static String				TAG	= "FavDetailUserActivity";
    private ActionBar                   actionBar;
    /**
     * Id of the event or item whose users are listed; stays -1 when the intent lacks the "frag_id"
     * extra, and is sent as-is to both the fetch and the remove calls.
     */
    private long        				eventId	= -1;

    private UserAdapter 				userAdapter;
    /**
     * Backing list for UserAdapter, changed only on the UI thread; addUsers replaces it with a
     * deduplicated copy, so never keep a reference to an older instance.
     */
    private List<User> 					users = new ArrayList<>();

    private PullToRefreshAndSwipeMenu		listView;
    /**
     * One-based page number for pull-up loads; it only grows, because pull-down always requests
     * page 1 without resetting it.
     */
    private int 						pageIndex	= 1;
    private boolean 					firstLoad	= true;
    /**
     * Value of the "max_fav_num" extra, 0 when absent; compared with the list size after each load
     * to pick the refresh mode.
     */
    private int                         maxFavNum;
    /**
     * Selects the data source: 1 means event applicants, any other value means favouriting users;
     * read by isEventApply and fetchUsers.
     */
    private int                         dataTypeFlag;
    private int 						applyNum;
    /**
     * Id of the event's convenor from the intent, -1 when the extra is missing; compared with user
     * ids for the swipe menu, the phone column and the convenor flag.
     */
    private long 						convenorId;
    private SwipeMenuCreator            menuCreator;
    /**
     * Pixel height of a row, reused as the width of the swipe delete button so the button is as
     * wide as a row is tall.
     */
    private int                         itemHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailfav_list_layout);
        // Extras must be read first: setupSwipeMenu, reached from startVerifyPhoneActivity, checks
        // dataTypeFlag and convenorId, and setupActionBar uses applyNum.
        saveRunningTime();
        startVerifyPhoneActivity();
        // Needs listView, which startVerifyPhoneActivity assigns; calling it earlier would throw a
        // NullPointerException.
        checkAppInitialized();
        setupActionBar();

    }

    /**
     * Copies the launch extras into fields, each with a default when missing (-1 for ids, 0 for
     * counts and the type flag); any exception is logged and the remaining fields keep their
     * initial values.
     */
    private void saveRunningTime() {
        try {
            maxFavNum = getIntent().getIntExtra("max_fav_num", 0);
            eventId = getIntent().getLongExtra("frag_id", -1L);
            dataTypeFlag = getIntent().getIntExtra("data_type_flag", 0);
            convenorId = getIntent().getLongExtra("data_event_convenor_id", -1L);
            applyNum = getIntent().getIntExtra("data_event_apply_num", 0);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Creates the adapter, enables both pull directions, opens a user's home page on row tap, and
     * starts the first page load; the load finishes asynchronously, so the list stays empty until
     * then.
     */
    private void checkAppInitialized() {
        this.userAdapter = new UserAdapter();
        // Both pull directions are enabled at start; showUsers sets the mode again after every
        // successful load.
        this.listView.setMode(PullToRefreshBase.Mode.BOTH);

        listView.setAdapter(userAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resolves the tapped position through the adapter the inner ListView actually
                // holds, which is the adapter that position indexes, rather than through
                // userAdapter directly.
                User user = (User) listView.getRefreshableView().getAdapter().getItem(position);
                if (user != null){
                    Intent intent = new Intent(FavDetailUserActivity.this, PersonalHomePageActivity.class);
                    // User is passed as a Parcelable extra, so it must implement Parcelable or
                    // this cast throws ClassCastException.
                    intent.putExtra("show_user", (Parcelable) user);
                    // Reuses a PersonalHomePageActivity already at the top of the task instead of
                    // stacking another copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

            }
        });
        loadUsers(pageIndex);
    }

    /**
     * Finds the list view and installs the refresh listener, then the swipe menu; it must run
     * before checkAppInitialized, which uses listView.
     */
    private void startVerifyPhoneActivity() {
        this.listView = (PullToRefreshAndSwipeMenu) this.findViewById(R.id.detail_favUser_listView);
        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads page 1 without clearing the list or resetting pageIndex;
                // addUsers merges the result, so existing rows stay and duplicates are dropped.
                loadUsers(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advances the page before loading, e.g. after the first load pageIndex goes from
                // 1 to 2 and page 2 is requested.
                ++pageIndex;
                loadUsers(pageIndex);
            }
        });
        setupSwipeMenu();
    }

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        if (isEventApply()){
            // MessageFormat puts applyNum into the pattern's {0} argument; as a number it is
            // formatted with locale grouping, e.g. 1234 shows as "1,234" in an English locale.
            actionBar.setTitle(MessageFormat.format(getString(R.string.event_apply_list_title), applyNum));
        }else {
            actionBar.setTitle(getString(R.string.detail_favuser));
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Adds the swipe delete item only when the list shows event applicants and the signed-in user
     * is the convenor; for anyone else the list has no swipe menu. The check runs once at
     * creation, so a later login change does not add or remove the menu.
     */
    private void setupSwipeMenu() {
        if (!isEventApply() || !isConvenor()){
            return;
        }
        itemHeight = getResources().getDimensionPixelSize(R.dimen.fav_user_list_item_height);
        menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(FavDetailUserActivity.this);

                deleteItem.setBackground(getResources().getDrawable(R.drawable.listview_item_delete_red_bg));

                deleteItem.setWidth(itemHeight);
                    // set an icon
                deleteItem.setIcon(R.drawable.swipemenu_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(menuCreator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the delete item, the only item the creator adds.
                switch (index) {
                    case 0:
                        showWriteSettingsPrompt(position);
                        break;
                    default:break;
                }
                return false;
            }
        });
    }

    /**
     * Asks the convenor for a reason, then removes the applicant at position from the event.
     * Nothing happens for a null user, when no one is signed in, or when the row is the signed-in
     * user, so the convenor cannot remove their own row.
     */
    private void showWriteSettingsPrompt(final int position) {
        final User user = userAdapter.getUser(position);
        if (user != null && SdkCore.getInstance().userMgr.getCurrentUser() != null){
            Logger.debug(TAG, "del position="+position+",delUser="+user.toString());
            if (user.id != SdkCore.getInstance().userMgr.getCurrentUser().id){
                final InfoEditDialog dialog = DialogFactory.createInfoEditDialog(this,"");
                dialog.autoDismiss = true;
                dialog.setHint(getString(R.string.event_del_apply_user_comfirt));
                dialog.setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirm button leaves the dialog open while the typed text is empty,
                        // so a reason is required; that text is then sent with the removal
                        // request.
                        final String text = dialog.getText();
                        if (StringUtils.isEmpty(text)){
                            return;
                        }
                        dialog.dismiss();
                        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                            // Copies the id when the task is created, so the row removed on
                            // success is the one the dialog was opened for, whatever the list
                            // holds by then.
                            long applicantId = user.id;

                            @Override
                            protected Integer doInBackground(Object... params) {
                                return this.runRemove(params);
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                this.onRemoveResult(result);
                            }

                            protected Integer runRemove(Object... params) {
                                // A bare EventInfo carrying only the id identifies the event;
                                // onRemoveResult reads a 0 result as success.
                                EventInfo event = new EventInfo();
                                event.id = eventId;
                                return SdkCore.getInstance().userMgr.paiyouqService.removeEventMember(user.id, event, text);
                            }


                            protected void onRemoveResult(Integer rt) {
                                // Only a 0 result removes the row locally; any other value leaves
                                // the list unchanged and shows a network error toast.
                                if (rt == 0) {
                                    userAdapter.removeUser(this.applicantId);
                                    userAdapter.notifyDataSetChanged();
                                } else {
                                    ToastUtil.showShortRes(R.string.svr_network_err);
                                }
                            }
                        });
                    }
                });
                dialog.autoDismiss = true;
                dialog.show();
            }
        }

    }

    private boolean isEventApply(){
        return dataTypeFlag == 1? true:false;
    }

    /**
     * True only for a signed-in user whose id equals the convenorId extra; bindPhone calls it for
     * each row, so rows follow the current login state.
     */
    private boolean isConvenor(){
        User user = SdkCore.getInstance().userMgr.getCurrentUser();
        return user!=null && user.id == convenorId && SdkCore.getInstance().userMgr.isLogon();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /**
     * Fetches one page of 15 users off the UI thread and appends it on the UI thread; the
     * anonymous task captures page, so later changes to pageIndex do not affect a load already
     * started.
     */
    private void loadUsers(int page) {
        TaskExecutor.execute(new AsyncTask<Object, Integer, List<User>>(){

            @Override
            protected List<User> doInBackground(Object... params) {
                return fetchUsers(params);
            }

            @Override
            protected void onPostExecute(List<User> result) {
                showUsers(result);
            }

            protected void showUsers(List<User> users) {
                // The refresh indicator is always stopped, even when the fetch failed and the
                // result is null.
                listView.onRefreshComplete();
                if (null != users) {
                    userAdapter.addUsers(users);
                    if(FavDetailUserActivity.this.users.size() < maxFavNum){
                        FavDetailUserActivity.this.listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }else{
                        FavDetailUserActivity.this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }
            }

            // Chooses the API by dataTypeFlag, by the same rule as isEventApply; a
            // TransportException is logged and yields null, which showUsers treats as no new data.
            protected List<User> fetchUsers(Object... params) {
                List<User> users = null;
                try {
                    switch (dataTypeFlag){
                        case 1:
                            users = SdkCore.getInstance().userMgr.paiyouqService.eventManager.getActiveUsers(eventId, page, 15);
                            break;
                        default:
                            users = SdkCore.getInstance().userMgr.paiyouqService.resfragManager.getFavUsersWithAttention(eventId, page, 15, 1);
                            break;
                    }

                }
                catch (TransportException e) {
                    Logger.error(TAG, e);
                }
                return users;
            }
        });
    }

    /**
     * Cached views of one row, stored as the row view's tag and also on followLayout's tag so a
     * follow click can find its row; user is rebound on every getView, so a recycled row always
     * points at the user it currently shows.
     */
    public static class ViewHolder{
        public CircleNetworkImageView   avatarView;
        public EmojiconTextView               nickText;
        public ImageView                designationIcon;
        public ImageView                sexIcon;
        public EmojiconTextView               desText;
        public ImageView                followButton;
        public TextView                 followText;
        public LinearLayout             followLayout;
        public TextView                 phoneText;
        public TextView                 convenorFlag;
        public View                     phoneLayout;
        public View                     nextIcon;
        public User user;
    }

    /**
     * Routes clicks from a row's follow area to onFollowClicked; clicks from views with any other
     * id are ignored.
     */
    class FollowClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.follow_layout:
                    onFollowClicked(v);
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Toggles following for the row's user after LoginGate.requireLogin calls back. attentionType
     * 0 follows at once; any other value asks for confirmation first and then unfollows. The
     * holder is read from the clicked view's tag, so the action targets the user bound to that row
     * at click time.
     */
    private void onFollowClicked(View view) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        LoginGate.requireLogin(this, new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean loggedIn) {
                if (holder.user.attentionType == 0) {
                    TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {

                        @Override
                        protected Integer doInBackground(Object... params) {
                            return runFollow(params);
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            onFollowResult(result);
                        }

                        protected Integer runFollow(Object... params) {
                            return SdkCore.getInstance().userMgr.attentionUser(holder.user, true, false);
                        }

                        protected void onFollowResult(Integer result) {
                            if (result != 0) {
                                ToastUtil.showShortRes(R.string.svr_network_err);
                            }
                            holder.user.attentionType = 1;
                            userAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    final TwoButtonDialog confirmDialog = DialogFactory.createInfoDialog(FavDetailUserActivity.this, getString(R.string.confirm_unattention));
                    confirmDialog.setConfirmClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            confirmDialog.dismiss();
                            TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {

                                @Override
                                protected Integer doInBackground(Object... params) {
                                    return runUnfollow(params);
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    onUnfollowResult(result);
                                }

                                protected Integer runUnfollow(Object... params) {
                                    return SdkCore.getInstance().userMgr.attentionUser(holder.user, false, false);
                                }

                                protected void onUnfollowResult(Integer result) {
                                    if (result != 0) {
                                        ToastUtil.showShortRes(R.string.svr_network_err);
                                    }
                                    userAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    confirmDialog.show();
                }
            }
        });
    }

    /**
     * Adapter over the activity's users list; rows change only through addUsers and removeUser,
     * both called on the UI thread.
     */
    class UserAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        public User getUser(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they shift when rows are removed.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        /**
         * Reuses convertView and its ViewHolder when given one; otherwise it inflates a row, finds
         * its views once, and attaches the holder and the follow listener. The bind calls then set
         * every view's state, because a recycled row still shows the previous user's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            User user = users.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(FavDetailUserActivity.this, R.layout.detailfav_item, null);
                holder.avatarView = (CircleNetworkImageView) convertView.findViewById(R.id.head_img);
                holder.nickText = (EmojiconTextView) convertView.findViewById(R.id.user_nick_tv);
                holder.designationIcon = (ImageView)convertView.findViewById(R.id.designation);
                holder.sexIcon = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.desText = (EmojiconTextView) convertView.findViewById(R.id.user_des_tv);
                holder.followButton = (ImageView) convertView.findViewById(R.id.follow_btn);
                holder.followText = (TextView) convertView.findViewById(R.id.follow_tv);
                holder.followLayout = (LinearLayout) convertView.findViewById(R.id.follow_layout);
                holder.phoneLayout = convertView.findViewById(R.id.event_convenor_phone_lv);
                holder.phoneText = (TextView) convertView.findViewById(R.id.event_convenor_phone_tv);
                holder.convenorFlag = (TextView) convertView.findViewById(R.id.event_convenor_flag_tv);
                holder.nextIcon = convertView.findViewById(R.id.setting_next_icon);

                // Lets onFollowClicked get the holder back from the clicked view.
                holder.followLayout.setTag(holder);
                holder.followLayout.setOnClickListener(new FollowClickListener());
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.user = user;
            Logger.debug(TAG, "USER="+user.toString());
            // bindInfo must run before bindPhone, which may hide the description that bindInfo
            // just filled.
            bindInfo(user, holder);
            bindFollow(holder, user);
            bindDesignation(holder,user);
            bindConvenorFlag(holder);
            bindPhone(holder);
            return convertView;
        }

        /**
         * Fills nickname, description, avatar and sex icon, falling back to an anonymous name, a
         * default signature text, a placeholder image and a hidden icon when the fields are empty.
         */
        private void bindInfo(User user, ViewHolder holder) {
            //setText
            if (!StringUtils.isEmpty(user.nickName)) {
                holder.nickText.setString(user.getShowNickName());
            } else {
                holder.nickText.setString(getString(R.string.comment_anonymous_user));
            }
            //setDes
            if (!StringUtils.isEmpty(user.des)) {
                holder.desText.setString(user.des);
            } else {
                holder.desText.setString(getString(R.string.signing_messages));
            }
            //setIcon
            if (!StringUtils.isEmpty(user.coverPath)){
                holder.avatarView.setImageUrl(ImageUrlUtils.getDefaultImgUrl(user.coverPath));
            }else{
                holder.avatarView.setImageResource(R.drawable.user_img_unknown_user);
            }

            //sex
            if (user.sex == 2) {
                holder.sexIcon.setVisibility(View.VISIBLE);
                holder.sexIcon.setImageResource(R.drawable.female);
            } else if (user.sex == 1) {
                holder.sexIcon.setVisibility(View.VISIBLE);
                holder.sexIcon.setImageResource(R.drawable.male);
            } else {
                holder.sexIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Marks the convenor's own row in applicant lists; every other row hides the flag so
         * recycled views do not keep it.
         */
        private void bindConvenorFlag(ViewHolder holder) {
            if (holder.user != null && holder.user.id == convenorId && isEventApply()){
                holder.convenorFlag.setVisibility(View.VISIBLE);
            }else{
                holder.convenorFlag.setVisibility(View.GONE);
            }

        }

        /**
         * The convenor sees each applicant's contact in place of the description; everyone else
         * sees the description and no phone row.
         */
        private void bindPhone(ViewHolder holder) {
            if (isConvenor() && isEventApply()){
                Logger.debug(TAG, "phoneNo=" + holder.user.getTemporaryContact());
                String temporaryContact = formatPhone(holder.user.getTemporaryContact());
                holder.phoneLayout.setVisibility(View.VISIBLE);
                holder.phoneText.setText(temporaryContact);
                holder.desText.setVisibility(View.GONE);
            }else{
                holder.desText.setVisibility(View.VISIBLE);
                holder.phoneLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Own row: no follow controls, only the next arrow. Other rows: attentionType 0 shows the
         * follow prompt, 1 shows followed, 2 shows followed with the mutual icon, and any other
         * value falls back to the follow prompt.
         */
        public void bindFollow(ViewHolder viewHolder, User user) {
            if (SdkCore.getInstance().userMgr.getCurrentUser() != null && user.id == SdkCore.getInstance().userMgr.getCurrentUser().id){
                viewHolder.followLayout.setVisibility(View.GONE);
                viewHolder.followText.setVisibility(View.GONE);
                viewHolder.followButton.setVisibility(View.GONE);
                viewHolder.nextIcon.setVisibility(View.VISIBLE);
            }else{
                viewHolder.nextIcon.setVisibility(View.GONE);
                viewHolder.followLayout.setVisibility(View.VISIBLE);
                viewHolder.followText.setVisibility(View.VISIBLE);
                viewHolder.followButton.setVisibility(View.VISIBLE);
                switch (user.attentionType) {
                    case 0:
                        viewHolder.followText.setText(R.string.onroad_add_follow);
                        viewHolder.followText.setTextColor(getResources().getColor(R.color.comm_theme_color));
                        viewHolder.followButton.setBackgroundResource(R.drawable.icon_no_follow);
                        break;
                    case 1:
                        viewHolder.followText.setText(R.string.onroad_follows_already);
                        viewHolder.followText.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
                        viewHolder.followButton.setBackgroundResource(R.drawable.icon_follow);
                        break;
                    case 2:
                        viewHolder.followText.setText(R.string.onroad_follows_already);
                        viewHolder.followText.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
                        viewHolder.followButton.setBackgroundResource(R.drawable.icon_both_follow);
                        break;

                    default:
                        viewHolder.followText.setText(R.string.onroad_add_follow);
                        viewHolder.followText.setTextColor(getResources().getColor(R.color.comm_theme_color));
                        viewHolder.followButton.setBackgroundResource(R.drawable.icon_no_follow);
                        break;
                }
            }
        }

        /**
         * Keeps only the text after the last hyphen, e.g. "12-345" gives "345"; null or empty
         * input gives "". String.split drops trailing empty strings, so "123-" gives "123", and
         * "-" splits into an empty array, which the length check catches, so "-" comes back
         * unchanged.
         */
        private String formatPhone(String phone) {
            String temporaryContact = phone;
            if (StringUtils.isEmpty(phone)){
                temporaryContact = "";
            }else if (phone.contains("-")){
                String[] split = phone.split("-");
                if (split.length > 0){
                    temporaryContact = split[split.length-1];
                }
            }else{
                temporaryContact = phone;
            }
            return temporaryContact;
        }

        /**
         * Appends each incoming user not already present by equals, then runs dedupeUsers, which
         * matches by loginName or id, and replaces the backing list with its result. Null input
         * does nothing and skips the refresh.
         */
        public void addUsers(List<User> users) {
            if (null != users) {
                for (User user : users) {
                    if(!FavDetailUserActivity.this.users.contains(user)){
                        FavDetailUserActivity.this.users.add(user);
                    }
                }
                FavDetailUserActivity.this.users = dedupeUsers(FavDetailUserActivity.this.users);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns a new list without null entries and without users that match a later entry (same
         * loginName, or same id when loginName is null). Each earlier match is marked, and marked
         * entries go through removeAll, which compares with User.equals. For example, in [A, B,
         * A2] where A and A2 share a loginName, A is marked at i=0. Null or empty input is
         * returned as it is.
         */
        private List<User> dedupeUsers(List<User> delList){
            if(delList == null || delList.size() == 0){
                return delList;
            }
            List<User> userList = new ArrayList<User>();
            userList.addAll(delList);
            List<User> emptyList = new ArrayList<User>();
            for(int i=0;i<userList.size();i++){
                User us = userList.get(i);
                if(us == null){
                    emptyList.add(us);
                }else{
                    // The inner scan stops at the first later match, because one match is enough
                    // to mark us.
                    for(int k = i+1; k < userList.size();k++){
                        User userSrc = userList.get(k);
                        if(userSrc == null){
                            continue;
                        }
                        if(us.loginName == null){
                            if(us.id == userSrc.id){
                                emptyList.add(us);
                                break;
                            }
                        }
                        else{
                            if(us.loginName.equals(userSrc.loginName)){
                                emptyList.add(us);
                                break;
                            }
                        }
                    }
                }
            }
            userList.removeAll(emptyList);
            delList = userList;
            return delList;
        }

        /**
         * Drops every entry with that id, using the iterator so removal during the loop is
         * allowed; callers must then call notifyDataSetChanged, as onRemoveResult does.
         */
        public void removeUser(long applicantId) {
            if (FavDetailUserActivity.this.users != null){
                Iterator<User> iterator = FavDetailUserActivity.this.users.iterator();
                while(iterator.hasNext()){
                    User user = iterator.next();
                    if (user != null && user.id == applicantId){
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Designation type 5 gets its icon and a red nickname; every other type hides the icon and
         * resets the nickname to black, so a recycled row never keeps the previous look. iconRes
         * stays -1 unless set, and resource ids are positive, so the > 0 test means an icon was
         * chosen.
         */
        private void bindDesignation(ViewHolder holder, User user) {
            int iconRes = -1;
            int textColor = R.color.comm_text_color_black;
            if (user != null){
                switch (user.getShowDesignationType()) {
                    case 5:
                        iconRes = R.drawable.icon_neice_user;
                        textColor = R.color.comm_text_color_red;
                        break;

                    default:
                        break;
                }
            }

            if (iconRes > 0){
                holder.designationIcon.setVisibility(View.VISIBLE);
                holder.designationIcon.setImageResource(iconRes);
            }else{
                holder.designationIcon.setVisibility(View.GONE);
            }
            holder.nickText.setTextColor(getResources().getColor(textColor));
        }
    }
}
