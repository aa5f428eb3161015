/*
 * Captures List<ValueEntry> so Gson keeps the element type when deserializing.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.ValueEntry
import com.google.gson.reflect.TypeToken

class ValueEntryListTypeToken : TypeToken<List<ValueEntry>>()
