/*
 * Captures a list of the nested QualifierIdentifierValue type so Gson keeps that element type when
 * deserializing.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.google.gson.reflect.TypeToken

class QualifierIdentifierValueListTypeToken : TypeToken<List<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>>()
