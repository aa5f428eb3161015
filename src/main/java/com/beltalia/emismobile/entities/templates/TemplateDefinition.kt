/*
 * Holds a template's type, title and pages as Gson reads them; the title is private with no
 * accessor here.
 */
package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName

class TemplateDefinition {
    @SerializedName("componentType")
    var componentType: String? = null

    @SerializedName("title")
    private var title: String? = null

    @SerializedName("pages")
    var pages: List<PageDefinition>? = null

    constructor() {
    }
}
