/*
 * Request body with three transient fields that Gson skips, so only the two GUIDs and the reason
 * are serialized.
 */
package com.beltalia.emismobile.entities.consultation

import androidx.annotation.Keep

@Keep data class DeleteConsultationPostBody(
    var consultationGuid: String?,
    var patientGuid: String?,
    var deleteReason: String?,
    @Transient var patientId: Long?,
    @Transient var consultationId: Int?,
    @Transient var slotId: Int?
)
