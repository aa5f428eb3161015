/*
 * Shows a patient's care record as a row of swipeable tabs, with a switch that controls whether
 * shared data is shown. onCreate turns a string array of labels into a list of title and fragment
 * pairs, and most of those fragments get the patientId argument. onViewCreated hands that list to
 * MoreTabPagerAdapter and ties the pager to the TabLayout through TabLayoutMediator. currentPage
 * is the index shared by page selection, the mediator callback and the public scroll methods.
 * Consent comes from CareRecordStore: refreshConsent sets the switch from the stored value on
 * every start, while a user toggle reloads the consent on a background task, writes the sync flag
 * and makes the open tabs reload.
 */
package com.beltalia.emismobile.carerecord.addfloat

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.allergy.detail.AllergyListFragment
import com.beltalia.emismobile.carerecord.appointments.AppointmentScheduleFragment
import com.beltalia.emismobile.carerecord.binding.FragmentCareRecordPagerBinding
import com.beltalia.emismobile.carerecord.careplan.detail.CarePlansFragment
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.consultation.view.ConsultationFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.diary.fragments.DiaryEntryListFragment
import com.beltalia.emismobile.carerecord.document2.DocumentListFragment
import com.beltalia.emismobile.carerecord.healthstatus2.HealthStatusFragment
import com.beltalia.emismobile.carerecord.immunisation.ImmunisationFragment
import com.beltalia.emismobile.carerecord.investigation.InvestigationsFragment
import com.beltalia.emismobile.carerecord.medication.MedicationFragment
import com.beltalia.emismobile.carerecord.morenavigation.MoreTabPagerAdapter
import com.beltalia.emismobile.carerecord.problems.ProblemFragment
import com.beltalia.emismobile.carerecord.referraldialog.ReferralStatusFragment
import com.beltalia.emismobile.carerecord.summary.SummaryFragment
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.util.ArrayList

/**
 * The fragment listens for clicks on the navigation button, for changes of the consent switch and
 * for popup menu items. It must be built through newInstance so that onCreate finds its arguments.
 */
