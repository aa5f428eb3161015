/*
 * Binds the referral_status layout to its root LinearLayout and sixteen child views. These include
 * the inbound, outbound and self referral lists, their headers and tablet header rows, and the
 * texts for empty inbound and outbound lists. inflate inflates the layout and hands it to bind.
 * bind casts the root and resolves each child through required, so a missing id throws a
 * NullPointerException naming it instead of leaving a null field.
 */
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
    val inboundReferralsList: RecyclerView,
    val outboundReferralsList: RecyclerView,
    val allReferralsHeader: TextView,
    val selfReferralsList: RecyclerView,
    val selfReferralsHeader: TextView,
    val g: TextView,
    val h: TextView,
    val i: TextView,
    val inboundReferralsTabletHeader: LinearLayout,
    val inboundReferralsHeader: TextView,
    val noInboundReferrals: TextView,
    val noOutboundReferrals: TextView,
    val outboundReferralsTabletHeader: LinearLayout,
    val outboundReferralsHeader: TextView,
    val selfReferralsSection: LinearLayout,
    val selfReferralsTabletHeader: LinearLayout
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
            // Every one of the sixteen ids is required, so any variant of referral_status that
            // resources select must contain all of them, the tablet header rows included.
            // Arguments are positional and many share the TextView or LinearLayout type.
            // Reordering two ids of the same type still compiles and runs, silently pairing fields
            // with the wrong views.
            return ReferralStatusBinding(
                view as LinearLayout,
                required(view, R.id.inbound_referrals_list),
                required(view, R.id.outbound_referrals_list),
                required(view, R.id.all_referrals_header),
                required(view, R.id.self_referrals_list),
                required(view, R.id.self_referrals_header),
                required(view, R.id.g),
                required(view, R.id.h),
                required(view, R.id.i),
                required(view, R.id.inbound_referrals_tablet_header),
                required(view, R.id.inbound_referrals_header),
                required(view, R.id.no_inbound_referrals),
                required(view, R.id.no_outbound_referrals),
                required(view, R.id.outbound_referrals_tablet_header),
                required(view, R.id.outbound_referrals_header),
                required(view, R.id.self_referrals_section),
                required(view, R.id.self_referrals_tablet_header)
            )
        }
    }
}
