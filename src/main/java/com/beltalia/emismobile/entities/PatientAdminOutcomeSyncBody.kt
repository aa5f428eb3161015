/*
 * Holds a single non-null list of integers under the name patientList.
 */
package com.beltalia.emismobile.entities

class PatientAdminOutcomeSyncBody (
        var patientList:List<Int>
)
