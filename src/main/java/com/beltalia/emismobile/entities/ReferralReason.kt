/*
 * Holds a selectable referral reason whose term doubles as its display text, with parcelling
 * generated by @Parcelize from the constructor properties.
 */
package com.beltalia.emismobile.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ReferralReason(
        @SerializedName("codeId")
        var codeId: Long,
        @SerializedName("term")
        var term: String,
        @SerializedName("legacyCode")
        var legacyCode: String,
        var isPrimary: Boolean,
        var isChecked: Boolean): Parcelable, IDisplayText, Cloneable {

    /**
     * Object.clone copies field by field, so the clone shares the same String references; the
     * catch is unreachable while the class implements Cloneable.
     */
    public override fun clone(): ReferralReason {
        return try {
            super.clone() as ReferralReason
        } catch (e: CloneNotSupportedException) {
            throw RuntimeException(e)
        }
    }

    override val displayText: String get() {
        return term
    }

    fun setDisplayText(text: String?) {}

}
