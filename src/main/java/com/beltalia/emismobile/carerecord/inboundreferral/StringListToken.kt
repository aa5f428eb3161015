/*
 * Gson type token for List<String>; the problem dialog parses its linked problems with it.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import com.google.gson.reflect.TypeToken

class StringListToken internal constructor() : TypeToken<List<String>>()
