/*
 * Holds one feedback session: who sent it, from which device and client, its text, status, FAQ
 * link, message count and log name, plus an in-memory message list kept free of duplicate message
 * ids. update copies another session's data onto this one, and compareTo orders sessions newest
 * first by feedbackDate, so a sorted list starts with the latest.
 */
package com.bririrex.app.sdk.bz.feedback.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalClient;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 一个反馈会话
 */
public class Feedback implements Comparable<Feedback>{
	/**
	 * 反馈扩展
	 */
	public int type = 0;

	/**
	 * 反馈用户
	 */
	@JsonIgnore
	public User user;
	/**
	 * 反馈设备
	 */
	public TerminalDevice terminalDev;
	/**
	 * 手机设备信息
	 */
	public TerminalClient terminalClient;
	/**
	 * 反馈描述
	 */
	public String feedbackDes;
	/**
	 * 反馈生成时间
	 */
	@JsonFormat(pattern="yyyy-MM-dd HH:mm:ss",timezone="GMT+08:00")  
	public Date feedbackDate;
	/**
	 * 当前状态
	 */
	public FEEDBACK_STATUS status = FEEDBACK_STATUS.open;
	/**
	 * FAQ链接
	 */
	public String faqLink = "";
	/**
	 * 此反馈的消息条数
	 */
	public long msgCount;
	/**
	 * 日志文件名
	 */
	public String logName;

	public long id;

	@JsonIgnore
	public List<FeedbackMsg> msgList = new ArrayList<>();

	/**
	 * Adds each message in turn through addMsg2MsgList, so repeats inside the argument itself are
	 * dropped too: an id that appears twice in the input ends up in the list once.
	 */
	public void add2MsgList(List<FeedbackMsg> msgList){
		for (FeedbackMsg fekdbackMsg : msgList) {
			addMsg2MsgList(fekdbackMsg);
		}
	}

	/**
	 * Linear scan comparing ids with ==, so one add costs O(n) and adding n messages costs O(n²).
	 * The first message with a given id is kept and later ones are ignored.
	 */
	public void addMsg2MsgList(FeedbackMsg feedbackMsg){
		boolean exist = false;
		for (FeedbackMsg fekdbackMsg : msgList) {
			if(fekdbackMsg.id == feedbackMsg.id){
				exist = true;
				break;
			}
		}
		if(!exist){
			msgList.add(feedbackMsg);
		}
	}

	/**
	 * Copies the other session's fields onto this one, leaving id, type, feedbackDate and logName
	 * as they were. A null argument changes nothing.
	 */
	public void update(Feedback feedback){
		if(feedback!=null){
			this.user = feedback.user;
			this.terminalDev = feedback.terminalDev;
			this.terminalClient = feedback.terminalClient;
			this.feedbackDes = feedback.feedbackDes;
			this.status = feedback.status;
			this.faqLink = feedback.faqLink;
			this.msgCount = feedback.msgCount;
			// The other object's list is assigned rather than copied, so later adds through either
			// object show up in both.
			this.msgList = feedback.msgList;
		}
	}

	@Override
	public String toString() {
		return "Feedback [user=" + user + ", terminalDev=" + terminalDev
				+ ", terminalClient=" + terminalClient + ", feedbackDes="
				+ feedbackDes + ", feedbackDate=" + feedbackDate + ", status="
				+ status + ", id=" + id + ", faqLink=" + faqLink + ", type="+type
				+ ", msgCount=" + msgCount + ", msgList=" + msgList + "]";
	}

	/**
	 * 反馈状态
	 */
	public enum FEEDBACK_STATUS{
		open,	/** 正准备处理组件 */
		refuse,	/** 拒绝问题(被 忽略）*/
		planded,/** 计划修复 */
		close,	/** 关闭反馈 */
	}

	/**
	 * Orders newest first: a later date sorts before an earlier one. A null argument or a null own
	 * date gives -1, two null dates give 0, and a null date on the other side only gives 1.
	 */
	@Override
	public int compareTo(Feedback another) {
		if(another==null || this.feedbackDate==null){
			return (another!=null && another.feedbackDate==null)?0:-1;
		}else if(another.feedbackDate==null){
			return 1;
		}else if((this.feedbackDate.getTime() - another.feedbackDate.getTime()) > 0){
			return -1;
		}else{
			return (this.feedbackDate.getTime() - another.feedbackDate.getTime())==0?0:1;
		}
	}
}
