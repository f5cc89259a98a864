/*
 * Links a device uuid to a user id with a nickname, alongside authority codes 0, 1 and 2. Two
 * records are equal when devUuid and userId match; id and nickName play no part, and hashCode
 * combines the same two fields.
 */
package com.bririrex.app.sdk.bz.vod.model;

/**
 * 设备用户授权
 *
 */
public class DevUserAuthorityModel {
    public static final int DEV_NOT_AUTHORITY = 0;
    public static final int DEV_AUTHORITY_BY_CUR_USER = 1;
    public static final int DEV_AUTHORITY_BY_OTHER_USER = 2;
    public int id;
    //设备Id
    public String devUuid;
    //用户Id
    public long userId;

    public String nickName;


    public DevUserAuthorityModel(){
    }

    public DevUserAuthorityModel(String devUuid, long userId,String nickName) {
        this.devUuid = devUuid;
        this.userId = userId;
        this.nickName = nickName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DevUserAuthorityModel that = (DevUserAuthorityModel) o;

        if (userId != that.userId) return false;
        return devUuid != null ? devUuid.equals(that.devUuid) : that.devUuid == null;
    }

    @Override
    public int hashCode() {
        int result = devUuid != null ? devUuid.hashCode() : 0;
        // Folds the 64-bit userId into 32 bits by XORing its high and low halves.
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        return result;
    }
}
