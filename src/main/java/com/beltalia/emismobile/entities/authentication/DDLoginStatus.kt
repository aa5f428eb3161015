package com.beltalia.emismobile.entities.authentication

/**
 * The login outcome logged to the analytics service.
 */
enum class DDLoginStatus(val value: String) {
    SUCCESS("Success"),
    FAILURE("Failure")
}
