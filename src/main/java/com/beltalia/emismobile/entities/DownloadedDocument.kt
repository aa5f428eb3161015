/*
 * Holds a downloaded document's id and content from JSON, while the transient localPath stays out
 * of Gson output.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class DownloadedDocument {

    @SerializedName("id")
    var id: String? = null
    @Transient
    var localPath: String? = null
    @SerializedName("content")
    var content: String? = null
}
