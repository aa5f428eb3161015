/*
 * Maps each problem category to the text that Problems writes into each entry's category.
 */
package com.beltalia.emismobile.entities

enum class ProblemType constructor(val value: String) {
    ACTIVE("Active"), MINORPAST("Minor Past"), SIGNIFICANTPAST("Significant Past"), HEALTH_ADMIN("healthAdminstration");

    companion object
}
