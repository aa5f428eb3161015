/*
 * Maps an error body shaped as an issue array, where each issue has severity, code, diagnostics
 * and a details object holding text. The nested types are inner classes. Severity, code and
 * isError are private, so they can be read only inside their own classes.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class ErrorResponse {

    @SerializedName("issue")
    var issue: List<Issues>? = null

    inner class ErrorDetails {
        @SerializedName("isError")
        private var isError: Boolean = false
        @SerializedName("errorMessage")
        var errorMessage: String? = null
    }

    inner class Issues {

        @SerializedName("severity")
        private var severity: String? = null
        @SerializedName("code")
        private var code: String? = null
        @SerializedName("details")
        var details: Details? = null
        @SerializedName("diagnostics")
        var diagnostics: String? = null

        inner class Details {
            @SerializedName("text")
            var text: String? = null
        }
    }
}
