/*
 * Holds a visit schedule template read from JSON by Gson, together with working state built in the
 * app. Fields marked @Transient are skipped by Gson, so only id, name, the raw RecurrencePattern
 * object, count, active and enabled are read from or written to JSON. equals tolerates a missing
 * id, name or recurrence on either side, while the plain fields must match exactly.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class ScheduleTemplate : Parcelable {
    @SerializedName("Id")
    var id: String? = null
    @SerializedName("Name")
    var name: String? = null
    @Transient
    var description: String? = null
    @Transient
    var notes: String? = null
    /**
     * Kept as a raw JsonObject; the typed recurrence field below is transient, so Gson never fills
     * it.
     */
    @SerializedName("RecurrencePattern")
    var recurrencePattern: JsonObject? = null
    @Transient
    var recurrence: RecurrencePattern? = null
    var count = 0
    /** The recurrence as JSON text, as a schedule stores it (scheduleRecurrenceRule). */
    @Transient
    var recurrenceRule: String? = null
    /** Number of visits the recurrence gives (0 = no end). */
    @Transient
    var repeatCount = 0
    /** Built by the user rather than read from the organisation's templates. */
    @Transient
    var isCustom = false
    @Transient
    var isPreDefined = false
    var active = false
    var enabled = false
    @Transient
    private var sortOrder = 0
    @Transient
    private var version = 0

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is ScheduleTemplate) return false
        // Nullable fields are only compared when set on both sides
        if (id != null) if (other.id != null) if (id != other.id) return false
        if (name != null) if (other.name != null) if (name != other.name) return false
        if (sortOrder != other.sortOrder) return false
        if (recurrence != null) if (other.recurrence != null) if (recurrence != other.recurrence) return false
        if (version != other.version) return false
        if (count != other.count) return false
        if (active != other.active) return false
        return if (enabled != other.enabled) false else true
    }

    constructor() {}

    /**
     * Reads back the single int that writeToParcel writes, so the two methods must change
     * together.
     */
    private constructor(parcel: Parcel) {
        parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    /**
     * Naming the companion CREATOR produces the static field that Android looks up;
     * createFromParcel throws on a null parcel through !!.
     */
    companion object CREATOR : Parcelable.Creator<ScheduleTemplate> {
        override fun createFromParcel(parcel: Parcel?): ScheduleTemplate? {
            return ScheduleTemplate(parcel!!)
        }

        override fun newArray(size: Int): Array<ScheduleTemplate?> {
            return arrayOfNulls<ScheduleTemplate>(size)
        }
    }
}
