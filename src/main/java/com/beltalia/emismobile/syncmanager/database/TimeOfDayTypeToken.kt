package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.volley.TimeOfDay
import com.google.gson.reflect.TypeToken

/**
 * [TypeToken] for [TimeOfDay]
 */
class TimeOfDayTypeToken : TypeToken<TimeOfDay>()
