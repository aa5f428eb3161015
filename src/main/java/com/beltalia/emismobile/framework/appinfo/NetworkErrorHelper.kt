/*
 * Shows a no-network alert whose title and message depend on the request that failed. The request
 * code first picks a pair of string resources. The helper then either builds a fresh
 * AlertDialogFragment or reuses one already registered under the tag "no network", and hands it to
 * the host to show. Nothing is shown for a null activity or for one that is not a
 * BaseDrawerActivity.
 */
package com.beltalia.emismobile.framework.appinfo

import androidx.appcompat.app.AppCompatActivity
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.resources.ResourceIds

object NetworkErrorHelper {

    @JvmStatic
    fun showNetworkError(activity: AppCompatActivity?, code: RequestCode?) {
        var title: String
        var body: String
        // Example: NO_NETWORK_PATIENT_FIND selects the patient_find title and message, while a
        // null code or any unlisted code falls to else and gets the same sync strings as
        // NO_NETWORK_SYNC.
        when (code) {
            RequestCode.NO_NETWORK_SYNC -> {
                title =
                    AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_sync_title));
                body = AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_sync_message));

            }
            RequestCode.NO_NETWORK_DOWNLOAD_DOCUMENT -> {
                title =
                    AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_download_document_title));
                body = AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_download_document_message));

            }
            RequestCode.NO_NETWORK_DOWNLOAD_TEMPLATE -> {
                title =
                    AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_download_template_title));
                body = AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_download_template_message));
            }
            RequestCode.NO_NETWORK_PATIENT_FIND -> {
                title =
                    AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_patient_find_title));
                body = AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_patient_find_message));

            }
            RequestCode.NO_NETWORK_BOOK_APPOINTMENT -> {
                title =
                    AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_book_appointment_title));
                body = AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_book_appointment_message));
            }
            else -> {
                title =
                    AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_sync_title));
                body = AppUtils.nullToEmpty(AppUtils.getStringResource(ResourceIds.StringIds.no_network_sync_message));
            }
        }

        // Any exception from the lookup, cast or show call is printed and swallowed, so callers
        // never see a failure.
        try {
            // The strings are resolved above even when activity is null, but no dialog is built or
            // shown.
            if (activity != null) {
                var dialog: AlertDialogFragment?;
                // Reusing the tagged fragment means repeated calls pass the same instance to
                // showDialogFragment rather than creating another.
                if (activity.supportFragmentManager.findFragmentByTag("no network") == null) {
                    dialog = AlertDialogFragment.newInstance(
                        title,
                        body,
                        null,
                        null,
                        AppUtils.getStringResource(ResourceIds.StringIds.no_network_button),
                        RequestCode.NO_REQ_CODE.value
                    )
                } else {
                    dialog =
                        activity.supportFragmentManager.findFragmentByTag("no network") as AlertDialogFragment?
                }
                // Other AppCompatActivity hosts get no dialog, since showDialogFragment is called
                // only on a BaseDrawerActivity.
                if (activity is BaseDrawerActivity)
                    activity.showDialogFragment(dialog, "no network")

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
