package com.beltalia.emismobile.carerecord.common.viewmodel

import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.Teams

/**
 * Looks up the organisation's teams and people in the care record store.
 */
class CommonViewModel : ViewModel() {

    private val store by lazy { GsonProvider.create() }

    fun getTeam(guid: String): Teams? = store.getTeams()?.firstOrNull { it?.guid == guid }

    fun getPersonByCode(code: String): OrganisationPerson? = store.getPersonByCode(code)
}
