package com.beltalia.emismobile.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Another organisation that shares records of this patient. In the store, the PatientId column
 * holds sortOrder and PatientGuid holds patientId.
 */
@Parcelize
class SharedOrganisation(
    @SerializedName("id")
    var id: String? = null,

    @SerializedName("displayName")
    var displayName: String? = null,

    @SerializedName("isRecordUnavailable")
    var isRecordUnavailable: Boolean = false,

    @SerializedName("isSharingConsentRequired")
    var isSharingConsentRequired: Boolean = false,

    @SerializedName("sortOrder")
    var sortOrder: Int = 0,

    @SerializedName("patientId")
    var patientId: String? = null,

    @SerializedName("clinicalVersionNumber")
    var clinicalVersionNumber: Long = 0
) : Parcelable {
    // The consent dialog lists the organisations by this name.
    val organisationName: String? get() = displayName
}
