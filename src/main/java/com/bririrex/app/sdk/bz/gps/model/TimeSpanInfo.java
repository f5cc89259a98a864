/*
 * Holds a time span. equals and hashCode use only startMillis and endMillis, so spans with
 * different strings but the same bounds are equal and collapse in hash sets. toString prints only
 * the two strings.
 */
package com.bririrex.app.sdk.bz.gps.model;

/**
 * 时间段信息
 */
public class TimeSpanInfo {
	/**
	 * 开始时间
	 */
	public long startMillis;
	/**
	 * 结束时间
	 */
	public long endMillis;
	
	private String startStr;
	private String endStr;
	
	public String getStartStr() {
		return startStr;
	}
	public String getEndStr() {
		return endStr;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (endMillis ^ (endMillis >>> 32));
		result = prime * result + (int) (startMillis ^ (startMillis >>> 32));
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
		TimeSpanInfo other = (TimeSpanInfo) obj;
		if (endMillis != other.endMillis)
			return false;
		if (startMillis != other.startMillis)
			return false;
		return true;
	}
	@Override
	public String toString() {
		return "TimeSpanInfo [startStr=" + startStr + ", endStr=" + endStr
				+ "]";
	}

}
