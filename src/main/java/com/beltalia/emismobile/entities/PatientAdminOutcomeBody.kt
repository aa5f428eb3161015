/*
 * Pairs a patient id with a care episode id, both fixed at construction.
 */
package com.beltalia.emismobile.entities

class PatientAdminOutcomeBody(val patientId: Int,
                              val careEpisodeId: String)
