/*
 * Shows a Google map inside a child SupportMapFragment and runs the device location flow around
 * it: fine-location permission, the location-settings check, and fused location updates. onCreate
 * and onResume check permission. Then setupLocationClient or onResume creates the client,
 * checkLocationSettings builds the request and, on success, startLocationUpdates registers a fresh
 * callback; onPause removes it. Permission answers come back through onRequestPermissionsResult,
 * the in-app rationale dialog through onResult, and the system settings resolution through
 * onActivityResult, and each can restart updates or show a snackbar. Every location result is
 * stored in lastLocation and may prompt a visible PatientMapFragment or AppointmentMapFragment,
 * found through the hosting AppointmentsActivity, to start its own updates.
 */
package com.beltalia.emismobile.appointments.fragments

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.directions.LocationHelper
import com.beltalia.emismobile.appointments.layout.RootLayoutBinding
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

/**
 * Open so subclasses can reach the protected map, flags and stopLocationUpdates; the host activity
 * must be an AppointmentsActivity because onAttach casts to it.
 */
open class LocationMapFragment : Fragment(), BaseDialogFragment.DialogResultListener, OnMapReadyCallback {
    /**
     * Becomes true once the settings check succeeds or the resolution returns RESULT_OK, and is
     * one of the guards that keeps onResume's second branch from building another client.
     */
    private var settingsResolved = false;
    /**
     * Set in onAttach; the null-safe calls on it throughout turn each step into a no-op when no
     * activity is attached.
     */
    var appointmentsActivity: AppointmentsActivity? = null
    /**
     * Set in onAttach; reading it before attach throws UninitializedPropertyAccessException, so
     * onResume and startLocationUpdates rely on attach having run.
     */
    protected lateinit var mapContext: Context
    /**
     * Most recent fix from the location callback; null until the first result arrives.
     */
    var lastLocation: Location? = null
    /**
     * While false, each location result looks for a visible AppointmentMapFragment and may ask it
     * to start updates; true stops this fragment from forwarding.
     */
    var routeMapUpdated: Boolean = false
    /**
     * While false, each location result looks for a visible PatientMapFragment and may ask it to
     * start updates; true stops this fragment from forwarding.
     */
    var markersUpdated: Boolean = false
    /**
     * Null before onCreate, then the fine-location result from onCreate, onResume or the
     * permission callback; only true lets setupLocationClient and the onResume branches proceed.
     */
    protected var locationPermissionGranted: Boolean? = null
    /**
     * The [GoogleMap] instance, used for interaction with the user interface.
     */
    protected var googleMap: GoogleMap? = null

    /**
     * Child map fragment found in onViewCreated; its async load ends in onMapReady.
     */
    private var mapFragment: SupportMapFragment? = null

    /**
     * The [LocationRequest] object, containing information about the
     * request, such as how often the location should be updated.
     * This is used to send the request along with the request to
     * update the location.
     */
    private var locationRequest: LocationRequest? = null

    /**
     * The [LocationCallback] object that is notified when a new location
     * is available.
     */
    private var locationCallback: LocationCallback? = null

    /**
     * The [FusedLocationProviderClient] object provides an interface
     * for the FusedLocationProvider API.
     */
    private var locationClient: FusedLocationProviderClient? = null

    /**
     * The device location settings, used to ensure that the device
     * is able to receive location information.
     */
    protected var locationServicesEnabled: Boolean? = null
    /**
     * Set on the first pause and never reset, so every later resume re-runs
     * ensureLocationPermission and may prompt again.
     */
    private var wasPaused: Boolean = false
    /**
     * Kept so ensureLocationPermission can tell whether a rationale dialog is already on screen
     * before making another.
     */
    private var locationDialog: AlertDialogFragment? = null
    /**
     * Set in onCreateView; holds the inflated root layout.
     */
    private lateinit var fragmentMapBinding: RootLayoutBinding

    /**
     * System request code for the request location permissions operation.
     */
    private val permissionRequestCode = 99

