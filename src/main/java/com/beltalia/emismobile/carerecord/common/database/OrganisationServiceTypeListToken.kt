/*
 * Gson type token for ArrayList<OrganisationServiceType>, so parsed JSON yields that concrete list
 * type.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.OrganisationServiceType
import com.google.gson.reflect.TypeToken

class OrganisationServiceTypeListToken internal constructor() : TypeToken<ArrayList<OrganisationServiceType>>()
