/*
 * Holds a position, its coordinate type and the address parts from a map SDK, and builds display
 * strings from them. Each address method picks a layout from the locale language: Chinese forms
 * run from province downward, while other languages run from the smallest part upward. When city
 * and province are equal only one appears, and an empty result falls back to the whole address
 * string.
 */
package com.bririrex.app.sdk.bz.gps.model;

import com.baidu.location.BDLocation;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.List;
import java.util.Locale;

public class VLocationInfo {
    /**
     * 缺省值：0：GPS 1：中国大陆以外 2：中国大陆百度
     */
    public int         gpsType = 0;

    // 经纬度
    public double      lat;
    public double      lng;

    // 详细地址
    public String      address = "";

    /****************** 地图sdk提供的格式化地址信息  *******************/
    /**
     * 乡镇
     */
    public String      town = "";

    /**
     * 国家
     */
    public String      country = "";

    /**
     * 地标
     */
    public String      landmark = "";

    /**
     * 省份
     */
    public String      province = "";
    /**
     * 城市
     */
    public String      city = "";

    public int         cityCode;
    /**
     * 区县
     */
    public String      district ="";
    /**
     * 商圈
     */
    public List<String> business;
    /**
     * 街道名
     */
    public String      street = "";
    /**
     * 门牌号码
     */
    public String streetNumber = "";
    /****************** 地图sdk提供的格式化地址信息  *******************/

    /** 存储位置所在区域的语言 */
    public Locale locale;

    public VLocationInfo() {

    }

    /**
     * Fields are copied as BDLocation returns them, so the "" defaults may not hold; the address
     * methods test for null as well as empty.
     */
    public VLocationInfo(BDLocation loc) {
        if (loc != null){
            this.lat = loc.getLatitude();
            this.lng = loc.getLongitude();
            this.address = loc.getAddrStr();

            this.province= loc.getProvince();
            this.city = loc.getCity();
            this.district = loc.getDistrict();

            this.street = loc.getStreet();
            this.streetNumber = loc.getStreetNumber();
        }

    }

    /**
     * Reads province/city/district/street/number. For example, "A/B/C/D" sets address "ABCD",
     * province A, city B, district C and street D. A null string or fewer than three parts throws
     * inside the try, and the failure is logged while fields set before it remain.
     */
    public VLocationInfo(String calcAddress) {
        try {
            String[] addrArr = calcAddress.split("/");
            this.address = calcAddress.replace("/","");
            this.province = addrArr[0];
            this.city = addrArr[1];
            this.district = addrArr[2];
            if(addrArr.length > 3){
                this.street = addrArr[3];
            }
            if (addrArr.length > 4) {
                this.streetNumber = addrArr[4];
            }
        } catch (Exception e) {
            Logger.info("VLocationInfo", "create location exception: "+calcAddress);
        }
    }

    public boolean hasAddress() {
        return StringUtils.isEmpty(address) ? false : true;
    }

    /**
     * 国外: 门牌号 + street + district + city + province + country
     * 国内: province + city  + district + street + streetNumber
     */
    public String getFullAddress() {
        // A null locale defaults to "zh", as in the other address methods.
        String lang = locale == null ? "zh" : locale.getLanguage();
        String addr = "";

        // Chinese parts are joined with no separator: province "P", city "P" and district "D" give
        // "PD", with the repeated city dropped.
        if (lang.equals("zh")) {
            addr = (province == null) ? "" : province;
            if(!StringUtils.isEqual(city, province) && city != null) {
                if (StringUtils.isEmpty(addr)) {
                    addr = city;
                } else {
                    addr = addr + city;
                }
            }
            if (district != null) {
                addr = addr + district;
            }
            if (street != null) {
                addr = addr + street;
            }
            if (streetNumber != null) {
                addr = addr + streetNumber;
            }
        } else {
            // With number "12", street "Main St", city "X", province "Y", country "Z" and an empty
            // district, the result is "12 Main St, X, Y, Z".
            if (!StringUtils.isEmpty(streetNumber)) {
                addr = streetNumber + " ";
            }
            if (!StringUtils.isEmpty(street)) {
                addr = addr + street;
            }
            if (!StringUtils.isEmpty(district)) {
                addr = addr + ", " + district;
            }
            if (!StringUtils.isEmpty(city)) {
                addr = addr + ", " + city;
            }
            // When nothing came before, the province starts the string with no leading comma.
            if(!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(province)) {
                addr = StringUtils.isEmpty(addr) ? province: addr + ", " +province;
            }
            if (!StringUtils.isEmpty(country)) {
                addr = addr + ", " + country;
            }
        }

        return StringUtils.isEmpty(addr) ? address : addr;
    }

