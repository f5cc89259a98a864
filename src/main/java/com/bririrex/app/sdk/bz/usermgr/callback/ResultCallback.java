package com.bririrex.app.sdk.bz.usermgr.callback;

/**
 * Callback 用来定制化处理请求的结果
 */
public interface ResultCallback {

	/**
	 * 请求成功时调用
	 */
	void onSuccess(Object statusCode);

	/**
	 * 请求失败时调用
	 */
	void onError(Object statusCode, Exception e);

	/**
	 * 开始请求时调用
	 */
	void onStart(Object statusCode);

	/**
	 * 请求结束时调用
	 */
	void onFinish(Object statusCode);

}
