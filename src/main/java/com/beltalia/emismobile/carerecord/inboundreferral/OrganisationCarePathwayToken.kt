/*
 * Gson type token for OrganisationCarePathway, used to parse JSON into that entity type.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.google.gson.reflect.TypeToken

class OrganisationCarePathwayToken internal constructor() : TypeToken<OrganisationCarePathway?>()
