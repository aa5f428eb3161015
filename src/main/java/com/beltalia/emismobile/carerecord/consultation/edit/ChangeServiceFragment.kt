/*
 * Shows a non-cancelable dialog where the user chooses a service for a local consultation and
 * patient schedule, and reports the choice to the parent fragment through
 * OnLocalChangeServiceUpdate. The arguments set by newInstance are read in onCreate, which also
 * builds the view model from the patient id and care episode id. onViewCreated then sizes the
 * dialog, wires the search box and loads the services from that view model, and onResume builds
 * the list adapter from those services, so these calls must run in that order. Tapping the
 * assigned service sends that service to the listener, the close button sends the ACTION_LIST
 * outcome, and typing in the search box filters the adapter and swaps the list for an empty
 * message when nothing matches.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.binding.FragmentPaOutcomeChangeServiceBinding
import com.beltalia.emismobile.carerecord.consultation.adapter.patientoutcome.ChangeServiceAdapter
import com.beltalia.emismobile.carerecord.consultation.viewmodel.AdminOutcomeViewModel
import com.beltalia.emismobile.entities.CareEpisode
import com.beltalia.emismobile.entities.OnLocalChangeServiceUpdate
import com.beltalia.emismobile.entities.ServiceAndStates
import com.beltalia.emismobile.entities.enums.PatientOutcomeEnum
import com.beltalia.emismobile.framework.appinfo.Callback
import com.beltalia.emismobile.framework.components.EmisMobileEditText
import com.beltalia.emismobile.framework.components.StickyScrollView
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

class ChangeServiceFragment : BaseDialogFragment(), TextWatcher, View.OnClickListener, View.OnTouchListener,
        EmisMobileEditText.KeyImeChangeListener, Callback {

    companion object {

        /**
         * The bundle keys written here must match the strings onCreate reads back.
         */
        fun newInstance(localConsultationId: String?, localPatientScheduleId: String?,
                        patientId: Int, careEpisode: CareEpisode?, isUpdate: Boolean): ChangeServiceFragment {
            val fragment = ChangeServiceFragment()
            val bundle = Bundle().apply {
                putString("localConsultationId", localConsultationId)
                putString("localPatientScheduleId", localPatientScheduleId)
                putInt("patientId", patientId)
                putParcelable("careEpisode", careEpisode)
                putBoolean("isUpdate", isUpdate)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    lateinit var title: EmisTextView
    lateinit var searchTxt: EmisMobileEditText
    lateinit var serviceListView: RecyclerView
    lateinit var noItemTxt: EmisTextView
    lateinit var close: EmisTextView
    lateinit var assignedService: EmisTextView
    private lateinit var fragmentPaOutcomeChangeServiceBinding: FragmentPaOutcomeChangeServiceBinding
    /**
     * Set only when a loaded service's guid equals the care episode's serviceId, so it can stay
     * uninitialized.
     */
    lateinit var assignedServiceObj: ServiceAndStates
    lateinit var careEpisode: CareEpisode
    lateinit var patientAdminOutcomeViewModel: AdminOutcomeViewModel

    private var services: List<ServiceAndStates>? = null
    private var patientId: Int = 0
    private var listener: OnLocalChangeServiceUpdate? = null
    private var serviceAdapter: ChangeServiceAdapter? = null
    private var isUpdate: Boolean = false
    private var activity: CareRecordActivity? = null
    /**
     * Starts as an empty string, but onCreate overwrites it and may leave it null.
     */
    private var localConsultationId: String? = ""
    private var localPatientScheduleId: String? = ""

    /*
     * EVENTS
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast throws ClassCastException if the host is not a CareRecordActivity.
        this.activity = context as CareRecordActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        localConsultationId = arguments?.get("localConsultationId") as? String
        localPatientScheduleId = arguments?.get("localPatientScheduleId") as? String
        // These three use plain casts, so the arguments must carry them; the two ids above use
        // safe casts and become null if missing or not strings.
        patientId = arguments?.get("patientId") as Int
        careEpisode = arguments?.get("careEpisode") as CareEpisode
        isUpdate = arguments?.get("isUpdate") as Boolean

        // Init the view model
        patientAdminOutcomeViewModel = AdminOutcomeViewModel(patientId, careEpisode.id)

        // The parent fragment must implement OnLocalChangeServiceUpdate or this cast throws; with
        // no parent fragment the listener stays null and every listener call is skipped.
        if (listener == null && parentFragment != null) {
            listener = parentFragment as OnLocalChangeServiceUpdate
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The view is inflated without attaching it to the container, because the fragment
        // attaches the returned root itself.
        val view = inflater.inflate(CareRecordResources.LayoutIds.fragment_pa_outcome_change_service, container, false)

        // Every view of the layout is required; a missing one fails with its resource name
        fun <T : View> findRequiredView(id: Int): T =
                view.findViewById<T>(id) ?: throw NullPointerException(
                        "Missing required view with ID: " + view.resources.getResourceName(id))

        val headerText: EmisTextView = findRequiredView(CareRecordResources.ViewIds.header_text)
        val assignedServiceLabel: EmisTextView =
                findRequiredView(CareRecordResources.ViewIds.pa_outcome_assigned_service_label)
        val assignedServiceValue: EmisTextView =
                findRequiredView(CareRecordResources.ViewIds.pa_outcome_assigned_service_value)
        val closeButton: EmisTextView = findRequiredView(CareRecordResources.ViewIds.pa_outcome_change_service_close)
        val searchContainer: RelativeLayout =
                findRequiredView(CareRecordResources.ViewIds.pa_outcome_change_service_container)
        val emptyText: EmisTextView = findRequiredView(CareRecordResources.ViewIds.pa_outcome_change_service_empty)
        val divider: View = findRequiredView(CareRecordResources.ViewIds.pa_outcome_change_service_divider)
        val listLayout: LinearLayout =
                findRequiredView(CareRecordResources.ViewIds.pa_outcome_change_service_list_layout)
        val serviceRecyclerView: EmisRecyclerView =
                findRequiredView(CareRecordResources.ViewIds.pa_outcome_change_service_list)
        val scroll: StickyScrollView = findRequiredView(CareRecordResources.ViewIds.pa_outcome_change_service_scroll)
        // The layout root must be a LinearLayout, or this cast throws.
        val rootLayout = view as LinearLayout
        val searchEditText: EmisMobileEditText =
                findRequiredView(CareRecordResources.ViewIds.pa_outcome_change_service_search_text)
        val titleText: EmisTextView = findRequiredView(CareRecordResources.ViewIds.pa_outcome_change_service_title)
        val titleDivider: View = findRequiredView(CareRecordResources.ViewIds.pa_outcome_change_service_title_divider)
        val selectServiceLabel: EmisTextView =
                findRequiredView(CareRecordResources.ViewIds.pa_outcome_select_service_label)

        // The binding is built by hand from the views found above, so the argument order must
        // match the binding's constructor.
        fragmentPaOutcomeChangeServiceBinding = FragmentPaOutcomeChangeServiceBinding(rootLayout, headerText,
                assignedServiceLabel, assignedServiceValue, closeButton, searchContainer, emptyText, divider,
                listLayout, serviceRecyclerView, scroll, rootLayout, searchEditText, titleText, titleDivider,
                selectServiceLabel)

        return fragmentPaOutcomeChangeServiceBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            val width: Int
            // On tablets the width comes from AppUtils; on other devices the dialog takes the full
            // screen width in pixels.
            width = if (AppUtils.isTablet()) {
                AppUtils.getDialogWidth(it)
            } else {
                val dm = it.resources.displayMetrics
                dm.widthPixels
            }

            val dialogHeight = AppUtils.getDialogHeight(it)
            // The height is a fraction of the dialog height, using integer division after
            // multiplying. For example, a dialog height of 1000 with a portrait divisor of 5 gives
            // 1000 * 4 / 5 = 800.
            val height =  if (AppUtils.isPortrait(it)) {
                val integer = resources.getInteger(CareRecordResources.IntegerRes.dialog_height_divisor_portrait)
                dialogHeight * 4 / integer
            } else {
                val integer = resources.getInteger(CareRecordResources.IntegerRes.dialog_height_divisor_landscape)
                dialogHeight * 5 / integer
            }

            // The size is applied only when the dialog and its window exist.
            dialog?.window?.setLayout(width, height)
        }

        // Back presses and outside touches do not dismiss the dialog, so only the close button,
        // picking a service, or onResult closes it.
        dialog?.setCancelable(false)

        title = fragmentPaOutcomeChangeServiceBinding.paOutcomeChangeServiceTitle
        title.text = resources.getString(CareRecordResources.Strings.change_service)

        searchTxt = fragmentPaOutcomeChangeServiceBinding.paOutcomeChangeServiceSearchText
        // This fragment handles touches, IME key events and text changes for the search box.
        searchTxt.setOnTouchListener(this)
        searchTxt.setKeyImeChangeListener(this)
        searchTxt.addTextChangedListener(this)

        serviceListView = fragmentPaOutcomeChangeServiceBinding.paOutcomeChangeServiceList
        // Nested scrolling is turned off so the list does not scroll separately inside the sticky
        // scroll view.
        serviceListView.isNestedScrollingEnabled = false

        // If the view model returns no outcomes, services stays null: no assigned service is
        // shown, and onResume creates no adapter.
        services = patientAdminOutcomeViewModel.getOutcomes()?.serviceAndStates

        noItemTxt = fragmentPaOutcomeChangeServiceBinding.paOutcomeChangeServiceEmpty

        close = fragmentPaOutcomeChangeServiceBinding.paOutcomeChangeServiceClose
        close.setOnClickListener(this)

        assignedService = fragmentPaOutcomeChangeServiceBinding.paOutcomeAssignedServiceValue

        // Matching is by service guid and the last match wins. If careEpisode.serviceId matches
        // no entry, the click handler below does nothing.
        services?.forEach {
            if (it.service?.guid == careEpisode.serviceId) {
                assignedServiceObj = it
                assignedService.text = it.service?.name
            }
        }

        assignedService.setOnClickListener {
            // Reading the lateinit field before it is assigned would throw, so a tap does nothing
            // when no service matched.
            if (!::assignedServiceObj.isInitialized) return@setOnClickListener
            // The dialog is dismissed before the listener is told about the kept service.
            dismiss()
            listener?.onServiceUpdate(localConsultationId,
                                      localPatientScheduleId, assignedServiceObj)
        }
    }

    override fun onResume() {
        super.onResume()

        services?.let {
            // A new adapter is made on every resume, replacing the previous adapter and its filter
            // state. This fragment is passed as the adapter's Callback, and onResult dismisses the
            // dialog.
            serviceAdapter = ChangeServiceAdapter(localConsultationId, localPatientScheduleId,
                    it, this, listener)
            serviceListView.adapter = serviceAdapter
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        searchTxt.isCursorVisible = true
        // Index 2 of compoundDrawables is the right-hand drawable, which afterTextChanged sets to
        // the clear icon only while there is text.
        val DRAWABLE_RIGHT = 2
        // A finger lifted within the icon's intrinsic width of the right edge counts as a clear
        // tap. For example, with a width of 600 and a 48-pixel icon, x must be 552 or more.
        // Returning true consumes that touch, while false lets the text box handle it normally.
        if (searchTxt.compoundDrawables[DRAWABLE_RIGHT]?.let { event.action == MotionEvent.ACTION_UP &&
                event.x >= v.width - it.intrinsicWidth } == true) {
            searchTxt.setText("")
            return true
        }
        return false
    }

    /**
     * Only the close button uses this listener. It reports the ACTION_LIST outcome instead of a
     * service.
     */
    override fun onClick(view: View?) {
        dismiss()
        listener?.onServiceUpdate(localConsultationId,
                localPatientScheduleId, PatientOutcomeEnum.ACTION_LIST.outcome)
    }

    override fun onKeyImeChange(actionId: Int, event: KeyEvent?) {
        // A call without a key event is ignored.
        val keyCode = event?.keyCode ?: return
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            val length = searchTxt.text?.length ?: return
            // The back key hides the cursor only when the search box is empty; the next touch on
            // the box shows the cursor again.
            if (length == 0) searchTxt.isCursorVisible = false
        }
    }

    /**
     * This method is empty but required by TextWatcher; the filtering happens in onTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The filter runs off the main thread: once it has, an empty result swaps the list for the
        // no-items text, and any other count shows the list again.
        serviceAdapter?.filter?.filter(s) { found ->
            if (found == 0) {
                serviceListView.visibility = View.GONE
                noItemTxt.visibility = View.VISIBLE
            } else {
                serviceListView.visibility = View.VISIBLE
                noItemTxt.visibility = View.GONE
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {
        // Null text counts as empty.
        val length = s?.length ?: 0
        // The clear icon appears only while there is text, so onTouch finds a right drawable to
        // hit only when there is text to clear.
        if (length > 0) {
            searchTxt.setCompoundDrawablesWithIntrinsicBounds(
                    CareRecordResources.DrawableIds.ic_search, 0, CareRecordResources.DrawableIds.ic_clear, 0)
        } else {
            searchTxt.setCompoundDrawablesWithIntrinsicBounds(
                    CareRecordResources.DrawableIds.ic_search, 0, 0, 0)
        }
    }

    /**
     * The result is ignored, and any callback closes the dialog.
     */
    override fun onResult(result: Any?) {
        dismiss()
    }
}
