/*
 * Holds one entry of a reading's history, filled by Gson, with equality over every stored field
 * including units and the shared organisation id.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class  HistoryItem {

    var date:String? = null
    var value:String? = null
    var abnormal:Boolean = false
    /**
     * Aliases abnormal without a backing field, so Gson ignores it; the JVM name stops its
     * generated setter from clashing with abnormal's own setAbnormal.
     */
    @set:JvmName("setIsAbnormal")
    var isAbnormal: Boolean
        get() = abnormal
        set(value) { abnormal = value }
    var range:String? = null
    var associatedText:String? = null
    var valueArray:ArrayList<String> = arrayListOf()

    override fun equals(other: Any?): Boolean {
        if(other is HistoryItem)
            return this.date == other.date
                    && this.value == other.value
                    && this.abnormal == other.abnormal
                    && this.range == other.range
                    && this.associatedText == other.associatedText
                    && this.valueArray == other.valueArray
                    && this.sharedOrganisationId == other.sharedOrganisationId
                    && this.units == other.units

        return false
    }


    /**
     * Read from the JSON key organisationId.
     */
    @SerializedName("organisationId")
    var sharedOrganisationId: String? = null

    var units: String? = null
}
