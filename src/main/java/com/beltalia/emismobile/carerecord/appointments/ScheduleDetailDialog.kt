/*
 * Shows a read-only dialog with the details of one patient schedule, which is passed as a
 * parcelable under the argument key "patientSchedule". onCreate reads that schedule and creates
 * the lookup store. onCreateView inflates the layout, resolves every child view and packs them
 * into the binding. onViewCreated then copies the binding's views into nullable fields and fills
 * each one through ValueHistoryHelper.buildColouredString with a placeholder label, resolving ids
 * through the store where needed. The binding is lateinit, so onCreateView must run before
 * onViewCreated. onResume sizes the window, and onClick dismisses the dialog.
 */
package com.beltalia.emismobile.carerecord.appointments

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
import com.beltalia.emismobile.carerecord.binding.ScheduleDetailBinding
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.DateFormatter
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.carerecord.recurrence.RecurrenceCalculator
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Read-only dialog that shows the details of a single patient schedule.
 */
class ScheduleDetailDialog : BaseDialogFragment(), View.OnClickListener {

    companion object

    /**
     * Resolves the linked episode, location and slot-type ids to display text; every use is a safe
     * call, so while it is null those rows get null values.
     */
    private var lookupRepository: CareRecordStore? = null
    /**
     * Stays null when the argument is missing, and then onViewCreated fills no detail rows and
     * only sets the close title.
     */
    private var patientSchedule: PatientSchedule? = null

