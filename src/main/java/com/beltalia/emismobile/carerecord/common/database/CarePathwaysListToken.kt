/*
 * Gson type token for List<OrganisationCarePathway>, keeping the element type for deserialising.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.google.gson.reflect.TypeToken

class CarePathwaysListToken internal constructor() : TypeToken<List<OrganisationCarePathway>>()
