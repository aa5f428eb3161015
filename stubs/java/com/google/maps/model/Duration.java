// Stand-in for the Google Maps web-services client's Duration.
package com.google.maps.model;

public class Duration {
    public long inSeconds;
    public String humanReadable;
}
