/*
 * Holds a patient's postal address as seven strings, which Gson maps from lowercase keys; each one
 * starts as an empty string rather than null. equals and hashCode use all seven fields. Parcelling
 * writes only a marker int, so an address read back has every field empty.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PatientAddress : Parcelable {
    @SerializedName("houseNameFlatNumber")
    var houseNameFlatNumber = ""
    @SerializedName("numberAndStreet")
    var numberAndStreet = ""
    @SerializedName("village")
    var village = ""
    @SerializedName("town")
    var town = ""
    @SerializedName("county")
    var county = ""
    @SerializedName("postcode")
    var postcode = ""
    @SerializedName("country")
    var country = ""

    override fun equals(other: Any?): Boolean {
        // The safe cast as? gives null for a null argument or one of another type, which makes
        // equals return false.
        val otherAddress = other as? PatientAddress?
        if (otherAddress != null) {
            if (houseNameFlatNumber != otherAddress.houseNameFlatNumber) return false
            if (numberAndStreet != otherAddress.numberAndStreet) return false
            if (village != otherAddress.village) return false
            if (town != otherAddress.town) return false
            if (country != otherAddress.country) return false
            if (county != otherAddress.county) return false
            if (postcode != otherAddress.postcode) return false
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        // The array lists the fields in a different order from equals, but it holds the same
        // seven, so equal addresses always hash equal.
        return arrayOf<String?>(houseNameFlatNumber, numberAndStreet, village, town, county, postcode, country).contentHashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    // Only a marker is parcelled; no field values are carried over
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PatientAddress> = object : Parcelable.Creator<PatientAddress> {
            override fun createFromParcel(source: Parcel): PatientAddress {
                source.readInt()
                // Returns an address whose seven fields are all empty strings.
                return PatientAddress()
            }
            override fun newArray(size: Int): Array<PatientAddress?> = arrayOfNulls(size)
        }
    }
}
