package com.bririrex.app.sdk.bz.feedback.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

/**
 * One message within a feedback conversation. Sorting puts the newest first, as for Feedback.
 */
public class FeedbackMsg implements Serializable, Comparable<FeedbackMsg> {
    private static final long serialVersionUID = 1L;
    public long id;
    /** the feedback this message belongs to */
    public long feedbackId;
    public String msg;
    /** ms */
    public long commitDate;
    /** author */
    public User user;
    public User replyToUser;
    public boolean isNew;

    @Override
    public int compareTo(FeedbackMsg another) {
        return Long.compare(another.commitDate, commitDate);
    }
}
