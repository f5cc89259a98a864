/*
 * Represents one comment: its author, the user it replies to, its text, its commit time and
 * fragId. Identity comes from id alone, because equals and hashCode ignore every other field.
 * compareTo orders comments by commitDate with the newest first. The two User references travel
 * inside the parcel as nested Parcelables.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

/**
 * 动态分享评论
 *
 */
public class ResComment implements Parcelable, Serializable, Comparable<ResComment> {
    private static final long serialVersionUID = 6568377650023894860L;
    /* 评论ID*/
    public long id = -1;
    /* 评论用户*/
    public User user;
    /* 行程ID*/
    public long fragId;
    /* 评论内容*/
    public String comment;
    /* 回复“评论”的用户*/
    public User replyToUser;
    /* 提交时间*/
    public long commitDate;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the order writeToParcel writes them; a null user written by writeParcelable
     * comes back as null.
     */
    public static final Creator<ResComment> CREATOR = new Creator<ResComment>() {
        public ResComment createFromParcel(Parcel in) {

            ResComment fc = new ResComment();
            fc.id = in.readLong();
            fc.user = in.readParcelable(getClass().getClassLoader());
            fc.fragId = in.readLong();
            fc.comment = in.readString();
            fc.replyToUser = in.readParcelable(getClass().getClassLoader());
            fc.commitDate = in.readLong();

            return fc;
        }

        public ResComment[] newArray(int size) {
            return new ResComment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(user, 0);
        dest.writeLong(fragId);
        dest.writeString(comment);
        dest.writeParcelable(replyToUser, 0);
        dest.writeLong(commitDate);
    }

    /**
     * The hash uses only id, consistent with equals; every comment still at the default id -1
     * hashes alike and compares equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ResComment other = (ResComment) obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(ResComment another) {
        // Example: commitDate 2000 against 1000 gives a difference of 1000 and returns -1, so the
        // later comment sorts first. Equal dates return 0 whatever the ids, and a stable sort
        // keeps such comments in their existing order.
        long code = commitDate - another.commitDate;
        if (code > 0) {
            return -1;
        } else if (code < 0) {
            return 1;
        }
        return 0;
    }
}
