/*
 * Gson model of one presigned-URL entry; each property is read from the JSON key named in its
 * annotation.
 */
package com.beltalia.emismobile.entities.consultation.post

import com.google.gson.annotations.SerializedName

data class DocumentPresignedURL(
    @SerializedName("documentGuid")
    val documentGUID: String,
    @SerializedName("preSignedUrl")
    val preSignedURL: String,
    @SerializedName("dateTime")
    val dateTime: String
)
