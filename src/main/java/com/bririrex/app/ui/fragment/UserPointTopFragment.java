/*
 * Shows a ranking of users by this week's points in a pull-to-refresh list. Each resume shows the
 * spinner and calls updateTitle, which loads the ranking through the user manager on a background
 * task guarded by the loading flag. While the activity is resumed, it swaps the result into
 * rankList for RankAdapter. Rows show avatar, nickname, weekly points and rank, with ranks 1 to 3
 * drawn as images and an icon for one designation type. Tapping a row opens that user's profile
 * screen, unless the row has no user or is the current user.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.AbstractCapability;
import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.PersonalHomePageActivity;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.third.roadeyes.activity.UserInfoActivityRE;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class UserPointTopFragment extends AbsFragment implements PullToRefreshBase.OnRefreshListener<ListView> {

    private PullToRefreshListView listView;
    private RankAdapter           rankAdapter;
    /**
     * Replaced as a whole by each non-empty load; the adapter and the click listener both index
     * into it.
     */
    private List<Points>          rankList = new ArrayList<Points>();

    /**
     * True while a ranking load runs; it is set and tested inside the synchronized updateTitle and
     * cleared in onRankLoaded.
     */
    private boolean               loading  = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.user_point_top_fragment, container, false);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.user_point_top_pull_refresh_list);

        rankAdapter = new RankAdapter();
        listView.setAdapter(rankAdapter);
        listView.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the refresh spinner before the load; onRankLoaded stops it.
        listView.setRefreshing();
        updateTitle();
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The holder tagged on the row root carries the position set in getView, which maps
            // the click to its rankList entry.
            RankViewHolder holder = (RankViewHolder) v.getTag();
            Points point = rankList.get(holder.position);
            User user = point.user;
            if (user == null) {
                return;
            }
            User curUser = SdkCore.getInstance().userMgr.getCurrentUser();
            // Tapping one's own entry does nothing; the match is by login name.
            if (curUser != null && user.loginName.equals(curUser.loginName)) {
                return;
            }
            Intent intent;
            // The Roadeyes build opens UserInfoActivityRE, and other builds open
            // PersonalHomePageActivity, which also gets the user under show_user. Both get it
            // under extra_user.
            if (GlobalConfig.isRoadeyes()) {
                intent = new Intent(getActivity(), UserInfoActivityRE.class);
            } else {
                intent = new Intent(getActivity(), PersonalHomePageActivity.class);
                intent.putExtra("show_user", (Parcelable) user);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("extra_user", (Parcelable) user);
            getActivity().startActivity(intent);
        }

    };

    private void applyDesignation(RankViewHolder holder, User user) {
        // -1 means no icon; only designation type 5 sets an icon and red nickname text.
        int bgResId = -1;
        int textResId = R.color.comm_text_color_black;
        if (user != null) {
            switch (user.getShowDesignationType()) {
            case 5:
                bgResId = R.drawable.icon_neice_user;
                textResId = R.color.comm_text_color_red;
                break;
            default:
                break;
            }
        }

        // Both branches set visibility and colour, so a recycled row does not keep the previous
        // row's icon or red text.
        if (bgResId > 0) {
            holder.designationIcon.setVisibility(View.VISIBLE);
            holder.designationIcon.setImageResource(bgResId);
        } else {
            holder.designationIcon.setVisibility(View.GONE);
        }
        holder.nicknameText.setTextColor(getResources().getColor(textResId));
    }

    class RankAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty list gives 0 rows.
            return rankList == null || rankList.isEmpty() ? 0 : rankList.size();
        }

        @Override
        public Object getItem(int position) {
            return rankList == null ? null : rankList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            RankViewHolder viewHolder;
            // A new view builds a holder, wires the click listener on its root and tags both the
            // root and the view with the holder; a recycled view takes the holder back from its
            // tag.
            if (convertView == null) {
                viewHolder = new RankViewHolder();
                view = View.inflate(getActivity(), R.layout.user_point_top_fragment_line, null);
                viewHolder.rootView = view.findViewById(R.id.root);
                viewHolder.avatar = (CircleNetworkImageView) view.findViewById(R.id.user_avatar);
                viewHolder.avatar.setDefaultImageResId(R.drawable.user_img_unknown_user);
                viewHolder.designationIcon = (ImageView) view.findViewById(R.id.designation);
                viewHolder.nicknameText = (EmojiconTextView)view.findViewById(R.id.user_nickname);
                viewHolder.pointsText = (TextView) view.findViewById(R.id.user_point);
                viewHolder.sortText = (TextView) view.findViewById(R.id.user_sort_tv);
                viewHolder.sortImage = (ImageView) view.findViewById(R.id.user_sort_iv);
                viewHolder.rootView.setOnClickListener(itemClickListener);
                viewHolder.rootView.setTag(viewHolder);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (RankViewHolder) convertView.getTag();
            }
            Points point = rankList.get(position);
            User user = point.user;
            // A null user clears the avatar and nickname so a recycled view shows nothing stale.
            if (user != null) {
                viewHolder.avatar.setImageUrl(ImageUrlUtils.getDefaultImgUrl(user.coverPath));
                viewHolder.nicknameText.setString(user.getShowNickName());
            } else {
                viewHolder.avatar.setImageResource(R.drawable.user_img_unknown_user);
                viewHolder.nicknameText.setString("");
            }
            viewHolder.pointsText.setText(String.valueOf(point.curWeekPoints));
            // The text is cleared first so ranks 1 to 3 show only their image.
            viewHolder.sortText.setText("");
            // Rank comes from list position, not from the Points data: position 0 shows the top-1
            // image, and position 4 shows the text "5" with the image cleared.
            int sort = position + 1;
            if (1 == sort) {
                viewHolder.sortImage.setImageResource(R.drawable.point_top1_bg);
            } else if (2 == sort) {
                viewHolder.sortImage.setImageResource(R.drawable.point_top2_bg);
            } else if (3 == sort) {
                viewHolder.sortImage.setImageResource(R.drawable.point_top3_bg);
            } else {
                viewHolder.sortText.setText(String.valueOf(sort));
                viewHolder.sortImage.setImageBitmap(null);
            }
            // Stored on every bind so a recycled row's click reads its current position.
            viewHolder.position = position;
            applyDesignation(viewHolder, user);
            return view;
        }
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    public String getTitle() {
        return getLocalizedString(R.string.point_tab_mine);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // If the internet is not reachable, the network check runs first and the rank loads only once
        // it reports inited; otherwise the spinner is stopped with a network error.
        if (!networkManager.isInternetConnected()) {
            networkManager.checkNetworkAndConnect(new AbstractCapability() {

                @Override
                public void applyFlags(boolean inited, boolean success) {
                    if (inited) {
                        updateTitle();
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                        listView.onRefreshComplete();
                    }
                }
            });
        } else {
            updateTitle();
        }
    }

    /**
     * synchronized together with the loading flag allows one load at a time; a call during a load
     * does nothing.
     */
    private synchronized void updateTitle() {
        if (!loading) {
            loading = true;
            TaskExecutor.execute(new AsyncTask<Object, Object, List<Points>>() {
                @Override
                protected List<Points> doInBackground(Object... params) {
                    return loadRankInBackground(params);
                }
                @Override
                protected void onPostExecute(List<Points> result) {
                    onRankLoaded(result);
                }

                @Override
                protected void onPreExecute() {
                }

                protected List<Points> loadRankInBackground(Object... params) {
                    // A null or empty result is treated as failure in onRankLoaded.
                    return SdkCore.getInstance().userMgr.queryTopPoints(10, 2);
                }

                protected void onRankLoaded(List<Points> result) {
                    loading = false;
                    // The flag is cleared first so a later resume can load again even when this
                    // result is dropped.
                    if (getActivity() == null || !((AbsActionbarActivity) getActivity()).isActivityResumed()) {
                        return;
                    }
                    listView.onRefreshComplete();
                    // A null or empty result keeps the previous list on screen and shows a network
                    // error.
                    if (result != null && result.size() > 0) {
                        rankAdapter.notifyDataSetInvalidated();
                        rankList = result;
                        rankAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                }
            });
        }
    }
    
    /**
     * Holds a row's views so getView need not look them up again; position ties the row to its
     * rankList entry.
     */
    public static class RankViewHolder{
        public View rootView;
        public ImageView            designationIcon;
        public CircleNetworkImageView               avatar;
        public EmojiconTextView       nicknameText;
        public TextView       pointsText;                                   // 积分数
        public TextView       sortText;                                     // 排名数 数字1-3以外
        public ImageView      sortImage;                                    // 排名数 图片1-3
        public int       position;
    }
}
