/*
 * Describes one action with an identifier, display and help text, origin and target state ids and
 * two defined flags, all read from JSON, plus a careEpisodeWrapper that Gson skips. The equals,
 * hashCode and toString overrides are written out by hand over all eight fields. writeToParcel and
 * createFromParcel must share one exact sequence: five strings, two boolean ints, then a presence
 * int followed by the wrapper's own parcel data.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ListActions(@SerializedName("id")val identifier : String,
                       @SerializedName("displayText")val displayText: String,
                       @SerializedName("helpText")private val helpText : String,
                       @SerializedName("originStateId")private val originStateId : String,
                       @SerializedName("targetStateId")val targetStateId: String,
                       @SerializedName("isStateActionDefined")private val stateActionDefined: Boolean,
                       @SerializedName("isStateActionIdDefined")private val stateActionIdDefined: Boolean,
                       @Transient var careEpisodeWrapper: CareEpisodeWrapper?
                       ): Parcelable{

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ListActions> = object : Parcelable.Creator<ListActions> {
            override fun createFromParcel(source: Parcel): ListActions {
               // Reads values in the order writeToParcel wrote them; each !! throws if a string
               // slot holds null, which the writer never produces because every string property is
               // non-null.
               return ListActions(
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        (source.readInt() != 0),
                        (source.readInt() != 0),
                        if(source.readInt() == 0) null else CareEpisodeWrapper.CREATOR.createFromParcel(source))
            }
            override fun newArray(size: Int): Array<ListActions?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ListActions) {
            return false
        }
        if (identifier != other.identifier) {
            return false
        }
        if (displayText != other.displayText) {
            return false
        }
        if (helpText != other.helpText) {
            return false
        }
        if (originStateId != other.originStateId) {
            return false
        }
        if (targetStateId != other.targetStateId) {
            return false
        }
        if (stateActionDefined != other.stateActionDefined) {
            return false
        }
        if (stateActionIdDefined != other.stateActionIdDefined) {
            return false
        }
        // careEpisodeWrapper takes part in equality even though it is @Transient and never comes
        // from JSON.
        if (careEpisodeWrapper != other.careEpisodeWrapper) {
            return false
        }
        return true
    }

    /**
     * Combines the same eight fields as equals with multiplier 31, so equal actions hash equally;
     * each flag adds 1 when true and 0 when false, and a null wrapper adds 0.
     */
    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + displayText.hashCode()
        result = 31 * result + helpText.hashCode()
        result = 31 * result + originStateId.hashCode()
        result = 31 * result + targetStateId.hashCode()
        result = 31 * result + (if (stateActionDefined) 1 else 0)
        result = 31 * result + (if (stateActionIdDefined) 1 else 0)
        result = 31 * result + (careEpisodeWrapper?.hashCode() ?: 0)
        return result
    }


    override fun toString(): String {
        // Labels fields with their JSON key names, such as id for identifier and
        // isStateActionDefined for stateActionDefined.
        return "ListActions(id=$identifier, displayText=$displayText, helpText=$helpText, originStateId=$originStateId, targetStateId=$targetStateId, isStateActionDefined=$stateActionDefined, isStateActionIdDefined=$stateActionIdDefined, careEpisodeWrapper=$careEpisodeWrapper)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.identifier)
        dest.writeString(this.displayText)
        dest.writeString(this.helpText)
        dest.writeString(this.originStateId)
        dest.writeString(this.targetStateId)
        dest.writeInt(if(this.stateActionDefined)  1 else 0)
        dest.writeInt(if(this.stateActionIdDefined)  1 else 0)
        // Copied to a local so the null check smart-casts; the int written before the wrapper
        // tells the creator whether wrapper data follows.
        val careEpisodeWrapper = this.careEpisodeWrapper
        if(careEpisodeWrapper == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            careEpisodeWrapper.writeToParcel(dest,flags)
        }
    }

}
