/*
 * Gson type token for ClinicalTerm, so JSON parsing keeps the declared type.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import com.beltalia.emismobile.entities.ClinicalTerm
import com.google.gson.reflect.TypeToken

class ClinicalTermToken internal constructor() : TypeToken<ClinicalTerm?>()
