/*
 * Holds the profile returned by a third-party login, and maps between numeric provider types and
 * the login-name prefixes that mark such accounts. getAuthPre turns a type into its prefix.
 * getAuthType and isAuthUserName read a prefix back from a name. The Parcelable members copy part
 * of the profile through an Android Parcel.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.utils.StringUtils;

public class ThridAuthInfo implements Parcelable {
    /**
     * Each provider type below pairs with the prefix for the same provider in the next group.
     * getAuthPre and getAuthType keep that pairing in both directions.
     */
    public static final int UNKNOWN_AUTH_TYPE = -1;
    public static final int WECHAT_AUTH_TYPE = 1;
    public static final int WEIBO_AUTH_TYPE = 2;
    public static final int FACEBOOK_AUTH_TYPE = 3;
    public static final int INSTAGRAM_AUTH_TYPE = 4;
    public static final int TWITTER_AUTH_TYPE = 5;
    
    public static final String UNKNOW_AUTH_PRE = "unknown-";
    public static final String WECHAT_AUTH_PRE = "wechat-";
    public static final String WEIBO_AUTH_PRE = "weibo-";
    public static final String FACEBOOK_AUTH_PRE = "facebook-";
    public static final String INSTAGRAM_AUTH_PRE = "instagram-";
    public static final String TWITTER_AUTH_PRE = "twitter-";
    
    /**
     * Defaults to the WeChat type, not UNKNOWN_AUTH_TYPE, so an instance whose type is never set
     * reports WeChat.
     */
    public int authType = WECHAT_AUTH_TYPE;      //第三方授权类型
    public String nickName;                      //昵称
    public String headImgUrl;                    //头像
    public String uid;                           //微信的：openid；微博的：uid；qq: openId
    public String location;                      //地理位置
    public String des;                        //个性签名
    /**
     * Stays -1 unless set, which differs from User.SEX_UNKNOW (0).
     */
    public int sex = -1;

    /**
     * Precondition: nickName is non-null, because startsWith is called on it directly. Only the
     * five provider prefixes count, so a name starting with the unknown prefix returns false.
     */
    public static Boolean isAuthUserName(String nickName) {
       if (nickName.startsWith(WECHAT_AUTH_PRE) || nickName.startsWith(WEIBO_AUTH_PRE)
               || nickName.startsWith(FACEBOOK_AUTH_PRE) || nickName.startsWith(INSTAGRAM_AUTH_PRE) || nickName.startsWith(
                TWITTER_AUTH_PRE))
          return true;
       return false;
    }

    @JsonIgnore
    public static String getAuthPre(int authType) {
        String authPre;
        // Any value outside 1 to 5, including UNKNOWN_AUTH_TYPE, falls to the unknown prefix. For
        // example, 7 gives "unknown-".
        switch (authType) {
            case WECHAT_AUTH_TYPE:
                authPre = WECHAT_AUTH_PRE;
                break;
            case WEIBO_AUTH_TYPE:
                authPre = WEIBO_AUTH_PRE;
                break;
            case FACEBOOK_AUTH_TYPE:
                authPre = FACEBOOK_AUTH_PRE;
                break;
            case INSTAGRAM_AUTH_TYPE:
                authPre = INSTAGRAM_AUTH_PRE;
                break;
            case TWITTER_AUTH_TYPE:
                authPre = TWITTER_AUTH_PRE;
                break;
            default:
                authPre = UNKNOW_AUTH_PRE;
                break;
        }
        
        return authPre;
    }

    @JsonIgnore
    public static int getAuthType(String loginName) {
        int authType = UNKNOWN_AUTH_TYPE;
        // A null or empty name stays UNKNOWN_AUTH_TYPE. Otherwise the first matching prefix wins,
        // so "weibo-x9" gives 2.
        if (!StringUtils.isEmpty(loginName)) {
            if ( loginName.startsWith(WECHAT_AUTH_PRE)) {
                authType =  WECHAT_AUTH_TYPE ;
            } else if ( loginName.startsWith(WEIBO_AUTH_PRE)) {
                authType = WEIBO_AUTH_TYPE;
            } else if ( loginName.startsWith(FACEBOOK_AUTH_PRE)) {
                authType = FACEBOOK_AUTH_TYPE;
            } else if ( loginName.startsWith(INSTAGRAM_AUTH_PRE)) {
                authType = INSTAGRAM_AUTH_TYPE;
            } else if ( loginName.startsWith(TWITTER_AUTH_PRE)) {
                authType = TWITTER_AUTH_TYPE;
            }
        }
        return authType;
    }

    public static final Parcelable.Creator<ThridAuthInfo> CREATOR = new Parcelable.Creator<ThridAuthInfo>() {

        @Override
        public ThridAuthInfo[] newArray(int size) {
            return new ThridAuthInfo[size];
        }

        @Override
        public ThridAuthInfo createFromParcel(Parcel in) {
            // Reads in the exact order writeToParcel writes: an int, three strings, then an int.
            // location and des are not in the parcel, so they stay null here.
            ThridAuthInfo user = new ThridAuthInfo();
            user.authType = in.readInt();
            user.nickName = in.readString();
            user.headImgUrl = in.readString();
            user.uid = in.readString();
            user.sex = in.readInt();
            return user;
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel, so a new field must be added at the same position
        // in both.
        dest.writeInt(authType);
        dest.writeString(nickName);
        dest.writeString(headImgUrl);
        dest.writeString(uid);
        dest.writeInt(sex);
    }

    @Override
    public String toString() {
        return "ThridAuthInfo [authType=" + authType + ", nickName=" + nickName + ", headImgUrl=" + headImgUrl
                + ", uid=" + uid + ", sex=" + sex + ", location=" + location + ", des=" + des + "]";
    }

   
}
