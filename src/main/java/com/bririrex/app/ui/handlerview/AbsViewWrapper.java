/*
 * Wraps a root View together with its Context so subclasses can look up child views, strings and
 * colors through one object. It also caches the SDK's network manager when it is constructed.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.view.View;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.network.NetworkManager;

/**
 * Class: 持有 View 和 Context 的控件基类
 *
 */
public abstract class AbsViewWrapper {
	
	protected Context context;
	protected NetworkManager networkManager;
	protected View view;
	
	public AbsViewWrapper(Context context, View view) {
		this.context = context;
		// The network manager is read from the SdkCore singleton, so the SDK must be set up before
		// any wrapper is built.
		networkManager = SdkCore.getInstance().phoneMgr.networkManager;
		setView(view);
	}
	
	protected void setView(View view) {
		this.view = view;
	}
	
	public View findView(int resId) {
		return view.findViewById(resId);
	}
	
	public String getString(int resId) {
		return context.getString(resId);
	}
	
	public String getFormattedString(int resId, Object... formatArgs) {
		return context.getString(resId, formatArgs);
	}
	
	public int getColor(int resId) {
		return context.getResources().getColor(resId);
	}
	
	public View getView() {
		return view;
	}

	public void release() {
	}
	
	/**
	 * 设置可见性
	 * @param visibility
	 */
	public void setVisibility(int visibility) {
	    // The call does nothing while view is null.
	    if(null != view)
	        view.setVisibility(visibility);
	}

}
