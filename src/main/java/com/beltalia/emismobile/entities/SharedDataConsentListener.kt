package com.beltalia.emismobile.entities

/**
 * Marks the screen that asks for a patient's shared-data consent (BaseDrawerActivity).
 */
interface SharedDataConsentListener {
    /** The consent prompt was closed without an answer; screens that keep nothing to undo ignore it. */
    fun onConsentDismissed() {}
}
