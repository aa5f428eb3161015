/*
 * Gson type token for List<CarePlanOutcome>, keeping the element type past erasure.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.CarePlanOutcome
import com.google.gson.reflect.TypeToken

class OutcomesListToken internal constructor() : TypeToken<List<CarePlanOutcome>>()
