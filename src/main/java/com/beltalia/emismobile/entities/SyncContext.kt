package com.beltalia.emismobile.entities

/**
 * Which sync a handler runs in.
 */
enum class SyncContext {
    ApplicationLevel,
    PatientLevel,
    PatientLevelDownSync,
    SlotStatusSync
}
