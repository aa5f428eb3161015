/*
 * Shows one health status record in a dialog and can also page through the history items that
 * record carries. onCreate reads the arguments into the item list, the starting index and the
 * record to show. onCreateView binds the layout's views, so `binding` must be set before any
 * private helper runs. onViewCreated wires the buttons and fills the views. In history mode the
 * previous and next buttons move a one-based page and a zero-based index together, rebind the
 * views through showHealthStatusAt, and are saved across recreation.
 */
package com.beltalia.emismobile.carerecord.healthstatus2

import android.os.Bundle
import android.text.SpannableString
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.content.Context
import com.beltalia.emismobile.carerecord.CareRecordResources.ColorIds
import com.beltalia.emismobile.carerecord.CareRecordResources.ColorResources
import com.beltalia.emismobile.carerecord.CareRecordResources.DrawableIds
import com.beltalia.emismobile.carerecord.CareRecordResources.LayoutIds
import com.beltalia.emismobile.carerecord.CareRecordResources.Strings
import com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds
import com.beltalia.emismobile.carerecord.binding.HealthStatusDetailBinding
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisTextView

class HealthStatusDetailDialog : BaseDialogFragment(), View.OnClickListener {

    private lateinit var binding: HealthStatusDetailBinding

    /**
     * Zero-based position in healthStatusList of the shown item; -1 when the arguments carry no
     * index.
     */
    private var detailIndex: Int = 0
    /**
     * One-based page shown in the counter, kept equal to detailIndex + 1 by every navigation step,
     * so index 2 is page 3.
     */
    private var currentPage: Int = 0
    /**
     * Term of the record passed in; it stays the title prefix on every page even as the shown item
     * changes.
     */
    private var detailViewTitle: String = ""
    /**
     * Record whose date, value, abnormal flag and organisation are bound; while null the title,
     * value and date views are left untouched.
     */
    private var healthStatusDetail: HealthStatus? = null
    private var healthStatusList: List<HealthStatus>? = null
    /**
     * Set in onAttach; supplies resources for the coloured strings and patient details for the
     * organisation lookup.
     */
    private var activity: CareRecordActivity? = null
    private var isHistoryDetail: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing flag means summary mode, which shows the argument record itself.
        isHistoryDetail = if (requireArguments().containsKey("isHistoryDetail")) {
            requireArguments().getBoolean("isHistoryDetail")
        } else {
            false
        }
        detailIndex = if (requireArguments().containsKey("index")) {
            requireArguments().getInt("index")
        } else {
            -1
        }
        // The argument record plays two roles: its term and items always come from it, while the
        // shown record is either the record itself or one of its items.
        val originalDetail: HealthStatus? = requireArguments().getParcelable("healthStatus")
        detailViewTitle = originalDetail?.term ?: ""
        healthStatusList = originalDetail?.items
        healthStatusDetail = if (isHistoryDetail) {
            // In history mode the arguments need a record with items and an index inside them, or
            // this lookup fails.
            healthStatusList?.get(detailIndex)
        } else {
            originalDetail
        }
        currentPage = detailIndex + 1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Requested before the view is returned, so the dialog window has no title bar.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)
        val root = inflater.inflate(LayoutIds.fragmentHealthStatusDetail, container, false)
        // Binds every required view; yields the id of the first one that is missing
        val missingId: Int = run {
            val pageCounter = root.findViewById<TextView>(ViewIds.pageCounter)
                ?: return@run ViewIds.pageCounter
            val historyHeader = root.findViewById<LinearLayout>(ViewIds.historyHeader)
                ?: return@run ViewIds.historyHeader
            val summaryHeader = root.findViewById<LinearLayout>(ViewIds.summaryHeader)
                ?: return@run ViewIds.summaryHeader
            val detailLayout = root.findViewById<LinearLayout>(ViewIds.detailLayout)
                ?: return@run ViewIds.detailLayout
            val dateText = root.findViewById<EmisTextView>(ViewIds.dateText)
                ?: return@run ViewIds.dateText
            val titleLayout = root.findViewById<LinearLayout>(ViewIds.titleLayout)
                ?: return@run ViewIds.titleLayout
            // The inflated root is cast directly, so a layout whose root is not a LinearLayout
            // throws ClassCastException here instead of reaching the throw below.
            val rootLayout = root as LinearLayout
            val scrollView = root.findViewById<ScrollView>(ViewIds.scrollView)
                ?: return@run ViewIds.scrollView
            val titleText = root.findViewById<EmisTextView>(ViewIds.titleText)
                ?: return@run ViewIds.titleText
            val valueText = root.findViewById<EmisTextView>(ViewIds.valueText)
                ?: return@run ViewIds.valueText
            val closeButton = root.findViewById<TextView>(ViewIds.closeButton)
                ?: return@run ViewIds.closeButton
            val organisationLayout = root.findViewById<LinearLayout>(ViewIds.organisationLayout)
                ?: return@run ViewIds.organisationLayout
            val organisationName = root.findViewById<EmisTextView>(ViewIds.organisationName)
                ?: return@run ViewIds.organisationName
            val secondaryText = root.findViewById<EmisTextView>(ViewIds.secondaryText)
                ?: return@run ViewIds.secondaryText
            val footerLayout = root.findViewById<LinearLayout>(ViewIds.footerLayout)
                ?: return@run ViewIds.footerLayout
            val nextButton = root.findViewById<ImageView>(ViewIds.nextButton)
                ?: return@run ViewIds.nextButton
            val previousButton = root.findViewById<ImageView>(ViewIds.previousButton)
                ?: return@run ViewIds.previousButton
            val subtitleText = root.findViewById<EmisTextView>(ViewIds.subtitleText)
                ?: return@run ViewIds.subtitleText
            // The same LinearLayout is passed as both rootView and rootLayout.
            binding = HealthStatusDetailBinding(
                rootView = rootLayout,
                pageCounter = pageCounter,
                historyHeader = historyHeader,
                summaryHeader = summaryHeader,
                detailLayout = detailLayout,
                dateText = dateText,
                titleLayout = titleLayout,
                rootLayout = rootLayout,
                scrollView = scrollView,
                titleText = titleText,
                valueText = valueText,
                closeButton = closeButton,
                organisationLayout = organisationLayout,
                organisationName = organisationName,
                secondaryText = secondaryText,
                footerLayout = footerLayout,
                nextButton = nextButton,
                previousButton = previousButton,
                subtitleText = subtitleText,
            )
            // Because run is inline, this return leaves onCreateView itself, so the throw below is
            // reached only when a lookup found nothing.
            return binding.rootView
        }
        throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three buttons share onClick, which tells them apart by view id.
        binding.closeButton.setOnClickListener(this)
        binding.previousButton.setOnClickListener(this)
        binding.nextButton.setOnClickListener(this)

        if (isHistoryDetail) {
            binding.summaryHeader?.visibility = View.GONE
        }
        if (isHistoryDetail) {
            setupHistoryView()
        }
        // Fills the views from the record chosen in onCreate; in summary mode this is the only
        // binding.
        bindHealthStatusDetails()

        // After recreation the saved page and index replace those from the arguments and the item
        // is rebound; in summary mode the saved values are ignored.
        if (savedInstanceState != null && isHistoryDetail) {
            currentPage = savedInstanceState.getInt("currentPage")
            detailIndex = savedInstanceState.getInt("index")
            showHealthStatusAt(detailIndex)
            updatePreviousEnabled()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CareRecordActivity, otherwise this cast throws ClassCastException.
        activity = context as CareRecordActivity
    }

    override fun onResume() {
        super.onResume()
        val app = EMISMobileApplication.getInstance()
        if (app != null) {
            // On tablets the dialog takes half the stored screen width, so 1200 px gives 600. On
            // phones it takes the full display width; in both cases the height is half the stored
            // screen height.
            val screenWidth = if (AppUtils.isTablet()) {
                app.screenWidth / 2
            } else {
                app.resources.displayMetrics.widthPixels
            }
            val screenHeight = app.screenHeight / 2
            val window = dialog?.window
            // Applied in onResume, so the size and centring are set again each time the dialog
            // resumes.
            window?.setLayout(screenWidth, screenHeight)
            window?.setGravity(Gravity.CENTER)
        }
    }

    private fun setupHistoryView() {
        binding.historyHeader?.visibility = View.VISIBLE
        binding.titleLayout?.setBackgroundColor(resources.getColor(ColorResources.historyTitleBackground))
        AppUtils.setTextAppearanceCompat(activity, binding.titleText, ColorIds.historyTitleStyle)
        // Builds the counter as page, the localised separator string and list size, such as page 3
        // of 5.
        val title = StringBuilder().append(currentPage).append(' ')
            .append(resources.getString(Strings.pageOf)).append(' ')
            .append(healthStatusList?.size).toString()
        binding.pageCounter?.text = title
        // Both buttons are re-evaluated here, so every history rebind leaves them matching the
        // current page.
        updatePreviousEnabled()
        updateNextEnabled()
    }

    private fun bindHealthStatusDetails() {
        if (healthStatusDetail != null) {
            // The date is coloured and then flattened by toString, so the title and date view get
            // plain text while the value view keeps its spans.
            val formattedDate = getHealthStatusDate(healthStatusDetail?.date).toString()
            val title = "${getDetailTitle()} ($formattedDate)"
            binding.titleText?.text = title

            // Only a true flag shows the indicator; false or null clears any drawable left from
            // the previous page.
            if (healthStatusDetail?.abnormal == true) {
                binding.titleText?.setCompoundDrawablesWithIntrinsicBounds(
                    DrawableIds.abnormalIndicator, 0, 0, 0
                )
            } else {
                binding.titleText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }

            binding.valueText?.text = getHealthStatusValue(healthStatusDetail?.value)
            binding.dateText?.text = formattedDate
        }
        // Runs even when no record is set, and then hides the organisation block.
        bindOrganisationName()
    }

    /**
     * The title always uses the term of the argument record, never the term of the current item.
     */
    private fun getDetailTitle(): String = getHealthStatusTerm(detailViewTitle).toString()

    /**
     * Pairs the text with a localised resource string through ValueHistoryHelper; the value and
     * date helpers below do the same with their own strings.
     */
    private fun getHealthStatusTerm(str: String?): SpannableString =
        ValueHistoryHelper.buildColouredString(
            str,
            activity?.resources?.getString(Strings.healthStatusTerm)
        )

    private fun getHealthStatusValue(str: String?): SpannableString =
        ValueHistoryHelper.buildColouredString(
            str,
            activity?.resources?.getString(Strings.healthStatusValue)
        )

    private fun getHealthStatusDate(str: String?): SpannableString =
        ValueHistoryHelper.buildColouredString(
            str,
            activity?.resources?.getString(Strings.healthStatusDate)
        )

    override fun onClick(v: View) {
        val viewId = v.id
        if (viewId == ViewIds.closeButton) {
            dismiss()
            return
        }
        if (viewId == ViewIds.previousButton) {
            // Previous steps the page back first and then derives the index from it: page 3
            // becomes page 2, showing index 1.
            currentPage--
            detailIndex = currentPage - 1
            showHealthStatusAt(detailIndex)
            updatePreviousEnabled()
            return
        }
        if (viewId == ViewIds.nextButton) {
            // Next uses the old page number as the new index: from page 3 it shows index 3 and
            // moves to page 4, keeping page equal to index + 1.
            val oldPage = currentPage
            detailIndex = oldPage
            currentPage = oldPage + 1
            showHealthStatusAt(oldPage)
            updateNextEnabled()
        }
    }

    private fun showHealthStatusAt(index: Int) {
        // The list's get throws for an index outside it; the button states stop navigation at page
        // 1 and at the last page.
        healthStatusDetail = healthStatusList?.get(index)
        if (isHistoryDetail) {
            setupHistoryView()
        }
        bindHealthStatusDetails()
    }

    private fun updatePreviousEnabled() {
        // Disabled only on page 1.
        binding.previousButton.setEnabled(currentPage != 1)
    }

    private fun updateNextEnabled() {
        val size = healthStatusList?.size
        // A null list leaves Next enabled; otherwise it is disabled on the last page, for example
        // page 5 of 5.
        binding.nextButton.setEnabled(size == null || currentPage != size)
    }

    private fun bindOrganisationName() {
        val orgId = healthStatusDetail?.organisationIdVal
        // The organisation block is shown only for a non-null, non-empty organisation id.
        if (orgId != null && orgId.isNotEmpty()) {
            binding.organisationLayout?.visibility = View.VISIBLE
            val patientDetails = activity?.patientDetails
            val sharedOrg = patientDetails?.let {
                // Looks up the organisation by the record's organisation id and the patient's
                // internal id; without patient details the name view is set to null.
                GsonProvider.create().getSharedOrganisation(orgId, it.internalId)
            }
            binding.organisationName?.text = sharedOrg?.displayName
        } else {
            binding.organisationLayout?.visibility = View.GONE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both keys are read back in onViewCreated, where they take effect only in history mode.
        outState.putInt("currentPage", currentPage)
        outState.putInt("index", detailIndex)
    }

    companion object
}
