/*
 * Drives the patient search screen. Two text fields, for a name or identifier and for an address,
 * feed a paged search. A search can start from the keyboard's search action, from a hardware Enter
 * or from the back button. It then passes an offline check and a session refresh in a coroutine.
 * After that, startSearch builds a LivePagedList from the page number and field text and observes
 * it into onSearchResultsChanged. Patient details arrive through the view model's searchResult
 * LiveData into onPatientDetailsChanged. That method shows a not-found or status-changed message,
 * opens the match or compare step, shows a status or consent dialog, or asks the host activity to
 * finish. The view model is scoped to the host activity, so match mode, slot, page number and
 * matched patients are shared with it, and onAttach must set the host activity before the view is
 * built.
 */
package com.beltalia.emismobile.appointments.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.appointments.adapters.PatientSearchAdapter
import com.beltalia.emismobile.appointments.controllers.PatientSearchActivity
import com.beltalia.emismobile.appointments.datasource.PatientSearchDataSourceFactory
import com.beltalia.emismobile.appointments.layout.AppointmentsBinding
import com.beltalia.emismobile.appointments.viewmodel.PatientSearchViewModel
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.ActivityExtras
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientSearchAddedDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.enums.OrgRegionEnum
import com.beltalia.emismobile.framework.appinfo.NetworkErrorHelper
import com.beltalia.emismobile.framework.binding.MatchPatientHeaderBinding
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.ConnectivityChecker
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.SessionRefreshHelper
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import kotlinx.coroutines.launch

/**
 * The fragment is its own listener for clicks, focus changes, editor actions and dialog results,
 * so each handler below branches on the view id or request code it receives.
 */