    /**
     * System request code for the request location settings operation.
     */
    val settingsRequestCode = 5

    /**
     * Starts false and is set true in onResume and after both permissions are granted.
     */
    protected var resumed: Boolean? = false

    /**
     * onAttach has already run, so appointmentsActivity is set for both calls below. Below API 23
     * permissions are granted at install, so the flag is true without asking; from API 23
     * ensureLocationPermission returns true only when fine location is already granted, and
     * otherwise starts a prompt and returns false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Check the location permission before setting up the location client.
         */
        locationPermissionGranted = if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            ensureLocationPermission()
        else true

        // Builds the client and starts the settings check only when the flag above is true;
        // otherwise onResume or the permission callback does it later.
        setupLocationClient()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root must be a LinearLayout; the cast on the next line throws otherwise.
        val root = inflater.inflate(R.layout.location_map_layout, container, false)
        fragmentMapBinding = RootLayoutBinding(root as LinearLayout)
        return fragmentMapBinding.rootLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /**
         * Find the [SupportMapFragment] declared in the layout and load the map asynchronously.
         */
        mapFragment = childFragmentManager.findFragmentById(R.id.map_container) as SupportMapFragment
        // The non-null cast above throws if map_container holds no SupportMapFragment; onMapReady
        // is called once the map has loaded.
        mapFragment?.getMapAsync(this)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host isn't an AppointmentsActivity.
        appointmentsActivity = context as AppointmentsActivity
        mapContext = context

    }

    /**
     * Re-reads permission and the device location setting on every return, since both can change
     * in system settings while the fragment is paused. Only fine location counts here; coarse
     * alone leaves the flag false.
     */
    override fun onResume() {
        super.onResume()
        val permissionState =
            getContext()?.let {
                ContextCompat.checkSelfPermission(
                    it,
                    "android.permission.ACCESS_FINE_LOCATION"
                )
            }
        // A null state, meaning no context, counts as not granted.
        this.locationPermissionGranted =
            permissionState != null && permissionState == PackageManager.PERMISSION_GRANTED
        this.locationServicesEnabled = LocationHelper.isLocationEnabled(mapContext)

        this.locationPermissionGranted.also {
            // Each branch needs permission. With services on, updates restart whenever a request
            // already exists. Otherwise a client and request
            // are built once. With services off, the settings check runs so its failure listener
            // can offer the resolution dialog.
            if((it == true && locationServicesEnabled == true && this.locationRequest != null))
                    // startLocationUpdates removes the old callback first, so repeated resumes
                    // don't stack registrations.
                    startLocationUpdates()
            else if(it == true && locationServicesEnabled == true && !this.settingsResolved && locationRequest == null && locationClient == null)
            {
                // Reached when permission was missing at onCreate, so no client was made then, and
                // is present now.
                appointmentsActivity?.let {
                    locationClient = LocationServices.getFusedLocationProviderClient(it)
                    checkLocationSettings()
                }
            }
            else if (it == true && locationServicesEnabled == false && locationClient == null && locationRequest == null)
            {
                // With services off the settings check fails, and a resolvable failure opens the
                // system dialog whose answer is handled in onActivityResult.
                appointmentsActivity?.let {
                    locationClient = LocationServices.getFusedLocationProviderClient(it)
                    checkLocationSettings()
                }
            }
        }

        // The return value is ignored; the field keeps the value computed above, and the call only
        // prompts again when permission is missing.
        if (wasPaused)
            ensureLocationPermission()
        resumed = true
    }

    override fun onPause() {
        super.onPause()
        // Marks the fragment so the next onResume re-checks permission.
        wasPaused = true
        // Removes the callback so no results arrive while paused; onResume restarts updates.
        stopLocationUpdates()
    }

    /**
     * Handles only code 99, and only when both grant results are present; shorter arrays, such as
     * an empty one, change nothing. Index 0 is fine and index 1 is coarse, matching the order of
     * every request made here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == this.permissionRequestCode) {
            if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Both permissions are re-read from the context, so this branch proceeds only if
                // the system agrees with the result arrays.
                val accessFinePermission =
                    getContext()?.let {
                        ContextCompat.checkSelfPermission(
                            it,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    }
                val accessCoarsePermission =
                    getContext()?.let {
                        ContextCompat.checkSelfPermission(
                            it,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    }

                if (accessFinePermission == PackageManager.PERMISSION_GRANTED && accessCoarsePermission == PackageManager.PERMISSION_GRANTED
                ) {
                    /**
                     * The permission was granted.
                     * Initialise the map and set the permission flag.
                     */
                    googleMap?.setMyLocationEnabled(true)
                    locationPermissionGranted = true
                    // Creates the client and runs the settings check now that permission exists.
                    setupLocationClient()
                    resumed = true
                }
            } else if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_DENIED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Fine denied with coarse granted, as when the user picks approximate location.
                // Example: on the first such answer isFineAccessRequested is false and a rationale
                // can be shown, so the flag is stored, the pair is requested again and the method
                // returns. If the flag is false but no rationale can be shown, it returns
                // silently. If the flag is already true, or null for lack of a context, control
                // falls to the denial block below.
                val fineAccessRequested =
                    getContext()?.let { LocationHelper.isFineAccessRequested(it) }
                if (fineAccessRequested == false) {
                    if (shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                        getContext()?.let { LocationHelper.markFineAccessRequested(it) }
                        this.requestPermissions(
                            arrayOf(
                                "android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.ACCESS_COARSE_LOCATION"
                            ), permissionRequestCode
                        )
                        return
                    } else
                        return
                }
            }
            // Covers any fine denial that got this far, whether coarse was granted or not; the
            // snackbar text mentions precise location on API 31 and later.
            if(grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                /**
                 * Permission denied.
                 */
                locationPermissionGranted = false
                // Records the fine request so a later approximate-only answer skips the retry
                // above.
                appointmentsActivity?.let { LocationHelper.markFineAccessRequested(it) }
                val message = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    R.string.precise_location_denied_message
                    else R.string.location_denied_message
                // The activity must contain snackbar_anchor; the !! throws if it doesn't.
                val snackbar = appointmentsActivity?.let {
                    Snackbar.make(
                        it.findViewById(R.id.snackbar_anchor)!!,
                        message, Snackbar.LENGTH_LONG
                    )
                }
                snackbar?.setAction(R.string.action_button) { appointmentsActivity?.openAppointmentsMap() }
                // Lets the longer denial text wrap to five lines.
                snackbar?.view?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.setMaxLines(5)
                snackbar?.show()
            }
        }
    }

    /**
     * Called by getMapAsync once the map loads. The map is stored first so
     * onRequestPermissionsResult can turn on the my-location layer later. The UI setup below runs
     * only with fine permission, because the my-location layer requires it, and the method returns
     * early when there is no context.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        val locationPermission =
            getContext()?.let {
                ActivityCompat.checkSelfPermission(
                    it,
                    "android.permission.ACCESS_FINE_LOCATION"
                )
            } ?: return
        if(locationPermission != PackageManager.PERMISSION_GRANTED) return
        this.googleMap?.apply {
            isMyLocationEnabled = true
            isIndoorEnabled = true
            uiSettings.isZoomControlsEnabled = true
            uiSettings.isMyLocationButtonEnabled = true
            uiSettings.isAllGesturesEnabled = true
            mapType = GoogleMap.MAP_TYPE_NORMAL
        }
    }

    /**
     * Answer from the rationale AlertDialogFragment, routed here because ensureLocationPermission
     * sets this fragment as its listener with code 5. The orientation lock taken when the dialog
     * was shown is released first.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val shouldResolveSettings = requestCode == this.settingsRequestCode
        if (shouldResolveSettings) {
            restoreOrientation()
            when (resultCode) {
                RESULT_OK -> {
                    // RESULT_OK opens this app's system details page, where the user can grant
                    // location; the new-task flag launches it in a separate task.
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val uri: Uri =
                        Uri.fromParts("package", appointmentsActivity?.getPackageName(), null)
                    intent.setData(uri)
                    startActivity(intent)
                }
                RESULT_CANCELED -> {
                    // User chose not to make required location settings changes.
                    locationServicesEnabled = false
                    // Same marking and snackbar as a denied permission result, so the action
                    // button can reopen the map.
                    appointmentsActivity?.let { LocationHelper.markFineAccessRequested(it) }

                    val message = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        R.string.precise_location_denied_message
                    else R.string.location_denied_message
                    val snackbar = appointmentsActivity?.let {
                        Snackbar.make(
                            it.findViewById(R.id.snackbar_anchor)!!,
                            message, Snackbar.LENGTH_LONG
                        )
                    }
                    snackbar?.setAction(R.string.action_button) { appointmentsActivity?.openAppointmentsMap() }
                    snackbar?.view?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.setMaxLines(5)
                    snackbar?.show()
                }
                else -> {}
            }
        }
    }

    /**
     * Starts location updates based on the device settings.
     */
    private fun startLocationUpdates() {
        // Permission can be revoked between the settings check and this call, so it is checked
        // again; if it is missing, the request goes through the activity with code 99 instead of
        // starting updates.
        if (ActivityCompat.checkSelfPermission(
                mapContext,
                "android.permission.ACCESS_FINE_LOCATION"
            ) != PackageManager.PERMISSION_GRANTED
        )
            appointmentsActivity?.let {
                ActivityCompat.requestPermissions(
                    it,
                    arrayOf<String>(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"
                    ),
                    permissionRequestCode
                )
            }
        else {
            // Removes any earlier callback before a new one replaces it in the field; otherwise
            // the old one would stay registered with no reference left to remove it.
            stopLocationUpdates()
            createLocationCallback()
            // A null looper makes the client deliver results on the calling thread's looper.
            locationClient?.requestLocationUpdates(locationRequest, locationCallback, null)
        }
    }
    /**
     * Each call builds a new request: updates every 10 seconds, never faster than every 5, at high
     * accuracy. The settings client compares it with the device settings. Success starts updates,
     * and a resolvable failure shows the system dialog whose answer reaches onActivityResult under
     * ResourceConstants.spanCount. Other failures are dropped, leaving updates off.
     */
    private fun checkLocationSettings() {
        locationRequest = LocationRequest.create()?.apply {
            interval = 10000L
            fastestInterval = 5000L
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        locationRequest?.let { request ->
            appointmentsActivity?.let { myActivity ->
                val builder = LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest!!)
                val client: SettingsClient = LocationServices.getSettingsClient(myActivity)
                val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
                task?.addOnSuccessListener { locationSettingsResponse ->
                    // All location settings are satisfied. The client can initialize
                    // location requests here.
                    settingsResolved = true
                    startLocationUpdates()
                }
                task?.addOnFailureListener { exception ->
                    if (exception is ResolvableApiException) {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            appointmentsActivity?.let {
                                exception.startResolutionForResult(
                                    it,
                                    ResourceConstants.spanCount
                                )
                                // Locks the current orientation while the system dialog is up;
                                // onActivityResult releases it.
                                setOrientationForDevice()
                            }
                        } catch (sendEx: IntentSender.SendIntentException) {
                            // Ignore the error.
                        }
                    }
                }
            }
        }

    }
    /**
     * Handles the answer to the settings resolution started in checkLocationSettings, matched by
     * ResourceConstants.spanCount.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ResourceConstants.spanCount) {
            restoreOrientation()
            appointmentsActivity?.setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED)
            when (resultCode) {
                RESULT_OK -> {
                    // The request was already stored by checkLocationSettings, and RESULT_OK means
                    // the settings now satisfy it, so updates start directly.
                    settingsResolved = true
                    startLocationUpdates()
                }
                RESULT_CANCELED ->{
                    // The user declined; the snackbar's retry action calls openAppointmentsMap on
                    // the activity.
                    locationServicesEnabled = false
                    appointmentsActivity?.let { LocationHelper.markFineAccessRequested(it) }

                    appointmentsActivity?.let { myActivity ->
                        Snackbar.make(myActivity.findViewById(R.id.snackbar_anchor)!!, R.string.settings_required_message, BaseTransientBottomBar.LENGTH_LONG).setAction(R.string.retry_action_label) {
                            myActivity.openAppointmentsMap()
                        }.show()
                    }
                }
                else -> {}
            }
        }
    }
    /**
     * Creates a callback for receiving location events.
     */
    private fun createLocationCallback() {
        // A new callback replaces the old reference on each start; startLocationUpdates removes
        // the current one first.
        locationCallback = object : LocationCallback() {
            // Runs for each batch of locations while updates are registered.
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // Keeps the newest fix of the batch.
                lastLocation = locationResult.getLastLocation()

                // Example: this flag is false, the markers slot holds a visible
                // PatientMapFragment, and the fragment tagged Map_Container hasn't set its own
                // markersUpdated, so its startLocationUpdates is called. The tag lookup can find a
                // different instance than the id lookup, and the cast throws if that tag holds
                // another type.
                if(!markersUpdated) {
                    if (appointmentsActivity?.getFragment(R.id.draw_markers_fragment) is PatientMapFragment) {
                        val gmFragment = appointmentsActivity?.getFragment(R.id.draw_markers_fragment) as PatientMapFragment
                        if(gmFragment.isVisible) {
                            val gmFrag = appointmentsActivity?.supportFragmentManager?.findFragmentByTag("Map_Container")
                            if(gmFrag != null) {
                                val currentLocation: PatientMapFragment = gmFrag as PatientMapFragment
                                if (!currentLocation.markersUpdated)
                                    currentLocation.startLocationUpdates()
                            }
                        }
                    }
                }

                // Same check for the route map: a visible AppointmentMapFragment in
                // route_map_fragment, then the one tagged Route_Map_Container is asked to start
                // updates unless its routeMapUpdated is set.
                if(!routeMapUpdated) {
                    if (appointmentsActivity?.getFragment(R.id.route_map_fragment) is AppointmentMapFragment) {
                        val routeFragment = appointmentsActivity?.getFragment(R.id.route_map_fragment) as AppointmentMapFragment
                        if(routeFragment.isVisible) {
                            val drawRouteFragment = appointmentsActivity?.supportFragmentManager?.findFragmentByTag("Route_Map_Container")
                            if(drawRouteFragment != null) {
                                val currentLocation: AppointmentMapFragment = drawRouteFragment as AppointmentMapFragment
                                if (!currentLocation.routeMapUpdated)
                                    currentLocation.startLocationUpdates()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Helper method to perform the following:
     * <ul>
     * <li>Check for permission to access Location</li>
     * <li>Request permission to access Location</li>
     * <li>Create and display a dialog requesting that the user enable Location</li>
     * </ul>
     *
     * @return true if the application already has permission to access fine location
     */
    private fun ensureLocationPermission(): Boolean {
        // Reads fine location only; the local result shadows the field, which this method never
        // sets.
        val permissionState =
            getContext()?.let {
                ContextCompat.checkSelfPermission(
                    it,
                    "android.permission.ACCESS_FINE_LOCATION"
                )
            }
        val locationPermissionGranted =
            permissionState != null && permissionState == PackageManager.PERMISSION_GRANTED

        if (!locationPermissionGranted) {
            // The platform returns true here after an earlier denial without don't-ask-again, so
            // the system prompt is shown directly.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                this.requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ), permissionRequestCode
                )
            } else
                if (appointmentsActivity?.let { LocationHelper.isLocationPermissionDenied(it, Manifest.permission.ACCESS_FINE_LOCATION) } == true) {
                    // LocationHelper reports a stored denial for fine location, so that record is
                    // updated and the system prompt is requested again.
                    appointmentsActivity?.let { myActivity ->
                        LocationHelper.setLocationPermissionDenied(myActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                        requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ), permissionRequestCode)

                    }
                }
                else {
                    // Otherwise the in-app rationale dialog is shown, non-cancelable, with this
                    // fragment as listener so its answer reaches onResult under code 5. A new
                    // dialog is made when none exists, when the kept one has no Dialog, or when
                    // its Dialog isn't showing. A dialog already on screen is left alone, so
                    // repeated resumes don't stack dialogs.
                    if(locationDialog == null) {
                        locationDialog = AlertDialogFragment.newInstance(
                            appointmentsActivity?.getString(R.string.location_service_title),
                            getPermissionRationale(),
                            appointmentsActivity?.getString(R.string.action_button),
                            null, appointmentsActivity?.getString(R.string.dismiss_label),
                            settingsRequestCode
                        )
                        locationDialog?.run {
                            isCancelable = false
                            listener = this@LocationMapFragment
                            show(this@LocationMapFragment.childFragmentManager, "LocationServicePopup")
                            setOrientationForDevice()
                        }
                    }
                    else if (locationDialog?.dialog == null)
                    {
                        locationDialog = AlertDialogFragment.newInstance(
                            appointmentsActivity?.getString(R.string.location_service_title),
                            getPermissionRationale().toString(),
                            appointmentsActivity?.getString(R.string.action_button),
                            null, appointmentsActivity?.getString(R.string.dismiss_label),
                            settingsRequestCode
                        )
                        locationDialog?.run {
                            isCancelable = false
                            listener = this@LocationMapFragment
                            show(this@LocationMapFragment.childFragmentManager, "LocationServicePopup")
                            setOrientationForDevice()
                        }
                    }
                    else if (locationDialog?.dialog != null && locationDialog?.dialog?.isShowing == false)
                    {
                        // This case labels the second button with cancel_label instead of
                        // dismiss_label.
                        locationDialog = AlertDialogFragment.newInstance(
                            appointmentsActivity?.getString(R.string.location_service_title),
                            getPermissionRationale(),
                            appointmentsActivity?.getString(R.string.action_button),
                            null, appointmentsActivity?.getString(R.string.cancel_label),
                            settingsRequestCode
                        )
                        locationDialog?.run {
                            isCancelable = false
                            listener = this@LocationMapFragment
                            show(this@LocationMapFragment.childFragmentManager, "LocationServicePopup")
                            setOrientationForDevice()
                        }
                    }
                }
        }
        else return true

        // Every path without permission returns false, even when a prompt was started.
        return false
    }

    private fun setupLocationClient() {

        // Needs the flag true and an attached activity; otherwise nothing is created and updates
        // stay off.
        if(locationPermissionGranted == true) {
            this.appointmentsActivity?.let {
                locationClient = LocationServices.getFusedLocationProviderClient(
                    it
                )

                checkLocationSettings()
            }
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected fun stopLocationUpdates() {
        // Both must exist; before the first start there is no callback to remove.
        if(locationClient != null && this.locationCallback != null)
            locationClient?.removeLocationUpdates(this.locationCallback)
    }

    /**
     * Locks rotation to the sensor variant of the current orientation, so the screen can still
     * flip 180 degrees but can't switch between portrait and landscape while a prompt is up;
     * restoreOrientation releases it.
     */
    private fun setOrientationForDevice()
    {
        val currentOrientation = resources.configuration.orientation
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            appointmentsActivity?.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        } else {
            appointmentsActivity?.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        }
    }

    /**
     * Public so the lock can be cleared from outside too; onResult and onActivityResult call it
     * when an answer arrives.
     */
    fun restoreOrientation() {
        appointmentsActivity?.setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED)
    }

    /**
     * API 31 and later get the text about precise location, matching the snackbar messages.
     */
    private fun getPermissionRationale() :String {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            getString(R.string.precise_location_permission_body)
        else getString(R.string.location_permission_body)
    }
}
