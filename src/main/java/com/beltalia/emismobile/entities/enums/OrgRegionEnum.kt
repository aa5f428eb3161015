/*
 * Organisation regions, each carrying a region string; NORTHERN_IRELAND's string has no space
 * between the words.
 */
package com.beltalia.emismobile.entities.enums

enum class OrgRegionEnum(val region: String) {
    SCOTLAND("Scotland"),
    ENGLAND("England"),
    EMIRATES("Emirates"),
    WALES("Wales"),
    GUERNSEY("Guernsey"),
    NORTHERN_IRELAND("NorthernIreland"),
    JERSEY("Jersey"),
    GIBRALTAR("Gibraltar")
}
