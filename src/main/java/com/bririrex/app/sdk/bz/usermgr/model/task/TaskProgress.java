/*
 * Records one task's progress, code, start time and end time, and can be sent as a Parcel or
 * through Java serialization; TaskInfo reads and writes its lists of these through CREATOR.
 */
package com.bririrex.app.sdk.bz.usermgr.model.task;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TaskProgress implements Parcelable,Serializable{

	private static final long serialVersionUID = 4067505504793517439L;

	public int	progress;
	public int code;
	/**
	 * 开始时间
 	 */
	public long startTime;
	/**
	 * 结束时间
	 */
	public long endTime;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Two ints are written, then two longs; the Parcel constructor reads them back in this
		// same order.
		dest.writeInt(this.progress);
		dest.writeInt(this.code);
		dest.writeLong(this.startTime);
		dest.writeLong(this.endTime);
	}

	public TaskProgress() {
	}

	protected TaskProgress(Parcel in) {
		this.progress = in.readInt();
		this.code = in.readInt();
		this.startTime = in.readLong();
		this.endTime = in.readLong();
	}

	public static final Parcelable.Creator<TaskProgress> CREATOR = new Parcelable.Creator<TaskProgress>() {
		@Override
		public TaskProgress createFromParcel(Parcel source) {
			return new TaskProgress(source);
		}

		@Override
		public TaskProgress[] newArray(int size) {
			return new TaskProgress[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TaskProgress that = (TaskProgress) o;

		// Only progress and code decide equality; startTime and endTime are ignored, so two
		// entries that differ only in their times compare equal.
		if (progress != that.progress) return false;
		return code == that.code;

	}

	@Override
	public int hashCode() {
		int result = progress;
		// Combines the same two fields that equals uses; progress 2 and code 5 give 31*2+5 = 67.
		result = 31 * result + code;
		return result;
	}
}
