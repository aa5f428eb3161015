package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName

/**
 * One coded qualifier: its definition and the items that can be picked for it.
 */
class Coded {

    @SerializedName("codeDefinition")
    @JvmField var codeDefinition: CodeDefinition? = null

    @SerializedName("items")
    @JvmField var items: ArrayList<QualifierItems>? = null

}
