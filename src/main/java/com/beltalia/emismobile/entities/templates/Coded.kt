/*
 * Pairs a code definition with its qualifier items, as one element of the coded list in
 * Qualifiers.
 */
package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Coded : Serializable {

    @SerializedName("codeDefinition")
    @JvmField var codeDefinition: CodeDefinition? = null

    @SerializedName("items")
    @JvmField var items: ArrayList<QualifierItems>? = null

}
