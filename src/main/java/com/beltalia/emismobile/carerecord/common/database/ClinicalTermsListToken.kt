/*
 * Gson type token for List<ClinicalTerm>, keeping the element type past erasure.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.ClinicalTerm
import com.google.gson.reflect.TypeToken

class ClinicalTermsListToken internal constructor() : TypeToken<List<ClinicalTerm>>()
