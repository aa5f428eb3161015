package com.beltalia.emismobile.carerecord.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R

/**
 * The views of R.layout.referral_status that ReferralStatusFragment uses, looked up once by bind.
 */
class ReferralStatusBinding(
    val root: LinearLayout,
    val b: RecyclerView,
    val c: RecyclerView,
    val d: TextView,
    val e: RecyclerView,
    val f: TextView,
    val g: TextView,
    val h: TextView,
    val i: TextView,
    val j: LinearLayout,
    val k: TextView,
    val l: TextView,
    val m: TextView,
    val o: LinearLayout,
    val p: TextView,
    val r: LinearLayout,
    val s: LinearLayout
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ReferralStatusBinding =
            bind(inflater.inflate(R.layout.referral_status, parent, attachToParent))

        /** Throws with the id's name when the layout lacks a bound view. */
        private fun <T : View> required(view: View, id: Int): T =
            view.findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        @JvmStatic
        fun bind(view: View): ReferralStatusBinding {
            return ReferralStatusBinding(
                view as LinearLayout,
                required(view, R.id.b),
                required(view, R.id.c),
                required(view, R.id.d),
                required(view, R.id.e),
                required(view, R.id.f),
                required(view, R.id.g),
                required(view, R.id.h),
                required(view, R.id.i),
                required(view, R.id.j),
                required(view, R.id.k),
                required(view, R.id.l),
                required(view, R.id.m),
                required(view, R.id.o),
                required(view, R.id.p),
                required(view, R.id.r),
                required(view, R.id.s)
            )
        }
    }
}
