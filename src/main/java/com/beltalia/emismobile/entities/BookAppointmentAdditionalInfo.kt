/*
 * Holds a title, a raw message, a styled display message and a visibility flag for extra booking
 * information.
 */
package com.beltalia.emismobile.entities

import android.text.SpannableStringBuilder

class BookAppointmentAdditionalInfo {
    var title: String? = null
    var message: String? = null
    var displayMessage: SpannableStringBuilder? = null
    var visible : Boolean = false
}
