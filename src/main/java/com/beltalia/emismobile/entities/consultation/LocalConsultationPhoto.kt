package com.beltalia.emismobile.entities.consultation

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A row of the LocalConsultationPhoto table: a photo taken for a consultation, uploaded through a
 * pre-signed URL. id is the PhotoAutoId column, userId the UserRoleId column. isFromEditConsultation
 * marks a photo of a saved consultation being edited (it has no column).
 */
@Parcelize
class LocalConsultationPhoto(
    var id: String? = null,
    var consultationGuid: String? = null,
    var documentGuid: String? = null,
    var photoFilePath: String? = null,
    var sizeInBytes: Int? = null,
    var fileName: String? = null,
    var preSignedURL: String? = null,
    var preSignedDateTime: String? = null,
    var capturedDateTime: String? = null,
    var syncFailed: Boolean = false,
    var isUploaded: Boolean = false,
    var errorMessage: String? = null,
    var drafted: Boolean = false,
    var patientId: Int? = null,
    var epcPatientId: Int? = null,
    var userId: Int? = null,
    var cdb: Int? = null,
    var isFromEditConsultation: Boolean = false
) : Parcelable
