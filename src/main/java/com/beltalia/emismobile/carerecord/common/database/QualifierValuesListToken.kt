/*
 * Gson type token for a list of the nested QualifierIdentifierValue type inside
 * NewConsultationPostBody, keeping that element type.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.google.gson.reflect.TypeToken

class QualifierValuesListToken internal constructor() : TypeToken<List<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>>()
