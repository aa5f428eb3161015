/*
 * Holds one outcome change record and carries it across a Parcel. The record has local
 * consultation and schedule ids, a target service and state, a sync failure flag, an error
 * message, user and patient ids, an optional UserDataStamp, a drafted flag and a slot id.
 * writeToParcel writes the fields in constructor order and CREATOR reads them back in that same
 * order, so the two lists must change together. The nullable stamp goes behind an int presence
 * flag. syncFailed and drafted are second names for isSyncFailed and isDrafted.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

data class LocalPatientOutcomeChangeService(
    var localConsultationId: String?,
    var localPatientScheduleId: String?,
    var id: Int,
    var episodeGuid: String,
    var stateActionId: String,
    var targetServiceId: Long,
    var targetServiceName: String,
    var targetStateGuid: String,
    var targetStateActionName: String,
    var isSyncFailed: Boolean,
    var errorMessage: String,
    var patientId: Int,
    var userId: Int,
    var userDataStamp: UserDataStamp?,
    var isDrafted: Boolean,
    var slotId: Int
) : Parcelable {
    /**
     * Reads and writes isSyncFailed. The setter gets a different JVM name because isSyncFailed
     * already produces a setSyncFailed method with the same signature.
     */
    @set:JvmName("updateSyncFailed")
    var syncFailed: Boolean
        get() = isSyncFailed
        set(value) { isSyncFailed = value }
    @set:JvmName("updateDrafted")
    var drafted: Boolean
        get() = isDrafted
        set(value) { isDrafted = value }
    /**
     * Builds an empty instance: blank strings, zero ids, a null stamp and both flags false.
     */
    constructor() : this("", "", 0, "", "",
        0, "", "", "", false,
        "", 0, 0, null, false,0)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.localConsultationId)
        dest.writeString(this.localPatientScheduleId)
        dest.writeInt(this.id)
        dest.writeString(this.episodeGuid)
        dest.writeString(this.stateActionId)
        dest.writeLong(this.targetServiceId)
        dest.writeString(this.targetServiceName)
        dest.writeString(this.targetStateGuid)
        dest.writeString(this.targetStateActionName)
        dest.writeInt(if (this.isSyncFailed) 1 else 0)
        dest.writeString(this.errorMessage)
        dest.writeInt(this.patientId)
        dest.writeInt(this.userId)
        // 0 means there is no stamp; 1 means the stamp's own parcel data follows.
        if (this.userDataStamp == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            userDataStamp!!.writeToParcel(dest, flags)
        }
        dest.writeInt(if (this.isDrafted) 1 else 0)
        dest.writeInt(this.slotId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LocalPatientOutcomeChangeService> {
            override fun newArray(size: Int): Array<LocalPatientOutcomeChangeService?> {
                return arrayOfNulls(size)
            }

            // Kotlin evaluates the arguments left to right, so each read lines up with the write
            // at the same position. The non-null string fields use !!, which throws if a null
            // arrives in one of those places.
            override fun createFromParcel(source: Parcel): LocalPatientOutcomeChangeService {
                return LocalPatientOutcomeChangeService(source.readString(), source.readString(), source.readInt(), source.readString()!!, source.readString()!!,
                    source.readLong(), source.readString()!!, source.readString()!!, source.readString()!!, source.readInt() != 0,
                    source.readString()!!, source.readInt(), source.readInt(), if (source.readInt() == 0) null else UserDataStamp.CREATOR.createFromParcel(source), source.readInt() != 0,
                    source.readInt()
                )
            }
        }
    }
}
