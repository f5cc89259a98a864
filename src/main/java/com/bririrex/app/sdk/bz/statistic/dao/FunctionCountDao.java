/*
 * Keeps per-feature usage counters in a private SharedPreferences file named "FunctionCount" and
 * uploads them to the server as one JSON object. Callers bump a counter with increment and later
 * call submitData, which runs upload on a named background task. upload takes a snapshot of the
 * raw map and of the JSON under the instance lock, posts the JSON, and on HTTP 200 passes the
 * snapshot to deduct. increment, deduct and the snapshot block all lock the instance, so a counter
 * read and its write-back cannot interleave.
 */
package com.bririrex.app.sdk.bz.statistic.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.bririrex.app.sdk.bz.statistic.model.FunctionCount;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;

import java.net.HttpURLConnection;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class FunctionCountDao extends BaseManager {
    private Context                  context;
    private SharedPreferences        preferences;
    // One editor is shared by increment, deduct and clear; each commits before returning.
    private SharedPreferences.Editor editor;
    
    public FunctionCountDao(Context context) {
        super();
        this.context = context;
        preferences = context.getSharedPreferences("FunctionCount", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }
    
    public void submitData(){
        NamedTask task = new NamedTask("submit_statistical_data") {
            @Override
            public void execute() {
                upload();
            }
        };
        task.submit();
    }
    
    public int upload(){
        int res = 0;
        // The snapshot is taken before the request. A counter bumped while the request is in
        // flight is kept, since only the sent counts are deducted on success.
        Map<String, ?> sent;
        String data;
        synchronized (this) {
            sent = preferences.getAll();
            // toJson reads only fifteen fixed keys, and a key that was never incremented is sent
            // as 0.
            data = toJson();
        }
        try {
            HttpRequest rq = HttpRequest.post(ServerUrls.functionFrequencyUrl);
            rq.contentType("application/json");
            rq.send(data);
            int rsp = rq.code();
            String rbody = rq.body();
            Logger.info(FunctionCountDao.class.getSimpleName(), String.format("url:%s|param:%s|rsp:%s|rbody:%s",
                    ServerUrls.functionFrequencyUrl, data, rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                // Deducting only after a 200 keeps the counters for the next try when the server
                // refuses them.
                deduct(sent);
                res = 0;
            } else {
                // On a non-200 status the body goes to ServerUtils.checkResult, and the counters
                // stay untouched for a later upload.
                ServerUtils.checkResult(rbody);
                res = -1;
            }
        } catch (Exception e) {
            // An exception is only logged, and res keeps its initial 0.
            Logger.error(FunctionCountDao.class.getSimpleName(), e);
        }
        return res;
    }
    
    public void clear(){
        // Drops every stored counter, including ones counted after the last upload.
        editor.clear().commit();
    }
    
    private synchronized void deduct(Map<String, ?> sent){
        for (Map.Entry<String, ?> e : sent.entrySet()) {
            Object v = e.getValue();
            // Each sent value is subtracted from the current stored value: stored 7 with 5 sent
            // leaves 2, stored 5 with 5 sent leaves 0 and the key is removed, and a value that is
            // not a Long removes the key.
            long left = v instanceof Long ? preferences.getLong(e.getKey(), 0) - (Long) v : 0;
            if (left > 0) {
                editor.putLong(e.getKey(), left);
            } else {
                editor.remove(e.getKey());
            }
        }
        // One commit writes all the deductions together.
        editor.commit();
    }
    
    public synchronized void increment(String name){
        long count = preferences.getLong(name, 0);
        count++;
        // commit writes before the lock is released, so the next snapshot in upload sees this
        // count.
        editor.putLong(name, count).commit();
        Logger.debug(FunctionCountDao.class.getSimpleName(), preferences.getAll().toString());
    }
    
    public String toJson(){
        FunctionCount count = new FunctionCount();
        count.setAppPicture(preferences.getLong("appPicture", 0));
        count.setCut(preferences.getLong("cut", 0));
        count.setDevPicture(preferences.getLong("devPicture", 0));
        count.setDownload(preferences.getLong("download", 0));
        count.setLink(preferences.getLong("link", 0));
        count.setPlayback(preferences.getLong("playback", 0));
        count.setVidicon(preferences.getLong("vidicon", 0));
        count.setWeiboImg(preferences.getLong("weiboImg", 0));
        count.setWeiboLink(preferences.getLong("weiboLink", 0));
        count.setWeiboLive(preferences.getLong("weiboLive", 0));
        count.setWeiboVideo(preferences.getLong("weiboVideo", 0));
        count.setWeixinImg(preferences.getLong("weixinImg", 0));
        count.setWeixinLink(preferences.getLong("weixinLink", 0));
        count.setWeixinLive(preferences.getLong("weixinLive", 0));
        count.setWeixinVideo(preferences.getLong("weixinVideo", 0));
        String json = "";
        try {
            // omapper comes from BaseManager; if serialization fails, the empty string is returned
            // and upload posts it anyway.
            json = omapper.writeValueAsString(count);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return json;
    }
}
