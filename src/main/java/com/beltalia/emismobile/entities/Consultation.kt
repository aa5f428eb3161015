/*
 * Models a consultation bound from JSON by Gson: author, date and source, the entered-by and
 * authorising user with their job category and service, accompanying HCPs and linked documents,
 * plus @Transient UI state (local id, section text, section models) that Gson skips. Parcelling
 * carries no data: writeToParcel writes a placeholder int and CREATOR reads it back and returns a
 * new empty Consultation. The date getter takes dateTime when it parses, and isDeletable is
 * recomputed from readOnly, the organisation id and the document details in sectionModels, which
 * must be set before the read for any documents to be seen.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.beltalia.emismobile.entities.consultation.Resources
import com.beltalia.emismobile.entities.consultation.ui.ConsultationSectionUIModel
import com.google.gson.annotations.SerializedName
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

class Consultation : Parcelable,
    SharedOrgListener {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Consultation?> = object : Parcelable.Creator<Consultation?> {
            override fun newArray(size: Int): Array<Consultation?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): Consultation? {
                // Only a placeholder int is parcelled; an empty consultation is returned
                parcel.readInt()
                return Consultation()
            }
        }

        /**
         * False for null or ""; otherwise true when SimpleDateFormat can parse a leading
         * yyyy-MM-dd'T'HH:mm:ss value. The format is lenient and parse(String) ignores trailing
         * text, so a value with a zone suffix still passes; the zone affects only the parsed
         * instant, which is discarded. A new formatter per call means no instance is shared across
         * threads.
         */
        fun isValidDate(dateToValidate: String?): Boolean {
            if (dateToValidate == null || dateToValidate == "") {
                return false
            }
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            sdf.timeZone = TimeZone.getTimeZone("Europe/London")
            return try {
                sdf.parse(dateToValidate)
                true
            } catch (e: ParseException) {
                false
            }
        }
    }

    /**
     * Core fields are compared exactly; each user, job-category and service name or guid is
     * compared only when this object's value is non-empty, so an empty or null value here matches
     * any value in other. Reading date calls its getter on both objects, which may copy dateTime
     * into date first.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Consultation) {
            return false
        }
        val rightObj = other
        if (author != rightObj.author) {
            return false
        }
        if (date != rightObj.date) {
            return false
        }
        if (dateTime != rightObj.dateTime) {
            return false
        }
        if (source != rightObj.source) {
            return false
        }
        if (organisationIdVal != rightObj.organisationIdVal) {
            return false
        }
        if (sectionText != rightObj.sectionText) {
            return false
        }
        if (accessLevel != rightObj.accessLevel) {
            return false
        }
        // TextUtils.isEmpty is true for both null and "", while the int ids below are always
        // compared, 0 included.
        if (!TextUtils.isEmpty(enteredByUserName) && enteredByUserName != rightObj.enteredByUserName) {
            return false
        }
        if (enteredByJobCategoryId != rightObj.enteredByJobCategoryId) {
            return false
        }
        if (!TextUtils.isEmpty(enteredByJobCategoryGuid) && enteredByJobCategoryGuid != rightObj.enteredByJobCategoryGuid) {
            return false
        }
        if (!TextUtils.isEmpty(enteredByJobCategoryName) && enteredByJobCategoryName != rightObj.enteredByJobCategoryName) {
            return false
        }
        if (enteredByServiceId != rightObj.enteredByServiceId) {
            return false
        }
        if (!TextUtils.isEmpty(enteredByServiceGuid) && enteredByServiceGuid != rightObj.enteredByServiceGuid) {
            return false
        }
        if (!TextUtils.isEmpty(enteredByServiceName) && enteredByServiceName != rightObj.enteredByServiceName) {
            return false
        }
        if (!TextUtils.isEmpty(authorisingUserName) && authorisingUserName != rightObj.authorisingUserName) {
            return false
        }
        if (authorisingUserJobCategoryId != rightObj.authorisingUserJobCategoryId) {
            return false
        }
        if (!TextUtils.isEmpty(authorisingUserJobCategoryGuid) && authorisingUserJobCategoryGuid != rightObj.authorisingUserJobCategoryGuid) {
            return false
        }
        if (!TextUtils.isEmpty(authorisingUserJobCategoryName) && authorisingUserJobCategoryName != rightObj.authorisingUserJobCategoryName) {
            return false
        }
        if (authorisingUserServiceId != rightObj.authorisingUserServiceId) {
            return false
        }
        if (!TextUtils.isEmpty(authorisingUserServiceGuid) && authorisingUserServiceGuid != rightObj.authorisingUserServiceGuid) {
            return false
        }
        return if (!TextUtils.isEmpty(authorisingUserServiceName) && authorisingUserServiceName != rightObj.authorisingUserServiceName) {
            false
        }
        else true
    }

    /**
     * Read through organisationIdVal; any non-empty value makes isDeletable false.
     */
    @SerializedName("organisationId")
    private var organisationId: String? = null
    /**
     * Joins the non-empty HCP names with ", ", for example ["A", "B", "C"] gives "A, B, C". A
     * separator is placed only between consecutive non-empty names.
     */
    val accompanyingHcpNames: String
        get() {
            val sb = StringBuilder("")
            // A null or empty list gives ""; null entries are skipped because ?.hcpName reads as
            // null for them.
            if (accompanyingHcps != null && accompanyingHcps!!.isNotEmpty()) {
                for (i in 0 until accompanyingHcps!!.size) {
                    if (!TextUtils.isEmpty(
                            accompanyingHcps!![i]?.hcpName
                        )
                    ) {
                        if (sb.isNotEmpty()) {
                            sb.append(", ")
                        }
                        sb.append(accompanyingHcps!![i]!!.hcpName)
                    }
                }
            }
            return sb.toString()
        }

    override val organisationIdVal: String?
        get() = organisationId

    @SerializedName("resources")
    private var resources: List<Resources>? = null

    @SerializedName("pages")
    var pages: List<Page?>? = null

    @SerializedName("author")
    var author: String? = null

    @SerializedName("source")
    var source: String? = null

    @SerializedName("travelTime")
    var travelTime: String? = null

    @SerializedName("travelMileage")
    var travelMileage: String? = null

    @SerializedName("duration")
    var duration: String? = null

    @SerializedName("enteredByUserName")
    var enteredByUserName: String? = null

    @SerializedName("enteredByJobCategoryId")
    var enteredByJobCategoryId = 0

    @SerializedName("enteredByJobCategoryGuid")
    var enteredByJobCategoryGuid: String? = null

    @SerializedName("enteredByJobCategoryName")
    var enteredByJobCategoryName: String? = null

    @SerializedName("enteredByServiceId")
    var enteredByServiceId = 0

    @SerializedName("enteredByServiceGuid")
    var enteredByServiceGuid: String? = null

    @SerializedName("enteredByServiceName")
    var enteredByServiceName: String? = null

    @SerializedName("authorisingUserName")
    var authorisingUserName: String? = null

    @SerializedName("authorisingUserJobCategoryId")
    var authorisingUserJobCategoryId = 0

    @SerializedName("authorisingUserJobCategoryGuid")
    var authorisingUserJobCategoryGuid: String? = null

    @SerializedName("authorisingUserJobCategoryName")
    var authorisingUserJobCategoryName: String? = null

    @SerializedName("authorisingUserServiceId")
    var authorisingUserServiceId = 0

    @SerializedName("authorisingUserServiceGuid")
    var authorisingUserServiceGuid: String? = null

    @SerializedName("authorisingUserServiceName")
    var authorisingUserServiceName: String? = null

    @SerializedName("linkedDocumentGuids")
    var linkedDocumentGuids: List<String>? = null

    /** Consultations of one group are listed together. */
    @SerializedName("groupId")
    var groupId: Int? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A constant hash stays consistent with equals whatever fields it compares, including the
     * one-sided string checks.
     */
    override fun hashCode(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Only a placeholder int is written; the consultation's data is not parcelled
        out.writeInt(1)
    }

    @SerializedName("id")
    var id: String? = null

    @Transient
    var localId: String? = null

    /**
     * Private source for the date getter; starts as "" but JSON can set it to null, and the getter
     * handles both.
     */
    @SerializedName("dateTime")
    private var dateTime: String? = ""

    @Transient
    var sectionText: String? = null

    @Transient
    var sectionModels: List<ConsultationSectionUIModel?>? = null

    @SerializedName("accompanyingHcps")
    private var accompanyingHcps: List<AccompanyingHCP?>? = null

    /**
     * When dateTime is non-empty and parses, the getter overwrites the stored date with it and
     * returns it; an unparsable dateTime leaves date as read from the "date" key.
     */
    @SerializedName("date")
    var date: String? = null
        get() {
            if (dateTime != null && dateTime!!.isNotEmpty()) {
                if (isValidDate(
                        dateTime
                    )
                ) {
                    field = dateTime
                }
            }
            return field
        }
        private set

    var accessLevel = 0
    var revision = 0


    /**
     * When true, isDeletable always reads false.
     */
    @Transient
    private var readOnly = false

    /**
     * Recomputed on every read: false when readOnly or when organisationIdVal is non-empty,
     * otherwise true only if hasDocuments finds no unshared document. E.g. no organisation id and
     * one section with a detail whose isShared is false gives false. The backing field only keeps
     * the last result.
     */
    @Transient
    var isDeletable = false
        get() {
            if (!readOnly) {
                if (organisationIdVal != null && organisationIdVal!!.isNotEmpty()) {
                    field = false
                } else {
                    field = !hasDocuments()
                }
            } else {
                field = false
            }
            return field
        }
        private set

    /**
     * Stops at the first section holding a detail whose isShared is false; null models, null
     * uiSections, null detail lists, null details and details with isShared true do not count.
     */
    private fun hasDocuments(): Boolean {
        if (sectionModels != null) {
            for (sectionViewModel in sectionModels!!) {
                if (sectionViewModel != null && sectionViewModel.uiSections != null) {
                    for (section in sectionViewModel.uiSections!!) {
                        // Collects this section's unshared details; only whether it ends non-empty
                        // matters, and it starts fresh for each section.
                        val sharedList: MutableList<DocumentDetail?> = ArrayList()
                        if (section.documentDetails != null) {
                            for (detail in section.documentDetails!!) {
                                if (detail?.isShared == false) {
                                    sharedList.add(detail)
                                }
                            }
                        }
                        if (sharedList.size > 0) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }
}
