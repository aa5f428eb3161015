package com.beltalia.emismobile.entities.enums

/**
 * Enum to detail the photo consent status
 */
enum class PhotoConsentEnum(val value: String) {
    PHOTO_HAS_EXPRESSED_CONSENT("Patient has expressed consent to take photos"),
    PHOTO_HAS_EXPRESSED_DISSENT("patient has expressed dissent to take photos")
}
