package com.beltalia.emismobile.entities

/**
 * A slot-status change that the server refused, read back from the retry queue: the status asked
 * for (NewStatus), the slot's status before it (NewCurrentStatus), the server's answer (ErrorCode)
 * and the status the server holds (ActualCurrentStatus).
 */
class SlotStatusRetryWrapper(
    var slotId: Int,
    var patientId: Int,
    var requestedStatus: String?,
    var originalStatus: String?,
    var userId: Int,
    var nextStatuses: String?,
    var statusCode: String?,
    var serverStatus: String?,
    var slotPatientId: Int
) {
    var retryCount: Int = 0
}
