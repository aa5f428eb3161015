/*
 * Holds one template page as Gson reads it: a title and its sections; componentType and identifier
 * are private with no accessor here.
 */
package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName

class PageDefinition
{
    @SerializedName("componentType")
    private var componentType: String? = null

    @SerializedName("identifier")
    private var identifier: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("sections")
    var sections: List<SectionDefinition>? = null
}
