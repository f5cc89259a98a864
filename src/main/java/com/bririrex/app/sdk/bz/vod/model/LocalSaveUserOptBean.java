/*
 * Records one user operation on a device stored locally, tagged with one of three operation types
 * and whether it has reached the server. Equality and hash cover userServerId, devUuid and
 * operateType only, while ordering follows optTime, so two equal records can still compare as
 * different by time.
 */
package com.bririrex.app.sdk.bz.vod.model;

/**
 *上一次本地存储的操作记录
 */
public class LocalSaveUserOptBean implements Comparable<LocalSaveUserOptBean>{
    public int     id;
    public long      userServerId;//服务器用户Id

    public String  devUuid;

    public int     operateType;

    //是否已经同步到服务器
    public boolean isSyncServer;

    public long optTime;

    //操作类型
    public static final int OPERATE_TYPE_AUTHORITY_REMOTE = 1;
    public static final int OPERATE_TYPE_BIND_REMOTE = 2;
    public static final int OPERATE_TYPE_DELETE_REMOTE = 0;


    public LocalSaveUserOptBean(long userServerId, String devUuid,int operateType,boolean isSyncServer) {
        this.userServerId = userServerId;
        this.devUuid = devUuid;
        this.operateType = operateType;
        this.isSyncServer = isSyncServer;
        // Stamped at construction; the no-argument constructor leaves optTime at 0.
        this.optTime = System.currentTimeMillis();
    }

    public LocalSaveUserOptBean(){

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalSaveUserOptBean that = (LocalSaveUserOptBean) o;

        if (userServerId != that.userServerId) return false;
        if (operateType != that.operateType) return false;
        // devUuid must be non-null here and in hashCode, since both dereference it.
        return devUuid.equals(that.devUuid);

    }

    @Override
    public int compareTo(LocalSaveUserOptBean that) {
        if(that.optTime<this.optTime){
            return 1;
        }else if(that.optTime>optTime){
            return -1;
        }
        return 0;
    }

    @Override
    public int hashCode() {
        int result = (int) (userServerId ^ (userServerId >>> 32));
        result = 31 * result + devUuid.hashCode();
        result = 31 * result + operateType;
        return result;
    }

    @Override
    public String toString() {
        return "LocalSaveUserOptBean{" +
                "id=" + id +
                ", userServerId=" + userServerId +
                ", devUuid='" + devUuid + '\'' +
                ", operateType=" + operateType +
                ", isSyncServer=" + isSyncServer +
                ", optTime=" + optTime +
                '}';
    }
}
