package com.beltalia.emismobile.entities

/**
 * The HTTP method of a service request; value is Volley's Request.Method code.
 */
enum class HttpMethod(val value: Int) {
    GET(0),
    POST(1),
    PUT(2)
}
