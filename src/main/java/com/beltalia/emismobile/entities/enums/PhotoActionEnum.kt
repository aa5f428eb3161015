package com.beltalia.emismobile.entities.enums

/**
 * Which potential photo actions there are
 */
enum class PhotoActionEnum(val value: String) {
    PHOTO_PREVIEW("photo_preview"),
    RETAKE("retake"),
    RENAME("rename"),
    NEW("new")
}
