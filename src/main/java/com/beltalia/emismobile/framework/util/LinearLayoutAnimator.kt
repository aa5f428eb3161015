package com.beltalia.emismobile.framework.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

/**
 * Height animations that collapse and expand a container.
 */
object LinearLayoutAnimator {

    /** Animates the view's height from fromHeight down to 0. */
    @JvmStatic
    fun createHeightAnimator(fromHeight: Int, view: View): Animator? {
        return heightAnimator(view, fromHeight, 0)
    }

    /** Shows the view and animates its height from 0 to its measured height. */
    @JvmStatic
    fun animateExpand(view: View) {
        val parentWidth = (view.parent as? View)?.width ?: 0
        view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layoutParams.height = 0
        view.visibility = View.VISIBLE
        heightAnimator(view, 0, view.measuredHeight).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    view.requestLayout()
                }
            })
        }.start()
    }

    private fun heightAnimator(view: View, from: Int, to: Int) = ValueAnimator.ofInt(from, to).apply {
        addUpdateListener {
            view.layoutParams.height = it.animatedValue as Int
            view.requestLayout()
        }
    }

    /** Hides the view once its collapse ends and gives it back its natural height. */
    class CollapseAnimatorListener(private val view: View) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            view.visibility = View.GONE
            view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
