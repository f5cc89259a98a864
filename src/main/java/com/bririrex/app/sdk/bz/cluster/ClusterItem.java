/*
 * Groups map markers whose boxes overlap at a zoom level and collects their data objects. cluster
 * tries each marker against the key of every existing group through merge. merge applies the type
 * rules, then calls overlaps, which calls updateBounds to rebuild both items' boxes. A marker that
 * merges with no key starts a new group keyed by itself.
 */
package com.bririrex.app.sdk.bz.cluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterItem {
	public static int          TYPE_PLAIN             = 0;
	public static int          TYPE_PAIR_A            = 1, TYPE_2 = 2, TYPE_PAIR_B = 3;
	public static int          TYPE_4                 = 4, TYPE_5 = 5, TYPE_6 = 6, TYPE_7 = 7, TYPE_8 = 8, TYPE_9 = 9;
	private Bounds             max                    = new Bounds();
	private Bounds             min                    = new Bounds();
	private double             halfWidth, halfHeight;
	private int                height, width;
	public int                 type                   = TYPE_PLAIN;

	public Object              data;
	public final VLatLng       center;

	public static class Bounds {
		double xCoord, yCoord;
	}

	public boolean updateBounds(ZoomLevel level) {
		if (center == null || level == null)
			return false;

		// Converts width and height, given in the units of screenWidth and screenHeight, into
		// coordinate offsets; e.g. at Google zoom 10 a width of 72 gives 0.557346 * 72 / 720 =
		// 0.0557346.
		halfWidth = level.spanY * width / level.screenWidth;
		halfHeight = level.spanX * height / level.screenHeight;

		final VLatLng latLng = center.convertToGpsType();

		// The box is halfWidth wide and centred on the longitude, and runs from the latitude up to
		// latitude + halfHeight.
		max.yCoord = latLng.latitude + halfHeight;
		max.xCoord = latLng.longitude + halfWidth / 2;

		min.yCoord = latLng.latitude;
		min.xCoord = latLng.longitude - halfWidth / 2;

		return true;
	}

	/**
	 * See if two items would overlap
	 */
	public static boolean overlaps(ZoomLevel level, ClusterItem item1, ClusterItem item2) {
		boolean result = false;
		if (item1 != null && item2 != null && item1.updateBounds(level) && item2.updateBounds(level)) {
			// Two intervals intersect when their combined span is shorter than the sum of their
			// lengths; e.g. [0, 1] and [0.5, 1.5] span 1.5 < 2, while edges that only touch do not
			// count.
			final boolean p1 = Math.max(item1.max.xCoord, item2.max.xCoord) - Math.min(item1.min.xCoord, item2.min.xCoord) < item1.halfWidth
					+ item2.halfWidth;
			final boolean p2 = Math.max(item1.max.yCoord, item2.max.yCoord) - Math.min(item1.min.yCoord, item2.min.yCoord) < item1.halfHeight
					+ item2.halfHeight;
			result = p1 && p2;
		}
		return result;
	}

	public static ClusterItem merge(ZoomLevel level,ClusterItem item1, ClusterItem item2) {
		ClusterItem result = null;
		if(item1 == null && item2 == null){
			result = null;
		}
		else if(item1 == null){
			result = item2;
		}
		else if(item2 == null){
			result = item1;
		}
		else if(  ((item1.type == TYPE_PAIR_A || item2.type == TYPE_PAIR_A) || (item1.type == TYPE_PAIR_B || item2.type == TYPE_PAIR_B))  &&  item1.type != item2.type ){
			result = null; // pair types only merge with the same type
		}
		else if(
			item1.type == TYPE_4 || item2.type == TYPE_4 ||
			item1.type == TYPE_5 || item2.type == TYPE_5 ||
			item1.type == TYPE_6 || item2.type == TYPE_6 ||
			item1.type == TYPE_7 || item2.type == TYPE_7 
		)
		{
			result = null; // these types are never merged
		}
		else if(overlaps(level, item1, item2)){
			// The merged item sits at the midpoint of the two centers, with averaged size and
			// item1's gpsType.
			double lat = (item1.center.latitude + item2.center.latitude)/2;
			double lng = (item1.center.longitude + item2.center.longitude)/2;
			int w = (item1.width + item2.width)/2;
			int h = (item1.height + item2.height)/2;
			result = new ClusterItem(item1.type, new VLatLng(lat,lng,item1.center.gpsType), w, h);
		}
		else{
			result = null;
		}
		return result;
		
	}
	
	public static class ClusterGroup {
		public int                          count;
		public final ArrayList<Object> objects = new ArrayList<>();

		ClusterGroup add(Object item) {
			count++;
			objects.add(item);
			return this;
		}

		public Object getFirst() {
			return objects.isEmpty() ? null : objects.get(0);
		}
	}
	
	/**
	 * Perform the clustering for a given map zoom level and a list of markers
	 */
	public static HashMap<ClusterItem, ClusterGroup> cluster(ZoomLevel level, List<ClusterItem> list) {
		HashMap<ClusterItem, ClusterGroup> result = new HashMap<>();
		
		List<ClusterItem> list2 = new ArrayList<>();
		list2.addAll(list);
		
		ClusterItem tmp = null;
		for (ClusterItem m1 : list2) {
			tmp = null;
			// ClusterItem keys hash by identity, so map order is not list order, and a marker that
			// overlaps several groups joins whichever group comes first.
			for (Map.Entry<ClusterItem, ClusterGroup> entry : result.entrySet()) {
				// Only whether merge succeeds is used, and the key keeps its first marker's
				// position and size.
				tmp = merge(level, entry.getKey(), m1);
				if (tmp != null) {
					entry.getValue().add(m1.data);
					break;
				}
			}
			if (tmp == null) {
				result.put(m1, new ClusterGroup().add(m1.data));
			}
		}
		return result;
	}
	
	public ClusterItem(int type, VLatLng center, int width, int height) {
		super();
		this.center = center;
		this.height = height;
		this.width = width;
		this.type = type;
	}

	public ClusterItem(VLatLng center, int width, int height) {
		this(TYPE_PLAIN, center, width, height);
	}
	
	public ClusterItem setData(Object data) {
		this.data = data;
		return this;
	}
}
