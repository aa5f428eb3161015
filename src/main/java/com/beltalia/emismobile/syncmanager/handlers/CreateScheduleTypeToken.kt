/*
 * Gives Gson the full type for parsing create-schedule responses.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.beltalia.emismobile.entities.ResponseCreateSchedule
import com.google.gson.reflect.TypeToken

internal class CreateScheduleTypeToken : TypeToken<ResponseCreateSchedule>()
