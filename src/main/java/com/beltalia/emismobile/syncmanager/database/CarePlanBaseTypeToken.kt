/*
 * Captures the CarePlanBase type so Gson can deserialize JSON into it.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.CarePlanBase
import com.google.gson.reflect.TypeToken

class CarePlanBaseTypeToken : TypeToken<CarePlanBase>()
