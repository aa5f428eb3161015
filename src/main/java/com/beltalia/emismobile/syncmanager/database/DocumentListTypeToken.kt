/*
 * Captures ArrayList<Document> so Gson keeps the element type when deserializing.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.consultation.Document
import com.google.gson.reflect.TypeToken

class DocumentListTypeToken : TypeToken<ArrayList<Document>>()
