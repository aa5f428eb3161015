package com.beltalia.emismobile.carerecord.offline.consultation

/**
 * Choices of the offline patient form. The last gender choice is the cr_genderIsNotDisclosed
 * text, which the form stores as an empty gender.
 */
object ConsultationPageFactory {

    fun genderOptions(): List<String> = listOf("Male", "Female", "Indeterminate", "Not disclosed")
}
