/*
 * Shows one immunisation in a dialog: either the record passed in the arguments, or, in history
 * mode, one entry from that record's items list, paged with previous and next buttons. onCreate
 * reads the arguments and picks the entry, and onViewCreated looks up the views, switches to the
 * history header when needed, and calls bindDetails to fill the text. Paging changes currentPage
 * (1-based) and index (0-based) together, then selectImmunisation rebinds the views. Both counters
 * are saved in onSaveInstanceState and read back in onViewCreated, and onResume sizes the dialog
 * window.
 */
package com.beltalia.emismobile.carerecord.immunisation

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.ImmunisationDetailBinding
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.Immunisation
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils

/**
 * Dialog showing the details of an immunisation, optionally paging through its history entries.
 */
class ImmunisationDetailFragment : BaseDialogFragment(), View.OnClickListener {

	/**
	 * Assigned in onCreateView, so no method may read it before the view exists.
	 */
	private lateinit var fragmentImmunisationDetailBinding: ImmunisationDetailBinding

	private var termText: TextView? = null
	private var dateText: TextView? = null
	private var associatedTextView: TextView? = null
	private var yesNoText: TextView? = null
	private var organisationNameText: TextView? = null

	private var previousButton: ImageView? = null
	private var nextButton: ImageView? = null
	private var pageIndicator: TextView? = null

	private var organisationLayout: LinearLayout? = null
	private var currentLayout: LinearLayout? = null
	private var historyLayout: LinearLayout? = null
	private var headerLayout: LinearLayout? = null
	/**
	 * True only when the "isHistoryDetail" argument is true; it switches the dialog into paging
	 * mode.
	 */
	private var historyDetail = false

	/**
	 * The history entries are the passed record's items, and index points into this list.
	 */
	private var immunisations: List<Immunisation>? = null
	private var immunisationDetail: Immunisation? = null

	private var detailViewTitle: String? = null

