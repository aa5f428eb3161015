// Stand-in for the Google Maps web-services client's DirectionsApiRequest: instead of asking the
// Directions server, await() computes one route of one straight leg from origin to destination,
// its great-circle distance, and a driving time at an assumed average road speed.
package com.google.maps;

import com.google.maps.errors.ApiException;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.Distance;
import com.google.maps.model.Duration;
import com.google.maps.model.EncodedPolyline;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;

import org.joda.time.ReadableInstant;

import java.util.Arrays;

public class DirectionsApiRequest {
    private static final double EARTH_RADIUS_METERS = 6371008.8;
    /** Average driving speed assumed for the travel time: 48 km/h (30 mph). */
    private static final double DRIVING_METERS_PER_SECOND = 48000.0 / 3600.0;

    private final GeoApiContext context;
    private TravelMode mode = TravelMode.DRIVING;
    private LatLng origin;
    private LatLng destination;
    private ReadableInstant departureTime;

    DirectionsApiRequest(GeoApiContext context) {
        this.context = context;
    }

    public DirectionsApiRequest mode(TravelMode mode) {
        this.mode = mode;
        return this;
    }

    public DirectionsApiRequest origin(LatLng origin) {
        this.origin = origin;
        return this;
    }

    public DirectionsApiRequest destination(LatLng destination) {
        this.destination = destination;
        return this;
    }

    public DirectionsApiRequest departureTime(ReadableInstant time) {
        this.departureTime = time;
        return this;
    }

    /**
     * The context, mode and departure time are ignored, so each request gets one straight leg
     * timed at the fixed speed, with no road routing or traffic.
     */
    public DirectionsResult await() throws ApiException {
        if (origin == null || destination == null) {
            throw new ApiException("INVALID_REQUEST: origin and destination are required");
        }
        double lat1 = Math.toRadians(origin.lat), lat2 = Math.toRadians(destination.lat);
        double dLat = lat2 - lat1, dLng = Math.toRadians(destination.lng - origin.lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double meters = 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h)));

        DirectionsLeg leg = new DirectionsLeg();
        leg.startLocation = origin;
        leg.endLocation = destination;
        // The addresses are the coordinates as text, for example 51.500000,-0.120000, and not the
        // street addresses the Directions service returns.
        leg.startAddress = origin.toString();
        leg.endAddress = destination.toString();
        leg.distance = new Distance();
        leg.distance.inMeters = Math.round(meters);
        leg.distance.humanReadable = String.format(java.util.Locale.ENGLISH, "%.1f km", meters / 1000);
        leg.duration = new Duration();
        leg.duration.inSeconds = Math.round(meters / DRIVING_METERS_PER_SECOND);
        leg.duration.humanReadable = (leg.duration.inSeconds / 60) + " mins";

        DirectionsRoute route = new DirectionsRoute();
        route.legs = new DirectionsLeg[] {leg};
        route.overviewPolyline = new EncodedPolyline(Arrays.asList(origin, destination));
        DirectionsResult result = new DirectionsResult();
        result.routes = new DirectionsRoute[] {route};
        return result;
    }
}
