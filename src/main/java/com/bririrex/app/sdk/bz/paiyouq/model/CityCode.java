/*
 * Converts a located position's city code to the server's form and back. Server codes for places
 * treated as China carry the offset HEAD_CODE_CHINA, and every other place maps to UNKNOWN.
 * getSvrCityCode encodes a code and getCityCodeFromSeverData removes the offset.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.bz.cluster.ChinaBorder.MacauBounds;
import com.bririrex.app.sdk.bz.cluster.ChinaBorder.ShenzhenBounds;
import com.bririrex.app.sdk.bz.cluster.ChinaBorder.TaiwanBounds;

public class CityCode {
    public static final int  HEAD_CODE_CHINA       = 0x1000;
    public static final int  UNKNOWN               = -1;
    public static final int  GUANGZHOU_CITYCODE    = 0x0101;                       // 广州
    public static final int  SHENZHENG_CITYCODE    = 0x0154;                       // 深圳
    public static final int  NANJING_CITYCODE      = 315;                          // 南京
    public static final int  SHENYANG_CITYCODE     = 58;                           // 沈阳

    public static int getSvrCityCode(VLocationInfo loc) {
        // A missing location, a missing address or a non-positive city code yields UNKNOWN. A
        // position inside China gets the offset: GUANGZHOU_CITYCODE 0x0101 (257) becomes 0x1101
        // (4353).
        if (loc == null || !loc.hasAddress() || loc.cityCode <= 0) return UNKNOWN;
        if (!CoordinateUtil.isOutsideChina(loc.lat, loc.lng, loc.gpsType)) return HEAD_CODE_CHINA + loc.cityCode;
        // 非谷歌地图时，落在以下区域内仍返回城市码
        if (GlobalConfig.isNotGoogleMap() && (CoordinateUtil.isInPolygon(loc.lat, loc.lng, ShenzhenBounds.lats, ShenzhenBounds.lngs)
                        || CoordinateUtil.isInPolygon(loc.lat, loc.lng, MacauBounds.lats, MacauBounds.lngs)
                        || CoordinateUtil.isInPolygon(loc.lat, loc.lng, TaiwanBounds.lats, TaiwanBounds.lngs))) {
            return HEAD_CODE_CHINA + loc.cityCode;
        }
        // Reached for positions outside China when the map is Google, or when the position lies
        // outside all three polygons.
        return UNKNOWN;
    }

    public static int getCityCodeFromSeverData(int cityCode, boolean isChina) {
        // Removes the offset only when isChina is set: 4353 with isChina true gives 257, while
        // false returns the code unchanged.
        return isChina ? cityCode - HEAD_CODE_CHINA : cityCode;
    }
}
