/*
 * Shows a full-screen, transparent-backed floating menu for adding or editing a goal, and reports
 * the user's choice to the hosting activity. onAttach must run first: it casts the host to
 * AddGoalMenuListener and CareRecordActivity, so any other host fails there. onCreateView binds
 * the layout's views by hand, and onViewCreated wires three click targets to this class. onClick
 * closes the dialog and then forwards the tapped option to the listener. A cancel, such as a back
 * press or an outside tap, is reported as onDismissMenu.
 */
package com.beltalia.emismobile.carerecord.addgoal

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.AddGoalFloatMenuBinding
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisTextView

class AddGoalMenuDialog : BaseDialogFragment(), View.OnClickListener, BaseDialogFragment.DialogResultListener {

    /**
     * Set in onAttach from the host context; every callback from onClick and onCancel goes through
     * it.
     */
    private lateinit var listener: AddGoalMenuListener
    private lateinit var binding: AddGoalFloatMenuBinding
    private lateinit var careRecordActivity: CareRecordActivity

    companion object {
        fun newInstance(): AddGoalMenuDialog {
            return AddGoalMenuDialog()

        }
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onStart() {
        super.onStart()
        // The dialog's window exists by this point, so its attributes can be widened to fill the
        // screen; assigning them back to the window applies the change.
        dialog?.let {
            val window = it.window
            val layoutParams = window?.attributes
            layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog?.window?.attributes = layoutParams
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // Clears the default dialog background so only the inflated menu layout is drawn over the
        // screen.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val addGoalLayout = layoutInflater.inflate(CareRecordResources.LayoutIds.addGoalFloatMenu, container, false)
        // Views are bound by hand; the first missing one is reported by its resource name
        var missingId = CareRecordResources.ViewIds.addGoalMenuFirstText
        val firstText = addGoalLayout.findViewById<EmisTextView>(missingId)
        if (firstText != null) {
            missingId = CareRecordResources.ViewIds.addGoalMenuIcon
            val icon = addGoalLayout.findViewById<EmisImageView>(missingId)
            if (icon != null) {
                // The root is cast without a check, so a layout whose root is not a RelativeLayout
                // throws ClassCastException here.
                val rootLayout = addGoalLayout as RelativeLayout
                missingId = CareRecordResources.ViewIds.addGoalMenuOptions
                val optionsLayout = addGoalLayout.findViewById<LinearLayout>(missingId)
                if (optionsLayout != null) {
                    missingId = CareRecordResources.ViewIds.editGoalLayout
                    val editLayout = addGoalLayout.findViewById<LinearLayout>(missingId)
                    if (editLayout != null) {
                        missingId = CareRecordResources.ViewIds.addGoalLayout
                        val addLayout = addGoalLayout.findViewById<LinearLayout>(missingId)
                        if (addLayout != null) {
                            missingId = CareRecordResources.ViewIds.addGoalMenuSecondText
                            val secondText = addGoalLayout.findViewById<EmisTextView>(missingId)
                            if (secondText != null) {
                                binding = AddGoalFloatMenuBinding(rootLayout, firstText, icon, rootLayout,
                                        optionsLayout, editLayout, addLayout, secondText)
                                return binding.root
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the findViewById calls above returned null; the binding is then
        // never set.
        throw NullPointerException("Missing required view with ID: " + addGoalLayout.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The three listeners all point at onClick, which tells them apart by view id.
        binding.addLayout.setOnClickListener(this)
        binding.editLayout.setOnClickListener(this)
        binding.dismissLayout.setOnClickListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both casts throw ClassCastException when the host does not implement the type, so only a
        // CareRecordActivity that is also an AddGoalMenuListener can show this menu.
        listener = context as AddGoalMenuListener
        careRecordActivity = context as CareRecordActivity

    }


    override fun onResume() {
        super.onResume()
    }

    override fun onClick(view: View?) {

        // The dialog is closed on every click, even for an id no branch matches, and before the
        // listener runs. Dialog.dismiss does not call onCancel, so a dismiss-area tap reports
        // onDismissMenu only once, from here.
        dialog?.dismiss()

        // A null view matches no branch, so the menu closes without any callback.
        when (view?.id) {
            CareRecordResources.ViewIds.addGoalLayout -> {
                listener.onAddGoal()
            }

            CareRecordResources.ViewIds.editGoalLayout -> {
                listener.onEditGoal()
            }
            CareRecordResources.ViewIds.addGoalMenuDismissArea -> {
                view.let {
                    listener.onDismissMenu()
                }
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        // The listener hears about a cancel before the base class handles it.
        listener.onDismissMenu()
        super.onCancel(dialog)
    }

    interface AddGoalMenuListener {
        fun onAddGoal()
        fun onEditGoal()
        fun onDismissMenu()
    }
}
