/*
 * Stores a shop's identity, contact data, cover image path and coordinates, and supplies the
 * coordinates as a VLatLng tagged with gpsType. Equality and hashing use only id, so two objects
 * with the same id match even when every other field differs.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.bz.cluster.VLatLng;

import java.io.Serializable;

public class VShopLocation implements Serializable{
    /**
     * 商家Id
     */
    public long id = -1;
    /**
     * 商家名称
     */
    public String name;
    /**
     * 商家地址
     */
    public String address;
    /**
     * 商家电话
     */
    public String phone1;
    /**
     * 商家电话
     */
    public String phone2;
    /**
     * 商家纬度
     */
    public double latitude;
    /**
     * 商家经度
     */
    public double longitude;
    /**
     * 商家封面图片地址
     */
    public String coverPath;
    /**
     * 坐标类型
     */
    public int gpsType = 1;
    
    public VLatLng getLatLng(){
        return new VLatLng(latitude, longitude, gpsType);
    }
    
    private static final long serialVersionUID = 2205392989134168533L;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For the default id -1, id ^ (id >>> 32) has its low 32 bits all zero, so the int cast
        // gives 0 and the hash is 31; all shops still at id -1 hash alike and compare equal.
        result = prime * result + (int) (id ^ (id >>> 32));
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
        VShopLocation other = (VShopLocation) obj;
        if (id != other.id)
            return false;
        return true;
    }
    
}
