/*
 * Holds one boot-screen ad record: its table key, display duration, delivery window, link, image
 * URL, status and resource type. isEffective combines the status and the delivery window with the
 * current clock to decide whether the ad may be shown. equals and hashCode compare every field
 * except dbId.
 */
package com.bririrex.app.sdk.bz.bootscreen.model;

public class AdEntry {
    //数据表主键
    public int    dbId;
	//开机广告持续时间
	public int    showTime;
	//开始投放时间
	public long startTime;
	//结束投放时间
	public long endTime;
	//广告连接地址
	public String adLink;
	//广告图片地址
	public String adImage;
	//状态 0=无效，1=生效
    public int    status;
	//广告资源类型
    public int    resType;
	
	/**
	 * dbId is left out, so a freshly parsed entry can equal a stored one that has a table key.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		AdEntry adEntry = (AdEntry) o;

		if (showTime != adEntry.showTime)
			return false;
		if (startTime != adEntry.startTime)
			return false;
		if (endTime != adEntry.endTime)
			return false;
		if (status != adEntry.status)
			return false;
		if (resType != adEntry.resType)
			return false;
		if (adLink != null ? !adLink.equals(adEntry.adLink) : adEntry.adLink != null)
			return false;
		return adImage != null ? adImage.equals(adEntry.adImage) : adEntry.adImage == null;
	}
	
	/**
	 * Uses the same fields as equals, so equal entries hash alike.
	 */
	@Override
	public int hashCode() {
		int result = showTime;
		result = 31 * result + (int) (startTime ^ (startTime >>> 32));
		result = 31 * result + (int) (endTime ^ (endTime >>> 32));
		result = 31 * result + (adLink != null ? adLink.hashCode() : 0);
		result = 31 * result + (adImage != null ? adImage.hashCode() : 0);
		result = 31 * result + status;
		result = 31 * result + resType;
		return result;
	}

	/**
	 * A bound of -1 means unbounded, and both bounds are exclusive. For example, with startTime
	 * 1000, endTime 2000 and status 1, now=1500 gives true, while now=1000 or now=2000 gives
	 * false.
	 */
	public boolean isEffective() {
		boolean b = true;
		long now = System.currentTimeMillis();

		// Any status other than 1 disables the ad, whatever the time window.
		if (status != 1)
			return false;

		if (startTime != -1) {
			if (now <= startTime) {
				b = false;
			}
		}
		if (endTime != -1) {
			if (now >= endTime) {
				b = false;
			}
		}

		return b;
	}
}
