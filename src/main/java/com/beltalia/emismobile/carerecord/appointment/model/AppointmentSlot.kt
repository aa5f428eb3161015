/*
 * Plain mutable fields are filled by setters and read back through read-only getters, and time is
 * the only getter that combines fields. sessionHolders, slotTypeId and slotTypeName are private
 * and change only through their setters. Parcelling writes and reads thirteen values in the same
 * order. slotTypeValue is not among them, so after a trip through a Parcel, slotType is null while
 * getSlotTypeName still returns the name.
 */
package com.beltalia.emismobile.carerecord.appointment.model

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.SlotType

/**
 * One free slot of an appointment search, flattened with its session's id, holders and
 * description. The list rows read date, time, duration, sessionHolder and sessionName.
 */
class AppointmentSlot() : Parcelable {
    var sessionId: Int = 0
    var slotId: Int = 0
    var dateText: String? = null
    var startTime: String? = null
    var endTime: String? = null
    var durationText: String? = null
    var sessionDescription: String? = null
    var locationName: String? = null
    var lastUpdated: String? = null
    var isSelected: Boolean = false
    private var sessionHolders: String? = null
    private var slotTypeId: String? = null
    private var slotTypeName: String? = null
    private var slotTypeValue: SlotType? = null

    val date: String? get() = dateText
    /**
     * With start 09:00 and end 09:15 this gives "09:00 - 09:15". With end null or empty it gives
     * startTime alone, which may itself be null.
     */
    val time: String? get() = if (endTime.isNullOrEmpty()) startTime else "$startTime - $endTime"
    val duration: String? get() = durationText
    val sessionHolder: String? get() = sessionHolders
    val sessionName: String? get() = sessionDescription
    /**
     * session and sessionName both return sessionDescription.
     */
    val session: String? get() = sessionDescription
    val location: String? get() = locationName
    val slotType: SlotType? get() = slotTypeValue
    /** The booking screen's name for isSelected. */
    var selected: Boolean
        /**
         * The JVM names are changed because isSelected already produces isSelected and setSelected
         * accessors, and a plain selected property would produce a second setSelected with the
         * same signature.
         */
        @JvmName("getSelectedFlag") get() = isSelected
        @JvmName("setSelectedFlag") set(value) {
            isSelected = value
        }

    fun setSessionHolders(holders: String?) {
        sessionHolders = holders
    }

    fun setSlotTypeId(id: String?) {
        slotTypeId = id
    }

    fun getSlotTypeId(): String? = slotTypeId

    /**
     * Unlike setSlotTypeId, this keeps the whole SlotType and stores its displayName as it is at
     * the time of the call.
     */
    fun setSlotType(slotType: SlotType) {
        slotTypeName = slotType.displayName
        slotTypeValue = slotType
    }

    fun getSlotTypeName(): String? = slotTypeName

    /**
     * Reads must follow writeToParcel's order exactly. A field added to one side and not the other
     * shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        sessionId = parcel.readInt()
        slotId = parcel.readInt()
        dateText = parcel.readString()
        startTime = parcel.readString()
        endTime = parcel.readString()
        durationText = parcel.readString()
        sessionDescription = parcel.readString()
        locationName = parcel.readString()
        lastUpdated = parcel.readString()
        // Booleans travel as 1 or 0, and any other int reads as false.
        isSelected = parcel.readInt() == 1
        sessionHolders = parcel.readString()
        slotTypeId = parcel.readString()
        slotTypeName = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(sessionId)
        parcel.writeInt(slotId)
        parcel.writeString(dateText)
        parcel.writeString(startTime)
        parcel.writeString(endTime)
        parcel.writeString(durationText)
        parcel.writeString(sessionDescription)
        parcel.writeString(locationName)
        parcel.writeString(lastUpdated)
        parcel.writeInt(if (isSelected) 1 else 0)
        parcel.writeString(sessionHolders)
        parcel.writeString(slotTypeId)
        parcel.writeString(slotTypeName)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives Java callers the static CREATOR field that Parcelable
     * needs to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<AppointmentSlot> {
        override fun createFromParcel(parcel: Parcel): AppointmentSlot = AppointmentSlot(parcel)

        override fun newArray(size: Int): Array<AppointmentSlot?> = arrayOfNulls(size)
    }
}
