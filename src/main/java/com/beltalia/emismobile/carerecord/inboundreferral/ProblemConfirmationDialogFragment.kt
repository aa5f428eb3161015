/*
 * Shows the problems read as a JSON string list from the "linked_problems" argument, and reports
 * which of three controls the user tapped to a result listener. The lifecycle sets the order:
 * onAttach stores the activity, onCreate finds the listener and parses the arguments, onCreateView
 * inflates the binding, and onViewCreated sizes the window and adds one row per problem. onClick
 * always dismisses. When a listener and a usable request code are present, it then sends save as
 * RESULT_OK, cancel as RESULT_CANCELED and keep as unfinished as RESULT_FIRST_USER, each with the
 * activity's intent.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.ProblemConfirmationBinding
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RequestCode

/**
 * Dialog used to confirm the user wants to action the chosen problems on an inbound referral, or when they wish to just keep the episode as unfinished.
 */
class ProblemConfirmationDialogFragment : BaseDialogFragment(), View.OnClickListener {
    /**
     * Raw JSON from the "linked_problems" argument, kept only to be parsed into problems.
     */
    private var linkedProblems: String? = null
    /**
     * Returned with every result; 0 when no arguments are set. Results are suppressed when it
     * equals RequestCode.NO_REQ_CODE.
     */
    private var requestCode = 0
    /**
     * Parsed problem texts; a null list is treated as empty when the rows are built.
     */
    private var problems: MutableList<String?>? = null
    /**
     * Set in onAttach and used for window sizing, for finding the listener and for the intent
     * returned with each result.
     */
    private var activity: Activity? = null
    /**
     * Stays null when the host does not implement the listener, and then a click only dismisses
     * the dialog.
     */
    private var resultListener: BaseDialogFragment.DialogResultListener? = null
    private lateinit var problemsFreeTextContainer: LinearLayout
    private lateinit var binding: ProblemConfirmationBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept in the lateinit field because onViewCreated, which runs after this, reads its
        // views.
        val binding = ProblemConfirmationBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.getRoot()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A listener already set is kept; otherwise the parent fragment is preferred, so a dialog
        // shown from a fragment reports there rather than to the activity.
        if (this.resultListener == null) {
            try {
                // If the host does not implement the listener, the cast throws; the exception is
                // swallowed and the listener stays null.
                this.resultListener = (if (parentFragment != null) parentFragment else activity) as BaseDialogFragment.DialogResultListener?
            } catch (e: Exception) {
                //possible cast exception - ignore
            }
        }
        this.linkedProblems = arguments?.getString("linked_problems")
        // Bundle.getInt yields 0 for a missing key, and null arguments also give 0.
        this.requestCode = arguments?.getInt("requestCode") ?: 0
        this.problems = JsonUtils.fromJson<MutableList<String?>?>(this.linkedProblems, StringListToken().getType())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.activity = context as Activity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = this.activity
        // Window sizing is skipped if no activity was attached.
        if (activity != null) {
            val width = AppUtils.getDialogWidth(activity)
            val height = AppUtils.getDialogHeight(activity)
            AppUtils.setWindowWidth(view, dialog?.window, LinearLayout.LayoutParams.WRAP_CONTENT, width)
            AppUtils.setWindowHeight(view, dialog?.window, height)
        }

        val cancel = binding.btnReferralReasonDialogCancel
        val ok = binding.btnReferralDialogSave
        val keepAsUnfinished = binding.tvKeepAsUnfinished

        problemsFreeTextContainer = binding.llProblemDialogContainer
        cancel.setOnClickListener(this)
        ok.setOnClickListener(this)
        keepAsUnfinished.setOnClickListener(this)

        // Adds one row per problem in list order; an empty or null list leaves the container
        // empty.
        for (problem in this.problems.orEmpty()) {
            val problemView: View =
                getLayoutInflater().inflate(CareRecordResources.LayoutIds.item_problem_dialog, this.problemsFreeTextContainer, false)
            val problemTV = problemView.findViewById<TextView>(CareRecordResources.ViewIds.tv_problem_item_dialog)!!
            // Row text is the localized prefix, a space, then the problem text.
            problemTV.text = AppUtils.getStringResource(CareRecordResources.Strings.problem_prefix) + " " + problem
            this.problemsFreeTextContainer.addView(problemTV)
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        // Dismisses first, so the dialog closes on every click even when no result is sent.
        dismiss()

        // Both conditions must hold; otherwise the click only closes the dialog.
        if (this.resultListener != null && requestCode != RequestCode.NO_REQ_CODE.value) {
            if (id == CareRecordResources.ViewIds.btn_referral_dialog_save) {
                // Passes back the activity's own intent, or null if no activity was attached.
                this.resultListener!!.onResult(
                    requestCode,
                    Activity.RESULT_OK,
                    if (activity != null) activity!!.intent else null
                )
            } else if (id == CareRecordResources.ViewIds.btn_referral_reason_dialog_cancel) {
                this.resultListener!!.onResult(
                    requestCode, Activity.RESULT_CANCELED,
                    if (activity != null) activity!!.intent else null
                )
            } else if (id == CareRecordResources.ViewIds.tv_keep_as_unfinished) {
                this.resultListener!!.onResult(
                    requestCode, Activity.RESULT_FIRST_USER,
                    if (activity != null) activity!!.intent else null
                )
            }
        }
    }

    companion object
}
