/*
 * Captures the generic type CarePlanBase so Gson can deserialize into it.
 */
package com.beltalia.emismobile.carerecord.careplan.edit

import com.beltalia.emismobile.entities.CarePlanBase
import com.google.gson.reflect.TypeToken

internal class CarePlanBaseTypeToken : TypeToken<CarePlanBase>()
