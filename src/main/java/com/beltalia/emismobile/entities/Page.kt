/*
 * Holds one page of content, with sections, accompanying HCPs, travel time, mileage and location,
 * filled by Gson. pageTitle and pageNumber have no @SerializedName, so their field names serve as
 * their JSON keys. equals compares all seven fields while hashCode uses a subset of six, so equal
 * pages still hash equal. Parcelling writes only one marker int, and an instance read back holds
 * defaults.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Page : Parcelable {
    private var pageTitle: String? = null
    private var pageNumber: Int = 0
    @SerializedName("sections")
    var sections: List<Section>? = null
    @SerializedName("accompanyingHcps")
    private var accompanyingHcps: List<AccompanyingHCP>? = null
    @SerializedName("travelTime")
    private var travelTime: String? = null
    @SerializedName("travelMileage")
    private var travelMileage: String? = null
    @SerializedName("locationId")
    private var locationId: String? = null

    /**
     * A null argument or one of another type gives false. The lists compare element by element and
     * in order.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is Page) {
            if (this.pageNumber != other.pageNumber) return false
            if (this.pageTitle != other.pageTitle) return false
            if (this.sections != other.sections) return false
            if (this.travelTime != other.travelTime) return false
            if (this.travelMileage != other.travelMileage) return false
            if (this.locationId != other.locationId) return false
            if (this.accompanyingHcps != other.accompanyingHcps) return false
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        // sections is left out: equal sections (Section has no hashCode) would hash apart.
        var result = pageNumber
        // Each null field contributes 0, so a page with every field unset hashes to 0.
        result = 31 * result + (pageTitle?.hashCode() ?: 0)
        result = 31 * result + (travelTime?.hashCode() ?: 0)
        result = 31 * result + (travelMileage?.hashCode() ?: 0)
        result = 31 * result + (locationId?.hashCode() ?: 0)
        result = 31 * result + (accompanyingHcps?.hashCode() ?: 0)
        return result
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
        val CREATOR: Parcelable.Creator<Page> = object : Parcelable.Creator<Page> {
            override fun createFromParcel(source: Parcel): Page {
                // Consumes the single marker int, keeping the parcel aligned for whatever follows.
                source.readInt()
                // The new page has a null title, null lists and strings, and pageNumber 0.
                return Page()
            }
            override fun newArray(size: Int): Array<Page?> = arrayOfNulls(size)
        }
    }
}
