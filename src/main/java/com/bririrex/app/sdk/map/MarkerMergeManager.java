/*
 * Groups a list of points into clusters and draws one marker per cluster, on either Google or
 * Baidu maps. Two points share a cluster when they are closer than a lat/lng threshold derived
 * from a fraction of the screen. setMarkers and larger zoom changes build a MergeState from the
 * visible bounds and queue it. A background task then fills its buckets and posts showCluster to
 * the main handler. ClusterRenderTask removes markers that no longer match any bucket and adds
 * markers for clusters near the viewport. Each newer request deactivates older ones through the
 * active flag, marker views are recycled, and keyMap maps a marker's anchor key back to its
 * cluster for clicks.
 */
package com.bririrex.app.sdk.map;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cluster.CameraState;
import com.bririrex.app.sdk.bz.cluster.Cluster;
import com.bririrex.app.sdk.bz.cluster.MarkerWrapper;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;

public class MarkerMergeManager {
	/**
	 * Shrinks the screen size used for cluster thresholds; for example, 1080×1920 becomes 712×1267
	 * after the int cast.
	 */
	private float ratio = 0.66f;
	/**
	 * Fractions of the icon's width and height; the default of 0.5 and 1 pins the icon's bottom
	 * center to the point.
	 */
	private float[] anchor = new float[] { 0.5f, 1 };
	/**
	 * Also serves as the lock guarding merging.
	 */
	private LinkedList<MergeState> pendingClusters = new LinkedList<MergeState>();
	private boolean merging = false;
	private BaseMapAdapter map;
	private List<VLatLng> markers = new ArrayList<VLatLng>();
	private MergeState currentCluster;
	private MarkerViewAdapter adapter;
	private ClusterRenderTask clusterTask;
	private int width;
	private int height;
	private LinkedList<View> recycledViews = new LinkedList<View>();
	private HashMap<VLatLng, View> markerViews = new HashMap<VLatLng, View>();
	private HashMap<VLatLng, MarkerWrapper> overlays = new HashMap<VLatLng, MarkerWrapper>();
	/**根据标记反找聚类*/
	private HashMap<String, Cluster> keyMap = new HashMap<String, Cluster>();
	/**已绘制到地图上的图标*/
	private HashSet<VLatLng> addedMarkers = new HashSet<VLatLng>();
	/**根据地图当前缩放等级匹配的聚合比例*/
	private final static HashMap<Integer, Float> zoomScale = new HashMap<Integer, Float>();
	static {
		// At zoom levels 3 to 5 the cluster size is enlarged; at zoom 4, for example, the width is
		// multiplied by 1.2.
		zoomScale.put(3, 1.4f);
		zoomScale.put(4, 1.2f);
		zoomScale.put(5, 1.1f);
	}
	/**上次聚合的地图状态*/
	private CameraState lastStatus;
	/**当前地图状态*/
	private CameraState currentStatus;

	/** 需要地图加载完成后，才能调用管理类的方法， 不然无法获取地图的各项数值 */
	public MarkerMergeManager(BaseMapAdapter map, int width, int height) {
		this.map = map;
		this.width = (int)(width * ratio);
		this.height = (int)(height * ratio);
		// When the map has no status yet, both snapshots stay null.
		if (map.getMapStatus() != null) {
			lastStatus = map.getMapStatus().copy();
			currentStatus = map.getMapStatus().copy();
		}
	}
	
	public void setAnchor(float x, float y) {
		// Clamps each coordinate to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0.
		this.anchor[0] = x > 1 ? 1 : (x < 0 ? 0 : x);
		this.anchor[1] = y > 1 ? 1 : (y < 0 ? 0 : y);
	}
	
	private String getMarkerKey(VLatLng key) {
		return key.key;
	}

	private void showCluster(MergeState cluster) {
		// Renders only when an adapter is set, the map has a handle, the request is still the
		// current one and its buckets are built. Marking the previous render done stops its loops.
		if (adapter != null && isMapReady() && cluster.active && cluster.buckets != null) {
			if (clusterTask != null) {
				clusterTask.done = true;
			}
			clusterTask = new ClusterRenderTask(cluster);
			clusterTask.execute();
		}
	}

