/*
 * Shows the appointments coach mark as a full-screen dialog on a transparent background and
 * records that the signed-in user has seen it. onCreateView inflates the layout and keeps its
 * binding. onViewCreated then uses that binding to send dismiss button clicks to this fragment's
 * onClick, so the lateinit binding must be set before onViewCreated reads it. The host must be an
 * AppointmentsActivity.
 */
package com.beltalia.emismobile.appointments.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.beltalia.emismobile.appointments.AppointmentsResources.LayoutIds
import com.beltalia.emismobile.appointments.AppointmentsResources.ViewIds
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.layout.CoachMarkLayoutBinding
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.UserSessionCache

class CoachMarkDialogFragment : BaseDialogFragment(), View.OnClickListener
{
    private lateinit var layoutCoachMarkBinding: CoachMarkLayoutBinding
    private var appointmentsActivity: AppointmentsActivity? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The transparent window background leaves only the layout's own content visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // attachToRoot is false because the dialog adds the returned root view itself.
        return inflater.inflate(LayoutIds.coach_mark_layout, container, false)?.let {
            with(CoachMarkLayoutBinding.bind(it)) {
                layoutCoachMarkBinding = this
                root
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Full-screen dialog anchored to the right edge
        dialog?.run {
            window?.let { dialogWindow ->
                dialogWindow.attributes = dialogWindow.attributes.apply {
                    width = WindowManager.LayoutParams.MATCH_PARENT
                    height = WindowManager.LayoutParams.MATCH_PARENT
                }
                dialogWindow.setGravity(Gravity.RIGHT)
            }
        }

        layoutCoachMarkBinding.run {
            dismissButton?.setOnClickListener(this@CoachMarkDialogFragment)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu)
    {
        super.onPrepareOptionsMenu(menu)
        // Keeps coach_mark_menu_item hidden each time the menu is prepared.
        menu.findItem(ViewIds.coach_mark_menu_item).isVisible = false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if any other host attaches this fragment.
        appointmentsActivity = context as AppointmentsActivity

    }

    override fun onClick(view: View) {
        when(view.id) {
            // Only dismiss_button closes the dialog; clicks on other views fall through to the
            // empty else branch.
            ViewIds.dismiss_button -> {
                dialog?.dismiss()
            }
            else -> {}
        }
        // Marks the referral onboarding as seen for the signed-in user
        val user: User? = UserSessionCache.getUser()
        // The flag is recorded after every click, not only on dismiss, and is skipped when no user
        // is cached.
        if (user != null) {
            UserSessionCache.addToBooleanMap(user.userId, "referralOnBoarded")
        }
    }

    companion object
}
