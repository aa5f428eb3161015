/*
 * Shapes the request body for posting medication items: a list of Items, each with its own Issue,
 * plus a UserDataStamp that names a service and a job category. patientId, medicationId and slotId
 * are marked transient, which Gson and Java serialization skip by default, so they stay with the
 * object in memory and are not written to the body.
 */
package com.beltalia.emismobile.entities

import java.util.ArrayList

class MedicationPostBody {
    @Transient
    var patientId: Int = 0
    @Transient
    var medicationId: Int = 0
    @Transient
    var slotId: Int = 0
    var items: ArrayList<Items>? = null
    var userDataStamp: UserDataStamp? = null

    class Items {
        var authorisedIssues: Int? = null
        var preparationId: String? = null
        var dosage: String? = null
        var prescriptionType: String? = null
        var quantity: Double? = null
        var duration: Int = 0
        var issue: Issue? = null
        var unitOfMeasure: String? = null
        var reviewDate: String? = null
        var isPrivate: Boolean = false

    }

    class Issue {
        var method: String? = null
        var date: String? = null
    }

    class UserDataStamp {
        var serviceId: Int? = null
        var serviceName: String? = null
        var jobCategoryId: Int? = null
        var jobCategoryName: String? = null
    }
}
