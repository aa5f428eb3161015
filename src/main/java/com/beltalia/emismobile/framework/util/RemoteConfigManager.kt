package com.beltalia.emismobile.framework.util

import android.app.Activity
import com.beltalia.emismobile.framework.ResourceIds
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.get

/**
 * Single shared instance; the activity only scopes the fetch completion listener.
 */
class RemoteConfigManager private constructor(activity: Activity) {

    var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    companion object {
        private var instance: RemoteConfigManager? = null

        // The first activity passed wins, and later calls return the same instance whatever
        // activity they pass.
        fun getOrCreate(activity: Activity): RemoteConfigManager? {
            if (instance == null) {
                instance = RemoteConfigManager(activity)
            }
            return instance
        }
    }

    init {
        // Allow fetching without a minimum interval between fetches
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()
        remoteConfig.setConfigSettings(configSettings)

        // In-app default parameter values from XML
        remoteConfig.setDefaultsAsync(ResourceIds.RemoteConfigDefaults.XML)

        // The UserSessionCache flags keep their earlier values until this completes. The listener is
        // tied to the activity, so it is dropped if the activity stops first.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(activity) { task -> onRemoteConfigFetched(task) }
    }

    private fun onRemoteConfigFetched(task: Task<*>) {
        if (UserSessionCache != null) {
            // The task result is not checked, so after a failed fetch these reads give the active
            // or XML default values.
            UserSessionCache.paOutcomeEnabled = remoteConfig.get("pa_outcome_enabled").asBoolean()
        }
        UserSessionCache.isReferralEnabled = remoteConfig.get("referral_enabled").asBoolean()
        UserSessionCache.isDatadogEnabled = remoteConfig.get("data_dog_enabled").asBoolean()
    }
}
