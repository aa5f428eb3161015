// Stand-in for the Google Maps web-services client's DirectionsLeg.
package com.google.maps.model;

public class DirectionsLeg {
    public Distance distance;
    public Duration duration;
    public LatLng startLocation;
    public LatLng endLocation;
    public String startAddress;
    public String endAddress;
}
