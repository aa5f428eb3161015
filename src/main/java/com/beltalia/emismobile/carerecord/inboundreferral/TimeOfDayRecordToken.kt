/*
 * Gson type token for TimeOfDay; it yields the same type as TimeOfDayToken.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import com.beltalia.emismobile.entities.volley.TimeOfDay
import com.google.gson.reflect.TypeToken

class TimeOfDayRecordToken internal constructor() : TypeToken<TimeOfDay?>()
