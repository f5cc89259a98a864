/*
 * A message record with target, sender and receiver users, an id, a title and timestamps. Its
 * ordering puts the newest createTime first when sorted.
 */
package com.bririrex.app.sdk.bz.push.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

/**
 * 位置：SortableMsg 
 */

public class SortableMsg implements Comparable {
	// 接受消息的目标用户身份
	public User targetUser;
	// 消息创建者身份
	public User sender;
	// 消息接收者身份
	public User receiver;

	// 消息id
	public long msgId;
	// 消息主题
	public String title;
	// 是否为新消息
	public boolean isNew = true;
	// 消息生成时间
	public long createTime;
	// 消息过期时间
	public long expireTime;

	@Override
	public int compareTo(Object o) {
		return compareByCreateTime((SortableMsg) o);
	}

	/**
	 * Returns 1 when this message is older, so createTime 100 against 200 gives 1 and this sorts
	 * after; equal times give 0 and a null other gives -1.
	 */
	public int compareByCreateTime(SortableMsg other) {
		if (other != null && (createTime - other.createTime) <= 0) {
			if ((createTime - other.createTime) == 0)
				return 0;
			else
				return 1;
		}
		return -1;
	}
}
