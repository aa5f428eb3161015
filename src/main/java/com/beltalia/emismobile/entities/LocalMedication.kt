/*
 * Holds one medication entry as a mutable Parcelable, with a first block of general drug fields
 * and a second block for the LocalMedication table's columns and the editor's fields.
 * localMedicationId, notes and syncError are aliases over medicationId and errorMessage, so
 * writing notes also changes errorMessage. equals and hashCode look only at the first block,
 * including the private flags field. As a Parcelable it carries a single int, and the creator
 * returns a default instance.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class LocalMedication : Parcelable {

    var medicationId: Int = 0
    var name: String?=null
    var timestamp: Long=0
    var quantity: Double = 0.0
    var repeatCount: Int = 0
    var isActive: Boolean=false
    var code: String?=null
    var description: String?=null
    var ratio: Double=0.0
    var unit: String?=null
    var isPrescribed:Boolean=false
    var days: Int = 0
    var refills: Int = 0
    var brand: String?=null
    var generic: String?=null
    var route: String?=null
    var weight: Float = 0.toFloat()
    var isOnHold: Boolean=false
    var note: String?=null
    var reason: String?=null
    var priority: Int = 0
    var rank: Int = 0
    var label: String?=null
    private var flags: Int = 0

    // The LocalMedication table's columns and the medication editor's fields.
    var patientId: Int = 0
    var slotId: Int = 0
    var preparationId: Long = 0
    var drugName: String? = null
    var dosageText: String? = null
    var dosageQuantity: Float = 0f
    var units: String? = null
    var duration: Int = 0
    var authorisedIssue: Int = 0
    var rxType: String? = null
    var issueMethod: String? = null
    var issueDate: String? = null
    var reviewDate: String? = null
    var primaryFlag: Boolean = false
    var secondaryFlag: Boolean = false
    var jobCategoryId: Int = 0
    var jobCategoryName: String? = null
    var serviceId: Int = 0
    var serviceName: String? = null
    var isPersisted: Boolean = false
    var isIncomplete: Boolean = false
    var errorMessage: String? = null

    // The upload handler names the row's id medicationId and its error notes; the store and the
    // pending list read localMedicationId, errorMessage and syncError.
    var localMedicationId: Int
        get() = medicationId
        set(value) { medicationId = value }
    var notes: String?
        get() = errorMessage
        set(value) { errorMessage = value }
    val syncError: String? get() = errorMessage

    /**
     * The Doubles and the Float are compared as numbers, so a quantity of -0.0 counts as equal to
     * 0.0. No field from patientId onward affects the result.
     */
    override fun equals(o: Any?): Boolean {
        if (o == null || o !is LocalMedication) {
            return false
        }

        if (this.name != o.name) return false
        if (this.brand != o.brand) return false
        if (this.timestamp != o.timestamp) return false
        if (this.quantity != o.quantity) return false
        if (this.ratio != o.ratio) return false
        if (this.repeatCount != o.repeatCount) return false
        if (this.isActive != o.isActive) return false
        if (this.isPrescribed != o.isPrescribed) return false
        if (this.code != o.code) return false
        if (this.description != o.description) return false
        if (this.unit != o.unit) return false
        if (this.days != o.days) return false
        if (this.generic != o.generic) return false
        if (this.route != o.route) return false
        if (this.flags != o.flags) return false
        if (this.refills != o.refills) return false
        if (this.medicationId != o.medicationId) return false
        if (this.weight != o.weight) return false
        if (this.isOnHold != o.isOnHold) return false
        if (this.note != o.note) return false
        if (this.reason != o.reason) return false
        if (this.priority != o.priority) return false
        if (this.rank != o.rank) return false
        return if (this.label != o.label) false else true
    }

    override fun hashCode(): Int {
        // Adding 0.0 or 0f turns -0.0 into 0.0, so values that equals treats as the same, such as
        // a quantity of -0.0 and one of 0.0, also hash alike. The list holds exactly the 24 fields
        // that equals compares, so equal instances share a hash.
        return listOf(name, brand, timestamp, quantity + 0.0, ratio + 0.0, repeatCount, isActive,
            isPrescribed, code, description, unit, days, generic, route, flags, refills,
            medicationId, weight + 0f, isOnHold, note, reason, priority, rank, label).hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
            // This single int is the whole parcel payload; no field is written.
            dest.writeInt(1) //write the sentinel
        }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LocalMedication> = object : Parcelable.Creator<LocalMedication> {

            override fun createFromParcel(parcel: Parcel): LocalMedication? {
                // Reading the int keeps the parcel position matched to writeToParcel. Every field
                // of the returned instance is at its default.
                parcel.readInt() //consume sentinel
                return LocalMedication()
            }

            override fun newArray(size: Int): Array<LocalMedication?> {
                return arrayOfNulls(size)
            }

        }
    }
}
