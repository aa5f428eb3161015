/*
 * Gson type token for List<CarePlanContributingServices>, so the element type survives generic
 * erasure.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.CarePlanContributingServices
import com.google.gson.reflect.TypeToken

class ContributingServicesListToken internal constructor() : TypeToken<List<CarePlanContributingServices>>()
