/*
 * Lists the cached schedules for the patient in the host activity's current slot. The list has a
 * header showing the count, an empty-state text and a warning line, and tapping a row opens the
 * add-schedule form. onAttach stores the CareRecordActivity host, and its slot supplies the
 * patient id that loadSchedules passes to CareRecordCache. onCreateView builds the binding,
 * onViewCreated copies its views into fields, and onResume loads and draws the list. Both
 * ScheduleCallback methods clear the cache and call reloadSchedules, which repeats the
 * load-then-show steps.
 */
package com.beltalia.emismobile.carerecord.appointments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.AppointmentScheduleBinding
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.adapter.ScheduleAdapter
import com.beltalia.emismobile.carerecord.addschedule.AddAppointmentScheduleFragment
import com.beltalia.emismobile.carerecord.schedule.callback.ScheduleCallback
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.enums.RecurrenceEnum
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

class AppointmentScheduleFragment : Fragment(), ScheduleAdapter.ScheduleItemClickListener, ScheduleCallback {

    /**
     * Set in onAttach and null before it; every use goes through a null check, so calls made
     * without a host skip the host steps.
     */
    private var activity: CareRecordActivity? = null
    private var schedules: List<PatientSchedule>? = null
    private var recyclerView: RecyclerView? = null
    private var emptyText: TextView? = null
    private var warningText: TextView? = null

    /**
     * Binding for the view.
     * Lateinit usage is acceptable as the binding is initialized in onCreateView
     */
    private lateinit var fragmentAppointmentScheduleBinding: AppointmentScheduleBinding

    /**
     * Uses getActivity() rather than the activity field, so the screen is tracked only while a
     * host is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contextLocal = getActivity()
        if (contextLocal != null) {
            AnalyticsHelper.trackScreen(contextLocal, "Appointment Schedule Screen")
        }
    }

    /**
     * Each required view is looked up in turn, and viewId keeps the ID of the latest lookup. If a
     * view is missing, the exception names that view. The binding is built only when all four
     * views are found, and the root must be a LinearLayout or the cast fails.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(CareRecordResources.LayoutIds.appointmentSchedule, container, false)

        var viewId: Int
        viewId = CareRecordResources.ViewIds.recyclerView
        val recyclerViewLocal = view.findViewById<EmisRecyclerView>(viewId)
        if (recyclerViewLocal != null) {
            viewId = CareRecordResources.ViewIds.emptyText
            val emptyTextLocal = view.findViewById<EmisTextView>(viewId)
            if (emptyTextLocal != null) {
                viewId = CareRecordResources.ViewIds.warningText
                val warningTextLocal = view.findViewById<EmisTextView>(viewId)
                if (warningTextLocal != null) {
                    viewId = CareRecordResources.ViewIds.headerText
                    val headerTextLocal = view.findViewById<EmisTextView>(viewId)
                    if (headerTextLocal != null) {
                        fragmentAppointmentScheduleBinding = AppointmentScheduleBinding(view as LinearLayout, recyclerViewLocal, emptyTextLocal, warningTextLocal, headerTextLocal)
                        return fragmentAppointmentScheduleBinding.root
                    }
                }
            }
        }

        // Reached only when a lookup returned null; e.g. if emptyText is missing, viewId still
        // holds emptyText's ID, even though the recycler was found.
        throw NullPointerException("Missing required view with ID: ".plus(view.getResources().getResourceName(viewId)))

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.recyclerView = fragmentAppointmentScheduleBinding.recyclerView
        // Turns off nested scrolling so the list does not dispatch nested scroll events to a
        // scrolling parent.
        recyclerView?.setNestedScrollingEnabled(false)
        this.emptyText = fragmentAppointmentScheduleBinding.emptyText
        this.warningText = fragmentAppointmentScheduleBinding.warningText
    }

    /**
     * Runs on every return to the foreground, so cache changes made while another screen was shown
     * appear without a callback.
     */
    override fun onResume() {
        super.onResume()
        this.schedules = loadSchedules()
        showSchedules()

        val activity = activity
        activity?.invalidateOptionsMenu()
        activity?.setHeaderExpanded(false)
        retainInstance = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is any other activity type.
        this.activity = context as CareRecordActivity
    }

    /**
     * Returns null, without touching the cache, when there is no host or the host has no slot;
     * showSchedules treats that like an empty list.
     */
    private fun loadSchedules(): List<PatientSchedule>? {

        val currentSlot = activity?.slot ?: return null

        val patientId = currentSlot.patientId

        return CareRecordCache.getPatientSchedules(patientId)
    }

