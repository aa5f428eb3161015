// Stand-in for the Google Maps web-services client's Distance.
package com.google.maps.model;

public class Distance {
    public long inMeters;
    public String humanReadable;
}
