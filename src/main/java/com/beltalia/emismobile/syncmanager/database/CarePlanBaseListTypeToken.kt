package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.CarePlanBase
import com.google.gson.reflect.TypeToken

/**
 * Gson type token whose type argument is CarePlanBase.
 */
class CarePlanBaseListTypeToken : TypeToken<CarePlanBase>()
