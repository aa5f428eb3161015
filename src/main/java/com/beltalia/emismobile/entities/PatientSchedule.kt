/*
 * Holds one scheduled patient visit as received from JSON and serves as an IAppointments entry.
 * Gson maps each annotated property to its key. Dates and ids stay as strings, and the recurrence
 * pattern is kept as a raw JsonObject, with a typed RecurrencePattern beside it in a transient
 * field. Gson skips transient fields, so those hold only values set in code.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PatientSchedule: Parcelable, IAppointments {
    @SerializedName(value = "id")
    var id: String? = null

    @SerializedName(value = "lastModified")
    var lastModified: String? = null

    @SerializedName(value = "serviceId")
    var serviceId: String? = null

    @SerializedName(value = "startDate")
    var startDate: String? = null

    @SerializedName(value = "endDate")
    var endDate: String? = null

    /**
     * Stays 0 when the key is absent from the JSON. Gson builds the class through its no-argument
     * constructor, which leaves the initializer's value in place.
     */
    @SerializedName(value = "visitDuration")
    var visitDuration: Int = 0

    @SerializedName(value = "predictedTravelTime")
    var predictedTravelTime: Int = 0

    @SerializedName(value = "dependency")
    var dependency: String? = null

    @SerializedName(value = "timeBand")
    var timeBand: String? = null

    @SerializedName(value = "slotTypeId")
    var slotTypeId: String? = null

    @SerializedName(value = "linkedCareEpisodeId")
    var linkedCareEpisodeId: String? = null

    @SerializedName(value = "notes")
    var notes: String? = null

    @SerializedName(value = "reason")
    var reason: String? = null

    @SerializedName(value = "scheduleId")
    var scheduleId: String? = null

    /**
     * Kept as an untyped JsonObject under the key "recurrencePattern", so a pattern object of any
     * shape parses. The Kotlin name differs so that recurrencePattern stays free for the typed
     * form below.
     */
    @SerializedName(value = "recurrencePattern")
    var recurrencePatternJson: com.google.gson.JsonObject? = null

    @SerializedName(value = "locationId")
    var locationId: String? = null

    @SerializedName(value = "lastAppointment")
    var lastAppointment: String? = null

    @SerializedName(value = "nextOccurrence")
    var nextOccurrence: String? = null


    // Fields not read from or written to JSON
    @Transient
    var tempText1: String? = null

    @Transient
    var recurrencePattern: RecurrencePattern? = null

    @Transient
    var tempText2: String? = null

    @Transient
    var tempInt1: Int = 0

    @Transient
    var tempInt2: Int = 0

    @Transient
    var tempText3: String? = null

    var extraText: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PatientSchedule> = object : Parcelable.Creator<PatientSchedule> {
            override fun createFromParcel(source: Parcel): PatientSchedule {
                source.readInt()
                return PatientSchedule()
            }

            override fun newArray(size: Int): Array<PatientSchedule?> {
                return arrayOfNulls(size)
            }
        }
    }
}
