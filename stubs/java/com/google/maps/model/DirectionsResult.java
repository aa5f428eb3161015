// Stand-in for the Google Maps web-services client's DirectionsResult.
package com.google.maps.model;

public class DirectionsResult {
    public DirectionsRoute[] routes;
}
