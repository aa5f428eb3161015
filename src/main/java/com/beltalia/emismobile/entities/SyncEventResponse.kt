package com.beltalia.emismobile.entities

/**
 * What a sync loader hands back: the sync ran (isComplete, also read as isCompleted and isActive),
 * whether its command succeeded, and whether the slot's patient is left pending (archived slot).
 */
class SyncEventResponse(val isComplete: Boolean, val isSuccess: Boolean, val isPending: Boolean) {
    val isCompleted: Boolean get() = isComplete
    val isActive: Boolean get() = isComplete
}
