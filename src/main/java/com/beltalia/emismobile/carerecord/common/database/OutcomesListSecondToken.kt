package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.CarePlanOutcome
import com.google.gson.reflect.TypeToken

/**
 * It carries the same List<CarePlanOutcome> type as OutcomesListToken.
 */
class OutcomesListSecondToken internal constructor() : TypeToken<List<CarePlanOutcome>>()
