package com.beltalia.emismobile.entities

/**
 * The server's answer to a slot-status change.
 */
class SlotStatusUpdateResponse {
    var slotUpdateResponse: SlotUpdateResponse? = null

    class SlotUpdateResponse {
        var isSuccess: Boolean? = null
        var failureReason: String? = null
    }
}
