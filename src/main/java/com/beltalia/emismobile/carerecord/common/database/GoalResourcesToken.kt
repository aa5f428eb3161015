/*
 * Gson type token describing one CarePlanGoalResources value for JSON conversion.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.careplan.CarePlanGoalResources
import com.google.gson.reflect.TypeToken

class GoalResourcesToken internal constructor() : TypeToken<CarePlanGoalResources>()
