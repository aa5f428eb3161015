/*
 * Gson type token for ArrayList<PatientProfessionalContact>, keeping the element type past
 * erasure.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.PatientProfessionalContact
import com.google.gson.reflect.TypeToken

class PatientContactsListToken internal constructor(): TypeToken<ArrayList<PatientProfessionalContact>>()
