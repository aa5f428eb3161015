/*
 * Builds default-constructed slot types, session categories, session holders, locations and care
 * episode wrappers with one property filled in, returning a new instance on each call. The value
 * passed in, which may be null, is stored as given; only the session category takes no argument
 * and gets its display name from the string resources.
 */
package com.beltalia.emismobile.carerecord.common.util

import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.SessionCategory
import com.beltalia.emismobile.entities.SessionHolder
import com.beltalia.emismobile.entities.SlotType
import com.beltalia.emismobile.framework.util.AppUtils

object EntityFactory {

    fun createSlotType(displayName: String?): SlotType {

        val slotType = SlotType()
        slotType.displayName = displayName
        return slotType
    }

    fun createSessionCategory(): SessionCategory {

        val sessionCategory = SessionCategory()
        // Resolved through AppUtils when the category is created, not cached.
        sessionCategory.displayName = AppUtils.getStringResource(CareRecordResources.Strings.sessionCategoryName)
        return sessionCategory
    }

    fun createSessionHolder(sessionHolderType: String?): SessionHolder {

        val sessionHolder = SessionHolder()
        sessionHolder.sessionHolderType = sessionHolderType
        return sessionHolder
    }

    fun createLocation(displayName: String?): Location {

        val location = Location()
        location.displayName = displayName
        return location
    }

    fun createCareEpisodeWrapper(key: String?): CareEpisodeWrapper {

        val careEpisodeWrapper = CareEpisodeWrapper()
        careEpisodeWrapper.key = key
        return careEpisodeWrapper
    }
}