	private var activity: CareRecordActivity? = null
	/**
	 * A missing "index" argument leaves -1 here, which makes currentPage 0.
	 */
	private var index = 0
	private var currentPage = 0

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// Attaching to any context other than a CareRecordActivity throws ClassCastException; the
		// activity supplies the patient id used in updateOrganisation.
		activity = context as CareRecordActivity
	}

	override fun onCreate(icicle: Bundle?) {
		super.onCreate(icicle)
		historyDetail = if (requireArguments().containsKey("isHistoryDetail")) {
			requireArguments().getBoolean("isHistoryDetail")
		} else {
			false
		}

		index = if (requireArguments().containsKey("index")) {
			requireArguments().getInt("index")
		} else {
			-1
		}

		val immunisation = requireArguments().getParcelable<Immunisation>("immunisation")
		// The title always comes from the passed record, even when a history entry is shown.
		detailViewTitle = immunisation?.term
		immunisations = immunisation?.items
		// In history mode the shown entry is immunisations[index], for example index 2 gives the
		// third item; otherwise it is the passed record itself.
		immunisationDetail = if (historyDetail) {
			immunisations?.get(index)
		} else {
			immunisation
		}

		currentPage = index + 1
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		// The title feature is requested before the view is returned, so it is set before the
		// dialog gets its content.
		dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
		dialog?.setCanceledOnTouchOutside(true)

		fragmentImmunisationDetailBinding = ImmunisationDetailBinding.inflate(inflater, container, false)
		return fragmentImmunisationDetailBinding.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		termText = fragmentImmunisationDetailBinding.immunisationDetailTerm
		dateText = fragmentImmunisationDetailBinding.immunisationDetailDate
		associatedTextView = fragmentImmunisationDetailBinding.immunisationDetailAssociatedText

		currentLayout = fragmentImmunisationDetailBinding.immunisationDetailCurrentParent
		yesNoText = fragmentImmunisationDetailBinding.immunisationDetailHasHistory
		organisationNameText = fragmentImmunisationDetailBinding.immunisationDetailOrganisation
		organisationLayout = fragmentImmunisationDetailBinding.immunisationDetailOrganisationParent

		fragmentImmunisationDetailBinding.immunisationDetailDialogClose.setOnClickListener(this)

		headerLayout = fragmentImmunisationDetailBinding.immunisationDetailHeader
		historyLayout = fragmentImmunisationDetailBinding.immunisationDetailHistoryParent
		previousButton = fragmentImmunisationDetailBinding.immunisationDetailPrevious
		previousButton?.setOnClickListener(this)
		nextButton = fragmentImmunisationDetailBinding.immunisationDetailNext
		nextButton?.setOnClickListener(this)
		pageIndicator = fragmentImmunisationDetailBinding.immunisationDetailPageIndicator

		// The separate date row is hidden because in history mode bindDetails appends the date to
		// the term.
		if (historyDetail) {
			fragmentImmunisationDetailBinding.immunisationDetailDateParent.visibility = View.GONE
		}

		if (historyDetail) {
			showHistoryHeader()
		}

		bindDetails()

		// A saved page and index replace the values from the arguments, and selectImmunisation
		// rebinds the views to the restored entry.
		if (savedInstanceState != null && historyDetail) {
			val restoredPage = savedInstanceState.getInt("currentPage")
			val restoredIndex = savedInstanceState.getInt("index")
			currentPage = restoredPage
			index = restoredIndex
			selectImmunisation(index)
			updatePreviousButton()
		}
	}

	override fun onResume() {
		super.onResume()

		val app = EMISMobileApplication.getInstance()
		if (app != null) {
			// On a tablet the width is half the screen width, and on a phone it is the full
			// display width; the height is always half the screen height.
			val screenWidth = if (AppUtils.isTablet()) {
				app.screenWidth / 2
			} else {
				app.resources.displayMetrics.widthPixels
			}

			val screenHeight = app.screenHeight / 2

			val window = dialog?.window
			window?.setLayout(screenWidth, screenHeight)
			window?.setGravity(Gravity.CENTER)
		}
	}

	/**
	 * Shows the history section and hides the current one, tints the header and restyles the term.
	 * It then writes the page text as the page, the separator string and the list size, for
	 * example "2", the separator, then "5".
	 */
	private fun showHistoryHeader() {
		historyLayout?.visibility = View.VISIBLE
		currentLayout?.visibility = View.GONE

		val ctx = context
		if (ctx != null) {
			headerLayout?.setBackgroundColor(
				ContextCompat.getColor(
					ctx,
					R.color.history_header_background
				)
			)
		}

		AppUtils.setTextAppearanceCompat(
			activity,
			termText,
			R.style.HistoryTermTextAppearance
		)

		pageIndicator?.text =
			"$currentPage ${resources.getString(R.string.page_separator)} ${immunisations?.size}"

		updatePreviousButton()
		updateNextButton()
	}

	private fun bindDetails() {
		// In history mode the term reads "Term (date)"; a missing date shows "No date".
		val formattedDate = formatDate(immunisationDetail?.date).toString()
		val titleWithDate = "${getImmunisationTerm()} ($formattedDate)"

		termText?.text =
			if (!historyDetail) getImmunisationTerm()
			else titleWithDate

		dateText?.text = formattedDate
		associatedTextView?.text =
			formatAssociatedText(immunisationDetail?.associatedText)

		// Shows Yes when the shown entry has any items of its own, and No otherwise.
		yesNoText?.text =
			ValueHistoryHelper.buildColouredString(
				getYesNoText(),
				resources.getString(R.string.no)
			)

		updateOrganisation()
	}

	/**
	 * Uses the passed record's term, with "No term" when it is null.
	 */
	private fun getImmunisationTerm(): String =
		formatTerm(detailViewTitle).toString()

	private fun getYesNoText(): String {
		val items = immunisationDetail?.items
		return if (items != null && items.size > 0) {
			resources.getString(R.string.yes)
		} else {
			resources.getString(R.string.no)
		}
	}

	/**
	 * Called after paging or a restore; showHistoryHeader refreshes the page text and both buttons
	 * for the new currentPage.
	 */
	private fun selectImmunisation(index: Int) {
		immunisationDetail = immunisations?.get(index)
		if (historyDetail) {
			showHistoryHeader()
		}
		bindDetails()
	}

	/**
	 * Page 1 is the first entry, so previous is disabled only there.
	 */
	private fun updatePreviousButton() {
		if (currentPage == 1) {
			previousButton?.isEnabled = false
		} else {
			previousButton?.isEnabled = true
		}
	}

	/**
	 * Next is disabled only when currentPage equals the list size; a null list leaves it enabled.
	 */
	private fun updateNextButton() {
		val size = immunisations?.size
		if (size == null || currentPage != size) {
			nextButton?.isEnabled = true
		} else {
			nextButton?.isEnabled = false
		}
	}

	/**
	 * The organisation row is shown only for a non-empty organisationIdVal. The name is looked up
	 * by that id and the activity's patient internal id; if the patient id is missing, the text
	 * keeps its previous value.
	 */
	private fun updateOrganisation() {
		val hasOrganisation = immunisationDetail?.organisationIdVal
			?.length
		if (hasOrganisation != null && hasOrganisation != 0) {
			organisationLayout?.visibility = View.VISIBLE
			immunisationDetail?.organisationIdVal?.let { orgId ->
				activity?.patientDetails?.internalId?.let { patientId ->
					val sharedOrg = GsonProvider.create()
						.getSharedOrganisation(orgId, patientId)
					organisationNameText?.text = sharedOrg?.displayName
				}
			}
		} else {
			organisationLayout?.visibility = View.GONE
		}
	}

	override fun onClick(view: View) {
		when (view.id) {

			R.id.immunisationDetailDialogClose -> {
				dismiss()
			}

			// Pages are 1-based, indices into the history list 0-based
			R.id.immunisationDetailPrevious -> {
				// Going back from page 3 gives page 2 and index 1.
				currentPage--
				index = currentPage - 1
				selectImmunisation(index)
				updatePreviousButton()
			}

			R.id.immunisationDetailNext -> {
				// Going forward from page 2 gives index 2 and page 3; index must be set before
				// currentPage is increased.
				index = currentPage
				currentPage++
				selectImmunisation(index)
				updateNextButton()
			}
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Saves the position so that a recreated dialog reopens on the same history entry.
		outState.putInt("currentPage", currentPage)
		outState.putInt("index", index)
	}

	companion object {

		/**
		 * These helpers pass the value and a fallback text to
		 * ValueHistoryHelper.buildColouredString; the fallback covers a missing value.
		 */
		@JvmStatic
		private fun formatTerm(term: String?): SpannableString =
			ValueHistoryHelper.buildColouredString(term, "No term")

		@JvmStatic
		private fun formatDate(date: String?): SpannableString =
			ValueHistoryHelper.buildColouredString(date, "No date")

		@JvmStatic
		private fun formatAssociatedText(associatedText: String?): SpannableString =
			ValueHistoryHelper.buildColouredString(
				associatedText,
				"No associated text"
			)
	}
}
