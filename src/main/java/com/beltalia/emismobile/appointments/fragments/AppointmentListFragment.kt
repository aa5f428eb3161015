/*
 * A fragment that lists appointment sessions as tabbed pages in a ViewPager2, with a search field
 * above them. It reads appointment joins from an AppointmentDataSource when created and again on
 * each resume. On resume it also refreshes the user's display name in the host activity, writes
 * computed counts into each slot model, and then rebuilds the pager from the same list. Text typed
 * into the search field is passed to the pager adapter and to every registered
 * AppointmentCallback. The selected page and a count-derived flag are kept in static fields of
 * ResourceConstants, and the host must be an AppointmentsActivity.
 */
package com.beltalia.emismobile.appointments.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.RelativeSizeSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.beltalia.emismobile.appointments.AppointmentsResources
import com.beltalia.emismobile.appointments.adapters.AppointmentPagerAdapter
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.data.AppointmentDataProvider
import com.beltalia.emismobile.appointments.data.AppointmentDataSource
import com.beltalia.emismobile.appointments.layout.AppointmentPagerBinding
import com.beltalia.emismobile.appointments.listeners.AppointmentCallback
import com.beltalia.emismobile.appointments.listeners.AppointmentCallbackRegistrar
import com.beltalia.emismobile.entities.AppointmentJoinModel
import com.beltalia.emismobile.framework.components.EmisMobileEditText
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * The fragment is itself the search field's text watcher, touch listener and IME key listener, and
 * registers itself as each of them in onViewCreated.
 */
