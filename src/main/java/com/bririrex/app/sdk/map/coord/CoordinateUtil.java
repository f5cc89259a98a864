/*
 * Converts coordinates between the three integer coordinate types, tests whether a point lies
 * outside mainland China, measures distances, and reads and writes degree-minute strings.
 * convertCoord sends each origin/destination pair either straight to the Baidu SDK
 * CoordinateConverter or to private helpers that combine converter results into an offset. When no
 * path applies, it falls back to the input point. isOutsideChina first passes non-GPS points
 * through convertCoord to type 0, then runs the even-odd polygon test against the ChinaBorder
 * outlines. The distance engine and the starting point depend on the map in use, and both read
 * GlobalConfig on every call.
 */
package com.bririrex.app.sdk.map.coord;

import android.location.Location;

import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.android.gms.maps.model.LatLng;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.cluster.ChinaBorder;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.utils.Logger;

/**
 * 坐标工具类。  
 * 坐标类型：0 为GPS(WGS84)坐标，1 为百度坐标，2 为国测局坐标(common)。
 */
public class CoordinateUtil {
	private static double PI = 3.14159265358979324;
	private static double X_PI = 3.14159265358979324 * 3000.0 / 180.0;
	// 椭球长半轴。
	private static double SEMI_MAJOR_AXIS = 6378245.0;
	// 椭球偏心率的平方。
	private static double ECCENTRICITY_SQ = 0.00669342162296594323;

	/**
	 * 判断是否为国外经纬度，返回true表示国外；非isNotGoogleMap模式下深圳、澳门、台湾也视为国外
	 * 
	 * @param origType
	 *			    经纬度类型,可以是GPS坐标、国测局坐标、百度坐标
	 */
	public static boolean isOutsideChina(double lat, double lng, int origType) {
		// Type 0 input is tested as given; types 1 and 2 are first converted to type 0 so that
		// every test below uses the same coordinates.
		if (origType != 0) {
			double[] gcjLatLng = convertCoord(lat, lng, origType, 0);
			lat = gcjLatLng[0];
			lng = gcjLatLng[1];
		}
		boolean outside = !isInPolygon(lat, lng, ChinaBorder.lats, ChinaBorder.lngs);
		// 深圳、澳门、台湾判定为海外
		if (!outside && !GlobalConfig.isNotGoogleMap()) {
			// These extra areas are checked only for points already inside the border and only
			// when isNotGoogleMap() is false; each later area is tested only if the earlier ones
			// did not match.
			outside = isInPolygon(lat, lng, ChinaBorder.ShenzhenBounds.lats,
					ChinaBorder.ShenzhenBounds.lngs);
			if(!outside)
				outside = isInPolygon(lat, lng, ChinaBorder.MacauBounds.lats,
						ChinaBorder.MacauBounds.lngs);
			if(!outside)
				outside = isInPolygon(lat, lng, ChinaBorder.TaiwanBounds.lats,
						ChinaBorder.TaiwanBounds.lngs);
		}
		return outside;
	}

