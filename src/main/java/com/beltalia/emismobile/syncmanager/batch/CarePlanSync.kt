/*
 * Parses care plan JSON with Gson type tokens and hands the results to a CarePlanStore. Each
 * method puts a newly created store into the shared handler field. @Synchronized keeps calls on
 * one instance from interleaving while that field is replaced and used.
 */
package com.beltalia.emismobile.syncmanager.batch

import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanResourceDefinition
import com.beltalia.emismobile.entities.careplan.CarePlanGoalResources
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.database.CarePlanStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.google.gson.reflect.TypeToken

class CarePlanSync {
    private var handler: CarePlanStore? = null


    @Synchronized
    fun syncCarePlanBases(json: String?, patientId: Int?) {
        if (json != null) {
            handler = SyncDataAccessProvider.createCarePlanStore()
            val carePlans: List<CarePlanBase>? = JsonUtils
                .fromJson<List<CarePlanBase>?>(json, CarePlanBaseListTypeToken().type)
            if (carePlans != null) {
                handler?.saveCarePlans(carePlans, patientId);
            }
        }
    }

    @Synchronized
    fun syncResourceDefinition(
        json: String?,
        resourceGuid: String?,
        versionNumber: Int
    ) {
        // Only resourceGuid is checked. json goes to the parser unchecked, and its result reaches
        // the store without a null test.
        if (resourceGuid != null) {
            handler = SyncDataAccessProvider.createCarePlanStore()
            val definition = JsonUtils.fromJson<CarePlanResourceDefinition?>(json, CarePlanResourceDefinitionTypeToken().type)
            handler?.saveCarePlanResourceDefinition(definition, resourceGuid, versionNumber);
        }
    }

    @Synchronized
    fun syncGoalResources(json: String?, carePlanId: String?, versionNumber: Int) {
        // Both carePlanId and json must be non-null, though a store is created even when json is
        // null.
        if (carePlanId != null) {
            handler = SyncDataAccessProvider.createCarePlanStore();
            if (json != null) {
                val resources = JsonUtils
                    .fromJson<CarePlanGoalResources>(
                        json,
                        CarePlanGoalResourcesTypeToken().type

                    );
                handler?.saveCarePlanGoalResources(resources, carePlanId, versionNumber);
            }
        }
    }

    /**
     * Subclassing TypeToken captures the full generic type, such as List<CarePlanBase>, which Gson
     * needs to build typed results.
     */
    private class CarePlanResourceDefinitionTypeToken : TypeToken<CarePlanResourceDefinition?>()
    private class CarePlanGoalResourcesTypeToken : TypeToken<CarePlanGoalResources>()
    private class CarePlanBaseListTypeToken : TypeToken<List<CarePlanBase>>()
}
