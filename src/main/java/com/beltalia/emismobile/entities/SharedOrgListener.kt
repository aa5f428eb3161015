package com.beltalia.emismobile.entities

/**
 * A care-record item that may come from another organisation; a non-empty organisationIdVal marks
 * it as shared data.
 */
interface SharedOrgListener {
    val organisationIdVal: String?
}
