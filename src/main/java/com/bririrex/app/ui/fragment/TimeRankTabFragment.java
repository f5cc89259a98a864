/*
 * Shows a time ranking from the AllTrackRank parcelable passed in the "All_Rank" argument, in a
 * vertical RecyclerView through CellAdapter. The first entry uses TimeRankBinder and every later
 * entry uses TimeRankCompactBinder. A no-friend hint is shown when the ranking's isNoFriend flag
 * is set. No data is loaded here; everything comes from the arguments, and no login is required.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.trackRank.model.AllTrackRank;
import com.bririrex.app.sdk.bz.trackRank.model.TimeRank;
import com.bririrex.app.ui.widget.cell.ListMapper;
import com.bririrex.app.ui.widget.cell.recycler.CellAdapter;
import com.bririrex.app.ui.widget.cell.recycler.CellBinder;
import com.bririrex.app.ui.widget.rank.binder.TimeRankBinder;
import com.bririrex.app.ui.widget.rank.binder.TimeRankCompactBinder;

import java.util.List;

/**
 * 时间排行
 */
public class TimeRankTabFragment extends AbsFragment {

    private static final String TAG = MileageRankTabFragment.class.getName();
    private CellAdapter adapter;
    private List<TimeRank> timeRanks;
    private AllTrackRank allRank;
    private RelativeLayout emptyHint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rank_fragment_layout, container, false);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        emptyHint = (RelativeLayout) root.findViewById(R.id.rlyt_no_friend_hint);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The view's size does not depend on the adapter's content, so item changes do not trigger
        // a full re-layout.
        recyclerView.setHasFixedSize(true);

        // Requires arguments to be set; when the parcelable is absent, timeRanks stays null.
        allRank = getArguments().getParcelable("All_Rank");
        if (allRank != null) {
            timeRanks = allRank.timeRank;
        }
        adapter = new CellAdapter(getContext());
        recyclerView.setAdapter(adapter);
        adapter.setItems(buildItems(timeRanks));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The hint depends only on the isNoFriend flag, not on whether the list is empty.
        if (showNoFriendHint()) {
            emptyHint.setVisibility(View.VISIBLE);
        } else {
            emptyHint.setVisibility(View.GONE);
        }

        return root;
    }

    private boolean showNoFriendHint() {
        return allRank != null && allRank.isNoFriend;
    }

    @Override
    protected boolean hasTitleBar() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private List<CellBinder> buildItems(List<TimeRank> tr) {
        return ListMapper.map(tr, new ListMapper.Mapper<TimeRank, CellBinder>() {

            @Override
            public CellBinder apply(TimeRank item, int index) {
                CellBinder binder = null;
                // Position 0 gets the full binder and every later position the compact one, so
                // only the top entry is shown in full.
                if (index == 0) {
                    binder = new TimeRankBinder();
                    binder.setData(item);
                } else {
                    binder = new TimeRankCompactBinder();
                    binder.setData(item);
                }
                return binder;
            }
        });
    }
}
