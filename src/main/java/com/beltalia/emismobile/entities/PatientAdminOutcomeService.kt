/*
 * Describes a service offered for patient admin outcomes: its guid, name and id, plus its place in
 * a tree given by a level and a parent id. Gson maps these from lowercase JSON keys. It parcels
 * all five fields in order, CREATOR reads them back in the same order, and equals and hashCode
 * cover all five fields.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PatientAdminOutcomeService constructor(
        @SerializedName("guid") val guid: String,
        @SerializedName("name") val name: String,
        @SerializedName("id") val serviceId: Long,
        @SerializedName("treeLevel") private val treeLevel: Int,
        @SerializedName("parentServiceId") private val parentServiceId: Int
    ) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Compares all five fields; serviceId is a Long, so it compares by value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PatientAdminOutcomeService) return false
        val that = other as PatientAdminOutcomeService?
        if (this.guid != that!!.guid) return false
        if (this.name != that.name) return false
        if (this.serviceId != that.serviceId) return false
        if (this.treeLevel != that.treeLevel) return false
        if (this.parentServiceId != that.parentServiceId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = guid.hashCode()
        result = 31 * result + name.hashCode()
        // Long's hash XORs its high 32 bits into its low 32 bits, so small ids hash to themselves;
        // for example, serviceId 5 contributes 5.
        result = 31 * result + serviceId.hashCode()
        result = 31 * result + treeLevel.hashCode()
        result = 31 * result + parentServiceId.hashCode()
        return result
    }

    override fun toString(): String {
        return "PatientAdminOutcomeService(guid=$guid, name=$name, id=$serviceId, treeLevel=$treeLevel, parentServiceId=$parentServiceId)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.guid)
        dest.writeString(this.name)
        // Occupies a long slot in the parcel and must be read with readLong, or every later field
        // would shift.
        dest.writeLong(this.serviceId)
        dest.writeInt(this.treeLevel)
        dest.writeInt(this.parentServiceId)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PatientAdminOutcomeService> = object : Parcelable.Creator<PatientAdminOutcomeService> {
            // Kotlin evaluates positional arguments left to right, so the reads follow
            // writeToParcel's order: two strings, one long, then two ints.
            override fun createFromParcel(source: Parcel): PatientAdminOutcomeService = PatientAdminOutcomeService(source.readString()!!, source.readString()!!, source.readLong(), source.readInt(), source.readInt())
            override fun newArray(size: Int): Array<PatientAdminOutcomeService?> = arrayOfNulls(size)
        }
    }
}
