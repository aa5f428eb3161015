/*
 * Holds a goal definition mapped from JSON by Gson's SerializedName keys, and lets it pass between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * fields in the same order. Each nullable number or list is preceded by an int flag, 0 for null
 * and 1 for present. Strings rely on Parcel's own null handling. Each list writes its size, then a
 * flag for each element, then the element's own parcel form through MasterTarget or MasterAction.
 */
package com.beltalia.emismobile.entities.careplan

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.IDisplayText
import com.google.gson.annotations.SerializedName

data class GoalMasterDefinition(
        @SerializedName("Id") @JvmField var id: String?,
        @SerializedName("Title") @JvmField var title: String?,
        @SerializedName("Code") @JvmField var code: Long?,
        @SerializedName("CodeTerm") @JvmField var codeTerm: String?,
        @SerializedName("Reason") @JvmField var reason: String?,
        @SerializedName("OrganisationId") @JvmField var organisationId: Int?,
        @SerializedName("ServiceId") @JvmField var serviceId: Int?,
        @SerializedName("TeamId") @JvmField var teamId: Int?,
    @SerializedName("Status") @JvmField var status: String?,
        @SerializedName("Version") @JvmField var version: Int?,
        @SerializedName("Targets") @JvmField var targets: List<MasterTarget?>?,
        @SerializedName("Actions") @JvmField var actions: List<MasterAction?>?,
) : Parcelable, IDisplayText {

    /**
     * Gives title, or an empty string when title is null.
     */
    override val displayText: String
        get() = title ?: ""

    /**
     * Builds an instance with every field null.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null, null, null)

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on only one side shifts every later read.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else ArrayList<MasterTarget?>().apply {
                // The range end is read once before looping, so the count taken is the list size
                // that writeToParcel writes ahead of the elements.
                for (i in 0 until parcel.readInt()) {
                    // For example, a list [null, t] arrives as flag 1, size 2, flag 0, flag 1,
                    // then t's own fields.
                    add(if (parcel.readInt() == 0) null else MasterTarget.CREATOR.createFromParcel(parcel))
                }
            },
            if (parcel.readInt() == 0) null else ArrayList<MasterAction?>().apply {
                for (i in 0 until parcel.readInt()) {
                    add(if (parcel.readInt() == 0) null else MasterAction.CREATOR.createFromParcel(parcel))
                }
            }
    )

    // Labels the values with their JSON keys
    override fun toString(): String {
        return "GoalMasterDefinition(Id=$id, Title=$title, Code=$code, CodeTerm=$codeTerm, Reason=$reason" +
                ", OrganisationId=$organisationId, ServiceId=$serviceId, TeamId=$teamId, Status=$status, Version=$version" +
                ", Targets=$targets, Actions=$actions)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * with(parcel) sends each bare write call to parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(id)
        writeString(title)
        if (code == null) writeInt(0)
        else {
            writeInt(1)
            // code is a mutable var, so Kotlin cannot smart-cast it after the null check; !! reads
            // it as non-null.
            writeLong(code!!)
        }
        writeString(codeTerm)
        writeString(reason)
        if (organisationId == null) writeInt(0)
        else {
            writeInt(1)
            writeInt(organisationId!!)
        }
        if (serviceId == null) writeInt(0)
        else {
            writeInt(1)
            writeInt(serviceId!!)
        }
        if (teamId == null) writeInt(0)
        else {
            writeInt(1)
            writeInt(teamId!!)
        }
        writeString(status)
        if (version == null) writeInt(0)
        else {
            writeInt(1)
            writeInt(version!!)
        }
        if (targets == null) writeInt(0)
        else {
            writeInt(1)
            // The size must come before the elements, because the reader uses it as the loop
            // bound.
            writeInt(targets!!.size)
            for (t in targets!!) {
                if (t == null) writeInt(0)
                else {
                    writeInt(1)
                    // Passes the same flags on, so each target writes itself into this parcel
                    // inline.
                    t.writeToParcel(this, flags)
                }
            }
        }
        if (actions == null) writeInt(0)
        else {
            writeInt(1)
            writeInt(actions!!.size)
            for (action in actions!!) {
                if (action == null) writeInt(0)
                else {
                    writeInt(1)
                    // Each action writes itself into this parcel in the same way.
                    action.writeToParcel(this, flags)
                }
            }
        }
        // Makes the with block, and so the method, return Unit.
        Unit
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GoalMasterDefinition> = object : Parcelable.Creator<GoalMasterDefinition> {
            override fun createFromParcel(parcel: Parcel): GoalMasterDefinition {
                return GoalMasterDefinition(parcel)
            }

            override fun newArray(size: Int): Array<GoalMasterDefinition?> {
                return arrayOfNulls(size)
            }
        }
    }
}
