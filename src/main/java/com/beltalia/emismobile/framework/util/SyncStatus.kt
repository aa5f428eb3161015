/*
 * Lists sync outcomes, each paired with a fixed integer value.
 */
package com.beltalia.emismobile.framework.util

/**
 * Possible sync status outcomes/statuses
 */
enum class SyncStatus(val value: Int) {
    START(0), INPROGRESS(1), COMPLETED(2), FAILED(3), SUCCESS(4), PENDING(5), OVER_WRITTEN_CHANGES(6)
}
