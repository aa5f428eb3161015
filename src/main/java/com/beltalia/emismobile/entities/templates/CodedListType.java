/*
 * Captures List<Coded> so that Gson can look up a list adapter.
 */
package com.beltalia.emismobile.entities.templates;

import java.util.List;

public final class CodedListType extends com.google.gson.reflect.TypeToken<List<Coded>> {
}
