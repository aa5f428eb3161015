/*
 * Two callbacks hand an implementer either a PatientSchedule or a LocalPatientSchedule; both
 * arguments are nullable.
 */
package com.beltalia.emismobile.carerecord.schedule.callback

import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.PatientSchedule

interface ScheduleCallback {
    fun onSchedule(schedule: PatientSchedule?)
    fun onLocalSchedule(localSchedule: LocalPatientSchedule?)
}
