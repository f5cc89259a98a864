/*
 * Declares the contract every map wrapper offers: lifecycle calls, and access to the native map,
 * its view and its handle. Nested callback interfaces report camera movement, map loading, marker
 * and map clicks, marker filtering and icon image loading. BaseMapAdapter implements this contract
 * and adds the provider-independent state.
 */
package com.bririrex.app.sdk.map;

import android.graphics.Bitmap;
import android.view.View;

import com.bririrex.app.sdk.bz.cluster.CameraState;
import com.bririrex.app.sdk.bz.cluster.MarkerWrapper;
import com.bririrex.app.sdk.bz.cluster.VLatLng;

public interface MapApi {

	public void onStart();

	public void onStop();
	/**
	 * 回收资源
	 */
	public void onDestroy();
	/**
	 * 原生地图
	 */
	public Object getNativeMap();
	/**
	 * 地图界面
	 * @return view
	 */
	public View getMapView();
	
	/**
	 * 地图实例
	 * @return object
	 */
	public Object getMapHandle();
	
	public static interface MapStatusListener {
		/**
		 * 移动后地图状态
		 */
		public void onMapStatusChange(CameraState status);
		/**
		 * 移动前地图状态
		 */
		public void onMapStatusChangeStart(CameraState status);
		/**
		 * 移动后地图状态
		 */
		public void onMapStatusChangeFinish(CameraState status);
	}
	
	public static interface MapReadyListener {
		/**
		 * 初始化完成
		 */
		public void onMapLoaded();
	}
	
	public static interface MarkerClickListener {
		/**
		 * 点击marker
		 * @param marker
		 */
		public boolean onMapPoiClick(Object marker);
		/**
		 * 点击地图
		 * @param point
		 */
		public void onMapClick(VLatLng point);
	}
	
	public static interface MarkerFilter {
		public boolean accept(MarkerWrapper marker);
	}
	
	public static interface ImageLoadListener {
		public void onLoadStart();
		public void onLoaded(Bitmap img);
	}
}
