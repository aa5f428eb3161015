package com.beltalia.emismobile.entities.careplan;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Named subclass keeps List<DependentGoalIdentifier> readable at runtime for Gson adapter lookups.
 */
public final class DependentGoalIdentifierListTypeToken extends TypeToken<List<DependentGoalIdentifier>> {
}