	private void updateMarker(boolean display, Cluster item) {
		MarkerWrapper marker = overlays.get(item.center);
		View markerView = markerViews.get(item.center);
		if (display) {
			// Centers that are already drawn are skipped; a full redraw relies on setMarkers or a
			// zoom change replacing addedMarkers.
			if (!addedMarkers.contains(item.center)) {
				addedMarkers.add(item.center);
				// A pooled view is reused only when this center has no view of its own.
				if (markerView == null && !recycledViews.isEmpty()) {
					markerView = recycledViews.removeFirst();
				}
				markerView = adapter.createView(markerView, item, item.center);
				keyMap.put(getMarkerKey(item.center), item);
				markerViews.put(item.center, markerView);
				if (marker != null) {
					marker.addInfo("anchor_key", getMarkerKey(item.center));
					marker.setIcon(markerView);
				} else {
					Object options;
					// Google needs a bitmap rendered from the view, while Baidu builds its
					// descriptor straight from the view.
					if (GlobalConfig.googleMap) {
						BitmapDescriptor desc = BitmapDescriptorFactory.fromBitmap(MapUtils.viewToBitmap(markerView));
						options = new MarkerOptions().position(item.center.toGoogle()).anchor(anchor[0], anchor[1]).icon(desc);
					} else {
						com.baidu.mapapi.map.BitmapDescriptor desc = com.baidu.mapapi.map.BitmapDescriptorFactory.fromView(markerView);
						options = new com.baidu.mapapi.map.MarkerOptions().position(item.center.toBaidu()).anchor(anchor[0], anchor[1]).icon(desc);
						
					}
					marker = new MarkerWrapper(map.convertMarker(options));
					marker.setInfo("anchor_key", getMarkerKey(item.center));
					overlays.put(item.center, marker);
				}
			}
		} else {
			removeMarkerView(item.center);
		}
	}

	private void removeMarkerView(VLatLng key) {
		// Takes the marker off the map and returns its view to the pool for reuse by another
		// cluster.
		addedMarkers.remove(key);
		keyMap.remove(getMarkerKey(key));
		if (overlays.containsKey(key)) {
			overlays.remove(key).remove();
		}
		if (markerViews.containsKey(key)) {
			recycledViews.add(markerViews.remove(key));
		}
	}

	/**
	 * Reapplies the view as the icon after the adapter has changed it; does nothing if there is no
	 * view or marker for the key.
	 */
	private void refreshMarker(VLatLng key) {
		View view = markerViews.get(key);
		if (view != null) {
			MarkerWrapper marker = overlays.get(key);
			if (marker != null) {
				marker.setIcon(view);
			}
		}
	}

	/**
	 * Keeps only the newest request queued and deactivates any older queued ones. A worker is
	 * started only when none is running.
	 */
	private void mergeCluster(final MergeState cluster) {
		if (cluster != null) {
			boolean start;
			synchronized (pendingClusters) {
				for (MergeState ca : pendingClusters) {
					ca.active = false;
				}
				pendingClusters.clear();
				pendingClusters.add(cluster);
				start = !merging;
				merging = true;
			}
			// merging is checked and set under the queue lock; the worker loop keeps draining the
			// queue, and onFinish restarts it for a request added after the loop ended.
			if (start) {
				new NamedTask("VMarkerMergeMgr.startMergeTask") {
					@Override
					public void execute() {
						while (!pendingClusters.isEmpty()) {
							MergeState cl = null;
							synchronized (pendingClusters) {
								if (!pendingClusters.isEmpty()) {
									cl = pendingClusters.removeFirst();
								}
							}
							if (cl != null && cl.active) {
								buildClusters(cl);
								// Waits for the previous render to finish, polling every 200 ms,
								// and gives up as soon as this request is superseded.
								while (clusterTask != null && !clusterTask.done) {
									TimeUtils.sleep(200);
									if (!cl.active) {
										break;
									}
								}
								if (cl.active) {
									final MergeState temp = cl;
									SdkCore.getInstance().handler.post(new Runnable() {
										@Override
										public void run() {
											try {
												showCluster(temp);
											} catch (Exception e) {
												Logger.e("VMarkerMergeMgr", "startMergeTask " + e);
											}
										}
									});
								}
							}
						}
					}

					@Override
					protected void onFinish() {
						super.onFinish();
						synchronized (pendingClusters) {
							merging = false;
							// Restarted under the lock, so a newer request can't be queued in
							// between and then be replaced by this older one.
							if (!pendingClusters.isEmpty()) {
								// Java monitors are reentrant, so the synchronized block inside
								// this nested call does not block.
								mergeCluster(pendingClusters.removeFirst());
							}
						}
					}
				}.submit();
			}
		}
	}

