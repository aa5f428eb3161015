/*
 * Pairs an optional service and optional user services with a flag, and picks one of their texts
 * as the display text; @Parcelize builds the parcel code.
 */
package com.beltalia.emismobile.entities.referral.ui

import android.os.Parcelable
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.UserServices
import kotlinx.android.parcel.Parcelize

@Parcelize
data class InboundReferralAssignedToServiceUIModel (

    val service: Service?,
    val userServices: UserServices?,
    val canAssignToAnyService: Boolean

) : IDisplayText, Parcelable {

    override val displayText: String?
        get() {
            // The service's text is used only when the flag is set and a service is present;
            // otherwise the user services' text is used, or an empty string when they are null.
            if (canAssignToAnyService && service != null) {
                return service.displayText
            }
            return if (userServices != null) {
                userServices.displayText
            } else {
                ""
            }
        }


}
