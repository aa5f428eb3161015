package com.beltalia.emismobile.entities

/**
 * Which sync a handler runs in. value names the task-list asset that lists its handlers in order.
 */
enum class SyncContext(val value: String) {
    ApplicationLevel("sync/ApplicationLevel.json"),
    PatientLevel("sync/PatientLevel.json"),
    PatientLevelDownSync("sync/PatientLevelDownSync.json"),
    SlotStatusSync("sync/SlotStatusSync.json")
}
