/*
 * Subclassing Gson's TypeToken captures ArrayList<CarePlanActions> so its element type survives to
 * runtime.
 */
package com.beltalia.emismobile.entities;

import java.util.ArrayList;

public final class CarePlanActionsListTypeToken extends com.google.gson.reflect.TypeToken<ArrayList<CarePlanActions>>
{
}
