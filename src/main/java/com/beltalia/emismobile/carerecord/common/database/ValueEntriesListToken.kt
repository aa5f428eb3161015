/*
 * Gson type token for List<ValueEntry>, keeping the element type past erasure.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.ValueEntry
import com.google.gson.reflect.TypeToken

class ValueEntriesListToken internal constructor() : TypeToken<List<ValueEntry>>()
