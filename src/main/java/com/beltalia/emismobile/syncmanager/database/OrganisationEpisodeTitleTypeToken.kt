/*
 * Captures the OrganisationEpisodeTitle type so Gson can deserialize JSON into it.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.OrganisationEpisodeTitle
import com.google.gson.reflect.TypeToken

class OrganisationEpisodeTitleTypeToken : TypeToken<OrganisationEpisodeTitle>()
