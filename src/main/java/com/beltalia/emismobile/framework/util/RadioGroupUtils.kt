/*
 * Reads the label of a RadioGroup's checked button, or gives null when nothing is checked.
 */
package com.beltalia.emismobile.framework.util

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

class RadioGroupUtils {
    companion object {
        fun getCheckedRadioButtonText(radioGroup: RadioGroup): String? {
            val checkedRadioButtonId = radioGroup.checkedRadioButtonId
            // A value of -1 means nothing is checked; the checked view must be a RadioButton or
            // the cast throws.
            return if (checkedRadioButtonId == -1) null else radioGroup.findViewById<View>(checkedRadioButtonId)
                    .let {
                        it as RadioButton
                    }.text.toString()
        }
    }
}
