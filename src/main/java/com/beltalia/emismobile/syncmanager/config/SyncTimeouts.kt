/*
 * Reads the sync timeout from the application's integer resource, falling back to 60000 when the
 * application instance or its resources are null.
 */
package com.beltalia.emismobile.syncmanager.config

import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.syncmanager.SyncResources

class SyncTimeouts private constructor() {

    companion object {

        @JvmStatic
        fun getSyncTimeout(): Int {
            return EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.syncTimeout) ?: 60000
        }
    }
}
