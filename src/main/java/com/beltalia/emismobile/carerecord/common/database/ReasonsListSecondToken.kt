package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.CarePlanReason
import com.google.gson.reflect.TypeToken

/**
 * It carries the same List<CarePlanReason> type as ReasonsListToken.
 */
class ReasonsListSecondToken internal constructor() : TypeToken<List<CarePlanReason>>()
