package com.beltalia.emismobile.carerecord.careplan.adapter

import com.beltalia.emismobile.entities.CarePlanBase
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for deserialising a [CarePlanBase].
 */
class CarePlanBaseToken internal constructor() : TypeToken<CarePlanBase>()