	/** 创建聚类 */
	private HashMap<VLatLng, Cluster> buildClusters(MergeState cluster) {
		// Clustering is greedy: each point joins the first existing cluster whose seed point it
		// overlaps, and otherwise becomes a new seed. With thresholds of 0.01, seed (22.50,
		// 113.90) takes (22.505, 113.905), but (22.52, 113.90) starts a new cluster. Which cluster
		// a point joins depends on HashMap iteration order.
		HashMap<VLatLng, Cluster> result = new HashMap<VLatLng, Cluster>();
		for (VLatLng key : markers) {
			if (!cluster.active) {
				break;
			}
			boolean added = false;
			for (Entry<VLatLng, Cluster> entry : result.entrySet()) {
				if (cluster.overlaps(key, entry.getKey())) {
					entry.getValue().addItem(key);
					added = true;
					break;
				}
			}
			if (!added) {
				result.put(key, new Cluster(key));
			}
		}
		Logger.d("VMarkerMergeMgr", markers.size() + " " + result.size() + " " + cluster.latThreshold + " " + cluster.lngThreshold);
		cluster.buckets = result;
		return result;
	}

	/** 判断地图是否有效 */
	private boolean isMapReady() {
		if (map == null || map.getMapHandle() == null) {
			return false;
		} else {
			return true;
		}
	}

	/** 创建新的聚类 */
	private MergeState createCluster() {
		if (!isMapReady()) {
			return null;
		}
		// Each threshold is the visible span scaled by the cluster size over the view size. For a
		// 1080 px wide view spanning 0.1° of longitude with width 712, lngThreshold is 0.1 × 712 /
		// 1080, about 0.066°; at zoom 4 the width becomes 854.4, giving about 0.079°.
		float w = width;
		float h = height;
		if (map.getMapStatus() == null) {
			return null;
		}
		int zoom = (int) map.getMapStatus().getZoom();
		if (zoomScale.containsKey(zoom)) {
			w = width * zoomScale.get(zoom);
			h = width * zoomScale.get(zoom);
		}
		MergeState cluster = new MergeState();
		// 求出当前地图右上角和左下角的坐标
		int actualWidth = map.getMapView().getWidth();
		int actualHeight = map.getMapView().getHeight();
		VLatLng topRight = map.getLatLngFromPoint(new Point(actualWidth, 0));
		VLatLng bottomLeft =  map.getLatLngFromPoint(new Point(0, actualHeight));
		// Returns null when the screen corners cannot be converted to coordinates, and
		// mergeCluster ignores a null request.
		if (topRight == null || bottomLeft == null) {
			return null;
		}
		// 按比例算出宽高对应的经纬度范围
		cluster.latThreshold = (topRight.latitude - bottomLeft.latitude) * h / actualHeight;
		cluster.lngThreshold = (topRight.longitude - bottomLeft.longitude) * w / actualWidth;
		cluster.center = map.getMapStatus().getCenter();
		cluster.spanLat = topRight.latitude - bottomLeft.latitude;
		cluster.spanLng = topRight.longitude - bottomLeft.longitude;
		return cluster;
	}

