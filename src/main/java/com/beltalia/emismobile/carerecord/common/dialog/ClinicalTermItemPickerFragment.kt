/*
 * A dialog fragment that lets the user search a list passed in through its arguments and pick one
 * item, with an optional second list of frequently used items shown above it while the search box
 * is empty. newInstance packs the picker type and both lists into a Bundle, and onCreate reads
 * them back. onCreateDialog and onCreateView then set keyboard behaviour by type, and
 * onViewCreated sets headings, wires the search box and builds the adapters. Typing filters the
 * main adapter and hides the frequently used section, and tapping an item in either list forwards
 * it to listener and dismisses the dialog. The host must be a CareRecordActivity, because onAttach
 * casts the context to it.
 */
package com.beltalia.emismobile.carerecord.common.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider

import com.beltalia.emismobile.carerecord.CareRecordResources.DrawableIds
import com.beltalia.emismobile.carerecord.CareRecordResources.StringIds
import com.beltalia.emismobile.carerecord.binding.ClinicalTermItemPickerBinding
import com.beltalia.emismobile.carerecord.common.adapter.SelectableItemAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.viewmodel.ClinicalTermPickerViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.framework.components.EmisMobileEditText
import com.beltalia.emismobile.framework.components.EmisMobileEditText.KeyImeChangeListener
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment.DialogResultListener
import com.beltalia.emismobile.framework.util.AppUtils

/**
 * T is the display type of the list items; the Parcelable lists from the arguments are cast to
 * List<T> unchecked, so their elements must really be T for item clicks to reach accept with the
 * right type.
 */
