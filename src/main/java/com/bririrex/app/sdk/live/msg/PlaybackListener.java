package com.bririrex.app.sdk.live.msg;

/**
 * 回放监听器
 */
public interface PlaybackListener {
	/**
	 * 回放事件
	 * @param responseMsg 消息内容
	 */
	 void onPlaybackEvent(int responseMsg);
	
}
