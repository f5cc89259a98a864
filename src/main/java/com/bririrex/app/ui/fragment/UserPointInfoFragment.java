/*
 * Shows the current user's points in a list header: total points, this week's points and this
 * week's rank, plus an HTML description whose links can be tapped. The list itself holds one empty
 * placeholder row, so pull-to-refresh works while the header carries the real content. Each resume
 * and each pull calls refreshPoints, which refreshes the current user's points in the background,
 * guarded by the loading flag. On success it rebinds the header and restarts the total-points
 * animation. The WeakHandler animates the total counting up in ten steps, 100 ms apart, reading
 * the points field that bindPointsViews sets.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

public class UserPointInfoFragment extends AbsTabFragment implements PullToRefreshBase.OnRefreshListener<ListView> {

    private static String         TAG = "UserPointInfoFragment";

    private PullToRefreshListView pullRefreshList;
    /**
     * Supplies the single blank row under the header.
     */
    private PlaceholderAdapter    placeholderAdapter;
    private View                  headerView,rootView;

    private TextView              pointsDesText;
    private TextView              totalPointsText;                                   // 累计积分
    private TextView              weekPointsText;                                    // 本周积分
    private TextView              weekSortText;                                      // 本周排名 数字1-3以外
    private ImageView             weekSortImage;                                     // 本周排名 图片1-3

    /**
     * Read by the handler animation; it is never null once bindPointsViews has run.
     */
    private Points                points;                                            // 积分对象

    /**
     * True while a refresh task is running, so a resume or pull during it starts no second task.
     */
    private boolean               loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.user_point_top_fragment, null);
        pullRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.user_point_top_pull_refresh_list);
        placeholderAdapter = new PlaceholderAdapter();
        pullRefreshList.setAdapter(placeholderAdapter);
        pullRefreshList.setOnRefreshListener(this);

        headerView = inflater.inflate(R.layout.user_point_info_fragment, null);

        // All points views live in the header rather than in rows; dividers are removed so the
        // blank row shows no line.
        pullRefreshList.getRefreshableView().addHeaderView(headerView);
        pullRefreshList.getRefreshableView().setDivider(null);

        bindPointsViews();
        return rootView;
    }

    private void bindPointsViews() {

        totalPointsText = (TextView) headerView.findViewById(R.id.point_total_tv);
        weekPointsText = (TextView) headerView.findViewById(R.id.point_weekpoint_value_tv);
        weekSortText = (TextView) headerView.findViewById(R.id.point_weekpoint_sort_tv);
        weekSortImage = (ImageView) headerView.findViewById(R.id.point_weekpoint_sort_iv);
        pointsDesText = (TextView) headerView.findViewById(R.id.points_des);
        // The description string is parsed as HTML, and with LinkMovementMethod its links respond
        // to taps.
        pointsDesText.setText(Html.fromHtml(getLocalizedString(R.string.user_points_des)));
        // 设置Html可以被点击
        pointsDesText.setClickable(true);
        pointsDesText.setMovementMethod(LinkMovementMethod.getInstance());

        // 获取已登录用户积分
        User curUser = SdkCore.getInstance().userMgr.getCurrentUser();
        // Without a logged-in user, or if that user has no point object, a fresh Points is used so
        // the fields below can be read.
        if (curUser != null) {
            points = curUser.point;
        }
        if(points == null){
            points = new Points();
        }

        // Total points are not set here; the handler animation fills that text.
        weekPointsText.setText(String.valueOf(points.curWeekPoints));
        // The rank text is cleared first so ranks 1 to 3 show only their image; any other rank,
        // e.g. 7, shows "7" and clears an image left from an earlier bind.
        weekSortText.setText("");
        int sort = points.curWeekSort;
        if (1 == sort) {
            weekSortImage.setImageResource(R.drawable.point_top1_bg);
        } else if (2 == sort) {
            weekSortImage.setImageResource(R.drawable.point_top2_bg);
        } else if (3 == sort) {
            weekSortImage.setImageResource(R.drawable.point_top3_bg);
        } else {
            weekSortText.setText(String.valueOf(sort));
            weekSortImage.setImageBitmap(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts a server refresh, then starts the count-up at step 1 with the points already
        // held.
        refreshPoints();

        handler.sendEmptyMessage(1);
    }

    private void refreshPoints() {
        if (!loading) {
            loading = true;
            TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    return refreshInBackground(params);
                }
                @Override
                protected void onPostExecute(Integer result) {
                    onRefreshResult(result);
                }

                @Override
                protected void onPreExecute() {
                }

                protected Integer refreshInBackground(Object... params) {
                    return SdkCore.getInstance().userMgr.refreshPoints(SdkCore.getInstance().userMgr.getCurrentUser());
                }

                protected void onRefreshResult(Integer result) {
                    // The flag is reset before the lifecycle check, so a result that arrives after
                    // the activity stops still frees the next refresh.
                    loading = false;
                    if (getActivity() == null || !((AbsActionbarActivity) getActivity()).isActivityResumed()) {
                        return;
                    }
                    // Stops the pull-to-refresh spinner whether or not the refresh worked; on
                    // failure the old values stay shown.
                    pullRefreshList.onRefreshComplete();
                    if (result == 0) {
                        bindPointsViews();
                        // Clearing first cancels a count-up already running, so it restarts once
                        // from step 1 with the new totals.
                        handler.clearMessages();
                        handler.sendEmptyMessage(1);
                    }
                }
            });
        }
    }

    @Override
    public void onTabSelectChanged(boolean isRefind) {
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
        refreshPoints();

    }

    class PlaceholderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Exactly one row, so the list is never empty beneath the header.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // The row is an empty TextView and is reused as is when recycled.
                view = new TextView(getActivity());
            }
            return view;
        }
    }

    protected WeakHandler<UserPointInfoFragment> handler = new WeakHandler<UserPointInfoFragment>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (!isVisible() || getActivity() == null) {
                return;
            }

            // The message code is the step. Step k shows k*total/10 with integer division, then
            // schedules step k+1 after 100 ms. For example, a total of 250 shows 25, 50, … 225,
            // and step 10 shows 250 and stops.
            if (msg.what >= 10) {
                totalPointsText.setText(String.valueOf(points.totalPoints));
            } else {
                totalPointsText.setText(String.valueOf(msg.what * points.totalPoints / 10));
                handler.sendEmptyMessageDelayed(++msg.what, 100);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any count-up step still queued.
        handler.clearMessages();
    }

}
