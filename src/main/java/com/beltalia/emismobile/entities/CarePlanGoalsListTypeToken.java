/*
 * Captures ArrayList<CarePlanGoals> as a full generic type that Gson can resolve at runtime.
 */
package com.beltalia.emismobile.entities;

import java.util.ArrayList;

public final class CarePlanGoalsListTypeToken extends com.google.gson.reflect.TypeToken<ArrayList<CarePlanGoals>>
{
}
