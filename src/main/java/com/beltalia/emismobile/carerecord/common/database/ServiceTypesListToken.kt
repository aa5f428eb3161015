/*
 * Gson type token for ArrayList<ServiceType>, so parsed JSON yields that concrete list.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.ServiceType
import com.google.gson.reflect.TypeToken

class ServiceTypesListToken internal constructor() : TypeToken<ArrayList<ServiceType>>()
