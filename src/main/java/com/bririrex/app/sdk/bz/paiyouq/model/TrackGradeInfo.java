/*
 * Keeps a static map from grade type to its score rule, loaded on first use from a preference
 * string set of JSON entries. getScoreByType triggers the loading, and computeScore turns a type's
 * rule into a total over a number of days. When the stored set is missing, empty or fails to
 * parse, three default rules are written through saveGradeInfos, which both stores the set and
 * replaces the map.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackGradeInfo {
    private static final String TAG = "TrackGradeInfo";
	/**
	 * Null until the first getScoreByType call, or until saveGradeInfos is called with a non-empty
	 * set.
	 */
	public static HashMap<Integer, TrackGradeInfo> grades;
	public int type;
	public int score;
	public boolean isUse;
	public String des;
	
	private static void init(){
		Set<String> infos = (Set<String>)PreferenceHelper.getValue("track_total_info_tagset", new HashSet<String>());
		if(infos != null && !infos.isEmpty()){
			try {
				TrackGradeInfo.grades = new HashMap<>();
				for (String info : infos) {
					JSONObject jsonObj = new JSONObject(info);
					TrackGradeInfo gradeInfo = parseJson(jsonObj);
					TrackGradeInfo.grades.put(gradeInfo.type, gradeInfo);
				}
				// Returning here keeps the parsed map. A parse error falls through instead, and
				// the defaults then replace any partly built map.
				return;
			}catch (JSONException e) {
				Logger.error(TAG,e);
			}
		}
		// 无有效配置时使用默认配置
		HashSet<TrackGradeInfo> grades = new HashSet<TrackGradeInfo>();
		TrackGradeInfo grade = new TrackGradeInfo();
		grade.type = 4;
		grade.score = -3;
		grade.isUse = true;
		grades.add(grade);
		grade = new TrackGradeInfo();
		grade.type = 5;
		grade.score = -3;
		grade.isUse = true;
		grades.add(grade);
		grade = new TrackGradeInfo();
		grade.type = 6;
		grade.score = -3;
		grade.isUse = true;
		grades.add(grade);
		saveGradeInfos(grades);
	}
	
	public static int getScoreByType(int type){
		if(grades == null){
			init();
		}
		TrackGradeInfo grade = grades.get(type);
		// Unknown types and rules marked as not in use both score 0.
		if(grade == null || !grade.isUse){
			return 0;
		}
		
		return grade.score;
	}
	
	public static void saveGradeInfos(Set<TrackGradeInfo> grades){
		// A null or empty set leaves the stored preferences and the current map as they are.
		if(grades == null || grades.isEmpty()){
			return;
		}
		HashMap<Integer, TrackGradeInfo> gradeMap = new HashMap<>();
		HashSet<String> infos = new HashSet<String>();
		for(TrackGradeInfo grade : grades){
			infos.add(toJsonStr(grade));
			gradeMap.put(grade.type, grade);
		}
		PreferenceHelper.putValue("track_total_info_tagset", infos);
		TrackGradeInfo.grades = gradeMap;
	}
	
	public static String toJsonStr(TrackGradeInfo info){
		String result = "{}";
		try {
			// A null rule is written with default values (type 0, score 0, isUse false), and a
			// JSON error yields "{}".
			if(info == null){
				info = new TrackGradeInfo();
			}
			JSONObject json = new JSONObject();
			json.put("type", info.type);
			json.put("score", info.score);
			json.put("isUse", info.isUse);
			json.put("des", info.des);
			
			result = json.toString();
		}catch(JSONException e) {
            Logger.error(TAG,e);
		}
		return result;
	}
	
	public static TrackGradeInfo parseJson(JSONObject json){
		TrackGradeInfo info = new TrackGradeInfo();
		info.type = json.optInt("type");
		info.score = json.optInt("score");
		Object rawUse = json.opt("isUse");
		int que = json.optInt("isUse");
		// An isUse value of 0, or a missing one, means the grade is in use. A boolean value, as
		// written by toJsonStr, is taken as it stands.
		info.isUse = rawUse instanceof Boolean ? (Boolean) rawUse : (que == 0 ? true : false);
		info.des = json.optString("des");
		return info;
	}

	public static float computeScore(int type, int days) {
		float score = 0;
		float dayScore = getScoreByType(type);
		// Adds dayScore for each day. After every third day it moves dayScore one point toward
		// zero, while its size is at least 1, and exactly 1 or -1 becomes 0.5 or -0.5 and then
		// stays. Example: a score of -3 over 7 days gives -9, then -6 at -2, then -1 on day 7, for
		// a total of -16.
		for (int i = 1; i <= days; i++) {
			score += dayScore;
			if (i % 3 == 0 && Math.abs(dayScore) >= 1.0) {
				if (dayScore > 0) {
					dayScore = dayScore <= 1.0 ? 0.5f : (float) (dayScore - 1.0);
				} else {
					dayScore = dayScore >= -1.0 ? -0.5f : (float) (dayScore + 1.0);
				}
			}
		}

		return score;
	}
}
