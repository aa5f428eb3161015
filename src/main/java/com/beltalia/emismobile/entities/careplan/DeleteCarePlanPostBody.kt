/*
 * Carries care plan deletion data. Under Gson's default exclusion of transient fields, only
 * action, deleteReason, lastModified and name serialize.
 */
package com.beltalia.emismobile.entities.careplan

data class DeleteCarePlanPostBody(
    @Transient
    val patientId: Int,
    @Transient
    val carePlanGuid: String,
    @Transient val patientGuid: String,
    @Transient val slotId: Int,
    val action: String,
    val deleteReason: String,
    val lastModified: String,
    val name: String?
)
