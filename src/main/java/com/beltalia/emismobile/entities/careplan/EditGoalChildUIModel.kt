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
     * Only a single int goes into the parcel. The goals, targets, actions and selected fields are
     * not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<EditGoalChildUIModel> {
        override fun newArray(size: Int): Array<EditGoalChildUIModel?> {
            return arrayOfNulls(size)
        }

        /**
         * This reads back exactly the one int written above and returns an instance with every
         * field null.
         */
        override fun createFromParcel(source: Parcel): EditGoalChildUIModel {
            source.readInt()
            return EditGoalChildUIModel()
        }
    }
}
