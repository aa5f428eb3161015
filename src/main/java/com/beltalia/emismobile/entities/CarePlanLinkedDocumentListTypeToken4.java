/*
 * Another capture of List<CarePlanLinkedDocument>, identical in type to the three tokens above.
 */
package com.beltalia.emismobile.entities;

import java.util.List;

public final class CarePlanLinkedDocumentListTypeToken4 extends com.google.gson.reflect.TypeToken<List<CarePlanLinkedDocument>>
{
}
