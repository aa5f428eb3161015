/*
 * Shows one investigation result in a dialog: either a single entry or, in history mode, one child
 * of a parent entry at a time, with previous and next paging. The arguments read in onCreate pick
 * the entry and the starting position. onCreateView builds the binding by hand, onViewCreated
 * caches its views, and bindDetails fills them from investigationDetail. Paging clicks move index
 * and currentPage, swap investigationDetail for another child and rebind, while units and code
 * always come from the parent entry. Both positions are saved in onSaveInstanceState and read back
 * in onViewCreated, so a recreated dialog reopens on the same page.
 */
package com.beltalia.emismobile.carerecord.investigation

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.FragmentInvestigationDetailBinding
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.SharedOrganisation
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Acts as the click listener for the close, previous and next views, telling them apart by view id
 * in onClick.
 */
class InvestigationDetailFragment : BaseDialogFragment(), View.OnClickListener {
    /**
     * The entry currently on screen. In history mode it is one element of investigations and
     * changes on every page turn.
     */
    private var investigationDetail: ValueEntry? = null
    /**
     * Set in onAttach and used for resources, the title text style and the patient details.
     */
    private var activity: CareRecordActivity? = null
    private var titleView: TextView? = null
    private var summaryView: TextView? = null
    private var valueView: TextView? = null
    private var statusView: TextView? = null
    private var dateView: TextView? = null
    private var codeView: TextView? = null
    private var commentView: TextView? = null
    private var organisationView: TextView? = null
    private var organisationContainer: LinearLayout? = null
    private var previousButton: ImageView? = null
    private var nextButton: ImageView? = null
    private var pageCountView: TextView? = null
    private var pageContainer: LinearLayout? = null
    private var headerContainer: LinearLayout? = null
    /**
     * The parent entry's children, paged through in history mode; null when no entry argument was
     * given.
     */
    private var investigations: List<ValueEntry?>? = null
    /**
     * Zero-based position in investigations; onCreate defaults it to -1 when the "index" argument
     * is absent.
     */
    private var index = 0
    /**
     * One-based page number, kept equal to index + 1; for example, index 2 shows page 3.
     */
    private var currentPage = 0
    private var detailViewTitle: String? = null
    private var historyDetail = false
    /**
     * Units and code are taken once from the parent entry and shown for whichever child is on
     * screen.
     */
    private var units: String? = null
    private var code: String? = null
    private lateinit var fragmentInvestigationDetailBinding: FragmentInvestigationDetailBinding

