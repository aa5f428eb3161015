package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.ServiceType
import com.google.gson.reflect.TypeToken

/**
 * Gson type token whose type argument is a list of ServiceType.
 */
class ServiceTypeListTypeToken : TypeToken<List<ServiceType>>()
