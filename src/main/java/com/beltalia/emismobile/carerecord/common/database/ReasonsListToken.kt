/*
 * Gson type token for List<CarePlanReason>, keeping the element type past erasure.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.CarePlanReason
import com.google.gson.reflect.TypeToken

class ReasonsListToken internal constructor() : TypeToken<List<CarePlanReason>>()
