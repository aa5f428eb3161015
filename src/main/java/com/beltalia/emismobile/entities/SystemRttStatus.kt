package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

/**
 * A referral-to-treatment status from routine sync (RttStatuses); isInitial marks the ones a new
 * referral may start with.
 */
class SystemRttStatus : IDisplayText {
    @SerializedName("CodeId")
    var codeId: String? = null

    @SerializedName("Description")
    var description: String? = null

    @SerializedName("IsInitial")
    var isInitial: Boolean = false

    @SerializedName("DisplayText")
    override var displayText: String? = null
}
