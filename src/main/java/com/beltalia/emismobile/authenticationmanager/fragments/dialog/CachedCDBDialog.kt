/*
 * Shows a list of cached CDB entries in a dialog and reports what the user does with it.
 * newInstance packs the list, picker type and request code into the arguments, and onCreate reads
 * them back. onCreateView binds the layout's views, and onViewCreated hands the list to a
 * DisplayTextAdapter whose taps come back through onResult. A pick goes to the listener from
 * setOnItemSelectedListener and closes the dialog. A tap on the message view closes the dialog and
 * reports RESULT_CANCELED with the request code. The window is sized from the activity saved in
 * onAttach.
 */
package com.beltalia.emismobile.authenticationmanager.fragments.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.beltalia.emismobile.authenticationmanager.R
import com.beltalia.emismobile.authenticationmanager.adapter.DisplayTextAdapter
import androidx.appcompat.app.AppCompatActivity
import com.beltalia.emismobile.authenticationmanager.login.ResultCallback
import com.beltalia.emismobile.authenticationmanager.layout.AuthenticationViews
import com.beltalia.emismobile.entities.CDBCache
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Item picker dialog listing cached CDBs. Picks go to the listener set through
 * setOnItemSelectedListener, and a message tap goes to a parent that implements DialogResultListener.
 */
internal class CachedCDBDialog<T : IDisplayText> : BaseDialogFragment()  , View.OnClickListener , ResultCallback<T> {
    /**
     * Set in onCreateView; because it is lateinit, reading it before then throws.
     */
    private lateinit var layoutCachedCdbsBinding: AuthenticationViews

    /**
     * Sent back in the cancel result; it is 0 when the arguments lack it.
     */
    private var requestCode: Int = 0
    private var itemTypes: ArrayList<out T>? = null
    private var adapter: DisplayTextAdapter<T>? = null
    private var itemSelectedListener: ResultCallback<IDisplayText>? = null
    private var itemPickerType: ItemPickerType? = null
    private var callback: BaseDialogFragment.DialogResultListener? = null
    /**
     * Shadows the Fragment's getActivity(); it is filled in onAttach and used only to size the
     * window.
     */
    private var activity: AppCompatActivity? = null

    override fun onResult(type: T) {
        itemSelectedListener?.onResult(type)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val previousBundle = arguments
        // These keys must match the ones written in newInstance; with no arguments at all, both
        // nullable fields stay null and requestCode falls back to 0.
        itemPickerType = previousBundle?.getSerializable("itemPickerType") as ItemPickerType?
        itemTypes = previousBundle?.getParcelableArrayList("allItemTypes")
        requestCode = previousBundle?.getInt("requestCode") ?: 0

        // Changes the host activity's window, not the dialog's own window.
        getActivity()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        try {
            // If the parent is not a DialogResultListener, the cast throws and is swallowed, so
            // callback stays null and onClick reports nothing.
            callback = parentFragment as BaseDialogFragment.DialogResultListener?
        }catch(ignored : Exception){
            // parent fragment is not a result listener
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (dialog != null && dialog.window != null) {
            // Must run before the dialog gets its content, which DialogFragment sets only after
            // onCreateView returns.
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
            // Every picker type except CustomSchedules asks for the keyboard here, although
            // onViewCreated later sets SOFT_INPUT_STATE_HIDDEN on this same window.
            if (itemPickerType !== ItemPickerType.CustomSchedules) {
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.layout_cached_cdbs, container, false)
        val viewGroup = view as LinearLayout

        // Each lookup throws with the resource name if the layout lacks that ID, so a renamed or
        // removed view fails at inflation rather than on first use.
        val results = (view.findViewById<EmisRecyclerView>(R.id.resultsList)) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.resultsList))
        val scroll = (view.findViewById<NestedScrollView>(R.id.scrollView)) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.scrollView))
        val title = (view.findViewById<EmisTextView>(R.id.titleView)) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.titleView))
        val subtitle = (view.findViewById<EmisTextView>(R.id.subtitleView)) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.subtitleView))
        val message = (view.findViewById<EmisTextView>(R.id.messageView)) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.messageView))

        // The root LinearLayout fills both leading slots, and headerLayout is what becomes the
        // dialog's content.
        layoutCachedCdbsBinding = AuthenticationViews(viewGroup, viewGroup, results, scroll, title, subtitle, message)
        return layoutCachedCdbsBinding.headerLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutCachedCdbsBinding.resultsList?.isNestedScrollingEnabled = false
        // Needs the list passed to newInstance; if none was stored, the cast of null throws.
        // Registering this as listener routes item taps to onResult.
        adapter = DisplayTextAdapter(itemTypes as List<T>)
        adapter?.listener = this
        layoutCachedCdbsBinding.resultsList?.setAdapter(adapter)
        layoutCachedCdbsBinding.messageView.setOnClickListener(this)
        if (itemPickerType === ItemPickerType.Cdbs) {
            layoutCachedCdbsBinding.subtitleView.setText(getString(R.string.cdbsSubtitle))
        }

        // Skipped when no activity is attached, which leaves the layout's own size in place.
        activity?.let { activity ->
            val dialogWidth = AppUtils.getDialogWidth(activity)
            val dialogHeight = AppUtils.getDialogHeight(activity)
            AppUtils.setWindowWidth(view, dialog?.window, ViewGroup.LayoutParams.WRAP_CONTENT, dialogWidth)
            AppUtils.setWindowHeight(view, dialog?.window, dialogHeight)
        }

        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {
        /**
         * For example, newInstance(list, ItemPickerType.Cdbs, 5) gives a dialog that shows the
         * Cdbs subtitle and reports 5 when the message is tapped.
         */
        fun newInstance(allItemTypes: ArrayList<CDBCache>, itemPickerType: ItemPickerType, requestCode: Int): CachedCDBDialog<IDisplayText> {
            val args = Bundle()
            args.putSerializable("itemPickerType", itemPickerType)
            args.putParcelableArrayList("allItemTypes", allItemTypes)
            args.putInt("requestCode", requestCode)
            val fragment = CachedCDBDialog<IDisplayText>()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This dialog may only be attached to an AppCompatActivity, or this cast throws.
        activity = context as AppCompatActivity
    }

    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.messageView) {
            dismiss()
            // The dialog is dismissed first, and the parent still receives the result together
            // with the host activity's intent, which is null if the fragment is already detached.
            callback?.onResult(requestCode, Activity.RESULT_CANCELED, getActivity()?.intent)
        }
        else if (id == R.id.cancelButton) {
            dismiss()
        }
    }

    /**
     * Held only in memory and not in the arguments, so an instance rebuilt from its arguments has
     * no listener, and a pick then only closes the dialog.
     */
    fun setOnItemSelectedListener(onItemSelectedListener: ResultCallback<IDisplayText>) {
        this.itemSelectedListener = onItemSelectedListener
    }

}
