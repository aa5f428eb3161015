/*
 * Captures List<CarePlanReviewNotes> as a generic type Gson can resolve when processing lists.
 */
package com.beltalia.emismobile.entities;

import java.util.List;

public final class CarePlanReviewNotesListTypeToken extends com.google.gson.reflect.TypeToken<List<CarePlanReviewNotes>>
{
}
