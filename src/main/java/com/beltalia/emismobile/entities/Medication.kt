/*
 * Holds a patient's medication lists, one for each prescription type, together with a record-level
 * review date and privacy flag read by Gson. The review date and flag are private and reach
 * callers only through the entries. Gson sets the backing fields by reflection without running the
 * getters, so the entries carry those copied values only once a list has been read through its
 * getter.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class Medication {

    // Each getter stamps its entries with their medication type, the review date and the privacy flag
    @SerializedName("repeat")
    var repeatEntries: List<MedicationEntry>? = null
        get() {
            // A null list is returned as null with nothing stamped. The stamping runs again on
            // every read, so a later change to reviewDate or privateRecord reaches the entries on
            // the next read.
            if (field != null) {
                for (medicationEntry in field!!) {
                    // Example: an entry here gets medicationId "Repeat", while the same entry read
                    // through repeatDispensingEntries would get "Repeat Dispensing".
                    medicationEntry.medicationId = MedicationType.REPEAT.value
                    medicationEntry.reviewDate = this.reviewDate
                    medicationEntry.isPrivate = this.privateRecord
                }
            }
            return field
        }

    @SerializedName("acute")
    var acuteEntries: List<MedicationEntry>? = null
        get() {
            if (field != null) {
                for (medicationEntry in field!!) {
                    medicationEntry.medicationId = MedicationType.ACUTE.value
                    medicationEntry.reviewDate = this.reviewDate
                    medicationEntry.isPrivate = this.privateRecord
                }
            }
            return field
        }

    @SerializedName("repeatDispensing")
    var repeatDispensingEntries: List<MedicationEntry>? = null
        get() {
            if (field != null) {
                for (medicationEntry in field!!) {
                    medicationEntry.medicationId = MedicationType.REPEATDISPENSING.value
                    medicationEntry.reviewDate = this.reviewDate
                    medicationEntry.isPrivate = this.privateRecord
                }
            }
            return field
        }

    @SerializedName("isPrivate")
    private var privateRecord: Boolean = false

    @SerializedName("reviewDate")
    private var reviewDate: String? = null

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is Medication) {
            return false
        }
        val otherVal = other as Medication

        // Reading the lists here runs the getters, so equals also stamps the entries of both
        // objects before the lists are compared.
        if (acuteEntries != otherVal.acuteEntries) {
            return false
        }
        if (repeatEntries != otherVal.repeatEntries) {
            return false
        }
        if (repeatDispensingEntries != otherVal.repeatDispensingEntries) {
            return false
        }
        if (reviewDate != otherVal.reviewDate) {
            return false
        }
        return privateRecord == otherVal.privateRecord
    }

}
