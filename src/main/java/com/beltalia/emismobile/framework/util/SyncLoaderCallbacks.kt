/*
 * Hooks sync commands into the androidx loader framework. initLoader reads the LoaderIdEnum stored
 * under "loaderEnum" in the bundle, then either creates the loader, restarts it, or leaves a
 * still-running one alone. onCreateLoader builds a SyncLoader from the same activity, slot and
 * bundle. SyncLoader, a ContentLoader, picks a sync command by loader id on a background thread
 * and turns the command's Boolean value into a SyncEventResponse. A delivered response then
 * reaches the OnLoaderProcessor through onLoadFinished.
 */
package com.beltalia.emismobile.framework.util

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.beltalia.emismobile.entities.OnLoaderProcessor
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.SyncEventResponse
import com.beltalia.emismobile.entities.enums.LoaderIdEnum
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.resources.ResourceConstants

/** The sync loader, under the name its callers import. */
typealias SyncLoader = SyncLoaderCallbacks.SyncLoader

/**
 * This class is implementation of the loader callbacks.
 *
 *
 * It creates the [SyncLoader] that runs the sync command for the loader id
 * passed in the bundle and hands the result to the [OnLoaderProcessor].
 *
 */
class SyncLoaderCallbacks(
    context: Context,
    slot: Slot?,
    bundle: Bundle, loaderProcessor: OnLoaderProcessor
) : LoaderManager.LoaderCallbacks<SyncEventResponse> {

    private val activity: AppCompatActivity
    /**
     * Stays null when no slot is passed; SyncLoader then leaves the slot-driven command settings
     * untouched and reports the response as not archived.
     */
    private var slot: Slot? = null
    private val bundle: Bundle
    private val onLoaderProcessor: OnLoaderProcessor
    private val loaderId: LoaderIdEnum?

    /**
     * @param context         : Context of Activity.
     * @param slot            : Slot object.
     * @param bundle          : bundle object for passing the appropriate bundle for loader id
     * @param loaderProcessor : reference of loaderProcessor
     */
    init {
        // The context must be an AppCompatActivity, and SyncLoader also casts it to
        // CommandListener; otherwise ClassCastException.
        this.activity = context as AppCompatActivity
        if (null != slot) {
            this.slot = slot
        }

        this.bundle = bundle
        this.onLoaderProcessor = loaderProcessor
        // Read once here. A bundle without "loaderEnum" leaves this null, and initLoader then
        // fails on its non-null assertion.
        this.loaderId = bundle.get("loaderEnum") as LoaderIdEnum?

    }

    /**
     * Forwards each delivered response unchanged. ContentLoader.deliverResult only passes non-null
     * data on, so a sync that was skipped never reaches the processor.
     */
    override fun onLoadFinished(loader: Loader<SyncEventResponse>, data: SyncEventResponse) {
        onLoaderProcessor.onLoadFinished(loader, data)

    }

    override fun onLoaderReset(loader: Loader<SyncEventResponse>) {

    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<SyncEventResponse> {
        // Runs on the first init and on every restart, so the processor clears its state before
        // each new SyncLoader exists.
        onLoaderProcessor.onLoaderReset()

        return SyncLoader(activity, slot, bundle)
    }

    /**
     *
     * this method handles the loader create and restart.
     *
     */
    fun initLoader() {
        // Example: a loader already exists and its isDelivering is still true because it started
        // but has not delivered yet. Neither branch below runs, so the pending load is kept. Once
        // deliverResult clears the flag, the next call restarts the loader with the current
        // bundle.
        val loaderId = this.loaderId!!.value.toInt()
        val loader: Loader<SyncEventResponse>? = LoaderManager.getInstance(activity).getLoader(loaderId)
        if (loader == null) {
            LoaderManager.getInstance(activity).initLoader(loaderId, bundle, this)
        } else {
            // The loader registered under this id is cast to SyncLoader; a loader of another type
            // throws ClassCastException.
            if (!(loader as SyncLoader).isDelivering) {
                LoaderManager.getInstance(activity).restartLoader(loaderId, bundle, this)
            }
        }
    }

    /**
     *
     *
     * This loader class is used for request fulfillment.
     * This loader class executes the sync operation for each request
     */
    class SyncLoader(context: Context, private val slot: Slot?, bundle: Bundle) :
        ContentLoader<SyncEventResponse>(context) {
        var loaderId: LoaderIdEnum?

        private val commandCentre: CommandListener
        /**
         * True only when the bundle carries "isDownloadFailedPatient" set to true; it becomes
         * CommandSettings.useCache.
         */
        private val downloadFailed: Boolean

        /**
         * Only delegates. The onContentChanged call in ContentLoader's constructor makes the first
         * start force loadInBackground.
         */
        override fun onStartLoading() {
            super.onStartLoading()
        }

        /**
         * This method runs the sync operation for the request and provides operation status.
         *
         * @return SyncEventResponse object
         */
        override fun loadInBackground(): SyncEventResponse? {
            val mContext = EMISMobileApplication.getInstance()?.appContext
            val connectivityChecker = ConnectivityChecker(mContext!!)
            var result: SyncEventResponse? = null

            // && binds tighter than ||. A non-null ResourceConstants.defaultTitle runs the command
            // without any connectivity check. Otherwise both the network and the server must be
            // reachable, or the method returns null.
            if (ResourceConstants.defaultTitle != null || connectivityChecker.isNetworkAvailable && connectivityChecker.isServerReachable()) {
                val commandSettings = CommandSettings()
                commandSettings.useCache = downloadFailed
                // Without a slot, these three settings keep the values CommandSettings is
                // constructed with.
                if (null != slot) {
                    commandSettings.timeoutSeconds = slot.patientId
                    commandSettings.retryCount = slot.slotId
                    commandSettings.requireAuth = slot.isArchived
                }

                val inputContext = CommandContext<CommandSettings>()
                inputContext.input = commandSettings

                var commandResult: CommandResult? = null
                // Only PATIENT_LEVEL_DOWN_SYNC_ID runs without commandCentre as listener. An id
                // that matches no branch leaves commandResult null.
                if (loaderId == LoaderIdEnum.APP_LEVEL_SYNC_ID) {
                    commandResult = CommandRunner.executeWithListener(
                        "com.beltalia.emismobile.syncmanager.commandlist.AppLevelSyncCommand",
                        inputContext, commandCentre
                    )
                } else if (loaderId == LoaderIdEnum.PATIENT_LEVEL_DOWN_SYNC_ID) {
                    commandResult = CommandRunner.execute(
                        "com.beltalia.emismobile.syncmanager.commandlist.PatientLevelDownSyncCommand",
                        inputContext
                    )
                } else if (loaderId == LoaderIdEnum.PATIENT_LEVEL_SYNC_WITH_LISTENER_ID || loaderId == LoaderIdEnum.APP_LEVEL_PATIENT_SYNC_WITH_LISTENER_ID) {
                    commandResult = CommandRunner.executeWithListener(
                        "com.beltalia.emismobile.syncmanager.commandlist.PatientLevelSyncCommand",
                        inputContext, commandCentre
                    )
                } else if (loaderId == LoaderIdEnum.APP_LEVEL_PATIENT_DOWN_SYNC_WITH_LISTENER_ID) {
                    commandResult = CommandRunner.executeWithListener(
                        "com.beltalia.emismobile.syncmanager.commandlist.PatientLevelDownSyncCommand",
                        inputContext, commandCentre
                    )
                } else if (loaderId == LoaderIdEnum.SLOT_STATUS_SYNC) {
                    commandResult = CommandRunner.executeWithListener(
                        "com.beltalia.emismobile.syncmanager.commandlist.SlotStatusRetryCommand",
                        inputContext, commandCentre
                    )
                }

                // A non-null value must be a Boolean, or the cast throws. A null result or null
                // value counts as failure, so an unmatched id still yields SyncEventResponse(true,
                // false, archived flag).
                val commandSucceeded = if (commandResult?.value != null) {
                    commandResult!!.value as Boolean
                } else {
                    false
                }
                result = SyncEventResponse(
                    true,
                    commandSucceeded,
                    slot?.isArchived ?: false
                )
            }
            return result
        }

        init {
            // Throws ClassCastException unless the activity passed from SyncLoaderCallbacks also
            // implements CommandListener.
            this.commandCentre = context as CommandListener
            this.loaderId = bundle.get("loaderEnum") as LoaderIdEnum?
            if (bundle.containsKey("isDownloadFailedPatient")) {
                downloadFailed = bundle.getBoolean("isDownloadFailedPatient")
            } else {
                downloadFailed = false
            }
        }
    }
}
