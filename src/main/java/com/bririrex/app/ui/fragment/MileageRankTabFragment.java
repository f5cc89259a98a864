/*
 * Lists mileage ranks in a RecyclerView, taken from the AllTrackRank parcelable in the "All_Rank"
 * argument, with the same flow as the score tab. buildRankItems maps each MileageRank to a binder,
 * a CellAdapter shows the binders, and a no-friend hint is toggled from the isNoFriend flag. Only
 * the top entry uses MileageRankBinder; every other entry uses the compact binder.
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
import com.bririrex.app.sdk.bz.trackRank.model.MileageRank;
import com.bririrex.app.ui.widget.cell.ListMapper;
import com.bririrex.app.ui.widget.cell.recycler.CellAdapter;
import com.bririrex.app.ui.widget.cell.recycler.CellBinder;
import com.bririrex.app.ui.widget.rank.binder.MileageRankBinder;
import com.bririrex.app.ui.widget.rank.binder.MileageRankCompactBinder;

import java.util.List;

public class MileageRankTabFragment extends AbsFragment {

    private final static String TAG = MileageRankTabFragment.class.getName();

    private RelativeLayout noFriendHint;
    private CellAdapter rankAdapter;
    private AllTrackRank allTrackRank;
    private List<MileageRank> mileageRanks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rank_fragment_layout, container, false);
        RecyclerView rankRcView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        noFriendHint = (RelativeLayout) rootView.findViewById(R.id.rlyt_no_friend_hint);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rankRcView.setLayoutManager(linearLayoutManager);
        // The RecyclerView's size is declared independent of its items, so adapter updates don't
        // make it lay itself out again.
        rankRcView.setHasFixedSize(true);
        allTrackRank = getArguments().getParcelable("All_Rank");
        // Requires non-null arguments; without the parcelable, mileageRanks remains null and goes
        // to buildRankItems unchanged.
        if(allTrackRank != null) mileageRanks = allTrackRank.mileageRank;
        rankAdapter = new CellAdapter<>(getContext());
        rankRcView.setAdapter(rankAdapter);
        rankAdapter.setItems(buildRankItems(mileageRanks));
        rankRcView.setItemAnimator(new DefaultItemAnimator());
        // True only when the rank data exists and reports no friends, so a missing argument leaves
        // the hint hidden.
        if (updateTitle()) {
            noFriendHint.setVisibility(View.VISIBLE);
        } else {
            noFriendHint.setVisibility(View.GONE);
        }
        return rootView;
    }

    private boolean updateTitle() {
        return allTrackRank != null && allTrackRank.isNoFriend;
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private List<CellBinder> buildRankItems(List<MileageRank> rankItems) {
        return ListMapper.map(rankItems, new ListMapper.Mapper<MileageRank, CellBinder>() {
            @Override
            public CellBinder apply(MileageRank input, int index) {
                CellBinder binder = null;
                // Index 0 is the leading row: four ranks produce one MileageRankBinder and three
                // MileageRankCompactBinder cells, each given its own MileageRank.
                if (index == 0){
                    binder = new MileageRankBinder();
                    binder.setData(input);
                } else {
                    binder = new MileageRankCompactBinder();
                    binder.setData(input);
                }
                return binder;
            }
        });
    }
}
