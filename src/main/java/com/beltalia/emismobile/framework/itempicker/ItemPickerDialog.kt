/*
 * Shows the session's cached services in two lists, with a search field that filters the full list
 * as the user types. newInstance puts a RequestCode into the arguments, and onCreate reads it
 * back. onAttach keeps the host as both Activity and result listener, and onViewCreated builds the
 * adapters from the cached lists using that code. A non-empty query shows a clear icon and hides
 * the secondary list. The cancel button and onActivityResult both dismiss the dialog and then
 * report to the host's onResult.
 */
package com.beltalia.emismobile.framework.itempicker

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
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
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.framework.R
import com.beltalia.emismobile.framework.userservices.UserServicesAdapter
import com.beltalia.emismobile.framework.components.EmisMobileEditText
import com.beltalia.emismobile.framework.binding.ItemPickerBinding
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache

/**
 * The dialog is its own text watcher, click listener, touch listener and IME-key listener, and it
 * is also passed as the third argument to each UserServicesAdapter it creates.
 */
open class ItemPickerDialog : BaseDialogFragment(),
        TextWatcher,
        View.OnClickListener,
        View.OnTouchListener,
        EmisMobileEditText.KeyImeChangeListener {

    /**
     * Both lists are read from UserSessionCache once, in onCreate. Replacing the cache's lists
     * later does not update these fields.
     */
    private var allServices: ArrayList<UserServices>? = null
    private var selectedServices: ArrayList<UserServices>? = null
    private var adapter: UserServicesAdapter? = null
    /**
     * Set in onAttach. While it is null, the window sizing in onViewCreated is skipped.
     */
    private var activity: Activity? = null
    private var requestCode: RequestCode? = null;
    private var resultListener: BaseDialogFragment.DialogResultListener? = null
    private lateinit var itemPickerBinding: ItemPickerBinding

    /**
     * onCreate always overwrites this from the arguments, so a value set before onCreate is lost.
     */
    protected fun setRequestCode(requestCode: RequestCode?) {
        this.requestCode = requestCode
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // requireArguments throws if there is no arguments bundle, so instances must be built
        // through newInstance. A null code leaves both adapters null.
        this.requestCode = requireArguments().getSerializable("requestCode") as RequestCode?
        this.allServices = UserSessionCache.services
        this.selectedServices = UserSessionCache.secondaryServices
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // With no stored service name, the fragment's own cancelable flag is cleared as well as
        // the dialog's.
        if (TextUtils.isEmpty(UserSessionCache.getUserServiceName()))
            isCancelable = false
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The keyboard stays hidden when the dialog opens, even though the search field takes
        // focus below.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        itemPickerBinding = ItemPickerBinding.inflate(inflater, container, false)
        return itemPickerBinding.getRoot()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        itemPickerBinding.titleText?.text = getString(R.string.item_picker_title)
        itemPickerBinding.allServicesHeader?.text = getString(R.string.all_services)
        itemPickerBinding.noResultsText?.text  = getString(R.string.no_results_found)

        itemPickerBinding.searchEditText?.setOnTouchListener(this)
        itemPickerBinding.searchEditText?.setKeyImeChangeListener(this)
        itemPickerBinding.searchEditText?.requestFocus()
        itemPickerBinding.searchEditText?.addTextChangedListener(this)
        resetSearchIcon()

        itemPickerBinding.allServicesList.isNestedScrollingEnabled = false
        if (allServices != null) {
            // With a null requestCode the list gets no adapter, so afterTextChanged skips
            // filtering and updateEmptyState is never reached.
            adapter = if (requestCode == null) null else UserServicesAdapter(requestCode!!.value, allServices!!, this)
            itemPickerBinding.allServicesList.adapter = adapter
        }

        if (selectedServices.isNullOrEmpty()) {
            // Only the header is hidden here; the secondary list's own visibility is left
            // unchanged.
            itemPickerBinding.secondaryServicesHeader?.visibility = View.GONE
        } else {
            if (selectedServices != null) {
                val ss = if (requestCode == null) null else UserServicesAdapter(requestCode!!.value, selectedServices!!, this)
                itemPickerBinding.secondaryServicesList?.adapter = ss
            }
        }

        // Without a chosen service the user may not leave the picker
        if (TextUtils.isEmpty(UserSessionCache.getUserServiceName())) {
            // The button is disabled and gets no click listener, so onClick cannot fire for it.
            itemPickerBinding.cancelButton?.isEnabled = false
            AppUtils.setTextAppearanceCompat(activity, itemPickerBinding.cancelButton, R.style.DisabledButtonText)
        }
        else {
            itemPickerBinding.cancelButton?.isEnabled = true
            AppUtils.setTextAppearanceCompat(activity, itemPickerBinding.cancelButton, R.style.EnabledButtonText)
            itemPickerBinding.cancelButton?.setOnClickListener(this)
        }

        val currentActivity = activity
        if (currentActivity != null) {
            val width = AppUtils.getDialogWidth(currentActivity)
            val height = AppUtils.getDialogHeight(currentActivity)
            // Only the view and the dialog window are passed here; if the dialog is absent, null
            // goes in place of its window.
            AppUtils.setWindowWidth(view, if (dialog == null) null else dialog!!.window, WindowManager.LayoutParams.WRAP_CONTENT, width)
            AppUtils.setWindowHeight(view, if (dialog == null) null else dialog!!.window, height)
        }
    }

    override fun onResume() {
        super.onResume()
        // Focus is requested again on every resume, so the search field regains it after the user
        // returns from another screen.
        itemPickerBinding.searchEditText?.requestFocus()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both casts throw ClassCastException unless the host is an Activity that implements
        // DialogResultListener.
        this.activity = context as Activity
        this.resultListener = context as BaseDialogFragment.DialogResultListener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        itemPickerBinding.searchEditText?.setCursorVisible(true)
        var isPropagateTouchEvent = false
        // A tap on the clear icon at the end of the search field clears the query
        if (itemPickerBinding.searchEditText?.getCompoundDrawables()!![2] != null && event.action == MotionEvent.ACTION_UP) {
            isPropagateTouchEvent = event.x >= v.width - itemPickerBinding.searchEditText?.getCompoundDrawables()!![2]!!.intrinsicWidth
            if (isPropagateTouchEvent)
                itemPickerBinding.searchEditText?.setText("")
        }
        // Returning true consumes the touch that cleared the text; any other touch returns false
        // and reaches the field as usual.
        return isPropagateTouchEvent
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable) {
        // The filter reports completion through the callback, which reads the adapter's count
        // after filtering; a count of 0 switches to the no-results text.
        adapter?.filter?.filter(editable.toString()) { this@ItemPickerDialog.updateEmptyState(adapter?.itemCount) }
        // While a query is present, the secondary section is hidden so that only the filtered full
        // list shows.
        if (editable.isNotEmpty()) {
            itemPickerBinding.searchEditText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_clear, 0)
            itemPickerBinding.secondaryServicesHeader?.visibility = View.GONE
            itemPickerBinding.secondaryServicesList?.visibility = View.GONE
        } else {
            resetSearchIcon()
            // The secondary section comes back only when it has items, the same rule onViewCreated
            // uses.
            if (selectedServices != null && selectedServices!!.size > 0) {
                itemPickerBinding.secondaryServicesHeader?.visibility = View.VISIBLE
                itemPickerBinding.secondaryServicesList?.visibility = View.VISIBLE
            }
        }
    }

    final override fun onKeyImeChange(keyCode: Int, event: KeyEvent) {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Back with an empty field hides the cursor; the next touch in onTouch shows it again.
            if (itemPickerBinding.searchEditText?.text?.length == 0)
                itemPickerBinding.searchEditText?.setCursorVisible(false)
        }
    }

    private fun resetSearchIcon() {
        itemPickerBinding.searchEditText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.cancel_button) {
            dismiss()
            if (requestCode != null && resultListener != null) {
                val resultCode = requestCode!!.value
                // A result code of 0 equals Activity.RESULT_CANCELED, so the host is told the
                // picker was cancelled.
                resultListener!!.onResult(resultCode, 0, null)
            }
        }
    }

    private fun updateEmptyState(integer: Int?) {
        // A null count, which happens when there is no adapter, is treated as having results, so
        // the no-results text stays hidden.
        if (integer == null || integer != 0) {
            itemPickerBinding.allServicesHeader?.visibility = View.VISIBLE
            itemPickerBinding.noResultsText?.visibility = View.GONE
        }
        else {
            itemPickerBinding.allServicesHeader?.visibility = View.GONE
            itemPickerBinding.noResultsText?.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result from any activity started by this fragment closes the dialog and is passed to
        // the host unchanged.
        dismiss()
        if (resultListener != null)
            resultListener!!.onResult(requestCode, resultCode, data)
    }

    companion object {

        fun newInstance(requestCode: RequestCode?): ItemPickerDialog {
            val dialog = ItemPickerDialog()
            val bundle = Bundle()
            // The key must match the one onCreate reads; a null code is stored as-is.
            bundle.putSerializable("requestCode", requestCode)
            dialog.arguments = bundle
            return dialog
        }
    }
}
