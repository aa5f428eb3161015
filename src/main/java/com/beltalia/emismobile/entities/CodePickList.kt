/*
 * Receives a code pick list from JSON. Gson fills the private fields by reflection from the keys
 * in SerializedName, and the initial values stay in place for any key missing from the JSON.
 */
package com.beltalia.emismobile.entities

import com.beltalia.emismobile.entities.templates.ConsultationSection
import com.google.gson.annotations.SerializedName

class CodePickList {
    @SerializedName("problem")
    private var problem = false

    @SerializedName("consultationSection")
    private var consultationSection: ConsultationSection? = null

    @SerializedName("required")
    private var required = false

    /**
     * A missing or null codes key leaves this list null rather than empty.
     */
    @SerializedName("codes")
    private var codes: List<Codes>? = null

    @SerializedName("textPrompt")
    private var textPrompt = false

    @SerializedName("multiSelect")
    private var multiSelect = false

    @SerializedName("datePrompt")
    private var datePrompt = false

    @SerializedName("defaultText")
    private var defaultText: String? = null
}
