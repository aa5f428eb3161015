/*
 * Gson type token describing a single RecurrencePattern value for JSON conversion.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.RecurrencePattern
import com.google.gson.reflect.TypeToken

class RecurrencePatternToken internal constructor() : TypeToken<RecurrencePattern>()
