/*
 * Models a request body holding a user data stamp and one discharge or reject outcome, whose
 * nested Reason carries text, code and id.
 */
package com.beltalia.emismobile.entities

class DischargeOrRejectReferralOutcomePostBody {

    var userDataStamp: UserDataStamp? = null

    /**
     * This field and slotId are transient at the JVM level, so serializers that skip transient
     * fields, Gson by default among them, leave both out of the body.
     */
    @Transient
    var localDischargeOrRejectReferralOutcomeId:Int = 0

    @Transient
    var slotId : Int = 0

    var dischargeOrRejectReferralOutcome: DischargeOrRejectReferralOutcome? = null

    class DischargeOrRejectReferralOutcome {

        var careEpisodeGuid: String? = null

        var targetStateGuid: String? = null

        var acknowledgementType: String? = null

        var patientId: Int = 0

        var reason: Reason? = null

        var date: String? = null

        var rttPeriodStatusCodeId: Int = 0

        var stateActionId: String? = null

        class Reason {
            var text: String? = null
            var code: String? = null
            var id: Int = 0
        }
    }
}
