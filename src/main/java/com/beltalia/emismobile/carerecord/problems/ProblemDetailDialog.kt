/*
 * Shows one problem entry in a dialog as labelled, coloured lines of text. onCreate reads the
 * entry from the arguments. onCreateView inflates the layout and builds ProblemDetailBinding by
 * looking up every view it needs, throwing if one is absent. onViewCreated then fills the views
 * and shows or hides the end-date and organisation sections. onResume sizes the window, and the
 * close view's click dismisses the dialog. The lateinit binding must be set in onCreateView before
 * onViewCreated reads it, and the entry must be read in onCreate before it is displayed.
 */
package com.beltalia.emismobile.carerecord.problems

import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.ProblemDetailBinding
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisTextView

class ProblemDetailDialog : BaseDialogFragment(), View.OnClickListener{

  /**
   * Assigned in onCreateView; reading it any earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var fragmentProblemDetailBinding :ProblemDetailBinding
  /**
   * Stays null when the bundle holds nothing under "problems"; onViewCreated then fills no text
   * and hides the organisation section.
   */
  private var problem: ProblemsEntry? = null

  private var titleView: TextView? = null
  private var descriptionView: TextView? = null
  private var commentView: TextView? = null
  private var resultView: TextView? = null
  private var notesView: TextView? = null
  private var subtitleView: TextView? = null
  private var extraView: TextView? = null
  private var organisationContainer: LinearLayout? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // requireArguments throws IllegalStateException if no bundle was set;
    // ProblemListAdapter.showProblemDetail stores the entry under this same key.
    problem = requireArguments().getParcelable("problems")
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // A window feature has to be requested before content is put into the window, so this is done
    // while the view is still being created.
    dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
    dialog?.setCanceledOnTouchOutside(true)
    val view = inflater.inflate(CareRecordResources.LayoutIds.problemDetailDialog, container, false)

    // The arguments follow the binding constructor's parameter order, and the root is passed
    // twice. The cast throws ClassCastException if the layout's root is not a LinearLayout.
    fragmentProblemDetailBinding =
      ProblemDetailBinding(
        view as LinearLayout,
        findRequiredView<EmisTextView>(view, CareRecordResources.ViewIds.problemDetailComment),
        findRequiredView<LinearLayout>(view, CareRecordResources.ViewIds.problemDetailNotesContainer),
        findRequiredView<EmisTextView>(view, CareRecordResources.ViewIds.problemDetailNotes),
        findRequiredView<EmisTextView>(view, CareRecordResources.ViewIds.problemDetailCaption),
        findRequiredView<EmisTextView>(view, CareRecordResources.ViewIds.problemDetailSubtitle),
        findRequiredView<EmisTextView>(view, CareRecordResources.ViewIds.problemDetailResult),
        findRequiredView<LinearLayout>(view, CareRecordResources.ViewIds.problemDetailHeaderRow),
        findRequiredView<EmisTextView>(view, CareRecordResources.ViewIds.problemDetailReviewDate),
        findRequiredView<LinearLayout>(view, CareRecordResources.ViewIds.problemDetailOrganisationContainer),
        findRequiredView<EmisTextView>(view, CareRecordResources.ViewIds.problemDetailFooterText),
        findRequiredView<LinearLayout>(view, CareRecordResources.ViewIds.problemDetailBodyRow),
        findRequiredView<EmisTextView>(view, CareRecordResources.ViewIds.problemDetailExtra),
        findRequiredView<EmisTextView>(view, CareRecordResources.ViewIds.problemDetailDescription),
        findRequiredView<EmisTextView>(view, CareRecordResources.ViewIds.problemDetailTitle),
        findRequiredView<EmisTextView>(view, CareRecordResources.ViewIds.problemDetailDialogClose),
        findRequiredView<LinearLayout>(view, CareRecordResources.ViewIds.problemDetailFooterRow),
        view,
        findRequiredView<ScrollView>(view, CareRecordResources.ViewIds.problemDetailScroll)
      )

