/*
 * Font sizes in points, each paired with a list index, plus companion lookups between index and
 * size. Each lookup scans the constants in declaration order, and null or unmatched input yields
 * null or false.
 */
package com.beltalia.emismobile.entities.enums

enum class FontSizeEnum(val value: Int, val index: Int) {
    SIZE_12(12, 0),
    SIZE_14(14, 1),
    SIZE_16(16, 2);

    companion object {

        val values: List<Int>
            get() {
                val values = ArrayList<Int>()
                for (testEnum in values()) values.add(testEnum.value)
                return values
            }

        /**
         * E.g. index 2 gives 16, while index 3 gives null.
         */
        fun getValueForIndex(index: Int?): Int? {
            if (index != null)
                for (testEnum in values()) {
                    if (index == testEnum.index) {
                        return testEnum.value
                    }
                }
            return null
        }

        fun getIndexForValue(value: Int?): Int? {
            if (value != null)
                for (testEnum in values()) {
                    if (value == testEnum.value) {
                        return testEnum.index
                    }
                }
            return null
        }

        fun containsValue(value: String?): Boolean {
            // Parses the text as an integer first, so "14" returns true, while a non-numeric
            // string makes toInt throw NumberFormatException instead of returning false.
            val compVal = value?.toInt()
            if (compVal != null)
                for (testEnum in values()) {
                    if (compVal == testEnum.value) {
                        return true
                    }
                }
            return false
        }
    }
}
