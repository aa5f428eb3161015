/*
 * Gson wrapper that reads the documentPresignedUrls JSON array into DocumentPresignedURL entries.
 */
package com.beltalia.emismobile.entities.consultation.post

import com.google.gson.annotations.SerializedName

data class PreSignedResponse(
    @SerializedName("documentPresignedUrls")
    val documentPresignedUrls: ArrayList<DocumentPresignedURL>
)
