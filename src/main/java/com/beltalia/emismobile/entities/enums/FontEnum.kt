/*
 * Font choices, each pairing a font name with an integer index, plus companion lookups between
 * index and name. Every lookup scans the constants in declaration order and returns null or false
 * for null or unmatched input instead of throwing.
 */
package com.beltalia.emismobile.entities.enums

enum class FontEnum(val value: String, val index: Int) {
    ARIAL("Arial", 0),
    ARIAL_BLACK("Arial Black", 1);

    companion object {

        /**
         * Built fresh on each read, e.g. [Arial, Arial Black], so a list position equals the
         * constant's index.
         */
        val values: List<String>
            get() {
                val values = ArrayList<String>()
                for (testEnum in values()) values.add(testEnum.value)
                return values
            }

        fun getValueForIndex(index: Int?): String? {
            if (index != null)
                for (testEnum in values()) {
                    if (index == testEnum.index) {
                        return testEnum.value
                    }
                }
            return null
        }

        /**
         * Ignores case, so "arial black" returns 1.
         */
        fun getIndexForValue(value: String?): Int? {
            if (value != null)
                for (testEnum in values()) {
                    if (value.equals(testEnum.value, ignoreCase = true)) {
                        return testEnum.index
                    }
                }
            return null
        }

        fun containsValueIgnoreCase(value: String?): Boolean {
            if (value != null)
                for (testEnum in values()) {
                    if (value.lowercase() == testEnum.value.lowercase()) {
                        return true
                    }
                }
            return false
        }
    }
}
