/*
 * Records a cdb value with a user name, a count and an update time. It can be parceled and is
 * shown through displayText as the cdb string.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * As a data class, equality and copy cover all four constructor fields, private userName included.
 */
data class CDBCache(
        var cdb: String,
        private var userName: String,
        var count: Int,
        var updatedDateTime: String
) : Parcelable, IDisplayText {
    override fun describeContents() = 0

    /**
     * Writes cdb, userName, count and updatedDateTime; createFromParcel reads them in the same
     * order, and !! throws if a string comes back null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cdb)
        dest.writeString(userName)
        dest.writeInt(count)
        dest.writeString(updatedDateTime)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CDBCache> = object : Parcelable.Creator<CDBCache> {
            override fun createFromParcel(`in`: Parcel): CDBCache {
                return CDBCache(`in`.readString()!!,
                        `in`.readString()!!,
                        `in`.readInt(),
                        `in`.readString()!!)
            }

            override fun newArray(size: Int): Array<CDBCache?> {
                return arrayOfNulls(size)
            }
        }
    }

    override val displayText: String
        get() {
            return this.cdb
        }
}
