/*
 * Shows the user's collected Resfrag items in a two-column grid. The grid loads more items when
 * the user pulls up. On start, a logged-on user first sees items taken from the cache, and then
 * pages of ten are fetched from the server. RefreshTask runs each fetch in the background on
 * copies of the list, the count and the first-page flag. Its result is merged on the UI thread
 * with any changes that arrived during the fetch. Collect messages and results from the detail
 * screens go through updateCollection, which keeps collectCount and the activity's counter in
 * step. When the fragment is destroyed, the first ten items and the count are written back to the
 * cache.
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
import com.bririrex.app.sdk.service.MsgListener;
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

public class CollectionFragment extends AbsTabFragment implements MsgListener {
	View rootView;
	private PullToRefreshGridView pullToRefreshGridView;
	GridView gridView;
	private int itemHeight = 0;
	private int itemWidth = 0;
	private TextView emptyText;// 空白GridView
	private ImageView emptyImage;
	private LinearLayout emptyLayout;// 空白GridView
	LinearLayout contentLayout;
	/**
	 * The list the adapter reads on every call. handleResult replaces it with a new list rather
	 * than changing it in place.
	 */
	private List<Resfrag> collectedResfrags = new ArrayList<Resfrag>();
	private CollectionAdapter adapter;
	/**
	 * The item the user opened last. updateCollection sets it back to null, so each click is
	 * handled at most once.
	 */
	private Resfrag clickedResfrag;
	private boolean enabled = true;
	/**
	 * Stays true until the first load succeeds. While true, RefreshTask fetches the total count
	 * and page 1 instead of the next page.
	 */
	private boolean isFirstPage = true;
	private DisplayMetrics displayMetrics;
	private int imageCacheWidth;
	private int imageCacheHeight;
	/**
	 * The total number of collected items on the server. loadRemoteResfrags compares it with the
	 * list size to decide whether more pages remain.
	 */
	private int collectCount = 0;
	private boolean isLogon = false;

	private PaiyouqManager resfragService;
	private AccountService userManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_share, null);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.ll);
		pullToRefreshGridView = (PullToRefreshGridView) rootView.findViewById(R.id.id_stickynavlayout_innerscrollview);
		pullToRefreshGridView
				.setOnRefreshListener(new com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener<GridView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

					}

					// 上拉加载更多收藏
					@Override
					public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
						loadRemoteResfrags();
					}
				});
		gridView = pullToRefreshGridView.getRefreshableView();
		// 空白布局
		emptyLayout = (LinearLayout) contentLayout.findViewById(R.id.empty_layout);
		emptyImage = (ImageView) contentLayout.findViewById(R.id.iv_empty);
		emptyImage.setImageResource(R.drawable.icon_emptyview_collection);
		emptyText = (TextView) contentLayout.findViewById(R.id.tv_empty);
		emptyText.setText(R.string.collection_empty_data);
		gridView.setEmptyView(emptyLayout);
		
		displayMetrics = DisplayUtils.getDisplayMetrics(activity);
		// Width always takes the shorter screen side, so the grid sizes come out the same in
		// either orientation.
		int min = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		int max = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		displayMetrics.heightPixels = max;
		displayMetrics.widthPixels = min;
		
		// Fits two columns and three spacings into the width. For example, with min 1080 and
		// spacing 20: (1080 − 60) / 2 = 510 wide, and height 510 × 0.6666667 = 340.
		itemWidth = (min - getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing) * 3) / 2;
		itemHeight = (int) (itemWidth * 0.6666667f);
		
		// 详情页图片缓存尺寸，长宽比为16：9
		int padding = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
		// With width 1080 and padding 20: 1080 − 40 = 1040 wide, and 1040 × 9 / 16 = 585 high.
		imageCacheWidth = displayMetrics.widthPixels - padding * 2;
		imageCacheHeight = imageCacheWidth * 9 / 16;
		
		userManager = SdkCore.getInstance().userMgr;
		resfragService = userManager.paiyouqService;
		adapter = new CollectionAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(adapter);
		
		// Collect-change messages of this type arrive in onMessage. onDestroy removes the
		// registration.
		SdkCore.getInstance().deviceMgr.register(17825810, this);

		initData();
		return rootView;
	}
	
	/**
	 * Cached items are shown only for a phone-logged-on user. A remote load is started in every
	 * case.
	 */
	private void initData() {
		if (updateLogonState()) {
			Object object = CacheManager.getObject("cache_obj_mine_enshrine");
			if (object != null && object instanceof List) {
				List<Resfrag> remoteResfrags = new ArrayList<Resfrag>();
				remoteResfrags.addAll((List<Resfrag>) object);
				if (remoteResfrags.size() > 0) {
					// The count is stored as a double under the same key as the list, and the cast
					// drops any fraction.
					collectCount = (int) CacheManager.getDouble("cache_obj_mine_enshrine");
					if (collectCount > 0) {
						((PersonalHomePageActivity)activity).setCollectionsCount(collectCount);
					}
					for (Resfrag resfrag : remoteResfrags) {
						// The contains check relies on Resfrag.equals to skip duplicates.
						if (!collectedResfrags.contains(resfrag)) {
							collectedResfrags.add(resfrag);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
		loadRemoteResfrags();
	}
	
	/**
	 * 消息接收
	 */
	@Override
	public boolean onMessage(int msgType, Object arg0) {
		switch (msgType) {
		case 17825810:
			if (arg0 instanceof Resfrag) {
				// Passing true makes updateCollection add or remove the item whether or not it is
				// already listed.
				updateCollection((Resfrag) arg0, true);
			}
			break;
		default:
			break;
		}
		return false;
	}

	private void loadRemoteResfrags() {
		// After the first page, a full list stops paging. For example, with 20 listed and
		// collectCount 20, the code shows the "all loaded" toast and stops the spinner. The first
		// load always goes ahead.
		if (collectedResfrags.size() >= collectCount && !isFirstPage) {
			ToastUtil.showLongRes(R.string.string_show_all_ready);
			pullToRefreshGridView.onRefreshComplete();
		} else if (user == null) {
			Logger.warn("CollectionFragment", "user==null");
		} else {
			TaskExecutor.execute(new RefreshTask(this));
		}
	}

	/**
	 * A static class, so it holds no implicit reference to the fragment; it reaches the fragment
	 * only through getHost, which may return null. The constructor copies the fragment's state on
	 * the UI thread, so background work never reads fragment fields.
	 */
	static class RefreshTask extends WeakAsyncTask<CollectionFragment> {
		User user;
		boolean isFirstLoad;
		boolean wasLogon;
		List<Resfrag> existingResfrags;
		PaiyouqManager resfragService;
		int totalCount;

		public RefreshTask(CollectionFragment frag) {
			super(frag);
			this.user = frag.user;
			this.isFirstLoad = frag.isFirstPage;
			this.wasLogon = frag.isLogon;
			this.existingResfrags = new ArrayList<Resfrag>(frag.collectedResfrags);
			this.totalCount = frag.collectCount;
			this.resfragService = frag.resfragService;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return fetchResfrags(params);
		}

		protected List<Resfrag> fetchResfrags(Object... params) {
			List<Resfrag> remoteFrags = null;
			List<Resfrag> result = null;
			if (user != null) {
				try {
					int pageToLoad = 1;
					if (isFirstLoad) {
						// totalCount is only applied to the fragment in handleResult, and only
						// while it is still on its first page.
						totalCount = resfragService.resfragManager.getEnshrineCount(user.id);
					} else {
						// The next page comes from the number of items already listed. With 20
						// items, 20 / 10 + 1 = 3. With 25 items the result is also 3, and the
						// items already held are filtered out below.
						pageToLoad = ((existingResfrags.size())/ 10) + 1;
					}
					remoteFrags = resfragService.getResfragsCached(pageToLoad, 10, user.id);
				} catch (TransportException e) {
					Logger.error("CollectionFragment", e);
				}
				if (remoteFrags != null) {
					List<Resfrag> resfrags = new ArrayList<Resfrag>();
					if (isFirstLoad) {
						// On the first load, page 1 replaces the list instead of being added to
						// it.
						resfrags = remoteFrags;
					} else {
						resfrags.addAll(existingResfrags);
						for (Resfrag resfrag : remoteFrags) {
							if (!resfrags.contains(resfrag)) {
								resfrags.add(resfrag);
							}
						}
					}
					result = resfrags;
				}
			}
			return result;
		}

		@Override 
		protected void handleResult(Object result) {
			CollectionFragment frag = getHost();
			// Returns without touching views once the fragment is gone or its activity is
			// finishing.
			if (frag == null || frag.activity.isFinishing()) {
				return;
			}
			List<Resfrag> remoteFrags = null;
			if (result != null) {
				remoteFrags = (List<Resfrag>) result;
			} 
			
			// The spinner stops whether the fetch succeeded or failed.
			frag.pullToRefreshGridView.onRefreshComplete();
			
			if (remoteFrags == null) {// 通知手机网络不可用
				ToastUtil.showLongRes(R.string.svr_network_err);
			} else {
				// This reads the fragment's current flag, not the copy taken when the task was
				// created.
				if (frag.isFirstPage) {
					frag.collectCount = totalCount;
					((PersonalHomePageActivity)frag.activity).setCollectionsCount(totalCount);
				}
				frag.isFirstPage = false;
				// Items that a collect message removed or added while the page loaded stay so.
				for (Resfrag old : existingResfrags) {
					if (!frag.collectedResfrags.contains(old)) {
						remoteFrags.remove(old);
					}
				}
				// For example, the copy was [A, B] and the live list is now [C, A], because B was
				// removed and C was collected. B is dropped from the result and C is put at the
				// front.
				for (Resfrag added : frag.collectedResfrags) {
					if (!existingResfrags.contains(added) && !remoteFrags.contains(added)) {
						remoteFrags.add(0, added);
					}
				}
				// The adapter is invalidated before the list reference is swapped, and then told
				// the data changed.
				frag.adapter.notifyDataSetInvalidated();
				frag.collectedResfrags = remoteFrags;
				frag.adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 5:
			// Both detail screens are started with request code 5 and may return an updated
			// Resfrag. It is applied only if it equals the item that was clicked. updateCollection
			// then clears clickedResfrag, so the later onResume call finds nothing left to do.
			Resfrag updateFrag = data != null ? (Resfrag) data.getParcelableExtra("extra_resfrag") : null;
			if (updateFrag != null && updateFrag.equals(clickedResfrag)) {
				clickedResfrag = updateFrag;
				updateCollection(clickedResfrag, false);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// Re-checks the clicked item when no activity result has already handled it.
		updateCollection(clickedResfrag, false);
		super.onResume();
	}
	
	private boolean updateLogonState() {
		if (user == null) {
			isLogon = false;
			return isLogon;
		}
		// Only a phone-logged-on user counts as logged on, and in that case user is refreshed from
		// the user manager.
		isLogon = user.isPhoneSelfLogon();
		if (isLogon) {
			user = SdkCore.getInstance().userMgr.init();
		}
		return isLogon;

	}
	
	/**
	 * 在用户功能改变时，更新收藏状态时，去执行的操作
	 * 
	 * @param changedRes
	 */
	private void updateCollection(Resfrag changedRes, boolean isChanged) {
		// Called with isChanged true from collect messages and with false from detail results and
		// onResume. Changes are applied only while logged on.
		if (changedRes == null) {
			return;
		}
		adapter.notifyDataSetInvalidated();
		if (isLogon) {
			if (clickedResfrag != null) {
				Logger.debug("CollectionFragment", "clickedRes:" + clickedResfrag.toString());
			}
				// A newly collected item, or any forced call, goes to the front, raises the count
				// by one and the list is re-sorted. An item already listed has its stored copy
				// replaced by the changed one, and the list is re-sorted.
				if (changedRes.enshrineByMe && !changedRes.isDeleted) {
					if (!collectedResfrags.contains(changedRes) || isChanged) {
						collectedResfrags.add(0, changedRes);
						collectCount++;// 总数增加一
						Collections.sort(collectedResfrags);
						((PersonalHomePageActivity)activity).setCollectionsCount(collectCount);
					} else if (collectedResfrags.remove(changedRes)) {
						collectedResfrags.add(changedRes);
						Collections.sort(collectedResfrags);
					}
				} else if (collectedResfrags.contains(changedRes) || isChanged) {
						Logger.debug("CollectionFragment", "resfrag=" + changedRes.toString());
						// The count drops only when an item was actually removed, so it does not
						// fall for items that were never listed.
						if (collectedResfrags.remove(changedRes)) {
							collectCount--;
							((PersonalHomePageActivity)activity).setCollectionsCount(collectCount);
						}
						Logger.debug("CollectionFragment", "collectNum = " + collectCount + ", remoteFrags.size() = " + (collectedResfrags == null ? null : collectedResfrags.size()));
						// 列表已空但仍有收藏时，重新加载
						if (collectedResfrags == null || collectedResfrags.isEmpty()) {
							// Once every shown item has been removed but the server total is still
							// above zero, the next page is loaded.
							if (collectCount > 0) {
								loadRemoteResfrags();
							}
						}
				}
		}
		adapter.notifyDataSetChanged();
		clickedResfrag = null;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isLogon) {
			if (userManager.init() != null) {
				List<Resfrag> tempRefrags = collectedResfrags;
				// Only the first ten items are cached, matching one page. subList returns a view
				// of the live list.
				if (tempRefrags.size() > 10) {
					tempRefrags = collectedResfrags.subList(0, 10);
				}
				CacheManager.putObject("cache_obj_mine_enshrine", tempRefrags);
				CacheManager.putDouble("cache_obj_mine_enshrine", collectCount);
			}
		}
		SdkCore.getInstance().deviceMgr.unregisterAll(this);
	}

	/**
	 * Reads collectedResfrags on every call, so it picks up the new list after handleResult swaps
	 * it.
	 */
	class CollectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return collectedResfrags.size();
		}

		@Override
		public Object getItem(int position) {
			return collectedResfrags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; otherwise the holder is
			// taken from the recycled view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(activity, R.layout.fragment_collection_item, null);
				holder.coverImage = (VNetworkImageView) convertView.findViewById(R.id.content_img);
				holder.videoTag = (ImageView) convertView.findViewById(R.id.video_tag);
				holder.picNum = (TextView) convertView.findViewById(R.id.pic_num);
				holder.collectTag = (ImageView) convertView.findViewById(R.id.collect_tag);
				holder.descText = (EmojiconTextView) convertView.findViewById(R.id.frag_desc);
				holder.commentNum = (EmojiconTextView) convertView.findViewById(R.id.comment_num);
				holder.voteNum = (EmojiconTextView) convertView.findViewById(R.id.vote_num);
				holder.viewedNum = (TextView) convertView.findViewById(R.id.viewed_num);
				
				holder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Resfrag resfrag = collectedResfrags.get(position);
			ViewGroup.LayoutParams params = holder.coverImage.getLayoutParams();
			// Every cover gets the same height, computed once in onCreateView.
			params.height = itemHeight;
			holder.coverImage.setLayoutParams(params);
			holder.coverImage.setBackgroundColor(getAppResources().getColor(R.color.comm_image_unload_bg_color));
			
			// The cover comes from the first case that matches: the track thumbnail, then the
			// video cover when contentType is 1, then the first resobj's remotePath. When none
			// match, no image is set.
			if (resfrag.track != null && !StringUtils.isEmpty(resfrag.track.thumbUrl)) {
				holder.videoTag.setImageResource(R.drawable.icon_picture);
				holder.coverImage.setImageUrl(
		    			ImageUrlUtils.getImgUrl(resfrag.track.thumbUrl, itemWidth, itemHeight), 
		    			resfrag.track.averageColor);
				// A picture count appears only when there is more than one picture.
				if (resfrag.resobjs != null && resfrag.resobjs.size() > 1) {
					holder.picNum.setVisibility(View.VISIBLE);
					holder.picNum.setText(String.valueOf(resfrag.resobjs.size()));
				} else {
					holder.picNum.setVisibility(View.GONE);
				}
			} else if (resfrag.contentType == 1) {
				holder.picNum.setVisibility(View.GONE);
				holder.videoTag.setImageResource(R.drawable.icon_video);
				holder.coverImage.setImageUrl(
		    			ImageUrlUtils.getImgUrl(resfrag.coverPath, itemWidth, itemHeight), 
		    			resfrag.averageColor);
			} else if (resfrag.resobjs != null && resfrag.resobjs.size() > 0 && !StringUtils.isEmpty(resfrag.resobjs.get(0).remotePath)) {
				if (resfrag.resobjs.size() != 1) {
					holder.picNum.setVisibility(View.VISIBLE);
					holder.picNum.setText(String.valueOf(resfrag.resobjs.size()));
				} else {
					holder.picNum.setVisibility(View.GONE);
				}
				holder.videoTag.setImageResource(R.drawable.icon_picture);
				holder.coverImage.setImageUrl(
		    			ImageUrlUtils.getImgUrl(resfrag.resobjs.get(0).remotePath, itemWidth, itemHeight), 
		    			resfrag.resobjs.get(0).averageColor);
			} 
			// The collect tag is visible only when permissionType is 1.
			if (resfrag.permissionType != 1) {
				holder.collectTag.setVisibility(View.INVISIBLE);
			} else {
				holder.collectTag.setVisibility(View.VISIBLE);
			}
			if (!StringUtils.isEmpty(resfrag.des)) {
				holder.descText.setString(resfrag.des);
			} else {
				holder.descText.setString(getString(R.string.forget_write_some_things));
			}
			
			// comment数
			holder.commentNum.setText(String.valueOf(resfrag.commentCount));
			// vote数
			holder.voteNum.setText(String.valueOf(resfrag.favCount));
			// viewed数
			holder.viewedNum.setText(String.valueOf(resfrag.showViewedCount));
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Resfrag curFrag = collectedResfrags.get(position);
			clickedResfrag = curFrag;
			// storyShowType 2 opens the travel detail screen. Every other type opens the video
			// detail screen, which also receives the 16:9 image cache size. Both use request code
			// 5, which onActivityResult handles.
			switch (curFrag.storyShowType) {
			case 2:
				Intent intent = new Intent(activity, OnroadTravelDetailActivity.class);
				intent.putExtra("extra_resfrag", (Parcelable) curFrag);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 5);
				break;
			default:
				Intent intent2 = new Intent(activity, OnroadDetailActivityVideo.class);
				intent2.putExtra("extra_resfrag", (Parcelable) curFrag);
				intent2.putExtra("extra_image_cache_width", imageCacheWidth);
				intent2.putExtra("extra_image_cache_height", imageCacheHeight);
				intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent2, 5);
				break;
			}
		}

		class ViewHolder {
			public VNetworkImageView coverImage;
			public ImageView videoTag;
			public EmojiconTextView descText;
			public EmojiconTextView voteNum;
			public EmojiconTextView commentNum;
			public TextView picNum;
			public TextView viewedNum;
			public ImageView collectTag;
		}
	}

	@Override
	protected boolean isLoginRequired() {
		return false;
	}

	@Override
	public void onTabVisibleChanged(boolean visible) {
	}

	@Override
	public String getTitle() {
		return getLocalizedString(R.string.activity_title_collect);
	}
}
