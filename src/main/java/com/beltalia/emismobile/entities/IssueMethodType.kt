/*
 * Maps each script issue method to a display value and a one-letter code. When the companion is
 * first used, it builds a read-only list of the display values in declaration order, starting
 * Handwritten, Hospital.
 */
package com.beltalia.emismobile.entities

import java.util.Collections

enum class IssueMethodType(val value: String, val code: String) {
    /**
     * Handwritten script.
     */
    HANDWRITTEN("Handwritten", "h"),

    /**
     * Hospital script.
     */
    HOSPITAL("Hospital", "s"),

    /**
     * Stored nhs printed script.
     */
    STORED_NHS_PRINTED_SCRIPT("Stored NHS Printed Script", "p"),

    /**
     * Record for notes
     */
    RECORD_FOR_NOTES("Record For Notes", "r"),

    OUT_OF_HOURS("Out Of Hours", "o"),

    /**
     * Over the Counter script.
     */
    OVER_THE_COUNTER("Over the Counter", "c");

    companion object {
        private var VALUES: MutableList<String>? = java.util.ArrayList()

        @JvmStatic
        fun fromString(text: String?): IssueMethodType? {
            return fromText(text)
        }

        @JvmStatic
        fun getData(): List<String>? {
            return IssueMethodType.getValues()
        }

        /**
         * Matches text against each constant's value or code, ignoring case, so "P" and "stored
         * nhs printed script" both give STORED_NHS_PRINTED_SCRIPT; null or unmatched text throws
         * IllegalArgumentException.
         */
        fun fromText(text: String?): IssueMethodType? {
            if (text != null) {
                for (type in values()) {
                    if (text.equals(type.value, ignoreCase = true) ||
                            text.equals(type.code, ignoreCase = true)) {
                        return type
                    }
                }
            }

            throw IllegalArgumentException("No constant with text $text found")
        }

        init {
            for (type in values()) {
                VALUES?.add(type.value)
            }
        }

        /**
         * Gets an immutable list reflecting all issue method types.
         *
         * @return list of issue method type values.
         */
        fun getValues(): MutableList<String> {
            // The view is unmodifiable, so calling add or remove on the returned list throws
            // UnsupportedOperationException despite the MutableList type.
            return Collections.unmodifiableList(VALUES)
        }
    }
}
