/*
 * Gson type token describing a single CarePlanEndEntity for JSON conversion.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.CarePlanEndEntity
import com.google.gson.reflect.TypeToken

class CarePlanEndToken internal constructor() : TypeToken<CarePlanEndEntity>()
