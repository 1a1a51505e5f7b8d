/*
 * A longitude and latitude pair, in that order in the constructor.
 */
package com.norrira.library.common;

public class GeoPoint {
    public double longitude;
    public double latitude;

    public GeoPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
