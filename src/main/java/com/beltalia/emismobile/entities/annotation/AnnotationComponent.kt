/*
 * Groups a name, label, code and term with a list of Annotation objects; only code and term carry
 * explicit JSON names, and the rest map by field name.
 */
package com.beltalia.emismobile.entities.annotation

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class AnnotationComponent {
    @JvmField
    var name: String? = null

    @JvmField
    var label: String? = null

    @JvmField
    @SerializedName("code")
    var code: String? = null

    @JvmField
    @SerializedName("term")
    var term: String? = null

    @JvmField
    var annotations: ArrayList<Annotation>? = null
}
