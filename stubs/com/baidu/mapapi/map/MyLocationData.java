package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's MyLocationData: the user's position shown on the map. */
public final class MyLocationData {
    public final double latitude, longitude;
    public final float accuracy, direction, speed;

    MyLocationData(double latitude, double longitude, float accuracy, float direction, float speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.direction = direction;
        this.speed = speed;
    }

    public static final class Builder {
        private double latitude, longitude;
        private float accuracy, direction, speed;

        public Builder latitude(double v) { latitude = v; return this; }
        public Builder longitude(double v) { longitude = v; return this; }
        public Builder accuracy(float v) { accuracy = v; return this; }
        public Builder direction(float v) { direction = v; return this; }
        public Builder speed(float v) { speed = v; return this; }
        public MyLocationData build() { return new MyLocationData(latitude, longitude, accuracy, direction, speed); }
    }
}
