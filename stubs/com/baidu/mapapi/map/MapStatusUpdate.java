package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's MapStatusUpdate: a change of the map's status. */
public final class MapStatusUpdate {
    interface Change {
        MapStatus apply(MapStatus s);
    }

    final Change change;

    MapStatusUpdate(Change change) {
        this.change = change;
    }
}
