/*
 * Shows a list of messages passed in through the launching intent and lets the user tap one to
 * fetch and open its fragment, swipe it away to delete it, or pull up from the bottom to load
 * more. The messages list is shared by the adapter, the tap handler, the swipe menu and the load
 * task. Every change to it goes through the adapter's notifyDataSetChanged, which re-sorts the
 * list and recomputes lastMsgId, the id sent with the next load request. Network calls run as
 * AsyncTasks through TaskExecutor, and their results are applied in onPostExecute. On destroy, the
 * paiyouq service's init is rerun in the background.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragMsg;
import com.bririrex.app.sdk.bz.paiyouq.track.PaiyouqManager;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshAndSwipeMenu;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenu;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuCreator;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuItem;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MsgListActivity extends InternetNeedActivity implements PullToRefreshBase.OnRefreshListener<ListView>{
	private static String TAG = MsgListActivity.class.getSimpleName();
	private PullToRefreshAndSwipeMenu listView;
	private MessageAdapter adapter;
	private ActionBar actionBar = null;
	private LoadingDialog loadingDialog;
	/**
	 * Changed only in onCreate, in onPostExecute callbacks and from swipe clicks. The adapter
	 * reads this same instance, and handleMore compares results against its reference, so it is
	 * added to or removed from but never reassigned after onCreate.
	 */
	private List<ResfragMsg> messages;
	
	/**
	 * Stays -1 while the list is empty. Otherwise it is the id of the last element after sorting,
	 * and it is sent as the starting id of the next page request.
	 */
	private long lastMsgId = -1;
	/**
	 * Used as the width of the swipe delete button, so that button is as wide as the thumbnail
	 * dimension.
	 */
	private int thumbHeight;

	private SwipeMenuCreator menuCreator;
	
	private AccountService userManager;
	private PaiyouqManager resfragManager;
	private User currentUser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_collect_onroad_fragment_list);
		Bundle epras = getIntent().getExtras();
		// If the extra is absent, the activity starts with an empty list and lastMsgId stays -1.
		Parcelable[] msgs = epras.getParcelableArray("extra_msg_list");
		if(msgs != null){
			messages = new ArrayList<ResfragMsg>(msgs.length);
			for(Parcelable p : msgs){
				messages.add((ResfragMsg) p);
			}
			// The list is sorted before the last element is read, so lastMsgId is the last id in
			// sorted order, not the last one received, the same value notifyDataSetChanged would
			// compute.
			Collections.sort(messages);
			lastMsgId = messages.get(msgs.length - 1).id;
		}
		else
			messages = new ArrayList<ResfragMsg>();
		initViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}

	private void initViews(){
		listView = (PullToRefreshAndSwipeMenu) findViewById(R.id.listView);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.activity_title_msg));
		actionBar.setDisplayHomeAsUpEnabled(true);
		thumbHeight = getResources().getDimensionPixelSize(R.dimen.capture_thumb_height);
		userManager = SdkCore.getInstance().userMgr;
    	currentUser = userManager.getCurrentUser();
		resfragManager = userManager.paiyouqService;
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		initSwipeMenu();
		// Only a pull from the end triggers a refresh, which is why onPullDownToRefresh is empty.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(MsgListActivity.this);
		// This calls the overriding adapter method, so the list is re-sorted and lastMsgId
		// recomputed right after setup.
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				TaskExecutor.execute(new AsyncTask<Object, Object, ValueHolder<Resfrag>>(){
					private ResfragMsg msg;

					@Override
					protected void onPreExecute() {
						//打开加载等待窗口
						loadingDialog = LoadingDialog.show(getAppContext(), getString(R.string.comm_loading));
						loadingDialog.setAutoDismissDelay(10);
						// List positions are offset by one from the messages index: position 1
						// maps to messages.get(0). Position 0, or any position past the list size,
						// leaves msg null.
						msg = position > 0 && position <= messages.size() ? messages.get(position - 1) : null;
					}

					@Override
					protected ValueHolder<Resfrag> doInBackground(Object... params) {
						ValueHolder<Resfrag> ret = null;
						try {
							// Any exception, including one caused by a null msg, is swallowed and
							// leaves ret null, and handleResult then reports it as a network
							// error.
							ret = resfragManager.getResfragById(msg.fragId);
						} catch (Exception e) {
						}

						return ret;
					}

					@Override
					protected void onPostExecute(ValueHolder<Resfrag> result) {
						handleResult(result);
					}
					
					protected void handleResult(ValueHolder<Resfrag> result){
						// The dialog is closed before branching, so every outcome closes it.
						if (null != loadingDialog) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						if (result == null) {
							ToastUtil.showLongRes(R.string.svr_network_err);
						} else if (result.tag == 0) {
							Resfrag frag = result.value;
							Intent i = new Intent(MsgListActivity.this, OnroadDetailActivityVideo.class);
							i.putExtra("extra_resfrag", (Parcelable) frag);
							i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);
						} else if(result.tag == 196609){
							// The message is found again by equality rather than by the tapped
							// position, because the list may have been re-sorted or shortened
							// while the request ran. It is removed only if it is still present.
							int index = messages.indexOf(msg);
							if(index >= 0)
								removeMessage(index);
							ToastUtil.showLongRes(R.string.svr_res_miss_err);
						} else
							ToastUtil.showLongRes(R.string.svr_network_err);
					}
				});
			}
		});
	}

	private void loadMoreMsgs() {
		LoginGate.LoginCallback callBack = new LoginGate.LoginCallback() {
			@Override
			public void onResult(boolean ret) {
				// The boolean from the login gate is ignored, so the load runs whatever it
				// reports.
				currentUser = userManager.getCurrentUser();
				TaskExecutor.execute(new AsyncTask<Object, Object, List<ResfragMsg>>(){
					@Override
					protected void onPreExecute() {}

					@Override
					protected List<ResfragMsg> doInBackground(Object... params) {
						// Setting ret to the list itself marks a failure. If the request throws,
						// handleMore receives the same reference and shows a network error instead
						// of appending the list to itself.
						List<ResfragMsg> ret = messages;

						try {
							// Requests 20 messages after lastMsgId for the current user.
							// currentUser is re-read when the login gate reports back.
							ret = resfragManager.getResfragMsgs(lastMsgId, 1, 20, currentUser.id);
						} catch (Exception e) {

						}
						return ret;
					}

					@Override
					protected void onPostExecute(List<ResfragMsg> result) {
						handleMore(result);
					}
					
					protected void handleMore(final List<ResfragMsg> result){
						// The spinner is stopped before the result is checked, so it ends on every
						// path. A null result changes nothing and shows nothing.
						listView.onRefreshComplete();
						if(result != null){
							if(messages == result){
								ToastUtil.showLongRes(R.string.svr_network_err);
							}
							else{
								// The adapter is invalidated before the append. The following
								// notifyDataSetChanged re-sorts the combined list and moves
								// lastMsgId to its new last id.
								adapter.notifyDataSetInvalidated();
								messages.addAll(result);
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
		};
		// When requireLogin returns false, the pull-up indicator is closed from a Runnable on the
		// UI thread so the list does not stay in its refreshing state.
		if(!LoginGate.requireLogin(this, callBack)){
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listView.onRefreshComplete();
				}
			});
		}
	}
	
	private void initSwipeMenu() {
		menuCreator = new SwipeMenuCreator(){

			@Override
			public void create(SwipeMenu menu) {
            	SwipeMenuItem deleteItem = new SwipeMenuItem(MsgListActivity.this);
                deleteItem.setBackground(getResources().getDrawable(R.drawable.listview_item_delete_red_bg));
                deleteItem.setWidth(thumbHeight);
                deleteItem.setIcon(R.drawable.swipemenu_delete);
                menu.addMenuItem(deleteItem);
			}
		};
		listView.setMenuCreator(menuCreator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The creator adds exactly one item, so index 0 is the delete button.
				switch (index) {
				case 0:
					// The swipe position is used directly as the index into messages.
					removeMessage(position);
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * The position must lie between 0 and size minus 1, or remove throws. Removing the only
	 * remaining message makes notifyDataSetChanged reset lastMsgId to -1.
	 */
	private void removeMessage(final int position){
		adapter.notifyDataSetInvalidated();
		messages.remove(position);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onNetworkChanged(boolean enabled) {
	}
	
	@Override
	protected boolean isDeviceConnectionRequired(){
		return false;
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadMoreMsgs();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void finish() {
		// Every exit, including the home button, reports RESULT_OK with no data intent.
		setResult(RESULT_OK, null);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The task has no onPostExecute, so the Boolean returned by init is discarded.
		TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>(){
			@Override
			protected Boolean doInBackground(Object... params) {
				return SdkCore.getInstance().userMgr.paiyouqService.init();
			}
		});
	}

	
	/**
	 * The adapter keeps no copy; it reads the activity's messages list directly.
	 */
	class MessageAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, so the same message gets a new id when sorting or removal
			// shifts it.
			return position;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// This override keeps the list sorted and lastMsgId in step on every notification. For
			// example, with three messages, lastMsgId becomes the id of the third one after
			// sorting.
			if(messages != null && messages.size() > 0){
				Collections.sort(messages);
				lastMsgId = messages.get(messages.size() - 1).id;
			}
			else
				lastMsgId = -1;
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row is inflated only when no recycled view is given. Otherwise its ViewHolder
			// is reused from the view tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = View.inflate(MsgListActivity.this, R.layout.msg_item_detail, null);
				holder.avatar = (CircleNetworkImageView) convertView.findViewById(R.id.user_avatar);
				holder.userName = (EmojiconTextView) convertView.findViewById(R.id.occur_user_name);
				holder.msgInfo = (EmojiconTextView) convertView.findViewById(R.id.msg_info);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();
			ResfragMsg message = messages.get(position);
			// A message without an occurring user shows the placeholder avatar and the
			// anonymous-user label.
			if(message.occurUser == null){
				holder.avatar.setImageResource(R.drawable.user_img_unknown_user);
				holder.userName.setText(R.string.comment_anonymous_user);
			}
			else{
				//user头像
				holder.avatar.setImageUrl(ImageUrlUtils.getDefaultImgUrl(message.occurUser.coverPath));
				holder.userName.setText(StringUtils.parseEmojiCodes(message.occurUser.getShowNickName()));
			}
			StringBuilder title = new StringBuilder();
			// The fragment title is wrapped in literal quote marks and set in bold and color. The
			// message text below gets the same color without bold.
			title.append("\"").append("<font color=\"#00bbaa\"><strong>")
					.append(StringUtils.parseEmojiCodes(message.fragTitle)).append("</strong></font>").append("\"");
			StringBuilder msg = new StringBuilder();
			msg.append("<font color=\"#00bbaa\">").append(StringUtils.parseEmojiCodes(message.msg)).append("</font>");
			// The resource string receives the title as argument 0 and the message as argument 1.
			// The formatted HTML is then rendered through Html.fromHtml.
			holder.msgInfo.setText(Html.fromHtml(MessageFormat.format(getString(R.string.resfrag_msg), title.toString(), msg.toString())));
			return convertView;
		}
		
		class ViewHolder{
			CircleNetworkImageView avatar;
			EmojiconTextView userName;
			EmojiconTextView msgInfo;
		}
		
	}
}
