/*
 * Enum with two constants, MEDICATION and DEFAULT, and no other members.
 */
package com.beltalia.emismobile.entities.enums

enum class AddEnum {
    MEDICATION,
    DEFAULT
}
