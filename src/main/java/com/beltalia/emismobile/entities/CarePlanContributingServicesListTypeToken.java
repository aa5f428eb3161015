/*
 * Captures the generic type List<CarePlanContributingServices> for Gson, which plain class
 * literals cannot express.
 */
package com.beltalia.emismobile.entities;

import java.util.List;

public final class CarePlanContributingServicesListTypeToken extends com.google.gson.reflect.TypeToken<List<CarePlanContributingServices>>
{
}
