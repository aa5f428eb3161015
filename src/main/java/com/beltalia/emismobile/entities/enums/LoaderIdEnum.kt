/*
 * Loader identifiers, each held as a distinct numeric string from "1" to "7"; the companion object
 * declares nothing.
 */
package com.beltalia.emismobile.entities.enums

enum class LoaderIdEnum(val value: String) {

    PATIENT_LEVEL_DOWN_SYNC_ID("1"),

    PATIENT_LEVEL_SYNC_WITH_LISTENER_ID("2"),

    APP_LEVEL_SYNC_ID("3"),

    APP_LEVEL_PATIENT_SYNC_WITH_LISTENER_ID("4"),

    APP_LEVEL_PATIENT_SYNC_ID("5"),

    APP_LEVEL_PATIENT_DOWN_SYNC_WITH_LISTENER_ID("6"),

    SLOT_STATUS_SYNC("7");

    companion object {

    }
}
