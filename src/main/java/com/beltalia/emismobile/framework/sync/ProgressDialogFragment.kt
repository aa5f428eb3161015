/*
 * Builds its dialog in onCreateDialog from the title and message fields, and saves both fields in
 * onSaveInstanceState so that recreation, such as after rotation, restores the text. Callers set
 * the fields after newInstance and before the dialog is created. Changing them afterwards does not
 * update a dialog that is already built.
 */
package com.beltalia.emismobile.framework.sync

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A non-cancelable dialog with a spinner, a title and a message, shown while a blocking task runs
 * (shown and dismissed under the tag "Custom Progress Dialog").
 */
class ProgressDialogFragment : DialogFragment() {
    var title: String? = null
    var message: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps cannot dismiss it; only a dismiss call from code can.
        isCancelable = false
        // After recreation the saved values replace the fields, which start as null in a new
        // instance.
        savedInstanceState?.let {
            title = it.getString("title")
            message = it.getString("message")
        }
        val context = requireContext()
        // 24 dp in pixels; for example, 48 at density 2.0.
        val padding = (24 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(context)
        content.orientation = LinearLayout.HORIZONTAL
        content.setPadding(padding, padding, padding, padding)
        content.addView(ProgressBar(context))
        val messageView = TextView(context)
        messageView.setPadding(padding, 0, 0, 0)
        messageView.text = message
        content.addView(messageView)
        return AlertDialog.Builder(context).setTitle(title).setView(content).create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putString("message", message)
    }

    companion object {
        @JvmStatic
        fun newInstance(): ProgressDialogFragment = ProgressDialogFragment()
    }
}
