/*
 * Captures List<CarePlanProfessionalContact>, whose element class is imported from the careplan
 * subpackage, so Gson keeps its element type.
 */
package com.beltalia.emismobile.entities;

import com.beltalia.emismobile.entities.careplan.CarePlanProfessionalContact;

import java.util.List;

public final class CarePlanProfessionalContactListTypeToken extends com.google.gson.reflect.TypeToken<List<CarePlanProfessionalContact>>
{
}
