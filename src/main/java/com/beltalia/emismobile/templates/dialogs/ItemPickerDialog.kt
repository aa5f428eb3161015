/*
 * Presents a searchable list dialog from which the user picks one entry, either an annotation
 * resource or a code, and passes the choice back through the shared AnnotationViewModel.
 * onCreateView inflates the layout and wraps its views in an ItemPickerBinding. onViewCreated then
 * finds the AnnotationViewModel scoped to the fragment tagged "AnnotationConfigureFragment", reads
 * the picker type and item list from its savedStateHandle, sets the labels and builds the
 * FilterableCodeAdapter. Typing in the search field filters the adapter and toggles a clear icon,
 * and a tap on that icon empties the field. Both cancel and a delivered result reset the picker
 * type and list on the view model before the dialog is dismissed.
 */
package com.beltalia.emismobile.templates.dialogs

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.framework.ResourceIds as FrameworkResourceIds
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.appinfo.Callback
import com.beltalia.emismobile.framework.components.EmisMobileEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.adapter.FilterableCodeAdapter
import com.beltalia.emismobile.templates.binding.ItemPickerBinding
import com.beltalia.emismobile.templates.drawingstate.AnnotationStoreViewModel
import com.beltalia.emismobile.templates.drawingstate.AnnotationViewModel

