/*
 * Serializable click callback with a name, change reason and untyped outcome.
 */
package com.beltalia.emismobile.entities

import java.io.Serializable

interface OnPatientAdminOutcomeClickListener : Serializable {
    fun onOutcomeClick(name: String?, changeReason: String?, outcome: Any?)
}
