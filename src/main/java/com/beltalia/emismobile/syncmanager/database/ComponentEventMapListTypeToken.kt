package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.google.gson.reflect.TypeToken
import java.util.TreeMap

/*
 * Class used for getting a list with [TreeMap] events.
 */
class ComponentEventMapListTypeToken : TypeToken<List<TreeMap<Int, ComponentEvent>>?>()
