/*
 * Lists the consent reasons, each with its display text. The companion builds a read-only list of
 * those texts once, in declaration order, and maps a text back to its entry ignoring case;
 * getDisplayTexts and fromDisplayText just call getData and fromString.
 */
package com.beltalia.emismobile.entities

import java.util.Collections

enum class ConsentReason (val displayText: String) {
    Given("Patient has given consent"),
    Emergency("Emergency access for urgent treatment"),
    IncapacitatedIllnessOrInjury("Patient incapacitated due to illness or injury"),
    IncapacitatedMentalHealthOrLearningDifficulties("Patient incapaciated due to mental ill health or learning difficulties"),
    ChildWithNoAccompanyingParentGuardian("Patient is a child with no accompaying parent or guardian"),
    Other("Other - reason (text) to be entered");
    companion object {
        /**
         * Display texts of all consent reasons, in declaration order
         */
        private val VALUES: MutableList<String> = ArrayList()

        /**
         * Finds the ConsentReason enum entry by case insensitive match of its pretty display text
         */
        @JvmStatic
        fun fromString(text: String?): ConsentReason? {
            // A null text, or one matching no display text, gives null; "OTHER - REASON (TEXT) TO
            // BE ENTERED" gives Other.
            if (text != null) {
                for (it in values()) {
                    if (text.equals(it.displayText, ignoreCase = true))
                        return it
                }
            }
            return null
        }

        @JvmStatic
        fun getData(): List<String> = Collections.unmodifiableList(VALUES)

        @JvmStatic
        fun getDisplayTexts(): List<String> = getData()

        @JvmStatic
        fun fromDisplayText(text: String?): ConsentReason? = fromString(text)

        /**
         * Runs after VALUES is initialized, since companion initializers run in textual order, so
         * the list is filled once and not reset.
         */
        init {
            for (it in values()) {
                VALUES += it.displayText
            }
        }
    }
}
