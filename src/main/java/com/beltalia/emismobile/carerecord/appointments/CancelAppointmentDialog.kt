/*
 * Collects a note confirming the cancellation of one schedule, stores it as a
 * CancelledPatientSchedule, tells the parent fragment, and may then open the patient outcome
 * actions. The schedule comes from the "appSchedule" argument and the store from GsonProvider,
 * both read in onCreate. The CareRecordActivity host is set in onAttach, so all three are in place
 * before onClick runs. Both buttons lead to onClick, which either validates and saves or just
 * dismisses, while onStart shrinks the window to its content.
 */
package com.beltalia.emismobile.carerecord.appointments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.schedule.callback.ScheduleCallback
import com.beltalia.emismobile.entities.CancelledPatientSchedule
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.entities.PatientOutcomeParams
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.enums.PatientOutcomeEnum
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache

class CancelAppointmentDialog : BaseDialogFragment(), View.OnClickListener {

    companion object CancelAppointmentDialogCompanion

    private var schedule: PatientSchedule? = null
    private var activity: CareRecordActivity? = null
    private var notesField: EditText? = null
    private var confirmCheckBox: AppCompatCheckBox? = null
    private var errorText: TextView? = null
    private var controller: CareRecordStore? = null
    private var parentListener: ScheduleCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.activity = context as CareRecordActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.schedule = requireArguments().getParcelable("appSchedule")
        this.controller = GsonProvider.create()
        // A null parent gives a null listener, but a parent that does not implement
        // ScheduleCallback throws ClassCastException here.
        this.parentListener = parentFragment as ScheduleCallback?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        val window = dialog.window
        if (window != null) {
            // requestFeature must be called before the dialog's content is set, so it runs here,
            // before the view exists.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            // Opens the keyboard with the dialog, since the note must be typed before confirming.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(CareRecordResources.LayoutIds.cancelAppointmentDialog, container, false)

        // Each lookup is cast to a non-null type, so a view missing from the layout fails here.
        val confirmButton = view.findViewById<View>(CareRecordResources.ViewIds.confirmButton) as TextView
        confirmButton.setOnClickListener(this)

        val cancelButton = view.findViewById<View>(CareRecordResources.ViewIds.cancelButton) as TextView
        cancelButton.setOnClickListener(this)

        this.notesField = view.findViewById<View>(CareRecordResources.ViewIds.notesField) as EditText
        this.confirmCheckBox = view.findViewById<View>(CareRecordResources.ViewIds.confirmCheckBox) as AppCompatCheckBox
        this.errorText = view.findViewById<View>(CareRecordResources.ViewIds.errorText) as TextView

        // The checkbox becomes visible only under this flag, and onClick records its state only
        // under the same flag.
        if (UserFeatureFlags.isFeature17EnabledNoUser()) {
            confirmCheckBox?.visibility = View.VISIBLE
        }

        return view
    }

    override fun onStart() {
        super.onStart()

        // shrink the window to wrap content where the view measures smaller than it
        val window = dialog?.window
        val view = view
        if (window != null && view != null) {
            val params = window.attributes
            // Only a fixed pixel size can be replaced. With a window height of 800 and content
            // measuring 500, height becomes WRAP_CONTENT. MATCH_PARENT and WRAP_CONTENT are
            // negative constants, so no measurement falls below them.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val measuredHeight = view.measuredHeight
            if (measuredHeight < params.height) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
            }

            val measuredWidth = view.measuredWidth
            if (measuredWidth < params.width) {
                params.width = WindowManager.LayoutParams.WRAP_CONTENT
            }

            window.attributes = params
        }
    }

    override fun onClick(v: View) {
        val i = v.id
        if (i == CareRecordResources.ViewIds.confirmButton) {

            // An empty note shows the error text and returns, so nothing is saved and the dialog
            // stays open; a later confirm with text hides the error again.
            if (notesField?.text?.toString()?.length != 0) {
                this.errorText?.visibility = View.GONE
            } else {
                this.errorText?.visibility = View.VISIBLE
                return
            }

            // Fields whose source is absent (no slot, no signed-in user, no schedule) keep their
            // defaults.
            val cancelledSchedule = CancelledPatientSchedule()
            val notes = notesField?.text?.toString()
            cancelledSchedule.description = notes
            activity?.slot?.let {
                cancelledSchedule.count = it.slotId
            }
            cancelledSchedule.patientScheduleRef = this.schedule?.id

            val currentUser = UserSessionCache.getUser()

            if (currentUser != null) {
                cancelledSchedule.patientId = currentUser.userId
            }

            schedule?.let {
                cancelledSchedule.slotId = it.tempInt1
            }

            schedule?.id.let {
                cancelledSchedule.scheduleName = it
            }

            if (UserFeatureFlags.isFeature17EnabledNoUser()) {
                cancelledSchedule.enabled = confirmCheckBox?.isChecked == true
            }

            // The save comes first, then the count for the patient and slot, then the parent's
            // callback. A parent that reloads in onSchedule therefore runs after the cancellation
            // has been handed to the store.
            controller?.saveCancelledSchedule(cancelledSchedule)

            activity?.slot?.let { currentSlot ->
                controller?.countMatching(currentSlot.patientId, currentSlot.slotId)
            }

            parentListener?.onSchedule(this.schedule)

            val currentSlot = activity?.slot

            var careEpisodes: List<CareEpisodeWrapper>? = null

            if (currentSlot != null) {
                careEpisodes = controller?.getCareEpisodes(currentSlot.patientId)?.filterNotNull()
            }

            // Looks up the episode linked to the cancelled schedule among this patient's episodes;
            // without a host there is no lookup.
            val currentEpisode: CareEpisodeWrapper? = if (activity == null) null else CareRecordActivity.findEpisodeByGuid(this.schedule?.linkedCareEpisodeId, careEpisodes)

            // Outcome actions open only when four conditions hold: an episode was found, admin
            // outcomes are allowed, the episode needs an outcome sync, and it has action-list or
            // admin outcomes. The params carry the ACTION_LIST outcome and the schedule id.
            if (currentEpisode != null) {
                if (UserFeatureFlags.isPatientAdminOutcomesAllowed()) {
                    val needsSync = activity?.needsOutcomeSync(currentEpisode) == true
                    if (needsSync) {
                        if (activity?.hasActionListOutcomes(currentEpisode) == true || activity?.hasAdminOutcomes(currentEpisode) == true) {
                            val patientOutcomeParams = PatientOutcomeParams("", this.schedule?.id, PatientOutcomeEnum.ACTION_LIST.outcome, null, activity?.patientDetails, currentEpisode, activity?.slot, null, null)
                            activity?.showPatientOutcomeActions(patientOutcomeParams)
                        }
                    }
                }
            }

            dismiss()
        } else if (i == CareRecordResources.ViewIds.cancelButton) {
            dismiss()
        }
    }
}
