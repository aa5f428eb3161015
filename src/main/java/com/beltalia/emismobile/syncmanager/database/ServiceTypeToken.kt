/*
 * Captures the Service type so Gson can deserialize JSON into it.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.Service
import com.google.gson.reflect.TypeToken

class ServiceTypeToken : TypeToken<Service>()
