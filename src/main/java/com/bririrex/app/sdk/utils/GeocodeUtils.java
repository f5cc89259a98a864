/*
 * Turns a coordinate into a VLocationInfo address through a reverse-geocoding HTTP request.
 * geocode goes through geocodeWithFallback, which queries Baidu only when the locale is simplified
 * Chinese and the point is inside China, and queries Google otherwise. A Baidu answer that is null
 * or has no address triggers one retry through Google. Each query sends a GET, reads the body only
 * on a 2xx code, parses the JSON and passes it to a parser that returns null unless hasAddress is
 * true. Network and parse errors are logged and give null.
 */
package com.bririrex.app.sdk.utils;

import com.baidu.mapapi.model.LatLng;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.transport.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodeUtils {

    /**
     * 根据经纬度获取位置, (必须网络请求), 会根据经纬度, 语言, 位置等多种方式获取最适合的地址
     */
    public static VLocationInfo geocode(VLatLng latLng) {
        // A null locale makes the helper fall back to GlobalConfig.locale, and canFallback true
        // allows the single Google retry.
        return geocodeWithFallback(null, false, true, latLng);
    }

    /**
     * The retry passes forceGoogle true, so the nested call goes straight to queryGoogle and
     * cannot recurse again; one lookup makes at most two HTTP requests.
     */
    private static VLocationInfo geocodeWithFallback(Locale locale, boolean forceGoogle, boolean canFallback, VLatLng latLng) {
        if (latLng == null || !latLng.isValid()) {
            return null;
        }
        VLocationInfo info = null;
        if (locale == null) {
            locale = GlobalConfig.locale;
        }
        // Locale.equals compares language, country and variant. So zh_CN with a point in China
        // goes to Baidu, while en_US, or a plain "zh" with no country, goes to Google.
        if (forceGoogle || !locale.equals(Locale.SIMPLIFIED_CHINESE) || latLng.isOutOfChina()) {
            info = queryGoogle(locale, latLng);
        } else {
            // Baidu is queried with coordinates from toBaidu, while Google receives coordinates
            // from toGoogle, so each service gets its own coordinate form.
            LatLng ptLatLng = latLng.toBaidu();
            info = queryBaidu(locale, ptLatLng.latitude, ptLatLng.longitude);
            if (canFallback && (info == null || !info.hasAddress())) {//改用谷歌重试一次
                info = geocodeWithFallback(locale, true, true, latLng);
            }
        }

        return info;
    }

    /**
     * 根据百度经纬度获取位置
     */
    private static VLocationInfo queryBaidu(Locale locale, double latitude, double longitude) {
        VLocationInfo info = null;
        try {
            if (locale == null) {
                locale = GlobalConfig.locale;
            }
            // The system property "gazer.outside.host", when set, replaces the host for both the
            // Baidu and the Google query, so one setting redirects both services.
            String httpUrl = System.getProperty("gazer.outside.host", "https://api.map.baidu.com") + "/geocoder/v2/";
            Map<String, String> httpArg = new HashMap<String, String>();
            httpArg.put("output", "json");
            httpArg.put("location", latitude + "," + longitude);
            httpArg.put("ak", ServerUrls.CLOUD_SECRET);
            httpUrl = HttpRequest.append(httpUrl, httpArg);
            HttpRequest req = HttpRequest.get(httpUrl);
            int code = req.code();
            // A non-2xx code leaves info null without throwing, which the caller treats as no
            // address.
            if (code >= 200 && code < 300) {
                String result = req.body();
                Logger.debug("GpsUtils", " query baidu result:" + result);
                if (!StringUtils.isEmpty(result)) {
                    JSONObject json = new JSONObject(result);
                    // Success is either the string "OK" or the number 0 in the status field.
                    if (json.optString("status").equalsIgnoreCase("OK") || json.optInt("status") == 0) {
                        JSONObject resultObj = json.optJSONObject("result");
                        info = parseBaiduResult(resultObj);
                        // parseBaiduResult returns null when the result has no address, so gpsType
                        // and locale are set only on a usable result.
                        if (info == null) return info;
                        // Baidu results keep the lat/lng that parseBaiduResult read from the
                        // response's location object, unlike Google results, which get the
                        // requested coordinates.
                        info.gpsType = 1;
                        info.locale = locale;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("GpsUtils", e);
        }
        return info;
    }


    /**
     * 根据gps经纬度获取位置
     */
    private static VLocationInfo queryGoogle(Locale locale, VLatLng latLng) {
        VLocationInfo info = null;
        try {
            com.google.android.gms.maps.model.LatLng googleLatLng = latLng.toGoogle();
            double latitude = googleLatLng.latitude;
            double longitude = googleLatLng.longitude;
            if (locale == null) {
                locale = GlobalConfig.locale;
            }
            String httpUrl = System.getProperty("gazer.outside.host", "https://maps.googleapis.com") + "/maps/api/geocode/json";
            Map<String, String> httpArg = new HashMap<String, String>();
            httpArg.put("latlng", latitude + "," + longitude);
            httpArg.put("sensor", "false");
            // Locale.toString gives forms like "zh_CN" with an underscore; the underscore is
            // replaced by a hyphen ("zh-CN") before it is sent as the language value.
            httpArg.put("language", locale.toString().replace('_', '-'));
            httpUrl = HttpRequest.append(httpUrl, httpArg);
            HttpRequest req = HttpRequest.get(httpUrl);
            int code = req.code();
            if (code >= 200 && code < 300) {
                String result = req.body();
                Logger.debug("GpsUtils", " query google result:" + result);
                if (!StringUtils.isEmpty(result)) {
                    JSONObject json = new JSONObject(result);
                    if (json.optString("status").equalsIgnoreCase("OK")) {
                        JSONArray resultObj = json.optJSONArray("results");
                        // Only the first entry of the results array is parsed; an empty array
                        // leaves info null.
                        if (resultObj.length() > 0) {
                            info = parseGoogleResult(resultObj.getJSONObject(0));
                        }
                        // lat/lng are the converted request coordinates and gpsType is copied from
                        // the input point, so the result carries the coordinate type the caller
                        // supplied.
                        if (info != null) {
                            info.lat = latitude;
                            info.lng = longitude;
                            info.gpsType = latLng.gpsType;
                            info.locale = locale;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("GpsUtils", e);
        }

        return info;
    }

    private static VLocationInfo parseBaiduResult(JSONObject json) {
        VLocationInfo info = new VLocationInfo();
        if (json == null) return info.hasAddress() ? info : null;
        info.address = StringUtils.nullToEmpty(json.optString("formatted_address"));
        String business = StringUtils.nullToEmpty(json.optString("business"));
        if (!StringUtils.isEmpty(business)) {
            info.business = new ArrayList<String>();
            // split keeps inner empty pieces but drops trailing ones: "a,,b" gives three entries,
            // "a,b," gives two.
            String[] businesses = business.split(",");
            for (String business2 : businesses) {
                info.business.add(business2);
            }
        }
        info.cityCode = json.optInt("cityCode");
        JSONObject addrObj = json.optJSONObject("addressComponent");
        if (addrObj != null) {
            info.country = StringUtils.nullToEmpty(addrObj.optString("country"));
            info.province = StringUtils.nullToEmpty(addrObj.optString("province"));
            info.city = StringUtils.nullToEmpty(addrObj.optString("city"));
            info.district = StringUtils.nullToEmpty(addrObj.optString("district"));
            info.street = StringUtils.nullToEmpty(addrObj.optString("street"));
            info.streetNumber = StringUtils.nullToEmpty(addrObj.optString("street_number"));
            // For Baidu, landmark holds the adcode, whereas the Google parser stores the postal
            // code there.
            info.landmark = StringUtils.nullToEmpty(addrObj.optString("adcode"));
        }
        JSONObject locObj = json.optJSONObject("location");
        if (locObj != null) {
            info.lat = locObj.optDouble("lat");
            info.lng = locObj.optDouble("lng");
        }

        if (!info.hasAddress()) {
            return null;
        } else {
            return info;
        }
    }

    private static VLocationInfo parseGoogleResult(JSONObject json) {
        VLocationInfo info = new VLocationInfo();
        if (json == null) return info.hasAddress() ? info : null;
        info.address = StringUtils.nullToEmpty(json.optString("formatted_address"));
        JSONArray addrArray = json.optJSONArray("address_components");
        // optJSONArray returns null when the key is absent, so a result without address_components
        // throws here and queryGoogle logs it and returns null.
        for (int i = 0; i < addrArray.length(); i++) {
            JSONObject addrObj = addrArray.optJSONObject(i);
            JSONArray typeArray = addrObj.optJSONArray("types");
            // Only the first type listed on each component decides which field it fills; later
            // types in that array are ignored.
            String flag = typeArray.optString(0);
            if ("street_number".equals(flag)) {
                info.streetNumber = StringUtils.nullToEmpty(addrObj.optString("short_name"));
            }
            if ("route".equals(flag)) {
                info.street = StringUtils.nullToEmpty(addrObj.optString("short_name"));
            } else if ("sublocality_level_1".equals(flag)) {
                info.district = StringUtils.nullToEmpty(addrObj.optString("short_name"));
            } else if ("locality".equals(flag)) {
                info.city = StringUtils.nullToEmpty(addrObj.optString("short_name"));
            } else if ("administrative_area_level_1".equals(flag)) {
                info.province = StringUtils.nullToEmpty(addrObj.optString("short_name"));
            }

            if ("postal_code".equals(flag)) { //邮政编码
                info.landmark = StringUtils.nullToEmpty(addrObj.optString("short_name"));
            } else if ("country".equals(flag)) {
                info.country = StringUtils.nullToEmpty(addrObj.optString("long_name"));
                // Country names longer than 10 characters give way to short_name, e.g. a
                // 13-character "United States" is replaced by its short code.
                if (info.country.length() > 10) {//过长, 取短名字
                    info.country = StringUtils.nullToEmpty(addrObj.optString("short_name"));
                }
            }
        }
        //Google Geocoder的最终结果中可能有的数据里缺省province值，此时逻辑则补充以landMark的值。
        if (StringUtils.isEmpty(info.province)) {
            // Runs only when province is empty, so the result is the landmark (the postal code, if
            // one was seen). With no postal code the province stays empty.
            info.province = StringUtils.nullToEmpty(info.landmark);
        }
        // A result whose fields still fail hasAddress is dropped as null, which in the Google path
        // leaves queryGoogle returning null.
        return info.hasAddress() ? info : null;
    }


}
