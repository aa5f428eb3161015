package com.beltalia.emismobile.entities.careplan

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.CarePlanGoals

class EditGoalParentUIModel() : Parcelable {
    var goals: CarePlanGoals? = null
    /**
     * This is lateinit, so reading children before it is assigned throws
     * UninitializedPropertyAccessException. An instance rebuilt from a parcel starts with an empty list.
     */
    lateinit var children: ArrayList<EditGoalChildUIModel>

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<EditGoalParentUIModel> {
        override fun newArray(size: Int): Array<EditGoalParentUIModel?> {
            return arrayOfNulls(size)
        }

        /**
         * Consumes the single marker int. Neither goals nor children are restored; children starts empty.
         */
        override fun createFromParcel(source: Parcel): EditGoalParentUIModel {
            source.readInt()
            return EditGoalParentUIModel().apply { children = ArrayList() }
        }
    }
}
