/*
 * Holds a reason's code, id and text, with data-class equality over all three.
 */
package com.beltalia.emismobile.entities

data class ReasonEntity (
    val code: Long?,
    val id: Int?,
    val text: String?
)