class CareRecordPagerFragment : Fragment(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Assigned in onCreateView. Because it is lateinit, reading it before that callback throws.
     */
    private lateinit var binding: FragmentCareRecordPagerBinding
    var pagerAdapter: MoreTabPagerAdapter? = null
    private var viewPager: ViewPager2? = null
    /**
     * Index of the tab that should be shown. PageChangeListener and the scroll methods keep it
     * current, and the mediator's tab callback applies it again.
     */
    var currentPage: Int = 0
    /**
     * One entry per label kept in onCreate, in label order. Tab positions in the pager and in the
     * mediator are indexes into this list.
     */
    private lateinit var navigationMenuItemsFragments: MutableList<MoreTabPagerAdapter.NavItem>
    private var navigationButton: TextView? = null

    private var consentSwitch: Switch? = null

    private var consentLayout: LinearLayout? = null

    private var consentStatusText: TextView? = null

    private var consentMessageText: TextView? = null
    private lateinit var careRecordActivity: CareRecordActivity
    private var tabLayout: TabLayout? = null
    /**
     * Last consent read from the store. It is null when the store has none for the patient, and
     * applyConsentChange treats that as a case of its own.
     */
    private var patientConsent: PatientConsent? = null
    private lateinit var careRecordDetailsDataAccess: CareRecordStore

    private var patientId = 0
    private var inactivePatientAccessConsentRequired = false
    /**
     * Decides whether the consent layout is shown. It is set from the arguments and later by
     * showSharedDataTabs.
     */
    private var sharedDataAvailable = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentCareRecordPagerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws when no arguments were set, and a missing key falls back to 0 or
        // false.
        patientId = requireArguments().getInt("patientId")
        inactivePatientAccessConsentRequired = requireArguments()
            .getBoolean("isInactivePatientAccessConsentRequired")
        sharedDataAvailable = requireArguments().getBoolean("isSharedDataAvailable")

        navigationMenuItems = ArrayList()
        val rawMenuItems = R.array.navigation_all_menu_labels
        val menuItems = resources.getStringArray(rawMenuItems)
        navigationMenuItems = menuItems.toCollection(ArrayList())
        if (!UserFeatureFlags.isCarePlanSyncAllowed()) {
            // Removing the label here means no care-plans tab is built and the care-plans branch
            // below is never reached.
            navigationMenuItems.remove(resources.getString(R.string.care_plans_label))
        }
        navigationMenuItemsFragments = ArrayList()
        // Each label is compared with the resource strings in turn, and the first equal one picks
        // the fragment. A label that matches none still gets a SummaryFragment, so the number of
        // tabs always equals the number of labels kept.
        for (item in navigationMenuItems) {
            when (item) {
                resources.getString(R.string.summary_label) -> navigationMenuItemsFragments
                    .add(
                        MoreTabPagerAdapter.NavItem(
                            item,
                            SummaryFragment.newInstance(patientId, inactivePatientAccessConsentRequired)
                        )
                    )

                resources.getString(R.string.consultations_label) -> {
                    val bundle = Bundle()
                    bundle.putInt("patientId", patientId)
                    val consultationFragment = ConsultationFragment()
                    consultationFragment.arguments = bundle
                    navigationMenuItemsFragments.add(MoreTabPagerAdapter.NavItem(item, consultationFragment))
                }

                resources.getString(R.string.care_plans_label) -> {
                    val carePlansFragment = CarePlansFragment()
                    val bundle = Bundle()
                    bundle.putInt("patientId", patientId)
                    carePlansFragment.arguments = bundle
                    navigationMenuItemsFragments.add(MoreTabPagerAdapter.NavItem(item, carePlansFragment))
                }

                resources.getString(R.string.documents_label) -> {
                    val docfragment = DocumentListFragment()
                    val bundle = Bundle()
                    bundle.putInt("patientId", patientId)
                    docfragment.arguments = bundle
                    navigationMenuItemsFragments.add(MoreTabPagerAdapter.NavItem(item, docfragment))
                }

                resources.getString(R.string.problems_label) -> {
                    val bundle = Bundle()
                    bundle.putInt("patientId", patientId)
                    val problemfragment = ProblemFragment()
                    problemfragment.arguments = bundle
                    navigationMenuItemsFragments.add(MoreTabPagerAdapter.NavItem(item, problemfragment))
                }

                resources.getString(R.string.medication_label) -> {
                    val bundle = Bundle()
                    bundle.putInt("patientId", patientId)
                    val medicationfragment = MedicationFragment()
                    medicationfragment.arguments = bundle
                    navigationMenuItemsFragments.add(MoreTabPagerAdapter.NavItem(item, medicationfragment))
                }
                // This tab gets no arguments, so it receives no patientId from here.
                resources.getString(R.string.appointments_label) -> navigationMenuItemsFragments
                    .add(
                        MoreTabPagerAdapter.NavItem(item, AppointmentScheduleFragment())
                    )


                resources.getString(R.string.diary_label) -> {
                    val bundle = Bundle()
                    bundle.putInt("patientId", patientId)
                    val diaryentrylistfragment = DiaryEntryListFragment()
                    diaryentrylistfragment.arguments = bundle
                    navigationMenuItemsFragments.add(MoreTabPagerAdapter.NavItem(item, diaryentrylistfragment))
                }

                resources.getString(R.string.health_status_label) -> {
                    val bundle = Bundle()
                    bundle.putInt("patientId", patientId)
                    val healthStatusFragment = HealthStatusFragment()
                    healthStatusFragment.arguments = bundle
                    navigationMenuItemsFragments.add(MoreTabPagerAdapter.NavItem(item, healthStatusFragment))
                }

                resources.getString(R.string.allergies_label) -> {
                    val bundle = Bundle()
                    bundle.putInt("patientId", patientId)
                    val allergyListFragment = AllergyListFragment()
                    allergyListFragment.arguments = bundle
                    navigationMenuItemsFragments.add(MoreTabPagerAdapter.NavItem(item, allergyListFragment))
                }

                resources.getString(R.string.referrals_label) -> {
                    val bundle = Bundle()
                    bundle.putInt("patientId", patientId)
                    val referralStatusFragment = ReferralStatusFragment()
                    referralStatusFragment.arguments = bundle
                    navigationMenuItemsFragments.add(MoreTabPagerAdapter.NavItem(item, referralStatusFragment))
                }

                resources.getString(R.string.investigations_label) -> {
                    val bundle = Bundle()
                    bundle.putInt("patientId", patientId)
                    val invest = InvestigationsFragment()
                    invest.arguments = bundle
                    navigationMenuItemsFragments.add(MoreTabPagerAdapter.NavItem(item, invest))
                }

                resources.getString(R.string.immunisations_label) -> {
                    val bundle = Bundle()
                    bundle.putInt("patientId", patientId)
                    val immunisation = ImmunisationFragment()
                    immunisation.arguments = bundle
                    navigationMenuItemsFragments.add(MoreTabPagerAdapter.NavItem(item, immunisation))
                }

                else -> navigationMenuItemsFragments.add(
                    MoreTabPagerAdapter.NavItem(
                        item,
                        SummaryFragment.newInstance(patientId, inactivePatientAccessConsentRequired)
                    )
                )
            }
        }
        // Store used by updateConsent, refreshConsent and the consent load task for the rest of
        // the fragment's life.
        careRecordDetailsDataAccess = GsonProvider.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CareRecordActivity, because any other host makes this cast throw
        // ClassCastException. onAttach runs before onCreate, so every later callback can use the
        // activity.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppUtils.setActionBarTitle(
            careRecordActivity.delegate.supportActionBar,
            resources.getString(R.string.care_record_title)
        )
        // Asks the activity to rebuild its options menu, so onPrepareOptionsMenu runs again and
        // hides the options item.
        activity?.invalidateOptionsMenu()
        viewPager = binding.viewPager
        navigationButton = binding.navigationButton
        navigationButton?.setOnClickListener(this)
        // At this point this.view already returns the root from onCreateView, so these lookups
        // find their views.
        consentSwitch = this.view?.findViewById(R.id.consent_switch)
        consentLayout = binding.consentLayout
        consentStatusText = this.view?.findViewById(R.id.consent_status_text)
        consentMessageText = this.view?.findViewById(R.id.consent_message_text)
        tabLayout = binding.tabLayout
        // The listener is attached before onStart calls refreshConsent, which detaches it only
        // while it sets the stored state.
        consentSwitch?.setOnCheckedChangeListener(this)

        if (sharedDataAvailable) {
            consentLayout?.visibility = View.VISIBLE
        } else {
            consentLayout?.visibility = View.GONE
        }
        pagerAdapter = MoreTabPagerAdapter(
            this,
            navigationMenuItemsFragments,
            careRecordActivity
        )

        viewPager?.adapter = pagerAdapter
        // Keeps one page on each side of the current one alive.
        viewPager?.offscreenPageLimit =
            1
        tabLayout?.tabMode = TabLayout.MODE_SCROLLABLE
        // Stops focus from reaching the views inside the tab strip.
        tabLayout?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        if (tabLayout != null && viewPager != null) {
            TabLayoutMediator(tabLayout!!, viewPager!!) { tab: TabLayout.Tab, position: Int ->
                tab.text = navigationMenuItemsFragments[position]
                    .title
                // The mediator runs this for each tab it builds, so after the tabs are rebuilt the
                // pager returns to currentPage instead of the first page.
                viewPager?.setCurrentItem(currentPage, true)
            }.attach()
        }

        // Keeps currentPage equal to the page the user lands on.
        viewPager?.registerOnPageChangeCallback(PageChangeListener())
        // Runs during view creation on the main thread, and reads the store synchronously through
        // computeSlotCount.
        syncSlotCount()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs after onViewCreated, so the switch exists here and is reset to the stored
        // state each time the fragment starts again.
        refreshConsent()
    }

    override fun onResume() {
        super.onResume()
        careRecordActivity.setFabHidden(true)
    }

    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        consentSwitch?.isEnabled = false
        // The branches in applyConsentChange run once the background read has finished, so
        // patientConsent holds the fresh value. The switch stays disabled for that wait.
        object : ConsentLoadTask(
            patientId, careRecordActivity,
            careRecordDetailsDataAccess
        ) {
            override fun onPostExecute(result: PatientConsent?) {
                super.onPostExecute(result)
                // If the fragment was removed during the load, nothing is applied. super has
                // already hidden the progress dialog by then.
                if (!isAdded) return
                patientConsent = result
                consentSwitch?.isEnabled = true
                applyConsentChange(isChecked)
            }
        }.execute()
    }

    /**
     * With the switch on and a stored consent whose isRecorded is false, this writes the sync flag
     * as true, sets showSharedData and reloads the tabs. With the switch on and isRecorded already
     * true, only the message changes.
     */
    private fun applyConsentChange(isChecked: Boolean) {
        if (isChecked) {
            consentMessageText?.text = getString(R.string.consent_enabled_message)

            // When no consent is stored, an activity that has care records shows its consent popup
            // instead of writing anything here.
            if (patientConsent == null) {
                if (careRecordActivity.hasCareRecords) {
                    careRecordActivity.showPatientConsentPopup()
                } else {
                    // With no care records, the activity saves the consent first, and
                    // updateConsent then reads it back to set the sync flag.
                    careRecordActivity.saveConsent(false)
                    updateConsent(true)
                }
            } else if (!patientConsent!!.isRecorded) {
                updateConsent(true)
                careRecordActivity.showSharedData = true
                careRecordActivity.updateAllergyIcon()

                // All tabs should refresh to show patient sharing has been changed
                notifyFragmentsOfConsentChange()
            }
        } else {
            consentMessageText?.text = getString(R.string.consent_disabled_message)
            // Switching off acts only when the consent is recorded. With a null or unrecorded
            // consent, only the message changes.
            if (patientConsent?.isRecorded == true) {
                updateConsent(false)
                careRecordActivity.showSharedData = false
                careRecordActivity.updateAllergyIcon()

                // All tabs should refresh to show patient sharing has been changed
                notifyFragmentsOfConsentChange()
            }
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        // Every popup item click is reported as handled, and nothing else happens.
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onClick(v: View?) {
        val viewId = v?.id ?: return
        if (viewId == R.id.navigationButton) {
            // Uses the companion's label list, which the last onCreate filled. It can go into the
            // Bundle as Serializable because it is an ArrayList.
            val navigationTitles = navigationMenuItems
            val fragment = NavigationTitlesFragment()
            val bundle = Bundle()
            bundle.putSerializable("navigation_titles", navigationTitles)
            fragment.arguments = bundle
            // Shows the titles list in the activity's fragment_container under the tag
            // "navigation_list".
            careRecordActivity.showFragment(
                R.id.fragment_container,
                fragment,
                "navigation_list",
                true
            )
        }
    }

    fun refreshChildFragments() {
        // Only CarePlansFragment children reload here, and other tabs keep their data.
        val childFragments = childFragmentManager.fragments
        for (fragment in childFragments) {
            if (fragment is CarePlansFragment) {
                fragment.loadCarePlans()
            }
        }
    }

    fun selectFragmentByTitle(title: String) {
        // Titles must match exactly. When none matches, indexOfFirst gives -1, and that value is
        // passed on as it stands.
        val index = navigationMenuItemsFragments
            .indexOfFirst { it.title == title }

        viewPager?.setCurrentItem(index, true)
        currentPage = index
    }

    private fun updateConsent(consented: Boolean) {
        // The consent is read again instead of taking the cached one, so a consent saved just
        // before by saveConsent is included. When none exists, nothing is written.
        patientConsent = careRecordDetailsDataAccess
            .getPatientConsent(patientId)
        if (patientConsent != null) {
            careRecordDetailsDataAccess
                .setSyncFlag(
                    consented,
                    patientConsent!!.consentStatus
                )
        }
    }

    fun refreshConsent() {
        patientConsent = careRecordDetailsDataAccess
            .getPatientConsent(patientId)

        // Without a stored consent the switch is left as it is, and only shared data is hidden.
        if (patientConsent == null) {
            careRecordActivity.showSharedData = false
            return

        }

        if (patientConsent?.isRecorded == true) {
            careRecordActivity.showSharedData = true

            if (patientConsent?.isRecorded != consentSwitch?.isChecked) {
                // The listener is removed while the switch is set, so this programmatic change
                // does not start onCheckedChanged and its background load.
                consentSwitch?.setOnCheckedChangeListener(null)
                consentSwitch?.isChecked = patientConsent?.isRecorded == true
                consentSwitch?.setOnCheckedChangeListener(this)
            }
        } else if (patientConsent?.isRecorded == false) {
            careRecordActivity.showSharedData = false

            if (patientConsent?.isRecorded != consentSwitch?.isChecked) {
                consentSwitch?.setOnCheckedChangeListener(null)
                consentSwitch?.isChecked = patientConsent?.isRecorded == true
                consentSwitch?.setOnCheckedChangeListener(this)
            }
        }
    }

    fun uncheckConsentSwitch() {
        // The listener stays attached here, so this change runs onCheckedChanged with false, just
        // as a user tap would.
        consentSwitch?.isChecked = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Shows a progress dialog, loads the patient's consent off the main thread and hides the
     * dialog when done. It is open so that onCheckedChanged can subclass it and add its own
     * handling of the result.
     */
    private open class ConsentLoadTask(
        private val patientId: Int,
        private val careRecordActivity: CareRecordActivity,
        private val careRecordDetailsDataAccess: CareRecordStore
    ) : AsyncTask<Void, Void, PatientConsent?>() {

        override fun onPreExecute() {
            super.onPreExecute()
            careRecordActivity.showProgressDialog(
                careRecordActivity.applicationContext.getString(R.string.progress_dialog_title),
                careRecordActivity.applicationContext.getString(R.string.progress_dialog_message)
            )
        }

        /**
         * Runs on a background thread, and its result reaches onPostExecute on the main thread.
         */
        override fun doInBackground(vararg params: Void): PatientConsent? {
            return careRecordDetailsDataAccess.getPatientConsent(patientId)
        }

        override fun onPostExecute(result: PatientConsent?) {
            super.onPostExecute(result)
            // Subclasses must call super so that the dialog is closed.
            careRecordActivity.hideProgressDialog()
        }
    }

    fun scrollToTab(tabIndex: Int) {
        // The tab and page are selected in an action posted about 100 ms later, but currentPage
        // changes at once. A mediator callback that runs in between therefore already uses the new
        // index.
        viewPager?.postDelayed({
            tabLayout?.getTabAt(tabIndex)?.select()
            viewPager?.setCurrentItem(tabIndex)
        }, 100)
        currentPage = tabIndex
    }

    fun notifyFragmentsOfConsentChange() {
        // Only fragments currently in the child manager are reached. Each known type gets its own
        // reload call, and other types are skipped.
        val childFragments = childFragmentManager.fragments
        for (fragment in childFragments) {
            when (fragment) {
                is SummaryFragment -> fragment.loadData()
                is ConsultationFragment -> fragment.reload()
                is CarePlansFragment -> fragment.loadCarePlans()
                is DocumentListFragment -> fragment.refresh()
                is ProblemFragment -> fragment.refresh()
                is MedicationFragment -> fragment.refresh()
                is AppointmentScheduleFragment -> fragment.reloadSchedules()
                is DiaryEntryListFragment -> fragment.reload()
                is HealthStatusFragment -> fragment.refresh()
                is AllergyListFragment -> fragment.reload()
                is ReferralStatusFragment -> fragment.refresh()
                is InvestigationsFragment -> fragment.refresh()
                is ImmunisationFragment -> fragment.reload()
            }
        }
    }

    /** Reloads the open tabs after a sync or a change of consent. */
    fun refresh() = notifyFragmentsOfConsentChange()

    /** Reads the stored consent again. */
    fun reloadData() = refreshConsent()

    /** After a consent is saved, every open tab reloads with the shared rows. */
    fun refreshTabs() = notifyFragmentsOfConsentChange()

    /** Shows the consent switch once shared data is on record. */
    fun showSharedDataTabs() {
        // Setting the flag keeps later checks in step with the layout now being shown. The
        // visibility change is skipped while no view exists.
        sharedDataAvailable = true
        consentLayout?.visibility = View.VISIBLE
    }

    /**
     * Resets the fragment back to the default tab
     */
    fun resetToFirstPage() {
        currentPage = 0
        viewPager?.setCurrentItem(currentPage, true)
    }

    /**
     * Only page selection matters here, because currentPage feeds the mediator callback and the
     * public scroll methods.
     */
    private inner class PageChangeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            // Stub
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Stub
        }

        override fun onPageSelected(position: Int) {
            currentPage = position
        }
    }

    /**
     * Updates the activity's slot count when the number of entries
     * for the current slot differs from it
     */
    fun syncSlotCount() {
        // For example, a slot count of 3 with 5 counted entries sets the activity's count to 5. A
        // null result, when no slot is set, leaves it unchanged.
        val numEntriesUpdated: Int? = computeSlotCount()
        val slotCount = careRecordActivity.slotCount
        if (numEntriesUpdated != null && numEntriesUpdated != slotCount) {
            careRecordActivity.slotCount = numEntriesUpdated
        }
    }

    /**
     * Counts the patient's entries for the current slot, or null when no slot is set
     */
    private fun computeSlotCount(): Int? {
        var numEntriesUpdated: Int? = null
        val slot = careRecordActivity.slot
        if (slot != null) {
            val slotId = slot.slotId
            // Each call creates a new store through GsonProvider.
            val careRecordRepository = GsonProvider.create()
            val numDiaryEntries = careRecordRepository
                .insertEntry(
                    patientId, "1", slotId
                )
            ResourceConstants.flag = numDiaryEntries > 0
            val numAppointmentEntries = careRecordRepository
                .insertEntry(
                    patientId, "0", slotId
                )
            ResourceConstants.flag = numAppointmentEntries <= 0
            // The two results are added together. For example, 2 and 1 give a slot count of 3.
            numEntriesUpdated = numDiaryEntries + numAppointmentEntries
        }
        return numEntriesUpdated
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // findItem must find action_options in this menu, because setting isVisible on a null
        // result throws.
        menu.findItem(R.id.action_options).isVisible = false
    }

    companion object Factory {
        /**
         * The argument keys written here must match the ones onCreate reads.
         */
        fun newInstance(
            patientId: Int,
            isInactivePatientAccessConsentRequired: Boolean,
            isSharedDataAvailable: Boolean
        ): CareRecordPagerFragment {
            val fragment = CareRecordPagerFragment()
            val args = Bundle()
            args.putInt("patientId", patientId)
            args.putBoolean(
                "isInactivePatientAccessConsentRequired",
                isInactivePatientAccessConsentRequired
            )
            args.putBoolean("isSharedDataAvailable", isSharedDataAvailable)
            fragment.arguments = args
            return fragment
        }

        /**
         * Because it lives in the companion, every instance shares this list. Each onCreate
         * replaces it, and onClick sends whatever the latest onCreate stored.
         */
        private lateinit var navigationMenuItems: ArrayList<String>
    }
}