    /**
     * Reads the arguments and picks what to show. In history mode, "index" must be a valid
     * position in the parent's children, because get(index) is called on it directly.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        historyDetail =
            if (requireArguments().containsKey("isHistoryDetail")) requireArguments().getBoolean("isHistoryDetail") else false
        index = if (requireArguments().containsKey("index")) requireArguments().getInt("index") else -1
        val valueEntry = requireArguments().getParcelable<ValueEntry>("investigation")
        if (valueEntry != null) {
            investigations = valueEntry.children
            units = valueEntry.units
            code = valueEntry.code
        }
        investigationDetail =
            if (historyDetail) investigations?.get(index) else valueEntry
        // The title uses the child's term only when it is non-empty and falls back to the parent's
        // term otherwise, so a child with a blank term still gets a title.
        detailViewTitle = if (historyDetail && !TextUtils.isEmpty(investigations?.get(index)?.term)) investigations?.get(index)?.term else valueEntry?.term
        currentPage = index + 1
    }

    /**
     * Builds the binding view by view. When the layout lacks any required view, this throws a
     * NullPointerException naming that view's resource.
     */
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        getDialog()?.getWindow()?.requestFeature(Window.FEATURE_NO_TITLE)
        getDialog()?.setCanceledOnTouchOutside(true)
        val inflate: View =
            layoutInflater.inflate(R.layout.fragment_investigation_detail, viewGroup, false)
        // Looks up every required view; the id of the first one that is missing is reported below.
        var missingId = R.id.historyPageCount
        // Each lookup first records its id in missingId and leaves the block on null. Reaching the
        // code after the block therefore means the lookup for missingId failed.
        run bind@{
            val historyPageCount = inflate.findViewById<TextView>(missingId) ?: return@bind
            missingId = R.id.historyPageContainer
            val historyPageContainer = inflate.findViewById<LinearLayout>(missingId) ?: return@bind
            missingId = R.id.investigationDetailAbnormal
            val abnormal = inflate.findViewById<EmisTextView>(missingId) ?: return@bind
            missingId = R.id.investigationDetailCode
            val codeText = inflate.findViewById<EmisTextView>(missingId) ?: return@bind
            missingId = R.id.investigationDetailDateContainer
            val dateContainer = inflate.findViewById<LinearLayout>(missingId) ?: return@bind
            missingId = R.id.investigationDetailDateRow
            val dateRow = inflate.findViewById<LinearLayout>(missingId) ?: return@bind
            missingId = R.id.investigationDetailDate
            val dateText = inflate.findViewById<EmisTextView>(missingId) ?: return@bind
            missingId = R.id.investigationDetailDescription
            val description = inflate.findViewById<EmisTextView>(missingId) ?: return@bind
            missingId = R.id.investigationDetailDialogClose
            val dialogClose = inflate.findViewById<EmisTextView>(missingId) ?: return@bind
            missingId = R.id.investigationDetailHeader
            val header = inflate.findViewById<LinearLayout>(missingId) ?: return@bind
            missingId = R.id.investigationDetailRange
            val range = inflate.findViewById<EmisTextView>(missingId) ?: return@bind
            // The root is cast rather than looked up, so the layout's top-level view must be a
            // LinearLayout, or the cast throws.
            val root = inflate as LinearLayout
            missingId = R.id.investigationDetailScroll
            val scroll = inflate.findViewById<ScrollView>(missingId) ?: return@bind
            missingId = R.id.investigationDetailSharedOrganisationContainer
            val organisationLayout = inflate.findViewById<LinearLayout>(missingId) ?: return@bind
            missingId = R.id.investigationDetailSharedOrganisationLabel
            val organisationLabel = inflate.findViewById<EmisTextView>(missingId) ?: return@bind
            missingId = R.id.investigationDetailSharedOrganisationLayout
            val organisationRow = inflate.findViewById<LinearLayout>(missingId) ?: return@bind
            missingId = R.id.investigationDetailSharedOrganisationName
            val organisationName = inflate.findViewById<EmisTextView>(missingId) ?: return@bind
            missingId = R.id.investigationDetailTitle
            val title = inflate.findViewById<EmisTextView>(missingId) ?: return@bind
            missingId = R.id.investigationDetailValue
            val valueText = inflate.findViewById<EmisTextView>(missingId) ?: return@bind
            missingId = R.id.nextInvestigation
            val next = inflate.findViewById<ImageView>(missingId) ?: return@bind
            missingId = R.id.previousInvestigation
            val previous = inflate.findViewById<ImageView>(missingId) ?: return@bind
            fragmentInvestigationDetailBinding = FragmentInvestigationDetailBinding(
                root,
                historyPageCount,
                historyPageContainer,
                abnormal,
                codeText,
                dateContainer,
                dateRow,
                dateText,
                description,
                dialogClose,
                header,
                range,
                root,
                scroll,
                organisationLayout,
                organisationLabel,
                organisationRow,
                organisationName,
                title,
                valueText,
                next,
                previous
            )
            // Returning here skips the throw below, which runs only when some lookup returned
            // early.
            return fragmentInvestigationDetailBinding.root
        }
        val resourceName = inflate.getResources().getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * Caches the bound views in fields, wires the three click targets and draws the first entry.
     * The order matters: the fields must be set before showHistoryControls and bindDetails write
     * into them.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        titleView = fragmentInvestigationDetailBinding.investigationDetailTitle
        summaryView = fragmentInvestigationDetailBinding.investigationDetailDescription
        valueView = fragmentInvestigationDetailBinding.investigationDetailValue
        statusView = fragmentInvestigationDetailBinding.investigationDetailAbnormal
        dateView = fragmentInvestigationDetailBinding.investigationDetailDate
        fragmentInvestigationDetailBinding.investigationDetailDialogClose.setOnClickListener(this)
        codeView = fragmentInvestigationDetailBinding.investigationDetailCode
        commentView = fragmentInvestigationDetailBinding.investigationDetailRange
        organisationView = fragmentInvestigationDetailBinding.investigationDetailSharedOrganisationName
        organisationContainer = fragmentInvestigationDetailBinding.investigationDetailSharedOrganisationContainer
        headerContainer = fragmentInvestigationDetailBinding.investigationDetailHeader
        pageContainer = fragmentInvestigationDetailBinding.historyPageContainer
        previousButton = fragmentInvestigationDetailBinding.previousInvestigation
        previousButton?.setOnClickListener(this)
        nextButton = fragmentInvestigationDetailBinding.nextInvestigation
        nextButton?.setOnClickListener(this)
        pageCountView = fragmentInvestigationDetailBinding.historyPageCount
        // The date container is hidden when paging through history, though bindDetails still
        // writes the date into dateView and into the title.
        if (historyDetail) {
            fragmentInvestigationDetailBinding.investigationDetailDateContainer.setVisibility(View.GONE)
        }
        if (historyDetail) {
            showHistoryControls()
        }
        bindDetails()
        // On recreation, the positions saved in onSaveInstanceState replace those computed from
        // the arguments in onCreate, and the saved entry is redrawn over the one just bound.
        if (bundle != null && historyDetail) {
            currentPage = bundle.getInt("currentPage")
            index = bundle.getInt("index")
            showInvestigationAt(index)
            updatePreviousButton()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CareRecordActivity; the cast throws for any other context.
        activity = context as CareRecordActivity
    }