	/**
	 * 判断当前经纬度是否在多边形内区域
	 * 
	 * @param lats
	 *			    多边形的顶点经纬度Y坐标,纬度
	 * @param ys
	 *			    多边形的顶点经纬度X坐标,经度
	 */
	public static boolean isInPolygon(double lat, double lng, double[] lats, double[] ys) {
		// Even-odd ray test: each polygon edge that straddles lng and crosses below lat flips the
		// flag, so an odd count means inside.
		boolean oddNode = false;
		int i, j = 0;
		// j trails i by one vertex and starts at the last one, so the closing edge from the last
		// vertex back to the first is also tested.
		for (i = 0, j = lats.length - 1; i < lats.length; j = i++) {
			// The half-open comparison (< on one end, >= on the other) counts a vertex lying
			// exactly on lng for only one of its two edges, and it guarantees ys[j] != ys[i], so
			// the division below never divides by zero.
			if ((ys[i] < lng && ys[j] >= lng) || (ys[j] < lng && ys[i] >= lng)) {
				if (lats[i] <= lat || lats[j] <= lat) {
					// Interpolates the edge's latitude at lng. Example: for the square
					// (0,0),(0,10),(10,10),(10,0) and the point (5,5), only the edge from (0,0) to
					// (0,10) crosses below at lat 0, giving one flip, so the point is inside.
					if (lats[i] + (lng - ys[i]) / (ys[j] - ys[i])
							* (lats[j] - lats[i]) < lat) {
						oddNode = !oddNode;
					}
				}
			}
		}
		return oddNode;
	}
	/**
	 * 根据谷歌经纬度是否在国内判断坐标类型：国内为国测局坐标，国外为GPS坐标
	 */
	public static int getGoogleCoordType(LatLng googleLatLng) {
		// The Google point is passed as type 0, so it goes into the polygon test without
		// conversion.
		return isOutsideChina(googleLatLng.latitude, googleLatLng.longitude, 0) ?
				0 : 2;
	}
	/**
	 * 百度经纬度始终为百度坐标类型
	 */
	public static int getCoordType(com.baidu.mapapi.model.LatLng baiduLatLng) {
		// The argument is ignored; the result is always 1.
		return 1;
	}
	/**
	 * 将度分形式的字符串解析为经纬度
	 * 
	 * @param sDms
	 *			    纬度(ddmm.mmmm)和经度(dddmm.mmmm)字符串，负值带"-"前缀
	 */
	public static double[] parseDms(String[] sDms, double[] doubles) {
		// Passing an array lets the caller reuse it; null allocates a new one.
		if (doubles == null)
			doubles = new double[2];
		try {
			// With a leading "-", the sign is part of the degree field ("-dd"), so the minutes are
			// subtracted to keep both parts negative. Example: "2230.5000" gives 22 + 30.5/60 =
			// 22.508333.
			if (sDms[0].startsWith("-")) {
				doubles[0] = Double.parseDouble(sDms[0].substring(0, 3))
						- Double.parseDouble(sDms[0].substring(3)) / 60;
			} else {
				doubles[0] = Double.parseDouble(sDms[0].substring(0, 2))
						+ Double.parseDouble(sDms[0].substring(2)) / 60;
			}
			if (sDms[1].startsWith("-")) {
				// Longitude has three degree digits, or four characters including "-".
				doubles[1] = Double.parseDouble(sDms[1].substring(0, 4))
						- Double.parseDouble(sDms[1].substring(4)) / 60;
			} else {
				doubles[1] = Double.parseDouble(sDms[1].substring(0, 3))
						+ Double.parseDouble(sDms[1].substring(3)) / 60;
			}
		} catch (Exception e) {
			// On a parse failure the error is logged and the array is returned with whatever
			// elements were already set, so a new array may still hold 0.
			Logger.error("PostionUtil", e);
		}
		return doubles;
	}

	/**
	 * 将经纬度转换为度分形式的字符串
	 * 
	 * @param latLong
	 *			    纬度，经度
	 */
	public static String[] formatDms(double[] latLong, String[] sDms) {
		if (sDms == null)
			sDms = new String[2];
		// 取正值
		double[] doubles = new double[2];
		doubles[0] = Math.abs(latLong[0]);
		doubles[1] = Math.abs(latLong[1]);
		
		// Splits the decimal text of the absolute value into its integer and fraction parts.
		String[] sDds = String.valueOf(doubles[0]).split("[.]");
		sDds[0] = ("000" + sDds[0]);
		// Pads with zeros and keeps the last two digits as degrees (three for longitude below).
		sDds[0] = sDds[0].substring(sDds[0].length() - 2);
		// Turns the fractional degrees into minutes. Example: 22.5 gives 0.5*60 = 30.0, and
		// "30.000000000" is cut to "30.00000", so the result is "2230.00000".
		double i = Double.parseDouble("0." + sDds[1]) * 60;
		// Minutes below 10 get a leading "0" so the minute field always has two integer digits
		// before the dot. For example, 5.25 becomes "05.25000".
		if (i < 10) {
			sDds[1] = String.valueOf("0" + i + "00000000").substring(0, 8);
		} else {
			sDds[1] = String.valueOf(i + "00000000").substring(0, 8);
		}

		sDms[0] = sDds[0] + sDds[1];
		// If the absolute value differs from the input, the input was negative, so "-" is
		// prepended.
		if (doubles[0] != latLong[0]) {
			sDms[0] = "-" + sDds[0] + sDds[1];
		}

		sDds = String.valueOf(doubles[1]).split("[.]");
		sDds[0] = ("000" + sDds[0]);
		sDds[0] = sDds[0].substring(sDds[0].length() - 3);
		i = Double.parseDouble("0." + sDds[1]) * 60;
		if (i < 10) {
			sDds[1] = String.valueOf("0" + i + "00000000").substring(0, 8);
		} else {
			sDds[1] = String.valueOf(i + "00000000").substring(0, 8);
		}

		sDms[1] = sDds[0] + sDds[1];
		if (doubles[1] != latLong[1]) {
			sDms[1] = "-" + sDds[0] + sDds[1];
		}

		return sDms;
	}

