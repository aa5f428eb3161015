/*
 * Holds one section of a template page as Gson reads it: title, identifier, its components, and
 * the code, term, units and tooltip for the section itself.
 */
package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName

class SectionDefinition
{
    @SerializedName("componentType")
    private var componentType: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("identifier")
    var identifier: String? = null

    @SerializedName("components")
    var components: List<ComponentDefinition>? = null

    @SerializedName("sectionParentText")
    var sectionParentText: String? = null

    @SerializedName("code")
    var code: String? = null

    @SerializedName("term")
    var term: String? = null

    @SerializedName("numeric")
    var numeric: Boolean = false

    @SerializedName("units")
    var units: String? = null

    @SerializedName("areComponentsCreatedAsChildren")
    var areComponentsCreatedAsChildren: Boolean = false

    // Read from its own isNumeric key, separate from numeric; the Java setter is renamed
    // setIsNumeric, and the getter stays isNumeric.
    @SerializedName("isNumeric")
    @set:JvmName("setIsNumeric")
    var isNumeric: Boolean = false

    @SerializedName("tooltip")
    var tooltip: String? = null
}
