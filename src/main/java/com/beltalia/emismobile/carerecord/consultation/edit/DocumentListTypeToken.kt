package com.beltalia.emismobile.carerecord.consultation.edit

import com.beltalia.emismobile.entities.consultation.Document
import com.google.gson.reflect.TypeToken

/**
 * A [TypeToken] for a list of documents
 */
class DocumentListTypeToken : TypeToken<ArrayList<Document>>()