	/**
	 * Fixed point that does not depend on the map configuration, unlike getInitialLocation.
	 */
	public static VLatLng getDefaultLocation() {
		return new VLatLng(50.280, 30.290, 0);
	}
	
	public static VLatLng getInitialLocation() {
		// The last constructor argument is 2 or 1, matching the class's type codes for Google and
		// Baidu maps.
		if(GlobalConfig.googleMap)
			return new VLatLng(39.9087397478, 116.3975580499, 2);
		else {
			return new VLatLng(39.915091, 116.403943, 1);
		}
	}
	
	/**
	 * @return 两点之间的距离，单位米；任一点为null时返回0
	 */
	public static double getDistance(VLatLng latLong1, VLatLng latLong2) {
		double distance = 0.0;
		if (latLong1 != null && latLong2 != null) {
			// Both branches convert the points to the active map's type. The Google branch uses
			// Android's distanceBetween, which writes metres into results[0].
			if(GlobalConfig.googleMap) {
				float[] results = new float[1];
				LatLng latLng1 = latLong1.toGoogle();
				LatLng latLng2 = latLong2.toGoogle();
				Location.distanceBetween(latLng1.latitude, latLng1.longitude, latLng2.latitude, latLng2.longitude, results);
				distance = results[0];
			} else {
				distance = DistanceUtil.getDistance(latLong1.toBaidu(), latLong2.toBaidu());
			}
		}
		return distance;
	}
	/**
	 * 将经纬度转换为其他类型经纬度，无法转换时返回原经纬度
	 * 
	 * @param origType
	 *			    来源类型
	 * @param destType
	 *			    目标类型
	 * @return 纬度，经度
	 */
	public static double[] convertCoord(double origLat, double origLng, int origType, int destType) {
		// Stays (0,0) for pairs that have no branch below, such as identical types or unknown
		// codes.
		double[] destCoord = new double[2]; // 返回纬度，经度
		CoordinateConverter converter = null;
		switch (origType) {
		case 0:
			switch (destType) {
			case 1:
				converter = new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.GPS);
				com.baidu.mapapi.model.LatLng fromLatLng = new com.baidu.mapapi.model.LatLng(
						origLat, origLng);
				com.baidu.mapapi.model.LatLng desLatLng = converter.coord(
						fromLatLng).convert();
				destCoord[0] = desLatLng.latitude;
				destCoord[1] = desLatLng.longitude;
				break;
			case 2:
				// The GPS-to-national-standard case is computed as an offset derived from two
				// Baidu conversions, not by a direct converter call.
				gpsToBdOffset(new double[] { origLat, origLng }, destCoord);
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (destType) {
			case 0:
				reverseGpsOffset(new double[] { origLat, origLng }, destCoord);
				break;
			case 2:
				reverseCommonOffset(new double[] { origLat, origLng }, destCoord);
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (destType) {
			case 0:
				removeGpsOffset(new double[] { origLat, origLng }, destCoord);
				break;
			case 1:
				converter = new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.COMMON);
				com.baidu.mapapi.model.LatLng fromLatLng = new com.baidu.mapapi.model.LatLng(
						origLat, origLng);
				com.baidu.mapapi.model.LatLng desLatLng = converter.coord(
						fromLatLng).convert();
				destCoord[0] = desLatLng.latitude;
				destCoord[1] = desLatLng.longitude;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// A (0,0) result is taken to mean no conversion happened, so the original point is
		// returned. A true (0,0) result is replaced as well.
		if (destCoord[0] == 0 && destCoord[0] == destCoord[1]) {
			destCoord[0] = origLat;
			destCoord[1] = origLng;
		}
		return destCoord;
	}
	/**
	 * WGS84转国测局坐标：加上百度对GPS坐标和国测局坐标两种转换结果的差值
	 */
	private static double[] gpsToBdOffset(double[] gpsLatLong, double[] bdLatLong) {
		// A new array is created only for null; convertCoord relies on the array it passes in
		// being filled.
		if (bdLatLong == null)
			bdLatLong = new double[2];
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.GPS);
		com.baidu.mapapi.model.LatLng fromLatLng = new com.baidu.mapapi.model.LatLng(
				gpsLatLong[0], gpsLatLong[1]);
		com.baidu.mapapi.model.LatLng desLatLng = converter.coord(fromLatLng)
				.convert();

		CoordinateConverter converter2 = new CoordinateConverter();
		converter2.from(CoordinateConverter.CoordType.COMMON);
		com.baidu.mapapi.model.LatLng fromLatLng2 = new com.baidu.mapapi.model.LatLng(
				gpsLatLong[0], gpsLatLong[1]);
		com.baidu.mapapi.model.LatLng desLatLng2 = converter2
				.coord(fromLatLng2).convert();

		// The offset is the gap between the Baidu results for the same point read as GPS and read
		// as national standard; adding it to the input gives the result.
		bdLatLong[0] = gpsLatLong[0] + (desLatLng.latitude - desLatLng2.latitude);
		bdLatLong[1] = gpsLatLong[1] + (desLatLng.longitude - desLatLng2.longitude);

		return bdLatLong;
	}

	/**
	 * 百度坐标近似逆转换为国测局坐标
	 * 
	 * @param comLatLong
	 *			    百度经纬度
	 * @param gpsLatLong
	 *			    返回取得的国测局经纬度,纬度，经度
	 */
	private static double[] reverseCommonOffset(double[] comLatLong, double[] gpsLatLong) {
		if (gpsLatLong == null)
			gpsLatLong = new double[2];
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.COMMON);
		com.baidu.mapapi.model.LatLng fromLatLng = new com.baidu.mapapi.model.LatLng(
				comLatLong[0], comLatLong[1]);
		com.baidu.mapapi.model.LatLng desLatLng = converter.coord(fromLatLng)
				.convert();

		// If the forward conversion gives f(x) ≈ x + d and d changes slowly, then 2x - f(x) ≈ x -
		// d, which approximately undoes it. Example: an input of 22.5 that converts to 22.503
		// gives 22.497.
		gpsLatLong[0] = 2 * comLatLong[0] - desLatLng.latitude;
		gpsLatLong[1] = 2 * comLatLong[1] - desLatLng.longitude;
		return gpsLatLong;
	}

