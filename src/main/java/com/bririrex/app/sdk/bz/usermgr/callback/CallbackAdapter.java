/*
 * Gives every ResultCallback method an empty body, so subclasses override only the events they
 * need.
 */
package com.bririrex.app.sdk.bz.usermgr.callback;

/**
 * Callback 用来定制化处理请求的结果
 */
public abstract class CallbackAdapter implements ResultCallback {

	@Override
	public void onSuccess(Object statusCode) {}

	@Override
	public void onStart(Object userName) {}

	@Override
	public void onError(Object statusCode, Exception e) {}

	@Override
	public void onFinish(Object userName) {}
}
