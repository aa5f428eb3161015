/*
 * Holds one locally stored care plan edit for a patient and slot, and passes it between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel must stay in step: each
 * field is written and read back in the same order, and each nullable number travels as a presence
 * flag followed by its value. equals and hashCode cover all thirteen constructor fields, including
 * the private userId.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * localEditCarePlanJson is the only non-null String. createFromParcel enforces this with !!, so a
 * parcel holding null in that position throws instead of building an instance.
 */
class LocalCarePlan(
    var localCarePlanId: Int?,
    var carePlanId: String?,
    var carePlanName: String?,
    var notes: String?,
    var patientId: Long?,
    var slotId: Int,
    var patientGuid: String?,
    var localEditCarePlanJson: String,
    var isDrafted: Boolean,
    private var userId: Int,
    var errorMessage: String?,
    var modifiedAction: String?,
    var selectedCarePlanMenuOption: String?
) : Parcelable {
    /**
     * Kotlin already gives isDrafted a JVM setter named setDrafted, and this alias would get the
     * same name, so its setter is renamed updateDrafted. Both properties read and write the same
     * isDrafted value.
     */
    @set:JvmName("updateDrafted")
    var drafted: Boolean
        get() = isDrafted
        set(value) { isDrafted = value }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is LocalCarePlan) return false

        if (localCarePlanId != o.localCarePlanId) return false
        if (carePlanId != o.carePlanId) return false
        if (carePlanName != o.carePlanName) return false
        if (notes != o.notes) return false
        if (patientId != o.patientId) return false
        if (slotId != o.slotId) return false
        if (patientGuid != o.patientGuid) return false
        if (localEditCarePlanJson != o.localEditCarePlanJson) return false
        if (isDrafted != o.isDrafted) return false
        if (userId != o.userId) return false
        if (errorMessage != o.errorMessage) return false
        if (modifiedAction != o.modifiedAction) return false
        if (selectedCarePlanMenuOption != o.selectedCarePlanMenuOption) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields with 31 in the same order as equals. A null counts as 0 and the Boolean
        // as 1 or 0, so equal instances always hash alike.
        var result = localCarePlanId?.hashCode() ?: 0
        result = 31 * result + (carePlanId?.hashCode() ?: 0)
        result = 31 * result + (carePlanName?.hashCode() ?: 0)
        result = 31 * result + (notes?.hashCode() ?: 0)
        result = 31 * result + (patientId?.hashCode() ?: 0)
        result = 31 * result + slotId
        result = 31 * result + (patientGuid?.hashCode() ?: 0)
        result = 31 * result + localEditCarePlanJson.hashCode()
        result = 31 * result + (if (isDrafted) 1 else 0)
        result = 31 * result + userId
        result = 31 * result + (errorMessage?.hashCode() ?: 0)
        result = 31 * result + (modifiedAction?.hashCode() ?: 0)
        result = 31 * result + (selectedCarePlanMenuOption?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LocalCarePlan(localCarePlanId=$localCarePlanId, carePlanId=$carePlanId, carePlanName=$carePlanName, notes=$notes, patientId=$patientId, slotId=$slotId, patientGuid=$patientGuid, localEditCarePlanJson=$localEditCarePlanJson, isDrafted=$isDrafted, userId=$userId, errorMessage=$errorMessage, modifiedAction=$modifiedAction, selectedCarePlanMenuOption=$selectedCarePlanMenuOption)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A nullable Int is written as a 0 for null, or as a 1 followed by the value. For
        // localCarePlanId = 5 the parcel gets 1 then 5; for null it gets only 0.
        if (localCarePlanId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(localCarePlanId!!)
        }
        dest.writeString(carePlanId)
        dest.writeString(carePlanName)
        dest.writeString(notes)
        if (patientId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(patientId!!)
        }
        dest.writeInt(slotId)
        dest.writeString(patientGuid)
        dest.writeString(localEditCarePlanJson)
        // The Boolean travels as an int, 1 for true and 0 for false, and the creator treats any
        // nonzero int as true.
        dest.writeInt((if(isDrafted)1 else 0))
        dest.writeInt(userId)
        dest.writeString(errorMessage)
        dest.writeString(modifiedAction)
        dest.writeString(selectedCarePlanMenuOption)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LocalCarePlan> = object : Parcelable.Creator<LocalCarePlan> {

            override fun createFromParcel(parcel: Parcel): LocalCarePlan? {
                // Kotlin evaluates these arguments left to right, so each read consumes the parcel
                // in writeToParcel's order. Moving one argument or one write shifts every later
                // field. The first and fifth arguments read the presence flag, and read a value
                // only when the flag is set.
                return LocalCarePlan(
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readLong() else null,
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<LocalCarePlan?> {
                return arrayOfNulls(size)
            }

        }
    }
}
