/*
 * Callback contract for downloads, keyed by URL. It covers start, per-block progress and finish,
 * error, done, failure and cancel notices, plus an isEnabled query.
 */
package com.bririrex.app.sdk.bz.video;

public interface StatusListener {
	/**
	 * 通知开始下载
	 * */
	public void onStart(String url);

	/**
	 * 通知下载进度
	 * */
	public void onProgress(String url, int block, long max, long pos, Object data);

	/**
	 * 通知下载完成
	 * */
	public void onFinish(String url, int block, Object data);

	/**
	 * 通知下载出错
	 * */
	public void onError(String url, String msg, String exceptionMessage);

	/**
	 * 通知是否可用
	 * */
	public boolean isEnabled();

	/**
	 * 通知完成
	 * */
	public void onDone(String url);

	/**
	 * 通知失败
	 * */
	public void onFailure(String url);

	/**
	 * 通知取消下载
	 * */
	public void onCancel(String url);
}
