/*
 * Gives subclasses a dialog window without a title and declares the callback that reports a button
 * choice as request code, result code and optional Intent.
 */
package com.beltalia.emismobile.framework.sync

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Window
import androidx.fragment.app.DialogFragment

/**
 * Base dialog fragment whose dialog is shown without a title bar.
 */

open class BaseDialogFragment: DialogFragment() {

    interface DialogResultListener {
        fun onResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Done on the new dialog before any content is set, as requestFeature requires.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }
}
