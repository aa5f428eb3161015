/*
 * Holds two nullable consultation lists, one for each model type, in a ViewModel so that they
 * outlive configuration changes.
 */
package com.beltalia.emismobile.carerecord.consultation.viewmodel

import androidx.lifecycle.ViewModel

import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.consultation.NewEditConsultation

class ConsultationListViewModel : ViewModel() {

    var consultations: List<Consultation>? = null
    var newConsultations: List<NewEditConsultation>? = null
}
