/*
 * Stores a care plan configuration response. The raw JSON is saved as it is, then parsed with Gson
 * into CarePlanConfiguration so that its master and goal resources can be saved separately through
 * the same repository.
 */
package com.beltalia.emismobile.syncmanager.batch.careplan

import com.beltalia.emismobile.entities.config.CarePlanConfiguration
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.careplan.CarePlanConfigRepository
import com.google.gson.reflect.TypeToken

class CarePlanSaver {
    private var saver: CarePlanConfigRepository? = null

    /**
     * Synchronized because each call replaces the shared saver field before using it.
     */
    @Synchronized
    fun save(carePlanResponse: String) {
        saver = SyncDataAccessProvider.createCarePlanConfigRepository()
        saver?.saveConfiguration(carePlanResponse)
        val json: String = carePlanResponse
        val type =
            CarePlanConfigurationType().getType()
        val createCarePlanConfigurationFromJson = JsonUtils.fromJson<CarePlanConfiguration>(json, type)
        saver?.saveMasterResources(
            createCarePlanConfigurationFromJson.carePlanMasterResources
        )
        saver?.saveGoalResources(
            createCarePlanConfigurationFromJson.carePlanGoalResources
        )
    }

    /**
     * Subclassing TypeToken keeps the generic type available for Gson parsing.
     */
    internal class CarePlanConfigurationType :
        TypeToken<CarePlanConfiguration?>()
}
