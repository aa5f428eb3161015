/*
 * Bundles issues, a resource type and text, each defaulting to null.
 */
package com.beltalia.emismobile.entities.usersession

data class UserSessionErrorData (
    val issue: List<Issue>? = null,
    val resourceType: String? = null,
    val text: Text? = null
)