class ItemPickerDialog : BaseDialogFragment(), TextWatcher, View.OnClickListener,
    View.OnTouchListener, EmisMobileEditText.KeyImeChangeListener, Callback {

    private var storeViewModel: AnnotationStoreViewModel? = null
    /**
     * Shared with the fragment tagged "AnnotationConfigureFragment". It stays null when that
     * fragment is not found, and then every safe call on it in this class does nothing.
     */
    private var annotationViewModel: AnnotationViewModel? = null
    /**
     * Null until onCreateView runs; every access in this class goes through a safe call.
     */
    private var binding: ItemPickerBinding? = null
    private var adapter: FilterableCodeAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(ResourceIds.Layout.dialog_item_picker, container, false)
        val root = view as ConstraintLayout
        // Each lookup throws with the resource name of the missing ID, so a layout lacking any of
        // these views fails here rather than at a later null access.
        val listView = view.findViewById<ConstraintLayout>(ResourceIds.ViewIds.item_picker_list_container)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.item_picker_list_container
                )}"
            )
        val recyclerView = view.findViewById<EmisRecyclerView>(ResourceIds.ViewIds.item_picker_recycler)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.item_picker_recycler
                )}"
            )
        val divider = view.findViewById<View>(ResourceIds.ViewIds.item_picker_divider)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.item_picker_divider
                )}"
            )
        val emptyText = view.findViewById<EmisTextView>(ResourceIds.ViewIds.item_picker_empty_text)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.item_picker_empty_text
                )}"
            )
        val resultsText = view.findViewById<EmisTextView>(ResourceIds.ViewIds.item_picker_results_text)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.item_picker_results_text
                )}"
            )
        val cancelButton = view.findViewById<EmisTextView>(ResourceIds.ViewIds.item_picker_cancel)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.item_picker_cancel
                )}"
            )
        val titleText = view.findViewById<EmisTextView>(ResourceIds.ViewIds.item_picker_title)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.item_picker_title
                )}"
            )
        val searchInput = view.findViewById<EmisMobileEditText>(ResourceIds.ViewIds.item_picker_search_input)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.item_picker_search_input
                )}"
            )
        val searchToolBar = view.findViewById<ConstraintLayout>(ResourceIds.ViewIds.item_picker_search_toolbar)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.item_picker_search_toolbar
                )}"
            )
        val dividerToolBar = view.findViewById<View>(ResourceIds.ViewIds.item_picker_toolbar_divider)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.item_picker_toolbar_divider
                )}"
            )
        val dividerSearch = view.findViewById<View>(ResourceIds.ViewIds.item_picker_search_divider)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.item_picker_search_divider
                )}"
            )
        binding = ItemPickerBinding(
            root,
            root,
            listView,
            recyclerView,
            divider,
            emptyText,
            resultsText,
            cancelButton,
            titleText,
            searchInput,
            searchToolBar,
            dividerToolBar,
            dividerSearch
        )
        return binding?.root as View
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (context as? BaseDrawerActivity)?.let {
            val fragment = it.supportFragmentManager
                .findFragmentByTag("Template") as? TemplatePagerFragment
            fragment?.let {
                storeViewModel = ViewModelProvider(it).get(
                    AnnotationStoreViewModel::class.java
                )
            }
        }
        val fragment: androidx.fragment.app.Fragment? = activity?.supportFragmentManager
            ?.findFragmentByTag("AnnotationConfigureFragment")
        fragment?.let {
            // Using the found fragment as owner returns that fragment's existing
            // AnnotationViewModel, so values written here reach it.
            annotationViewModel = ViewModelProvider(it).get(
                AnnotationViewModel::class.java
            )
        }
        activity?.let {
            // The window is sized from AppUtils dialog dimensions only while the fragment is
            // attached to an activity.
            val width: Int = AppUtils.getDialogWidth(it)
            val height: Int = AppUtils.getDialogHeight(it)
            AppUtils.setWindowWidth(this.view, this.dialog?.window, -2, width)
            AppUtils.setWindowHeight(this.view, this.dialog?.window, height)
        }

        // A missing or unmatched type, including the case where the view model is null, leaves the
        // labels as the layout defines them.
        when (annotationViewModel?.savedStateHandle?.get<ItemPickerType>("ItemPickerType")) {
            ItemPickerType.AnnotationImage -> {
                val title = AppUtils.getStringResource(ResourceIds.StringIds.annotation_picker_title)
                val searchHint = AppUtils.getStringResource(ResourceIds.StringIds.annotation_picker_results)
                val emptyMessage = AppUtils.getStringResource(ResourceIds.StringIds.annotation_picker_empty)
                setLabels(title, searchHint, emptyMessage)
            }

            ItemPickerType.Code -> {
                val title = AppUtils.getStringResource(ResourceIds.StringIds.code_picker_title)
                val searchHint = AppUtils.getStringResource(ResourceIds.StringIds.code_picker_results)
                val emptyMessage = AppUtils.getStringResource(ResourceIds.StringIds.code_picker_empty)
                setLabels(title, searchHint, emptyMessage)
            }

            else -> {}
        }

        // The dialog itself handles the cancel click, text edits, touches on the search field and
        // IME key events.
        binding?.cancelButton?.setOnClickListener(this)
        binding?.searchInput?.addTextChangedListener(this)
        binding?.searchInput?.setOnTouchListener(this)
        binding?.searchInput?.setKeyImeChangeListener(this)
        // The list comes from the "ItemList" entry of the savedStateHandle and is null when that
        // entry or the view model is missing. The dialog passes itself as the Callback, so
        // onResult handles what the adapter reports.
        adapter = FilterableCodeAdapter(
            annotationViewModel?.savedStateHandle?.get<ArrayList<Any>>("ItemList"),
            this
        )
        binding?.recycler?.adapter = adapter
    }

    private fun setLabels(title: String?, searchHint: String?, emptyMessage: String?) {
        binding?.titleText?.text = title
        binding?.resultsText?.text = searchHint
        binding?.emptyText?.text = emptyMessage
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ResourceIds.ViewIds.item_picker_cancel -> {
                // This performs the same reset as onResult, clearing the picker type and item list
                // on the shared view model, and then closes the dialog.
                annotationViewModel?.setItemPickerType(null)
                annotationViewModel?.setItemList(null)
                this.dismiss()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Filtering is requested on every edit. Its completion callback refreshes which of the
        // results label and the empty message is shown.
        adapter?.filter?.filter(s.toString()) { count -> updateEmptyState(this, count) }
        // A non-empty query shows the search icon at the start and the clear icon at the end. An
        // empty or null query falls through and shows only the search icon, which removes the
        // target that onTouch checks for.
        if (s != null) {
            if (s.isNotEmpty()) {
                binding?.searchInput?.setCompoundDrawablesWithIntrinsicBounds(
                    FrameworkResourceIds.Drawable.ic_search,
                    0,
                    FrameworkResourceIds.Drawable.ic_clear,
                    0
                )
                return
            }
        }
        binding?.searchInput?.setCompoundDrawablesWithIntrinsicBounds(
            FrameworkResourceIds.Drawable.ic_search,
            0,
            0,
            0
        )
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Any touch on the field makes the cursor visible again, after onKeyImeChange may have
        // hidden it.
        binding?.searchInput?.setCursorVisible(true)
        //clear drawable right
        if (binding?.searchInput?.compoundDrawables?.get(2) != null) {
            if (event != null) {
                if (event.action == MotionEvent.ACTION_UP && view != null) {
                    val clearDrawable = binding?.searchInput?.compoundDrawables?.get(2)
                    if (clearDrawable != null) {
                        // A touch hits the clear icon when it lands within the icon's intrinsic
                        // width of the view's right edge. For a 600-pixel field and a 48-pixel
                        // icon, an ACTION_UP at x 552 or more clears the text, which triggers
                        // afterTextChanged again.
                        if (event.x >= view.width - clearDrawable.intrinsicWidth) {
                            binding?.searchInput?.setText("")
                            // Consuming the event keeps the EditText from also treating this tap
                            // as a cursor placement. Every other touch returns false and is
                            // handled normally.
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    // Hide the cursor when back is pressed while the search field is empty
    override fun onKeyImeChange(keyCode: Int, event: KeyEvent?) {
        // A null event ends the method before any key is checked.
        val keyPressed: Int = event?.keyCode ?: return
        if (KeyEvent.KEYCODE_BACK == keyPressed) {
            if (binding?.searchInput?.text?.length == 0) {
                binding?.searchInput?.isCursorVisible = false
            }
        }
    }

    override fun onResult(result: Any?) {
        // Any result of another type writes nothing, but it still resets the picker state and
        // closes the dialog.
        when (result) {
            is AnnotationResourceDetail -> {
                annotationViewModel?.resourceDetail?.value = result
            }

            is Code -> {
                annotationViewModel?.code?.value = result
            }
        }
        annotationViewModel?.setItemPickerType(null)
        annotationViewModel?.setItemList(null)
        this.dismiss()
    }

    companion object {
        /**
         * The decision uses the adapter's itemCount. A count of 0 hides the results label and
         * shows the empty message. Any other count, or a null adapter, shows the results label and
         * hides the empty message.
         */
        private fun updateEmptyState(itemPickerDialog: ItemPickerDialog, filterResult: Int) {
            val adapterCount = itemPickerDialog.adapter?.itemCount
            if (adapterCount != null && adapterCount == 0) {
                itemPickerDialog.binding?.resultsText?.visibility = View.GONE
                itemPickerDialog.binding?.emptyText?.visibility = View.VISIBLE
            } else {
                itemPickerDialog.binding?.resultsText?.visibility = View.VISIBLE
                itemPickerDialog.binding?.emptyText?.visibility = View.GONE
            }
        }
    }
}
