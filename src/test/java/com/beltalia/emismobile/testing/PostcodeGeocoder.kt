package com.beltalia.emismobile.testing

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** Geocoding for the tests and the start: places the stand-in's patients' postcodes (Oakford OK1, OK2; Riverside RV1, RV3); any other address is not found. */
@Implements(Geocoder::class)
class PostcodeGeocoder {
    private val places = mapOf("OK1 2AB" to (51.6 to -1.1), "OK2 5CD" to (51.61 to -1.09), "RV3 7EF" to (51.55 to -1.18), "RV1 1GH" to (51.56 to -1.17))

    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> =
        places.entries.filter { name.endsWith(it.key) }.map { (_, at) -> Address(Locale.UK).apply { latitude = at.first; longitude = at.second } }
}
