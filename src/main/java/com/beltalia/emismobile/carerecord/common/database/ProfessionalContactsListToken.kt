/*
 * Gson type token for List<CarePlanProfessionalContact>, so the element type survives generic
 * erasure.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.careplan.CarePlanProfessionalContact
import com.google.gson.reflect.TypeToken

class ProfessionalContactsListToken internal constructor() : TypeToken<List<CarePlanProfessionalContact>>()
