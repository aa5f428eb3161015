/*
 * Captures List<Uncoded> so that Gson can look up a list adapter.
 */
package com.beltalia.emismobile.entities.templates;

import java.util.List;

public final class UncodedListType extends com.google.gson.reflect.TypeToken<List<Uncoded>> {
}
