/*
 * Transport options, each with display text, a value string and an id equal to the ordinal, plus
 * helpers over the display texts.
 */
package com.beltalia.emismobile.entities.enums

/**
 * Enum for transport options
 */
enum class TransportEnum(val displayText: String, val value: String, val transportId: Int) {
    NONE_REQUIRED("None", "NoneRequired", 0),
    REQUIRED("Required", "Required", 1),
    STRETCHER("Stretcher", "Stretcher", 2);

    companion object {

        /**
         * Yields [None, Required, Stretcher] in declaration order on each read.
         */
        val displayTexts: List<String>
            get() {
                val displayTexts = ArrayList<String>()
                for (transportEnum in TransportEnum.values()) {
                    displayTexts.add(transportEnum.displayText)
                }
                return displayTexts
            }

        /**
         * Matches the display text ignoring case, not the value: "none" gives NONE_REQUIRED, while
         * "NoneRequired" or null throws IllegalArgumentException.
         */
        fun fromDisplayText(text: String?): TransportEnum {
            if (text != null)
                for (transportEnum in TransportEnum.values()) {
                    if (text.equals(transportEnum.displayText, ignoreCase = true)) {
                        return transportEnum
                    }
                }

            throw IllegalArgumentException("No constant with text $text found")
        }
    }
}
