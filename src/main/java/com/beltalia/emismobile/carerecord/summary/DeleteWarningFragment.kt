/*
 * Shows a confirmation dialog with a title and a body, and on confirmation reports a position and
 * a Parcelable to its parent fragment. Factory.newInstance stores the four values in the
 * fragment's arguments Bundle, and onCreate reads them back. onViewCreated then puts the text on
 * the views built in onCreateView. The parent fragment serves as the DeleteConfirmListener, so the
 * dialog has to be shown as a child of a fragment that implements it.
 */
package com.beltalia.emismobile.carerecord.summary

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.DeleteWarningBinding
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisTextView

class DeleteWarningFragment : BaseDialogFragment(), View.OnClickListener {
    private lateinit var binding: DeleteWarningBinding
    private var listener: DeleteConfirmListener? = null
    private var title: String? = null
    private var body: String? = null
    private var position = 0
    private var objectToBeDeleted: Parcelable? = null
    private var activity: CareRecordActivity? = null

    /**
     * The host context must be a CareRecordActivity, or this cast throws ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as CareRecordActivity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null parent leaves the listener null, so confirming only dismisses; a parent that does
        // not implement DeleteConfirmListener makes this cast throw.
        listener = parentFragment as DeleteConfirmListener?
        title = arguments?.getString("title")
        body = arguments?.getString("body")
        // Missing arguments or a missing key both give 0.
        position = arguments?.getInt("position") ?: 0
        objectToBeDeleted = arguments?.getParcelable("objectToBeDeleted")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_delete_warning, container, false)
        //Every view of the dialog is required; the first missing one is reported by its id
        var missingId = R.id.delete_cancel
        val deleteCancel = view.findViewById<EmisTextView>(missingId)
        if (deleteCancel != null) {
            missingId = R.id.delete_confirm
            val deleteConfirm = view.findViewById<EmisTextView>(missingId)
            if (deleteConfirm != null) {
                missingId = R.id.delete_warning_body
                val deleteWarningBody = view.findViewById<EmisTextView>(missingId)
                if (deleteWarningBody != null) {
                    missingId = R.id.delete_warning_title
                    val deleteWarningTitle = view.findViewById<EmisTextView>(missingId)
                    if (deleteWarningTitle != null) {
                        // The inflated root must be a LinearLayout, and it fills both root slots
                        // of the binding.
                        val rootLayout = view as LinearLayout
                        binding = DeleteWarningBinding(
                            rootLayout,
                            deleteCancel,
                            deleteConfirm,
                            deleteWarningBody,
                            deleteWarningTitle,
                            rootLayout
                        )
                        return binding.rootView
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * Relies on binding having been assigned in onCreateView, which runs first. The dialog is
     * sized from the activity's dialog width and height only when onAttach stored an activity;
     * otherwise the window keeps its default size.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.deleteWarningTitle.text = title
        binding.deleteWarningBody.text = body
        binding.deleteConfirm.setOnClickListener(this)
        binding.deleteCancel.setOnClickListener(this)
        activity?.let {
            val dialogWidth = AppUtils.getDialogWidth(it)
            val dialogHeight = AppUtils.getDialogHeight(it)
            AppUtils.setWindowWidth(view, dialog?.window, LinearLayout.LayoutParams.WRAP_CONTENT, dialogWidth)
            AppUtils.setWindowHeight(view, dialog?.window, dialogHeight)
        }
    }

    /**
     * Confirm passes the stored position and object to the listener before dismissing. Cancel
     * dismisses without notifying anyone, and any other view id is ignored.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.delete_confirm) {
            listener?.onDeleteConfirmed(position, objectToBeDeleted)
            dismiss()
        } else if (v.id == R.id.delete_cancel) {
            dismiss()
        }
    }

    /**
     * Implemented by the parent fragment; deleted is the Parcelable given to newInstance and may
     * be null.
     */
    interface DeleteConfirmListener {
        fun onDeleteConfirmed(position: Int, deleted: Parcelable?)
    }

    companion object Factory {
        /**
         * The values travel in the arguments Bundle, which the fragment framework keeps when it
         * recreates the fragment, and onCreate reads them back under the same keys.
         */
        fun newInstance(
            title: String?,
            body: String?,
            position: Int,
            objectToBeDeleted: Parcelable?
        ): DeleteWarningFragment {
            val arguments = Bundle()
            arguments.putString("title", title)
            arguments.putString("body", body)
            arguments.putInt("position", position)
            arguments.putParcelable("objectToBeDeleted", objectToBeDeleted)
            val fragment = DeleteWarningFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