class PatientSearchFragment : Fragment(), View.OnClickListener, View.OnFocusChangeListener,
    View.OnTouchListener, TextView.OnEditorActionListener, BaseDialogFragment.DialogResultListener {

    // details observer for patient details changes
    private val detailsObserver = Observer<PatientDetails?> { details ->
        onPatientDetailsChanged(details)
    }

    // search results observer for patient search results changes
    private fun onSearchResultsChanged(results: PagedList<PatientSearchAddedDetails>?) {
        // Runs for each paged list that startSearch observes, and closes the search progress
        // opened there whatever the outcome.
        patientSearchActivity.hideProgress()

        // Getting the patient find text
        val patientFindText: String =
            getString(R.string.patient_name_header) + "/" + getIdentifierLabel(false)

        // The heading above the list is the name header, a slash, then the region's non-hint
        // identifier label from getIdentifierLabel(false).
        patientSearchFragmentBinding.titleView.text = patientFindText


        if (results != null) {
            // A single item flagged noResults marks an empty search. The message view is shown,
            // the list is hidden and the keyboard is hidden, and the early return keeps that
            // marker item out of the adapter.
            if ((results.size == 1 && results[0]?.noResults == true)) {
                setProgressVisibility(View.VISIBLE)

                // hide the keyboard
                AppUtils.hideKeyboardDelayed(this.view)
                return
            }
            // Real results go to the paging adapter and the list and buttons are shown. An empty
            // or null list shows the message view instead, and the list stays hidden.
            if (results.size > 0) {
                setProgressVisibility(View.GONE)
                // update the list
                adapter?.submitList(results)
            } else {
                setProgressVisibility(View.VISIBLE)
            }
        } else {
            setProgressVisibility(View.VISIBLE)
        }

        // hide the keyboard
        AppUtils.hideKeyboardDelayed(this.view)
    }

    // patient details observer for patient details changes
    private fun onPatientDetailsChanged(details: PatientDetails?) {
        // hide the keyboard
        AppUtils.hideKeyboardDelayed(this.view)

        // hide progress
        patientSearchActivity.hideProgress()

        // Only non-null details are saved into the view model's saved state, under the
        // patientSearchResult key.
        if (details != null) {
            viewModel?.savedState?.set("patientSearchResult", details)
        }

        // check if this patient had a match
        if (details == null || !details.isTemporary) {
            // This branch takes null and non-temporary details. A null value, such as the one
            // written back after each handled result, passes both inner checks and only hides the
            // keyboard and progress above.
            if (details != null) {
                // The status message is compared with the localised patient_status_changed text.
                // On a match, the host shows its status-changed notice and the result is cleared.
                if (details.statusMessage != null && details.statusMessage == resources.getString(R.string.patient_status_changed)) {
                    patientSearchActivity.showPatientStatusChanged()
                    viewModel?.searchResult?.value = null
                    return
                }
            }
            if (details != null) {
                if (!details.isTemporary) {
                    // Any other non-temporary result counts as not found. It gets an OK-only
                    // dialog with no request code, so onResult does not finish the screen for it.
                    AlertDialogFragment.newInstance(
                        resources.getString(
                            R.string.patient_not_found_title
                        ),
                        resources.getString(R.string.patient_not_found_message),
                        null,
                        null,
                        getString(R.string.ok),
                        RequestCode.NO_REQ_CODE.value
                    )
                        .show(parentFragmentManager, "PatinetFindDialog")
                    viewModel?.searchResult?.value = null // reset to null
                    return
                }
            }
        } else {

            // Only non-null temporary details reach this branch. In match mode, the loaded patient
            // becomes matchedPatient. The patient loaded for the slot in onViewCreated, if any,
            // becomes originalPatient, so both are in place for the compare dialog or the match
            // screen.
            if (viewModel?.isMatchPatientMode() == true) {
                viewModel?.matchedPatient?.value = details
                patientDetails?.let { viewModel?.originalPatient?.value = it }
                if (AppUtils.shouldComparePatientDetails()) {
                    // The compare dialog is looked up by its tag, so a second delivery of a result
                    // does not open a second dialog. An existing dialog is only made
                    // non-cancelable.
                    val dialogFragment =
                        parentFragmentManager.findFragmentByTag(COMPARE_CONFIRM_DIALOG_TAG)
                            as ComparePatientDetailsDialogFragment?
                    dialogFragment?.isCancelable = false
                    if (dialogFragment == null) {
                        val comparePatientDetailsDialogFragment =
                            ComparePatientDetailsDialogFragment()
                        comparePatientDetailsDialogFragment.arguments = Bundle()
                        comparePatientDetailsDialogFragment.show(parentFragmentManager, COMPARE_CONFIRM_DIALOG_TAG)
                        // With isCancelable false, the back key and touches outside the dialog do
                        // not dismiss it.
                        comparePatientDetailsDialogFragment.isCancelable = false
                    }
                } else {
                    // When no comparison is wanted, navigation goes straight to the match
                    // destination through this view's nav controller.
                    Navigation.findNavController(patientSearchFragmentBinding.root).navigate(R.id.action_match_patient)
                }
                // Clearing searchResult keeps the same details from running this flow again when
                // the LiveData replays its last value to a new observer, for example after the
                // view is recreated.
                viewModel?.searchResult?.value = null // reset to null
                return
            } else {
                // Outside match mode, a patient whose status exactly equals Deceased or Inactive
                // (the match is case-sensitive) gets a dialog before the flow can go on.
                if (!details.patientStatus.isNullOrEmpty() && (details.patientStatus == PATIENT_DECEASED || details.patientStatus == PATIENT_INACTIVE)) {
                    val slot = Slot()
                    // The dialogs take a Slot whose id is the patient's internal id negated, so
                    // internalId 42 gives slotId -42.
                    slot.slotId = details.internalId * -1
                    if (details.isRegistered) {
                        // Registered patients get the consent dialog and others get the status
                        // dialog. This fragment is passed in as the listener, so the user's answer
                        // comes back through onResult.
                        patientSearchActivity.showPatientConsent(details, slot, this)
                    } else {
                        patientSearchActivity.showPatientStatusDialog(details, null, this)
                    }
                    viewModel?.searchResult?.value = null // reset to null
                    return
                }
                // Any other temporary patient ends the search through the host activity; on this
                // path searchResult is not cleared.
                patientSearchActivity.finishIfReady()
                return
            }
        }
    }

    // the view model
    var viewModel: PatientSearchViewModel? = null

    // the binding
    private lateinit var patientSearchFragmentBinding: AppointmentsBinding

    // the header binding
    private lateinit var fragmentMatchPatientDetailsBannerBinding: MatchPatientHeaderBinding

    // the adapter
    private var adapter: PatientSearchAdapter? = null

    // the host activity
    private lateinit var patientSearchActivity: PatientSearchActivity

    /**
     * This is the patient fetched by the GetPatientDetails command for the view model's slot, and
     * it is null when no slot is set. It fills the match banner and becomes originalPatient in
     * match mode.
     */
    private var patientDetails: PatientDetails? = null

    /**
     * Rebuilt from the host activity by each startSearch call.
     */
    private var networkCheck: ConnectivityChecker? = null

    /**
     * Arguments for the data source factory, in this order: page number text, name field text,
     * address field text.
     */
    private var searchValues: Array<String>? = null


    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {
        // Keeps the soft keyboard hidden as the screen opens. The hideKeyboardDelayed calls
        // elsewhere keep it hidden after each action.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        patientSearchFragmentBinding = AppointmentsBinding.inflate(layoutInflater, viewGroup, false)
        return patientSearchFragmentBinding.root
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // The view model comes from the host activity's provider, not this fragment's, so the
        // activity and its other fragments see the same state. It stays null if the fragment has
        // no activity.
        viewModel = activity?.let {
            ViewModelProvider(it).get(PatientSearchViewModel::class.java)
        }

        fragmentMatchPatientDetailsBannerBinding = patientSearchFragmentBinding.matchPatientHeader
        // set listeners
        patientSearchFragmentBinding.editButton.setOnClickListener(this)
        // Both clear buttons start invisible, and SearchTextWatcher shows each one once its field
        // has text. INVISIBLE keeps their space in the layout.
        patientSearchFragmentBinding.editButton.visibility = View.INVISIBLE
        patientSearchFragmentBinding.addButton.setOnClickListener(this)
        patientSearchFragmentBinding.addButton.visibility = View.INVISIBLE
        patientSearchFragmentBinding.txtSearchPatientName.setOnEditorActionListener(this)
        // add a TextWatcher to support clearing the field
        patientSearchFragmentBinding.txtSearchPatientName.addTextChangedListener(
            SearchTextWatcher(patientSearchFragmentBinding.txtSearchPatientName)
        )
        // Focus changes on both fields go to onFocusChange, which tints the matching icon.
        patientSearchFragmentBinding.txtSearchPatientName.onFocusChangeListener = this
        patientSearchFragmentBinding.txtSearchPatientAddress.setOnEditorActionListener(this)
        // add a TextWatcher to support clearing the field
        patientSearchFragmentBinding.txtSearchPatientAddress.addTextChangedListener(
            SearchTextWatcher(patientSearchFragmentBinding.txtSearchPatientAddress)
        )
        patientSearchFragmentBinding.txtSearchPatientAddress.onFocusChangeListener = this

        // create the patient search adapter
        val context: Context? = context
        // Without a context, no adapter or layout manager is created, and the list below is given
        // a null adapter.
        if (context != null) {
            adapter = PatientSearchAdapter(context, this)
            // create the linear layout manager
            val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
            patientSearchFragmentBinding.appointmentList.layoutManager = layoutManager
        }

        patientSearchFragmentBinding.appointmentList.itemAnimator = DefaultItemAnimator()
        patientSearchFragmentBinding.appointmentList.adapter = adapter

        // append the identifier label to the hint
        patientSearchFragmentBinding.txtSearchPatientName.hint =
            patientSearchFragmentBinding.txtSearchPatientName.hint.toString() + " " + getIdentifierLabel(true) + " " + getString(
                R.string.search_hint_suffix
            )

        // The back button and the patient banner below are shown only in match mode. The back
        // button runs a search rather than leaving the screen, as onClick shows.
        patientSearchFragmentBinding.backButton.setOnClickListener(this)
        // set visibility
        fragmentMatchPatientDetailsBannerBinding.layoutPatientBanner.visibility = if (viewModel?.isMatchPatientMode() == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
        patientSearchFragmentBinding.backButton.visibility = if (viewModel?.isMatchPatientMode() == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // show progress layout
        patientSearchFragmentBinding.progressLayout.visibility = View.VISIBLE

        // set details observer
        viewModel?.searchResult?.observe(viewLifecycleOwner, detailsObserver)

        // show home as up
        patientSearchActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        patientSearchActivity.setNavIcon(ActionBarIconType.Back)
        //Set action bar title
        if (patientSearchActivity.supportActionBar != null) {
            // If viewModel is null, isMatchPatientMode() yields null and the patient search title
            // is used. The same title is used when match mode is false.
            patientSearchActivity.supportActionBar?.let { actionBar ->
                val title = if (viewModel?.isMatchPatientMode() != null)
                    if (viewModel?.isMatchPatientMode() == true) R.string.match_patient_title else R.string.patient_search_title
                else
                    R.string.patient_search_title
                actionBar.setTitle(title)
            }
        }

        // A page number that already exists is reset to 0 here. startSearch sets it to 1 before
        // each query.
        if (viewModel?.getPageNumber() != null) {
            viewModel?.setPageNumber(0)
        }

        // Perform additional actions if a slot was provided
        if (viewModel?.getSlot() != null) {
            // When a slot is set, the patient for that slot is fetched through the command runner,
            // with the slot carried inside ActivityExtras as the command input.
            val commandContext = CommandContext<Any?>()
            val extras = ActivityExtras()
            viewModel?.getSlot()?.let {
                extras.slot = it
            }
            commandContext.input = extras
            // The command is looked up by this class-name string. Its returned value must be a
            // PatientDetails or null, or the cast throws.
            patientDetails = CommandRunner.execute(
                "com.beltalia.emismobile.carerecord.common.commandlist.GetPatientDetails",
                commandContext
            ).value as PatientDetails?
            patientDetails?.slot = viewModel?.getSlot()
            // The banner is filled from that patient, and each field gets null when the command
            // returned no patient.
            fragmentMatchPatientDetailsBannerBinding.txtPatientName.text = patientDetails?.name
            // With these patterns, a value such as 2001-03-04T00:00:00 is shown as 04-Mar-2001.
            val dateOfBirth =
                DateTimeUtils.reformatDate(patientDetails?.dateOfBirth, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy")
            fragmentMatchPatientDetailsBannerBinding.txtDateOfBirth.text = dateOfBirth
            // The identifier label is replaced by the region's label only when the layout already
            // gives it some text.
            if (!TextUtils.isEmpty(fragmentMatchPatientDetailsBannerBinding.txtIdentifierLabel.text)) {
                fragmentMatchPatientDetailsBannerBinding.txtIdentifierLabel.text =
                    AppUtils.getIdentifierLabelForRegion()
            }
            // Only a non-empty phone number is formatted; a null or empty one is set as it is.
            if (!TextUtils.isEmpty(patientDetails?.phoneNumber)) {
                fragmentMatchPatientDetailsBannerBinding.txtPhoneNumber.text =
                    AppUtils.formatPhoneNumber(patientDetails?.phoneNumber)
            } else {
                fragmentMatchPatientDetailsBannerBinding.txtPhoneNumber.text = patientDetails?.phoneNumber
            }
            fragmentMatchPatientDetailsBannerBinding.txtGender.text = patientDetails?.gender
            fragmentMatchPatientDetailsBannerBinding.txtAddress.text = patientDetails?.address
            fragmentMatchPatientDetailsBannerBinding.txtPostCode.text = patientDetails?.postCode
            fragmentMatchPatientDetailsBannerBinding.txtMobileNumber.text = patientDetails?.mobileNumber

            // search text made of the patient name and date of birth
            val searchData: String =
                ((patientDetails?.name ?: "") + " " + dateOfBirth)
            // The name field is prefilled with the patient's name, a space and the formatted date
            // of birth, ready for a search. Setting the text does not start a search by itself.
            if (patientDetails != null) {
                patientSearchFragmentBinding.txtSearchPatientName.setText(searchData)
            }
            }
        }

    /**
     * This runs before onCreateView and onViewCreated, so the lateinit host activity is set before
     * any use. The cast throws if the host is not a PatientSearchActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // get the host activity
        patientSearchActivity = context as PatientSearchActivity
    }

    /**
     * Get Identifier Label according to region
     */
    private fun getIdentifierLabel(isHintLabel: Boolean): String {
        // The default is the NHS label pair: the hint form for the name field hint, and the short
        // form for the list heading.
        var identifierLabel = if (isHintLabel) getString(R.string.nhs_number) else
            getString(R.string.personal_details_nhs_no)
        // Regional labels apply only when the feature flag is on and the cached user session has a
        // region. Otherwise, or for a region not listed below, the default stays.
        if (UserFeatureFlags.isRegionalLabelsEnabled()) {
            val region = UserSessionCache.getUser()?.userSession?.organisationRegion
            if (region != null) {
                if (region == OrgRegionEnum.SCOTLAND.region) {
                    // Scotland's non-hint label comes from the framework module's resources, not
                    // from this module's.
                    identifierLabel = if (isHintLabel) getString(
                        R.string.chi_number_hint
                    ) else getString(
                        com.beltalia.emismobile.framework.R.string.chi_number
                    )
                } else if (region == OrgRegionEnum.ENGLAND.region ||
                    region == OrgRegionEnum.EMIRATES.region ||
                    region == OrgRegionEnum.WALES.region ||
                    region == OrgRegionEnum.GUERNSEY.region
                ) {
                    // These four regions keep the NHS labels, the same as the default.
                    identifierLabel =
                        if (isHintLabel)
                            getString(R.string.nhs_number)
                        else getString(R.string.personal_details_nhs_no)
                } else if (region == OrgRegionEnum.NORTHERN_IRELAND.region) {
                    identifierLabel =
                        if (isHintLabel) getString(R.string.hcn_number) else getString(
                            R.string.hc_number
                        )
                } else if (region == OrgRegionEnum.JERSEY.region) {
                    identifierLabel =
                        if (isHintLabel) getString(
                            R.string.ssd_number_hint
                        ) else getString(R.string.ssd_number)
                } else if (region == OrgRegionEnum.GIBRALTAR.region) {
                    identifierLabel =
                        if (isHintLabel) getString(
                            R.string.gha_number_hint
                        ) else getString(R.string.gha_number)
                }
            }
        }
        return identifierLabel
    }

    /**
     * One watcher is made per search field, and each branches on its field's view id. It reaches
     * the binding through the companion's getBinding.
     */
    inner class SearchTextWatcher(private var editText: EditText) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // Any edit in either field makes the cursor visible in both fields.
            getBinding(this@PatientSearchFragment).txtSearchPatientName.isCursorVisible = true
            getBinding(this@PatientSearchFragment).txtSearchPatientAddress.isCursorVisible = true
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // show or hide delete button depending on if text available
            if (s.length > 0) {
                // A non-empty field shows its clear button: editButton for the name field,
                // addButton for the address field. An empty field hides it again, which includes
                // the clear done in onClick.
                if (editText.id == R.id.txtSearchPatientName) {
                    getBinding(this@PatientSearchFragment).editButton.visibility =
                        View.VISIBLE
                } else if (editText.id == R.id.txtSearchPatientAddress) {
                    getBinding(this@PatientSearchFragment).addButton.visibility =
                        View.VISIBLE
                }
            } else {
                if (editText.id == R.id.txtSearchPatientName) {
                    getBinding(this@PatientSearchFragment).editButton.visibility =
                        View.INVISIBLE
                } else if (editText.id == R.id.txtSearchPatientAddress) {
                    getBinding(this@PatientSearchFragment).addButton.visibility =
                        View.INVISIBLE
                }
            }
        }

        /**
         * Nothing is left to do after the change, since button visibility is settled in
         * onTextChanged.
         */
        override fun afterTextChanged(s: Editable) {}

    }

    /**
     * {@inheritDoc}
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // While a field has focus, an icon is tinted with focused_icon_tint using SRC_ATOP, and
        // the tint is removed when focus leaves. The name field tints countView and the address
        // field tints searchLayout.
        val id = v?.id
        if (id == R.id.txtSearchPatientName) {
            if (!hasFocus) {
                patientSearchFragmentBinding.countView.setColorFilter(null)
            } else {
                val context = context
                if (context != null) {
                    val color = ContextCompat.getColor(
                        context,
                        R.color.focused_icon_tint
                    )
                    patientSearchFragmentBinding.countView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }
            }
        } else if (id == R.id.txtSearchPatientAddress) {
            if (hasFocus) {
                val context = context
                if (context != null) {
                    val color = ContextCompat.getColor(
                        context,
                        R.color.focused_icon_tint
                    )
                    patientSearchFragmentBinding.searchLayout.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }
            } else {
                patientSearchFragmentBinding.searchLayout.setColorFilter(null)
            }
        }
    }

    /**
     * Sets the message view visibility, and shows the list only while the message is hidden.
     *
     * @param visibility the message view visibility
     */
    private fun setProgressVisibility(visibility: Int) {
        // The message view and the list are always opposite. VISIBLE here gives a GONE list, while
        // GONE or INVISIBLE here shows the list.
        patientSearchFragmentBinding.messageView.visibility = visibility
        val listVisibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
        setListVisibility(listVisibility)
    }

    /**
     * Sets the list and button layout visibility
     *
     * @param visibility the list visibility
     */
    private fun setListVisibility(visibility: Int) {
        // The button row and the list are always shown or hidden together.
        patientSearchFragmentBinding.buttonLayout.visibility = visibility
        patientSearchFragmentBinding.appointmentList.visibility = visibility
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK from the patient status dialog ends the search. Other request codes or
        // results leave the screen as it is, apart from hiding the keyboard.
        if (requestCode == RequestCode.REQ_CODE_PATIENT_STATUS_DIALOG.value && resultCode == Activity.RESULT_OK) {
            patientSearchActivity.finishIfReady()
        }

        // hide the keyboard
        AppUtils.hideKeyboardDelayed(this.view)
    }

    /**
     * Invoked when the user clicks on a fragment element.
     *
     * @param view the clicked view
     */
    override fun onClick(view: View) {
        when {
            view.id == R.id.editButton -> {
                // Clearing a field also clears the view model's patient details and hides the
                // message view. The emptied text then hides the clear button through
                // SearchTextWatcher.
                viewModel?.setPatientDetails(null)
                patientSearchFragmentBinding.txtSearchPatientName.setText("")
                patientSearchFragmentBinding.messageView.visibility = View.GONE
            }
            view.id == R.id.addButton -> {
                viewModel?.setPatientDetails(null)
                patientSearchFragmentBinding.txtSearchPatientAddress.setText("")
                patientSearchFragmentBinding.messageView.visibility = View.GONE
            }
            // The back button repeats performSearch's steps, except that it hides the keyboard for
            // the button rather than for a text field.
            view.id == R.id.backButton -> {
                // hide the keyboard
                AppUtils.hideKeyboardDelayed(view)
                // offline users cannot search
                val user: User? = UserSessionCache.getUser()

                // Offline users are only warned. For everyone else, the session check runs in a
                // coroutine tied to the view lifecycle, so it is cancelled if the view is
                // destroyed.
                if (user?.loginMode == LoginMode.OFFLINE.name) {
                    patientSearchActivity.showOfflineWarning()
                } else {
                    viewLifecycleOwner.lifecycleScope.launch { checkAndRefreshSession() }
                }
            }
        }
    }


    private fun getStartSearch() {
        startSearch(this)
    }

    private suspend fun checkAndRefreshSession() {
        // When the helper returns true, the access-token-expired message is shown and no search
        // runs. Otherwise, startSearch reads the current field text.
        val sessionExpired = SessionRefreshHelper.checkAndRefreshSession(context)
        if (sessionExpired) {
            patientSearchActivity.showAccessTokenExpired()
        } else {
            getStartSearch()
        }
    }

    companion object {

        /**
         * Tag used to find a compare dialog that is already open, in onPatientDetailsChanged.
         */
        private const val COMPARE_CONFIRM_DIALOG_TAG = "Compare_Confirm_dialog"

        /**
         * Compared exactly with patientStatus, together with PATIENT_INACTIVE, to choose the
         * status or consent dialog path.
         */
        private const val PATIENT_DECEASED = "Deceased"

        private const val PATIENT_INACTIVE = "Inactive"

        /**
         * These accessors let code outside the class, such as DownloadCoroutine and the text
         * watcher, reach the fragment's private binding, host activity and view model.
         */
        fun getBinding(fragment: PatientSearchFragment): AppointmentsBinding {
            return fragment.patientSearchFragmentBinding
        }

        fun getHostActivity(fragment: PatientSearchFragment): PatientSearchActivity {
            return fragment.patientSearchActivity
        }

        fun getViewModel(fragment: PatientSearchFragment): PatientSearchViewModel? {
            return fragment.viewModel
        }

        /**
         * Performs a patient search and displays any resulting patients.
         */
        fun startSearch(fragment: PatientSearchFragment) {
            fragment.networkCheck = ConnectivityChecker(fragment.patientSearchActivity)
            fragment.viewModel?.setPageNumber(1)// Reset to 1 for new query
            // The array is built after the page reset, so with a view model the values are, for
            // example, "1", the name text, then the address text. These strings are fixed at this
            // moment, so later edits do not change this query.
            fragment.searchValues = arrayOf<String>(
                fragment.viewModel?.getPageNumber().toString(),
                fragment.patientSearchFragmentBinding.txtSearchPatientName.text.toString(),
                fragment.patientSearchFragmentBinding.txtSearchPatientAddress.text.toString()
            )
            // If network is connected
            if (fragment.networkCheck?.isNetworkAvailable == true) {
                // Earlier patient details are cleared, and the list and buttons are hidden while
                // the query runs. The progress stays up until onSearchResultsChanged receives a
                // list and sets visibility again.
                fragment.viewModel?.setPatientDetails(null) // setPatientDetails to null
                fragment.patientSearchFragmentBinding.buttonLayout.visibility = View.INVISIBLE
                fragment.patientSearchFragmentBinding.appointmentList.visibility = View.INVISIBLE
                fragment.patientSearchActivity.showProgress(
                    fragment.getString(R.string.emis_mobile),
                    fragment.getString(R.string.search_in_progress)
                )
                // Each search builds a new LivePagedList, with placeholders on and pages of
                // ResourceConstants.pageSize items. It is stored in the view model and then
                // observed with this view's lifecycle.
                fragment.viewModel?.let {
                    // Get the number of records to load for each page
                    val config = PagedList.Config.Builder()
                        .setEnablePlaceholders(true)
                        .setPageSize(ResourceConstants.pageSize).build()
                    // load the search results
                    it.searchResults = LivePagedListBuilder(
                        PatientSearchDataSourceFactory(fragment.searchValues),
                        config
                    ).build()
                }
                // set the observers
                fragment.viewModel?.searchResults?.observe(
                    fragment.viewLifecycleOwner,
                    { patientSearchResults -> fragment.onSearchResultsChanged(patientSearchResults) }
                )
            } else {
                // Without a network, no query is built, and the host shows its network error with
                // the NO_NETWORK_PATIENT_FIND request code.
                NetworkErrorHelper.showNetworkError(
                    fragment.patientSearchActivity,
                    RequestCode.NO_NETWORK_PATIENT_FIND
                )
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onEditorAction(view: TextView?, id: Int, event: KeyEvent?): Boolean {
        // catch hardware key presses
        if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
            // A hardware Enter searches on key-down and returns false; the search IME action
            // searches and returns true.
            if (event.action == KeyEvent.ACTION_DOWN) {
                performSearch(view)
            }
            return false
        } else if (id == EditorInfo.IME_ACTION_SEARCH) {
            performSearch(view)
        }

        // Any other editor action or key event is also reported as handled, by returning true,
        // without a search.
        return true
    }

    /**
     * {@inheritDoc}
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return false
    }

    private fun performSearch(view: TextView?) {
        // Hides the keyboard for the field that triggered the search, then applies the same
        // offline check and session refresh as the back button.
        AppUtils.hideKeyboardDelayed(view)
        val user: User? = UserSessionCache.getUser()

        if (user?.loginMode == LoginMode.OFFLINE.name) {
            patientSearchActivity.showOfflineWarning()
        } else {
            viewLifecycleOwner.lifecycleScope.launch { checkAndRefreshSession() }
        }
    }

}
