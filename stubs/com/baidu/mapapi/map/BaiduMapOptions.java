package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's BaiduMapOptions: the starting status of a MapView. */
public class BaiduMapOptions {
    MapStatus status;

    public BaiduMapOptions mapStatus(MapStatus s) {
        status = s;
        return this;
    }
}
