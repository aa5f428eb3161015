/*
 * Callback that receives the end details of a care plan, or null.
 */
package com.beltalia.emismobile.carerecord.careplan.adapter

import com.beltalia.emismobile.entities.CarePlanEndEntity

interface CarePlanEndListener {

    fun onCarePlanEnded(editCarePlanEndUIModel: CarePlanEndEntity?)

}
