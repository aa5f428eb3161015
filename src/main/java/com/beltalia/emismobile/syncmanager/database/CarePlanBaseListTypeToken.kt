package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.CarePlanBase
import com.google.gson.reflect.TypeToken

/**
 * Gson type token whose type argument is a list of CarePlanBase.
 */
class CarePlanBaseListTypeToken : TypeToken<List<CarePlanBase>>()
