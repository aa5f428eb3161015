/*
 * Gson type token for List<Int>, keeping the element type that erasure would drop.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import com.google.gson.reflect.TypeToken

class IntegerListToken internal constructor() : TypeToken<List<Int>>()