    /**
     * 根据对应的语言，拼接省份和城市信息
     *
     * 中文地址：省份 + 城市
     * 英文地址：city，province，country
     *
     * @param connector 地址信息的连接符
     */
    public String getAddressWithSeparator(String connector) {
        // Chinese gives province, connector, city. Other languages prepend to the country, so city
        // "X", province "Y", country "Z" and connector " | " give "X | Y | Z".
        String lang = locale == null ? "zh" : locale.getLanguage();
        String addr = "";

        if (lang.equals("zh")) {
            addr = (province == null) ? "" : province;
            if(!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city)) {
                addr = addr + connector + city;
            }
        } else {
            addr = StringUtils.isEmpty(country) ? "" : country;
            if (!StringUtils.isEmpty(province)) {
                addr = province + connector + addr;
            }
            if(!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city)) {
                addr = city + connector + addr;
            }
        }

        return StringUtils.isEmpty(addr) ? address : addr;
    }

    /**
     * Returns at most level parts, with count tracking how many were added. Chinese appends city,
     * district and street after province. Other languages prepend to country and always join with
     * ", " whatever connector is. For example, level 2 with country "Z" and province "Y" gives "Y,
     * Z". Empty parts are skipped and not counted, and a level of 0 or less stops after the first
     * part.
     */
    public String getAddressWithLevel(int level, String connector) {
        String lang = locale == null ? "zh" : locale.getLanguage();
        String addr = "";
        // 已拼接的地址级数
        int count = 0;

        if (lang.equals("zh")) {
            // A non-null province counts as the first level even when it is empty.
            if (province != null) {
                addr = province;
                if (level <= 1) return addr;
                count = 1;
            }
            if (!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city)) {
                count++;
                addr = addr + connector + city;
                if (level <= count) return addr;
            }
            if (!StringUtils.isEmpty(district)) {
                count++;
                addr = addr + connector + district;
                if (level <= count) return addr;
            }
            if (!StringUtils.isEmpty(street)) {
                count++;
                addr = addr + connector + street;
                if (level <= count) return addr;
            }
        } else {
            if (!StringUtils.isEmpty(country)) {
                addr = country;
                if (level <= 1) return addr;
                count = 1;
            }
            if (!StringUtils.isEmpty(province)) {
                count++;
                addr = province + ", " + addr;
                if (level <= count) return addr;
            }
            if(!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city)) {
                count++;
                addr = city + ", " + addr;
                if (level <= count) return addr;
            }
            if (!StringUtils.isEmpty(district)) {
                count++;
                addr = district + ", " + addr;
                if (level <= count) return addr;
            }
            if (!StringUtils.isEmpty(street)) {
                count++;
                addr = street + ", " + addr;
                if (level <= count) return addr;
            }
        }
        return StringUtils.isEmpty(addr) ? address : addr;
    }

    /**
     * Keeps one detail part, the street or else the district. Chinese gives "PC·S" for province P,
     * city C and street S, and other languages give "S, C, P, Z" with the country last.
     */
    public String getShortAddress() {
        String lang = locale == null ? "zh" : locale.getLanguage();
        String addr = "";

        if (lang.equals("zh")) {
            addr = (province == null) ? "" : province;
            if(!StringUtils.isEqual(city, province) && city != null) {
                addr = addr + city;
            }
            if (!StringUtils.isEmpty(street)) {
                addr = addr + "·" + street;
            } else if (!StringUtils.isEmpty(district)) {
                addr = addr + "·" + district;
            }
        } else {
            if (!StringUtils.isEmpty(street)) {
                addr = street;
            } else if (!StringUtils.isEmpty(district)) {
                addr = district;
            }
            if (!StringUtils.isEmpty(city)) {
                addr = addr + ", " + city;
            }
            if(!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(province)) {
                addr = StringUtils.isEmpty(addr) ? province: addr + ", " +province;
            }
            if (!StringUtils.isEmpty(country)) {
                addr = addr + ", " + country;
            }
        }

        return StringUtils.isEmpty(addr) ? address : addr;
    }

    public VLatLng toGpsInfo() {
        return new VLatLng(lat, lng, gpsType);
    }

    /**
     * 格式化地址模板
     */
    public String formatTemplate() {
        // Null parts become empty, so the four "/" separators always remain, and all-empty parts
        // give "////".
        String template = "{province}/{city}/{district}/{street}/{street_number}";
        return template.replace("{province}",province==null?"":province)
                .replace("{city}", city==null?"":city)
                .replace("{district}", district==null?"":district)
                .replace("{street}", street==null?"":street)
                .replace("{street_number}", streetNumber==null?"":streetNumber);
    }

    public boolean hasDetailedAddress() {
        // Separators take 4 characters, so at least 2 characters of text are needed: "P/C///"
        // (length 6) passes and "P////" does not.
        return formatTemplate().length()>5;
    }

    @Override
    public String toString() {
        return "VLocationInfo [lat=" + lat + ", lng=" + lng + ", address=" + address + ", province=" + province
                + ", city=" + city + ", cityCode=" + cityCode + ", district=" + district + ", business=" + business+
                ", street=" + street + ", street_number=" + streetNumber + ", gpsType = " + gpsType + "]";
    }

}
