// Stand-in for the Google Maps web-services client's TravelMode.
package com.google.maps.model;

public enum TravelMode {
    DRIVING
}
