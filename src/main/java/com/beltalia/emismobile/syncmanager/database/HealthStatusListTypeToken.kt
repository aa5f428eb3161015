/*
 * Captures List<HealthStatus> so Gson keeps the element type when deserializing.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.HealthStatus
import com.google.gson.reflect.TypeToken

class HealthStatusListTypeToken : TypeToken<List<HealthStatus>>()
