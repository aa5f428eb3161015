/*
 * Captures List<ContributingService> so Gson can build a typed list adapter.
 */
package com.beltalia.emismobile.entities.careplan;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ContributingServiceListTypeToken extends TypeToken<List<ContributingService>> {
}
