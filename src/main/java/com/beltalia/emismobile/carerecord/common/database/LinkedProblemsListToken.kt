/*
 * Gson type token for List<CarePlanLinkedProblem>, keeping the element type for deserialising.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.CarePlanLinkedProblem
import com.google.gson.reflect.TypeToken

class LinkedProblemsListToken internal constructor() : TypeToken<List<CarePlanLinkedProblem>>()
