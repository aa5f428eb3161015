/*
 * Callbacks for a refresh, for a patient being selected and for a status change, with patients
 * given by list position.
 */
package com.beltalia.emismobile.appointments.fragments

interface PatientActionListener {
    fun onRefresh()
    fun onPatientSelected(position: Int)
    fun onPatientStatusChanged(position: Int, pageToAddExtra: String)
}
