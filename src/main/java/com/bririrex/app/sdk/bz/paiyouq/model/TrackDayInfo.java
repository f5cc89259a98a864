/*
 * Holds one day's score and timestamp, derives the calendar year, month and day from that
 * timestamp, and sorts lists of days by time.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.utils.task.DateTimeFields;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrackDayInfo{
	/**积分*/
	public int score;
	/**时间*/
	public long time;
	
	/**扩展字段*/
	public int year;
	public int month;
	public int monthDay;
	/**
	 * 根据时间填充年、月、日字段
	 */
	public void clear(){
		DateTimeFields dateTime = new DateTimeFields(time);
		year = dateTime.year;
		month = dateTime.month;
		monthDay = dateTime.day;
	}
	
	public static void sort(List<TrackDayInfo> array){
		Collections.sort(array, new Comparator<TrackDayInfo>() {
			@Override
			public int compare(TrackDayInfo arg0, TrackDayInfo arg1) {
				// Compares the long times directly, giving oldest first without overflow from
				// subtraction.
				return arg0.time > arg1.time ? 1 : (arg0.time < arg1.time ? -1 : 0);
			}
		});
	}
}
