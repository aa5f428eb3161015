package com.beltalia.emismobile.carerecord.consultation.add

/** The consultation form lives in consultation.edit; callers that import it from here get the same class. */
typealias AddConsultationFragment = com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
