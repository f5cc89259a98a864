/*
 * Holds a user's task state (an id, the owner, two lists of TaskProgress entries, a login-day
 * count and gold) and can be sent as a Parcel or through Java serialization. Writing to a Parcel
 * and the Parcel constructor go through the fields in one fixed order, and each list is rebuilt
 * through TaskProgress.CREATOR.
 */
package com.bririrex.app.sdk.bz.usermgr.model.task;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class TaskInfo implements Parcelable, Serializable{

	private static final long serialVersionUID = 5898955249002864532L;
	public long              id;
	public long              userId;
	public List<TaskProgress> normalTasks;
	public List<TaskProgress> uniqueTask;
	public int               loginDays;
	public int               gold;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TaskInfo taskInfo = (TaskInfo) o;

		// Equality and hashCode both look at id alone.
		return id == taskInfo.id;

	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XORing its high and low halves; for id 0x100000002
		// the halves are 1 and 2, giving 3.
		int result = (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "TaskInfo{" +
				"id=" + id +
				", userId=" + userId +
				", task='" + normalTasks + '\'' +
				", uniqueTask='" + uniqueTask + '\'' +
				", loginDays=" + loginDays +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor must read in exactly this sequence, because Parcel values carry
		// no names.
		dest.writeLong(this.id);
		dest.writeLong(this.userId);
		dest.writeTypedList(this.normalTasks);
		dest.writeTypedList(this.uniqueTask);
		dest.writeInt(this.loginDays);
	}

	public TaskInfo() {
	}

	protected TaskInfo(Parcel in) {
		this.id = in.readLong();
		this.userId = in.readLong();
		// A list written as null by writeTypedList comes back as null here rather than as an empty
		// list.
		this.normalTasks = in.createTypedArrayList(TaskProgress.CREATOR);
		this.uniqueTask = in.createTypedArrayList(TaskProgress.CREATOR);
		this.loginDays = in.readInt();
	}

	public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {
		@Override
		public TaskInfo createFromParcel(Parcel source) {
			return new TaskInfo(source);
		}

		@Override
		public TaskInfo[] newArray(int size) {
			return new TaskInfo[size];
		}
	};
}
