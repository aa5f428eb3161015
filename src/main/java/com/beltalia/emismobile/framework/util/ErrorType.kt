/*
 * Maps numeric error codes to a fixed set of user-facing errors, each holding a code, a short
 * title and a longer description for display. Most entries use HTTP status codes, while 1, 2 and
 * -1 stand for conditions found on the device. fromErrorCode turns a raw code into an entry and
 * always returns one, defaulting to SERVICE_UNAVAILABLE.
 */
package com.beltalia.emismobile.framework.util

/**
 * Provides error codes, error messages and error descriptions based on their HTTP I.e. 404.
 * Most enums correspond to a particular HTTP error code; some pertain to client errors (4xx),
 * others to server errors (5xx).
 */
enum class ErrorType(val errorCode: Int, val errorMessage: String, val errorDescription: String) {
    // 4xx: Client Error
    BAD_REQUEST(400, "Bad request", "We cannot complete your request because of an error sending data to the EMIS Web server. Please contact EMIS Health Support"),
    REQUEST_TIMEOUT(408, "Request timeout", "Your request has timed out. This could be caused by a poor network connection or an error on our EMIS Web servers." +
            "Please try again later. If this error persists, contact EMIS Health Support"),
    /**
     * Lookup compares codes, not position, so declaring 403 after 408 changes nothing; codes must
     * stay unique, because the first match in declaration order wins.
     */
    FORBIDDEN(403, "Forbidden", "You no longer have access to EMIS Mobile. Contact your local administrator to review your access permissions."),

    // custom
    NETWORK_ERROR(1, "Unable to sync", "No network available. EMIS Mobile needs internet access to synchronise EMIS Web. Check your connection and try again."),
    CERTIFICATE_ERROR(2, "Unable to sync", "This device\u2019s certificate is not valid or may have expired. Contact EMIS Health Support."),
    /**
     * Only an explicit -1 reaches this entry; any code without a match falls back to
     * SERVICE_UNAVAILABLE, not to UNKNOWN_ERROR.
     */
    UNKNOWN_ERROR(-1, "Unknown error", "We cannot perform your request because of an error. Please contact EMIS Health Support."),

    // 5xx: Server Error
    INTERNAL_SERVER_ERROR(500, "Internal server error", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support."),
    /**
     * The entries from 501 to 599 share one description and differ only in code and title.
     */
    NOT_IMPLEMENTED(501, "Not implemented", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support."),
    BAD_GATEWAY(502, "Bad gateway", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support."),
    SERVICE_UNAVAILABLE(503, "Service unavailable", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support."),
    GATEWAY_TIMEOUT(504, "Gateway timeout", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support."),
    HTTP_VERSION_NOT_SUPPORTED(505, "HTTP version not supported", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support."),
    VARIANT_ALSO_NEGOTIATES(506, "Variant also negotiates", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support."),
    INSUFFICIENT_STORAGE(507, "Insufficient storage", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support."),
    LOOP_DETECTED(508, "Loop detected", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support."),
    NOT_EXTENDED(510, "Not extended", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support."),
    NETWORK_AUTHENTICATION_REQUIRED(511, "Network authentication required", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support."),
    NETWORK_CONNECTION_TIMEOUT(599, "Network connection timeout", "We cannot perform your request because of an error on our EMIS Web servers. If this error persists, contact EMIS Health Support.");

    companion object {
        /**
         * Returns the entry whose errorCode equals the argument; for example 404 has no entry and
         * yields SERVICE_UNAVAILABLE, while 2 yields CERTIFICATE_ERROR.
         */
        fun fromErrorCode(errorCode: Int): ErrorType {
            // Copied into a var because the parameter is read-only and the zero case replaces it.
            var code = errorCode
            // A zero code is treated as 503 before the search, so it resolves to
            // SERVICE_UNAVAILABLE.
            if (code == 0) {
                code = SERVICE_UNAVAILABLE.errorCode
            }

            // Iterate over all the ErrorType enum values to find a match
            for (type in values()) {
                // A linear scan over values(), which builds a new array on each call; with
                // eighteen entries the cost is small.
                if (code == type.errorCode) return type
            }

            // fall back to service unavailable if we can't find a relevant ErrorType
            return SERVICE_UNAVAILABLE
        }
    }
}
