/*
 * Captures the ClinicalTerm type so Gson can deserialize JSON into it.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.ClinicalTerm
import com.google.gson.reflect.TypeToken

class ClinicalTermTypeToken : TypeToken<ClinicalTerm>()
