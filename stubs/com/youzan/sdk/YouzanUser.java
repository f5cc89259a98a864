package com.youzan.sdk;

/** Stand-in for the Youzan shop SDK's user (no registry serves the SDK). */
public class YouzanUser {
    private String userId, userName, avatar, nickName, telephone;
    private int gender;

    public void setUserId(String v) { userId = v; }
    public void setUserName(String v) { userName = v; }
    public void setAvatar(String v) { avatar = v; }
    public void setGender(int v) { gender = v; }
    public void setNickName(String v) { nickName = v; }
    public void setTelephone(String v) { telephone = v; }
    public String getUserId() { return userId; }
}
