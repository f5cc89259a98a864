/*
 * Service wrapper that creates an AllTrackRankFetcher in onStart and offers one ranking fetch
 * through init.
 */
package com.bririrex.app.sdk.bz.trackRank.manager;

import android.content.Context;

import com.bririrex.app.sdk.bz.trackRank.fetch.AllTrackRankFetcher;
import com.bririrex.app.sdk.bz.trackRank.model.AllTrackRank;
import com.bririrex.app.sdk.service.AbsService;

public class TrackRankManager extends AbsService{
    private AllTrackRankFetcher fetcher;

    public TrackRankManager(Context context){
        super(context);
    }

    @Override
    public void onStart() {
        fetcher = new AllTrackRankFetcher();
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRelease() {

    }

    /**
     * onStart must have run first, otherwise fetcher is null. Each call sends a new request, and
     * the result may be null.
     */
    public AllTrackRank  init(){
        return fetcher.fetchAllTrackRank();
    }
}