    /**
     * With at least one schedule it shows the header, the list and possibly the warning, and hides
     * the empty text. With null or no schedules it shows the empty text and hides the list,
     * leaving the header and warning as they were.
     */
    private fun showSchedules() {

        if (this.schedules?.isNotEmpty() == true) {
            fragmentAppointmentScheduleBinding.headerText.visibility = View.VISIBLE
            var headerTextStr = getString(CareRecordResources.Strings.appointmentsHeading)
            // With three schedules the header reads the heading string followed directly by "(3)",
            // with no space.
            headerTextStr = headerTextStr + '(' + schedules?.size + ')'
            fragmentAppointmentScheduleBinding.headerText.setTextColor(ContextCompat.getColor(fragmentAppointmentScheduleBinding.headerText.context, CareRecordResources.ColorIds.headerColor))
            fragmentAppointmentScheduleBinding.headerText.text = headerTextStr
            updateWarningView()

            if (emptyText != null) {
                emptyText!!.visibility = View.GONE
            }

            if (recyclerView != null) {
                recyclerView!!.visibility = View.VISIBLE
            }

            val contextLocal = this.activity
            if (contextLocal != null && this.schedules != null) {
                // The adapter gets a new mutable copy, so its edits do not alter schedules. This
                // fragment is passed as both its item-click listener and its ScheduleCallback, and
                // each show replaces the previous adapter.
                val dataAdaper = ScheduleAdapter(contextLocal, this.schedules!!.toMutableList(), this, this)
                recyclerView?.adapter = dataAdaper
            }
        } else {

            if (emptyText != null) {
                emptyText!!.visibility = View.VISIBLE
            }

            if (recyclerView != null) {
                recyclerView!!.visibility = View.GONE
            }
        }
    }

    /**
     * The warning shows only when the session id is zero or negative and the host reports a new
     * slot; with no host, the comparison with true fails and the warning is hidden.
     */
    private fun updateWarningView() {
        val sessionId = AppUtils.getSessionId()
        if (sessionId <= 0 && activity?.isNewSlot() == true) {
            if (warningText != null) {
                warningText!!.visibility = View.VISIBLE
            }

        } else {
            if (warningText != null) {
                warningText!!.visibility = View.GONE
            }
        }
    }

    /**
     * Both callbacks ignore the schedule they receive: they clear the cached schedules, then
     * reload and redraw the list.
     */
    override fun onLocalSchedule(schedule: LocalPatientSchedule?) {
        CareRecordCache.clearPatientSchedules()
        reloadSchedules()
    }

    override fun onSchedule(schedule: PatientSchedule?) {
        CareRecordCache.clearPatientSchedules()
        reloadSchedules()
    }

    fun reloadSchedules() {
        this.schedules = loadSchedules()
        showSchedules()
    }

    /**
     * Copies the tapped schedule into a new LocalPatientSchedule and opens the add-schedule form
     * with it in the activity's fragment container; nothing opens without a host.
     */
    override fun onScheduleItemClick(schedule: PatientSchedule?) {
        val localSchedule = LocalPatientSchedule()

        // A null schedule leaves every field of localSchedule at its default, so the form receives
        // an empty schedule. Otherwise, an id that is null or not an integer becomes scheduleId 0.
        if (schedule != null) {
            // Under the names the form reads and the store saves (the server's id goes up as PatientScheduleId, the
            // template as ScheduleId, the predicted date as EndDate).
            localSchedule.scheduleId = schedule.id?.toIntOrNull() ?: 0
            localSchedule.serviceId = schedule.serviceId
            localSchedule.careEpisodeId = schedule.linkedCareEpisodeId
            localSchedule.scheduleDate = schedule.dependency
            localSchedule.templateName = schedule.scheduleId
            localSchedule.startDate = schedule.startDate
            localSchedule.predictedDate = schedule.endDate
            localSchedule.visitDuration = schedule.visitDuration
            localSchedule.travelTime = (schedule.predictedTravelTime)
            localSchedule.timeBand = (schedule.timeBand)
            localSchedule.slotTypeId = schedule.slotTypeId
            localSchedule.locationId = schedule.locationId
            localSchedule.lastModified = schedule.lastModified
            localSchedule.reason = schedule.reason
            localSchedule.notes = schedule.notes
            localSchedule.scheduleRecurrenceRule = schedule.recurrencePatternJson?.toString()

            // Without a recurrence pattern, recurrenceType, frequency, templateDescription and
            // tempText1 keep their defaults.
            val recurrencePattern = schedule.recurrencePattern
            if (recurrencePattern != null) {
                var frequency = 0

                // The first non-null option in the order none, daily, weekly, monthly, quarterly,
                // yearly decides; a pattern with both weekly and monthly set maps to WEEKLY. If
                // none is set, frequency stays 0.
                if (recurrencePattern.none != null) {
                    frequency = RecurrenceEnum.NONE.ordinal
                } else if (recurrencePattern.daily != null) {
                    frequency = RecurrenceEnum.DAILY.ordinal
                } else if (recurrencePattern.weekly != null) {
                    frequency = RecurrenceEnum.WEEKLY.ordinal
                } else if (recurrencePattern.monthly != null) {
                    frequency = RecurrenceEnum.MONTHLY.ordinal
                } else if (recurrencePattern.quarterly != null) {
                    frequency = RecurrenceEnum.QUARTERLY.ordinal
                } else if (recurrencePattern.yearly != null) {
                    frequency = RecurrenceEnum.YEARLY.ordinal
                }

                localSchedule.recurrenceType = frequency
                // frequency is an ordinal, so this indexes back to the same constant; when no
                // option matched, index 0 picks the first declared constant.
                localSchedule.frequency = RecurrenceEnum.values()[frequency].value // the form's radio label
                localSchedule.templateDescription = recurrencePattern.description
                localSchedule.tempText1 = schedule.tempText1
            }
        }

        if (activity != null) {
            val startSchedule = AddAppointmentScheduleFragment.newInstance(localSchedule, true)
            activity?.showFragment(CareRecordResources.ViewIds.fragmentContainer, startSchedule, "add_appointment_schedule", true)
        }
    }

    companion object Factory
}
