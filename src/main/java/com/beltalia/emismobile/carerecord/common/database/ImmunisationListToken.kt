/*
 * Gson type token for List<Immunisation>, keeping the element type past erasure.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.Immunisation
import com.google.gson.reflect.TypeToken

class ImmunisationListToken internal constructor() : TypeToken<List<Immunisation>>()
