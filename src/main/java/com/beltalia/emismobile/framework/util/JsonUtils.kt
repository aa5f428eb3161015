/*
 * Wraps Gson to convert objects to and from JSON text, building a fresh default Gson on every call
 * so no configuration is shared between calls.
 */
package com.beltalia.emismobile.framework.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.lang.reflect.Type

object JsonUtils {

    fun <T> fromJson(json: String?, type: Type): T {
        return createGson().fromJson(json, type)
    }

    fun <T> toJson(obj: T): String {
        return createGson().toJson(obj)
    }

    fun <T> toJsonList(obj: List<T>): String {
        return createGson().toJson(obj)
    }

    private fun createGson(): Gson {
        return GsonBuilder().create()
    }

    /**
     * Pretty printing adds newlines and indentation; with false the output matches toJson.
     */
    fun <T> toJsonOrPretty(obj: T, prettyFormat: Boolean): String {
        val builder = GsonBuilder()
        if (prettyFormat) builder.setPrettyPrinting()
        return builder.create().toJson(obj)
    }

    fun parseJsonArray(json: String?): JsonArray {
        return JsonParser().parse(json).asJsonArray
    }
}
