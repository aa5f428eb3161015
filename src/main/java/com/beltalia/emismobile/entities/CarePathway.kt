/*
 * Groups a named list of care episodes read from JSON; position has no @SerializedName, so Gson
 * matches it by name.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class CarePathway{

    @SerializedName("name")
    var name: String? = null

    @SerializedName("careEpisodes")
    var careEpisodes: List<CareEpisode>? = null

    var position: Int = 0

    override fun equals(other: Any?): Boolean {
        return if( other is CarePathway){
            if (name != other.name) return false;
            if (careEpisodes != other.careEpisodes) return false;
            if (position != other.position) return false;

            true
        }else false
    }

    /**
     * Uses only name and position, a subset of what equals compares, so equal pathways always get
     * equal hashes; for example, a null name with position 2 gives 31*0+2 = 2.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + position
        return result
    }
}
