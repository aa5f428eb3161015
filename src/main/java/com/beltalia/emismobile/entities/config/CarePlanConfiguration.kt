/*
 * Groups the three care plan configuration lists: displayed fields, goal resources and master
 * resources, as mapped by Gson from JSON. To send them through an Android Parcel, writeToParcel
 * writes each list in turn as a count followed by that many items. CREATOR.createFromParcel reads
 * the lists back in the same order, and each item delegates to its own type's writeToParcel and
 * CREATOR. The writer and the reader must keep the same list order, because the parcel carries no
 * field names.
 */
package com.beltalia.emismobile.entities.config

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CarePlanConfiguration(@SerializedName("CarePlanDisplayedFields") val carePlanDisplayedFields: List<CarePlanDisplayedField>,
                                 @SerializedName("CarePlanGoalResources") val carePlanGoalResources: List<CarePlanGoalResource>,
                                 @SerializedName("CarePlanMasterResources") val carePlanMasterResources: List<CarePlanMasterResource>)
    : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * For example, 2 displayed fields, no goal resources and 1 master resource write 2, field,
     * field, 0, 1, master, in that order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(carePlanDisplayedFields.count())
        for (carePlanDisplayedField in carePlanDisplayedFields){
            carePlanDisplayedField.writeToParcel(out, flags)
        }
        out.writeInt(carePlanGoalResources.count())
        for (carePlanGoalResource in carePlanGoalResources){
            carePlanGoalResource.writeToParcel(out, flags)
        }
        out.writeInt(carePlanMasterResources.count())
        for (carePlanMasterResource in carePlanMasterResources){
            carePlanMasterResource.writeToParcel(out, flags)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanConfiguration> = object : Parcelable.Creator<CarePlanConfiguration> {
            override fun createFromParcel(parcel: Parcel): CarePlanConfiguration {
                // Each list is written as its size followed by its items
                val displayedFieldCount = parcel.readInt()
                // The count written earlier sizes the list; a count of 0 yields an empty list, and
                // the repeat loop reads no items.
                val carePlanDisplayedFields = ArrayList<CarePlanDisplayedField>(displayedFieldCount)
                repeat(displayedFieldCount) {
                    carePlanDisplayedFields.add(CarePlanDisplayedField.CREATOR.createFromParcel(parcel))
                }
                val goalResourceCount = parcel.readInt()
                val carePlanGoalResources = ArrayList<CarePlanGoalResource>(goalResourceCount)
                repeat(goalResourceCount) {
                    carePlanGoalResources.add(CarePlanGoalResource.CREATOR.createFromParcel(parcel))
                }
                val masterResourceCount = parcel.readInt()
                val carePlanMasterResources = ArrayList<CarePlanMasterResource>(masterResourceCount)
                repeat(masterResourceCount) {
                    carePlanMasterResources.add(CarePlanMasterResource.CREATOR.createFromParcel(parcel))
                }
                // All three lists are always non-null here, even when a list was empty when it was
                // written.
                return CarePlanConfiguration(carePlanDisplayedFields, carePlanGoalResources, carePlanMasterResources)
            }

            override fun newArray(size: Int): Array<CarePlanConfiguration?> {
                return arrayOfNulls(size)
            }
        }
    }
}
