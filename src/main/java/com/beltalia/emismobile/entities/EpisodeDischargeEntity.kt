/*
 * Immutable data class whose equality, hashCode and copy cover all six nullable properties.
 */
package com.beltalia.emismobile.entities

data class EpisodeDischargeEntity(
    val ReasonEntity: ReasonEntity?,
    val acknowledgementType: String?,
    val date: String?,
    val rttPeriodStatusCodeId: Long?,
    val stateActionId: String?,
    val targetStateGuid: String?
)
