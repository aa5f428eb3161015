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
    // A true result blocks the sync, so only onSyncBlocked runs.
    if (SessionRefreshHelper.checkAndRefreshSession(activity)) {
        activity.onSyncBlocked()
    } else {
        activity.prepareForSync()
        // With a null slot, neither the dialog nor the loader starts, although prepareForSync has
        // already run.
        holder.slot?.let { holder.showSyncDialog(it, syncDown) }
        val bundle = Bundle()
        // The loader id goes under adapter.LOADER_KEY, and syncDown selects the down-sync id.
        if (syncDown) {
            bundle.putSerializable(
                adapter.LOADER_KEY,
                LoaderIdEnum.APP_LEVEL_PATIENT_DOWN_SYNC_WITH_LISTENER_ID
            )
        } else {
            bundle.putSerializable(
                adapter.LOADER_KEY, LoaderIdEnum.APP_LEVEL_PATIENT_SYNC_WITH_LISTENER_ID
            )
        }
        holder.slot?.let {
            SyncLoaderCallbacks(activity, it, bundle, holder)
                .initLoader()
        }
    }
}
