/*
 * Keeps the generic List<PatientAssociates> type at runtime so Gson can deserialize carer lists.
 */
package com.beltalia.emismobile.carerecord.demographics

import com.beltalia.emismobile.entities.PatientAssociates
import com.google.gson.reflect.TypeToken

internal class PatientAssociatesListType : TypeToken<List<PatientAssociates>>()
