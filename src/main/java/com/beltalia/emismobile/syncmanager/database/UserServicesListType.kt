/*
 * Captures the List<UserServices> type so JSON parsing yields a typed list.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.UserServices
import com.google.gson.reflect.TypeToken

class UserServicesListType : TypeToken<List<UserServices>>()
