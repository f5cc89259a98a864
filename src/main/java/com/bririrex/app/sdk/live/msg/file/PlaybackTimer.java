/*
 * Tracks playback progress as an offset from a wall-clock start. After each change of state it
 * dispatches the running flag through the SDK's device manager.
 */
package com.bririrex.app.sdk.live.msg.file;

import com.bririrex.app.sdk.SdkCore;

public class PlaybackTimer {
	// 时间进度
	public long elapsedMs = 0;
	public long startTime = 0;
	public boolean running = false;
	
	public void pause(){
		running = false;
		// elapsedMs is refreshed only here and in start or resumeFrom, not continuously.
		elapsedMs = System.currentTimeMillis() - startTime;
		// 回调更新
		SdkCore.getInstance().deviceMgr.dispatch(264449, running);
	}
	//从0开始
	public void start(){
		running = true;
		elapsedMs = 0;
		startTime = System.currentTimeMillis();
		//回调更新
		SdkCore.getInstance().deviceMgr.dispatch(264449, running);
	}
	//从某点继续
	public void resumeFrom(long resumeSecond){
		running = true;
		// Takes seconds: resumeFrom(30) sets elapsedMs to 30000 and back-dates startTime by that
		// amount, so a later pause measures from the resume point.
		elapsedMs = resumeSecond*1000;
		startTime = System.currentTimeMillis()-elapsedMs;
		//回调更新
		SdkCore.getInstance().deviceMgr.dispatch(264449, running);
	}
}
