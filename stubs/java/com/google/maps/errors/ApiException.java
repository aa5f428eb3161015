// Stand-in for the Google Maps web-services client's ApiException (the Directions server is not reachable here).
package com.google.maps.errors;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
