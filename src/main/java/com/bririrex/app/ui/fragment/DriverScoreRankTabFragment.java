/*
 * Shows a list of score ranks in a RecyclerView, read from the AllTrackRank parcelable passed
 * under the "All_Rank" argument. onCreateView sets up the list, turns each ScoreRank into a cell
 * binder through buildRankItems and hands the binders to a CellAdapter. It then shows or hides the
 * no-friend hint from the same AllTrackRank. The first rank gets the full binder and every later
 * rank gets the compact one.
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
import com.bririrex.app.sdk.bz.trackRank.model.ScoreRank;
import com.bririrex.app.ui.widget.cell.ListMapper;
import com.bririrex.app.ui.widget.cell.recycler.CellAdapter;
import com.bririrex.app.ui.widget.cell.recycler.CellBinder;
import com.bririrex.app.ui.widget.rank.binder.ScoreRankBinder;
import com.bririrex.app.ui.widget.rank.binder.ScoreRankCompactBinder;

import java.util.List;

public class DriverScoreRankTabFragment extends AbsFragment{
    
    private final static String TAG = DriverScoreRankTabFragment.class.getName();

    private RelativeLayout noFriendHint;
    private CellAdapter rankAdapter;
    private AllTrackRank allTrackRank;
    private List<ScoreRank> scoreRanks;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rank_fragment_layout, container, false);
        RecyclerView rankRcView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        noFriendHint = (RelativeLayout) rootView.findViewById(R.id.rlyt_no_friend_hint);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rankRcView.setLayoutManager(linearLayoutManager);
        // Declares that the list's own size does not depend on its contents, so item changes don't
        // force a relayout of the RecyclerView itself.
        rankRcView.setHasFixedSize(true);
        // getArguments() must be non-null here; when the parcelable is absent, scoreRanks stays
        // null and is passed to buildRankItems as it is.
        allTrackRank = getArguments().getParcelable("All_Rank");
        if(allTrackRank != null) scoreRanks = allTrackRank.scoreRank;
        rankAdapter = new CellAdapter<>(getContext());
        rankRcView.setAdapter(rankAdapter);
        rankAdapter.setItems(buildRankItems(scoreRanks));
        rankRcView.setItemAnimator(new DefaultItemAnimator());
        // The hint shows only when an AllTrackRank was supplied and its isNoFriend flag is set; a
        // missing argument hides it.
        if(updateTitle()) {
            noFriendHint.setVisibility(View.VISIBLE);
        }else {
            noFriendHint.setVisibility(View.GONE);
        }
        return rootView;
    }
    
    private boolean updateTitle(){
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
    

    
    public void onDestroyView() {
        super.onDestroyView();
    }

    private List<CellBinder> buildRankItems(List<ScoreRank> rankItems) {
        return ListMapper.map(rankItems, new ListMapper.Mapper<ScoreRank, CellBinder>() {
            @Override
            public CellBinder apply(ScoreRank input, int index) {
                CellBinder binder = null;
                // Position decides the layout: three ranks yield one ScoreRankBinder followed by
                // two ScoreRankCompactBinder cells, each holding its own ScoreRank.
                if (index == 0){
                    binder = new ScoreRankBinder();
                    binder.setData(input);
                } else {
                    binder = new ScoreRankCompactBinder();
                    binder.setData(input);
                }
                return binder;
            }
        });
    }
}
