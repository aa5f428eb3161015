/*
 * Captures the SystemRttStatus type so Gson can deserialize JSON into it.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.SystemRttStatus
import com.google.gson.reflect.TypeToken

class SystemRttStatusTypeToken: TypeToken<SystemRttStatus>()
