/*
 * Gson type token for OrganisationEpisodeTitle; the internal constructor limits creation to this
 * module.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import com.beltalia.emismobile.entities.OrganisationEpisodeTitle
import com.google.gson.reflect.TypeToken

class OrganisationEpisodeTitleToken internal constructor() : TypeToken<OrganisationEpisodeTitle?>()
