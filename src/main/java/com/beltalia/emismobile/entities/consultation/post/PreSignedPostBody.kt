/*
 * Gson request body that sends an object name and its byte size under capitalised JSON keys.
 */
package com.beltalia.emismobile.entities.consultation.post

import com.google.gson.annotations.SerializedName

data class PreSignedPostBody(
    @SerializedName("ObjectName")
    var objectName: String,
    @SerializedName("DocumentSizeInBytes")
    var documentSizeInBytes: Int){}
