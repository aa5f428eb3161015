/*
 * Helpers that restyle views against an activity: a shake animation for an error message, a tinted
 * background for a TextView, and a plain background colour for any view.
 */
package com.beltalia.emismobile.framework.util

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.beltalia.emismobile.framework.ResourceIds

class ViewStyles {

    companion object ViewStyleHelper {
        fun startErrorAnimation(errorMessageView: TextView, activity: Activity) {
            errorMessageView.startAnimation(AnimationUtils.loadAnimation(activity, ResourceIds.Animations.shakeAnimation))
        }

        fun tintTextViewBackground(textView: TextView, colorResource: Int, activity: Activity) {
            val emptyFieldErrorIcon : Drawable? = textView.getBackground()
            // The background is forced non-null, so a TextView without one throws. Wrapping lets
            // the tint apply to the wrapped drawable, which is then set back as the background.
            val wrapEmptyFieldStatusDrawable : Drawable = DrawableCompat.wrap(emptyFieldErrorIcon!!)
            DrawableCompat.setTint(wrapEmptyFieldStatusDrawable, ContextCompat.getColor(activity, colorResource))
            textView.setBackground(wrapEmptyFieldStatusDrawable)
        }

        fun setViewBackgroundColor(view: View, colorResource: Int, activity: Activity) {
            // colorResource is a resource id, which is resolved to a colour value through the
            // activity before it is applied.
            view.setBackgroundColor(ContextCompat.getColor(activity, colorResource))
        }
    }
}
