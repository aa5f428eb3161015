/*
 * Gson type token describing one CarePlanLinkedCareEpisode value for JSON conversion.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.CarePlanLinkedCareEpisode
import com.google.gson.reflect.TypeToken

class LinkedCareEpisodeToken internal constructor() : TypeToken<CarePlanLinkedCareEpisode>()