	/**
	 * 百度坐标近似逆转换为WGS84坐标
	 * 
	 * @param gcjLatLong
	 *			    百度经纬度
	 * @param wgsLatLong
	 *			    返回取得的WGS84经纬度,纬度，经度
	 */
	private static double[] reverseGpsOffset(double[] gcjLatLong, double[] wgsLatLong) {
		if (wgsLatLong == null)
			wgsLatLong = new double[2];
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.GPS);
		com.baidu.mapapi.model.LatLng fromLatLng = new com.baidu.mapapi.model.LatLng(
				gcjLatLong[0], gcjLatLong[1]);
		com.baidu.mapapi.model.LatLng desLatLng = converter.coord(fromLatLng)
				.convert();

		// Same one-step inverse as reverseCommonOffset, but based on the GPS-source conversion.
		wgsLatLong[0] = 2 * gcjLatLong[0] - desLatLng.latitude;
		wgsLatLong[1] = 2 * gcjLatLong[1] - desLatLng.longitude;
		return wgsLatLong;
	}

	/**
	 * 国测局坐标转WGS84：减去百度对GPS坐标和国测局坐标两种转换结果的差值
	 * 
	 * @param gcjLatLong
	 *			    国测局经纬度
	 * @param wgsLatLong
	 *			    返回取得的WGS84经纬度,纬度，经度
	 */
	private static double[] removeGpsOffset(double[] gcjLatLong, double[] wgsLatLong) {
		// The output array is written without a null check, so the caller must supply it;
		// convertCoord always passes its own array.
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.GPS);
		com.baidu.mapapi.model.LatLng fromLatLng = new com.baidu.mapapi.model.LatLng(
				gcjLatLong[0], gcjLatLong[1]);
		com.baidu.mapapi.model.LatLng desLatLng = converter.coord(fromLatLng)
				.convert();

		CoordinateConverter converter2 = new CoordinateConverter();
		converter2.from(CoordinateConverter.CoordType.COMMON);
		// Both conversions start from the same point object, so their difference is the
		// GPS-versus-national offset at that point; subtracting it reverses gpsToBdOffset.
		com.baidu.mapapi.model.LatLng desLatLng2 = converter2
				.coord(fromLatLng).convert();

		wgsLatLong[0] = gcjLatLong[0] - (desLatLng.latitude - desLatLng2.latitude);
		wgsLatLong[1] = gcjLatLong[1] - (desLatLng.longitude - desLatLng2.longitude);
		return wgsLatLong;
	}
}
