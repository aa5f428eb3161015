/*
 * Lists the two prescription types, each with a display name and a one-letter code, and turns text
 * in either form into a constant.
 */
package com.beltalia.emismobile.entities

enum class RxType(val value: String?,val code: String?) {
    REPEAT("Repeat", "r"),
    ACUTE("Acute", "a");

    companion object {
        private var VALUES: MutableList<String>

        init {
            VALUES = ArrayList()
            for (type in RxType.values()) {
                VALUES.add(type.value.toString())
            }
        }

        /**
         * Matching ignores case, so "REPEAT", "repeat" and "R" all give REPEAT; null or any text
         * matching neither form throws IllegalArgumentException.
         */
        fun parse(text: String?): RxType {
            if (text != null) {
                // Matches either the full name or the short code
                for (type in RxType.values()) {
                    if (text.equals(type.value, ignoreCase = true) || text.equals(type.code, ignoreCase = true)) {
                        return type
                    }
                }
            }
            throw IllegalArgumentException(String.format("No constant with text %s found", text))
        }

        @JvmStatic
        fun fromString(text: String?): RxType {
            return parse(text)
        }
    }
}
