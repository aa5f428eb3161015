/*
 * Pairs a professional contact id with its contact type id, both defaulting to 0. Gson can read
 * the pair, it can be sent through a Parcel, and clone copies it. equals and hashCode use both
 * ids.
 */
package com.beltalia.emismobile.entities.careplan

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CarePlanProfessionalContact(
    @SerializedName("professionalContactId")
    @JvmField var professionalContactId: Long = 0,
    @SerializedName("professionalContactTypeId")
    @JvmField var professionalContactTypeId: Long = 0
) : Parcelable, Cloneable {

    public override fun clone(): Any {
        return duplicate()
    }

    /**
     * Object.clone copies both long fields into a new instance, so the copy shares no state with
     * the original. Because the class is Cloneable, the catch is not reached; it only turns the
     * checked exception into an unchecked one.
     */
    private fun duplicate(): CarePlanProfessionalContact {
        return try {
            super.clone() as CarePlanProfessionalContact
        } catch (e: CloneNotSupportedException) {
            throw RuntimeException(e)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarePlanProfessionalContact) return false

        if (professionalContactId != other.professionalContactId) return false
        if (professionalContactTypeId != other.professionalContactTypeId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = professionalContactId.hashCode()
        result = 31 * result + professionalContactTypeId.hashCode()
        return result
    }

    override fun toString(): String {
        return "CarePlanProfessionalContact(professionalContactId=$professionalContactId, professionalContactTypeId=$professionalContactTypeId)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(professionalContactId)
        dest.writeLong(professionalContactTypeId)
    }


    companion object CREATOR : Parcelable.Creator<CarePlanProfessionalContact> {
        override fun newArray(size: Int): Array<CarePlanProfessionalContact?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): CarePlanProfessionalContact {
            // Kotlin evaluates arguments left to right, so the first long read becomes
            // professionalContactId. This matches the order writeToParcel uses.
            return CarePlanProfessionalContact(source.readLong(), source.readLong())
        }
    }

}
