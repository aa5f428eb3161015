/*
 * Shows one Consultation in a dialog. newInstance stores it in the argument bundle under
 * "consultation", and onCreate reads it back, so the dialog should be built through newInstance.
 * onCreateView inflates the binding, and onViewCreated copies its views into fields and fills them
 * from the consultation, passing a fallback string for each missing value. The organisation,
 * mField and pField rows are shown or hidden depending on the data and on the signed-in user's
 * organisation settings. onResume sizes and centres the window every time the dialog resumes, and
 * onClick dismisses it when the close button is pressed.
 */
package com.beltalia.emismobile.carerecord.consultation.view

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.ConsultationDetailBinding
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserSessionCache

/**
 * The dialog is its own click listener, but only the close button is registered, and onClick
 * checks that button's id.
 */
class ConsultationDetailDialog : BaseDialogFragment(), View.OnClickListener {
    /**
     * This is null when newInstance was given null. Every read below uses safe calls, so each text
     * helper then receives null together with its fallback, and the organisation row is hidden.
     */
    private var consultation: Consultation? = null
    private var sourceText: TextView? = null
    private var authorText: TextView? = null
    private var dateText: TextView? = null
    private var organisationLayout: LinearLayout? = null
    private var organisationText: TextView? = null
    private var mFieldLayout: LinearLayout? = null
    private var pFieldLayout: LinearLayout? = null
    private var mFieldText: TextView? = null
    private var pFieldText: TextView? = null
    /**
     * This is assigned in onCreateView, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fragmentConsultationDetailBinding: ConsultationDetailBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException if no argument bundle was set.
        consultation = requireArguments().getParcelable("consultation")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // requestFeature must run before the window's content is added, so it is called here,
        // before the view is returned.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)
        fragmentConsultationDetailBinding = ConsultationDetailBinding.inflate(inflater, container, false)
        return fragmentConsultationDetailBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sourceText = fragmentConsultationDetailBinding.sourceText
        authorText = fragmentConsultationDetailBinding.authorText
        dateText = fragmentConsultationDetailBinding.dateText
        val closeButton = fragmentConsultationDetailBinding.consultationDetailDialogClose
        organisationLayout = fragmentConsultationDetailBinding.organisationLayout
        organisationText = fragmentConsultationDetailBinding.organisationText
        closeButton.setOnClickListener(this)

        mFieldLayout = fragmentConsultationDetailBinding.mFieldLayout
        pFieldLayout = fragmentConsultationDetailBinding.pFieldLayout
        mFieldText = fragmentConsultationDetailBinding.mFieldText
        pFieldText = fragmentConsultationDetailBinding.pFieldText

        // set source, author and date
        if (sourceText != null) sourceText!!.text = ValueHistoryHelper.buildColouredString(
            consultation?.source,
            "No source"
        )
        if (authorText != null) authorText!!.text = ValueHistoryHelper.buildColouredString(
            consultation?.author,
            "No author"
        )
        // The stored date is parsed with the first pattern and rewritten as day, short month name,
        // year, hours and minutes, then passed through the same fallback helper.
        if (dateText != null) dateText!!.text = ValueHistoryHelper
            .buildColouredString(
                DateTimeUtils.reformatDate(
                    consultation?.date,
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "dd-MMM-yyyy HH:mm"
                ),
                "No consultation date"
            )

        // set organization
        if (consultation?.organisationIdVal?.isNotEmpty() == true) {
            // A null or empty organisation id hides the whole row.
            organisationLayout?.visibility = View.VISIBLE
            organisationText?.text = consultation?.organisationIdVal
        } else organisationLayout?.visibility = View.GONE

        // The mField and pField rows are changed only when this session check passes and the user
        // has an orgConfig. Otherwise they keep the visibility the layout gives them.
        if (AppUtils.isSessionIdAtLeast(8)) {
            if (UserSessionCache.user?.orgConfig != null) {

                // mField
                if (UserSessionCache.user?.orgConfig?.dataProvenanceEnabled == true &&
                    UserSessionCache.user?.orgConfig?.dataProvenanceViewEnabled == true && !TextUtils.isEmpty(
                        consultation?.enteredByJobCategoryName
                    )) {

                    // Both provenance flags must be true and enteredByJobCategoryName must be
                    // non-empty. TextUtils.isEmpty treats null as empty.
                    mFieldLayout?.visibility = View.VISIBLE
                    mFieldText?.text = consultation?.enteredByJobCategoryName

                } else
                    mFieldLayout?.visibility = View.GONE

                // pField
                if (UserSessionCache.user?.orgConfig?.dataProvenanceEnabled == true && UserSessionCache.user?.orgConfig?.dataProvenanceViewEnabled == true && !TextUtils.isEmpty(
                        consultation?.enteredByServiceName
                    )) {

                    // pField follows the same rule keyed on enteredByServiceName, so either row
                    // can appear without the other.
                    pFieldLayout?.visibility = View.VISIBLE
                    pFieldText?.text = consultation?.enteredByServiceName

                } else
                    pFieldLayout?.visibility = View.GONE
        }
        }
    }

    override fun onResume() {
        super.onResume()
        val application = EMISMobileApplication.getInstance()
        // With no application instance, the window keeps its default size.
        if (application != null) {
            // Tablets get half the stored screen width and phones the full display width. For
            // example, a screenWidth of 1600 gives 800 on a tablet. The height is half of
            // screenHeight on both.
            val width = if (AppUtils.isTablet)
                application.screenWidth / 2
            else
                application.resources.displayMetrics.widthPixels
            val height = application.screenHeight / 2
            val window = dialog?.window
            window?.setLayout(width, height)
            window?.setGravity(Gravity.CENTER)
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.consultation_detail_dialog_close) {
            dismiss()
        }
    }

    companion object {
        fun newInstance(consultation: Consultation?): ConsultationDetailDialog {
            val dialog = ConsultationDetailDialog()
            val args = Bundle()
            args.putParcelable("consultation", consultation)
            dialog.arguments = args
            return dialog
        }
    }
}
