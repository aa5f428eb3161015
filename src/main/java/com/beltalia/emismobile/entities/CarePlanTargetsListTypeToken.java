/*
 * Captures ArrayList<CarePlanTargets> so Gson can build a list of that element type.
 */
package com.beltalia.emismobile.entities;

import java.util.ArrayList;

public final class CarePlanTargetsListTypeToken extends com.google.gson.reflect.TypeToken<ArrayList<CarePlanTargets>>
{
}
