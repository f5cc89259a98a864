/*
 * Holds one process-wide table from integer code to localized message, loaded from an XML resource
 * chosen by the configured locale. Lookups read that table, so init or loadErrorStrings must run
 * first, or every lookup returns null. A full code carries its module in the bits from 0x100000 up
 * and a per-module code in its low twelve bits. filterByModule selects one module's entries and
 * lookupErrorString matches the low part within them. formatEventTitle prefers a given area
 * description and otherwise falls back to module 273.
 */
package com.bririrex.app.ui.helper;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.CityCode;
import com.bririrex.app.sdk.bz.report.model.TrafficRule;
import com.bririrex.app.sdk.utils.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppInitializer {

	/**
	 * Shared map from full code to string; loadErrorStrings rebuilds it and every lookup reads it.
	 */
	private static final HashMap<Integer, String> errCodeStrings = new HashMap<>(100);

	public static String lookupErrorString(int module, int code) {
		HashMap<Integer, String> errCodeGroups = filterByModule(module);
		// Fallback returned when no entry of the module matches; null if the table has no entry
		// under this fixed key.
		String notFound = errCodeStrings.get(269484032);

		// The key modulo module*0x100000 strips the module bits and % 0x1000 keeps the low twelve
		// bits, e.g. module 273 with key 0x11100A03 gives 0xA03, so code 2563 matches.
		int mdValue = module * 0x100000;
		for (Map.Entry<Integer, String> entry : errCodeGroups.entrySet()) {
			if (code == (entry.getKey() % mdValue % 0x1000))
				return entry.getValue();
		}

		return notFound;
	}

	public static HashMap<Integer, String> filterByModule(int module) {
		HashMap<Integer, String> errCodeGroups = new HashMap<>();

		for (Map.Entry<Integer, String> code : errCodeStrings.entrySet()) {
			// Integer division by 0x100000 drops the low twenty bits, leaving the module number; a
			// fresh map is built on each call.
			if ((code.getKey() / 0x100000) == module)
				errCodeGroups.put(code.getKey(), code.getValue());
		}

		return errCodeGroups;
	}

	public synchronized static void loadErrorStrings(Context context) {
		// English strings are used unless the locale's language_country pair matches one of the
		// cases below.
		int resId = R.xml.errcode_string_en_us;

		// Clearing first means a reload after a locale change keeps no strings from the previous
		// language.
		errCodeStrings.clear();
		Locale locale = GlobalConfig.locale;
		if (locale != null) {
			String lang = locale.getLanguage();
			String country = locale.getCountry();
			String comb = lang + "_" + country;
			if (comb.equals("zh_CN")) {
				resId = R.xml.errcode_string_zh_cn;
			} else if (comb.equals("zh_TW")) {
				resId = R.xml.errcode_string_zh_tw;
			} else if (comb.equals("ru_RU")) {
				resId = R.xml.errcode_string_ru_ru;
			} else if (comb.equals("pt_PT")) {
				resId = R.xml.errcode_string_pt_pt;
			} else if (comb.equals("es_ES")) {
				resId = R.xml.errcode_string_es_es;
			} else if (comb.equals("de_DE")) {
				resId = R.xml.errcode_string_de_de;
			} else if (comb.equals("it_IT")) {
				resId = R.xml.errcode_string_it_it;
			} else if (comb.equals("fr_FR")) {
				resId = R.xml.errcode_string_fr_fr;
			} else if (comb.equals("ko_KR")) {
				resId = R.xml.errcode_string_ko_kr;
			}
		}

		XmlResourceParser xmlPullParser = context.getResources().getXml(resId);

		String errCode = "";
		String errStr = "";
		try {
			while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if ((xmlPullParser.getEventType() == XmlPullParser.START_TAG)
						&& "String".equalsIgnoreCase(xmlPullParser.getName())) {
					for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
						if ("name".equals(xmlPullParser.getAttributeName(i))) {
							// The first two characters of the name are dropped and the rest is
							// parsed as hexadecimal below.
							errCode = xmlPullParser.getAttributeValue(i)
									.substring(2);
						} else if ("desc"
								.equals(xmlPullParser.getAttributeName(i))) {
							errStr = xmlPullParser.getAttributeValue(i);
						}
					}
					// A tag missing an attribute reuses the previous tag's value; an unparsable
					// code throws, ending the parse with the entries stored so far.
					errCodeStrings.put(Integer.parseInt(errCode, 16), errStr);
				}
				xmlPullParser.next();
			}
		} catch (Exception e) {
			Logger.logException("ErrCodeStr", e);
		} finally {
			if (xmlPullParser != null)
				xmlPullParser.close();
		}
	}

	/** Returns 275 for code 315 with a non-zero run state, otherwise 274. */
	public static int mapErrorCode(int code, boolean hasError, int runState) {
		int result = 274;
		// Subtracting 0x1000 first makes a flagged code map like its plain form: (4411, true, 1)
		// becomes 315 and yields 275.
		if (hasError)
			code -= 0x1000;
		switch (code) {
			case 315:
				if (runState != 0)
					result = 275;
				break;
		}

		return result;
	}

	/** Loads the error strings of the current locale. */
	public static void init(Context context) {
		loadErrorStrings(context);
	}

	/**
	 * The description the area's traffic rules give the event type; areaCode is the server city code
	 * (isChina: offset by CityCode.HEAD_CODE_CHINA). Null when the rules have no such type.
	 */
	public static String getAreaNames(int areaCode, boolean isChina, int typeKey) {
		List<TrafficRule> rules = SdkCore.getInstance().trafficMgr.getTrafficRules(CityCode.getCityCodeFromSeverData(areaCode, isChina));
		for (TrafficRule rule : rules) {
			// The first rule with a matching type wins.
			if (rule.type == typeKey) return rule.wzDes;
		}
		return null;
	}

	/** The area's rule text when there is one, else the local report reason (module 273) of the type. */
	public static String formatEventTitle(String areaDes, int typeKey) {
		if (areaDes != null && !areaDes.isEmpty()) return areaDes;
		// Null or empty descriptions fall back to the module-273 string whose low twelve bits
		// equal typeKey.
		return lookupErrorString(273, typeKey);
	}

	/** The strings of one module, keyed by full code. */
	public static HashMap<Integer, String> getReasonMap(int module) {
		return filterByModule(module);
	}
}
