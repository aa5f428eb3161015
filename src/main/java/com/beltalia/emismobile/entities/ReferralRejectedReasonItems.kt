/*
 * Holds an id, text, code and three flags, parcelled by hand in a fixed order, plus a JSON helper
 * that walks a single object.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import app.json.fields.FieldIndexReader
import com.google.gson.stream.JsonReader

class ReferralRejectedReasonItems(
    @JvmField var id: Int,
    @JvmField var text: String?,
    @JvmField var isDischarge: Boolean,
    @JvmField var isRejection: Boolean,
    @JvmField var isActive: Boolean,
    @JvmField var code: String?
) : Parcelable {
    /**
     * Reads in exactly the order writeToParcel writes: id, text, the three flags as ints, then
     * code; a flag is true only when its int is 1.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt() == 1,
        parcel.readInt() == 1,
        parcel.readInt() == 1,
        parcel.readString()
    )

    /**
     * Zeroed defaults: id 0, no text or code, all three flags false.
     */
    constructor() : this(0, null, false, false, false, null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(text)
        // Booleans go out as 1 or 0, matching the == 1 test in the Parcel constructor.
        parcel.writeInt(if (isDischarge) 1 else 0)
        parcel.writeInt(if (isRejection) 1 else 0)
        parcel.writeInt(if (isActive) 1 else 0)
        parcel.writeString(code)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion object is itself the CREATOR, so createFromParcel simply delegates to the
     * Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<ReferralRejectedReasonItems> {
        @JvmStatic
        fun readArray(reader: JsonReader, indexReader: FieldIndexReader) {
            reader.beginObject()

            while (reader.hasNext()) {
                indexReader.readIndex(reader)
                reader.skipValue()
            }

            reader.endObject()
        }

        override fun createFromParcel(parcel: Parcel): ReferralRejectedReasonItems {
            return ReferralRejectedReasonItems(parcel)
        }

        override fun newArray(size: Int): Array<ReferralRejectedReasonItems?> {
            return arrayOfNulls(size)
        }
    }
}
