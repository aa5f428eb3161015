/*
 * Captures List<CarePlanReviewNotes>, the same type as CarePlanReviewNotesListTypeToken, for Gson.
 */
package com.beltalia.emismobile.entities;

import java.util.List;

public final class CarePlanReviewNotesListTypeToken2 extends com.google.gson.reflect.TypeToken<List<CarePlanReviewNotes>>
{
}
