package com.beltalia.emismobile.entities

/**
 * Class representing a consultation that a problem is related to
 */
class ProblemConsultation {

}
