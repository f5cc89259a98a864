package com.baidu.mapapi.map.offline;

/** Stand-in for the Baidu map SDK's offline map manager (named only as a field type; no maps are stored). */
public class MKOfflineMap {
    public void destroy() {
    }
}
