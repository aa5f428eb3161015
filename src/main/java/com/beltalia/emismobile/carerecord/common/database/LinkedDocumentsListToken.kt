/*
 * Gson type token for List<CarePlanLinkedDocument>, keeping the element type for deserialising.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.CarePlanLinkedDocument
import com.google.gson.reflect.TypeToken

class LinkedDocumentsListToken internal constructor() : TypeToken<List<CarePlanLinkedDocument>>()
