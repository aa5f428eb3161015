/*
 * Captures List<CarePlanReviewNotes> as a Gson type for deserializing lists of it.
 */
package com.beltalia.emismobile.entities;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class CarePlanReviewNotesListToken extends TypeToken<List<CarePlanReviewNotes>> {
}
