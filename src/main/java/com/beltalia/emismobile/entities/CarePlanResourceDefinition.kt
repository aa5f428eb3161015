package com.beltalia.emismobile.entities

import com.beltalia.emismobile.entities.careplan.CarePlanMasterDefinitionDetail
import com.google.gson.annotations.SerializedName

/**
 * Data class for the Care Plan resource.
 *
 * @property carePlanOutcomes The outcomes for the care plan.
 * @property carePlanReasons The reasons for the care plan.
 * @property carePlanMasterDefinition The actual definition for the care plan.
 */
class CarePlanResourceDefinition(

    @SerializedName("CarePlanOutcomes")
    val carePlanOutcomes: List<CarePlanOutcome>?,

    @SerializedName("CarePlanReasons")
    val carePlanReasons: List<CarePlanReason>?,

    @SerializedName("CarePlanMasterDefinitionDetail")
    val carePlanMasterDefinition: CarePlanMasterDefinitionDetail?

) {
    /**
     * List equality compares elements pairwise with the CarePlanOutcome and CarePlanReason equals,
     * so element order matters.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarePlanResourceDefinition) return false

        if (carePlanOutcomes != other.carePlanOutcomes) return false
        if (carePlanReasons != other.carePlanReasons) return false
        if (carePlanMasterDefinition != other.carePlanMasterDefinition) return false

        return true
    }

    /**
     * hashCode() on these nullable properties is Kotlin's Any?.hashCode(), which returns 0 for
     * null. A missing list or definition therefore does not throw here.
     */
    override fun hashCode(): Int {
        var result = carePlanOutcomes.hashCode()
        result = 31 * result + carePlanReasons.hashCode()
        result = 31 * result + carePlanMasterDefinition.hashCode()
        return result
    }

    override fun toString(): String {
        return "CarePlanResourceDefinition(carePlanOutcomes=$carePlanOutcomes, carePlanReasons=$carePlanReasons, carePlanMasterDefinition=$carePlanMasterDefinition)"
    }

}
