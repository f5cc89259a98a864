/*
 * Groups points around a first point, which is both the cluster's center and its first item;
 * equality and hashing depend on that center alone.
 */
package com.bririrex.app.sdk.bz.cluster;

import java.util.ArrayList;

public class Cluster {
	public VLatLng center;
	public int count;
	public ArrayList<VLatLng> items;

	public Cluster(VLatLng center) {
		super();
		items = new ArrayList<VLatLng>();
		this.center = center;
		// The center counts as an item, so count starts at 1 and getItemData includes the center's
		// tag.
		addItem(center);
	}
	
	public void addItem(VLatLng item){
		items.add(item);
		// count matches items.size() as long as items are added only here.
		count++;
	}
	
	public ArrayList<Object> getItemData(){
		ArrayList<Object> list = new ArrayList<>();
		for(VLatLng item : items){
			list.add(item.tag);
		}
		
		return list;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((center == null) ? 0 : center.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Cluster other = (Cluster) obj;
		if (center == null) {
			if (other.center != null)
				return false;
		} else if (!center.equals(other.center))
			return false;
		return true;
	}
	
	
}
