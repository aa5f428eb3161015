/*
 * Pairs a patient id with that patient's care plan data in one immutable value.
 */
package com.beltalia.emismobile.carerecord.careplan.model

import com.beltalia.emismobile.entities.CarePlanBase

data class CarePlanModel(val patientId: Int,
                         val carePlanBase: CarePlanBase)
