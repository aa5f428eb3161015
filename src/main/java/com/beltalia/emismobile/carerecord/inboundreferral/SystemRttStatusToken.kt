/*
 * Gson type token for SystemRttStatus, used to parse JSON into that entity.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import com.beltalia.emismobile.entities.SystemRttStatus
import com.google.gson.reflect.TypeToken

class SystemRttStatusToken internal constructor() : TypeToken<SystemRttStatus?>()