	public void setMarkers(List<VLatLng> markers) {
		// The list is copied so later changes by the caller do not affect clustering; a null list
		// clears all points.
		ArrayList<VLatLng> markerX = new ArrayList<VLatLng>();
		if (markers != null) {
			markerX.addAll(markers);
		}
		this.markers = markerX;
		currentCluster = createCluster();
		// Old markers stay on the map here; the render task removes those whose centers are not in
		// the new buckets.
		addedMarkers = new HashSet<VLatLng>();
		if (map.getMapStatus() != null) {
			lastStatus = map.getMapStatus().copy();
		}
		mergeCluster(currentCluster);
	}

	public void setAdapter(MarkerViewAdapter adapter) {
		if (adapter != null) {
			this.adapter = adapter;
			// Sets the back-reference so the adapter's refresh can reach refreshMarker.
			adapter.owner = this;
		}
	}

	public boolean onMarkerClick(MarkerWrapper marker) {
		boolean result = false;
		// The cluster is found through the anchor_key info stored on the marker; the method
		// returns true only when the adapter updated that cluster's view.
		Cluster cluster = keyMap.get(marker.getInfo("anchor_key"));
		if (adapter != null && cluster != null) {
			adapter.updateView(markerViews.get(cluster.center), cluster, cluster.center);
			result = true;
		}
		return result;
	}

	public void onStatusChanged(CameraState status) {
		if (MapUtils.isSameMapStatus(currentStatus, status)) {
			return;
		}
		currentStatus = status.copy();
		// A zoom change of more than 0.3 since the last merge rebuilds the clusters. Smaller
		// changes only re-render the existing buckets, and only when the center has moved more
		// than half the visible span; with spanLat 0.2, a move of 0.11 triggers that.
		if (Math.abs(lastStatus.getZoom() - status.getZoom()) > 0.3f) {
			currentCluster = createCluster();
			addedMarkers = new HashSet<VLatLng>();
			lastStatus = status.copy();
			mergeCluster(currentCluster);
		} else if (currentCluster != null && currentCluster.center != null) {
			// 中心点移动超过半个屏幕时重新显示
			if (Math.abs(currentCluster.center.latitude - status.getCenter().latitude) > currentCluster.spanLat / 2) {
				showCluster(currentCluster);
			} else if (Math.abs(currentCluster.center.longitude - status.getCenter().longitude) > currentCluster.spanLng / 2) {
				showCluster(currentCluster);
			}
		}
	}

	/** 聚合参数 */
	private static class MergeState {
		/**
		 * The lat/lng distances below which two points count as overlapping.
		 */
		double latThreshold;
		double lngThreshold;
		VLatLng center;
		double spanLat;
		double spanLng;
		boolean active = true;
		/**
		 * Maps each cluster's seed point to its cluster; null until buildClusters has run.
		 */
		HashMap<VLatLng, Cluster> buckets;

		/**
		 * Accepts points within one full span of the center on each axis: the visible area plus
		 * half a screen on every side. The point is first converted to the active provider's
		 * coordinates.
		 */
		public boolean isInBounds(VLatLng item) {
			double lat, lng;
			if (GlobalConfig.googleMap) {
				LatLng pos = item.toGoogle();
				lat = pos.latitude;
				lng = pos.longitude;
			} else {
				com.baidu.mapapi.model.LatLng pos = item.toBaidu();
				lat = pos.latitude;
				lng = pos.longitude;
			}
			return center.latitude - spanLat < lat && lat < center.latitude + spanLat
					&& center.longitude - spanLng < lng && lng < center.longitude + spanLng;
		}

		public boolean overlaps(VLatLng l1, VLatLng l2) {
			// Both axis distances must be strictly below their thresholds.
			return latThreshold - (Math.max(l1.latitude, l2.latitude) - Math.min(l1.latitude, l2.latitude)) > 0
					&& lngThreshold - (Math.max(l1.longitude, l2.longitude) - Math.min(l1.longitude, l2.longitude)) > 0;
		}

	}

	/** 图标适配器 */
	public static abstract class MarkerViewAdapter {
		private MarkerMergeManager owner;

