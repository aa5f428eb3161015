/*
 * Shows one referral entry in a dialog hosted by CareRecordActivity, reading the entry and a
 * self-referral flag from the fragment arguments in onCreate. onCreateView and onViewCreated test
 * the same condition (referral-details flag on and self-referral true), so the inflated layout and
 * the view ids looked up always belong together. The self-referral layout gets plain text fields
 * plus linked-problem rows built in code; the other layout gets labelled coloured strings and an
 * optional shared-organisation line. onAttach stores the activity that later steps read for
 * strings, colours and window sizing, and the close button dismisses through onClick.
 */
package com.beltalia.emismobile.carerecord.referraldialog

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.ReferralEntry
import com.beltalia.emismobile.entities.referral.detail.LinkedProblem
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.resources.ResourceConstants

class ReferralDetailDialog : BaseDialogFragment(), View.OnClickListener{

    /**
     * Parcelable entry from the arguments; null if the "referral" key is absent, in which case
     * every field below is left blank.
     */
    private var referralEntry : ReferralEntry? = null
    /**
     * Host activity set in onAttach; used as the Context for resources, colours and the row views
     * created in addProblemRows.
     */
    private var activity : CareRecordActivity? = null

    private var clinicalTermText: TextView? = null
    private var urgencyText : TextView? = null
    private var fromText: TextView? = null
    private var dateText: TextView? = null
    private var toText : TextView? = null
    private var sharedOrgText : TextView? = null
    private var sharedOrgLayout : LinearLayout? = null
    private var emptyProblemsText : TextView? = null
    private var emptyProblemsLayout: LinearLayout? = null
    private var problemsContainer : LinearLayout? = null
    private var serviceTypeText: TextView? = null
    private var commentText: TextView? = null

    /**
     * Problems grouped by status; these stay null until groupLinkedProblems finds a non-null
     * linkedProblems list.
     */
    private var primaryProblems : ArrayList<LinkedProblem>? = null
    private var secondaryProblems: ArrayList<LinkedProblem>? = null
    private var tertiaryProblems : ArrayList<LinkedProblem>? = null

