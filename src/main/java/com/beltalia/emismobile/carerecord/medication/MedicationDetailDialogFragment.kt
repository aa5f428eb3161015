/*
 * Shows one medication record, passed in the fragment arguments under "medication", as a dialog of
 * labelled values. onCreate reads the record, onCreateView inflates and binds the layout, and
 * onViewCreated caches the views in fields and fills them. onResume then sizes and centres the
 * window. The status text, the organisation row and the notes section are chosen from the record's
 * cancelled flag, its organisation id, a session check and the signed-in user's organisation
 * config. The close button dismisses the dialog through onClick.
 */
package com.beltalia.emismobile.carerecord.medication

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
import com.beltalia.emismobile.carerecord.binding.MedicationDetailBinding
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.MedicationType
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache

/**
 * The fragment is its own click listener, so the close button is wired with this, and onClick
 * filters by view id.
 */
class MedicationDetailDialogFragment : BaseDialogFragment(), View.OnClickListener {
    /**
     * Set in onCreateView and read in onViewCreated, so it must not be read before onCreateView
     * runs.
     */
    private lateinit var fragmentMedicationDetailBinding: MedicationDetailBinding
    private var dosageView: TextView? = null
    private var quantityView: TextView? = null
    private var issueDateView: TextView? = null
    private var lastIssueDateView: TextView? = null
    /**
     * Stays null when the argument holds no record. The value fields are then left unfilled, the
     * status shows as active and the organisation row is hidden.
     */
    private var medicationDetail: MedicationEntry? = null
    private var authorView: TextView? = null
    private var notesView: TextView? = null
    private var commentsView: TextView? = null
    private var organisationView: TextView? = null
    private var notesContainer: LinearLayout? = null
    private var noNotesContainer: LinearLayout? = null
    private var organisationContainer: LinearLayout? = null
    private var termView: TextView? = null
    private var issueNumberView: TextView? = null
    private var complianceView: TextView? = null
    private var typeView: TextView? = null
    private var reviewDateView: TextView? = null
    private var statusView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments.
        medicationDetail = requireArguments().getParcelable("medication")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The title feature is requested before the layout is inflated, ahead of the window
        // getting its content.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)
        // attachToRoot is false because the dialog attaches the returned view itself.
        val view = inflater.inflate(R.layout.care_record_medication_detail_dialog, container, false)
        fragmentMedicationDetailBinding = MedicationDetailBinding.bind(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        termView = fragmentMedicationDetailBinding.medicationTermValue
        dosageView = fragmentMedicationDetailBinding.medicationDosageValue
        quantityView = fragmentMedicationDetailBinding.medicationQuantityValue
        issueDateView = fragmentMedicationDetailBinding.medicationIssueDateValue
        fragmentMedicationDetailBinding.medicationDetailDialogClose.setOnClickListener(this)
        lastIssueDateView = fragmentMedicationDetailBinding.medicationLastIssueDateValue
        typeView = fragmentMedicationDetailBinding.medicationTypeValue
        complianceView = fragmentMedicationDetailBinding.medicationComplianceValue
        issueNumberView = fragmentMedicationDetailBinding.medicationIssueNumberValue
        authorView = fragmentMedicationDetailBinding.medicationAuthorValue
        statusView = fragmentMedicationDetailBinding.medicationStatusValue
        reviewDateView = fragmentMedicationDetailBinding.medicationReviewDateValue
        organisationView = fragmentMedicationDetailBinding.medicationOrganisationValue
        organisationContainer = fragmentMedicationDetailBinding.medicationOrganisationContainer
        notesContainer = fragmentMedicationDetailBinding.dataProvenanceContainer
        noNotesContainer = fragmentMedicationDetailBinding.medicationNoNotesContainer
        notesView = fragmentMedicationDetailBinding.dataProvenanceNotesValue
        commentsView = fragmentMedicationDetailBinding.dataProvenanceCommentValue

        // Runs only when a record was loaded. Each field passes its record value and its own "No
        // ..." label to buildColouredString.
        medicationDetail?.let { med ->
            termView?.text = ValueHistoryHelper.buildColouredString(med.term, "No term")
            dosageView?.text = ValueHistoryHelper.buildColouredString(med.dosageInstructions, "No dosage")
            quantityView?.text = ValueHistoryHelper.buildColouredString(med.quantity, "No quantity")
            issueDateView?.text = ValueHistoryHelper.buildColouredString(med.issueDate, "No issue date")
            typeView?.text = ValueHistoryHelper.buildColouredString(med.medicationId, "No type")
            complianceView?.text = ValueHistoryHelper.buildColouredString(med.compliance.toString(), "No compliance")

            // Acute medications show their issue date as the last issue date
            val lastIssue = if (med.medicationId != null) {
                // Any other non-null id falls back to lastIssueDate, and a null id gives an empty
                // string rather than either date.
                if (med.medicationId == MedicationType.ACUTE.value) med.issueDate else med.lastIssueDate
            } else {
                ""
            }
            lastIssueDateView?.text = ValueHistoryHelper.buildColouredString(lastIssue, "No last issue date")
            issueNumberView?.text = ValueHistoryHelper.buildColouredString(med.issueNumber, "No issue number")
            authorView?.text = ValueHistoryHelper.buildColouredString(med.author, "No author")
            reviewDateView?.text = ValueHistoryHelper.buildColouredString(med.reviewDate, "No review date")
        }

        // A null cancelled flag counts as not cancelled. The cancelled text goes in the first
        // argument, while the active text goes in the second with an empty first argument.
        if (medicationDetail != null && medicationDetail!!.cancelled == true) {
            statusView?.text = ValueHistoryHelper.buildColouredString(resources.getString(R.string.prescription_cancelled), "")
        } else {
            statusView?.text = ValueHistoryHelper.buildColouredString("", resources.getString(R.string.prescription_active))
        }

        // The row is shown only when organisationIdVal is non-null and non-empty. The text shown
        // comes from organisationName, not the id.
        if (medicationDetail?.organisationIdVal?.isNotEmpty() == true) {
            organisationContainer?.visibility = View.VISIBLE
            organisationView?.text = medicationDetail?.organisationName
        } else {
            organisationContainer?.visibility = View.GONE
        }

        // When this check fails, none of the four notes views below is touched, so they keep the
        // visibility and text the layout gives them.
        if (AppUtils.isSessionIdAtLeast(8)) {
            // The two containers always get opposite visibility. shouldShowNotes is called once
            // per line and reads the session user each time.
            notesContainer?.visibility = if (shouldShowNotes()) View.VISIBLE else View.GONE
            noNotesContainer?.visibility = if (shouldShowNotes()) View.GONE else View.VISIBLE
            // Null and empty notes or comments both end up as an empty string.
            notesView?.text = if (TextUtils.isEmpty(medicationDetail?.notes)) "" else medicationDetail?.notes
            commentsView?.text = if (TextUtils.isEmpty(medicationDetail?.comment)) "" else medicationDetail?.comment
        }
    }