class AppointmentListFragment : Fragment(), TextWatcher, View.OnTouchListener, AppointmentCallbackRegistrar,
    EmisMobileEditText.KeyImeChangeListener {

    /**
     * These view fields stay null until onViewCreated copies them from the binding, so earlier
     * calls through them do nothing.
     */
    private var listLayout: LinearLayout? = null
    private var emptyLayout: LinearLayout? = null
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager2? = null
    /**
     * Null until loadAppointments runs, and replaced as a whole on every reload.
     */
    var appointments: List<AppointmentJoinModel>? = null
    lateinit var appointmentDataAccess : AppointmentDataSource
    private var activity: AppointmentsActivity? = null
    private var adapter: AppointmentPagerAdapter? = null
    private var searchText: String? = null
    private var searchEditText: EmisMobileEditText? = null
    private lateinit var appointmentPagerBinding: AppointmentPagerBinding
    /**
     * computeSlotCounts only ever sets this to true and never resets it.
     */
    var anyPending: Boolean = false

    /** Set by AppointmentsActivity while it looks for a slot with an unfinished encounter. */
    var hasIncompleteSlot: Boolean = false

    /**
     * Listeners are notified in the order they were added, and adding the same listener twice
     * makes it receive each message twice.
     */
    private val searchListeners = ArrayList<AppointmentCallback>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The data source must be assigned before loadAppointments, which reads this lateinit
        // property and would throw if it were still unset.
        appointmentDataAccess = AppointmentDataProvider.createDataSource()
        loadAppointments()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated with attachToRoot false, and the fragment framework attaches it to
        // the container.
        val view = layoutInflater.inflate(AppointmentsResources.LayoutIds.appointmentPager, container, false)

        // bind the required child views, failing on the first one that is missing
        var id = AppointmentsResources.ViewIds.pager
        // id is updated before each lookup, so if a lookup fails it still holds the ID that was
        // missing and the exception below can name it.
        val pager = view.findViewById<ViewPager2>(id)
        if (pager != null) {
            id = AppointmentsResources.ViewIds.tabs
            val tabs = view.findViewById<TabLayout>(id)
            if (tabs != null) {
                id = AppointmentsResources.ViewIds.searchField
                val searchField = view.findViewById<EmisMobileEditText>(id)
                if (searchField != null) {
                    id = AppointmentsResources.ViewIds.emptyLayout
                    val emptyLayout = view.findViewById<LinearLayout>(id)
                    if (emptyLayout != null) {
                        id = AppointmentsResources.ViewIds.listLayout
                        val listLayout = view.findViewById<LinearLayout>(id)
                        if (listLayout != null) {
                            // The root is cast to LinearLayout, so a layout with a different root
                            // type fails here with a ClassCastException.
                            appointmentPagerBinding = AppointmentPagerBinding(view as LinearLayout, pager, tabs,
                                searchField, emptyLayout, listLayout)

                            return appointmentPagerBinding.root
                        }
                    }
                }
            }
        }

        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // activity is assigned in onAttach, which runs before this, so the title is set while the
        // fragment is attached.
        this.activity?.let {
            val actionBar = it.supportActionBar

            if (actionBar != null) {
                AppUtils.setActionBarTitle(actionBar, this.resources.getString(AppointmentsResources.AppointmentsStrings.appointmentsTitle))
            }
        }

        this.listLayout = appointmentPagerBinding.listLayout
        this.emptyLayout = appointmentPagerBinding.emptyLayout
        this.tabLayout = appointmentPagerBinding.tabs
        this.viewPager = appointmentPagerBinding.pager
        this.searchEditText = appointmentPagerBinding.searchField

        // The cursor stays hidden until the field is touched or its text changes; onTouch and
        // beforeTextChanged turn it back on.
        this.searchEditText?.isCursorVisible = false
        this.searchEditText?.setOnTouchListener(this)
        this.searchEditText?.setKeyImeChangeListener(this)
        this.searchEditText?.addTextChangedListener(this)

        // The pager is built here and again in onResume. Each build creates a new adapter and a
        // new tab mediator.
        this.setupPager()

        val commandRunner = CommandRunner

        // Both commands are run by class name with no argument, and this fragment does not read
        // their results.
        commandRunner.execute("com.beltalia.emismobile.carerecord.common.commandlist.GetUserLocationCommand", null)
        commandRunner.execute("com.beltalia.emismobile.carerecord.common.commandlist.GetConsultationTypeCommand", null)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // If the host is any other activity type, this cast throws a ClassCastException.
        this.activity = context as AppointmentsActivity
    }

    override fun onResume() {
        super.onResume()

        // Reloading here means the list reflects the current data whenever the screen returns to
        // the foreground.
        this.loadAppointments()

        this.activity?.let {
            if (this.isAdded) {
                AnalyticsHelper.trackScreen(it, "AppointmentList Screen")
            }
        }

        // A second data source is created here, separate from appointmentDataAccess.
        val dataSource = AppointmentDataProvider.createDataSource()

        val me = UserSessionCache.getUser()
        // The display name is refreshed only when a cached user with a session exists.
        me?.session?.let { session ->
            val person = dataSource.findOrganisationPerson(session.userInRoleId)
            this.activity?.userDisplayName = person.getDisplayName()
            this.activity?.refreshUserDisplayName()
        }

        // Counts run before the pager is built, so the sequence, recurring, cancelled and archived
        // values are already on the slot models the adapter receives.
        this.computeSlotCounts()
        this.setupPager()
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Also hands the list to the activity's view model so it can fill in the slot patients; this
     * does nothing if no activity is attached.
     */
    fun loadAppointments() {
        appointments = appointmentDataAccess.appointmentJoins

        this.activity?.let {
            val appointmentViewModel = it.appointmentViewModel
            appointmentViewModel.populateSlotPatients(appointments)
        }
    }

    fun setupPager() {
        // A null or empty list shows the empty layout instead of the pager.
        if ( (appointments?.isNotEmpty() == true) ) {
            this.setListVisible(true)

            adapter = AppointmentPagerAdapter(this, appointments!!, this)
            viewPager?.adapter = adapter

            with (appointmentPagerBinding) {
                // The mediator calls this block once for each tab. Each call sets the tab text and
                // moves the pager back to the stored selectedPosition.
                TabLayoutMediator(tabs, viewPager!!) { tab, position ->
                    val s = SpannableString(" ")
                    // The !! throws if the session or its sessionTypeId is null.
                    var displayText = appointments?.get(position)?.session?.sessionTypeId!!

                    if (!TextUtils.isEmpty(displayText)) {
                        // truncate long session names
                        if ( displayText.length > 25 ) {
                            // A 30-character name becomes its first 25 characters plus "...", 28
                            // characters in total.
                            displayText = displayText.substring(0, 25) + "..."
                        }

                        val sessionDateString = appointments?.get(position)?.session?.description
                        val sessionDate = AppUtils.reformatDate(sessionDateString, "EEE d-MMM-yyyy")

                        val sp = SpannableString("$displayText\n" + sessionDate)
                        //set the font size
                        sp.setSpan(RelativeSizeSpan(1.25f), 0, displayText.length, 0)
                        tab.text = sp
                    } else {
                        // An empty session type gives the tab a single space as its text.
                        tab.text = s
                    }

                    viewPager?.setCurrentItem(ResourceConstants.selectedPosition, true)
                }.attach()
            }

            // The callback records each selected page in ResourceConstants.selectedPosition, so
            // the next rebuild returns to that page.
            viewPager?.apply {
                // handles the page change on swipe.
                registerOnPageChangeCallback(AppointmentPageChangeCallback())
            }
        } else {
            setListVisible(false)
        }
    }

    //Send total sequence to activity for display
    fun computeSlotCounts() {
        // Category "1" counts go into firstAppointmentCount and category "0" counts into
        // secondAppointmentCount. appointmentCount is their sum and becomes the badge value.
        var appointmentCount = 0
        var firstAppointmentCount = 0
        var secondAppointmentCount = 0
        val patientIdList = java.util.ArrayList<Int>()

        // The flag is reset on every run, so it becomes true only if the checks at the end of this
        // method set it.
        ResourceConstants.flag = false

        if ( (appointments?.isNotEmpty() == true) ) {
            //for each slot in each session
            appointments?.forEach { appointment ->
                appointment.slots?.forEach { slot ->
                    slot?.let {dt ->
                        dt.patientId.let { patientId ->
                            //get total booked for each patient
                            val pendingCount = countSlots(dt.slotId, patientId, "1", false, false)
                            // countSlots counts records for this slot and patient, while
                            // countPendingSlots counts across the whole slot.
                            val pendingTotal = countPendingSlots(dt.slotId, "1", false)

                            val cancelledCount = countSlots(dt.slotId, patientId, "0", false, false)
                            val cancelledTotal = countPendingSlots(dt.slotId, "0", false)

                            // sequence holds the per-patient count for both categories combined.
                            val totalCount = pendingCount + cancelledCount
                            val total = pendingTotal + cancelledTotal

                            //update slot model with sequence
                            dt.sequence = totalCount

                            val pendingRecurring = countSlots(dt.slotId, patientId, "1", true, false)
                            // A slot is marked recurring if this patient has a recurring category
                            // "1" record or the slot has any category "1" total.
                            dt.recurring = pendingRecurring > 0 || pendingTotal > 0

                            // The result of isSlotBooked is stored in the slot's cancelled field.
                            val isCancelled = appointmentDataAccess.isSlotBooked(dt.slotId, patientId)
                            dt.cancelled = isCancelled

                            // count the per-patient totals only once per patient
                            if ( !patientIdList.contains(patientId) ) {
                                patientIdList.add(patientId)
                                // Example: a patient in two slots, with per-patient 2 and slot
                                // total 3 in the first slot and slot total 1 in the second, adds 2
                                // + 3 = 5 and then 1, giving 6. The per-patient counts of the
                                // second slot are not used.
                                appointmentCount += totalCount + total
                                firstAppointmentCount += pendingCount + pendingTotal
                                secondAppointmentCount += cancelledCount + cancelledTotal
                            } else {
                                appointmentCount += total
                                firstAppointmentCount += pendingTotal
                                secondAppointmentCount += cancelledTotal
                            }

                            val appointmentArchiveCount = appointmentDataAccess.getAppointmentCount(patientId)

                            // archived is true when the data source reports any appointment count
                            // for the patient.
                            dt.archived = appointmentArchiveCount > 0

                            if (!anyPending) {
                                anyPending = appointmentArchiveCount > 0
                            }
                        }
                    }
                }
            }
        }

        activity?.setBadgeCount(appointmentCount)

        // Any category "0" count leaves the flag false. Only category "1" counts set it true, and
        // all-zero counts leave the reset value of false.
        if ( secondAppointmentCount > 0 ) {
            ResourceConstants.flag = false
        } else if ( firstAppointmentCount > 0 ) {
            ResourceConstants.flag = true
        }
    }

    fun countSlots(slotId: Int, patientId: Int, pendingCategory: String, singleRecurring: Boolean, getAll: Boolean): Int {
        // A null count from the data source is returned as 0.
        val count = appointmentDataAccess.getPendingRecordCount(slotId, patientId, pendingCategory, singleRecurring, getAll)
        return count ?: 0
    }

    fun countPendingSlots(slotId: Int, pendingCategory: String, getAll: Boolean): Int {
        // The booked count is returned unchanged, with no default applied.
        return appointmentDataAccess.getBookedCount(slotId, pendingCategory, getAll)
    }

    override fun addListener(listener: AppointmentCallback) {
        searchListeners.add(listener)
    }

    override fun removeListener(listener: AppointmentCallback) {
        // Removes the first occurrence of the listener only.
        searchListeners.remove(listener)
    }

    override fun onKeyImeChange(keyCode: Int, event: KeyEvent) {
        val code = event.keyCode

        // A back key press on an empty field hides the cursor. If there is no search field, the
        // method returns early.
        if (KeyEvent.KEYCODE_BACK == code) {
            val length = searchEditText?.getText()?.length ?: return

            if (length == 0) {
                searchEditText?.isCursorVisible = false
            }
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        searchEditText?.isCursorVisible = true

        // Index 2 of compoundDrawables is the right-hand drawable. onTextChanged sets it only
        // while the field has text, so a tap can clear the field only when there is something to
        // clear.
        val leftDrawable = searchEditText?.compoundDrawables?.get(2)

        if (leftDrawable != null) {
            if (event != null && event.action == MotionEvent.ACTION_UP) {
                val drawableFrom = if (v != null) v.getWidth() else return false
                val x = event.x

                // A tap counts as a clear when it lifts within the icon's width of the right edge.
                // For example, with a 600-pixel-wide view and a 48-pixel icon, any x of 552 or
                // more clears the field.
                if (x >= drawableFrom - searchEditText?.compoundDrawables?.get(2)!!.intrinsicWidth) {
                    searchEditText?.getText()?.clear()
                    // This must come after clear(), because clearing calls beforeTextChanged,
                    // which shows the cursor again.
                    searchEditText?.isCursorVisible = false

                    val inputManager: InputMethodManager =
                        activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(searchEditText?.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
                    // Returning true consumes the tap. Every other path returns false so the
                    // EditText handles the touch normally.
                    return true
                }
            }
        }

        return false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        searchEditText?.isCursorVisible = true
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Each change is sent to the adapter first and then to the listeners, as the whole current
        // text rather than the changed part.
        searchText = s.toString()

        adapter?.searchTerm = s.toString()

        for (listener in this.searchListeners) {
            listener.onMessage(s.toString())
        }

        val isEmpty = TextUtils.isEmpty(s)

        if (!isEmpty) {
            // The clear icon is shown only while there is text. The tint is applied after this
            // call because the call replaces the drawables.
            searchEditText?.setCompoundDrawablesWithIntrinsicBounds(AppointmentsResources.DrawableIds.searchIcon, 0, AppointmentsResources.DrawableIds.clearIcon, 0)

            val context = activity?.applicationContext ?: return
            val drawables = searchEditText?.compoundDrawables
            val color = ContextCompat.getColor(context, AppointmentsResources.ColorIds.searchIconTint)

            drawables?.get(0)?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            drawables?.get(2)?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        } else {
            // With no text only the search icon remains, so onTouch finds no right-hand drawable.
            searchEditText?.setCompoundDrawablesWithIntrinsicBounds(AppointmentsResources.DrawableIds.searchIcon, 0, 0, 0)

            val drawables = searchEditText?.compoundDrawables
            val context = activity?.applicationContext ?: return
            val color = ContextCompat.getColor(context, AppointmentsResources.ColorIds.searchIconTint)

            drawables?.get(0)?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    override fun onPause() {
        super.onPause()

        // Clearing the field fires onTextChanged with empty text, which resets the adapter's
        // search term and notifies every listener before the fragment is paused.
        this.searchEditText?.text?.clear()
    }

    /**
     * Exactly one of the two layouts is visible after each call.
     */
    private fun setListVisible(active: Boolean) {
        if (active) {
            emptyLayout?.visibility = View.GONE
            listLayout?.visibility = View.VISIBLE
        } else {
            emptyLayout?.visibility = View.VISIBLE
            listLayout?.visibility = View.GONE
        }
    }

    /**
     * As a nested class rather than an inner class, it holds no reference to the fragment and
     * writes only to the static selectedPosition.
     */
    class AppointmentPageChangeCallback : ViewPager2.OnPageChangeCallback() {

        override fun onPageSelected(position: Int) {
            ResourceConstants.selectedPosition = position
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    companion object
}
