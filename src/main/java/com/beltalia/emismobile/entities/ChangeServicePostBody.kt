/*
 * Builds a request body that Gson serialises with only the user data stamp and the change-service
 * target. The constructor ids are JVM-transient, so Gson leaves them out and only the calling code
 * can read them.
 */
package com.beltalia.emismobile.entities

data class ChangeServicePostBody(
    @Transient var patientId: Int,
    @Transient var slotId: Int,
    @Transient var changeServiceId: Int
) {
    var userDataStamp: UserDataStamp? = null
    var changeService: ChangeService? = null

    class UserDataStamp {
        var serviceName: String? = null
        var serviceId: Int? = null
        var jobCategoryName: String? = null
        /**
         * These numbers default to 0 and are sent as 0 unless set.
         */
        var jobCategoryId: Int = 0
    }
    class ChangeService {
        var targetServiceId: Long = 0
        var targetStateGuid: String? = null
        var stateActionId: String? = null
        var episodeGuid: String? = null
    }
}
