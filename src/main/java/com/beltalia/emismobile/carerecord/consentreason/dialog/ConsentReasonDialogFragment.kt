/*
 * A dialog that shows why a patient consent was given and where it came from. newInstance puts the
 * consent and the inactive-patient flag into the arguments; onCreate reads them back,
 * onCreateDialog removes the title bar, and onViewCreated fills the reason and source texts.
 * onResume sizes the window to half the screen in each dimension and centres it. The close button
 * dismisses it, and so does a touch outside the dialog.
 */
package com.beltalia.emismobile.carerecord.consentreason.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.entities.ConsentReason
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper

class ConsentReasonDialogFragment : BaseDialogFragment(), View.OnClickListener {

    private var patientConsent: PatientConsent? = null
    private var isInactivePatientAccessConsentRequired: Boolean = false

    private var consentReasonText: TextView? = null
    private var consentDetailsText: TextView? = null
    private var closeButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was not created with arguments, as newInstance
        // does.
        patientConsent = requireArguments().getParcelable<PatientConsent>("patientConsent")
        isInactivePatientAccessConsentRequired = requireArguments().getBoolean("isInactivePatientAccessConsentRequired")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(CareRecordResources.LayoutIds.fragment_consent_reason_dialog, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        // Requests no title bar before the dialog content is set.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        consentReasonText = view.findViewById<TextView>(CareRecordResources.ViewIds.consent_reason_text)
        consentDetailsText = view.findViewById<TextView>(CareRecordResources.ViewIds.consent_details_text)
        closeButton = view.findViewById<TextView>(CareRecordResources.ViewIds.consent_close_button)
        closeButton?.setOnClickListener(this)

        try {
            consentReasonText?.text = if (!isInactivePatientAccessConsentRequired) {
                // valueOf needs the notes to equal an enum constant name exactly; otherwise it
                // throws IllegalArgumentException, which is logged, and the reason text stays
                // unset.
                val consentReason = patientConsent?.consentNotes?.let { ConsentReason.valueOf(it).displayText }
                consentReason
            } else {
                // For inactive-patient consent, any non-empty source shows the display text of Other;
                // otherwise the raw notes are shown.
                if (!TextUtils.isEmpty(patientConsent?.consentSource)) ConsentReason.Other.displayText else patientConsent?.consentNotes
            }
        } catch (e: IllegalArgumentException) {
            AnalyticsHelper.logException(e)
        }
        // The details line is built from the consent source and the source label, whether or not
        // the reason could be read.
        consentDetailsText?.setText(ValueHistoryHelper.buildColouredString(patientConsent?.consentSource, getString(CareRecordResources.Strings.consent_source_label)))
    }

    override fun onResume() {
        super.onResume()
        EMISMobileApplication.getInstance()?.let {
            // For example, a 1200 by 800 screen gives a 600 by 400 window; this is set again each
            // time the dialog resumes.
            val width = it.screenWidth / 2
            val height = it.screenHeight / 2
            val window = dialog?.window
            window?.setLayout(width, height)
            window?.setGravity(Gravity.CENTER)
        }
    }

    override fun onClick(v: View) {
        if (v.id == CareRecordResources.ViewIds.consent_close_button) {
            dismiss()
        }
    }

    // This object is used to create an instance of this fragment
    companion object Factory {
        /**
         * Both values travel in the arguments bundle, which the fragment manager keeps when it
         * recreates the fragment, unlike constructor parameters.
         */
        fun newInstance(patientConsent: PatientConsent?, isInactivePatientAccessConsentRequired: Boolean): ConsentReasonDialogFragment {
            return ConsentReasonDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("patientConsent", patientConsent)
                    putBoolean("isInactivePatientAccessConsentRequired", isInactivePatientAccessConsentRequired)
                }
            }
        }
    }
}