    // View holders
    private var startDateView: TextView? = null
    private var nextOccurrenceView: TextView? = null
    private var lastAppointmentView: TextView? = null
    private var endDateView: TextView? = null
    private var visitDurationView: TextView? = null
    private var travelTimeView: TextView? = null
    private var timeBandView: TextView? = null
    private var locationView: TextView? = null
    private var reasonView: TextView? = null
    private var slotTypeView: TextView? = null
    private var notesView: TextView? = null
    /**
     * Row that is hidden when there is no active session, so the episode lookup never runs in that
     * case.
     */
    private var episodeRow: LinearLayout? = null
    private var closeButtonTitleView: TextView? = null
    private var serviceView: TextView? = null
    private var episodeView: TextView? = null
    private var dependencyView: TextView? = null
    private var scheduleTypeView: TextView? = null
    private var titleView: TextView? = null
    /**
     * Assigned only in onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fragmentScheduleDetailBinding: ScheduleDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lookupRepository = GsonProvider.create()
        // requireArguments throws IllegalStateException when the fragment has no arguments bundle;
        // a missing key just yields null.
        val args = requireArguments()
        patientSchedule = args.getParcelable("patientSchedule")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val dialog = getDialog()
        // Requesting the no-title feature only takes effect before the window's content is set,
        // which is why it is done here, before the view is returned.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)

        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        val layoutView = inflater.inflate(R.layout.fragment_schedule_detail, container, false)

        // Looks up a child view, failing with the id's resource name when it is missing
        fun <T : View> requireChild(id: Int): T = layoutView.findViewById(id)
            ?: throw NullPointerException(
                "Missing required view with ID: " + layoutView.resources.getResourceName(id),
            )

        // A layout without one of these ids fails right here with the id's resource name, not
        // later as a null view.
        val dependencyView = requireChild<EmisTextView>(R.id.schedule_detail_dependency)
        val titleView = requireChild<EmisTextView>(R.id.schedule_detail_title)
        val closeButton = requireChild<EmisTextView>(R.id.schedule_detail_dialog_close)
        val closeButtonTitleView = requireChild<EmisTextView>(R.id.schedule_detail_dialog_close_title)
        val contentLayout = requireChild<LinearLayout>(R.id.schedule_detail_content)
        val lastAppointmentView = requireChild<EmisTextView>(R.id.schedule_detail_last_appointment)
        val episodeView = requireChild<EmisTextView>(R.id.schedule_detail_episode)
        val episodeRow = requireChild<LinearLayout>(R.id.schedule_detail_episode_row)
        val locationView = requireChild<EmisTextView>(R.id.schedule_detail_location)
        val nextOccurrenceView = requireChild<EmisTextView>(R.id.schedule_detail_next_occurrence)
        val notesView = requireChild<EmisTextView>(R.id.schedule_detail_notes)
        val endDateView = requireChild<EmisTextView>(R.id.schedule_detail_end_date)
        val travelTimeView = requireChild<EmisTextView>(R.id.schedule_detail_travel_time)
        val visitDurationView = requireChild<EmisTextView>(R.id.schedule_detail_visit_duration)
        val reasonView = requireChild<EmisTextView>(R.id.schedule_detail_reason)
        // The inflated root must be a LinearLayout or this cast throws ClassCastException.
        val rootLayout = layoutView as LinearLayout
        val scheduleTypeView = requireChild<EmisTextView>(R.id.schedule_detail_schedule_type)
        val serviceView = requireChild<EmisTextView>(R.id.schedule_detail_service)
        val slotTypeView = requireChild<EmisTextView>(R.id.schedule_detail_slot_type)
        val startDateView = requireChild<EmisTextView>(R.id.schedule_detail_start_date)
        val timeBandView = requireChild<EmisTextView>(R.id.schedule_detail_time_band)

        // Arguments are matched by position and most share the EmisTextView type, so swapping two
        // of them still compiles but wires the wrong view to a property.
        this.fragmentScheduleDetailBinding = ScheduleDetailBinding(
            rootLayout, dependencyView, titleView, closeButton,
            closeButtonTitleView, contentLayout, lastAppointmentView, episodeView, episodeRow,
            locationView, nextOccurrenceView, notesView, endDateView, travelTimeView,
            visitDurationView, reasonView, rootLayout, scheduleTypeView, serviceView,
            slotTypeView, startDateView, timeBandView,
        )

        return this.fragmentScheduleDetailBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fields are nullable, so each fill below is wrapped in a safe let.
        titleView = fragmentScheduleDetailBinding.scheduleDetailTitle
        serviceView = fragmentScheduleDetailBinding.scheduleDetailService
        episodeRow = fragmentScheduleDetailBinding.scheduleDetailEpisodeRow
        episodeView = fragmentScheduleDetailBinding.scheduleDetailEpisode
        dependencyView = fragmentScheduleDetailBinding.scheduleDetailDependency
        scheduleTypeView = fragmentScheduleDetailBinding.scheduleDetailScheduleType
        startDateView = fragmentScheduleDetailBinding.scheduleDetailStartDate
        lastAppointmentView = fragmentScheduleDetailBinding.scheduleDetailLastAppointment
        nextOccurrenceView = fragmentScheduleDetailBinding.scheduleDetailNextOccurrence
        endDateView = fragmentScheduleDetailBinding.scheduleDetailEndDate
        visitDurationView = fragmentScheduleDetailBinding.scheduleDetailVisitDuration
        travelTimeView = fragmentScheduleDetailBinding.scheduleDetailTravelTime
        timeBandView = fragmentScheduleDetailBinding.scheduleDetailTimeBand
        locationView = fragmentScheduleDetailBinding.scheduleDetailLocation
        slotTypeView = fragmentScheduleDetailBinding.scheduleDetailSlotType
        reasonView = fragmentScheduleDetailBinding.scheduleDetailReason
        notesView = fragmentScheduleDetailBinding.scheduleDetailNotes

        val closeButton: EmisTextView = fragmentScheduleDetailBinding.scheduleDetailDialogClose
        closeButtonTitleView = fragmentScheduleDetailBinding.scheduleDetailDialogCloseTitle
        // The fragment itself is the listener, and onClick filters by view id.
        closeButton.setOnClickListener(this)

        patientSchedule?.let { schedule ->
            titleView?.let { tv ->
                // Falls back to the recurrence pattern's description when there is no name
                var title = patientSchedule?.tempText2
                // When tempText2 is null or empty, the recurrence pattern's description is used;
                // if both are missing the title stays null or empty.
                if (title.isNullOrEmpty()) {
                    val pattern = patientSchedule?.recurrencePattern
                    if (pattern != null && pattern.description != null) {
                        title = pattern.description
                    }
                }
                tv.text = title
            }
            serviceView?.let { sv ->
                val serviceText = ValueHistoryHelper.buildColouredString(
                    schedule.tempText3,
                    "No service",
                )
                sv.text = serviceText
            }
            // Without an active session the episode row is hidden instead of being filled.
            if (AppUtils.hasActiveSession()) {
                episodeView?.let { ev ->
                    val episodeText: String? =
                        schedule.linkedCareEpisodeId?.let { lookupRepository?.lookupValue(it) }
                    ev.text = ValueHistoryHelper.buildColouredString(
                        episodeText,
                        "No linked care episode",
                    )
                }
            } else {
                episodeRow?.setVisibility(View.GONE)
            }
            dependencyView?.let { dv ->
                dv.text = ValueHistoryHelper.buildColouredString(
                    schedule.dependency,
                    "No dependency",
                )
            }
            scheduleTypeView?.let { stv ->
                stv.text = ValueHistoryHelper.buildColouredString(
                    schedule.tempText2,
                    "Custom schedule",
                )
            }
            // Converts the stored ISO-style timestamp to day, short month name and four-digit
            // year, which drops the time part.
            startDateView?.let { sdv ->
                sdv.text = ValueHistoryHelper.buildColouredString(
                    DateTimeUtils.reformatDate(
                        schedule.startDate,
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "dd-MMM-yyyy",
                    ),
                    "No start date",
                )
            }
            // Last appointment and next occurrence go through two different DateFormatter methods,
            // one for a date only and one for a date with time.
            lastAppointmentView?.let { lav ->
                lav.text = ValueHistoryHelper.buildColouredString(
                    DateFormatter.formatIsoDateForDisplay(schedule.lastAppointment),
                    "No last appointment",
                )
            }
            nextOccurrenceView?.let { niv ->
                val occurrence = schedule.nextOccurrence
                val formattedOccurrence = DateFormatter.formatDateTimeForDisplay(occurrence)
                niv.text = ValueHistoryHelper.buildColouredString(
                    formattedOccurrence,
                    "No next occurrence",
                )
            }
            // There are three cases: an explicit end date is reformatted like the start date; an
            // empty one with feature 7 off is replaced by the recurrence's last occurrence; an
            // empty one with feature 7 on stays empty and goes in with the "Open ended" label.
            endDateView?.let { edv ->
                var endDateStr = patientSchedule?.endDate
                if (TextUtils.isEmpty(endDateStr)) {
                    // Without an explicit end date, show the last occurrence of the recurrence
                    if (!UserFeatureFlags.isFeature7Enabled()) {
                        // The schedule is passed as the nullable field; when the calculator
                        // returns null, endDateStr keeps its empty value.
                        val lastOccurrence = RecurrenceCalculator.lastOccurrence(patientSchedule)
                        if (lastOccurrence != null) {
                            // lastOccurrence.time is formatted straight to the display pattern,
                            // because no parsing step is needed here.
                            endDateStr = DateTimeUtils.formatDate(lastOccurrence.time, "dd-MMM-yyyy")
                        }
                    }
                } else {
                    endDateStr = DateTimeUtils.reformatDate(
                        endDateStr,
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "dd-MMM-yyyy",
                    )
                }
                edv.text = ValueHistoryHelper.buildColouredString(
                    endDateStr,
                    "Open ended",
                )
            }
            // String.valueOf never returns null: a zero becomes "0" and a null reference becomes
            // "null", so this row always passes a non-null string.
            visitDurationView?.let { vdv ->
                vdv.text = ValueHistoryHelper.buildColouredString(
                    java.lang.String.valueOf(schedule.visitDuration),
                    "No predicted visit duration",
                )
            }
            // Same conversion as the visit duration, so the travel time also always passes a
            // non-null string.
            travelTimeView?.let { ttv ->
                ttv.text = ValueHistoryHelper.buildColouredString(
                    java.lang.String.valueOf(schedule.predictedTravelTime),
                    "No predicted travel time",
                )
            }
            timeBandView?.let { tbv ->
                tbv.text = ValueHistoryHelper.buildColouredString(
                    schedule.timeBand,
                    "No time band",
                )
            }
            // A null location id, a null store or an unknown location all give a null display
            // name.
            locationView?.let { lv ->
                val locationId = schedule.locationId
                lv.text = ValueHistoryHelper.buildColouredString(
                    if (locationId != null) lookupRepository?.getLocation(locationId)?.displayName else null,
                    "No location",
                )
            }
            slotTypeView?.let { stv2 ->
                val slotTypeId = schedule.slotTypeId
                // Resolved the same way as the location: a missing id, store or slot type gives
                // null.
                val slotTypeName = if (slotTypeId != null) {
                    lookupRepository?.getSlotType(slotTypeId)?.displayName
                } else {
                    null
                }
                stv2.text = ValueHistoryHelper.buildColouredString(
                    slotTypeName,
                    "No slot type",
                )
            }
            reasonView?.let { rv ->
                rv.text = ValueHistoryHelper.buildColouredString(
                    schedule.reason,
                    "No reason",
                )
            }
            notesView?.let { nv ->
                nv.text = ValueHistoryHelper.buildColouredString(
                    schedule.notes,
                    "No notes",
                )
            }
        }

        // Runs even when there is no schedule; the close label switches on the same feature flag
        // that controls the end-date fallback.
        closeButtonTitleView?.setText(
            if (UserFeatureFlags.isFeature7Enabled()) {
                R.string.schedule_detail_close_feature_enabled
            } else {
                R.string.schedule_detail_close_default
            },
        )
    }

    /**
     * The window is sized on each resume, once the dialog's window exists; if the application
     * instance is null, the window keeps its default layout.
     */
    override fun onResume() {
        super.onResume()
        val app = EMISMobileApplication.getInstance()
        if (app != null) {
            // On a tablet the width is half the app's screenWidth, otherwise the full display
            // width. For example, a tablet with screenWidth 1600 and screenHeight 1000 gets an 800
            // by 500 window.
            val width = if (AppUtils.isTablet()) app.screenWidth / 2 else app.resources.displayMetrics.widthPixels
            val height = app.screenHeight / 2
            val window = dialog?.window
            window?.setLayout(width, height)
            window?.setGravity(Gravity.CENTER)
        }
    }

    /**
     * Only the close view triggers a dismiss; clicks from any other view routed here are ignored.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.schedule_detail_dialog_close) {
            dismiss()
        }
    }
}
