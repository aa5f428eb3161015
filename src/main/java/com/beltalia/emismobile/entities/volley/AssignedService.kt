/*
 * Pairs a nullable service id with its nullable service name.
 */
package com.beltalia.emismobile.entities.volley

data class AssignedService(
    val ServiceId: Int?,
    val ServiceName: String?
)
