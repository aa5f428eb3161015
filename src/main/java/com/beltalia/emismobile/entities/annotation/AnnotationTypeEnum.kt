/*
 * Lists the seven annotation shapes, each with a display string and an integer code, and checks
 * whether an integer matches any code.
 */
package com.beltalia.emismobile.entities.annotation

enum class AnnotationTypeEnum(value: String, typeValue: Int) {
    RECTANGLE("Rectangle", 5), FILLED_RECTANGLE("FilledRectangle", 6), PENCIL("Pencil", 1), LINE("Line", 2), ELLIPSE("Ellipse", 3), FILLED_ELLIPSE("FilledEllipse", 4), TEXT("Text", 7);
    var value: String = value
    var typeValue: Int = typeValue

    companion object {
        /**
         * Example: 5 matches RECTANGLE and returns true; null, 0 or 8 return false because the
         * codes run 1 to 7, in a different order from the constants.
         */
        fun isValidType(integer: Int?): Boolean {
            if (integer != null) {
                for (ate in AnnotationTypeEnum.values()) {
                    if (integer == ate.typeValue) return true
                }
            }
            return false
        }
    }
}
