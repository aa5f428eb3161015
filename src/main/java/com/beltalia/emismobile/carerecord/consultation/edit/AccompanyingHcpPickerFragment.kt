/*
 * Shows a dialog with a searchable, multi-select list of accompanying HCPs and hands the chosen
 * ones back to its parent fragment. onCreateView builds the binding from the inflated layout.
 * onViewCreated then gets the ConsultationViewModel scoped to the fragment tagged
 * "Add_Consultation", reads the full list and request code from the arguments, and gives the
 * adapter the view model's current selection. Typing filters the adapter and switches between the
 * list and the empty-state view, and tapping the clear icon empties the search box. Confirm copies
 * the adapter's selection into an intent for the listener, then dismisses.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.MultiSelectListPopupBinding
import com.beltalia.emismobile.carerecord.consultation.photos.AccompanyingHcpAdapter
import com.beltalia.emismobile.carerecord.consultation.viewmodel.ConsultationViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.AccompanyingHCP
import com.beltalia.emismobile.framework.components.EmisMobileEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment.DialogResultListener
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * [BaseDialogFragment] implementation that allows the user to search for HCP they want to add to their consultation.
 */

class AccompanyingHcpPickerFragment : BaseDialogFragment(), TextWatcher, View.OnClickListener,
        View.OnTouchListener {

    private var activity: CareRecordActivity? = null
    /**
     * The full list read from the "accompanyingHcpList" argument; when it is null no adapter is
     * created and the list stays empty.
     */
    private var accompanyingHcps: ArrayList<AccompanyingHCP>? = null
    /**
     * The selection already held by the view model, given to the adapter as its starting state.
     */
    private var selectedHcps: ArrayList<AccompanyingHCP>? = null
    private var confirmButton: TextView? = null
    private var hcpList: RecyclerView? = null
    private var adapter: AccompanyingHcpAdapter? = null
    /**
     * Stays 0 until read from the arguments; it is echoed back in onResult, and confirm does
     * nothing while it equals NO_REQ_CODE.
     */
    private var requestCode: Int = 0
    private var listener: BaseDialogFragment.DialogResultListener? = null
    /**
     * Assigned in onCreateView; the text, touch and filter callbacks all rely on it, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var multiSelectListPopupBinding: MultiSelectListPopupBinding
    private var viewModel: ConsultationViewModel? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host is not a CareRecordActivity.
        activity = context as CareRecordActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(CareRecordResources.LayoutIds.multi_select_list_popup, container, false)

        // Looks up a view the layout must contain, failing with its resource name when it is missing
        fun <T : View> findRequiredView(id: Int): T = view.findViewById<T>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        multiSelectListPopupBinding = MultiSelectListPopupBinding(
                view as RelativeLayout,
                findRequiredView<EmisTextView>(CareRecordResources.ViewIds.empty_state_view),
                findRequiredView<EmisTextView>(CareRecordResources.ViewIds.confirm_button),
                findRequiredView<LinearLayout>(CareRecordResources.ViewIds.header_layout),
                findRequiredView<EmisTextView>(CareRecordResources.ViewIds.title_view),
                findRequiredView<LinearLayout>(CareRecordResources.ViewIds.list_layout),
                findRequiredView<EmisRecyclerView>(CareRecordResources.ViewIds.hcp_list),
                findRequiredView<EmisMobileEditText>(CareRecordResources.ViewIds.search_input),
                findRequiredView<LinearLayout>(CareRecordResources.ViewIds.search_layout)
        )

        return multiSelectListPopupBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is taken from the Add_Consultation fragment rather than this dialog, so
        // the selection state is shared with that screen.
        val viewModelStoreOwner = activity?.supportFragmentManager?.findFragmentByTag("Add_Consultation")

        // If no fragment has that tag, this throws with the localized "not found" message, and the
        // dialog cannot open.
        viewModel = viewModelStoreOwner?.let { storeOwner ->
            ViewModelProvider(storeOwner,
                    SavedStateViewModelFactory(requireActivity().application, storeOwner)).get(ConsultationViewModel::class.java)
        } ?: throw Exception(this.activity?.getString(
                CareRecordResources.Strings.add_consultation_not_found
        ))

        // The parent fragment must implement DialogResultListener or this cast throws; with no parent
        // the listener stays null and confirm does nothing.
        listener = this.parentFragment as DialogResultListener?
        val arguments = this.requireArguments()
        accompanyingHcps = arguments.getParcelableArrayList<AccompanyingHCP>("accompanyingHcpList")
        requestCode = arguments.getInt("requestCode")

        selectedHcps = viewModel?.accompanyingHCP

        confirmButton = multiSelectListPopupBinding.confirmButton
        confirmButton?.setOnClickListener(this)
        hcpList = multiSelectListPopupBinding.hcpList as RecyclerView
        // An adapter is built only when both the argument list and a host activity exist;
        // otherwise filtering and the empty-state check have nothing to act on.
        adapter = accompanyingHcps?.let { hcps -> getActivity()?.let { AccompanyingHcpAdapter(hcps, selectedHcps, it) } }
        if(adapter != null)
            hcpList?.setAdapter(adapter)
        multiSelectListPopupBinding.searchInput.addTextChangedListener(this)
        // The touch listener detects taps on the clear icon that afterTextChanged adds.
        multiSelectListPopupBinding.searchInput.setOnTouchListener(this)
    }

    override fun onResume() {
        super.onResume()
        val mActivity = activity
        if (mActivity != null) {
            val w = AppUtils.getDialogWidth(mActivity)
            val h = AppUtils.getDialogHeight(mActivity)
            // The window is resized on every resume to the dialog size that AppUtils computes for
            // this activity.
            dialog?.window?.setLayout(w, h)
        }
        dialog?.setCanceledOnTouchOutside(false)
        // The dialog can only be closed by a button or back, not by an outside tap, and this
        // fragment is notified when it is dismissed.
        dialog?.setOnDismissListener(this)
    }

    override fun onClick(view: View) {
        // All three must hold: the tap is on confirm, a parent listener exists, and a real request
        // code was passed.
        if (view.id == CareRecordResources.ViewIds.confirm_button
                && listener != null
                && requestCode != RequestCode.NO_REQ_CODE.value) {
            val mBundle = Bundle()
            val intent = Intent()
            val selected = adapter?.selectedHCPs
            // The selection is copied into a new ArrayList because putParcelableArrayList takes
            // that type. With no adapter the extra is null, and with a null selection it is an
            // empty list.
            val selectedList = adapter?.let { ArrayList<AccompanyingHCP>().apply { selected?.let { this.addAll(it) } } }
            mBundle.putParcelableArrayList("selectedHcpList", selectedList)
            intent.putExtras(mBundle)
            listener?.onResult(requestCode, Activity.RESULT_OK, intent)
            dismiss()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Filtering runs asynchronously, and afterFilter runs once results are published, so the
        // visibility check sees the filtered item count.
        adapter?.filter?.filter(s.toString()) { afterFilter(this, it) }
        // The clear icon sits in the end (third) drawable slot only while there is text, which is
        // the slot onTouch tests.
        if (s != null && s.length > 0) {
            multiSelectListPopupBinding.searchInput.setCompoundDrawablesWithIntrinsicBounds(CareRecordResources.DrawableIds.ic_search, 0, CareRecordResources.DrawableIds.ic_clear, 0)
        } else {
            multiSelectListPopupBinding.searchInput.setCompoundDrawablesWithIntrinsicBounds(CareRecordResources.DrawableIds.ic_search, 0, 0, 0)
        }
    }

    companion object {
        /**
         * The count passed in is not used; the adapter's itemCount decides. A null adapter gives a
         * null count, which is not 0, so the list stays visible.
         */
        private fun afterFilter(dialogFragment: AccompanyingHcpPickerFragment, filterIndex: Int) {
            if (dialogFragment.adapter?.itemCount == 0) {
                dialogFragment.multiSelectListPopupBinding.emptyStateView.visibility = View.VISIBLE
                dialogFragment.multiSelectListPopupBinding.hcpList.visibility = View.GONE
            } else {
                dialogFragment.multiSelectListPopupBinding.emptyStateView.visibility = View.GONE
                dialogFragment.multiSelectListPopupBinding.hcpList.visibility = View.VISIBLE
            }
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        multiSelectListPopupBinding.searchInput.isCursorVisible = true
        if (event?.action == MotionEvent.ACTION_UP) {
            // A release counts as a clear tap when it falls within the rightmost strip as wide as
            // the icon. For example, a 600px field with a 48px icon clears for x ≥ 552.
            if (multiSelectListPopupBinding.searchInput.compoundDrawables[2]?.bounds != null && event.x >= (multiSelectListPopupBinding.searchInput.width - multiSelectListPopupBinding.searchInput.compoundDrawables[2].bounds.width())) {
                multiSelectListPopupBinding.searchInput.text?.clear()
                multiSelectListPopupBinding.searchInput.isCursorVisible = false

                // After clearing, the keyboard is hidden and the cursor is turned off, so the
                // field looks idle.
                val imm = getActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.hideSoftInputFromWindow(multiSelectListPopupBinding.searchInput.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                // Returning true consumes the release so the EditText does not treat it as a
                // normal tap.
                return true
            }
        }
        // Any other touch returns false so the EditText handles it normally, for example by moving
        // the cursor.
        return false
    }
}
