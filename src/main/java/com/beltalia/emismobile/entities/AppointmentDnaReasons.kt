/*
 * Pairs a code id with text from the JSON keys CodeId and Text, with value equality over both
 * fields.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

internal class AppointmentDnaReasons {
    @SerializedName("CodeId")
    private var codeId: Long = 0

    @SerializedName("Text")
    private var text: String? = null
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppointmentDnaReasons) return false
        if (codeId != other.codeId) return false
        if (text != other.text) return false
        return true
    }

    override fun hashCode(): Int {
        var result = codeId.hashCode()
        // A null text hashes as 0 through Kotlin's nullable hashCode. For example, codeId 5 with
        // null text gives 31 * 5 + 0 = 155.
        result = 31 * result + text.hashCode()
        return result
    }

    override fun toString(): String {
        return "AppointmentDnaReasons(id=" + codeId + ", guid=" + text + ")"
    }
}
