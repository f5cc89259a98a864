/*
 * A file entry built on MediaInfo that sorts by its inherited position and carries an integer
 * state. toString labels position as startTime and duration as endTime.
 */
package com.bririrex.app.sdk.live.msg.file;

import com.bririrex.app.sdk.player.MediaInfo;

public class DevFileInfo extends MediaInfo implements Comparable{
	public static int STATE_NONE = 0;
	public static int STATE_FIRST = 1;
	public static int STATE_SECOND = 2;
	public static int STATE_THIRD = 3;
	/**
	 * The STATE_ constants and failDownloadState are static but not final, so a change to any of
	 * them affects every comparison made against it.
	 */
	public int state = STATE_NONE;
	/** 下载失败时 state 的取值 */
	public static int failDownloadState = -1;
	public DevFileInfo(){
	}

	@Override
	public int compareTo(Object o) {
		return compareByStartTime((DevFileInfo)o);
	}
	
	public int compareByStartTime(DevFileInfo another){
		// A null argument sorts before this entry, because the method returns 1 rather than
		// throwing.
		if(another == null || position > another.position)
			return 1;
		else if(position < another.position){
			return -1;
		}else{
			return 0;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DevFileInfo{");
		builder.append("name:").append(url)
			.append(",startTime:").append(position)
			.append(",endTime:").append(duration)
			.append(",compressRaito=").append(speed)
			.append("}");
		return builder.toString();
	}


}
