package com.beltalia.emismobile.carerecord.controlleractivity

import com.beltalia.emismobile.framework.appinfo.NetworkErrorHelper
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.SessionRefreshHelper
import com.beltalia.emismobile.resources.ResourceConstants

suspend fun CareRecordActivity.checkSessionAndSync() {
    val sessionRefreshFailed = SessionRefreshHelper.checkAndRefreshSession(this)

    // A failed refresh is handled first, so the override and the network check only apply when the
    // session needed no refresh or was refreshed.
    when {
        sessionRefreshFailed -> onSessionRefreshed()

        // When set, the sync starts without checking the network first
        ResourceConstants.defaultTitle != null -> startSlotStatusSync()

        else -> {
            val checker =
                connectionChecker

            // A null checker counts as no network and shows the error.
            if (checker?.isNetworkAvailable == true) {
                startSlotStatusSync()
            } else {
                NetworkErrorHelper.showNetworkError(
                    this,
                    RequestCode.NO_NETWORK_SYNC
                )
            }
        }
    }
}
