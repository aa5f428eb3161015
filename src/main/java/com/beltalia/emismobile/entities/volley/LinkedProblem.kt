/*
 * Links an observation id to a problem GUID string, both non-nullable.
 */
package com.beltalia.emismobile.entities.volley

data class LinkedProblem(
    val ObservationId: Long,
    val ProblemGuid: String
)
