// Stand-in for the Google Maps web-services client's LatLng.
package com.google.maps.model;

public class LatLng {
    public double lat;
    public double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ENGLISH, "%.6f,%.6f", lat, lng);
    }
}
