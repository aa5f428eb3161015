package com.beltalia.emismobile.appointments.adapters

import android.os.Bundle
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.entities.enums.LoaderIdEnum
import com.beltalia.emismobile.framework.util.SessionRefreshHelper
import com.beltalia.emismobile.framework.util.SyncLoaderCallbacks

/**
 * Performs the patient sync flow after the session refresh check.
 */
suspend fun patientSyncContinuation(
    activity: AppointmentsActivity,
    holder: AppointmentsAdapter.SlotViewHolder,
    syncDown: Boolean,
    adapter: AppointmentsAdapter
) {
    // A true result blocks the sync: the session has expired, and only that dialog shows.
    if (SessionRefreshHelper.checkAndRefreshSession(activity)) {
        activity.showAccessTokenExpired()
    } else {
        // The orientation is held until onLoadFinished releases it.
        activity.lockOrientation()
        // With a null slot, neither the dialog nor the loader starts, although the orientation is
        // already held.
        holder.slot?.let { holder.startPatientSync(it, syncDown) }
        val bundle = Bundle()
        // The loader id goes under adapter.loaderKey, and syncDown selects the down-sync id.
        if (syncDown) {
            bundle.putSerializable(
                adapter.loaderKey,
                LoaderIdEnum.APP_LEVEL_PATIENT_DOWN_SYNC_WITH_LISTENER_ID
            )
        } else {
            bundle.putSerializable(
                adapter.loaderKey, LoaderIdEnum.APP_LEVEL_PATIENT_SYNC_WITH_LISTENER_ID
            )
        }
        holder.slot?.let {
            SyncLoaderCallbacks(activity, it, bundle, holder)
                .initLoader()
        }
    }
}
