/*
 * Pairs a user data stamp with the target state and care episode for booking an assessment
 * outcome.
 */
package com.beltalia.emismobile.entities

class BookAssessmentOutcomePostBody {
    class BookAssessmentOutcome() {

        var targetStateGuid: String? = null
        var careEpisodeGuid: String? = null
    }

    var userDataStamp: UserDataStamp? = null
    var bookAssessmentOutcome: BookAssessmentOutcome? = null

}
