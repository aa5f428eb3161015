/*
 * Contract for persisting care plan configuration text plus the master and goal resource lists
 * that belong to it.
 */
package com.beltalia.emismobile.syncmanager.careplan

import com.beltalia.emismobile.entities.config.CarePlanGoalResource
import com.beltalia.emismobile.entities.config.CarePlanMasterResource

interface CarePlanConfigRepository {
    fun saveConfiguration(carePlanConfiguration: String)

    fun saveMasterResources(carePlanMasterResourceList: List<CarePlanMasterResource>)

    fun saveGoalResources(carePlanGoalResourceList: List<CarePlanGoalResource>)
}