open class ClinicalTermItemPickerFragment<T : IDisplayText> : BaseDialogFragment(), TextWatcher,
    View.OnClickListener, View.OnTouchListener, Consumer<T>, KeyImeChangeListener,
    DialogResultListener {
    /**
     * Assigned only in onAttach, so it is null before attach; every use goes through a null check,
     * and headings for the first three picker types and the dialog sizing are skipped while it is
     * null.
     */
    var careRecordActivity: CareRecordActivity? = null
        private set
    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var clinicalTermPickerViewModel: ClinicalTermPickerViewModel

    /**
     * These three are overwritten from the arguments in onCreate, so values set directly on the
     * fragment before onCreate are replaced.
     */
    var pickerType: ItemPickerType? = null
    var allItemTypes: ArrayList<Parcelable>? = null
    var frequentlyUsedItemTypes: ArrayList<Parcelable>? = null

    /**
     * Filled in onCreate from the parent fragment when that parent implements
     * DialogResultListener, otherwise left null.
     */
    private var resultListener: DialogResultListener? = null
    private var searchEditText: EmisMobileEditText? = null
    /**
     * Adapter of the main list; afterTextChanged filters it, and its itemCount decides which of
     * the results label and the empty-state text is shown.
     */
    private var adapter: SelectableItemAdapter<T>? = null
    /**
     * Assigned in onCreateView, so every method that touches views must run after that point.
     */
    lateinit var clinicalTermItemPickerFragment: ClinicalTermItemPickerBinding

    /**
     * Receives the chosen item; when it is null a selection still dismisses the dialog.
     */
    var listener: Consumer<T>? = null

    companion object {
        /**
         * Either list may be null, but the "allItemTypes" list must be non-null by the time the
         * view is built; the three Bundle keys must match the ones read in onCreate.
         */
        fun <A : Parcelable> newInstance(
            allItemTypes: ArrayList<A>?,
            frequentlyUsedItemTypes: ArrayList<A>?,
            pickerType: ItemPickerType?
        ): ClinicalTermItemPickerFragment<IDisplayText> {
            val bundle = Bundle()
            bundle.putSerializable("itemPickerType", pickerType)
            bundle.putParcelableArrayList("allItemTypes", allItemTypes)
            bundle.putParcelableArrayList(
                "frequentlyUsedItemTypes",
                frequentlyUsedItemTypes
            )

            val popupFrag = ClinicalTermItemPickerFragment<IDisplayText>()
            popupFrag.arguments = bundle

            return popupFrag
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // In the DialogFragment lifecycle this runs after onCreate and onCreateDialog, so
        // pickerType is already read; for CustomSchedules the keyboard is kept hidden, matching
        // onCreateDialog, which skips forcing it visible for that type.
        if (dialog != null && pickerType == ItemPickerType.CustomSchedules) {
            val window = dialog!!.window
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }

        clinicalTermItemPickerFragment = ClinicalTermItemPickerBinding.inflate(layoutInflater, container, false)
        return clinicalTermItemPickerFragment.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val fragment = parentFragment
            // A parent that is not a DialogResultListener throws ClassCastException here, and the catch
            // leaves resultListener null. With no parent fragment the safe-typed cast yields null
            // instead.
            resultListener = fragment as DialogResultListener?
        } catch (e: Exception) {
            // Do nothing
        }

        // A missing key gives a null pickerType, which keeps the layout's own headings and leaves
        // the keyboard forced visible.
        pickerType = requireArguments().getSerializable("itemPickerType") as ItemPickerType?
        allItemTypes = requireArguments().getParcelableArrayList("allItemTypes")
        frequentlyUsedItemTypes =
            requireArguments().getParcelableArrayList("frequentlyUsedItemTypes")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // requestFeature must be called before the dialog's content is set, which is why the title
        // bar is removed here rather than in onViewCreated.
        if (dialog.window != null) {
            if (dialog.window != null) {
                dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            }

            if (pickerType != ItemPickerType.CustomSchedules) {
                if (dialog.window != null) {
                    dialog.window!!.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    )
                }
            }
        }

        // A tap outside the dialog cancels it, closing it without any item reaching listener.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The ViewModel is scoped to this fragment and created with SavedStateViewModelFactory, so
        // it is kept across configuration changes of the same fragment.
        clinicalTermPickerViewModel = ViewModelProvider(this,
            SavedStateViewModelFactory(requireActivity().application, this))[ClinicalTermPickerViewModel::class.java]

        configureHeadings()

        // The dialog window is sized from AppUtils values for the attached activity; with no
        // activity the window keeps its default size.
        careRecordActivity?.let {
            val width = AppUtils.getDialogWidth(it)
            val height = AppUtils.getDialogHeight(it)

            AppUtils.setWindowWidth(view, dialog?.window, ViewGroup.LayoutParams.WRAP_CONTENT, width)
            AppUtils.setWindowHeight(view, dialog?.window, height)
        }
    }

    /**
     * Besides the headings, this also wires the search input, sizes the main list and builds both
     * adapters; it is called once, from onViewCreated.
     */
    fun configureHeadings() {

        // Types not listed here, including null, keep whatever title text the layout defines.
        when (pickerType) {
            // The first three types read their strings through the attached activity and are
            // skipped when it is null; the later types read them through
            // AppUtils.getStringResource and setTitles.
            ItemPickerType.ClinicalTerm -> {
                careRecordActivity?.let {
                    clinicalTermItemPickerFragment.titleText.text = it.getString(StringIds.clinicalTermTitle)
                    clinicalTermItemPickerFragment.resultsLabel.text = it.getString(StringIds.clinicalTermResults)
                    clinicalTermItemPickerFragment.emptyStateText.text = it.getString(StringIds.clinicalTermNoResults)
                }
            }

            ItemPickerType.ResponsibleService -> {
                careRecordActivity?.let {
                    clinicalTermItemPickerFragment.titleText.text = it.getString(StringIds.responsibleServiceTitle)
                    clinicalTermItemPickerFragment.resultsLabel.text = it.getString(StringIds.responsibleServiceResults)
                    clinicalTermItemPickerFragment.emptyStateText.text = it.getString(StringIds.responsibleServiceNoResults)
                }
            }

            ItemPickerType.ResponsiblePersonTeam -> {
                careRecordActivity?.let {
                    clinicalTermItemPickerFragment.titleText.text = it.getString(StringIds.responsiblePersonTeamTitle)
                    clinicalTermItemPickerFragment.resultsLabel.text = it.getString(StringIds.responsiblePersonTeamResults)
                    clinicalTermItemPickerFragment.emptyStateText.text = it.getString(StringIds.responsiblePersonTeamNoResults)
                }
            }

            ItemPickerType.Organisations -> {
                val title: String = AppUtils.getStringResource(StringIds.organisationsTitle)
                val resultsTitle: String = AppUtils.getStringResource(StringIds.organisationsResults)
                val emptyStateText: String = AppUtils.getStringResource(StringIds.organisationsNoResults)

                setTitles(title, resultsTitle, emptyStateText)
            }

            ItemPickerType.TargetServices -> {
                val title: String = AppUtils.getStringResource(StringIds.targetServicesTitle)
                val resultsTitle: String = AppUtils.getStringResource(StringIds.targetServicesResults)
                val emptyStateText: String = AppUtils.getStringResource(StringIds.targetServicesNoResults)

                setTitles(title, resultsTitle, emptyStateText)
            }

            ItemPickerType.TargetTeams -> {
                val title: String = AppUtils.getStringResource(StringIds.targetTeamsTitle)
                val resultsTitle: String = AppUtils.getStringResource(StringIds.targetTeamsResults)
                val emptyStateText: String = AppUtils.getStringResource(StringIds.targetTeamsNoResults)

                setTitles(title, resultsTitle, emptyStateText)
            }

            ItemPickerType.Code -> {
                val title: String = AppUtils.getStringResource(StringIds.codeTitle)
                val resultsTitle: String = AppUtils.getStringResource(StringIds.codeResults)
                val emptyStateText: String = AppUtils.getStringResource(StringIds.codeNoResults)

                setTitles(title, resultsTitle, emptyStateText)
            }

            ItemPickerType.CarePlanMasterGoalDefinition -> {
                val title: String = AppUtils.getStringResource(StringIds.carePlanMasterGoalDefinitionTitle)
                val resultsTitle: String = AppUtils.getStringResource(StringIds.carePlanMasterGoalDefinitionResults)
                val emptyStateText: String = AppUtils.getStringResource(StringIds.carePlanMasterGoalDefinitionNoResults)

                setTitles(title, resultsTitle, emptyStateText)
            }

            ItemPickerType.OrganisationPerson -> {
                val title: String = AppUtils.getStringResource(
                    StringIds.organisationPersonTitle
                )
                val resultsTitle: String = AppUtils.getStringResource(StringIds.organisationPersonResults)
                val emptyStateText: String = AppUtils.getStringResource(StringIds.organisationPersonNoResults)

                setTitles(title, resultsTitle, emptyStateText)
            }
            else -> {}
        }

        // The touch listener handles the clear icon, the key listener handles back, and the text
        // watcher drives filtering; requestFocus together with the forced-visible soft input
        // brings up the keyboard when the dialog opens.
        searchEditText = clinicalTermItemPickerFragment.searchInput
        searchEditText?.setOnTouchListener(this)
        searchEditText?.setKeyImeChangeListener(this)
        searchEditText?.requestFocus()
        searchEditText?.addTextChangedListener(this)
        setSearchIcon()

        val list = clinicalTermItemPickerFragment.allItemsPickerList

        val params = list.layoutParams

        // The main list is sized to the full display in pixels, for example 1080 wide by 2340 tall
        // on such a screen; the visible area is still bounded by the dialog window size set in
        // onViewCreated.
        if (careRecordActivity?.resources?.displayMetrics != null) {
            params.height = careRecordActivity!!.resources.displayMetrics.heightPixels
        }

        if (careRecordActivity?.resources?.displayMetrics != null) {
            params.width = careRecordActivity!!.resources.displayMetrics.widthPixels
        }

        list.layoutParams = params

        // allItemTypes must be non-null here, since a cast of null to the non-null List<T> fails.
        adapter = SelectableItemAdapter(allItemTypes as List<T>, null, null, false)
        adapter?.itemClickListener = this

        list.adapter = adapter

        val recentList = clinicalTermItemPickerFragment.frequentlyUsedItemsPickerList

        // With no frequently used items only the header is hidden; the list itself keeps its
        // layout visibility and simply has no adapter.
        if (frequentlyUsedItemTypes == null || frequentlyUsedItemTypes!!.isEmpty()) {
            clinicalTermItemPickerFragment.frequentlyUsedHeader.visibility = View.GONE
        } else {
            // Both adapters report clicks to accept on this fragment.
            val recentAdapter = SelectableItemAdapter(frequentlyUsedItemTypes as List<T>?)
            recentAdapter.itemClickListener = this
            recentList.adapter = recentAdapter
        }

        clinicalTermItemPickerFragment.closeButton.setOnClickListener(this)
    }

    /**
     * Shows only the leading search icon; a 0 resource id means no drawable, so the trailing clear
     * icon is removed and onTouch will not clear the text.
     */
    private fun setSearchIcon() {
        clinicalTermItemPickerFragment.searchInput.setCompoundDrawablesWithIntrinsicBounds(
            DrawableIds.searchIcon,
            0,
            0,
            0
        )
    }

    /**
     * onAttach runs before onCreate, so the activity reference is ready for every later lifecycle
     * step.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    /**
     * Required by DialogResultListener; results sent to this fragment are ignored.
     */
    override fun onResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Do nothing
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        //Do nothing
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //Do nothing
    }

    // Clears the search text when the trailing clear icon is tapped
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Any touch makes the cursor visible again after onKeyImeChange hid it.
        searchEditText?.isCursorVisible = true

        // Index 2 of compoundDrawables is the right drawable, which is present only while the
        // clear icon is shown.
        if (searchEditText?.compoundDrawables?.get(2) != null) {
            if (event != null) {
                if (event.action == MotionEvent.ACTION_UP) {
                    if (v != null) {
                        if (searchEditText?.compoundDrawables?.get(2)?.intrinsicWidth != null) {
                            // A release counts as a clear tap when it falls within the icon's
                            // width from the right edge: with a view 600 wide and an icon 48 wide,
                            // x of 552 or more clears the text; returning true consumes the event,
                            // false lets the field handle it normally.
                            if (event.x >= (v.width - searchEditText?.compoundDrawables?.get(2)?.intrinsicWidth!!)) {
                                searchEditText?.setText("")
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Pressing back while the search field is empty hides the cursor; with text present the cursor
     * stays.
     */
    override fun onKeyImeChange(keyCode: Int, event: KeyEvent?) {
        if (event?.keyCode == null) {
            return
        }

        if (KeyEvent.KEYCODE_BACK == event.keyCode) {
            if (searchEditText?.text?.length == 0) {
                searchEditText?.isCursorVisible = false
            }
        }
    }

    /**
     * Filtering runs through the adapter's Filter and reports back through the callback, which
     * updates the empty state once results are published.
     */
    override fun afterTextChanged(s: Editable?) {
        if (adapter != null && adapter!!.filter != null) {
            adapter!!.filter.filter(s.toString()) { count -> updateEmptyState(count) }
        }

        // While text is present the trailing clear icon is shown and the frequently used section
        // is hidden, so only filtered results are visible.
        if (s != null && s.isNotEmpty()) {
            searchEditText?.setCompoundDrawablesWithIntrinsicBounds(
                DrawableIds.searchIcon,
                0,
                DrawableIds.clearIcon,
                0
            )
            clinicalTermItemPickerFragment.frequentlyUsedHeader.visibility = View.GONE
            clinicalTermItemPickerFragment.frequentlyUsedItemsPickerList.visibility = View.GONE
        } else {
            setSearchIcon()

            // Clearing the text restores the frequently used section only when that list has
            // items, matching the hidden header set up for an empty list.
            if (frequentlyUsedItemTypes != null && frequentlyUsedItemTypes!!.size > 0) {
                clinicalTermItemPickerFragment.frequentlyUsedHeader.visibility = View.VISIBLE
                clinicalTermItemPickerFragment.frequentlyUsedItemsPickerList.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only the close button registers this fragment as its click listener.
     */
    override fun onClick(v: View?) {
        if (v?.id == clinicalTermItemPickerFragment.closeButton.id) {
            dismiss()
        }
    }

    /**
     * Called by either adapter when an item is tapped; the item is forwarded before the dialog
     * closes.
     */
    override fun accept(type: T) {
        listener?.accept(type)

        dismiss()
    }

    private fun setTitles(title: String, resultsTitle: String, emptyStateText: String) {
        clinicalTermItemPickerFragment.titleText.text = title
        clinicalTermItemPickerFragment.resultsLabel.text = resultsTitle
        clinicalTermItemPickerFragment.emptyStateText.text = emptyStateText
    }

    /**
     * Decides from the adapter's current itemCount, and a null adapter counts as having results;
     * for example, a filter that leaves 0 items hides the results label and shows the empty-state
     * text.
     */
    private fun updateEmptyState(count: Int) {
        if (adapter?.itemCount == null || adapter?.itemCount != 0) {
            clinicalTermItemPickerFragment.resultsLabel.visibility = View.VISIBLE
            clinicalTermItemPickerFragment.emptyStateText.visibility = View.GONE
        } else {
            clinicalTermItemPickerFragment.resultsLabel.visibility = View.GONE
            clinicalTermItemPickerFragment.emptyStateText.visibility = View.VISIBLE
        }
    }
}
