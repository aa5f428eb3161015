/*
 * Bundles optional care plan goals, targets and actions with a nullable selected flag, and makes
 * them Parcelable. Instances start empty and are filled through the mutable properties, including
 * when createFromParcel rebuilds one.
 */
package com.beltalia.emismobile.entities.careplan

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.entities.CarePlanTargets

class EditGoalChildUIModel() : Parcelable {

    var goals: CarePlanGoals? = null

    var targets: CarePlanTargets? = null

    var actions: CarePlanActions? = null

    var selected: Boolean? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes goals, targets, actions and selected in that order; createFromParcel reads them back
     * in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(goals, flags)
        dest.writeParcelable(targets, flags)
        dest.writeParcelable(actions, flags)
        // writeValue tags the value's type, so a null selected is written and read back as null
        // rather than false.
        dest.writeValue(selected)
    }

    companion object CREATOR : Parcelable.Creator<EditGoalChildUIModel> {
        override fun newArray(size: Int): Array<EditGoalChildUIModel?> {
            return arrayOfNulls(size)
        }

        /**
         * Reads goals, targets, actions and selected in the order writeToParcel wrote them.
         */
        override fun createFromParcel(source: Parcel): EditGoalChildUIModel {
            return EditGoalChildUIModel().apply {
                // Each readParcelable gets its own type's class loader. A null written by
                // writeParcelable comes back as null, so absent parts survive the round trip.
                goals = source.readParcelable(CarePlanGoals::class.java.classLoader)
                targets = source.readParcelable(CarePlanTargets::class.java.classLoader)
                actions = source.readParcelable(CarePlanActions::class.java.classLoader)
                selected = source.readValue(Boolean::class.java.classLoader) as Boolean?
            }
        }
    }
}
