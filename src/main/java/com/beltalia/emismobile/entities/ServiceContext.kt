package com.beltalia.emismobile.entities

/**
 * Which service a request goes to: the clinical server, an external host, or the certificate
 * service.
 */
enum class ServiceContext {
    EmisWeb,
    External,
    Certificate
}
