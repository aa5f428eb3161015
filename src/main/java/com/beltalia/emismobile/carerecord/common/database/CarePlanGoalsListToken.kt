/*
 * Gson type token for List<CarePlanGoals>, keeping the element type past erasure.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.CarePlanGoals
import com.google.gson.reflect.TypeToken

class CarePlanGoalsListToken internal constructor() : TypeToken<List<CarePlanGoals>>()
