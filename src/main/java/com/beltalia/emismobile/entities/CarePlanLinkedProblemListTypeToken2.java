/*
 * Captures List<CarePlanLinkedProblem>, the same generic type as
 * CarePlanLinkedProblemListTypeToken, for Gson.
 */
package com.beltalia.emismobile.entities;

import java.util.List;

public final class CarePlanLinkedProblemListTypeToken2 extends com.google.gson.reflect.TypeToken<List<CarePlanLinkedProblem>>
{
}
