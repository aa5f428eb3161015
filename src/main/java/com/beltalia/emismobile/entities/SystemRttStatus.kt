package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A referral-to-treatment status from routine sync (RttStatuses); isInitial marks the ones a new
 * referral may start with. Serializable, as the referral form keeps the chosen one in its saved state.
 */
class SystemRttStatus : IDisplayText, Serializable {
    @SerializedName("CodeId")
    var codeId: String? = null

    @SerializedName("Description")
    var description: String? = null

    @SerializedName("IsInitial")
    var isInitial: Boolean = false

    @SerializedName("DisplayText")
    override var displayText: String? = null
}
