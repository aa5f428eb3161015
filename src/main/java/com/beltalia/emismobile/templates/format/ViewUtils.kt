/*
 * Gathers small view helpers: orientation and keyboard handling, styled label text, opening links
 * and sizing dialog windows. The two dialog helpers measure the content at its natural size. They
 * cap the window only when the content would exceed the given limit, and otherwise let the window
 * wrap its content. getAvailableHeight gives a height taken from the screen size, in pixels, which
 * fits the height parameter.
 */
package com.beltalia.emismobile.templates.format

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager

import com.beltalia.emismobile.entities.templates.CodeHistoryValue
import com.beltalia.emismobile.templates.ResourceIds

object ViewUtils {
    fun isPortrait(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    @JvmStatic
    fun hideKeyboard(view: View, context: Context) {
        //Hide the keyboard
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Only the view's window token is used, so any view attached to the window can be passed.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun createRequiredLabel(labelText: String): SpannableString {
        val requiredLabel = SpannableString("$labelText *")
        // The red span covers the last two characters, the space and the asterisk. For example,
        // "Name" becomes "Name *", which has length 6, so the span runs from 4 to 6.
        requiredLabel.setSpan(ForegroundColorSpan(Color.RED), requiredLabel.length - 2, requiredLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return requiredLabel
    }

    @JvmStatic
    fun formatCodeHistory(codeHistoryValue: CodeHistoryValue): SpannableString {

        val text = StringBuilder(codeHistoryValue.name)
        if (codeHistoryValue.suffix != null) {
            text.append(" ").append(codeHistoryValue.suffix)
        }
        // The line break separates the heading from the detail. A null suffix is skipped, and the
        // detail is appended as it is.
        text.append("\r\n").append(codeHistoryValue.detail)

        val spannable = SpannableString(text)

        // Everything from the first \r\n to the end, which is the detail line, is drawn at 70% of
        // the normal size.
        spannable.setSpan(RelativeSizeSpan(0.7f), text.indexOf("\r\n"), text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannable
    }

    fun openUrl(context: Context, url: String?) {
        val intent = Intent(Intent.ACTION_VIEW)
        // No target activity is named, so the system picks a handler. startActivity throws
        // ActivityNotFoundException if no app can view the URI.
        intent.data = Uri.parse(url)
        context.startActivity(intent)
    }

    fun getAvailableHeight(context: Context): Int {

        val displayMetrics = context.resources.displayMetrics

        // Removes one divisor-th of the screen height using integer division. With 2000 pixels and
        // a divisor of 10, the result is 2000 - 200 = 1800.
        return displayMetrics.heightPixels - (displayMetrics.heightPixels / context.resources.getInteger(ResourceIds.IntegerIds.availableHeightDivisor))
    }

    fun setDialogHeight(layout: View?, window: Window?, height: Int) {
        if (layout != null && window != null) {
            val layoutParams = window.attributes
            if (ViewGroup.LayoutParams.WRAP_CONTENT != height) {

                // UNSPECIFIED lets the layout report its natural height, which is then compared
                // with the limit. A measured 1500 against a limit of 1200 caps the window at 1200,
                // while a measured 800 leaves it wrapping its content.
                layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val specMeasure = layout.measuredHeight
                if (specMeasure >= (ViewGroup.LayoutParams.WRAP_CONTENT)) {
                    if (specMeasure > height) {
                        layoutParams.height = height
                    } else {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                } else {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            } else {
                // if given height works as WRAP CONTENT
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            // Assigning the attributes back is what makes the window apply the new height.
            window.attributes = layoutParams
        }
    }

    fun setDialogWidth(layout: View?, window: Window?, width: Int) {
        if (layout != null && window != null) {
            val layoutParams = window.attributes
            if (ViewGroup.LayoutParams.WRAP_CONTENT != width) {

                // The same measure-and-cap rule as in setDialogHeight, applied to the width.
                layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val specMeasure = layout.measuredWidth
                if (specMeasure >= ViewGroup.LayoutParams.WRAP_CONTENT) {
                    if (specMeasure > width) {
                        layoutParams.width = width
                    } else {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            } else {
                // if given width works as WRAP CONTENT
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            window.attributes = layoutParams
        }
    }
}