    /**
     * Sizes the dialog window each time it resumes. Height is half the application's screen
     * height. Width is half the application's screen width on a tablet and the full display width
     * otherwise.
     */
    override fun onResume() {
        super.onResume()
        val application: EMISMobileApplication? = EMISMobileApplication.getInstance()
        if (application != null) {
            val screenWidth: Int = if (AppUtils.isTablet()) {
                application.screenWidth / 2
            } else {
                application.getResources().getDisplayMetrics().widthPixels
            }
            val screenHeight: Int = application.screenHeight / 2
            val window: Window? = getDialog()?.getWindow()
            if (window != null) {
                window.setLayout(screenWidth, screenHeight)
            }
            if (window != null) {
                // The dialog is centred on the screen.
                window.setGravity(Gravity.CENTER)
            }
        }
    }

    /**
     * Shows the page row and styles the header and title for history mode, then refreshes the page
     * text and both buttons. It runs again on every page turn through showInvestigationAt.
     */
    private fun showHistoryControls() {
        pageContainer?.setVisibility(View.VISIBLE)
        headerContainer?.setBackgroundColor(
            getResources().getColor(
                R.color.history_header_background
            )
        )
        val textView: TextView? = titleView
        AppUtils.setTextAppearanceCompat(
            activity, textView,
            R.style.HistoryDetailTitle
        )
        // Builds "currentPage, the page-of string, list size" with single spaces between them; on
        // page 2 of 5 children, for example, it starts with "2" and ends with "5".
        pageCountView?.setText(
            "" + currentPage + ' ' + getResources().getString(R.string.history_page_of) + ' ' + investigations?.size
        )
        updatePreviousButton()
        updateNextButton()
    }

    /**
     * Writes every field of investigationDetail into its view. The title is the styled term
     * followed by the styled date in brackets, and the date text is reused unchanged for dateView.
     */
    private fun bindDetails() {
        val date = styleDate(investigationDetail?.date).toString()
        val buildDetailTitle = buildDetailTitle()
        val sb = StringBuilder()
        sb.append(buildDetailTitle)
        sb.append(" ($date)")
        titleView?.setText(sb.toString())
        summaryView?.setText(styleDescription(investigationDetail?.associatedText))
        valueView?.setText(styleValue(investigationDetail?.value, units))
        // Only an abnormal flag of exactly true counts as abnormal; false and a null entry or flag
        // both show the normal text, passed as the second argument instead of the first.
        if (investigationDetail?.abnormal == true)
            statusView?.setText(
                ValueHistoryHelper.buildColouredString(
                    getResources().getString(R.string.investigation_abnormal), ""
                )
            )
        else
            statusView?.setText(
                ValueHistoryHelper.buildColouredString(
                    "",
                    getResources().getString(R.string.investigation_normal)
                )
            )
        dateView?.setText(date)
        // code comes from the parent entry, so every page shows the same code.
        codeView?.setText(styleCode(code))
        commentView?.setText(styleComment(investigationDetail?.range))
        bindOrganisation()
    }

    private fun buildDetailTitle(): String {
        return styleTitle(detailViewTitle).toString()
    }

    /**
     * Each style helper below pairs a value with its own label string from the activity's
     * resources and passes both to ValueHistoryHelper.buildColouredString. The label is null once
     * activity is null.
     */
    private fun styleTitle(str: String?): SpannableString {
        val careRecordActivity: CareRecordActivity? = activity
        val fallback: String? = careRecordActivity?.getResources()?.getString(
            R.string.investigation_term_label
        )
        return ValueHistoryHelper.buildColouredString(str, fallback)
    }

    private fun styleDescription(str: String?): SpannableString {
        val careRecordActivity: CareRecordActivity? = activity
        val fallback: String? = careRecordActivity?.getResources()?.getString(
            R.string.investigation_description_label
        )
        return ValueHistoryHelper.buildColouredString(str, fallback)
    }

