/*
 * Holds a service, its assigned states and child service names, and moves them through a Parcel.
 * The writer and the reader must mirror each other. The service goes through writeParcelable, the
 * state list goes as a presence flag, a count and each item in turn, and the names go as a string
 * list.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ChildServices(
    @SerializedName("service")
    private val service:Service?,

    @SerializedName("assignedStates")
    val assignedStates:List<AssignedStates>?,

    @SerializedName("childServices")
    private val childServices:List<String>?
):Parcelable
{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        // writeParcelable stores the class name before the contents, so the reader needs a class
        // loader that can find Service.
        parcel.writeParcelable(service,flags)

        // A null list writes only 0, while an empty list writes 1 and then a size of 0. This keeps
        // null apart from empty when reading back.
        if(assignedStates==null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(assignedStates.size)

            for (item in assignedStates)
                // Items are written inline, with no flag or class name, so they must be read back
                // with AssignedStates.CREATOR in the same order.
                item.writeToParcel(parcel,flags)
        }

        parcel.writeStringList(childServices)
    }

    companion object CREATOR : Parcelable.Creator<ChildServices> {
        override fun createFromParcel(parcel: Parcel): ChildServices {

            val service = parcel.readParcelable<Service>(ChildServices::class.java.classLoader)
            var assignedStates:MutableList<AssignedStates>? = null

            if(parcel.readInt()!=0) {
                val size = parcel.readInt()
                assignedStates = mutableListOf()

                // The range 1..size is empty when size is 0, so an empty list is read back as
                // empty rather than null.
                for (x in 1..size)
                    assignedStates.add(AssignedStates.CREATOR.createFromParcel(parcel))
            }

            // The reader restores the list that writeStringList wrote, including null.
            val childServices = parcel.createStringArrayList()

            return ChildServices(
                service,
                assignedStates,
                childServices
            )
        }

        override fun newArray(size: Int): Array<ChildServices?> {
            return arrayOfNulls(size)
        }
    }
}
