/*
 * Fetches driving directions between two coordinates from the Directions web API and draws them on
 * a GoogleMap. drawRoute starts a coroutine on the IO dispatcher and calls fetchDirections there.
 * It then switches to the main thread and adds start and end markers plus a red polyline for the
 * first route. If the API returns no routes, it calls addCurrentLocationMarker instead. If
 * fetchDirections caught an error, the result is null and nothing is drawn.
 */
package com.beltalia.emismobile.appointments.directions

import android.graphics.Color
import androidx.lifecycle.lifecycleScope
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.appointments.fragments.AppointmentMapFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.DirectionsApi
import com.google.maps.GeoApiContext
import com.google.maps.android.PolyUtil
import com.google.maps.errors.ApiException
import com.google.maps.model.DirectionsResult
import com.google.maps.model.TravelMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * A wrapper class for directions related helper methods
 */
class RouteMapUtils {
    companion object {
        // Only the first route and its first leg of a directions result are used
        private val routeIndex = 0

        /**
         * Exposes the index that drawRoute uses for both the route and the leg it reads.
         */
        fun getRouteIndex(): Int = routeIndex

        /**
         * A method to retrieve directions between a source and a destination location and then
         * displaying the first route found on a google map
         */
        fun drawRoute(
            map: GoogleMap,
            sourceLocation: LatLng,
            destinationLocation: LatLng,
            routeMapFragment: AppointmentMapFragment
        ) {
            // The coroutine is tied to the fragment's view lifecycle, so it is cancelled when the
            // view is destroyed. It runs on IO because fetchDirections blocks while waiting for
            // the network.
            routeMapFragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                var result: DirectionsResult? = null
                result = fetchDirections(sourceLocation, destinationLocation)
                // Calls on the GoogleMap must run on the main thread, so all drawing happens after
                // this switch.
                withContext(Dispatchers.Main) {
                    // A null result means fetchDirections caught an exception; in that case the
                    // method draws nothing, not even the current-location marker.
                    if (result == null || sourceLocation == null || map == null) {
                        return@withContext
                    }
                    // A response with an empty routes list, such as when no driving route exists,
                    // goes to the else branch.
                    if (result!!.routes != null && result!!.routes!!.isNotEmpty()) {
                        // With routeIndex 0, this reads the first route and its first leg. The
                        // markers use the start and end locations that the API returned, which can
                        // differ from the coordinates that were passed in.
                        val startLatLng = result!!.routes!![routeIndex].legs!![routeIndex]
                            .startLocation
                        val destinationLatLng = result!!.routes!![routeIndex].legs!![routeIndex]
                            .endLocation
                        // The start marker's title is the leg's start address as the API formatted
                        // it.
                        map.addMarker(
                            MarkerOptions()
                                .position(
                                    LatLng(
                                        startLatLng.lat,
                                        startLatLng.lng
                                    )
                                )
                                .title(result!!.routes!![routeIndex].legs!![routeIndex].startAddress)
                        )
                        map.addMarker(
                            MarkerOptions()
                                .position(
                                    LatLng(
                                        destinationLatLng.lat,
                                        destinationLatLng.lng
                                    )
                                )
                                .title(result!!.routes!![routeIndex].legs!![routeIndex].endAddress)
                        )
                        // The overview polyline is an encoded string for the whole route;
                        // PolyUtil.decode expands it into the list of LatLng points drawn below.
                        val encodedPath = result!!.routes!![routeIndex].overviewPolyline
                        val points =
                            PolyUtil.decode(encodedPath.encodedPath)
                        val polyLineOptions = PolylineOptions()
                        polyLineOptions.addAll(points)
                        polyLineOptions.color(Color.RED)
                        polyLineOptions.width("5f".toFloat())
                        // Geodesic segments follow great-circle curves instead of straight lines
                        // on the projection.
                        polyLineOptions.geodesic(true)
                        map.addPolyline(polyLineOptions)
                    } else {
                        /*
                     If no results found, add a marker on user current location
                     */
                        addCurrentLocationMarker(sourceLocation, map)
                    }
                }
            }
        }

        /**
         * A method for fetching the direction result from API
         * @param onlineSource Online source latitude and longitude
         * @param destination User provided address Coordinates latitude and longitude
         * @return DirectionsResult object or null
         */
        fun fetchDirections(onlineSource: LatLng?, destination: LatLng): DirectionsResult? {
            // The request uses the current time as its departure time.
            val callendar = DateTime()
            var result: DirectionsResult? = null
            try {
                val destinationPoint = com.google.maps.model.LatLng(destination.latitude, destination.longitude)
                // If onlineSource is null, this throws NullPointerException, which none of the
                // catch blocks below handles.
                val origin = com.google.maps.model.LatLng(onlineSource!!.latitude, onlineSource.longitude)
                // A new GeoApiContext is built on every call. It allows 3 queries per second,
                // takes its key from a string resource, and uses 1-second connect, read and write
                // timeouts, so a slow network ends in a caught IOException and a null result.
                val context = GeoApiContext()
                    .setQueryRateLimit(3)
                    .setApiKey(AppUtils.getString(R.string.google_maps_key))
                    .setConnectTimeout(1, TimeUnit.SECONDS)
                    .setReadTimeout(1, TimeUnit.SECONDS)
                    .setWriteTimeout(1, TimeUnit.SECONDS)
                val req = DirectionsApi.newRequest(context)
                    .mode(TravelMode.DRIVING)
                    .origin(origin)
                    .destination(destinationPoint)
                    .departureTime(callendar)
                // await blocks the calling thread until the response arrives or an exception is
                // thrown.
                result = req.await()
            } catch (ex: IOException) {
                ex.printStackTrace()
            } catch (ex: ApiException) {
                ex.printStackTrace()
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
            }
            // The result stays null when any of the three caught exceptions occurs.
            return result
        }

        /**
         * A method to add a marker at user's current location when route results can't be found
         * @param location The LatLng object representing current user location
         * @param map The google map on which the marker has to be added
         */
        fun addCurrentLocationMarker(location: LatLng?, map: GoogleMap?) {
            val options = MarkerOptions()
            options.title("You are here")
            // A position is set only when location is non-null.
            if (location != null) {
                options.position(location)
            }
            options.icon(
                BitmapDescriptorFactory.defaultMarker(
                    BitmapDescriptorFactory.HUE_GREEN
                )
            )
            if (map != null) {
                map.addMarker(options)
                // Zoom level 10 centres the camera on the location, and animateCamera moves it
                // there smoothly instead of jumping.
                val cameraPosition = CameraUpdateFactory.newLatLngZoom(
                    location, 10f
                )
                map.animateCamera(cameraPosition)
            }
        }

    }
}
