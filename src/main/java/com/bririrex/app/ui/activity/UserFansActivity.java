/*
 * Shows a paged list of the users who follow a given user, and lets the viewer follow or unfollow
 * each of them. The profile user arrives in the launching intent. isSelf records whether that user
 * is the logged-in viewer, and it drives both the title and the follow buttons. Pages of 15 are
 * fetched on a background executor, merged with the entries already shown into a new list, and
 * swapped into the shared fans field on the UI thread, where FansAdapter reads it. Row taps load
 * the full user and open the profile page; follow taps call the user manager and redraw the list.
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
import com.bririrex.app.sdk.bz.usermgr.model.account.Attention;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class UserFansActivity extends AbsActionbarActivity {

	private PullToRefreshListView fansListView;
	private FansAdapter fansAdapter;
	/**
	 * Backing list of FansAdapter. It is replaced wholesale after each successful load, and its
	 * size also decides which page is requested next.
	 */
	private List<Attention> fans = new ArrayList<Attention>();
	private User user;
	private ActionBar actionBar;
	/**
	 * True only when the shown user equals the current user and that user is logged on; recomputed
	 * by checkAppInitialized.
	 */
	private boolean isSelf = false;
	/**
	 * Stays true until the first load that yields a new list; while it is true, the next request
	 * is always page 1.
	 */
	private boolean firstPage = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_fans);
		// Order matters: initUser must set isSelf before onDeviceConfirmed picks the title, and
		// startVerifyPhoneActivity must look up fansListView before saveRunningTime dereferences
		// it.
		initUser();
		this.startVerifyPhoneActivity();
		
		saveRunningTime();

		onDeviceConfirmed();
	}

	private void onDeviceConfirmed() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true); // 左上角的返回按钮
		actionBar.setTitle(getString(getTitleRes(isSelf)));
	}

	protected int getTitleRes(boolean isSelf) {
		return isSelf ? R.string.mine_fans_list : R.string.other_fans_list;
	}

	/**
	 * On one's own fans list the type counts the follows between the two, so 1 means that the row's
	 * user alone follows; on the other lists it tells how the viewer stands (1: follows them).
	 */
	protected boolean isOwnFansList() {
		return isSelf;
	}

	/** One page of the listed users; the follows screen lists the other direction. */
	protected List<Attention> queryList(User user, int pageNo, int pageSize) {
		return SdkCore.getInstance().userMgr.getFansList(user, pageNo, pageSize);
	}

	/**
	 * Attaches the adapter and row-click handling to the list view found by
	 * startVerifyPhoneActivity; loading the data itself starts from onResume.
	 */
	private void saveRunningTime() {
		fansAdapter = new FansAdapter();
		// 设置上接下拉的模式
		fansListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		fansListView.setAdapter(fansAdapter);
		fansListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the wrapped ListView's adapter at the clicked position.
				// Entries with an empty nickname are ignored and nothing opens.
				final Attention attention = (Attention) fansListView.getRefreshableView().getAdapter().getItem(position);
				if(attention != null && !StringUtils.isEmpty(attention.nickName)){
					TaskExecutor.execute(new AsyncTask() {
						@Override
						protected Object doInBackground(Object[] params) {
							return loadUser(params);
						}
						
						@Override
						protected void onPostExecute(Object user) {
							openProfile((User) user);
						}
						
						protected User loadUser(Object... params) {
							// Fetches the full user record off the UI thread; a null result leaves
							// the screen unchanged.
							return SdkCore.getInstance().userMgr.getUserById(attention.id);
						}
						
						protected void openProfile(com.bririrex.app.sdk.bz.usermgr.model.account.User user) {
							if (user != null) {
								Intent intent = new Intent(UserFansActivity.this, PersonalHomePageActivity.class);
								intent.putExtra("show_user", (Parcelable) user);
								// checkAppInitialized recomputes isSelf here, so the profile page
								// receives whether this list belongs to the viewer.
								intent.putExtra("is_my_fans_flag", checkAppInitialized());
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Binds fans to user_fan_item rows using a view holder. Every bind sets each view's state
	 * explicitly, because recycled rows keep whatever the previous entry left.
	 */
	class FansAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return fans.size();
		}

		@Override
		public Object getItem(int position) {
			return fans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Attention attention = fans.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(UserFansActivity.this, R.layout.user_fan_item, null);
				holder.avatar = (CircleNetworkImageView) convertView.findViewById(R.id.head_img);
				holder.nickName = (EmojiconTextView) convertView.findViewById(R.id.user_nick_tv);
				holder.description = (EmojiconTextView) convertView.findViewById(R.id.user_des_tv);
				holder.designationIcon = (ImageView) convertView.findViewById(R.id.designation);
				holder.sexIcon = (ImageView) convertView.findViewById(R.id.iv_sex);
				holder.followButton = (ImageView) convertView.findViewById(R.id.followBtn);
				holder.followText = (TextView) convertView.findViewById(R.id.follow_tv);
				holder.followLayout = (LinearLayout) convertView.findViewById(R.id.follow_layout);
				// The listener and holder tag are attached only once per inflated row; the click
				// handler later reads the holder back from the tag to find the row's current
				// Attention.
				holder.followLayout.setOnClickListener(new FollowClickListener());
				holder.followLayout.setTag(holder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Re-pointed on every bind, so a recycled row's follow button acts on the entry it now
			// shows.
			holder.attention = attention;

			/**
			 * 头像、性别、昵称、个性签名绑定
			 */
			bindInfo(holder, attention);
			/**
			 * 绑定“关注”状态
			 */
			bindFollowState(holder);
			/**
			 * 绑定当前用户级别和粉丝级别
			 */
			bindDesignation(holder, attention);
			return convertView;
		}

		/**
		 * 头像、性别、昵称、个性签名绑定
		 */
		private void bindInfo(ViewHolder holder, Attention attention) {
			if(!StringUtils.isEmpty(attention.nickName)){
				holder.nickName.setString(attention.showNickName());
			}else{
				holder.nickName.setString(getString(R.string.comment_anonymous_user));
			}

			if(!StringUtils.isEmpty(attention.des)){
				holder.description.setString(attention.des);
			}else{
				holder.description.setString(getString(R.string.signing_messages));
			}
			
			if(!StringUtils.isEmpty(attention.coverPath)){
				holder.avatar.setImageUrl(ImageUrlUtils.getDefaultImgUrl(attention.coverPath));
			}else{
				holder.avatar.setImageResource(R.drawable.user_img_unknown_user);
			}
			
			// 2 = female, 1 = male
			if (attention.sex == 2) {
				holder.sexIcon.setVisibility(View.VISIBLE);
				holder.sexIcon.setImageResource(R.drawable.female);
			} else if(attention.sex == 1) {
				holder.sexIcon.setVisibility(View.VISIBLE);
				holder.sexIcon.setImageResource(R.drawable.male);
			}else {
				holder.sexIcon.setVisibility(View.GONE);
			}
		}
		
		/**
		 * 绑定“关注”状态
		 */
		public void bindFollowState(ViewHolder holder) {
			// The viewer's own row gets no follow controls. Rows are compared by id against the
			// current user, and the check is skipped entirely when nobody is logged in.
			if (SdkCore.getInstance().userMgr.getCurrentUser() != null && holder.attention.id == SdkCore.getInstance().userMgr.getCurrentUser().id) {
				holder.followLayout.setVisibility(View.GONE);
				holder.followText.setVisibility(View.GONE);
				holder.followButton.setVisibility(View.GONE);
			} else {
				holder.followLayout.setVisibility(View.VISIBLE);
				holder.followText.setVisibility(View.VISIBLE);
				holder.followButton.setVisibility(View.VISIBLE);
				// Case 2 always shows the already-following text with the both-follow icon. Case 1
				// offers follow on the viewer's own fans list and shows already-following on the other
				// lists. Any other value offers follow.
				switch (holder.attention.attentionType) {
				case 2:
					holder.followText.setText(R.string.onroad_follows_already);
					holder.followText.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
					holder.followButton.setBackgroundResource(R.drawable.icon_both_follow);
					break;
				case 1:
					if (isOwnFansList()) {
						holder.followText.setText(R.string.onroad_add_follow);
						holder.followText.setTextColor(getResources().getColor(R.color.comm_text_color_theme));
						holder.followButton.setBackgroundResource(R.drawable.icon_no_follow);
					} else {
						holder.followText.setText(R.string.onroad_follows_already);
						holder.followText.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
						holder.followButton.setBackgroundResource(R.drawable.icon_follow);
					}
					break;
				default:
					holder.followText.setText(R.string.onroad_add_follow);
					holder.followText.setTextColor(getResources().getColor(R.color.comm_text_color_theme));
					holder.followButton.setBackgroundResource(R.drawable.icon_no_follow);
					break;
				}
			}
		}

		/**
		 * 绑定当前用户级别和粉丝级别
		 */
		private void bindDesignation(ViewHolder holder, Attention attention) {
			// -1 means no icon; only designation type 5 gets one, along with red nickname text.
			// The colour is set on every bind, so a recycled row drops a previous red.
			int icon = -1, color = R.color.comm_text_color_black;
			if (attention != null) {
				switch (attention.getShowDesignationType()) {
				case 5:
					icon = R.drawable.icon_neice_user;
					color = R.color.comm_text_color_red;
					break;
				default:
					break;
				}
			}
			if (icon > 0) {
				holder.designationIcon.setVisibility(View.VISIBLE);
				holder.designationIcon.setImageResource(icon);
			} else {
				holder.designationIcon.setVisibility(View.GONE);
			}
			holder.nickName.setTextColor(getResources().getColor(color));
		}
	}

	/**
	 * Caches one row's child views and the Attention that row currently displays.
	 */
	static class ViewHolder {
		public CircleNetworkImageView avatar;
		public EmojiconTextView nickName;
		public EmojiconTextView description;
		public ImageView designationIcon;
		public ImageView sexIcon;
		public ImageView followButton;
		public TextView followText;
		public Attention attention;
		public LinearLayout followLayout;
	}

	/**
	 * One instance exists per inflated row; only clicks whose view id is follow_layout are
	 * handled.
	 */
	class FollowClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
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
	 * Runs the fetch and merge in the background and applies the result on the UI thread. With
	 * refresh true it restarts from page 1 and replaces the list; with false it appends the next
	 * page.
	 */
	private void loadFans(final boolean refresh) {

		TaskExecutor.execute(new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return loadFansList(params);
			}
			
			@Override
			protected void onPostExecute(Object cacheList) {
				showFans((List<Attention>)cacheList);
			}
			
			protected void showFans(List<Attention> cacheList) {
				
				fansListView.onRefreshComplete();
				Logger.info("UserFansActivity", "cacheList.size onPostExecute11111 "+refresh+" "+firstPage);
				// loadFansList returns the fans object itself only when the query returned null,
				// so identity here signals a failed request.
				if(fans == cacheList){
					ToastUtil.showLongRes(R.string.svr_network_err);
				}else if(cacheList.size() == fans.size() && !firstPage && !refresh){
					ToastUtil.showLongRes(R.string.string_show_all_ready);
				}else{
					Logger.info("UserFansActivity", "cacheList.size onPostExecute2222 "+refresh+" "+firstPage);
					if(firstPage){
						firstPage = false;
					}

					// The adapter is invalidated before fans is replaced and notified afterwards,
					// so it redraws from the new list.
					fansAdapter.notifyDataSetInvalidated();
					fans = cacheList;
					fansAdapter.notifyDataSetChanged();
				
				}
			}
			
			protected List<Attention> loadFansList(Object... params) {
				int pageNo = 1;
				// A refresh leaves the current list untouched, but the merge below starts from
				// nothing and the page number stays 1.
				if(!firstPage && !refresh){
					// Computes the next page from what is already held, at 15 per page. For
					// example, 30 entries give page 3, while 20 entries give page 2 again, and the
					// contains check below filters out its overlap.
					pageNo = fans.size()/15+1;
				}
				
				List<Attention> cacheList = queryList(user, pageNo, 15);
				
				List<Attention> tmp;
				// On a failed query, the old list is returned unchanged.
				if(cacheList == null){
					tmp = fans;
				}else{
					// A new list is built so fans is never grown in place; entries already
					// present, judged by equals, are skipped.
					tmp = new ArrayList<Attention>();
					if(!refresh){
						tmp.addAll(fans);
					}
					for (Attention att : cacheList) {
						if (!tmp.contains(att)) {
							tmp.add(att);
						}
					}
					Logger.info("UserFansActivity", "cacheList.size="+tmp.size()+" "+refresh+" "+firstPage);
				}
				
				return tmp;
			}
		
		});

		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume reloads from page 1, discarding the pages loaded before.
		loadFans(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ((item.getItemId())) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Home closes the screen; the event is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 检测是否是当前用户
	 */
	private boolean checkAppInitialized() {
		// Without a shown user or a current user, the list is treated as someone else's.
		if (user == null || SdkCore.getInstance().userMgr.getCurrentUser() == null) {
			isSelf = false;
		} else {
			isSelf = user.equals(SdkCore.getInstance().userMgr.getCurrentUser()) && SdkCore.getInstance().userMgr.getCurrentUser().isLogon;
			if (isSelf) {
				// On the viewer's own list, user is swapped for the current-user object, so later
				// queries use that object.
				user = SdkCore.getInstance().userMgr.getCurrentUser();
			}
		}
		return isSelf;
	}

	private void startVerifyPhoneActivity() {
		fansListView = (PullToRefreshListView) findViewById(R.id.fans_User_listView);
		// Pull-down does nothing; pull-up loads the next page without refreshing.
		fansListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadFans(false);
			}
		});

	}

	private void initUser() {
		// The shown user comes from the intent extra. It may be null, which makes isSelf false.
		user = getIntent().getParcelableExtra("extra_user");
		checkAppInitialized();
	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		// This screen works without a connected device.
		return false;
	}
	
	private void onFollowClicked(final View v) {
		final ViewHolder holder = (ViewHolder) v.getTag();

		/**互相关注或关注才需要显示弹框确定取消*/
		if(holder.attention.attentionType == 0 || (isOwnFansList() && holder.attention.attentionType == 1)){
			TaskExecutor.execute(new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					return setFollowStatus(params);
				}

				@Override
				protected void onPostExecute(Object ret) {
					updateFollowResult((Integer) ret);
				}
				
				protected Integer setFollowStatus(Object... params) {
					// Passing true requests following; isOwnFansList says how the entry's type changes.
					return SdkCore.getInstance().userMgr.applyAttention(holder.attention, true, isOwnFansList());
				}

				protected void updateFollowResult(final Integer ret) {
					// Any non-zero result is shown as a network error. The list is redrawn either
					// way, so the row reflects whatever state the entry now holds.
					if (ret.intValue() != 0) {
						ToastUtil.showShortRes(R.string.svr_network_err);
					}

					fansAdapter.notifyDataSetChanged();
				}
			});
		}else{
			final TwoButtonDialog dialog = DialogFactory.createInfoDialog(UserFansActivity.this, this.getString(R.string.confirm_unattention));
			dialog.setConfirmClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the background call starts.
					dialog.dismiss();
					TaskExecutor.execute(new AsyncTask() {
						@Override
						protected Object doInBackground(Object[] params) {
							return setFollowStatus(params);
						}

						@Override
						protected void onPostExecute(Object ret) {
							updateFollowResult((Integer) ret);
						}
						
						protected Integer setFollowStatus(Object... params) {
							// Passing false requests unfollowing; the result is handled the same
							// way as a follow.
							return SdkCore.getInstance().userMgr.applyAttention(holder.attention, false, isOwnFansList());
						}

						protected void updateFollowResult(final Integer ret) {
							if (ret.intValue() != 0) {
								ToastUtil.showShortRes(R.string.svr_network_err);
							}

							fansAdapter.notifyDataSetChanged();
						}
					});
				}
			});
			dialog.show();
		}
	}
}