    override fun onResume() {
        super.onResume()
        // With no application instance, the window keeps its default size.
        val application = EMISMobileApplication.getInstance() ?: return
        // A tablet gets half the stored screen width, so 1600 gives 800, while a phone takes the
        // full display width. Height is half the stored screen height either way.
        val width = if (AppUtils.isTablet()) application.screenWidth / 2 else application.resources.displayMetrics.widthPixels
        val height = application.screenHeight / 2
        dialog?.window?.setLayout(width, height)
        dialog?.window?.setGravity(Gravity.CENTER)
    }

    /**
     * Returns true only when the config enables data provenance viewing and both notes and comment
     * are non-empty. A missing user or config counts as disabled, so a record with notes but no
     * comment shows the no-notes container.
     */
    private fun shouldShowNotes(): Boolean {
        val user = UserSessionCache.getUser()
        val orgConfig = user?.orgConfig
        if (orgConfig?.dataProvenanceViewEnabled == true &&
            !TextUtils.isEmpty(medicationDetail?.notes) &&
            !TextUtils.isEmpty(medicationDetail?.comment)
        ) {
            return true
        }
        return false
    }

    override fun onClick(v: View) {
        // Only the close button is registered with this listener, and the id check ignores any
        // other view.
        if (v.id == R.id.medicationDetailDialogClose) {
            dismiss()
        }
    }

    companion object
}
