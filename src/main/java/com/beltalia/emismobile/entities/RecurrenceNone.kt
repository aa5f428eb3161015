package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import app.json.fields.FieldIndexReader
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

/**
 * It has no fields and no equals override, so RecurrencePattern's none comparison matches only the
 * same instance or two nulls.
 */
class RecurrenceNone : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Marker int only. createFromParcel must read exactly this one int.
        out.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RecurrenceNone> = object : Parcelable.Creator<RecurrenceNone> {
            override fun newArray(size: Int): Array<RecurrenceNone?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): RecurrenceNone {
                val p = RecurrenceNone()
                parcel.readInt()
                return p
            }
        }

        /**
         * Walks the entries of the reader, handing each one to the index reader
         * before moving past its value.
         */
        @JvmStatic
        fun readList(reader: JsonReader, indexReader: FieldIndexReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                // readIndex receives the reader once per loop pass, before the peek and skipValue calls on
                // it.
                indexReader.readIndex(reader)
                reader.peek()
                val token = JsonToken.NULL
                reader.skipValue()
            }
            reader.endObject()
        }
    }
}