		public abstract View createView(View convertView, Cluster cluster, VLatLng merge);

		public abstract void updateView(View convertView, Cluster cluster, VLatLng merge);

		public void refresh(VLatLng key) {
			if (owner != null) {
				owner.refreshMarker(key);
			}
		}
	}

	/** 聚类渲染 */
	private class ClusterRenderTask {
		/**
		 * Renders one MergeState; done is set when a newer render replaces it, when it fails, or
		 * when its final batch has been posted.
		 */
		MergeState cluster;
		boolean done = false;

		ClusterRenderTask(MergeState cluster) {
			this.cluster = cluster;
		}

		public void execute() {
			try {
				if (done) {
					return;
				}
				VLatLng topRight = map.getLatLngFromPoint( new Point(map.getMapView().getWidth(), 0));
				VLatLng bottomLeft = map.getLatLngFromPoint(new Point(0, map.getMapView().getHeight()));
				// Center and spans are refreshed so the bounds test uses the current viewport
				// rather than the one at clustering time.
				cluster.center = map.getMapStatus().getCenter();
				if (topRight == null || bottomLeft == null || cluster.center == null) {
					done = true;
					return;
				}
				cluster.spanLat = topRight.latitude - bottomLeft.latitude;
				cluster.spanLng = topRight.longitude - bottomLeft.longitude;
				HashSet<VLatLng> keys = new HashSet<VLatLng>();
				// The keys are copied first because removeMarkerView modifies overlays during the
				// loop.
				keys.addAll(overlays.keySet());
				for (VLatLng key : keys) {
					if (!cluster.buckets.containsKey(key)) {
						removeMarkerView(key);
					}
				}
				createRenderTask().submit();
			} catch (Exception e) {
				done = true;
				Logger.e("VMarkerMergeMgr", "AdapterTask.doTask");
			}
		}

		NamedTask createRenderTask() {
			return new NamedTask("AdapterTask.doAdapterTask") {
				ArrayList<Entry<VLatLng, Cluster>> entries = new ArrayList<Entry<VLatLng, Cluster>>();

				@Override
				public void execute() {
					// On Baidu, markers are updated straight from the task thread; on Google they
					// are handed to the main thread in batches.
					boolean baidu = !GlobalConfig.googleMap;
					Iterator<Entry<VLatLng, Cluster>> it = cluster.buckets.entrySet().iterator();
					Entry<VLatLng, Cluster> x;
					if (baidu) {
						while (it.hasNext() && !done && cluster.active) {
							x = it.next();
							updateMarker(cluster.isInBounds(x.getValue().center), x.getValue());
						}
					} else {
						while (it.hasNext() && !done && cluster.active) {
							x = it.next();
							entries.add(x);
							// Once nine entries are collected they are posted, and the worker
							// waits until the main thread clears the list, then pauses 80 ms.
							if (entries.size() > 8) {
								SdkCore.getInstance().handler.post(new Runnable() {
									@Override
									public void run() {
										publishProgress(entries);
									}
								});
								while (!entries.isEmpty()) {// 等待主线程处理完这批图标
									TimeUtils.sleep(20);
								}
								TimeUtils.sleep(80);
							}
						}
					}
				}

				@Override
				protected void onFinish() {
					super.onFinish();
					SdkCore.getInstance().handler.post(new Runnable() {
						@Override
						public void run() {
							// Posts the remaining entries (none on Baidu) and then sets done,
							// which releases a merge worker waiting on this render.
							publishProgress(entries);
							done = true;
						}
					});
				}
			};
		}

		void publishProgress(ArrayList<Entry<VLatLng, Cluster>> entries) {
			try {
				for (Entry<VLatLng, Cluster> x : entries) {
					if (done || !cluster.active) {
						break;
					}
					updateMarker(cluster.isInBounds(x.getValue().center), x.getValue());
				}
			} catch (Exception e) {
				Logger.e("VMarkerMergeMgr", "progressUpdate " + e);
			}
			// Cleared even after a failure, so the worker waiting on this batch can continue.
			entries.clear();
		}
	}

}
