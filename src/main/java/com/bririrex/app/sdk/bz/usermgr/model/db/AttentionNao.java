/*
 * Sends follow-related requests to the server and turns the replies into status codes or typed
 * results: adding and cancelling a follow, listing followed users and fans (optionally paged),
 * counting both, checking one follow link and fetching recommended users. Each method builds an
 * HttpRequest with a JSON content type and the session cookie from getCookie(), sends a small JSON
 * body, logs url, parameters, status and body, then branches on HTTP 200. Results share one code
 * scheme: 0 for success, -3 for any other status after the body is passed to
 * ServerUtils.checkResult, and -1 when anything throws. The methods share no mutable state beyond
 * the inherited cookie and the omapper used for list parsing.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.bririrex.app.sdk.vApp;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.account.Attention;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * 关注-nao层
 */
public class AttentionNao extends BaseManager {

	/**
	 * Tag passed to Logger for every debug and error line written by this class.
	 */
	private static final String TAG = "AttentionNao";
	
	/**
	 * 
	 * @return int 错误码
	 */
	public int doAttentionAdd(long atentionId, long byAttentionId) {
		// Starts at success; only the non-200 branch or the catch overwrite it.
		int rest = 0;
		HttpRequest request = HttpRequest.get(ServerUrls.attentionAddUrl);
		request.contentType("application/json");
		request.header("Cookie",getCookie());
		try {
			JSONObject json = new JSONObject();
			json.put("atentionId", atentionId);
			json.put("byAttentionId", byAttentionId);
			request.send(json.toString());
			// 响应
			int rsp = request.code();
			String rbody = request.body();
			Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.attentionAddUrl, json.toString(), rsp, rbody));
			// Only a 200 counts the follow in statistics; a failed add records nothing.
			if (rsp == 200) {
				statisticsAttention();
			} else {
				// Set before checkResult so the code is already -3 when that call returns; if
				// checkResult throws instead, the catch replaces it with -1.
				rest = -3;
			    ServerUtils.checkResult(rbody);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rest = -1;
		}
		return rest;
	}

	/**
	 * Records one COMMUNITY_ATTENTION count through the app-wide statistic manager reached via
	 * vApp.getsVApp(); called only after a successful add.
	 */
	private void statisticsAttention() {
		StatisticCountInfo countInfo = new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.COMMUNITY_ATTENTION);
		vApp.getsVApp().statisticMgr.recordInfo(countInfo);
	}

	/**
	 * Mirrors doAttentionAdd with the cancel URL and the same atentionId/byAttentionId body,
	 * returning 0, -3 or -1, but a successful cancel records no statistic.
	 */
	public int doAttentionCancel(long atentionId, long byAttentionId) {
		int rest = 0;
		HttpRequest request = HttpRequest.get(ServerUrls.attentionCancelUrl);
		request.contentType("application/json");
		request.header("Cookie",getCookie());
		try {
			JSONObject json = new JSONObject();
            json.put("atentionId", atentionId);
            json.put("byAttentionId", byAttentionId);
			request.send(json.toString());
			// 响应
			int rsp = request.code();
			String rbody = request.body();
			Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.attentionCancelUrl, json.toString(), rsp, rbody));
			if (rsp != 200) {
				rest = -3;
				 ServerUtils.checkResult(rbody);
				}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rest = -1;
		}
		return rest;
	}

	/**
	 * Posts only the userId and parses the whole 200 body as a JSON array of Attention with
	 * omapper; on failure the holder carries a null list, so callers must check the code before
	 * using the value.
	 */
	public ValueHolder<List<Attention>> queryAttentonFollow(long userId) {
		ValueHolder<List<Attention>> rest;
		HttpRequest request = HttpRequest.post(ServerUrls.attentionFollowUrl);
		request.contentType("application/json");
		request.header("Cookie",getCookie());
		try {
			JSONObject json = new JSONObject();
			json.put("userId", userId);
			request.send(json.toString());
			// 响应
			int rsp = request.code();
			String rbody = request.body();
			Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.attentionFollowUrl, json.toString(), rsp, rbody));
			if (rsp == 200) {
				List<Attention> alist = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, Attention.class);
				rest = new ValueHolder<List<Attention>>(alist, 0);
			} else {
			    // checkResult runs before the -3 holder is built, so if it throws the method
			    // returns the -1 holder from the catch instead.
			    ServerUtils.checkResult(rbody);
				rest = new ValueHolder<List<Attention>>(null, -3);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rest = new ValueHolder<List<Attention>>(null, -1);
		}
		return rest;
	}
	
	/**
	 * Same request and parsing as the single-argument overload, with page_num and page_size added
	 * to the body under those exact snake_case keys; neither value is range-checked here.
	 */
	public ValueHolder<List<Attention>> queryAttentonFollow(long userId, int page_num, int page_size) {
        ValueHolder<List<Attention>> rest;
        HttpRequest request = HttpRequest.post(ServerUrls.attentionFollowUrl);
        request.contentType("application/json");
        request.header("Cookie",getCookie());
        try {
            JSONObject json = new JSONObject();
            json.put("userId", userId);
            json.put("page_num", page_num);
            json.put("page_size", page_size);
            request.send(json.toString());
            // 响应
            int rsp = request.code();
            String rbody = request.body();
            Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.attentionFollowUrl, json.toString(), rsp, rbody));
            if (rsp == 200) {
                List<Attention> alist = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, Attention.class);
                rest = new ValueHolder<List<Attention>>(alist, 0);
            } else {
                ServerUtils.checkResult(rbody);
                rest = new ValueHolder<List<Attention>>(null, -3);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            rest = new ValueHolder<List<Attention>>(null, -1);
        }
        return rest;
    }

	/**
	 * Same shape as queryAttentonFollow but against the fans URL; success yields the parsed
	 * Attention list with code 0, failure a null list with -3 or -1.
	 */
	public ValueHolder<List<Attention>> queryAttentonFans(long userId) {
		ValueHolder<List<Attention>> rest;
		HttpRequest request = HttpRequest.post(ServerUrls.attentionFansUrl);
		request.contentType("application/json");
		request.header("Cookie",getCookie());
		try {
			JSONObject json = new JSONObject();
			json.put("userId", userId);
			request.send(json.toString());
			// 响应
			int rsp = request.code();
			String rbody = request.body();
			Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.attentionFansUrl, json.toString(), rsp, rbody));
			if (rsp == 200) {
				List<Attention> alist = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, Attention.class);
				rest = new ValueHolder<List<Attention>>(alist, 0);
			} else {
			    ServerUtils.checkResult(rbody);
				rest = new ValueHolder<List<Attention>>(null, -3);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rest = new ValueHolder<List<Attention>>(null, -1);
		}
		return rest;
	}
	
	/**
	 * Paged form of queryAttentonFans, adding page_num and page_size to the body.
	 */
	public ValueHolder<List<Attention>> queryAttentonFans(long userId, int page_num, int page_size) {
        ValueHolder<List<Attention>> rest;
        HttpRequest request = HttpRequest.post(ServerUrls.attentionFansUrl);
        request.contentType("application/json");
        request.header("Cookie",getCookie());
        try {
            JSONObject json = new JSONObject();
            json.put("userId", userId);
            json.put("page_num", page_num);
            json.put("page_size", page_size);
            
            request.send(json.toString());
            // 响应
            int rsp = request.code();
            String rbody = request.body();
            Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.attentionFansUrl, json.toString(), rsp, rbody));
            if (rsp == 200) {
                List<Attention> alist = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, Attention.class);
                rest = new ValueHolder<List<Attention>>(alist, 0);
            } else {
                ServerUtils.checkResult(rbody);
                rest = new ValueHolder<List<Attention>>(null, -3);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            rest = new ValueHolder<List<Attention>>(null, -1);
        }
        return rest;
    }

	/**
	 * Returns a two-slot array where index 0 holds fans and index 1 holds attention, read from a
	 * JSON object body rather than a list.
	 */
	public ValueHolder<int[]> queryAttentonNums(long userId) {
        ValueHolder<int[]> rest;
		HttpRequest request = HttpRequest.post(ServerUrls.attentionCountUrl);
		request.contentType("application/json");
		request.header("Cookie",getCookie());
		try {
			JSONObject json = new JSONObject();
			json.put("userId", userId);
			request.send(json.toString());
			// 响应
			int rsp = request.code();
			String rbody = request.body();
			Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.attentionCountUrl, json.toString(), rsp, rbody));
			if (rsp == 200) {
                int[] rst = new int[2];
                JSONObject rbRst  = new JSONObject(rbody);
                // optInt yields 0 when a key is missing or not numeric, so a body of {"fans":5}
                // gives [5, 0] with code 0 rather than an error; a body that is not a JSON object
                // throws and yields -1.
                rst[0] = rbRst.optInt("fans");
                rst[1] = rbRst.optInt("attention");
                Logger.debug(TAG, "rst[0]="+rst[0]+",rst[1]="+rst[1]);
                rest = new ValueHolder<int[]>(rst, 0);
			} else {
			    ServerUtils.checkResult(rbody);
				rest = new ValueHolder<int[]>(null, -3);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rest = new ValueHolder<int[]>(null, -1);
		}
		return rest;
	}

	/**
	 * Looks up the follow link between two ids; the server answers with an array and only its
	 * first element is kept.
	 */
	public ValueHolder<Attention> queryAttentonInfo(long atentionId, long byAttentionId) {
		ValueHolder<Attention> rest;
		HttpRequest request = HttpRequest.post(ServerUrls.attentionAlreadyUrl);
		request.contentType("application/json");
		request.header("Cookie",getCookie());
		try {
			JSONObject json = new JSONObject();
			json.put("atentionId", atentionId);
			json.put("byAttentionId", byAttentionId);
			request.send(json.toString());
			// 响应
			int rsp = request.code();
			String rbody = request.body();
			Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.attentionAlreadyUrl, json.toString(), rsp, rbody));
			if (rsp == 200) {
				List<Attention> alist = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, Attention.class);
				Attention attention= null;
				// An empty array still returns code 0 but a null Attention, so code 0 with a null
				// value means no link was found.
				if (alist.size() > 0) {
					attention = alist.get(0);
				}
				rest = new ValueHolder<Attention>(attention, 0);
			} else {
			    ServerUtils.checkResult(rbody);
				rest = new ValueHolder<Attention>(null, -3);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rest = new ValueHolder<Attention>(null, -1);
		}
		return rest;
	}

	/**
	 * Fetches recommended users for userId, parsing the body as a list of User instead of
	 * Attention; error handling matches the other queries.
	 */
	public ValueHolder<List<User>> queryAttentonRecommendList(long userId) {
        ValueHolder<List<User>> rest;
        HttpRequest request = HttpRequest.post(ServerUrls.attentionReferrerUrl);
        request.contentType("application/json");
        request.header("Cookie",getCookie());
        try {
            JSONObject json = new JSONObject();
            json.put("userId", userId);
            request.send(json.toString());
            // 响应
            int rsp = request.code();
            String rbody = request.body();
            Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.attentionReferrerUrl, json.toString(), rsp, rbody));
            if (rsp == 200) {
                List<User> alist = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, User.class);
                rest = new ValueHolder<List<User>>(alist, 0);
            } else {
                ServerUtils.checkResult(rbody);
                rest = new ValueHolder<List<User>>(null, -3);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            rest = new ValueHolder<List<User>>(null, -1);
        }
        return rest;
    }
}
