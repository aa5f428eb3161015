/*
 * Models one associate of a patient as Gson fills it from JSON, with a nested postal address.
 * Equality is by content: every text field compares ignoring case and every flag exactly. hashCode
 * folds case the same way through foldCaseHash, so equal objects hash alike and HashSet or HashMap
 * lookups stay consistent. The id, associateNumber and address play no part in either, so two
 * associates with different ids but the same details count as equal.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Hashes a string so that strings equal under equals(ignoreCase = true) hash alike. Each char is
 * mapped to upper and then lower case, matching the per-character test of case-insensitive
 * comparison, so "SMITH" and "smith" both become "smith" before String.hashCode. Null hashes to 0,
 * in line with equals treating two nulls as a match.
 */
private fun foldCaseHash(value: String?): Int {
    if (value == null) return 0
    val sb = StringBuilder(value.length)
    for (c in value) sb.append(Character.toLowerCase(Character.toUpperCase(c)))
    return sb.toString().hashCode()
}

class PatientAssociates : IDisplayText, Parcelable {
    /**
     * equals compares displayText, so in effect it is comparing displayName, and an associate with
     * no displayName has null display text.
     */
    override val displayText: String? get() {
        return displayName
    }

    @SerializedName("patientAssociateId")
    @JvmField var patientAssociateId: Int? = null

    @JvmField var associateNumber: Int? = null

    /**
     * The address is left out of equals and hashCode, so a changed address alone never makes two
     * associates unequal.
     */
    @SerializedName("address")
    @JvmField var address: Address? = null

    @SerializedName("emergencyContact")
    @JvmField var emergencyContact: Boolean? = null

    @SerializedName("canDiscussRecord")
    @JvmField var canDiscussRecord: Boolean? = null

    @SerializedName("displayName")
    @JvmField var displayName: String? = null

    @SerializedName("relationshipToPatient")
    @JvmField var relationshipToPatient: String? = null

    @SerializedName("primaryEmailAddress")
    @JvmField var primaryEmailAddress: String? = null

    @SerializedName("secondaryEmailAddress")
    @JvmField var secondaryEmailAddress: String? = null

    @SerializedName("workPhone")
    @JvmField var workPhone: String? = null

    @SerializedName("homePhone")
    @JvmField var homePhone: String? = null

    @SerializedName("mobilePhone")
    @JvmField var mobilePhone: String? = null

    @SerializedName("sameHouseholdAsPatient")
    @JvmField var sameHouseholdAsPatient: Boolean? = null

    @SerializedName("mainCarer")
    @JvmField var mainCarer: Boolean? = null

    @SerializedName("nextOfKin")
    @JvmField var nextOfKin: Boolean? = null

    @SerializedName("caresFor")
    @JvmField var caresFor: Boolean? = null

    @SerializedName("notesForDisplay")
    @JvmField var notesForDisplay: String? = null

    @SerializedName("gender")
    @JvmField var gender: String? = null

    @SerializedName("carerAuthorisationDate")
    @JvmField var carerAuthorisationDate: String? = null

    /**
     * Each text field uses equals with ignoreCase = true, which treats two nulls as equal and null
     * against text as different. The Boolean? flags use ==, so null differs from false. Any object
     * of another type, or null, gives false.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is PatientAssociates) {
            if (!(displayText.equals(other.displayText, true))) return false
            if (!(relationshipToPatient.equals(other.relationshipToPatient, true))) return false
            if (!(primaryEmailAddress.equals(other.primaryEmailAddress, true))) return false
            if (!(secondaryEmailAddress.equals(other.secondaryEmailAddress, true))) return false
            if (!(workPhone.equals(other.workPhone, true))) return false
            if (!(homePhone.equals(other.homePhone, true))) return false
            if (!(mobilePhone.equals(other.mobilePhone, true))) return false
            if (sameHouseholdAsPatient != other.sameHouseholdAsPatient) return false
            if (mainCarer != other.mainCarer) return false
            if (caresFor != other.caresFor) return false
            if (!(notesForDisplay.equals(other.notesForDisplay, true))) return false
            if (!(gender.equals(other.gender, true))) return false
            if (!(carerAuthorisationDate.equals(other.carerAuthorisationDate, true))) return false
            if (emergencyContact != other.emergencyContact) return false
            if (canDiscussRecord != other.canDiscussRecord) return false
            if (nextOfKin != other.nextOfKin) return false


            return true
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        var result = foldCaseHash(displayText)
        for (s in listOf(relationshipToPatient, primaryEmailAddress, secondaryEmailAddress, workPhone,
                homePhone, mobilePhone, notesForDisplay, gender, carerAuthorisationDate)) {
            result = 31 * result + foldCaseHash(s)
        }
        return 31 * result + listOf(sameHouseholdAsPatient, mainCarer, caresFor,
                emergencyContact, canDiscussRecord, nextOfKin).hashCode()
    }

    /**
     * Postal address of an associate. Like its parent, its equality ignores case in all six text
     * fields, and a null field matches only another null.
     */
    class Address : Parcelable{

        @SerializedName("county")
        @JvmField var county: String? = null

        @SerializedName("houseNameFlatNumber")
        @JvmField var houseNameFlatNumber: String? = null

        @SerializedName("numberAndStreet")
        @JvmField var numberAndStreet: String? = null

        @SerializedName("postcode")
        @JvmField var postcode: String? = null

        @SerializedName("town")
        @JvmField var town: String? = null

        @SerializedName("village")
        @JvmField var village: String? = null

        override fun equals(other: Any?): Boolean {
            if (other != null && other is Address) {
                if (!(county.equals(other.county, true))) return false
                if (!(houseNameFlatNumber.equals(other.houseNameFlatNumber, true))) return false
                if (!(numberAndStreet.equals(other.numberAndStreet, true))) return false
                if (!(postcode.equals(other.postcode, true))) return false
                if (!(town.equals(other.town, true))) return false
                if (!(village.equals(other.village, true))) return false
                return true
            } else {
                return false
            }
        }

        /**
         * Starts at 0 and folds each of the six fields in order. A null field adds 0, so an
         * all-null address hashes to 0, and fields that are equal when case is ignored give the
         * same hash.
         */
        override fun hashCode(): Int {
            var result = 0
            for (s in listOf(county, houseNameFlatNumber, numberAndStreet, postcode, town, village)) {
                result = 31 * result + foldCaseHash(s)
            }
            return result
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Address> = object : Parcelable.Creator<Address> {
                override fun createFromParcel(`in`: Parcel): Address {
                    `in`.readInt()
                    return Address()
                }

                override fun newArray(size: Int): Array<Address?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PatientAssociates> = object : Parcelable.Creator<PatientAssociates> {
            override fun createFromParcel(`in`: Parcel): PatientAssociates {
                `in`.readInt()
                return PatientAssociates()
            }

            override fun newArray(size: Int): Array<PatientAssociates?> {
                return arrayOfNulls(size)
            }
        }
    }
}