    /**
     * Joins value and units with one space, so "5.2" and "mmol/L" become "5.2 mmol/L". When either
     * is null, only the value is passed on, with the same label.
     */
    private fun styleValue(str: String?, units: String?): SpannableString {
        if (str == null || units == null) {
            val careRecordActivity: CareRecordActivity? = activity
            val fallback = careRecordActivity?.getResources()?.getString(
                R.string.investigation_value_label
            )
            return ValueHistoryHelper.buildColouredString(str, fallback)
        }
        val sb = StringBuilder()
        sb.append(str)
        sb.append(" $units")
        val valueWithUnits = sb.toString()
        val careRecordActivity: CareRecordActivity? = activity
        val fallback = careRecordActivity?.getResources()?.getString(
            R.string.investigation_value_label
        )
        return ValueHistoryHelper.buildColouredString(valueWithUnits, fallback)
    }

    private fun styleDate(str: String?): SpannableString {
        val careRecordActivity: CareRecordActivity? = activity
        val fallback: String? = careRecordActivity?.getResources()?.getString(
            R.string.investigation_date_label
        )
        return ValueHistoryHelper.buildColouredString(str, fallback)
    }

    private fun styleCode(str: String?): SpannableString {
        val careRecordActivity: CareRecordActivity? = activity
        val fallback: String? = careRecordActivity?.getResources()?.getString(
            R.string.investigation_code_label
        )
        return ValueHistoryHelper.buildColouredString(str, fallback)
    }

    private fun styleComment(str: String?): SpannableString {
        val careRecordActivity: CareRecordActivity? = activity
        val fallback: String? = careRecordActivity?.getResources()?.getString(
            R.string.investigation_range_label
        )
        return ValueHistoryHelper.buildColouredString(str, fallback)
    }

    /**
     * Close dismisses the dialog. The arrows move one page and keep currentPage equal to index +
     * 1. Previous on page 3 gives page 2 and index 1; next on page 2 gives index 2 and page 3.
     * Neither branch checks the list bounds, so the ends depend on the buttons being disabled
     * there.
     */
    override fun onClick(view: View) {
        val id: Int = view.getId()
        if (id == R.id.investigationDetailDialogClose) {
            dismiss()
        } else if (id == R.id.previousInvestigation) {
            currentPage = currentPage - 1
            index = currentPage - 1
            showInvestigationAt(index)
            updatePreviousButton()
        } else if (id == R.id.nextInvestigation) {
            val i: Int = currentPage
            index = i
            currentPage = i + 1
            // Only the next button is refreshed here and only the previous one in the other
            // branch. In history mode, showInvestigationAt also refreshes both through
            // showHistoryControls.
            showInvestigationAt(i)
            updateNextButton()
        }
    }

    /**
     * Swaps in the child at position i and redraws. In history mode the page text and both buttons
     * are refreshed before the fields are rebound.
     */
    private fun showInvestigationAt(i: Int) {
        investigationDetail = investigations?.get(i)
        if (historyDetail) {
            showHistoryControls()
        }
        bindDetails()
    }

    private fun updatePreviousButton() {
        // The first page has nothing before it, so previous is disabled only at page 1.
        if (currentPage == 1) {
            previousButton?.setEnabled(false)
        } else {
            previousButton?.setEnabled(true)
        }
    }

    private fun updateNextButton() {
        val i: Int = currentPage
        // Next stays enabled until currentPage equals the list size. A null list never equals the
        // page number, so next stays enabled.
        if (investigations?.size != i) {
            nextButton?.setEnabled(true)
        } else {
            nextButton?.setEnabled(false)
        }
    }

    /**
     * Shows the organisation row only when the entry has a non-empty organisation id. A null entry
     * or a null id gives isEmpty null, which hides the row just like an empty id.
     */
    private fun bindOrganisation() {
        val isEmpty: Boolean? = investigationDetail?.organisationIdVal?.isEmpty()
        if (isEmpty == false) {
            organisationContainer?.setVisibility(View.VISIBLE)
            val details: PatientDetails? = activity?.patientDetails
            // Without patient details no lookup is made, and the row stays visible with a null
            // name.
            val sharedOrganisation: SharedOrganisation? = if (details == null) {
                null
            } else {
                val internalId = details.internalId
                val repository = GsonProvider.create()
                val idVal: String? = investigationDetail?.organisationIdVal
                // idVal is non-null here, since isEmpty was false. The lookup uses both the
                // organisation id and the patient's internal id.
                repository.getSharedOrganisation(idVal!!, internalId)
            }
            organisationView?.setText(sharedOrganisation?.displayName)
        } else {
            organisationContainer?.setVisibility(View.GONE)
        }
    }

    /**
     * Stores the two positions under the keys that onViewCreated reads back when the dialog is
     * recreated.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putInt("currentPage", currentPage)
        bundle.putInt("index", index)
    }

    companion object
}
