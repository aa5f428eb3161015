/*
 * Captures ArrayList<QualifierItems> so that Gson can look up that list adapter.
 */
package com.beltalia.emismobile.entities.templates;

import java.util.ArrayList;

public final class QualifierItemsListType extends com.google.gson.reflect.TypeToken<ArrayList<QualifierItems>> {
}
