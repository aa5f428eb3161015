/*
 * Lets Gson resolve the generic List<MasterTarget> type for its list adapter.
 */
package com.beltalia.emismobile.entities.careplan;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class MasterTargetListTypeToken extends TypeToken<List<MasterTarget>> {
}
