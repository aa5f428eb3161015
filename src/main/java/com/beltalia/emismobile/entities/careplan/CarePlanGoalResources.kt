/*
 * Wraps one optional GoalMasterDefinition, read by Gson from the "GoalMasterDefinition" key and
 * passed between Android components as a Parcelable. Equality, hashing and the parcel format all
 * depend only on that single field.
 */
package com.beltalia.emismobile.entities.careplan

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CarePlanGoalResources(
    @SerializedName("GoalMasterDefinition")
    @JvmField var goalMasterDefinition: GoalMasterDefinition? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarePlanGoalResources) return false

        if (goalMasterDefinition != other.goalMasterDefinition) return false

        return true
    }

    override fun hashCode(): Int {
        return goalMasterDefinition.hashCode()
    }

    override fun toString(): String {
        return "CarePlanGoalResources(goalMasterDefinition=$goalMasterDefinition)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A leading int marks presence: 0 means null and nothing follows, 1 means the definition's
        // own parcel data follows. createFromParcel reads this flag first, so the two sides must
        // stay in step.
        if (goalMasterDefinition == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            goalMasterDefinition?.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<CarePlanGoalResources> {
        override fun newArray(size: Int): Array<CarePlanGoalResources?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): CarePlanGoalResources {
            return CarePlanGoalResources(if (source.readInt() == 0)null else GoalMasterDefinition.CREATOR.createFromParcel(source))
        }
    }

}
