/*
 * Gson type token describing one CarePlanMasterDefinitionDetail value for converting to and from
 * JSON.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.careplan.CarePlanMasterDefinitionDetail
import com.google.gson.reflect.TypeToken

class MasterDefinitionDetailToken internal constructor() : TypeToken<CarePlanMasterDefinitionDetail>()
