// Stand-in for the Google Maps web-services client's DirectionsApi.
package com.google.maps;

public class DirectionsApi {
    private DirectionsApi() {
    }

    public static DirectionsApiRequest newRequest(GeoApiContext context) {
        return new DirectionsApiRequest(context);
    }
}
