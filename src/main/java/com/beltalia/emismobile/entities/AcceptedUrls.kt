/*
 * Gson target for two string lists, openApiHosts and identityServers, each left null when the JSON
 * lacks it.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class AcceptedUrls {
    @SerializedName("openApiHosts")
    private val openApiHosts: List<String>? = null

    @SerializedName("identityServers")
    private val identityServers: List<String>? = null
}
