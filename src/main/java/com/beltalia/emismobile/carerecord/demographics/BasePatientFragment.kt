/*
 * Provides a shared base for patient detail dialogs. It keeps the host activity and offers helpers
 * to call a number, send an email, open an address in a maps app and label a carer. Each contact
 * helper first checks a device condition through AppUtils: a ready SIM, enabled location or an
 * enabled maps package. When the check fails, it shows a non-cancelable popup with a matching
 * title and message instead. baseActivity is set in onAttach. While it is null, the SIM checks are
 * skipped and the fallback popup cannot be shown either.
 */
package com.beltalia.emismobile.carerecord.demographics

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.entities.PatientAssociates
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.appinfo.MapWarningDialog
import com.beltalia.emismobile.framework.appinfo.PopupDialogs
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils

open class BasePatientFragment : BaseDialogFragment() {

    protected var baseActivity: BaseDrawerActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        baseActivity = context as BaseDrawerActivity
    }

    /**
     * A null or empty number does nothing. Otherwise the call is placed only when the SIM is
     * ready. The early return skips the popup, so every other case falls through to the no-SIM
     * call message.
     */
    protected fun dialNumber(number: String?) {
        if (!TextUtils.isEmpty(number)) {
            baseActivity?.let {
                if (AppUtils.isSimReady(it.applicationContext)) {
                    activity?.let { activity ->
                        AppUtils.dialNumber(number, activity)
                    }
                    return
                }
            }
            showPopup(activity?.getString(CareRecordResources.Strings.noSimTitle),
                    activity?.getString(CareRecordResources.Strings.noSimCallMessage))
        }
    }

    /**
     * Unlike dialNumber, there is no empty check here. The address goes to AppUtils.openUrl
     * unchanged, and only after the SIM check passes.
     */
    protected fun sendEmail(emailAddress: String?) {
        baseActivity?.let {
            if (AppUtils.isSimReady(it.applicationContext)) {
                activity?.let { activity ->
                    AppUtils.openUrl(emailAddress, activity)
                }
                return
            }
        }
        showPopup(activity?.getString(CareRecordResources.Strings.noSimTitle),
                activity?.getString(CareRecordResources.Strings.noSimEmailMessage))
    }

    /**
     * Location must be enabled first, then the maps package. A failure at either step shows the
     * location popup or MapWarningDialog respectively.
     */
    protected fun openMap(address1: String?, postCode: String?) {
        activity?.let {
            if (AppUtils.isLocationEnabled(it)) {
                if (AppUtils.isPackageEnabled(it.getString(CareRecordResources.Strings.mapsPackage))) {
                    // The URL is the mapsUrl prefix, then "address1," if address1 is non-empty,
                    // then the post code. With address1 "A" and postCode "B" it ends "A,B". An
                    // empty address1 leaves just "B".
                    val urlBuilder = StringBuilder(it.getString(CareRecordResources.Strings.mapsUrl))
                    if (address1 != null && !TextUtils.isEmpty(address1)) {
                        urlBuilder.append(address1).append(",")
                    }
                    urlBuilder.append(postCode)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlBuilder.toString()))
                    // Setting the package limits the intent to the maps app whose enabled state
                    // was just checked.
                    intent.`package` = it.getString(CareRecordResources.Strings.mapsPackage)
                    it.startActivity(intent)
                } else {
                    val mapWarningDialog = MapWarningDialog()
                    mapWarningDialog.isCancelable = false
                    baseActivity?.supportFragmentManager?.let { fragManager ->
                        mapWarningDialog.show(fragManager, "MapWarningPopupFragment")
                    }
                }
            } else {
                showPopup(it.getString(CareRecordResources.Strings.locationDisabledTitle),
                        it.getString(CareRecordResources.Strings.locationDisabledMessage))
            }
        }
    }

    /**
     * Both popups in this class use this path. It shows nothing if baseActivity or its fragment
     * manager is null.
     */
    private fun showPopup(title: String?, message: String?) {
        val popupDialog: DialogFragment =
            PopupDialogs.newInstance(title, message) as DialogFragment
        popupDialog.isCancelable = false
        baseActivity?.supportFragmentManager?.let {
            popupDialog.show(it, "PatientDemographicPopup")
        }
    }

    @SuppressLint("SetTextI18n")
    protected fun bindCarerType(tvCarerType: TextView, patientAssociate: PatientAssociates) {
        // The label is visible when the associate is a main carer or cares for someone. Null flags
        // count as false.
        tvCarerType.visibility = if (patientAssociate.mainCarer == true ||
        patientAssociate.caresFor == true) View.VISIBLE else View.GONE
        // The text is padded with one space on each side. mainCarer takes precedence when both
        // flags are true.
        tvCarerType.text = " ${resources.getString(
                if (patientAssociate.mainCarer == true)
                    CareRecordResources.Strings.mainCarer else CareRecordResources.Strings.caresFor)} "
    }
}
