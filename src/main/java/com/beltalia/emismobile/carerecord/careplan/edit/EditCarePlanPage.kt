package com.beltalia.emismobile.carerecord.careplan.edit

import androidx.fragment.app.Fragment

/**
 * A page of the care plan edit pager (EditCarePlanPagerFragment) that the pager's menu and back
 * handling act on: it reports changes, closes, and performs or submits the plan's actions.
 */
abstract class EditCarePlanPage : Fragment() {

    abstract fun hasChanges(): Boolean

    abstract fun isEdited(): Boolean

    abstract fun close()

    abstract fun canPerformAction(action: String?): Boolean

    abstract fun performAction(action: String?, menuOption: String?)

    abstract fun submit(action: String?, menuAction: String?, forceSubmit: Boolean)
}
