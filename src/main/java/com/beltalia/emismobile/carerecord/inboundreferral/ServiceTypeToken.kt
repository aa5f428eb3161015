/*
 * Gson type token for ServiceType, used to parse JSON into that entity.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import com.beltalia.emismobile.entities.ServiceType
import com.google.gson.reflect.TypeToken

class ServiceTypeToken internal constructor() : TypeToken<ServiceType?>()
