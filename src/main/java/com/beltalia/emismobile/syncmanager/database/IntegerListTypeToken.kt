/*
 * Captures List<Int> so Gson keeps the element type when deserializing.
 */
package com.beltalia.emismobile.syncmanager.database

import com.google.gson.reflect.TypeToken

class IntegerListTypeToken : TypeToken<List<Int>>()
