package com.beltalia.emismobile.framework.util

import android.content.Context
import androidx.loader.content.AsyncTaskLoader

/**
 *
 * This loader class is common class for all loaders in application.
 * It takes care of the loader start policy, so application specific loaders
 * only need to implement the background load.
 *
 *
 * This avoids a long sequence of tests whenever loading is started
 */
abstract class ContentLoader<T> : AsyncTaskLoader<T> {

    // Set while a load has been started and its result is not delivered yet
    internal var isDelivering: Boolean = false

    // Cached results; non-null if capable of delivering results
    private var data: T? = null

    // Cached results exist
    private var hasResult: Boolean = false


    constructor(context: Context) : super(context) {
        // Marks the content changed, so the first start forces a load
        onContentChanged()
    }

    /**
     * Starts loading.
     *
     *
     * Forces a new load when the content has changed,
     * otherwise returns the data from cache if exists.
     */
    override fun onStartLoading() {
        // Stays true until deliverResult(data) stores a result; SyncLoaderCallbacks.initLoader reads it to
        // avoid restarting a load that has not delivered yet.
        isDelivering = true
        // Take and clear the content-changed flag
        val taken = takeContentChanged()

        // With no change and no cached result neither branch runs, and isDelivering stays true.
        if (taken) {
            forceLoad()
            return
        } else if (hasResult) {
            // Replays the cached result without a new background load.
            deliverResult(data)
            return
        }
    }

    /**
     * This method stores the data in Cache
     */
    final override fun deliverResult(data: T?) {
        this.data = data
        hasResult = true
        // A null result is cached and marks hasResult, but is never passed on, so callers get no
        // callback for it.
        if (data != null) {
            super.deliverResult(data)
        }
        isDelivering = false
    }

    final override fun onReset() {
        // The cache is cleared so the next start does not replay stale data.
        super.onReset()
        if (hasResult) {
            data = null
            hasResult = false
        }
    }
}
