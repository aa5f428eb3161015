/*
 * Captures the OrganisationCarePathway type so Gson can deserialize JSON into it.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.google.gson.reflect.TypeToken

class OrganisationCarePathwayTypeToken : TypeToken<OrganisationCarePathway>()
