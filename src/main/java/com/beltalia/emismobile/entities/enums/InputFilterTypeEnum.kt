package com.beltalia.emismobile.entities.enums

/**
 * Types of input filter.
 */
enum class InputFilterTypeEnum {
    FILTER_TYPE_INT_RANGE,
    FILTER_TYPE_STRING_LENGTH
}
