package com.beltalia.emismobile.testing

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** Geocoding for the tests and the start: places the stand-in's first postcode; any other address is not found. */
@Implements(Geocoder::class)
class PostcodeGeocoder {
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> = when {
        name.endsWith("OK1 2AB") -> listOf(Address(Locale.UK).apply { latitude = 51.6; longitude = -1.1 })
        else -> emptyList()
    }
}
