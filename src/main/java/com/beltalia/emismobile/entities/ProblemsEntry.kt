/*
 * Models one problem entry with Gson-mapped fields and with fields such as priority, category,
 * revision, notes and archived, which have no SerializedName and which Gson maps by their own
 * names. Unlike the marker-only parcels elsewhere, it crosses a Parcel as its full Gson JSON and
 * is rebuilt by parsing that JSON. copy and clone make a shallow copy through Object.clone, so
 * lists such as qualifiers and encounters are shared with the original. equals mixes strict checks
 * with one-sided ones, as described at the method.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue
import com.google.gson.annotations.SerializedName

class ProblemsEntry : Parcelable, IDisplayText, SharedOrgListener, Cloneable {

    var priority: Int = 0

    @SerializedName("problemId")
    var problemId: Long = 0

    @SerializedName("problemGuid")
    @JvmField var problemGuid: String? = null
    /**
     * Read-only view of problemGuid, so it reflects any later change to problemGuid.
     */
    val guid: String? get() = problemGuid

    /**
     * The getters in Problems overwrite this with a ProblemType value each time they run.
     */
    var category: String? = null

    @SerializedName("onsetDate")
    @JvmField var onsetDate: String? = null

    @SerializedName("endDate")
    var endDate: String? = null

    @SerializedName("associatedText")
    var associatedText: String? = null

    @SerializedName("term")
    var term: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("codeId")
    var codeId: String? = null

    @SerializedName("lastReviewDate")
    var lastReviewDate: String? = null

    @SerializedName("organisationId")
    var organisationId: String? = null

    @SerializedName(value = "encounters")
    private var encounters: List<Consultation>? = null

    var revision: Int = 0

    var notes: String? = null

    var summary: String? = null

    @SerializedName(value = "qualifiers")
    var qualifiers: ArrayList<QualifierIdentifierValue>? = null

    @SerializedName("snomedConceptId")
    var snomedConceptId: String? = null

    var archived: Boolean = false

    override val displayText: String?
        get() = term

    override val organisationIdVal: String?
        get() = organisationId

    public override fun clone(): Any {
        return copy()
    }

    /**
     * Most reference fields are checked only when they are set on this side. A null
     * associatedText, type, organisation, date, category, term, encounters or guid here accepts
     * any value on the other object, so a.equals(b) can be true while b.equals(a) is false.
     * revision, archived and problemId must always match.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj == null || obj !is ProblemsEntry) {
            return false
        }

        if (associatedText != null) {
            if (associatedText != obj.associatedText) {
                return false
            }
        }

        if (type != null) {
            if (type != obj.type) {
                return false
            }
        }

        if (organisationIdVal != null) {
            if (organisationIdVal != obj.organisationIdVal) {
                return false
            }
        }

        if (endDate != null) {
            if (endDate != obj.endDate) {
                return false
            }
        }

        if (onsetDate != null) {

            if (onsetDate != obj.onsetDate) {
                return false
            }
        }

        if (endDate != null) {
            if (endDate != obj.endDate) {
                return false
            }
        }
        if (this.revision != obj.revision) {
            return false
        }

        if (category != null) {
            if (category != obj.category) {
                return false
            }
        }

        if (displayText != null) {
            if (displayText != obj.displayText) {
                return false
            }
        }

        if (encounters != null) {
            if (encounters != obj.encounters) {
                return false
            }
        }

        if (this.archived != obj.archived) {
            return false
        }

        if (this.problemId != obj.problemId) {
            return false
        }

        if (this.problemGuid != null) {
            if (this.problemGuid != obj.problemGuid) {
                return false
            }
        }

        return true
    }

    /**
     * super.clone copies field values only, so the copy shares qualifiers, encounters and other
     * references with the original. Because the class implements Cloneable, Object.clone does not
     * throw here, and the catch only turns the checked exception into an unchecked one.
     */
    fun copy(): ProblemsEntry {
        try {
            return super.clone() as ProblemsEntry
        } catch (e: CloneNotSupportedException) {
            throw RuntimeException(e)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The whole entry crosses the parcel as its Gson JSON, so a restored screen keeps it.
        out.writeString(Gson().toJson(this))
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ProblemsEntry> = object : Parcelable.Creator<ProblemsEntry> {
            override fun newArray(size: Int): Array<ProblemsEntry?> {
                return arrayOfNulls(size)
            }

            // Parses the string written by writeToParcel. The private encounters and all other
            // fields come back through Gson's field reflection.
            override fun createFromParcel(parcel: Parcel): ProblemsEntry {
                return Gson().fromJson(parcel.readString(), ProblemsEntry::class.java)
            }
        }
    }
}
