/*
 * Shows a single no-access alert in a given fragment manager, reusing the one already registered
 * under the tag "no Access" when present.
 */
package com.beltalia.emismobile.framework.appinfo

import androidx.fragment.app.FragmentManager
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode

object NoAccessDialogHelper {
    private var dialog: AlertDialogFragment? = null

    @JvmStatic
    fun showNoAccessDialog(childFragmentManager: FragmentManager, tag: String?) {
        dialog = childFragmentManager.findFragmentByTag("no Access") as AlertDialogFragment?
        if (dialog == null) {
            val title: String =
                AppUtils.getStringResource(ResourceIds.CommonStrings.no_access_title)
            // The tag argument goes in the position where NetworkErrorHelper passes the message
            // body.
            dialog = AlertDialogFragment.newInstance(
                title,
                tag,
                null,
                null,
                AppUtils.getStringResource(ResourceIds.CommonStrings.no_access_button),
                RequestCode.REQ_CODE_NO_ACCESS.value

            )
            dialog!!.show(childFragmentManager, "no Access");
        } else {
            // If the found fragment has no dialog, isShowing yields null and null == false is
            // false, so it is not shown again.
            if (dialog?.dialog?.isShowing == false) {
                dialog?.show(childFragmentManager, "no Access");
            }
        }
        // Clearing the field keeps the object from holding a fragment between calls.
        dialog = null
    }
}
