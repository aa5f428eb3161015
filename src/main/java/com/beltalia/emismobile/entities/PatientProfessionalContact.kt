/*
 * Describes a professional contact linked to a patient. Gson maps it from JSON by field name,
 * Android passes it between components as a Parcelable, and lists show it by its name.
 * writeToParcel and CREATOR must stay in step: both walk the fields in constructor order, with an
 * int flag written before the optional address. equals and hashCode cover the same fourteen
 * fields, including the isChecked selection state, so a copy made by clone or copyContact equals
 * its original until one of them changes.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.PatientAssociates.Address
import com.google.gson.annotations.SerializedName

data class PatientProfessionalContact(
    @SerializedName(value = "professionalContactId")
    var professionalContactId: Long,
    @SerializedName(value = "professionalContactName")
    var professionalContactName: String,
    @SerializedName(value = "professionalContactTypeId")
    var professionalContactTypeId: Long,
    @SerializedName(value = "professionalContactTypeDescription")
    var professionalContactTypeDescription: String,
    @SerializedName(value = "clinicalDisciplineTerm")
    var clinicalDisciplineTerm: String?,

    @SerializedName(value = "address")
    var address: Address?,

    @SerializedName(value = "emailAddress")
    var emailAddress: String?,
    @SerializedName(value = "mobilePhoneNotes")
    var mobilePhoneNotes: String?,
    @SerializedName(value = "mobilePhoneNumber")
    var mobilePhoneNumber: String?,
    @SerializedName(value = "workPhoneNotes")
    var workPhoneNotes: String?,
    @SerializedName(value = "workPhoneNumber")
    var workPhoneNumber: String?,
    @SerializedName(value = "faxNumber")
    var faxNumber: String?,
    @SerializedName(value = "faxNumberNotes")
    var faxNumberNotes: String?,

    var isChecked: Boolean
): Parcelable, IDisplayText, Cloneable {

    /**
     * This is the text shown wherever an IDisplayText is listed. It is the name alone, so two
     * contacts with the same name look identical in such a list.
     */
    override val displayText: String get() {
        return professionalContactName
    }

    /**
     * Makes a shallow copy through Object.clone, so the new object shares the same Address
     * instance and strings. The class implements Cloneable, so the catch only wraps the checked
     * exception in a RuntimeException.
     */
    public override fun clone(): PatientProfessionalContact {
        try {
            return super.clone() as PatientProfessionalContact
        } catch (e: CloneNotSupportedException) {
            throw RuntimeException(e)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Replaces the data-class equality with an explicit field-by-field check that stops at the
     * first difference. isChecked is included, so the same contact selected and unselected
     * compares unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PatientProfessionalContact) return false

        if (professionalContactId != other.professionalContactId) return false
        if (professionalContactName != other.professionalContactName) return false
        if (professionalContactTypeId != other.professionalContactTypeId) return false
        if (professionalContactTypeDescription != other.professionalContactTypeDescription) return false
        if (clinicalDisciplineTerm != other.clinicalDisciplineTerm) return false
        if (address != other.address) return false
        if (emailAddress != other.emailAddress) return false
        if (mobilePhoneNotes != other.mobilePhoneNotes) return false
        if (mobilePhoneNumber != other.mobilePhoneNumber) return false
        if (workPhoneNotes != other.workPhoneNotes) return false
        if (workPhoneNumber != other.workPhoneNumber) return false
        if (faxNumber != other.faxNumber) return false
        if (faxNumberNotes != other.faxNumberNotes) return false
        if (isChecked != other.isChecked) return false

        return true
    }

    /**
     * Combines the same fields as equals using the usual multiplier of 31, where a null field adds
     * 0 and isChecked adds 1 or 0. For example, with id 5 and name "A", the first step gives 5 and
     * the second gives 31 * 5 + 65 = 220.
     */
    override fun hashCode(): Int {
        var result = professionalContactId.hashCode()
        result = 31 * result + professionalContactName.hashCode()
        result = 31 * result + professionalContactTypeId.hashCode()
        result = 31 * result + professionalContactTypeDescription.hashCode()
        result = 31 * result + (clinicalDisciplineTerm?.hashCode() ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        result = 31 * result + (emailAddress?.hashCode() ?: 0)
        result = 31 * result + (mobilePhoneNotes?.hashCode() ?: 0)
        result = 31 * result + (mobilePhoneNumber?.hashCode() ?: 0)
        result = 31 * result + (workPhoneNotes?.hashCode() ?: 0)
        result = 31 * result + (workPhoneNumber?.hashCode() ?: 0)
        result = 31 * result + (faxNumber?.hashCode() ?: 0)
        result = 31 * result + (faxNumberNotes?.hashCode() ?: 0)
        result = 31 * result + (if (isChecked) 1 else 0)
        return result
    }

    /**
     * CREATOR reads fields in exactly this order. Any field added, removed or moved must change in
     * both places, or every later field is read from the wrong position.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(professionalContactId)
        out.writeString(professionalContactName)
        out.writeLong(professionalContactTypeId)
        out.writeString(professionalContactTypeDescription)
        out.writeString(clinicalDisciplineTerm)
        // This is a presence flag: 0 means no address follows, and 1 means the Address writes its
        // own fields next. CREATOR reads the flag before deciding whether to build an Address.
        if (address == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            address?.writeToParcel(out, flags)
        }
        out.writeString(emailAddress)
        out.writeString(mobilePhoneNotes)
        out.writeString(mobilePhoneNumber)
        out.writeString(workPhoneNotes)
        out.writeString(workPhoneNumber)
        out.writeString(faxNumber)
        out.writeString(faxNumberNotes)
        out.writeInt(if (isChecked) 1 else 0)
    }

    companion object {
        /**
         * Builds a new instance through the primary constructor from the given contact's values.
         * Strings and the Address are passed by reference, so changing the copy's address object
         * also changes the source's address. Reassigning a property of the copy leaves the source
         * unchanged.
         */
        fun copyContact(contact: PatientProfessionalContact): PatientProfessionalContact {
            return with(contact) {
                PatientProfessionalContact(
                    professionalContactId,
                    professionalContactName,
                    professionalContactTypeId,
                    professionalContactTypeDescription,
                    clinicalDisciplineTerm,
                    address,
                    emailAddress,
                    mobilePhoneNotes,
                    mobilePhoneNumber,
                    workPhoneNotes,
                    workPhoneNumber,
                    faxNumber,
                    faxNumberNotes,
                    isChecked
                )
            }
        }
        @JvmField
        val CREATOR = object : Parcelable.Creator<PatientProfessionalContact> {
            // Reads fields in writeToParcel's order. The two casts to String require the name and
            // the type description to be non-null in the parcel; otherwise the cast throws.
            override fun createFromParcel(source: Parcel) = PatientProfessionalContact(
                source.readLong(),
                source.readString() as String,
                source.readLong(),
                source.readString() as String,
                source.readString(),
                if (source.readInt() == 0) null else Address.CREATOR.createFromParcel(source),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readInt() != 0
            )

            override fun newArray(size: Int) = arrayOfNulls<PatientProfessionalContact>(size)
        }
    }
}
