// Stand-in for the Google Maps web-services client's DirectionsRoute.
package com.google.maps.model;

public class DirectionsRoute {
    public DirectionsLeg[] legs;
    public EncodedPolyline overviewPolyline;
}
