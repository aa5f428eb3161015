/*
 * Captures List<CarePlanLinkedDocument> so Gson knows each element's type when handling the list.
 */
package com.beltalia.emismobile.entities;

import java.util.List;

public final class CarePlanLinkedDocumentListTypeToken extends com.google.gson.reflect.TypeToken<List<CarePlanLinkedDocument>>
{
}
