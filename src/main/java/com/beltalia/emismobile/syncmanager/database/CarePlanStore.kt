/*
 * Declares care plan storage for sync: reading goal resources, saving resource definitions, goal
 * resources and care plans for a user, and deleting orphaned master goal definitions.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanResourceDefinition
import com.beltalia.emismobile.entities.careplan.CarePlanGoalResources
import com.beltalia.emismobile.entities.config.CarePlanGoalResource

/**
 * Interface for all operations related to the CarePlan domain.
 */
interface CarePlanStore {
    
    fun getCarePlanGoalResources():List<CarePlanGoalResource>
    fun saveCarePlanResourceDefinition(entities:CarePlanResourceDefinition?, type:String, userId:Int)
    fun saveCarePlanGoalResources(entity:CarePlanGoalResources, type:String, userId:Int)
    /**
     * Here the user id is nullable, while the other two save methods require one.
     */
    fun saveCarePlans(carePlans:List<CarePlanBase>, userId:Int?)
    fun deleteOrphanMasterGoalDefinitions():Int?
}
