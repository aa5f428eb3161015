/*
 * Keeps session lists in memory and saves a per-user token string and timestamp in private
 * SharedPreferences. The preference file names come from string resources, and each key is the
 * cached user's name plus a resource key name, so each user reads and writes separate entries.
 * Every preference read or write does nothing, or returns null or 0, when the application instance
 * or its context is missing.
 */
package com.beltalia.emismobile.framework.util

import android.content.Context
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.application.EMISMobileApplication

object SessionStore {
        @JvmStatic
        var consultationTypes: List<ConsultationType>?=null
        get() = field
        set(value) {
            field = value
        }

        /** Returns a copy of the stored locations. */
        @JvmStatic
        var locations: ArrayList<Location>?=null
        get() {
            // The getter returns a shallow copy, so callers can change the list without touching
            // the stored one, though the Location objects are shared; the setter keeps the
            // caller's own list.
            return field?.let{ it.clone() as ArrayList<Location> }
        }
        set(value){
            field = value
        }




        @JvmStatic
        fun getStoredUserValue(): String? {
            EMISMobileApplication.getInstance()?.appContext?.run context@{
                getSharedPreferences(StringUtils.getStringById(this, ResourceIds.StringIds.sessionPreferencesName), Context.MODE_PRIVATE)?.run {
                    // The return inside apply exits getStoredUserValue with the stored token; a
                    // missing key falls through to null.
                    getString(getUserTokenKey(this@context), null)?.apply {
                        return this
                    }
                }
            }
            return null
        }
    @JvmStatic
    fun setStoredUserValue(value:String?){
        EMISMobileApplication.getInstance()?.appContext?.run context@{
                getSharedPreferences(StringUtils.getStringById(this, ResourceIds.StringIds.sessionPreferencesName), Context.MODE_PRIVATE)?.run {
                    edit().apply{
                        putString(getUserTokenKey(this@context), value)
                        // Editor.apply saves asynchronously: reads see the new value at once, but
                        // it may reach disk later.
                        apply()
                    }
                }
            }

        }


        @JvmStatic
        fun getStoredTimestamp(): Long {
            EMISMobileApplication.getInstance()?.appContext?.run context@{
                getSharedPreferences(StringUtils.getStringById(this, ResourceIds.StringIds.timestampPreferencesName), Context.MODE_PRIVATE)?.run {
                    // getLong never yields null, so this always returns, with 0 when no timestamp
                    // is stored for this user.
                    getLong(getTimestampKey(this@context), 0)?.apply {
                        return this
                    }
                }
            }
            return 0;
        }
        @JvmStatic
        fun setStoredTimestamp(timestamp:Long){
            EMISMobileApplication.getInstance()?.appContext?.run context@{
                getSharedPreferences(StringUtils.getStringById(this, ResourceIds.StringIds.timestampPreferencesName), Context.MODE_PRIVATE)?.run {
                    edit().apply{
                        putLong(getTimestampKey(this@context), timestamp)
                        apply()
                    }

                }
            }

        }

    // Preference keys are prefixed with the current user's id.
    private fun getTimestampKey(context:Context): String {
        // For example, user name "u1" and a key name resource "Stamp" give "u1Stamp"; once another
        // user is cached, the previous user's entries are no longer read.
        val userId = getCurrentUserId()
        return userId + StringUtils.getStringById(context, ResourceIds.StringIds.timestampKeyName)
    }
    private fun getUserTokenKey(context:Context): String {
        val userId = getCurrentUserId()
        return userId + StringUtils.getStringById(context, ResourceIds.StringIds.userTokenKeyName)
    }
    private fun getCurrentUserId(): String? {
        return StringUtils.nullToEmpty(UserSessionCache.user?.userName)
    }
    }
