/*
 * Captures List<Immunisation> so Gson keeps the element type when deserializing.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.Immunisation
import com.google.gson.reflect.TypeToken

class ImmunisationListTypeToken : TypeToken<List<Immunisation>>()
