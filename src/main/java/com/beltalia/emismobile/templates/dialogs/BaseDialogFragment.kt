/*
 * Builds the app's dialog windows without a title and, on every start, sizes them from the screen
 * metrics and integer resources. Width is the screen width minus a fraction given by a divisor
 * resource, with separate divisors for portrait and landscape. The maximum height is worked out
 * the same way, and a content view that measures shorter than that maximum gets WRAP_CONTENT
 * instead.
 */
package com.beltalia.emismobile.templates.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.format.ViewUtils

open class BaseDialogFragment
: DialogFragment()
{
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The feature request has to come before the dialog's content view is set, which
        // DialogFragment does after this method returns.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart()
    {
        super.onStart()

        val context = context
        context?.let { context ->
            dialog?.window?.attributes?.let { params ->
                val displayMetrics = context.resources.displayMetrics

                // Example: a 1080-pixel-wide screen with a divisor of 10 gives 1080 - 108 = 972
                // pixels; every divisor resource must be non-zero.
                params.width = if (ViewUtils.isPortrait(context))
                    (displayMetrics.widthPixels - displayMetrics.widthPixels / resources.getInteger(ResourceIds.IntegerIds.dialogWidthDivisorPortrait))
                else
                    (displayMetrics.widthPixels - displayMetrics.widthPixels / (resources.getInteger(ResourceIds.IntegerIds.dialogWidthDivisorLandscape)))

                val maxHeight = displayMetrics.heightPixels - displayMetrics.heightPixels / resources.getInteger(ResourceIds.IntegerIds.dialogHeightDivisor)
                params.height = maxHeight

                // Wrap content when the measured view is shorter than the maximum height
                view?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                view?.let {
                    if (it.measuredHeight < maxHeight)
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT
                }

                dialog?.window?.attributes = params
            }
        }
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
    }
}