    return fragmentProblemDetailBinding.root
  }

  // fails like a generated binding when the layout lacks a view
  private fun <T : View> findRequiredView(root: View, id: Int): T {
    // getResourceName can itself throw Resources.NotFoundException if the id is not a known
    // resource.
    return root.findViewById<T>(id) ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Copies the binding's views into nullable fields, which the rest of this method reads through
    // safe calls.
    titleView = fragmentProblemDetailBinding.titleView
    descriptionView = fragmentProblemDetailBinding.descriptionView
    commentView = fragmentProblemDetailBinding.commentView
    subtitleView = fragmentProblemDetailBinding.subtitleView
    resultView = fragmentProblemDetailBinding.resultView
    notesView = fragmentProblemDetailBinding.notesView
    extraView = fragmentProblemDetailBinding.extraView
    organisationContainer = fragmentProblemDetailBinding.organisationContainer

    // onClick checks the id, so only the close view dismisses the dialog.
    fragmentProblemDetailBinding.closeButton.setOnClickListener(this)

    if (problem != null) {

      // The title is type and category joined by a space, with no label. For example, type
      // "Active" and category "Significant" give "Active Significant".
      if (titleView != null) {
        val text = SpannableStringBuilder()
        val typeString = toSpannable(problem!!.type)
        val catString = toSpannable(problem!!.category)

        text.append(typeString)
        text.append(" ")
        text.append(catString)

        titleView!!.text = text
      }

      // Each line pairs a label string resource with the entry's value through the shared
      // colouring helper.
      descriptionView?.text = ValueHistoryHelper.buildColouredString(problem!!.term, getString(CareRecordResources.Strings.problemTermLabel))

      commentView?.text = ValueHistoryHelper.buildColouredString(problem!!.associatedText, getString(CareRecordResources.Strings.problemAssociatedTextLabel))

      subtitleView?.text = ValueHistoryHelper.buildColouredString(problem!!.onsetDate, getString(CareRecordResources.Strings.problemOnsetDateLabel))

      // The last review date is always written, but the branch below decides whether it is shown.
      fragmentProblemDetailBinding.reviewDateView?.text= problem!!.lastReviewDate

      // A null or empty end date counts as ongoing: the review date is shown and the notes
      // container is hidden. Any other end date shows the notes container with the end date in it.
      // In that case the review date's visibility is left as it is.
      if (problem!!.endDate == null || problem!!.endDate!!.isEmpty()) {
        fragmentProblemDetailBinding.reviewDateView?.visibility = View.VISIBLE
        fragmentProblemDetailBinding.notesContainer?.visibility = View.GONE
      } else {
        fragmentProblemDetailBinding.notesContainer?.visibility = View.VISIBLE
        notesView?.text = ValueHistoryHelper.buildColouredString(problem!!.endDate, getString(CareRecordResources.Strings.problemEndDateLabel))
      }
    }

    // This check sits outside the null check above; a null problem makes the safe call yield null,
    // which hides the container.
    if (problem?.organisationIdVal?.isNotEmpty() == true) {
      organisationContainer?.visibility = View.VISIBLE
      // The extra view shows the entry's notes, not the organisation id that the check above
      // tests.
      extraView?.text =  problem?.notes
    } else {
      organisationContainer?.visibility = View.GONE
    }
  }

  override fun onResume() {
    super.onResume()

    // If getInstance returns null, the window keeps the size it already had.
    val application = EMISMobileApplication.getInstance()
    if (application != null) {
      // dynamically sets dialog display size on runtime
      val width: Int
      val height: Int
      // On a tablet the width is half the screen; on a phone it is the full display width. For
      // example, a tablet with a 1200×800 screen gets a 600×400 dialog.
      if (AppUtils.isTablet()) {
        width = application.screenWidth / 2
      } else {
        width = application.resources.displayMetrics.widthPixels
      }
      height = application.screenHeight / 2
      val window = dialog?.window
      window?.setLayout(width, height)
      window?.setGravity(Gravity.CENTER)
    }
  }

  /**
   * Passes an empty label, so the result holds only the coloured value.
   */
  private fun toSpannable(string: String?) : SpannableString {
    val text = ValueHistoryHelper.buildColouredString(string, "")

    return text
  }



  override fun onClick(v: View) {
    if (v.id == CareRecordResources.ViewIds.problemDetailDialogClose) {
      dismiss()
    }
  }

  companion object
}
