/*
 * Models a language as a code id and a term. Gson fills it from the keys CodeId and Term, and it
 * travels between components as a Parcelable whose layout is a presence flag, then the optional
 * id, then the term.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class MainLanguage(
        @SerializedName("CodeId")
        var codeId: Long?,
        @SerializedName("Term")
        var term: String?
) : Parcelable {
    // The demographics screen shows the language's term as its description.
    val description: String? get() = term

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is MainLanguage) return false

        if (codeId != other.codeId) return false
        if (term != other.term) return false

        return true
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The flag comes first because a Long? cannot be written directly. Example: a null codeId
        // writes 0 and then the term; a codeId of 42 writes 1, then 42, then the term.
        if (codeId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(codeId!!)
        }
        out.writeString(term)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MainLanguage> = object : Parcelable.Creator<MainLanguage> {
            override fun createFromParcel(`in`: Parcel): MainLanguage {
                val hasCodeId = `in`.readInt() != 0
                // Kotlin evaluates arguments left to right, so the id, when present, is read
                // before the term, which matches the order they were written in.
                return MainLanguage(if (hasCodeId) `in`.readLong() else null, `in`.readString())
            }

            override fun newArray(size: Int): Array<MainLanguage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
