/*
 * Shows a patient's demographics, warnings and allergies as three tabs in a dialog, driven by the
 * arguments that newInstance packs into a Bundle. onCreate reads those arguments, loads consent
 * and warnings, and onCreateView binds the layout. onViewCreated then sizes the window, may pop up
 * a separate warnings dialog, loads allergies, builds the tabs and pager, and picks the starting
 * tab. The flag warningShown survives recreation through onSaveInstanceState and stops the popup
 * and the inactive-patient consent prompt from repeating. The public methods let other screens
 * recount the tab titles and reach the warnings or allergies child fragments.
 */
package com.beltalia.emismobile.carerecord.demographics

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.DemographicDialogBinding
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.warnings2.WarningsDialogFragment
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.TriggerEvent
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.entities.WarningInputParam
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.templates.dialogs.TemplatePagerFragment
import com.google.android.material.tabs.TabLayout

/**
 * Handles clicks on the warnings label, and tab selections that move the pager.
 */
class PatientWarningsDialogFragment : BaseDialogFragment(), View.OnClickListener, TabLayout.OnTabSelectedListener {
    private lateinit var fragmentDemographicDialogBinding: DemographicDialogBinding
    private var patient: PatientDetails? = null
    private var allergies: List<Allergy>? = null
    /**
     * Holds the cached warnings after duplicates are removed; it stays null until loadWarnings
     * finds a patient and a non-empty result.
     */
    private var warnings: ArrayList<Warning>? = null
    /**
     * Both counts feed the tab titles and are recomputed by the update*TabTitle methods.
     */
    private var allergyCount = 0
    private var warningCount = 0
    /**
     * Set in onAttach; the attaching context must be a BaseDrawerActivity or the cast there throws
     * ClassCastException.
     */
    private var host: BaseDrawerActivity? = null
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null
    private var pagerAdapter: PatientPagerAdapter? = null
    private var warningsLabel: TextView? = null
    private var displayPatientWarnings = false
    private var fromKnownAllergies = false
    private var fromAppointmentsWarning = false
    private var fromViewDemographics = false
    /**
     * Becomes true once the warnings popup has been shown or the warnings tab has been visited,
     * and is restored after recreation.
     */
    private var warningShown = false
    /**
     * Tab indices follow the addTab order in onViewCreated: 0 demographics, 1 warnings, 2
     * allergies.
     */
    private val WARNINGS_TAB_INDEX = 1
    private val ALLERGIES_TAB_INDEX = 2
    private var consent: PatientConsent? = null
    private var consentRepository: CareRecordStore? = null
    /**
     * Null when the host is not a CareRecordActivity; onClick then only dismisses the dialog.
     */
    private var careRecordActivity: CareRecordActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // May be null because newInstance accepts a null patient; the load methods then return 0.
        patient = requireArguments().getParcelable(PATIENT_DETAILS)
        displayPatientWarnings = requireArguments().getBoolean(IS_DISPLAY_PATIENT_WARNINGS)
        fromKnownAllergies = requireArguments().getBoolean(IS_FROM_KNOWN_ALLERGIES)
        fromAppointmentsWarning = requireArguments().getBoolean(IS_FROM_APPOINTMENTS_WARNING)
        fromViewDemographics = requireArguments().getBoolean(IS_FROM_VIEW_DEMOGRAPHICS)
        // Must be set before loadWarnings runs, since that reads the patient consent through this
        // store.
        consentRepository = GsonProvider.create()
        // Counted here, before any view exists, so onViewCreated can decide whether to pop up the
        // warnings dialog.
        warningCount = loadWarnings()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requestFeature has to run before the dialog's content is set, which is why it happens
        // before inflation.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(false)
        val view = inflater.inflate(R.layout.fragment_demographic_dialog, container, false)
        // Binds the layout, failing with the name of the first required view that is missing
        var missingId = R.id.header_layout
        val headerLayout = view.findViewById<LinearLayout>(missingId)
        if (headerLayout != null) {
            missingId = R.id.warnings_label
            val warningsLabelView = view.findViewById<EmisTextView>(missingId)
            if (warningsLabelView != null) {
                missingId = R.id.tab_layout
                val tabs = view.findViewById<TabLayout>(missingId)
                if (tabs != null) {
                    missingId = R.id.tab_container
                    val tabContainer = view.findViewById<LinearLayout>(missingId)
                    if (tabContainer != null) {
                        missingId = R.id.view_pager
                        val pager = view.findViewById<ViewPager>(missingId)
                        if (pager != null) {
                            // The inflated root must be a RelativeLayout, otherwise this cast
                            // throws ClassCastException.
                            fragmentDemographicDialogBinding = DemographicDialogBinding(
                                view as RelativeLayout,
                                headerLayout,
                                warningsLabelView,
                                tabs,
                                tabContainer,
                                pager
                            )
                            return fragmentDemographicDialogBinding.root
                        }
                    }
                }
            }
        }
        // missingId still holds the id of the lookup that returned null, so the message names that
        // view.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        host = context as BaseDrawerActivity
        if (context is CareRecordActivity) careRecordActivity = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (host != null) {
            // Tablets use AppUtils.getDialogWidth, while phones use the full screen width.
            val width: Int =
                if (AppUtils.isTablet()) AppUtils.getDialogWidth(host!!) else host!!.resources.displayMetrics.widthPixels
            val dialogHeight = AppUtils.getDialogHeight(host!!)
            val heightMultiple = if (AppUtils.isPortrait(host!!)) R.integer.dialog_height_divisor_portrait else R.integer.dialog_height_divisor_landscape
            // Multiplies before dividing so integer rounding happens once, e.g. dialogHeight 1000
            // with a divisor of 3 gives 1333 rather than 1332.
            val height = 4 * dialogHeight / resources.getInteger(heightMultiple)
            dialog?.window?.setLayout(width, height)
        }
        // Restoring the flag stops a rotation from showing the warnings popup a second time.
        if (savedInstanceState != null) {
            warningShown = savedInstanceState.getBoolean(IS_WARNING_SHOWN)
        }
        if (!warningShown && warningCount > 0 && displayPatientWarnings) {
            // The appointments path lets WarningsDialogFragment build its own list from the
            // patient; the other path hands over the list already loaded. warnings is non-null
            // here because warningCount is above 0 only after loadWarnings assigned it.
            if (fromAppointmentsWarning) WarningsDialogFragment.newInstance(patient!!, false, fromAppointmentsWarning).show(
                parentFragmentManager,
                "Patient_Warning"
            ) else WarningsDialogFragment.newInstanceWithWarnings(warnings!!, patient!!, true).show(
                parentFragmentManager,
                "Patient_Warning"
            )
            // Set before the prompt so a later visit to the warnings tab does not prompt again.
            warningShown = true
            promptForInactivePatient()
        }
        // Reloads consent first, so a change since onCreate affects which allergies are counted.
        allergyCount = loadAllergies()
        warningsLabel = fragmentDemographicDialogBinding.warningsLabel
        warningsLabel?.setOnClickListener(this)
        tabLayout = fragmentDemographicDialogBinding.tabLayout
        if (tabLayout != null) {
            tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.demographics)))
            if (context != null) tabLayout!!.setSelectedTabIndicatorColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.tab_indicator
                )
            )
            // Titles carry the counts, e.g. three warnings show as the warnings label followed by
            // " (3)".
            tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.warnings) + " (" + warningCount + ")"))
            tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.allergies) + " (" + allergyCount + ")"))
            tabLayout!!.tabGravity = TabLayout.GRAVITY_CENTER
        }
        viewPager = fragmentDemographicDialogBinding.viewPager
        // The adapter needs both the tabs and a patient; without a patient the pager gets no
        // adapter and shows no pages.
        pagerAdapter =
            if (tabLayout != null && patient != null) PatientPagerAdapter(
                childFragmentManager,
                tabLayout!!.tabCount,
                patient!!,
                fromAppointmentsWarning
            ) else null

        viewPager?.adapter = pagerAdapter
        // With three pages, a limit of 2 keeps every page alive, so the child fragments stay
        // reachable through the find methods.
        viewPager?.offscreenPageLimit = 2
        // This listener and the tab listener below link pager swipes and tab taps in both
        // directions.
        viewPager?.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout?.addOnTabSelectedListener(this)
        // The tab listener is already registered, so select() also moves the pager. If both flags
        // apply, the warnings selection below runs last and wins.
        if (fromKnownAllergies) {
            val allergiestab = tabLayout?.getTabAt(ALLERGIES_TAB_INDEX)
            allergiestab?.select()
        }
        if (fromAppointmentsWarning && !fromViewDemographics) {
            val warningstab = tabLayout?.getTabAt(WARNINGS_TAB_INDEX)
            warningstab?.select()
        }
    }

    /**
     * Only the warnings label is handled: the dialog is dismissed, then the care record screen
     * refreshes template data, consent and the allergy icon.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.warnings_label) {
            dismiss()
            // isInForeground is cleared here, so this refresh runs only once until something sets
            // the flag again.
            if (CareRecordActivity.isInForeground) {
                if (careRecordActivity != null) {
                    CareRecordActivity.isInForeground = false
                    if (careRecordActivity!!.currentFragment is TemplatePagerFragment) {
                        careRecordActivity!!.applyTemplateData()
                    }
                    val fragment = careRecordActivity!!.carePagerFragment
                    if (fragment != null) {
                        fragment.refreshConsent()
                        fragment.notifyFragmentsOfConsentChange()
                        // Re-reads consent for the activity's current slot, since the child
                        // screens may have changed it.
                        careRecordActivity!!.patientConsent = careRecordActivity!!.careRecordManager?.getPatientConsent(
                            careRecordActivity!!.slotId
                        )
                        // consentSaved makes the slot count sync happen only once per saved
                        // consent.
                        if (careRecordActivity!!.patientConsent != null && !careRecordActivity!!.consentSaved) {
                            fragment.syncSlotCount()
                            careRecordActivity!!.consentSaved = true
                        }
                    }
                    careRecordActivity!!.updateAllergyIcon()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Persists the flag that onViewCreated restores.
        outState.putBoolean(IS_WARNING_SHOWN, warningShown)
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        viewPager?.currentItem = tab.position
        // The first visit to the warnings tab prompts for inactive-patient consent once, unless
        // the popup already did.
        if (tab.position == WARNINGS_TAB_INDEX) {
            if (!warningShown) {
                promptForInactivePatient()
                warningShown = true
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTabReselected(tab: TabLayout.Tab) {}
    private fun promptForInactivePatient() {
        val status = if (patient?.patientStatus == null) null else patient!!.patientStatus
        // Only the exact statuses "Deceased" and "Inactive" prompt; TextUtils.isEmpty also covers
        // a null status.
        if (!TextUtils.isEmpty(status) && (status == "Deceased" || status == "Inactive")) {
            // Prompts only when the patient requires consent for inactive access and a host is
            // attached; the two extra arguments are passed as null.
            if (patient?.isInactivePatientAccessConsentRequired() == true && patient != null) {
                if (host != null) host!!.showPatientConsent(patient!!, null, null)
            }
        }
    }

    /**
     * Returns the warning count and, as side effects, refreshes consent and warnings; with no
     * patient it leaves both untouched and returns 0.
     */
    private fun loadWarnings(): Int {
        if (patient != null) {
            loadPatientConsent()
            val warningInputParam = buildWarningInputParam()
            warningInputParam.typeValue = patient!!.internalId
            // Shared mode is used unless consent exists and is recorded, so a missing consent
            // keeps shared mode.
            var sharedMode = true
            if (consent != null) {
                if (consent?.getIsRecorded() == true) sharedMode = false
            }
            warnings = CareRecordCache.getWarnings(warningInputParam, sharedMode)
            if (warnings != null && warnings?.size!! > 0) {
                // The count is taken after AppUtils.removeDuplicateWarnings, so tab titles match
                // the deduplicated list.
                warnings = AppUtils.removeDuplicateWarnings(warnings!!)
                return warnings!!.size
            }
        }
        return 0
    }

    /**
     * Builds a query covering eight fixed trigger events; the caller fills typeValue with the
     * patient id.
     */
    private fun buildWarningInputParam(): WarningInputParam {
        val warningParam = WarningInputParam()
        val triggerEvents: Array<TriggerEvent> = arrayOf(
            TriggerEvent.SwapPatient,
            TriggerEvent.LoadMedicalRecord,
            TriggerEvent.BookAppointment,
            TriggerEvent.ArrivePatient,
            TriggerEvent.AddConsultation,
            TriggerEvent.AddDrug,
            TriggerEvent.IssueDrug,
            TriggerEvent.ViewLabReportInWorkflowManager
        )
        warningParam.triggerEvents = triggerEvents
        return warningParam
    }

    /**
     * Uses the same consent rule as loadWarnings and also passes the appointments flag to the
     * cache; a null result counts as 0.
     */
    private fun loadAllergies(): Int {
        loadPatientConsent()
        if (patient != null) {
            var sharedMode = true
            if (consent != null) {
                if (consent?.getIsRecorded() == true) sharedMode = false
            }
            allergies = CareRecordCache.getAllergies(
                patient!!.internalId,
                sharedMode,
                fromAppointmentsWarning
            )
            return if (allergies != null) allergies!!.size else 0
        }
        return 0

    }

    /**
     * Does nothing when no warnings child fragment is currently found.
     */
    fun refreshWarningsTab() {
        val fragment: WarningsDialogFragment? = findWarningsFragment()
        if (fragment != null) {
            fragment.uncheckSharedData()
        }
    }

    /**
     * The appointments path searches the adapter's own list, dropping null slots; the other path
     * searches the child fragment manager. The first match is returned.
     */
    fun findWarningsFragment(): WarningsDialogFragment? {
        val fragmentList: List<Fragment>?
        fragmentList = if (fromAppointmentsWarning) {
            (viewPager?.adapter as PatientPagerAdapter?)?.fragments?.filterNotNull()
        } else {
            childFragmentManager.fragments
        }
        if (fragmentList != null) {
            for (fragment in fragmentList) {
                if (fragment is WarningsDialogFragment) {
                    return fragment
                }
            }
        }
        return null
    }

    /**
     * Reloads consent and warnings before rewriting the title; before the tabs exist the lookup is
     * null and only the count changes.
     */
    fun updateWarningsTabTitle() {
        warningCount = loadWarnings()
        val warningsTab = tabLayout?.getTabAt(WARNINGS_TAB_INDEX)
        warningsTab?.text = getString(R.string.warnings) + " (" + warningCount + ")"
    }

    private fun loadPatientConsent() {
        // Null when there is no patient or no store.
        consent = if (patient != null) {
            consentRepository?.getPatientConsent(patient!!.internalId)
        } else null
    }

    /**
     * Reloads consent and allergies, then rewrites the allergies tab title in the same format as
     * onViewCreated.
     */
    fun updateAllergiesTabTitle() {
        allergyCount = loadAllergies()
        val allergiesTab = tabLayout?.getTabAt(ALLERGIES_TAB_INDEX)
        allergiesTab?.text = getString(R.string.allergies) + " (" + allergyCount + ")"
    }

    /**
     * Searches the same two sources as findWarningsFragment and returns the first
     * AllergiesFragment, or null.
     */
    fun findAllergiesFragment(): AllergiesFragment? {
        val fragmentList: List<Fragment>?
        fragmentList = if (fromAppointmentsWarning) {
            (viewPager?.adapter as PatientPagerAdapter?)?.fragments?.filterNotNull()
        } else {
            childFragmentManager.fragments
        }
        if (fragmentList != null) {
            for (fragment in fragmentList) {
                if (fragment is AllergiesFragment) {
                    return fragment
                }
            }
        }
        return null
    }

    companion object {
        /**
         * Keys for the arguments Bundle and for the saved instance state.
         */
        private const val PATIENT_DETAILS = "patientDetails"
        private const val IS_DISPLAY_PATIENT_WARNINGS = "isDisplayPatientWarnings"
        private const val IS_FROM_KNOWN_ALLERGIES = "isFromKnownAllergies"
        private const val IS_FROM_VIEW_DEMOGRAPHICS = "isFromViewDemographics"
        private const val IS_WARNING_SHOWN = "isWarningShown"
        private const val IS_FROM_APPOINTMENTS_WARNING = "isFromAppointmentsWarning"
        /**
         * Packs every option into arguments, which the fragment reads back in onCreate, including
         * after the system recreates it.
         */
        fun newInstance(
            patientDetails: PatientDetails?,
            isDisplayPatientWarnings: Boolean,
            isFromKnownAllergies: Boolean,
            isFromAppointmentsWarning: Boolean,
            isFromViewDemographics: Boolean
        ): PatientWarningsDialogFragment {
            val args = Bundle()
            args.putParcelable(PATIENT_DETAILS, patientDetails)
            args.putBoolean(IS_DISPLAY_PATIENT_WARNINGS, isDisplayPatientWarnings)
            args.putBoolean(IS_FROM_KNOWN_ALLERGIES, isFromKnownAllergies)
            args.putBoolean(IS_FROM_APPOINTMENTS_WARNING, isFromAppointmentsWarning)
            args.putBoolean(IS_FROM_VIEW_DEMOGRAPHICS, isFromViewDemographics)
            val fragment = PatientWarningsDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
