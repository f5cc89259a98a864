/*
 * Describes a recorded playback span by its start and end time, with alarm times inside it and the
 * join points of spans merged into it. merge appends a following span and records where that span
 * began. split cuts another span's range back out, trims both lists, and may return a new trailing
 * span. clone copies both lists, so a clone can be split without touching its source, and
 * instances sort by startTime.
 */
package com.bririrex.app.sdk.live.msg.file;

import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaybackFileInfo implements Cloneable, Comparable {
	private static String TAG = "PlaybackFileInfo";
	public String name;
	public long startTime;
	public long endTime;
	public long duration;
	public float scale = 1;
	/**
	 * Alarm times inside the span; split drops or moves entries that fall outside the trimmed
	 * range.
	 */
	public List<Long> warnTimeList = new ArrayList<Long>();
	/**
	 * Start times of the spans that merge added; null rather than empty when there are none, and
	 * split restores null after removing the last one.
	 */
	public List<Long> splitTimeList;
	public int scaleStart;
	public int scaleEnd;
	public int rangeStart;
	public int rangeEnd;
	public boolean deleted = false;

	@Override
	public int compareTo(Object o) {
		return compareByStartTime((PlaybackFileInfo) o);
	}

	public PlaybackFileInfo() {
	}

	public PlaybackFileInfo(String name, long startTime, long endTime, long duration, float scale) {
		super();
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		this.duration = duration;
		this.scale = scale;
	}
	
	public PlaybackFileInfo(String name, long startTime, long endTime, long duration, float scale,  List<Long> splitTimeList) {
		super();
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		this.duration = duration;
		this.scale = scale;
		// An empty list is not stored, which keeps splitTimeList null when there are no join
		// points.
		if(splitTimeList.size()>0)
			this.splitTimeList = splitTimeList;
	}

	/**
	 * Extends this span to another's end, so another must follow it. For example, 100..200 merged
	 * with 200..300 becomes 100..300 with duration 200, and 200 is added as a join point;
	 * another's alarm times are not copied.
	 */
	public void merge(PlaybackFileInfo another) {
		this.endTime = another.endTime;
		this.duration = endTime - startTime;
		if (splitTimeList == null)
			splitTimeList = new ArrayList<Long>();
		splitTimeList.add(another.startTime);
	}

	// Cuts the range of another out of this file; returns the trailing part when the cut lies inside
	public PlaybackFileInfo split(PlaybackFileInfo another) {
		PlaybackFileInfo tmp = null;
		// Cut at the head: for this 100..200 and another 100..150, the span becomes 150..200,
		// alarms before 150 are dropped, and the first join point is removed.
		if (another.startTime == startTime) {
			startTime = another.endTime;
			duration = endTime - startTime;
			Iterator<Long> it = warnTimeList.iterator();
			while(it.hasNext()){
				Long alarm = it.next();
				if (alarm < startTime)
					it.remove();
			}
			if(splitTimeList!=null){
				splitTimeList.remove(0);
				if(splitTimeList.size()==0)
					splitTimeList = null;
			}
		} else if (another.endTime == endTime) {
			endTime = another.startTime;
			duration = endTime-startTime;
			Iterator<Long> it = warnTimeList.iterator();
			while(it.hasNext()){
				Long alarm = it.next();
				if (alarm > endTime)
					it.remove();
			}
			if(splitTimeList!=null&&splitTimeList.size()>0){
				splitTimeList.remove(splitTimeList.size()-1);
				if(splitTimeList.size()==0)
					splitTimeList = null;
			}
		} else {
			// Cut in the middle: for this 100..200 and another 120..150, tmp becomes 150..200 with
			// duration 50, and this span ends at 119 with duration 19.
			tmp = new PlaybackFileInfo(another.name, another.endTime, endTime, endTime - another.endTime, scale);
			this.endTime = another.startTime-1;
			this.duration = endTime - startTime;
			Iterator<Long> it = warnTimeList.iterator();
			while(it.hasNext()){
				Long alarm = it.next();
				// An alarm past the new end moves to tmp when it is at or after tmp's start, and
				// is dropped when it falls inside the cut range.
				if (alarm > endTime){
					if(alarm>=tmp.startTime)
						tmp.warnTimeList.add(alarm);
					it.remove();
				}
			}
			List<Long> tmpList = new ArrayList<Long>();
			if(splitTimeList!=null){
				Iterator<Long> splitIt = splitTimeList.iterator();
				while(splitIt.hasNext()){
					Long split = splitIt.next();
					// Join points from the new end onward leave this list; only those after tmp's
					// start go to tmp, which gets a list only when it is non-empty.
					if(split>=endTime){
						if(split>tmp.startTime)
							tmpList.add(split);
						splitIt.remove();
					}
				}
				if(splitTimeList.size()==0)
					splitTimeList = null;
			}
			if(tmpList.size()>0)
				tmp.splitTimeList = tmpList;
		}
		return tmp;
	}

	// 名称格式：S_20161227101313_2_16.MP4
	public static float parseScale(String name) {
		if (name != null) {
			// The fourth number group is taken as the scale; an empty group gives a scale of 1.
			Pattern pattern = Pattern.compile("(S|Q)_([0-9]{14})_([0-9]{0,5})_([0-9]{0,5}).MP4");
			Matcher matcher = pattern.matcher(name.toUpperCase());
			// The pattern must match the whole upper-cased name, so lowercase names match too. A
			// name ending in _2_16.MP4 yields 16, and anything else yields 1.
			if (matcher.matches()) {
				Logger.debug(TAG, "name:" + name + ":matcher PLAYBACK_FILENAME_PATTERN");
				//返回缩放值
				if (matcher.group(4).length() > 0)
					return Float.parseFloat(matcher.group(4));
			}
		}
		return 1f;
	}

	@Override 
	public Object clone(){
		PlaybackFileInfo pbFileInfo = null;
		try {
			// super.clone shares the list objects with the source, so both lists are replaced with
			// copies.
			pbFileInfo = (PlaybackFileInfo)super.clone();
			if(this.warnTimeList!=null){
				List<Long> tmp = new ArrayList<Long>();
				tmp.addAll(this.warnTimeList);
				pbFileInfo.warnTimeList = tmp;
			}
			if(this.splitTimeList!=null){
				List<Long> tmp = new ArrayList<Long>();
				tmp.addAll(this.splitTimeList);
				pbFileInfo.splitTimeList = tmp;
			}
		} catch (CloneNotSupportedException e) {
		}
		return pbFileInfo;
	}

	@Override
	public String toString() {
		return "PlaybackFileInfo [name=" + name + ", startTime=" + startTime + ", endTime=" + endTime + ", duration=" + duration + ", warnTimeList="
				+ warnTimeList + ", splitTimeList=" + splitTimeList + ", scaleStart=" + scaleStart + ", scaleEnd=" + scaleEnd
				+ ", isDelete=" + deleted + "]";
	}

	public int compareByStartTime(PlaybackFileInfo another) {
		// A null argument sorts before this file, because the method returns 1.
		if (another == null || startTime > another.startTime)
			return 1;
		else if (startTime < another.startTime) {
			return -1;
		} else {
			return 0;
		}
	}



}
