package com.baidu.location;

/** Stand-in for the Baidu location SDK's location result (no registry serves the Baidu SDK). */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private int locType = TypeCriteriaException;
    private double latitude = Double.MIN_VALUE, longitude = Double.MIN_VALUE, altitude;
    private float speed, direction, radius;
    private String time, coorType, province, city, district, street, streetNumber, addrStr;

    public int getLocType() { return locType; }
    public void setLocType(int v) { locType = v; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double v) { latitude = v; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double v) { longitude = v; }
    public double getAltitude() { return altitude; }
    public void setAltitude(double v) { altitude = v; }
    public float getSpeed() { return speed; }
    public void setSpeed(float v) { speed = v; }
    public float getDirection() { return direction; }
    public void setDirection(float v) { direction = v; }
    public float getRadius() { return radius; }
    public void setRadius(float v) { radius = v; }
    public String getTime() { return time; }
    public void setTime(String v) { time = v; }
    public String getCoorType() { return coorType; }
    public void setCoorType(String v) { coorType = v; }
    public String getProvince() { return province; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
    public String getStreet() { return street; }
    public String getStreetNumber() { return streetNumber; }
    public String getAddrStr() { return addrStr; }

    public void setAddress(String province, String city, String district, String street, String streetNumber) {
        this.streetNumber = streetNumber;
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
        this.addrStr = (province == null ? "" : province) + (city == null ? "" : city)
                + (district == null ? "" : district) + (street == null ? "" : street)
                + (streetNumber == null ? "" : streetNumber);
    }
}
