/*
 * Shows booking warnings with a title and a book button, both supplied through newInstance
 * arguments. Pressing the book button asks the fragment tagged "Book_Appointment" to book the
 * appointment, then closes the dialog. Touches outside the dialog do not cancel it, and every
 * dismissal is forwarded to the hosting CareRecordActivity.
 */
package com.beltalia.emismobile.carerecord.appointment.book

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils

/**
 * Booking appointment experience warnings dialog
 */

class WarningsDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * Set in onAttach, and the cast there throws for any other host.
     */
    private var careRecordActivity: CareRecordActivity? = null
    private var warnings: String? = null
    private var title: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    /**
     * Records an analytics screen view each time the fragment is created while it has an activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            AnalyticsHelper.trackScreen(it, "ConfirmAppointment Screen")
        }

        arguments?.let {
            warnings = it.getString(WARNINGS)
            title = it.getString(TITLE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(CareRecordResources.LayoutIds.warningsDialog, container, false)
        // Each required view is asserted non-null, so a layout missing one of them throws here.
        val bookButton: TextView = view.findViewById(CareRecordResources.ViewIds.warningsBookText)!!
        bookButton.setOnClickListener(this)

        val warningsText: TextView = view.findViewById(CareRecordResources.ViewIds.warningsText)!!
        // Null arguments leave the text views empty.
        warningsText.text = warnings

        val titleText: TextView = view.findViewById(CareRecordResources.ViewIds.warningsTitleText)!!
        titleText.text = title

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        careRecordActivity?.let {
            val width = AppUtils.getDialogWidth(it)
            val height = AppUtils.getDialogHeight(it)
            AppUtils.setWindowWidth(view, dialog?.window, ViewGroup.LayoutParams.WRAP_CONTENT, width)
            AppUtils.setWindowHeight(view, dialog?.window, height)
        }


        // Keeps the warnings on screen until the user acts, and routes this dialog's dismissal to
        // onDismiss below.
        dialog?.run {
            setCanceledOnTouchOutside(false)
            setOnDismissListener(this@WarningsDialog)
        }
    }

    override fun onClick(view: View) {
        if (view.id == CareRecordResources.ViewIds.warningsBookText) {
            // Booking happens only if a fragment with that tag exists and is a
            // BookAppointmentFragment; the dialog is dismissed either way.
            careRecordActivity?.let {
                (it.supportFragmentManager.findFragmentByTag("Book_Appointment") as BookAppointmentFragment?)?.bookAppointment()
            }
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Lets the activity react to the dialog closing, whether it was closed through booking or
        // by some other means.
        careRecordActivity?.onDismiss(dialog)
    }

    companion object {
        private const val WARNINGS = "warnings"
        private const val TITLE = "title"

        /**
         * Both values may be null; they are read back in onCreate.
         */
        fun newInstance(warnings: String?, title: String?): WarningsDialog {
            val dialog = WarningsDialog()
            val args = Bundle()
            args.putString(WARNINGS, warnings)
            args.putString(TITLE, title)
            dialog.arguments = args

            return dialog
        }
    }
}
