/*
 * Describes one medication record as Gson reads it, with the dose, quantity and issue history
 * alongside the user, job category and service that entered it. medicationId, reviewDate and
 * isPrivate are the values Medication's list getters copy in, so an entry read through one of
 * those lists shows that list's type and the record's review date and privacy flag.
 * organisationIdVal exposes organisationId to the SharedOrgListener interface. The parcel form
 * holds only a marker int, so an unparcelled entry has every property at its default.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class MedicationEntry : Parcelable, SharedOrgListener {
    var entryId: Int = 0


    @SerializedName("dosage")
    var dosageInstructions: String? = null

    @SerializedName("quantity")
    var quantity: String? = null

    @SerializedName("issueDate")
    var issueDate: String? = null

    @SerializedName("lastIssueDate")
    var lastIssueDate: String? = null
    /**
     * Without a SerializedName, Gson matches this to a JSON key named issueCount. The same holds
     * for entryId, medicationName and the unannotated fields from reviewDate down.
     */
    var issueCount: Int = 0

    @SerializedName("term")
    var term: String? = null

    @SerializedName("organisationId")
    var organisationId: String? = null

    var medicationName: String? = null

    var medicationId: String? = null

    @SerializedName("author")
    var author: String? = null

    @SerializedName("compliance")
    var compliance: Int = 0
    @SerializedName("issueNumber")
    var issueNumber: String? = null
    @SerializedName("enteredByUserName")
    var enteredByUserName: String? = null
    @SerializedName("enteredByJobCategoryId")
    var enteredByJobCategoryId: Int = 0
    @SerializedName("enteredByJobCategoryGuid")
    var enteredByJobCategoryGuid: String? = null
    @SerializedName("enteredByJobCategoryName")
    var enteredByJobCategoryName: String? = null
    @SerializedName("enteredByServiceId")
    var enteredByServiceId: Int = 0
    @SerializedName("enteredByServiceGuid")
    var enteredByServiceGuid: String? = null
    @SerializedName("enteredByServiceName")
    var enteredByServiceName: String? = null
    var reviewDate: String? = null
    var isPrivate: Boolean = false
    // Shown by the medication detail dialog.
    var cancelled: Boolean? = null
    var notes: String? = null
    var comment: String? = null
    var organisationName: String? = null

    override val organisationIdVal: String? get() {
        return organisationId
    }

    /**
     * Two entries are equal when every compared field matches, with nulls matching each other.
     * entryId, medicationName, cancelled, notes, comment and organisationName are not compared, so
     * entries that differ only in those count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is MedicationEntry) {
            return false
        }
        val otherVal = other as MedicationEntry
        // Medication's getters set medicationId from the list type, so an acute entry and a repeat
        // entry with otherwise identical data stop being equal once both have been read through
        // their lists.
        if (medicationId != otherVal.medicationId) {
            return false
        }
        if (author != otherVal.author) {
            return false
        }
        if (dosageInstructions != otherVal.dosageInstructions) {
            return false
        }
        if (issueDate != otherVal.issueDate) {
            return false
        }
        if (lastIssueDate != otherVal.lastIssueDate) {
            return false
        }
        if (issueCount != otherVal.issueCount) {
            return false
        }
        if (quantity != otherVal.quantity) {
            return false
        }
        if (term != otherVal.term) {
            return false
        }
        // organisationIdVal returns organisationId, so this compares the same values a direct
        // organisationId check would.
        if (organisationIdVal != otherVal.organisationIdVal) {
            return false
        }
        if (compliance != otherVal.compliance) {
            return false
        }
        if (issueNumber != otherVal.issueNumber) {
            return false
        }
        if (reviewDate != otherVal.reviewDate) {
            return false
        }
        if (isPrivate != otherVal.isPrivate) {
            return false
        }
        if (enteredByUserName != otherVal.enteredByUserName) {
            return false
        }
        if (enteredByJobCategoryId != otherVal.enteredByJobCategoryId) {
            return false
        }
        if (enteredByJobCategoryGuid != otherVal.enteredByJobCategoryGuid) {
            return false
        }
        if (enteredByJobCategoryName != otherVal.enteredByJobCategoryName) {
            return false
        }
        if (enteredByServiceId != otherVal.enteredByServiceId) {
            return false
        }
        if (enteredByServiceGuid != otherVal.enteredByServiceGuid) {
            return false
        }
        return if (enteredByServiceName != otherVal.enteredByServiceName) {
            false
        } else true

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes one int and no field values. createFromParcel must read exactly that one int, so that
     * whatever follows in the same parcel starts at the right position.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MedicationEntry> = object : Parcelable.Creator<MedicationEntry> {
            override fun createFromParcel(`in`: Parcel): MedicationEntry {
                `in`.readInt()
                return MedicationEntry()
            }

            override fun newArray(size: Int): Array<MedicationEntry?> {
                return arrayOfNulls(size)
            }
        }
    }
}
