/*
 * Gson type token that resolves to the Service entity for JSON parsing.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import com.beltalia.emismobile.entities.Service
import com.google.gson.reflect.TypeToken

class ServiceDetailToken internal constructor() : TypeToken<Service?>()
