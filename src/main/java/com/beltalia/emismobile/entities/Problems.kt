/*
 * Groups problem entries into four Gson-mapped lists: active, minor past, significant past and
 * health administration. Each getter stamps its list's category text from ProblemType onto every
 * entry before returning the list, so an entry carries its list's category only after a getter has
 * run. equals goes through those getters, so comparing two instances also writes categories into
 * the entries of both. Parcelling writes only a marker int.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Problems : Parcelable {

    @SerializedName("active")
    private var active: List<ProblemsEntry>? = null

    @SerializedName("minorPast")
    private var minorPast: List<ProblemsEntry>? = null

    @SerializedName("healthAdministration")
    private var healthAdministration: List<ProblemsEntry>? = null

    @SerializedName("significantPast")
    private var significantPast: List<ProblemsEntry>? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    /**
     * Compares the active, minor past, health administration and significant past problems.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj == null || obj !is Problems) {
            return false
        }

        // Lists compare element by element with ProblemsEntry.equals. Because both getters set
        // category first, entries from the same list agree on category.
        if (this.getActive() != obj.getActive()) {
            return false
        }

        if (this.getMinorPast() != obj.getMinorPast()) {
            return false
        }

        if (this.getSignificantPast() != obj.getSignificantPast()) {
            return false
        }

        return if (this.getHealthAdministration() != obj.getHealthAdministration()) {
            false
        } else true

    }

    /**
     * Changes entries in place: on every call, each entry's category becomes the HEALTH_ADMIN
     * text. A null list is returned as null with nothing changed.
     */
    fun getHealthAdministration(): List<ProblemsEntry>? {
        if (healthAdministration != null) {
            for (healthAdminProblem in healthAdministration!!) {
                healthAdminProblem.category = ProblemType.HEALTH_ADMIN.value
            }
        }
        return healthAdministration
    }

    fun getMinorPast(): List<ProblemsEntry>? {
        if (minorPast != null) {
            for (minorProblem in minorPast!!) {
                minorProblem.category = ProblemType.MINORPAST.value
            }
        }
        return minorPast
    }

    fun getActive(): List<ProblemsEntry>? {
        if (active != null) {
            for (activeProblem in active!!) {
                activeProblem.category = ProblemType.ACTIVE.value
            }
        }
        return active
    }

    fun getSignificantPast(): List<ProblemsEntry>? {
        if (significantPast != null) {
            for (significantProblem in significantPast!!) {
                significantProblem.category = ProblemType.SIGNIFICANTPAST.value
            }
        }
        return significantPast
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Problems> = object : Parcelable.Creator<Problems> {
            override fun newArray(size: Int): Array<Problems?> {
                return arrayOfNulls(size)
            }

            // Reads back the single int written by writeToParcel so the parcel position stays in
            // step. The returned object holds its default null lists.
            override fun createFromParcel(parcel: Parcel): Problems {
                val p = Problems()
                parcel.readInt()
                return p
            }
        }
    }
}
