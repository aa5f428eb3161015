/*
 * Holds a consultation's data: its dates, authoring and authorising users, pages, accompanying
 * HCPs, linked documents and resources. Gson reads and writes it as JSON through the
 * @SerializedName keys, and Android passes it between components as a Parcelable. Fields marked
 * @Transient are left out of the JSON but are still written to and read from the Parcel, so screen
 * state such as the section models and the mobile-editing flags survives a Parcel round trip.
 * writeToParcel and CREATOR.createFromParcel form one protocol: the reader rebuilds the object by
 * calling the constructor with positional arguments, so the write order, the read order and the
 * constructor parameter order must stay identical. computeMobileEditable combines the flag fields
 * with the document checks and caches the answer in mobileEditable, which equals, hashCode and the
 * Parcel then carry.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.beltalia.emismobile.entities.AccompanyingHCP
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.SharedOrgListener
import com.beltalia.emismobile.entities.consultation.ui.ConsultationSectionUIModel
import com.google.gson.annotations.SerializedName

class NewEditConsultation(
    @SerializedName("date")
    val consultationDate: String? = null,

    @SerializedName("dateTime")
    val dateTime: String? = null,

    @SerializedName("author")
    val author: String? = null,

    @SerializedName("source")
    val source: String? = null,

    @SerializedName("consultationPages")
    val consultationPages: List<ConsultationPages?>? = null,

    @SerializedName("organisationId")
    val organisationId: String? = null,

    @SerializedName("duration")
    val duration: String? = null,

    @SerializedName("travelTime")
    val travelTime: String? = null,

    @SerializedName("travelMileage")
    val travelMileage: String? = null,

    @SerializedName("locationId")
    val locationId: String? = null,

    @SerializedName("accompanyingHcps")
    val accompanyingHcps: List<AccompanyingHCP?>? = null,

    @SerializedName("enteredByUserName")
    var enteredByUserName: String? = null,

    @SerializedName("enteredByJobCategoryId")
    val enteredByJobCategoryId: Int = 0,

    @SerializedName("enteredByJobCategoryGuid")
    val enteredByJobCategoryGuid: String? = null,

    @SerializedName("enteredByJobCategoryName")
    var enteredByJobCategoryName: String? = null,

    @SerializedName("enteredByServiceId")
    val enteredByServiceId: Int = 0,

    @SerializedName("enteredByServiceGuid")
    val enteredByServiceGuid: String? = null,

    @SerializedName("enteredByServiceName")
    var enteredByServiceName: String? = null,

    @SerializedName("authorisingUserName")
    var authorisingUserName: String? = null,

    @SerializedName("authorisingUserJobCategoryId")
    var authorisingUserJobCategoryId: Int = 0,

    @SerializedName("authorisingUserJobCategoryGuid")
    var authorisingUserJobCategoryGuid: String? = null,

    @SerializedName("authorisingUserJobCategoryName")
    var authorisingUserJobCategoryName: String? = null,

    @SerializedName("authorisingUserServiceId")
    val authorisingUserServiceId: Int = 0,

    @SerializedName("authorisingUserServiceGuid")
    val authorisingUserServiceGuid: String? = null,

    @SerializedName("authorisingUserServiceName")
    var authorisingUserServiceName: String? = null,

    @SerializedName("linkedDocumentGuids")
    val linkedDocumentGuids: List<String>? = null,

    @SerializedName("linkedCarePlanId")
    private val linkedCarePlanId: String? = null,

    @SerializedName("resources")
    val resources: ArrayList<Resources>? = null,

    @SerializedName("styleId")
    val styleId: Int? = null,

    @SerializedName("id")
    var id: String? = null,

    @SerializedName("sourceCodeId")
    val sourceCodeId: String? = null,

    @SerializedName("sourceCodeOriginalTerm")
    val sourceCodeOriginalTerm: String? = null,

    @SerializedName("latestPatientAuditEntryId")
    val latestPatientAuditEntryId: Long? = null,

    var consultationId: Int = 0,
    var patientId: Int = 0,
    @Transient var sharedOrgName: String? = null,

    @Transient var jsonContent: String? = null,

    @Transient var hasEWTemplate: Boolean? = false,
    @Transient var hasAllEMTemplates: Boolean? = false,

    @Transient var sectionUIModels: List<ConsultationSectionUIModel>? = null,
    @Transient var mobileEditable: Boolean = false,
    @Transient var hasMobileNonEditableAnnotation: Boolean? = false,
    @Transient var hasInLineConsultationData: Boolean? = false,
    @Transient var hasQuickNotesAlone: Boolean? = false,
    @Transient var hasPhotoWithNotes: Boolean? = false,
    @Transient var hasEWQuickNote: Boolean? = false
) : Parcelable, SharedOrgListener {
    // The consultation screens look the record up by its guid (id) and delete it under the
    // service that entered it.
    val guid: String? get() = id
    val serviceGuid: String? get() = enteredByServiceGuid

    // Satisfies SharedOrgListener with the raw organisationId. isQuickNoteOnly reads the value
    // through this property, so a null id and an empty id both count as having no organisation
    // there.
    override val organisationIdVal: String?
        get() = organisationId

    // Recomputed on every read. Entries that are null, or whose hcpName is null or empty, are
    // skipped, and a null or empty list yields "". For example, names "A", null, "" and "B"
    // produce "A, B".
    val accompanyingHcpNames: String
        get() {
            val builder = StringBuilder("")

            accompanyingHcps?.let {
                if (accompanyingHcps.isNotEmpty()) {
                    (accompanyingHcps.indices).forEach {
                        // TextUtils.isEmpty is true for both a null name and a zero-length name,
                        // so neither adds a name or a separator.
                        if (!TextUtils.isEmpty(accompanyingHcps[it]?.hcpName)) {
                            // A separator goes before a name once at least one name has been
                            // appended, so none trails the last name.
                            if (builder.isNotEmpty()) {
                                builder.append(", ")
                            }
                            builder.append(accompanyingHcps[it]?.hcpName)
                        }
                    }
                }
            }
            return builder.toString()
        }


    // Walks every section model and each of its UI sections, keeping the non-null document details
    // whose isShared is not true. Both false and null count, so a document whose isShared is unset
    // makes the result true. Null section lists and null detail lists are dropped by mapNotNull
    // instead of failing.
    fun hasUnfiledDocuments(): Boolean {
        val unfiledDocuments = sectionUIModels
            ?.mapNotNull { sectionUIModel ->
                sectionUIModel?.uiSections?.mapNotNull { uiSection ->
                    uiSection?.documentDetails?.filterNotNull()?.filter { it.isShared != true }
                }?.flatten()
            }?.flatten()
        // unfiledDocuments is null when sectionUIModels is null. The comparison with true turns
        // that null into false, as it does for an empty list.
        return unfiledDocuments?.isNotEmpty() == true
    }

    // Uses the same traversal as hasUnfiledDocuments, but a document counts when available is not
    // true, whether false or null. isQuickNoteOnly negates this result, so one such document
    // anywhere rules out the quick-note-only case.
    fun hasUnsharedDocuments(): Boolean {
        val unsharedDocuments = sectionUIModels
            ?.mapNotNull { sectionUIModel ->
                sectionUIModel?.uiSections?.mapNotNull { uiSection ->
                    uiSection?.documentDetails?.filterNotNull()?.filter { it.available != true }
                }?.flatten()
            }?.flatten()
        return unsharedDocuments?.isNotEmpty() == true
    }

    // Also stores the result in mobileEditable.
    fun computeMobileEditable(): Boolean {
        // Any one of the three conditions is enough. A null hasQuickNotesAlone or
        // hasAllEMTemplates counts as false here. For example, hasEWTemplate = null makes
        // isQuickNoteOnly false, and if hasQuickNotesAlone is also null and hasAllEMTemplates is
        // false, the stored result is false.
        mobileEditable = isQuickNoteOnly() || hasQuickNotesAlone == true || hasAllEMTemplates == true
        return mobileEditable
    }

    // Each flag is compared with == false, so a null flag fails the test just as true does; only
    // an explicit false passes. All six conditions must hold, including no organisation id and no
    // document whose available is other than true. hasPhotoWithNotes plays no part in this check.
    private fun isQuickNoteOnly(): Boolean =
        hasEWTemplate == false
                && organisationIdVal.isNullOrEmpty()
                && !hasUnsharedDocuments()
                && hasMobileNonEditableAnnotation == false
                && hasInLineConsultationData == false
                && hasEWQuickNote == false

    // Returns 0 because the flattened contents contain no special objects such as file
    // descriptors.
    override fun describeContents(): Int = 0
    // Nullable strings go through writeString, which records null by itself. Nullable lists, Ints,
    // Longs and Booleans are preceded by a presence int, 1 for present and 0 for null. For
    // example, consultationPages = [p, null] writes 1, 2, 1, then p's own fields, then 0, while a
    // null list writes a single 0.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.consultationDate)
        out.writeString(this.dateTime)
        out.writeString(this.author)
        out.writeString(this.source)
        // Lists with nullable elements carry a second flag before each element, so a null entry is
        // restored as null at the same index instead of being dropped.
        this.consultationPages?.let {
            out.writeInt(1)
            out.writeInt(it.size)
            this.consultationPages.iterator().forEach {
                it?.let {
                    out.writeInt(1)
                    it.writeToParcel(out, flags)
                } ?: run { out.writeInt(0) }

            }
        } ?: run { out.writeInt(0) }
        out.writeString(this.organisationId)
        out.writeString(this.duration)
        out.writeString(this.travelTime)
        out.writeString(this.travelMileage)
        out.writeString(this.locationId)
        // Accompanying HCPs use the same layout as consultationPages: list flag, size, then a flag
        // and the HCP's own fields for each entry.
        this.accompanyingHcps?.let {
            out.writeInt(1)
            out.writeInt(it.size)
            this.accompanyingHcps.iterator().forEach {
                it?.let {
                    out.writeInt(1)
                    it.writeToParcel(out, flags)
                } ?: run { out.writeInt(0) }

            }
        } ?: run { out.writeInt(0) }
        out.writeString(this.enteredByUserName)
        // Non-null Int fields are written raw with no flag, and the reader takes them with a plain
        // readInt at the same position.
        out.writeInt(this.enteredByJobCategoryId)
        out.writeString(this.enteredByJobCategoryGuid)
        out.writeString(this.enteredByJobCategoryName)
        out.writeInt(this.enteredByServiceId)
        out.writeString(this.enteredByServiceGuid)
        out.writeString(this.enteredByServiceName)
        out.writeString(this.authorisingUserName)
        out.writeInt(this.authorisingUserJobCategoryId)
        out.writeString(this.authorisingUserJobCategoryGuid)
        out.writeString(this.authorisingUserJobCategoryName)
        out.writeInt(this.authorisingUserServiceId)
        out.writeString(this.authorisingUserServiceGuid)
        out.writeString(this.authorisingUserServiceName)
        // writeStringList records a null list by itself, and createStringArrayList gives null back
        // for it, so no separate flag is written.
        out.writeStringList(this.linkedDocumentGuids)
        out.writeString(this.linkedCarePlanId)
        // Resources elements are non-null, so each is written with no per-element flag after the
        // list flag and the size. The reader mirrors this with no flag read inside its loop.
        this.resources?.let {
            out.writeInt(1)
            out.writeInt(it.size)
            this.resources.iterator().forEach { it.writeToParcel(out, flags) }
        } ?: run { out.writeInt(0) }
        // With a flag of 0, the reader restores styleId as null rather than as 0, so a missing
        // style stays distinct from style 0.
        this.styleId?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: run { out.writeInt(0) }
        out.writeString(this.id)
        out.writeString(this.sourceCodeId)
        out.writeString(this.sourceCodeOriginalTerm)
        // The value is written as a Long, so the reader must use readLong at this position or
        // every later value shifts.
        this.latestPatientAuditEntryId?.let {
            out.writeInt(1)
            out.writeLong(it)
        } ?: run { out.writeInt(0) }
        out.writeInt(this.consultationId)
        out.writeInt(this.patientId)
        // From here on, most properties are @Transient and absent from the JSON, yet they are
        // still parceled, so they survive a Parcel round trip but not a Gson one.
        out.writeString(this.sharedOrgName)
        out.writeString(this.jsonContent)
        // Each Boolean? takes one int for null, or two ints when present: false writes 1, 0; true
        // writes 1, 1; null writes 0.
        this.hasEWTemplate?.let {
            out.writeInt(1)
            out.writeInt(if (it) 1 else 0)
        } ?: run { out.writeInt(0) }
        this.hasAllEMTemplates?.let {
            out.writeInt(1)
            out.writeInt(if (it) 1 else 0)
        } ?: run { out.writeInt(0) }
        // Each section model writes itself through its own writeToParcel, with no per-element
        // flag. The reader rebuilds the models through ConsultationSectionUIModel.CREATOR.
        this.sectionUIModels?.let {
            out.writeInt(1)
            out.writeInt(it.size)
            it.iterator().forEach { m -> m.writeToParcel(out, flags) }
        } ?: run { out.writeInt(0) }
        // Writes the value last stored in mobileEditable. computeMobileEditable is not called
        // here, so flag changes made after the last computation are not reflected.
        out.writeInt(if (mobileEditable) 1 else 0)
        this.hasMobileNonEditableAnnotation?.let {
            out.writeInt(1)
            out.writeInt(if (it) 1 else 0)
        } ?: run { out.writeInt(0) }
        this.hasInLineConsultationData?.let {
            out.writeInt(1)
            out.writeInt(if (it) 1 else 0)
        } ?: run { out.writeInt(0) }
        this.hasQuickNotesAlone?.let {
            out.writeInt(1)
            out.writeInt(if (it) 1 else 0)
        } ?: run { out.writeInt(0) }
        this.hasPhotoWithNotes?.let {
            out.writeInt(1)
            out.writeInt(if (it) 1 else 0)
        } ?: run { out.writeInt(0) }
        // hasEWQuickNote is the last value in the stream, and createFromParcel reads it last.
        this.hasEWQuickNote?.let {
            out.writeInt(1)
            out.writeInt(if (it) 1 else 0)
        } ?: run { out.writeInt(0) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewEditConsultation> =
            object : Parcelable.Creator<NewEditConsultation> {
                // Returns an array of nulls of the requested size, for Parcel code that builds
                // arrays of this type.
                override fun newArray(size: Int): Array<NewEditConsultation?> = arrayOfNulls(size)
                // Each argument fills the constructor parameter at the same position and consumes
                // exactly what the matching write produced. A read added, removed or reordered
                // here shifts every later value into the wrong field.
                override fun createFromParcel(parcel: Parcel): NewEditConsultation = NewEditConsultation(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    when (parcel.readInt()) {
                        // A list flag of 0 yields null. Any other value means the size and the
                        // elements follow.
                        0 -> null
                        else -> {
                            val size = parcel.readInt()
                            // The ArrayList is sized up front. An element flag of 0 adds null at
                            // that index, and any other value reads a ConsultationPages.
                            ArrayList<ConsultationPages?>(size).apply {
                                for (i in 0 until size) {
                                    this.add(
                                        when (parcel.readInt()) {
                                            0 -> null
                                            else -> ConsultationPages.CREATOR.createFromParcel(parcel)
                                        }
                                    )
                                }
                            }
                        }
                    },
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    when (parcel.readInt()) {
                        // Mirrors the accompanying-HCP write: list flag, size, then a flag and an
                        // AccompanyingHCP for each entry.
                        0 -> null
                        else -> {
                            val size = parcel.readInt()
                            ArrayList<AccompanyingHCP?>(size).apply {
                                for (i in 0 until size) {
                                    this.add(
                                        when (parcel.readInt()) {
                                            0 -> null
                                            else -> AccompanyingHCP.CREATOR.createFromParcel(parcel)
                                        }
                                    )
                                }
                            }
                        }
                    },
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.createStringArrayList(),
                    parcel.readString(),
                    when (parcel.readInt()) {
                        // Reads the Resources list with no per-element flag, matching the write
                        // side.
                        0 -> null
                        else -> {
                            val size = parcel.readInt()
                            ArrayList<Resources>(size).apply {
                                for (i in 0 until size) {
                                    add(Resources.CREATOR.createFromParcel(parcel))
                                }
                            }
                        }
                    },
                    when (parcel.readInt()) {
                        // A flag of 0 restores styleId as null; otherwise the next int is the
                        // style value.
                        0 -> null
                        else -> parcel.readInt()
                    },
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    when (parcel.readInt()) {
                        // A flag of 0 restores latestPatientAuditEntryId as null; otherwise the
                        // next eight bytes are read as a Long.
                        0 -> null
                        else -> parcel.readLong()
                    },
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    when (parcel.readInt()) {
                        // For hasEWTemplate, a first int of 0 means null; otherwise the second int
                        // gives the value, true for any nonzero.
                        0 -> null
                        else -> parcel.readInt() != 0
                    },
                    when (parcel.readInt()) {
                        0 -> null
                        else -> parcel.readInt() != 0
                    },
                    when (parcel.readInt()) {
                        // Rebuilds sectionUIModels. The unflagged int read right after this list
                        // restores mobileEditable, with any nonzero value meaning true.
                        0 -> null
                        else -> {
                            val size = parcel.readInt()
                            ArrayList<ConsultationSectionUIModel>(size).apply {
                                for (i in 0 until size) {
                                    add(ConsultationSectionUIModel.CREATOR.createFromParcel(parcel))
                                }
                            }
                        }
                    },
                    parcel.readInt() != 0,
                    when (parcel.readInt()) {
                        0 -> null
                        else -> parcel.readInt() != 0
                    },
                    when (parcel.readInt()) {
                        0 -> null
                        else -> parcel.readInt() != 0
                    },
                    when (parcel.readInt()) {
                        0 -> null
                        else -> parcel.readInt() != 0
                    },
                    when (parcel.readInt()) {
                        0 -> null
                        else -> parcel.readInt() != 0
                    },
                    when (parcel.readInt()) {
                        // Reads hasEWQuickNote, the last value that writeToParcel writes.
                        0 -> null
                        else -> parcel.readInt() != 0
                    }
                )
            }
    }

    // Compares every constructor property, including the @Transient and mutable ones. Two
    // instances with the same JSON can therefore differ once their UI flags or section models are
    // set. Lists compare element by element through their elements' own equals.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other != null && other is NewEditConsultation) {
            if (consultationDate != other.consultationDate) return false
            if (dateTime != other.dateTime) return false
            if (author != other.author) return false
            if (source != other.source) return false
            if (consultationPages != other.consultationPages) return false
            if (organisationId != other.organisationId) return false
            if (duration != other.duration) return false
            if (travelTime != other.travelTime) return false
            if (travelMileage != other.travelMileage) return false
            if (locationId != other.locationId) return false
            if (accompanyingHcps != other.accompanyingHcps) return false
            if (enteredByUserName != other.enteredByUserName) return false
            if (enteredByJobCategoryId != other.enteredByJobCategoryId) return false
            if (enteredByJobCategoryGuid != other.enteredByJobCategoryGuid) return false
            if (enteredByJobCategoryName != other.enteredByJobCategoryName) return false
            if (enteredByServiceId != other.enteredByServiceId) return false
            if (enteredByServiceGuid != other.enteredByServiceGuid) return false
            if (enteredByServiceName != other.enteredByServiceName) return false
            if (authorisingUserName != other.authorisingUserName) return false
            if (authorisingUserJobCategoryId != other.authorisingUserJobCategoryId) return false
            if (authorisingUserJobCategoryGuid != other.authorisingUserJobCategoryGuid) return false
            if (authorisingUserJobCategoryName != other.authorisingUserJobCategoryName) return false
            if (authorisingUserServiceId != other.authorisingUserServiceId) return false
            if (authorisingUserServiceGuid != other.authorisingUserServiceGuid) return false
            if (authorisingUserServiceName != other.authorisingUserServiceName) return false
            if (linkedDocumentGuids != other.linkedDocumentGuids) return false
            if (linkedCarePlanId != other.linkedCarePlanId) return false
            if (resources != other.resources) return false
            if (styleId != other.styleId) return false
            if (id != other.id) return false
            if (sourceCodeId != other.sourceCodeId) return false
            if (sourceCodeOriginalTerm != other.sourceCodeOriginalTerm) return false
            if (latestPatientAuditEntryId != other.latestPatientAuditEntryId) return false
            if (consultationId != other.consultationId) return false
            if (patientId != other.patientId) return false
            if (sharedOrgName != other.sharedOrgName) return false
            if (jsonContent != other.jsonContent) return false
            if (hasEWTemplate != other.hasEWTemplate) return false
            if (hasAllEMTemplates != other.hasAllEMTemplates) return false
            if (sectionUIModels != other.sectionUIModels) return false
            if (mobileEditable != other.mobileEditable) return false
            if (hasMobileNonEditableAnnotation != other.hasMobileNonEditableAnnotation) return false
            if (hasInLineConsultationData != other.hasInLineConsultationData) return false
            if (hasQuickNotesAlone != other.hasQuickNotesAlone) return false
            if (hasPhotoWithNotes != other.hasPhotoWithNotes) return false
            if (hasEWQuickNote != other.hasEWQuickNote) return false
        } else return false
        // Reached only when every property comparison above has matched.
        return true
    }

    // Combines the same properties as equals, in the same order, multiplying by 31 at each step,
    // so equal instances give equal hashes. Because var properties such as enteredByUserName and
    // mobileEditable are included, changing one after the instance is used as a HashMap key or
    // HashSet member changes its hash.
    override fun hashCode(): Int {
        var result = consultationDate?.hashCode() ?: 0
        result = 31 * result + (dateTime?.hashCode() ?: 0)
        result = 31 * result + (author?.hashCode() ?: 0)
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (consultationPages?.hashCode() ?: 0)
        result = 31 * result + (organisationId?.hashCode() ?: 0)
        result = 31 * result + (duration?.hashCode() ?: 0)
        result = 31 * result + (travelTime?.hashCode() ?: 0)
        result = 31 * result + (travelMileage?.hashCode() ?: 0)
        result = 31 * result + (locationId?.hashCode() ?: 0)
        result = 31 * result + (accompanyingHcps?.hashCode() ?: 0)
        result = 31 * result + (enteredByUserName?.hashCode() ?: 0)
        result = 31 * result + enteredByJobCategoryId.hashCode()
        result = 31 * result + (enteredByJobCategoryGuid?.hashCode() ?: 0)
        result = 31 * result + (enteredByJobCategoryName?.hashCode() ?: 0)
        result = 31 * result + enteredByServiceId.hashCode()
        result = 31 * result + (enteredByServiceGuid?.hashCode() ?: 0)
        result = 31 * result + (enteredByServiceName?.hashCode() ?: 0)
        result = 31 * result + (authorisingUserName?.hashCode() ?: 0)
        result = 31 * result + authorisingUserJobCategoryId.hashCode()
        result = 31 * result + (authorisingUserJobCategoryGuid?.hashCode() ?: 0)
        result = 31 * result + (authorisingUserJobCategoryName?.hashCode() ?: 0)
        result = 31 * result + authorisingUserServiceId.hashCode()
        result = 31 * result + (authorisingUserServiceGuid?.hashCode() ?: 0)
        result = 31 * result + (authorisingUserServiceName?.hashCode() ?: 0)
        result = 31 * result + (linkedDocumentGuids?.hashCode() ?: 0)
        result = 31 * result + (linkedCarePlanId?.hashCode() ?: 0)
        result = 31 * result + (resources?.hashCode() ?: 0)
        result = 31 * result + (styleId?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (sourceCodeId?.hashCode() ?: 0)
        result = 31 * result + (sourceCodeOriginalTerm?.hashCode() ?: 0)
        result = 31 * result + (latestPatientAuditEntryId?.hashCode() ?: 0)
        result = 31 * result + consultationId.hashCode()
        result = 31 * result + patientId.hashCode()
        result = 31 * result + (sharedOrgName?.hashCode() ?: 0)
        result = 31 * result + (jsonContent?.hashCode() ?: 0)
        result = 31 * result + (hasEWTemplate?.hashCode() ?: 0)
        result = 31 * result + (hasAllEMTemplates?.hashCode() ?: 0)
        result = 31 * result + (sectionUIModels?.hashCode() ?: 0)
        // mobileEditable adds 1 or 0, while each Boolean? adds Boolean.hashCode (1231 for true,
        // 1237 for false) or 0 for null.
        result = 31 * result + (if (mobileEditable) 1 else 0)
        result = 31 * result + (hasMobileNonEditableAnnotation?.hashCode() ?: 0)
        result = 31 * result + (hasInLineConsultationData?.hashCode() ?: 0)
        result = 31 * result + (hasQuickNotesAlone?.hashCode() ?: 0)
        result = 31 * result + (hasPhotoWithNotes?.hashCode() ?: 0)
        result = 31 * result + (hasEWQuickNote?.hashCode() ?: 0)
        return result
    }

    // Prints every property, with organisationId under the label "consultationOrganisationId", so
    // log searches for that value must use that label. jsonContent and the section models are
    // printed in full.
    override fun toString(): String {
        return "NewEditConsultation(consultationDate=$consultationDate, " +
                "dateTime=$dateTime, " +
                "author=$author, " +
                "source=$source, " +
                "consultationPages=$consultationPages, " +
                "consultationOrganisationId=$organisationId, " +
                "duration=$duration, " +
                "travelTime=$travelTime, " +
                "travelMileage=$travelMileage, " +
                "locationId=$locationId, " +
                "accompanyingHcps=$accompanyingHcps, " +
                "enteredByUserName=$enteredByUserName, " +
                "enteredByJobCategoryId=$enteredByJobCategoryId, " +
                "enteredByJobCategoryGuid=$enteredByJobCategoryGuid, " +
                "enteredByJobCategoryName=$enteredByJobCategoryName, " +
                "enteredByServiceId=$enteredByServiceId, " +
                "enteredByServiceGuid=$enteredByServiceGuid, " +
                "enteredByServiceName=$enteredByServiceName, " +
                "authorisingUserName=$authorisingUserName, " +
                "authorisingUserJobCategoryId=$authorisingUserJobCategoryId, " +
                "authorisingUserJobCategoryGuid=$authorisingUserJobCategoryGuid, " +
                "authorisingUserJobCategoryName=$authorisingUserJobCategoryName, " +
                "authorisingUserServiceId=$authorisingUserServiceId, " +
                "authorisingUserServiceGuid=$authorisingUserServiceGuid, " +
                "authorisingUserServiceName=$authorisingUserServiceName, " +
                "linkedDocumentGuids=$linkedDocumentGuids, " +
                "linkedCarePlanId=$linkedCarePlanId, " +
                "resources=$resources, " +
                "styleId=$styleId, " +
                "id=$id, " +
                "sourceCodeId=$sourceCodeId, " +
                "sourceCodeOriginalTerm=$sourceCodeOriginalTerm, " +
                "latestPatientAuditEntryId=$latestPatientAuditEntryId, " +
                "consultationId=$consultationId, " +
                "patientId=$patientId, " +
                "sharedOrgName=$sharedOrgName, " +
                "jsonContent=$jsonContent, " +
                "hasEWTemplate=$hasEWTemplate, " +
                "hasAllEMTemplates=$hasAllEMTemplates, " +
                "sectionUIModels=$sectionUIModels, " +
                "mobileEditable=$mobileEditable, " +
                "hasMobileNonEditableAnnotation=$hasMobileNonEditableAnnotation, " +
                "hasInLineConsultationData=$hasInLineConsultationData, " +
                "hasQuickNotesAlone=$hasQuickNotesAlone, " +
                "hasPhotoWithNotes=$hasPhotoWithNotes, " +
                "hasEWQuickNote=$hasEWQuickNote" +
                ")"
    }
}
