/*
 * Shows one feedback thread as a chat-style list and lets the logged-in user read it and add
 * replies. onCreate loads the current user and a date format, sets up the pull-to-refresh list and
 * the read-only input box, and then initData fills the shared messages list with the original
 * feedback text plus any cached replies. Pull gestures call loadMsgs, which fetches a page in the
 * background and merges new items by id. Replies are typed in EmojiconEditTextActivity, come back
 * through onActivityResult and are sent by submitMsg. FeedbackAdapter reads the messages list
 * directly, so changes to it are followed by adapter notifications.
 */
package com.bririrex.app.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.feedback.service.FeedbackService;
import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.config.DateFormats;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshAndSwipeMenu;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FeedBackInteractActivity extends InternetNeedActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Used both as the log tag and as the clipboard label in copyToClipboard.
     */
    private static String TAG = "FeedBackInteractActivity";
    PullToRefreshAndSwipeMenu listView;
    FeedbackAdapter adapter;
    FeedbackService feedbackManager;
    /**
     * Backing list for FeedbackAdapter. It starts with the original feedback text (selfMsg). It is
     * sorted with Collections.sort and then reversed after the first load and after each merge,
     * but submitMsg appends to it without sorting again.
     */
    List<FeedbackMsg> messages;
    /**
     * Cached thread found by id. It may be null. When it is present, its msgList and msgCount are
     * updated alongside messages in mergeMsgs and submitMsg.
     */
    Feedback feedback;
    EmojiconEditText editText;
    private ActionBar actionBar = null;
    private AccountService userManager;
    private User user;
    private boolean loggedIn;
    /**
     * Stays 0 when the intent has no extras. It is used for the database lookup, for paging and
     * for every new message.
     */
    private long feedbackId;
    /**
     * Loaded once in onCreate from the local cover file. When set, it takes the place of the
     * remote cover URL in the user's own rows.
     */
    private Drawable userCoverDrawable;
    private String nickName;
    private SimpleDateFormat timeFormat;
    private FeedbackMsg selfMsg;
    private TextWatcher textWatcher;
    /**
     * True until the first successful merge. While it is true, onResume calls setRefreshing, and
     * the first merge scrolls to the bottom and then clears it.
     */
    private boolean needRefresh = true;
    /**
     * Long-pressing a text view copies its trimmed text. Returning false leaves the event
     * unconsumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v instanceof TextView) {
                copyToClipboard(((TextView)v).getText().toString().trim());
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_interact_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userManager = SdkCore.getInstance().userMgr;
        feedbackManager = SdkCore.getInstance().feedbackService;

        // init() may return null, so the nickname and cover are read only when a user is returned.
        user = userManager.init();
        messages = new ArrayList<FeedbackMsg>();
        if (userManager.isLogon()) {
            loggedIn = true;
        }
        if (user != null) {
            nickName = user.nickName;
            // The local cover is decoded only when the path is non-empty and the file exists.
            if (!StringUtils.isEmpty(user.localCoverPath) && new File(user.localCoverPath).exists()) {
                userCoverDrawable = Drawable.createFromPath(user.localCoverPath);
            }
        }

        // One formatter for the activity, in the default locale and time zone, used by getView for
        // time headers.
        timeFormat = new SimpleDateFormat(DateFormats.getDateTimePattern(), Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getDefault());

        // Order matters: initData calls adapter.notifyDataSetChanged and listView.scrollToBottom,
        // so initListView must run first to create the adapter and list.
        initListView();
        initEmojiInput();
        initData();

    }

    /**
     * 初始化ListView
     */
    private void initListView() {
        listView = (PullToRefreshAndSwipeMenu) findViewById(R.id.listView);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.sliderbar_lab_feedback));
        actionBar.setDisplayHomeAsUpEnabled(true);
        userManager = SdkCore.getInstance().userMgr;
        adapter = new FeedbackAdapter();
        listView.setAdapter(adapter);
        // Mode.BOTH enables both gestures: pulling down calls loadMsgs(false) and pulling up calls
        // loadMsgs(true).
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        adapter.notifyDataSetChanged();
        listView.scrollToBottom();
    }

    /**
     * 获取传递过来的数据
     */
    private void initData() {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            if (data.containsKey("extra_feedback_theme_id")) {
                feedbackId = data.getLong("extra_feedback_theme_id");
            }
            // When both extras are present, the push-message id wins because it is read second.
            if (data.containsKey("extra_feedback_pushmsg_id")) {
                feedbackId = data.getLong("extra_feedback_pushmsg_id");
            }

            // The cached thread is looked up only when extras exist. Without them feedback stays
            // null, and replies are not mirrored into any cached thread.
            feedback = feedbackManager.findFeedbackInList(feedbackId);
        }
        
        // The stored record supplies the original description and date for selfMsg. If no record
        // is found, selfMsg keeps FeedbackMsg's default msg and commitDate.
        Feedback feedbackTmp = feedbackManager.feedbackDb.queryByFeedbackId(feedbackId);
        selfMsg = new FeedbackMsg();
        selfMsg.user = user;
        if (null != feedbackTmp) {
            selfMsg.msg = feedbackTmp.feedbackDes;
            selfMsg.commitDate = feedbackTmp.feedbackDate.getTime();
        }
        // Marked not new so that getView never passes this row to resendMsg.
        selfMsg.isNew = false;
        selfMsg.feedbackId = feedbackId;
        messages.add(selfMsg);
        if (feedback != null) {
            messages.addAll(feedback.msgList);
        }
        // A size of 1 means only selfMsg is present and nothing is cached, so the first page is
        // requested at once.
        if (messages.size() == 1) {
            loadMsgs(false);
        }

        Logger.debug(TAG, "feedbackId=" + feedbackId + ",fbIntractsList count=" + messages.size());
        // Sorting and then reversing gives the reverse of FeedbackMsg's natural order. mergeMsgs
        // repeats the same two steps.
        Collections.sort(messages);
        Collections.reverse(messages);

        adapter.notifyDataSetChanged();
        listView.scrollToBottom();
    }

    /**
     * 初始化 emoji表情输入框
     */
    private void initEmojiInput() {
        ImageView inputFace = (ImageView) findViewById(R.id.btn_to_show_emojs);
        inputFace.setOnClickListener(this);
        final Button sendButton = (Button) findViewById(R.id.btn_send_emoj_content);
        editText = (EmojiconEditText) findViewById(R.id.edit_emoj_content);
        editText.clearFocus();
        // The box can never take focus, so no keyboard opens here. A tap reaches onClick, which
        // opens EmojiconEditTextActivity, and the edited text comes back through onActivityResult.
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setOnKeyListener(null);
        editText.setMovementMethod(ScrollingMovementMethod.getInstance());
        editText.setHint(R.string.feedback_say_something);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is enabled only while the box has text. For example, the
                // setText("") after a successful send disables it again.
                if (s.length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editText.addTextChangedListener(textWatcher);
        editText.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity. All other items go to the superclass, and its result
        // is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * 
     * 打开emoji+editText输入框
     */
    private void openEmojiEditor(final boolean openFace, final Bundle data) {
        // The callback ignores its loggedIn argument and launches the editor whenever LoginGate
        // invokes it.
        LoginGate.requireLogin(this, new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean loggedIn) {
                Intent intent = new Intent(FeedBackInteractActivity.this,
                        EmojiconEditTextActivity.class);
                String content = editText.getText().toString();
                intent.putExtra("extra_open_face", openFace);
                // The current box text is passed along so the editor starts from it. The maximum
                // length is put as a long (110L), so it has to be read back as a long extra.
                intent.putExtra("extra_spannable", content);
                intent.putExtra("extra_max_length", 110L);
                intent.putExtra("extra_hit",
                        FeedBackInteractActivity.this.getString(R.string.feedback_say_something));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (data != null) {
                    intent.putExtras(data);
                }
                // Request code 1 is matched by case 1 in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // This screen reports that it needs no device connection.
        return false;
    }

    private void resendMsg(final FeedbackMsg msg) {
        // isNew is cleared before the task starts, so redraws while the task is running don't
        // start another one. It is set again on a non-zero result, so the next getView of this row
        // calls resendMsg again.
        msg.isNew = false;
        TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Integer doInBackground(Object... params) {
                // Passes the message to deleteFeedbackMsg. A result of 0 counts as success.
                return feedbackManager.deleteFeedbackMsg(msg);
            }

            @Override
            protected void onPostExecute(Integer result) {
                onResendResult(result);
            }

            protected void onResendResult(Integer result) {
                if (result != 0) {
                    msg.isNew = true;
                }
            }

        });
    }

    @Override
    protected void onNetworkChanged(boolean isConnected) {
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadMsgs(false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadMsgs(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            listView.setRefreshing();
        }
    }

    /**
     * 加载评论数据
     */
    private void loadMsgs(final boolean isListEnd) {
        // requireLogin returns a boolean. When it returns false, the refresh indicator is stopped
        // on the UI thread so that the pull gesture is not left in its refreshing state.
        if (!LoginGate.requireLogin(FeedBackInteractActivity.this, new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean loggedIn) {
                TaskExecutor.execute(new AsyncTask<Object, Void, List<FeedbackMsg>>() {
                    @Override
                    protected void onPreExecute() {

                    }

                    @Override
                    protected List<FeedbackMsg> doInBackground(Object... params) {
                        try {
                            int toPage;
                            if (!isListEnd) {
                                // Page size is 10. A pull-down asks for the page after the items
                                // already held: 1 message gives page 1, 10 give page 2, and 23
                                // give page 3. A pull-up always asks for page 1.
                                toPage = 1 + messages.size() / 10;
                            } else {
                                toPage = 1;
                            }
                            return feedbackManager.listFeedbackMsgsPage(feedbackId, toPage, 10);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                            // On failure the messages list itself is returned as a marker.
                            // onLoadResult detects it by identity and shows a network error
                            // instead of merging.
                            return messages;
                        }
                    }

                    @Override
                    protected void onPostExecute(List<FeedbackMsg> result) {
                        onLoadResult(result);
                    }

                    protected void onLoadResult(final List<FeedbackMsg> result) {
                        // The refresh indicator is stopped before any other check, including when
                        // the result is null.
                        listView.onRefreshComplete();
                        if (result == null) {
                            return;
                        }
                        // 如果请求返回的对象为同一对象，则是从服务器拉取数据失败了
                        if (messages == result) {
                            ToastUtil.showLongRes(R.string.svr_network_err);
                        } else {
                            // The data set is invalidated before the merge changes messages, and a
                            // change notification follows once the merge is done.
                            adapter.notifyDataSetInvalidated();
                            mergeMsgs(result, isListEnd);
                            adapter.notifyDataSetChanged();
                            // Only the first successful load scrolls to the bottom. Clearing
                            // needRefresh stops later onResume calls from forcing a refresh.
                            if (needRefresh) {
                                needRefresh = false;
                                listView.scrollToBottom();
                            }
                        }
                    }
                });
            }
        })) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            });
        }
    }

    private void mergeMsgs(List<FeedbackMsg> newMsgs, boolean isListEnd) {
        for (FeedbackMsg msg : newMsgs) {
            boolean have = false;
            for (FeedbackMsg mMsg : messages) {
                // Duplicates are matched only by id, so overlapping pages don't add the same row
                // twice. The cost grows with the product of the two list sizes.
                if (mMsg.id == msg.id) {
                    have = true;
                    break;
                }
            }
            if (!have) {
                // 新消息添加到messages的数据索引1
                if (messages.size() > 0) {
                    // New items go in after index 0. The sort at the end of the method sets their
                    // final position anyway.
                    messages.add(1, msg);
                } else {
                    messages.add(msg);
                }
                if (feedback != null) {
                    feedback.msgList.add(msg);
                    // msgCount grows only on pull-up (isListEnd) loads, while msgList gets every
                    // new message and is sorted again.
                    if (isListEnd) {
                        feedback.msgCount++;
                    }
                    Collections.sort(feedback.msgList);
                }
            }
        }
        Collections.sort(messages);
        Collections.reverse(messages);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_to_show_emojs:
                // 打开表情输入界面
                openEmojiEditor(true, null);
                break;
            case R.id.edit_emoj_content:
                openEmojiEditor(false, null);// 进编辑器停留表情列表隐藏
                break;

            case R.id.btn_send_emoj_content:
                // The box text is sent as it stands, with no whitespace stripping, unlike the
                // editor result path in onActivityResult.
                String msgStr = editText.getText().toString();
                if (msgStr.length() > 0) {
                    FeedbackMsg msg = new FeedbackMsg();
                    msg.commitDate = System.currentTimeMillis();
                    msg.user = user;
                    msg.feedbackId = feedbackId;
                    msg.msg = msgStr;
                    submitMsg(msg);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 1:
                // There are three outcomes. If the text is not submitted, it goes back into the
                // box with whitespace removed. If it is submitted but blank after whitespace
                // removal, a toast is shown. Otherwise the original, unstripped text is sent.
                boolean isSubmit = data.getBooleanExtra("extra_submit", false);
                String spannable = data.getStringExtra("extra_spannable");
                Logger.debug(TAG, "before resvered:" + spannable);
                if (!isSubmit) {
                    editText.setString(StringUtils.removeWhitespace(spannable));
                } else if (isSubmit
                        && StringUtils.isEmpty(StringUtils.removeWhitespace(spannable))) {
                    ToastUtil.showShortRes(R.string.comm_msg_input_cannot_blank);
                } else if (isSubmit && !StringUtils.isEmpty(spannable)) {
                    FeedbackMsg msg = new FeedbackMsg();
                    msg.commitDate = System.currentTimeMillis();
                    msg.user = user;
                    msg.feedbackId = feedbackId;
                    msg.msg = spannable;
                    submitMsg(msg);
                }
                break;

            default:
                break;
        }
    }

    /**
     * send the msg.
     */
    private void submitMsg(final FeedbackMsg msg) {
        // The cast to CapabilityBase selects which overload receives the null argument.
        SdkCore.getInstance().phoneMgr.networkManager.checkNetworkAndConnect((CapabilityBase) null);
        LoginGate.requireLogin(FeedBackInteractActivity.this, new LoginGate.LoginCallback() {
            @Override
            public void onResult(boolean loggedIn) {
                TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                    private LoadingDialog progressDialog = null;

                    @Override
                    protected void onPreExecute() {
                        progressDialog = LoadingDialog.create(FeedBackInteractActivity.this, getResources()
                                .getString(R.string.user_feedback_submitting));
                        // The dialog is created before the background work starts, and
                        // onSubmitResult dismisses it and clears it.
                        progressDialog.setProgress(10);
                    }

                    @Override
                    protected Integer doInBackground(Object... params) {
                        return feedbackManager.sendFeedbackMsg(msg);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        onSubmitResult(result);
                    }

                    protected void onSubmitResult(Integer result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // A result of 0 means success. The message is appended to the end of
                        // messages without sorting, the cached thread gets it at index 0, and its
                        // count goes up by one. On failure the input text is kept.
                        if (result == 0) {
                            ToastUtil.showShortRes(R.string.user_feedback_ok);
                            editText.setText("");
                            messages.add(msg);
                            adapter.notifyDataSetChanged();
                            listView.scrollToBottom();
                            if (feedback != null) {
                                feedback.msgList.add(0, msg);
                                feedback.msgCount++;
                            }
                        } else {
                            ToastUtil.showShortRes(R.string.user_feedback_failed);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared list. Removing the watcher detaches the listener that holds
        // sendButton.
        messages.clear();
        if (editText != null && textWatcher != null) {
            editText.removeTextChangedListener(textWatcher);
        }
    }

    private void copyToClipboard(String showText) {
        ClipboardManager copy = (ClipboardManager) this
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Empty text is neither copied nor toasted. The caller has already trimmed it, so text
        // that was only whitespace counts as empty.
        if (!TextUtils.isEmpty(showText)) {
            ToastUtil.showShortRes(R.string.string_cpoy);
            ClipData clip = android.content.ClipData.newPlainText(TAG, showText);
            copy.setPrimaryClip(clip);
        }
    }

    /**
     * 反馈列表Adapter
     * 
     */
    class FeedbackAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counts and items come straight from messages, and getItemId returns the position
            // itself.
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final FeedbackMsg msg = messages.get(position);

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(FeedBackInteractActivity.this,
                        R.layout.feedback_interact_list_item, null);
                holder.timeLayout = (ViewGroup) convertView.findViewById(R.id.msg_time_ly);
                holder.timeText = (TextView) convertView.findViewById(R.id.msg_time_tv);
                holder.leftLayout = (ViewGroup) convertView.findViewById(R.id.msg_left_ly);
                holder.rightLayout = (ViewGroup) convertView.findViewById(R.id.msg_right_ly);
                holder.leftNameView = (EmojiconTextView) convertView.findViewById(R.id.msg_head_name_left);
                holder.rightNameView = (EmojiconTextView) convertView.findViewById(R.id.msg_head_name_right);

                // The holder caches the views both sides share. contentView and avatarView are
                // looked up on every bind, because a recycled row may switch sides.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 消息布局显示处理
            if (user != null && msg.user != null && user.nickName.equals(msg.user.nickName) && user.id == msg.user.id) {
                holder.contentView = (EmojiconTextView) convertView.findViewById(R.id.msg_content_right);
                holder.contentView.setOnLongClickListener(longClickListener);
                holder.avatarView = (CircleNetworkImageView) convertView
                        .findViewById(R.id.msg_head_sculpture_right);

                holder.rightLayout.setVisibility(View.VISIBLE);
                holder.leftLayout.setVisibility(View.GONE);

                // 设置头像
                if (userCoverDrawable == null) {
                    if (!StringUtils.isEmpty(user.coverPath)) {
                        holder.avatarView.setDefaultImageResId(R.drawable.user_img_unknown_user);
                        holder.avatarView.setImageUrl(ImageUrlUtils.getDefaultImgUrl(user.coverPath));
                    } else {
                        holder.avatarView.setImageResource(R.drawable.user_img_unknown_user);
                    }
                } else {
                    holder.avatarView.setImageDrawable(userCoverDrawable);
                }

                // 设置昵称
                if (nickName == null) {
                    holder.rightNameView.setVisibility(View.GONE);
                } else {
                    holder.rightNameView.setVisibility(View.VISIBLE);
                    holder.rightNameView.setString(nickName);
                }
            } else {
                holder.contentView = (EmojiconTextView) convertView.findViewById(R.id.msg_content_left);
                holder.contentView.setOnLongClickListener(longClickListener);
                holder.avatarView = (CircleNetworkImageView) convertView
                        .findViewById(R.id.msg_head_sculpture_left);

                holder.rightLayout.setVisibility(View.GONE);
                holder.leftLayout.setVisibility(View.VISIBLE);

                // 设置头像
                if (msg.user != null && !StringUtils.isEmpty(msg.user.coverPath)) {
                    holder.avatarView.setDefaultImageResId(R.drawable.ddp_official_culpture);
                    holder.avatarView.setImageUrl(ImageUrlUtils.getDefaultImgUrl(msg.user.coverPath));
                } else {
                    holder.avatarView.setImageResource(R.drawable.ddp_official_culpture);
                }

                if (msg.user != null && !StringUtils.isEmpty(msg.user.nickName)) {
                    holder.leftNameView.setVisibility(View.VISIBLE);
                    holder.leftNameView.setString(msg.user.nickName);
                } else {
                    holder.leftNameView.setVisibility(View.GONE);
                }
            }

            // 消息时间隐藏或显示
            if (position == 0) {
                holder.timeLayout.setVisibility(View.VISIBLE);
                holder.timeText.setText(timeFormat.format(msg.commitDate));
            } else {
                FeedbackMsg preMsg = messages.get(position - 1);
                if (msg.commitDate - preMsg.commitDate > 60000) {
                    holder.timeLayout.setVisibility(View.VISIBLE);
                    holder.timeText.setText(timeFormat.format(msg.commitDate));
                } else {
                    holder.timeLayout.setVisibility(View.GONE);
                }
            }

            // 消息内容展示
            holder.contentView.setString(msg.msg);

            // Binding a row marked new starts resendMsg, which clears the flag first so that
            // rebinding does not repeat the call.
            if (msg.isNew) {
                resendMsg(msg);
            }
            return convertView;
        }

        /**
         * Stored as the row's tag so a recycled convertView can reuse its looked-up views.
         */
        class ViewHolder {
            ViewGroup timeLayout;
            TextView timeText;
            ViewGroup leftLayout;
            ViewGroup rightLayout;
            EmojiconTextView contentView;
            CircleNetworkImageView avatarView;
            EmojiconTextView leftNameView;
            EmojiconTextView rightNameView;
        }
    }

}
