package com.beltalia.emismobile.carerecord.common.services

import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.Service

/** Looks up the stored services by id, as the diary's timeline names a schedule's service. */
object ServiceManager {
    @JvmStatic
    fun getInstance(): ServiceManager = this

    /** Null when no stored service has the id. */
    fun getService(id: String?): Service? = GsonProvider.create().getAllServices()?.firstOrNull { it?.id == id }
}