    private var isSelfReferral : Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException when the fragment was created without an
        // arguments bundle.
        referralEntry = requireArguments().getParcelable("referral")
        // A missing key reads as false, so callers that omit it get the standard referral layout.
        isSelfReferral = requireArguments().getBoolean("isSelfReferral")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Requested here, before the view is set as the dialog content, since a window feature can
        // only be requested before content is added.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)
        // Must stay in step with the check in onViewCreated; the two layouts have different view
        // ids.
        if(UserFeatureFlags.isReferralDetailsAllowed() && isSelfReferral == true) {
            return inflater.inflate(CareRecordResources.LayoutIds.dialog_self_referral_detail, container, false)
        }else{
            return inflater.inflate(CareRecordResources.LayoutIds.dialog_referral_detail, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Same test as onCreateView. If they ever differed, findViewById would return null for ids
        // in the other layout, and the `as TextView` casts in the else branch would throw.
        if(UserFeatureFlags.isReferralDetailsAllowed() && isSelfReferral == true){
            clinicalTermText = view.findViewById(CareRecordResources.ViewIds.referral_clinical_term)
            emptyProblemsText = view.findViewById(CareRecordResources.ViewIds.no_linked_problems_text)
            emptyProblemsLayout = view.findViewById(CareRecordResources.ViewIds.linked_problems_layout)
            problemsContainer  = view.findViewById(CareRecordResources.ViewIds.linked_problems_container)
            dateText = view.findViewById(CareRecordResources.ViewIds.referral_date)
            toText = view.findViewById(CareRecordResources.ViewIds.referral_to)
            urgencyText = view.findViewById(CareRecordResources.ViewIds.referral_urgency)
            serviceTypeText = view.findViewById(CareRecordResources.ViewIds.referral_service_type)
            commentText = view.findViewById(CareRecordResources.ViewIds.referral_comment)

            val closeButton = view.findViewById<TextView>(CareRecordResources.ViewIds.referral_close)
            closeButton.setOnClickListener(this)

            clinicalTermText?.text = referralEntry?.referralDetail?.clinicalTerm
            // Stored dates use the "yyyy-MM-dd HH:mm:ss" pattern and are shown as day, short month
            // name and four-digit year.
            dateText?.text = DateTimeUtils.reformatDate(referralEntry?.date, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy")
            toText?.text = referralEntry?.to
            urgencyText?.text = referralEntry?.urgency
            commentText?.text = referralEntry?.referralDetail?.comment

            // Only the exact raw value "SelfReferral" is turned into readable text; any other
            // value, or null, is shown as it is.
            if(referralEntry?.referralDetail?.serviceTypeRequested == "SelfReferral"){
                serviceTypeText?.text = "Self Referral"
            }else{
                serviceTypeText?.text = referralEntry?.referralDetail?.serviceTypeRequested
            }

            // Must run before the emptiness test below, because the three lists are null until
            // they are grouped.
            groupLinkedProblems()

            // The flag is already true in this branch, so this shows the empty-state text only
            // when all three groups are null or empty.
            if((!UserFeatureFlags.isReferralDetailsAllowed() || primaryProblems.isNullOrEmpty()) &&
                secondaryProblems.isNullOrEmpty() &&
                tertiaryProblems.isNullOrEmpty()){
                emptyProblemsText?.visibility = View.VISIBLE
                emptyProblemsLayout?.visibility = View.GONE
            }else{

                emptyProblemsText?.visibility = View.GONE
                emptyProblemsLayout?.visibility = View.VISIBLE
                // Rows are appended in group order: active, then past, then health administration.
                addProblemRows(primaryProblems)
                addProblemRows(secondaryProblems)
                addProblemRows(tertiaryProblems)
            }

        }else{
            clinicalTermText = view.findViewById(CareRecordResources.ViewIds.referral_clinical_term) as TextView
            urgencyText = view.findViewById(CareRecordResources.ViewIds.referral_urgency) as TextView
            fromText = view.findViewById(CareRecordResources.ViewIds.referral_from) as TextView
            dateText = view.findViewById(CareRecordResources.ViewIds.referral_date) as TextView
            toText = view.findViewById(CareRecordResources.ViewIds.referral_to) as TextView
            sharedOrgText = view.findViewById(CareRecordResources.ViewIds.referral_shared_org_name) as TextView
            sharedOrgLayout = view.findViewById(CareRecordResources.ViewIds.referral_shared_org_layout) as LinearLayout

            val closeButton = view.findViewById<TextView>(CareRecordResources.ViewIds.referral_close)
            closeButton.setOnClickListener(this)

            var term = referralEntry?.term
            // Labels come from the activity's resources; if activity is null the label argument is
            // null.
            clinicalTermText?.setText(ValueHistoryHelper.buildColouredString(term, activity?.resources?.getString(CareRecordResources.Strings.referral_term_label)))

            // Urgency
            var urgency = referralEntry?.urgency
            urgencyText?.setText(ValueHistoryHelper.buildColouredString(urgency, activity?.resources?.getString(CareRecordResources.Strings.referral_urgency_label)))

            // From
            var from = referralEntry?.from
            // The lowercased party is compared with the blank-party resource string. On a match it
            // is replaced with "", so a placeholder party shows as empty. The resource string
            // itself is not lowercased.
            if (from != null && from.toLowerCase() == activity?.resources?.getString(CareRecordResources.Strings.referral_blank_party_value)) {
                from = ""
            }
            fromText?.setText(ValueHistoryHelper.buildColouredString(from, activity?.resources?.getString(CareRecordResources.Strings.referral_from_label)))

            // Date
            var date = DateTimeUtils.reformatDate(referralEntry?.date, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy")
            dateText?.setText(ValueHistoryHelper.buildColouredString(date, activity?.resources?.getString(CareRecordResources.Strings.referral_date_label)))

            // To
            var to: String? = ""
            // `to` starts as "" and takes referralTo only when that is null or not the blank-party
            // value. A null referralTo therefore stays null rather than becoming "".
            val referralTo = referralEntry?.to
            if (referralTo == null || referralTo.toLowerCase() != activity?.resources?.getString(CareRecordResources.Strings.referral_blank_party_value)) {
                to = referralTo
            }
            toText?.setText(ValueHistoryHelper.buildColouredString(to, activity?.resources?.getString(CareRecordResources.Strings.referral_to_label)))

            //Shared Organisation
            if( (referralEntry?.organisationIdVal?.length?:0) > 0 ){
                sharedOrgLayout?.visibility = View.VISIBLE
                sharedOrgText?.text = referralEntry?.sharedOrgName
            }else{
                sharedOrgLayout?.visibility = View.GONE
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the dialog is attached to any host other than
        // CareRecordActivity.
        activity = (context as CareRecordActivity)
    }

    override fun onResume() {
        super.onResume()

        // Sizing happens in onResume, when the dialog window exists and the view has been created.
        if(UserFeatureFlags.isReferralDetailsAllowed()){
            activity?.let { context->
                var width : Int = 0
                // Tablets use the AppUtils dialog width; phones use the full screen width in
                // pixels.
                if(AppUtils.isTablet()){
                    width = AppUtils.getDialogWidth(context)
                }else{
                    width = context.resources.displayMetrics.widthPixels
                }

                val height = AppUtils.getDialogHeight(context)
                AppUtils.setWindowWidth(view, dialog?.window, width, width)
                AppUtils.setWindowHeight(view, dialog?.window, height)
            }
        }else {
            // With the flag off, the dialog takes half the screen each way. For example, a
            // 1080×1920 screen gives a centred 540×960 window.
            val app = EMISMobileApplication.getInstance()
            app?.let { emisApp ->
                val width = emisApp.screenWidth / 2
                val height = emisApp.screenHeight / 2
                val window: Window? = getDialog()?.getWindow()
                window?.setLayout(width, height)
                window?.setGravity(Gravity.CENTER)
            }
        }
    }

    override fun onClick(v: View) {
        // The close button is the only view registered with this listener in either layout.
        if(v.id == CareRecordResources.ViewIds.referral_close){
            dismiss()
        }
    }

    /**
     * Each problem appends two children to problemsContainer: an empty vertical LinearLayout that
     * has only the problem_row_margin on every side, then a horizontal row holding the name and
     * the onset date.
     */
    private fun addProblemRows(linkedProblems: ArrayList<LinkedProblem>?) {
        linkedProblems?.let {
            for(linkedProblem in it){
                val problemName = TextView(activity)
                val onSetDate = TextView(activity)
                val verticalListItem = LinearLayout(activity)
                verticalListItem.orientation = LinearLayout.VERTICAL


                // Weights 3.5 and 1.5 out of the row's weightSum of 5 split the spare width 70/30
                // between the name and the date.
                problemName.layoutParams = LinearLayout.LayoutParams(
                    ResourceConstants.rowCount,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                (problemName.layoutParams as LinearLayout.LayoutParams).weight = 3.5f

                onSetDate.layoutParams = LinearLayout.LayoutParams(
                    ResourceConstants.rowCount,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                (onSetDate.layoutParams as LinearLayout.LayoutParams).weight = 1.5f
                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                // setMargins takes pixels, so the integer resource is applied as a raw pixel
                // value.
                layoutParams.setMargins(resources.getInteger(CareRecordResources.IntegerRes.problem_row_margin),
                    resources.getInteger(CareRecordResources.IntegerRes.problem_row_margin),
                    resources.getInteger(CareRecordResources.IntegerRes.problem_row_margin),
                    resources.getInteger(CareRecordResources.IntegerRes.problem_row_margin))

                verticalListItem.layoutParams = layoutParams


                // For example, displayName "Asthma" with status S gives "Asthma [S]".
                val rowText = linkedProblem.displayName + " [" + linkedProblem.status + "]"
                val s = SpannableString(rowText)
                // Colour the problem name part of the row text
                activity?.let { context ->
                    val color: Int = ContextCompat.getColor(context, CareRecordResources.ColorResources.linked_problem_name_color)
                    // The span ends at displayName.length, so only the name part (the first 6
                    // characters of "Asthma [S]") gets linked_problem_name_color. The bracketed
                    // status keeps the view's base colour.
                    s.setSpan(
                        ForegroundColorSpan(color),
                        ResourceConstants.rowCount,
                        linkedProblem.displayName.length,
                        ResourceConstants.rowCount
                    )
                }
                problemName.text = s
                // Onset dates use a different input pattern, with a literal 'T' between date and
                // time, than the referral date above.
                onSetDate.text = DateTimeUtils.reformatDate(
                    linkedProblem.onSetDate,
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "dd-MMM-yyyy"
                )
                // This base colour covers the whole text; the span set earlier overrides it for
                // the name part.
                activity?.let {
                    problemName.setTextColor(ContextCompat.getColor(it, CareRecordResources.ColorResources.linked_problem_text_color))
                }
                problemName.textSize = 16f
                onSetDate.textSize = 16f

                onSetDate.gravity = Gravity.END

                val horizontalListItem = LinearLayout(activity)
                horizontalListItem.weightSum = 5f
                horizontalListItem.orientation = LinearLayout.HORIZONTAL

                horizontalListItem.addView(problemName)
                horizontalListItem.addView(onSetDate)

                // The spacer is added before its row, so each row sits below its own margin block.
                problemsContainer?.addView(verticalListItem)
                problemsContainer?.addView(horizontalListItem)
            }
        }
    }

    /**
     * Group linked ReferralDetailItems Problems based on status.
     */
    private fun groupLinkedProblems() {
       // The three lists are created fresh on each call, so a second call does not duplicate
       // entries. Statuses equal to none of the three constants are dropped. Comparisons are exact
       // and case-sensitive.
       val referralDetail = referralEntry?.referralDetail
       referralDetail?.let {
           val linkedProblems  = referralDetail.linkedProblems
           linkedProblems?.let{

               primaryProblems = ArrayList()
               secondaryProblems = ArrayList()
               tertiaryProblems = ArrayList()

               for(linkedProblem in it){
                   if(linkedProblem.status == ResourceConstants.activeLabel){
                       primaryProblems?.add(linkedProblem)
                   }else if(linkedProblem.status == ResourceConstants.pastLabel){
                       secondaryProblems?.add(linkedProblem)
                   }else if(linkedProblem.status == ResourceConstants.healthAdministrationKey){
                       tertiaryProblems?.add(linkedProblem)
                   }
               }
           }
       }
    }

    companion object {
    }
}
