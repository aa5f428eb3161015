/*
 * Loads the details of one chosen search result for PatientSearchFragment. It is a suspend
 * function, so it must run in a coroutine. When the session check returns true, it shows the
 * token-expired message and loads nothing. Otherwise it shows a download progress dialog and asks
 * the fragment's view model to load the details.
 */
package com.beltalia.emismobile.appointments.fragments

import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.entities.PatientSearchAddedDetails
import com.beltalia.emismobile.framework.util.SessionRefreshHelper

internal suspend fun DownloadCoroutine(
    fragment: PatientSearchFragment,
    details: PatientSearchAddedDetails
) {
    val refreshSession = SessionRefreshHelper.checkAndRefreshSession(fragment.context)
    if (refreshSession) {
        PatientSearchFragment.getHostActivity(fragment).showAccessTokenExpired()
    } else {
        PatientSearchFragment.getHostActivity(fragment).showProgress(
            fragment.getString(R.string.emis_mobile),
            fragment.getString(
                R.string.download_msg
            )
        )
        // The progress stays up while loadSearchResult runs.
        val viewModel = PatientSearchFragment.getViewModel(fragment)
        if (viewModel != null) {
            viewModel.loadSearchResult(details)
        }
    }
}
