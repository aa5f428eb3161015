/*
 * Captures List<CarePlanLinkedProblem> so Gson keeps the element type at runtime.
 */
package com.beltalia.emismobile.entities;

import java.util.List;

public final class CarePlanLinkedProblemListTypeToken extends com.google.gson.reflect.TypeToken<List<CarePlanLinkedProblem>>
{
}
