/*
 * Gson type token for List<HealthStatus>, keeping the element type past erasure.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.HealthStatus
import com.google.gson.reflect.TypeToken

class HealthStatusListToken internal constructor() : TypeToken<List<HealthStatus>>()
