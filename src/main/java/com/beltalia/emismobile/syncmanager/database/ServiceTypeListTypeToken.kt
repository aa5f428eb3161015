package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.ServiceType
import com.google.gson.reflect.TypeToken

/**
 * Gson type token whose type argument is ServiceType.
 */
class ServiceTypeListTypeToken : TypeToken<ServiceType>()
