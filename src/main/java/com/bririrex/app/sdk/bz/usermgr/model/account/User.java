/*
 * Models an account in the SDK, with profile, contact, social and cloud fields, mapped to JSON
 * through Jackson annotations and copied through Parcelable and Serializable. The display helpers
 * getShowNickName and getShowLoginName compare this user with the current user from SdkCore's user
 * manager. They mask phone numbers, emails and third-party names unless the viewer is the
 * account's owner. getFlag hashes the login name to build local cover and background file paths.
 * equals matches on login name, phone, email and id, while simpleEquals and the self checks match
 * on id alone.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.beltetix.common.utils.MaskUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.usermgr.model.grade.GradeInfo;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.Md5Utils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class User implements Parcelable, Serializable {

    /**
     * Fixed so that serialized instances stay readable as long as the fields remain compatible;
     * changing it makes earlier serialized data fail to load.
     */
    private static final long        serialVersionUID   = -4561871293612344333L;

    /**
     * File-name prefixes that are combined with getFlag() under StoreManager.coverDir to give the
     * local background and head image paths.
     */
    public static final String COVER_BG = "bg_";
    public static final String COVER_HEAD = "user_";

    public static final int     SEX_MALE           = 1;
    public static final int     SEX_FEMALE         = 2;
    public static final int     SEX_UNKNOW         = 0;

    /**
     * This is the only field that simpleEquals, isPhoneSelfLogon and the self check in
     * getShowNickName compare. Two users that both keep the default 0 count as the same user
     * there.
     */
    public long                 id;
    @JsonProperty("loginName")
    public String               loginName;

    /**
     * Serialized under the JSON key "name" even though the field is nickName.
     */
    @JsonProperty("name")
    public String               nickName;

    public String               des                = "";

    @JsonProperty("plainPassword")
    public String               plainPassword;

    /**
     * Skipped by JSON, but still written to and read from the parcel.
     */
    @Deprecated
    @JsonIgnore
    public String               password;

    public Set<Role>            roles              = new HashSet<>();

    @JsonProperty("phoneNo")
    public String               phoneNo;                   // 手机号

    @JsonProperty("email")
    public String               email;                     // 邮箱

    @JsonProperty("location")
    public String               location           = "";

    /**
     * A HashSet, so membership depends on the hashCode and equals defined below.
     */
    @JsonProperty("friends")
    public Set<User>            friends            = new HashSet<>();

    @JsonProperty("sex")
    public int                  sex                = SEX_UNKNOW;

    @JsonProperty("groups")
    public Set<Group>           groups             = new HashSet<>();

    @JsonProperty("vcode")
    public String               vcode              = "";

    @JsonProperty("designation")
    public List<Designation> designation;

    public long                 registerDate       = 0;

    public long                 lastLoginDate      = 0;

    public String               coverPath          = "";

    @JsonProperty("backgroundPath")
    public String               backgroundPath;

    @JsonIgnore
    public String               localBackGroundPath;

    @JsonIgnore
    public long serverUserId;

    @JsonIgnore
    public String uid = "";

    @JsonIgnore
    public int authType = ThridAuthInfo.UNKNOWN_AUTH_TYPE;

    @JsonIgnore
    public String localCoverPath = "";

    @JsonIgnore
    public boolean              isSvrDirty         = false;

    /**
     * The plain points counter is written to the parcel. The pointsObj object held in point is
     * not.
     */
    public int                  points             = 0;                                       // 用户积分

    @JsonProperty("pointsObj")
    public Points point;

    @JsonIgnore
    public int                  sessionOutNum      = 0;                                       // session超出次数

    @JsonIgnore
    public long                 lastSessionRefreshData;

    public String               language;

    /**
     * Defaults to APP_SVR. DDP_HOMEPAGE_SVR is the other source value defined in this class.
     */
    public int                  fromWhere          = APP_SVR;

    @JsonIgnore
    public List<Integer>        thirdAuthInfos     = new ArrayList<>();

    // 推荐用户数量
    @JsonIgnore
    public int followNum;

    // 邀请用户数量
    @JsonIgnore
    public int inviteNum;

    @JsonIgnore
    public List<Attention>      followList         = new ArrayList<Attention>();

    @JsonIgnore
    public List<Attention>      fansList           = new ArrayList<Attention>();

    public int                  attentionType      = 0;

    @JsonIgnore
    public int couponNum;

    public long lockTime;

    // 密保信息
    @JsonIgnore
    public SecrecyInfo secrecyInfo = new SecrecyInfo();

    @JsonProperty("bindAccount")
    public BindAccount bindAccount = new BindAccount();

    public int                  loginDays;

    @JsonProperty("grade")
    public GradeInfo grade = new GradeInfo();


    // 登陆标识
    @JsonIgnore
    public boolean              isLogon            = false;

    @JsonIgnore
    public boolean              isManualLogout     = false;

    public static final int APP_SVR = 1;
    public static final int DDP_HOMEPAGE_SVR = 2;

    /**
     * Status codes stored in status. New instances start as USER_HEALTH.
     */
    public static final int USER_HEALTH = 0;
    public static final int USER_LOCKED = 1;
    public static final int USER_DEL = 2;
    public static final int USER_UNACTIVATED = 3; // 未激活
    public static final int USER_BANNED_TO_POST = 4; // 被禁止发表话题

    public int status = USER_HEALTH;

    @JsonProperty("temporaryContact")
    public String temporaryContact;

    public String cloudName;
    public String cloudPassword;

    public User() {
    }

    @JsonIgnore
    public String getFlag() {
        // Concatenating with "" turns a null loginName into the text "null", so a hash is always
        // computed. Every user without a login name therefore shares one flag and one set of local
        // image paths.
        return Md5Utils.md5Utf8(loginName + "");
    }

    @JsonIgnore
    public String getLocalDftCoverPath() {
        // Gives coverDir + "user_" + flag + ".jpg". getLocalBgPath differs only in using the "bg_"
        // prefix.
        return StoreManager.coverDir + COVER_HEAD + getFlag() + ".jpg";
    }

    @JsonIgnore
    public String getLocalBgPath() {
        return  StoreManager.coverDir + COVER_BG + getFlag() + ".jpg";
    }

    @JsonIgnore
    public String getShowNickName () {
        String showNickName = "";
        // An empty nickName yields "". A nickName equal to loginName is masked by the login-name
        // rules instead.
        if (!StringUtils.isEmpty(nickName)) {
            if (nickName.equals(loginName)) {
                showNickName = getShowLoginName();
            } else {
                // Needs SdkCore's user manager to be ready. The logged-in owner, matched by id,
                // sees their own nickname unmasked.
                User user = SdkCore.getInstance().userMgr.getCurrentUser();
                if (user != null && user.isLogon && user.simpleEquals(this)) {
                    showNickName = nickName;
                } else if (StringUtils.isMobile(nickName)){
                    // Phone-like nicknames under 6 characters become "......". At 6 or 7
                    // characters, every character is kept and dots are inserted after the third.
                    // At 8 or more, the last 8 characters are dropped except the final 2, so
                    // "12345678901" becomes "123......01".
                    if (nickName.length() < 6) {
                        showNickName = "......";
                    } else if (nickName.length() < 8){
                        showNickName = nickName.substring(0, 3) + "......" + nickName.substring(3, nickName.length());
                    } else {
                        showNickName = nickName.substring(0, nickName.length() - 8) + "......" + nickName.substring(nickName.length() - 2, nickName.length());
                    }
                } else if (MaskUtils.isValidEmail(nickName)) {
                    showNickName = MaskUtils.maskText(nickName);
                } else {
                    showNickName = nickName;
                }
            }
        }
        return showNickName;
    }

    @JsonIgnore
    public String getShowLoginName () {
        String showLoginName = "";
        // An empty login name yields "". The logged-in owner, compared here by loginName rather
        // than by id, sees the full name.
        if (!StringUtils.isEmpty(loginName)) {
            User user = SdkCore.getInstance().userMgr.getCurrentUser();
            if (user != null && user.isLogon && loginName.equals(user.loginName)) {
                //自己
                showLoginName = loginName;
            } else {
                // getAuthType finds the same prefix that isAuthUserName just matched. The prefix
                // is kept with at most three following characters, so "wechat-abcdef" gives
                // "wechat-abc...." and "wechat-ab" gives "wechat-....".
                if (ThridAuthInfo.isAuthUserName(loginName)) {
                    String authPre = ThridAuthInfo.getAuthPre(ThridAuthInfo.getAuthType(loginName));
                    if (loginName.contains(authPre)) {
                        if (loginName.length() - authPre.length() > 3) {
                            showLoginName = loginName.substring(0, authPre.length() + 3) + "....";
                        } else {
                            showLoginName = authPre + "....";
                        }
                    } else {
                        Logger.e("User", loginName + " " + authType + " pre and type unmatched.");
                        showLoginName = authPre + "....";
                    }
                } else {
                    // Applies the same phone masking as getShowNickName, here to the login name.
                    if (StringUtils.isMobile(loginName)) {
                        //非第三方登录, 并且手机号登录
                        if (loginName.length() < 6) {
                            showLoginName = "......";
                        } else if (loginName.length() < 8){
                            showLoginName = loginName.substring(0, 3) + "......" + loginName.substring(3, loginName.length());
                        } else {
                            showLoginName = loginName.substring(0, loginName.length() - 8) + "......" + loginName.substring(loginName.length() - 2, loginName.length());
                        }
                    } else if (MaskUtils.isValidEmail(loginName)) {
                        //非第三方登录, 并且邮箱登录
                        showLoginName = MaskUtils.maskText(loginName);
                    } else {
                        // Any login name that is neither third-party, phone nor email is masked
                        // with MaskUtils.maskMiddle.
                        showLoginName = MaskUtils.maskMiddle(loginName);
                    }
                }
            }
        }
        return showLoginName;
    }

    @JsonIgnore
    public boolean isRegisterTopvdn () {
        // A cloudName that is null, empty or the literal text "null" counts as not registered.
        if (StringUtils.isEmpty(cloudName) || "null".equals(cloudName)) {
            return false;
        }
        return true;
    }

    @JsonIgnore
    public String getUserNameForFile () {
        // Joins the two masked display forms with an underscore, each passed through
        // StringUtils.cleanAndTruncate with a limit of 20.
        return StringUtils.cleanAndTruncate(getShowNickName(), 20) + "_" + StringUtils.cleanAndTruncate(getShowLoginName(), 20);
    }

    @JsonIgnore
    public int getShowDesignationType() {
        // Returns the largest Designation.type, or -1 when the list is null or empty.
        int maxType = -1;
        if (designation != null) {
            for (Designation d : designation) {
                maxType = d.type > maxType ? d.type : maxType;
            }
        }
        return maxType;
    }

    @JsonIgnore
    public String getTemporaryContact() {
        // Falls back in this order: temporaryContact, phoneNo, bindAccount.bindPhoneNo, then "".
        // bindAccount is null-checked first because it can be null.
        return !StringUtils.isEmpty(temporaryContact) ? temporaryContact : !StringUtils.isEmpty(phoneNo) ? phoneNo
                        : bindAccount != null && !StringUtils.isEmpty(bindAccount.bindPhoneNo)
                                        ? bindAccount.bindPhoneNo : "";
    }

    @JsonIgnore
    public boolean isPhoneSelfLogon () {
        // True only when a current user is logged in and has the same id as this user.
        User user = SdkCore.getInstance().userMgr.getCurrentUser();
        if (user != null && user.isLogon && simpleEquals(user)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only loginName, phoneNo and email. A null value adds 0, the same as "".hashCode(),
        // so users that equals treats alike (null versus empty) still share a hash. Leaving out id
        // is allowed because equals is stricter.
        result = prime * result + ((loginName == null) ? 0 : loginName.hashCode());
        result = prime * result + ((phoneNo == null) ? 0 : phoneNo.hashCode());
        result = prime * result + ((email == null) ? 0 : email.hashCode());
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
        User other = (User) obj;
        // For each of loginName, phoneNo and email, null and empty count as the same value, and a
        // non-empty value must match exactly. id must match as well.
        if (StringUtils.isEmpty(loginName)) {
            if (!StringUtils.isEmpty(other.loginName))
                return false;
        } else if (StringUtils.isEmpty(other.loginName) || !loginName.equals(other.loginName))
            return false;
        if (StringUtils.isEmpty(phoneNo)) {
            if (!StringUtils.isEmpty(other.phoneNo))
                return false;
        } else if (StringUtils.isEmpty(other.phoneNo) || !phoneNo.equals(other.phoneNo))
            return false;
        if (StringUtils.isEmpty(email)) {
            if (!StringUtils.isEmpty(other.email))
                return false;
        } else if (StringUtils.isEmpty(other.email) || !email.equals(other.email))
            return false;
        if (id != other.id)
            return false;
        return true;
    }

    /**
     * Compares identity by id only, ignoring names and contacts. The self checks in this class
     * rely on it.
     */
    public boolean simpleEquals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        User other = (User) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Nested collections such as friends, groups and the follow lists are printed through
        // their elements' own toString.
        StringBuilder builder = new StringBuilder();
        builder.append("User{id=");
        builder.append(id);
        builder.append(", loginName='");
        builder.append(loginName);
        builder.append("', nickName='");
        builder.append(nickName);
        builder.append("', des='");
        builder.append(des);
        builder.append("'', password='");
        builder.append(password);
        builder.append("', roles=");
        builder.append(roles);
        builder.append(", phoneNo='");
        builder.append(phoneNo);
        builder.append("', email='");
        builder.append(email);
        builder.append("', location='");
        builder.append(location);
        builder.append("', friends=");
        builder.append(friends);
        builder.append(", sex=");
        builder.append(sex);
        builder.append(", groups=");
        builder.append(groups);
        builder.append(", isLogon=");
        builder.append(isLogon);
        builder.append(", isManualLogout=");
        builder.append(isManualLogout);
        builder.append(", vcode='");
        builder.append(vcode);
        builder.append("', designation=");
        builder.append(designation);
        builder.append(", registerDate=");
        builder.append(registerDate);
        builder.append(", lastLoginDate=");
        builder.append(lastLoginDate);
        builder.append(", coverPath='");
        builder.append(coverPath);
        builder.append("', uid='");
        builder.append(uid);
        builder.append("', authType=");
        builder.append(authType);
        builder.append(", localCoverPath='");
        builder.append(localCoverPath);
        builder.append("', isSvrDirty=");
        builder.append(isSvrDirty);
        builder.append(", points=");
        builder.append(points);
        builder.append(", point=");
        builder.append(point);
        builder.append(", sessionOutNum=");
        builder.append(sessionOutNum);
        builder.append(", language='");
        builder.append(language);
        builder.append("', fromWhere=");
        builder.append(fromWhere);
        builder.append(", followNum=");
        builder.append(followNum);
        builder.append(", inviteNum=");
        builder.append(inviteNum);
        builder.append(", followList=");
        builder.append(followList);
        builder.append(", fansList=");
        builder.append(fansList);
        builder.append(", attentionType=");
        builder.append(attentionType);
        builder.append(", status=");
        builder.append(status);
        builder.append(", lockTime=");
        builder.append(lockTime);
        builder.append(", temporaryContact='");
        builder.append(temporaryContact);
        builder.append("'}");
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match User(Parcel) field for field. Fields not written here, such
        // as roles, friends, groups, lastLoginDate, language, uid, authType, status and point, are
        // not carried.
        dest.writeLong(id);
        dest.writeString(loginName);
        dest.writeString(nickName);
        dest.writeString(des);

        dest.writeString(plainPassword);
        dest.writeString(password);
        dest.writeString(phoneNo);
        dest.writeString(email);
        dest.writeString(location);

        dest.writeInt(sex);
        dest.writeString(vcode);
        // writeTypedList stores a null list as a marker. createTypedArrayList on the reading side
        // then returns null, so a null designation survives the round trip.
        dest.writeTypedList(designation);
        dest.writeLong(registerDate);
        dest.writeString(coverPath);
        dest.writeString(backgroundPath);
        dest.writeString(localBackGroundPath);
        dest.writeString(localCoverPath);
        dest.writeInt(points);
        dest.writeInt(fromWhere);
        dest.writeInt(followNum);
        dest.writeInt(inviteNum);
        dest.writeInt(attentionType);
        dest.writeString(temporaryContact);
        dest.writeString(cloudName);
        dest.writeString(cloudPassword);

        // Nested Parcelables go last, in the same order the constructor reads them.
        dest.writeParcelable(secrecyInfo, flags);
        dest.writeParcelable(bindAccount, flags);
        dest.writeParcelable(grade, flags);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }

        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

    };

    /**
     * Field initializers run before this body, so fields missing from the parcel keep their
     * declared defaults. For example, isLogon stays false, status stays USER_HEALTH, and roles,
     * friends and groups are empty sets. Fields without initializers, such as language, stay null
     * or 0.
     */
    protected User(Parcel in) {
        this.id = in.readLong();
        this.loginName = in.readString();
        this.nickName = in.readString();
        this.des = in.readString();

        this.plainPassword = in.readString();
        this.password = in.readString();
        this.phoneNo = in.readString();
        this.email = in.readString();
        this.location = in.readString();

        this.sex = in.readInt();
        this.vcode = in.readString();
        this.designation = in.createTypedArrayList(Designation.CREATOR);
        this.registerDate = in.readLong();
        this.coverPath = in.readString();
        this.backgroundPath = in.readString();
        this.localBackGroundPath = in.readString();
        this.localCoverPath = in.readString();
        this.points = in.readInt();
        this.fromWhere = in.readInt();
        this.followNum = in.readInt();
        this.inviteNum = in.readInt();
        this.attentionType = in.readInt();
        this.temporaryContact = in.readString();
        this.cloudName = in.readString();
        this.cloudPassword = in.readString();

        // Each nested object is read with its own class's loader. A null written for one comes
        // back null and replaces the default instance.
        this.secrecyInfo = in.readParcelable(SecrecyInfo.class.getClassLoader());
        this.bindAccount = in.readParcelable(BindAccount.class.getClassLoader());
        this.grade = in.readParcelable(GradeInfo.class.getClassLoader());
    }
}
