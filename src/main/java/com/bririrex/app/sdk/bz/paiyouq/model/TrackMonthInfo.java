/*
 * Builds one month's day list for a track calendar. bulid sets the time window, then clearData
 * keeps only the days in the month of start, drops repeats of the same day, counts the real days
 * and inserts blank entries for missing earlier days. validDayNum counts real days only, while
 * days ends up holding the month up to the latest real day, oldest first.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.utils.task.DateTimeFields;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackMonthInfo {
	/**月份,扩展字段*/
	public int month;
	
	/**日期列表*/
	public ArrayList<TrackDayInfo> days = new ArrayList<TrackDayInfo>();

	/**有效天数*/
	public int validDayNum;
	/**验证起始时间*/
	public long start;
	/**验证结束时间*/
	public long end;
	
	/**
	 * 只保留起始时间所在月份的数据，去重并补齐缺失的日期
	 */
	public void clearData(){
		HashMap<String, ArrayList<TrackDayInfo>> archiveDays = new HashMap<String, ArrayList<TrackDayInfo>>();
		for (TrackDayInfo day : days) {
			// Fills year, month and monthDay on every entry before grouping, because the grouping
			// key is built from them.
			day.clear();
			String key = day.year+"_"+day.month;
			ArrayList<TrackDayInfo> monthDays = archiveDays.get(key);
			if(monthDays == null){
				monthDays = new ArrayList<TrackDayInfo>();
				archiveDays.put(key, monthDays);
			}
			monthDays.add(day);
		}
		//取本月的数据
		DateTimeFields dateTimeFields = new DateTimeFields(start);
		month = dateTimeFields.month;
		days = archiveDays.get(dateTimeFields.year+"_"+dateTimeFields.month);
		validDayNum = 0;
		if(days == null){
			days = new ArrayList<TrackDayInfo>();
		}else if(!days.isEmpty()){
			//去除同一天的重复数据
			ArrayList<TrackDayInfo> delDays = new ArrayList<TrackDayInfo>();
			HashMap<Integer,TrackDayInfo> dayInfoHashMap = new HashMap<Integer, TrackDayInfo>();
			for(TrackDayInfo info : days){
				// Of several entries on the same day of the month, the first in list order is
				// kept.
				if(dayInfoHashMap.containsKey(info.monthDay)){
					delDays.add(info);
				}else{
					dayInfoHashMap.put(info.monthDay, info);
				}
			}
			days.removeAll(delDays);
			
			validDayNum = days.size();
			//排序
			TrackDayInfo.sort(days);
			// After the ascending sort, the last entry is the latest real day, which bounds the
			// filling.
			TrackDayInfo today = days.get(validDayNum-1);
			//填充数据
			for(int i = 1; i < today.monthDay; i++){
				if(!dayInfoHashMap.containsKey(i)){
					TrackDayInfo dayInfo = new TrackDayInfo();
					// Steps back whole days of 86400000 ms from the latest entry. Example: with
					// the latest entry on the 5th and entries on the 2nd and 5th, this adds the
					// 1st, 3rd and 4th with score 0, so validDayNum stays 2 while days grows to 5.
					dayInfo.time = today.time - (today.monthDay - i)*86400000L;
					dayInfo.clear();
					days.add(dayInfo);
				}
			}
			TrackDayInfo.sort(days);
		}
	}
	
	/**
	 * 自动构建，每月1号时取上个月的数据
	 */
	public static TrackMonthInfo bulid(){
		long start= 0l,end= 0l;
		DateTimeFields dateTime = new DateTimeFields();
		start = TimeUtils.getMonthTimestamp(0);
		// Ends 1000 ms before the timestamp returned for offset 0. On the 1st of the month, both
		// bounds move to the timestamps for offsets -1 and 0.
		end = TimeUtils.getDayTimestamp(0)-1000;
		//是否为1号
		if(dateTime.day == 1){
			//取上个月数据
			start = TimeUtils.getMonthTimestamp(-1);
			end = TimeUtils.getMonthTimestamp(0)-1000;
		}
		TrackMonthInfo info = new TrackMonthInfo();
		info.start = start;
		info.end = end;
		return info;
	}
}
