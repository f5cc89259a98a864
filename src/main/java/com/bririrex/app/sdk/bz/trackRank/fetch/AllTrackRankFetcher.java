/*
 * Fetches the whole track ranking from ServerUrls.trackRankUrl with the session cookie, then maps
 * the JSON body onto AllTrackRank through the inherited omapper.
 */
package com.bririrex.app.sdk.bz.trackRank.fetch;

import com.bririrex.app.sdk.bz.trackRank.model.AllTrackRank;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.client.ApiRequest;
import com.bririrex.app.sdk.utils.Logger;

public class AllTrackRankFetcher extends BaseManager {
	private static final String tag = AllTrackRankFetcher.class.getSimpleName();

	/**
	 * Returns null unless the server answers 200 with a body that parses. Any exception from the
	 * request or from parsing is logged and swallowed, so callers must check for null.
	 */
	public AllTrackRank fetchAllTrackRank(){
	    AllTrackRank allRank = null;
        ApiRequest req = ApiRequest.create((CharSequence)ServerUrls.trackRankUrl);
        req.mediaType("application/json");
        req.header("Cookie", getCookie());

        try {
            int resp = req.code();
            String rbody = req.body();
            Logger.log(tag,String.format("url:%s|rsp:%s|rbody:%s",ServerUrls.trackRankUrl,resp,rbody));
            if(resp == 200){
                allRank = omapper.readValue(rbody,AllTrackRank.class);
                if(allRank != null) {
                    // createTime is skipped by JSON, so it is stamped here with the local fetch
                    // time.
                    allRank.createTime = System.currentTimeMillis();
                }
            }else{
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error(tag,e);
        }
        return allRank;
	}
}
