/*
 * Holds one appointment slot as read from JSON by Gson, and carries it between Android components
 * as a Parcelable. Its public fields are filled directly, and the getters expose only a few of
 * them. Parceling goes through writeToParcel and the protected Parcel constructor, which must
 * handle the same fields in the same order. Only that subset survives, so fields such as
 * locationId, internalSlotId, displayName and pendingText come back at their defaults. equals
 * compares a fixed set of identity, timing, patient and text fields, while hashCode mixes only
 * slotId, sessionId and slotGuid, all three of which equals also checks. copy and clone give a
 * shallow copy that shares nextStatuses and linkedSlot with the source.
 */
package com.beltalia.emismobile.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Slot implements Parcelable, Cloneable {

    /**
     * Rebuilds a Slot through the protected Parcel constructor, and newArray supplies typed arrays
     * of the requested size.
     */
    public static final Parcelable.Creator<Slot> CREATOR = new Parcelable.Creator<Slot>() {
        @Override
        public Slot[] newArray(int size) {
            return new Slot[size];
        }

        @Override
        public Slot createFromParcel(Parcel parcel) {
            return new Slot(parcel);
        }
    };

    public boolean archived;

    @SerializedName("startDateTime")
    public String startDateTime;

    @SerializedName("urgent")
    public boolean urgent;

    @SerializedName("blocked")
    public boolean blocked;

    public boolean cancelled;

    @SerializedName("endDateTime")
    public String endDateTime;

    @SerializedName("currentStatus")
    public String currentStatus;

    @SerializedName("previousStatus")
    public String previousStatus;

    @SerializedName("careEpisodeId")
    public String careEpisodeId;

    @SerializedName("lastUpdated")
    public String lastUpdated;

    @SerializedName("patientName")
    public String patientName;

    @SerializedName("patientId")
    public int patientId;

    @SerializedName("patientNumber")
    public String patientNumber;

    @SerializedName("slotId")
    public int slotId;

    @SerializedName("sessionId")
    public int sessionId;

    @SerializedName("displayOrder")
    public int displayOrder;

    @SerializedName("reason")
    public String reason;

    @SerializedName("notes")
    public String notes;

    @SerializedName("bookingNotes")
    public String bookingNotes;

    @SerializedName("slotTypeDescription")
    public String slotTypeDescription;

    @SerializedName("slotTypeId")
    public int slotTypeId;

    @SerializedName("statusTypeId")
    public int statusTypeId;

    @SerializedName("nextStatuses")
    public List<String> nextStatuses;

    @SerializedName("slotGuid")
    public String slotGuid;

    public int priority;

    public String locationName;

    public String locationId;

    public boolean recurring;

    public int sequence;

    public int duration;

    public String statusReason;

    public boolean autoBooked;

    /**
     * Parceled recursively through writeParcelable, so a chain of linked slots is written in full;
     * null is allowed.
     */
    public Slot linkedSlot;

    /**
     * version takes part in equals but not in hashCode.
     */
    public int version;

    // The Slot table's columns read by the appointment store, and the list's own state.
    public int internalSlotId;

    public int appointmentSessionId;

    public int slotOrder;

    public String patientStatus;

    /**
     * slotReference is boxed, so unlike the int fields it can be null.
     */
    public Integer slotReference;

    public int appointmentId;

    public int scheduleId;

    /** The owner of a slot the user made himself: its session id is the negated user id. */
    public int getOwnerId() {
        return sessionId;
    }

    public String displayName;

    /** The unsynced status change held in LocalSlotStatus, or "" when there is none. */
    public String localSlotStatus;

    public boolean hasUnsyncedStatus;

    public boolean hasIncompleteEncounter;

    public String pendingText;

    /**
     * getId and setId read and write slotId, one of the values that hashCode and equals key on.
     */
    public int getId() {
        return slotId;
    }

    public void setId(int id) {
        slotId = id;
    }

    public int getSlotType() {
        return slotTypeId;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isAutoBooked() {
        return autoBooked;
    }

    public Slot() {
    }

    // True when there is no current status, or when further statuses are available.
    public final boolean isStatusConsistent() {
        // TextUtils.isEmpty treats null and "" alike, so either passes; a status such as "x" with
        // a null or empty nextStatuses list returns false.
        if (!TextUtils.isEmpty(this.currentStatus)) {
            List<String> nextStatuses = this.nextStatuses;
            if (nextStatuses == null || nextStatuses.size() <= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public final Slot copy() {
        try {
            // Slot implements Cloneable, so the catch cannot trigger for it or any subclass; the
            // wrap only satisfies the checked exception.
            return (Slot) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Slot)) {
            return false;
        }
        Slot slot = (Slot) obj;
        // Cheap primitive checks run first so most unequal slots are rejected before any string
        // comparison; currentStatus, nextStatuses, archived and the location fields are never
        // compared.
        if (this.slotId != slot.slotId || this.patientId != slot.patientId || this.sessionId != slot.sessionId || this.displayOrder != slot.displayOrder || this.priority != slot.priority || this.sequence != slot.sequence || this.recurring != slot.recurring || this.duration != slot.duration || this.cancelled != slot.cancelled) {
            return false;
        }
        String careEpisodeId = this.careEpisodeId;
        // Each string pair below is equal when both are null or both hold equal text; one null
        // against one non-null is unequal.
        if (careEpisodeId != null) {
            if (!careEpisodeId.equals(slot.careEpisodeId)) {
                return false;
            }
        } else if (slot.careEpisodeId != null) {
            return false;
        }
        String patientNumber = this.patientNumber;
        if (patientNumber != null) {
            if (!patientNumber.equals(slot.patientNumber)) {
                return false;
            }
        } else if (slot.patientNumber != null) {
            return false;
        }
        String slotGuid = this.slotGuid;
        if (slotGuid != null) {
            if (!slotGuid.equals(slot.slotGuid)) {
                return false;
            }
        } else if (slot.slotGuid != null) {
            return false;
        }
        String slotTypeDescription = this.slotTypeDescription;
        if (slotTypeDescription != null) {
            if (!slotTypeDescription.equals(slot.slotTypeDescription)) {
                return false;
            }
        } else if (slot.slotTypeDescription != null) {
            return false;
        }
        String startDateTime = this.startDateTime;
        if (startDateTime != null) {
            if (!startDateTime.equals(slot.startDateTime)) {
                return false;
            }
        } else if (slot.startDateTime != null) {
            return false;
        }
        String endDateTime = this.endDateTime;
        if (endDateTime != null) {
            if (!endDateTime.equals(slot.endDateTime)) {
                return false;
            }
        } else if (slot.endDateTime != null) {
            return false;
        }
        String patientName = this.patientName;
        if (patientName != null) {
            if (!patientName.equals(slot.patientName)) {
                return false;
            }
        } else if (slot.patientName != null) {
            return false;
        }
        String bookingNotes = this.bookingNotes;
        if (bookingNotes != null) {
            if (!bookingNotes.equals(slot.bookingNotes)) {
                return false;
            }
        } else if (slot.bookingNotes != null) {
            return false;
        }
        String notes = this.notes;
        if (notes != null) {
            if (!notes.equals(slot.notes)) {
                return false;
            }
        } else if (slot.notes != null) {
            return false;
        }
        if (this.urgent != slot.urgent || this.blocked != slot.blocked || this.version != slot.version) {
            return false;
        }
        String reason = this.reason;
        String otherReason = slot.reason;
        // The last field's result is returned directly, ending the chain of checks.
        if (reason != null) {
            return reason.equals(otherReason);
        }
        if (otherReason != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For slotId 5, sessionId 2 and a null slotGuid: 31*5+2 = 157, then 31*157+0 = 4867.
        // Overflow simply wraps, as in all int arithmetic.
        int result = 31 * slotId + sessionId;
        return 31 * result + (slotGuid != null ? slotGuid.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are parceled, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order here is the wire format: the Parcel constructor reads the same fields in
        // exactly this order, so adding or moving one means changing both.
        parcel.writeInt(this.slotId);
        parcel.writeString(this.careEpisodeId);
        parcel.writeInt(this.patientId);
        parcel.writeString(this.patientNumber);
        parcel.writeInt(this.sessionId);
        parcel.writeString(this.slotTypeDescription);
        parcel.writeString(this.startDateTime);
        parcel.writeString(this.endDateTime);
        parcel.writeString(this.patientName);
        parcel.writeString(this.reason);
        parcel.writeString(this.notes);
        parcel.writeString(this.bookingNotes);
        parcel.writeInt(this.displayOrder);
        // Booleans travel as one byte, 1 or 0, and are read back as true for any non-zero byte.
        parcel.writeByte(this.blocked ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.urgent ? (byte) 1 : (byte) 0);
        parcel.writeString(this.currentStatus);
        // A null list is written so that createStringArrayList returns null again, keeping
        // isStatusConsistent's null case intact.
        parcel.writeStringList(this.nextStatuses);
        parcel.writeString(this.previousStatus);
        parcel.writeString(this.lastUpdated);
        parcel.writeInt(this.slotTypeId);
        parcel.writeInt(this.statusTypeId);
        parcel.writeInt(this.priority);
        parcel.writeInt(this.sequence);
        parcel.writeByte(this.recurring ? (byte) 1 : (byte) 0);
        parcel.writeInt(this.duration);
        parcel.writeByte(this.cancelled ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.archived ? (byte) 1 : (byte) 0);
        parcel.writeString(this.statusReason);
        parcel.writeByte(this.autoBooked ? (byte) 1 : (byte) 0);
        parcel.writeString(this.locationName);
        parcel.writeParcelable(this.linkedSlot, flags);
        parcel.writeInt(this.version);
        parcel.writeString(this.slotGuid);
    }

    /**
     * Must mirror writeToParcel field for field; any field it does not read keeps its Java default
     * of false, 0 or null.
     */
    protected Slot(Parcel parcel) {
        this.slotId = parcel.readInt();
        this.careEpisodeId = parcel.readString();
        this.patientId = parcel.readInt();
        this.patientNumber = parcel.readString();
        this.sessionId = parcel.readInt();
        this.slotTypeDescription = parcel.readString();
        this.startDateTime = parcel.readString();
        this.endDateTime = parcel.readString();
        this.patientName = parcel.readString();
        this.reason = parcel.readString();
        this.notes = parcel.readString();
        this.bookingNotes = parcel.readString();
        this.displayOrder = parcel.readInt();
        this.blocked = parcel.readByte() != 0;
        this.urgent = parcel.readByte() != 0;
        this.currentStatus = parcel.readString();
        this.nextStatuses = parcel.createStringArrayList();
        this.previousStatus = parcel.readString();
        this.lastUpdated = parcel.readString();
        this.slotTypeId = parcel.readInt();
        this.statusTypeId = parcel.readInt();
        this.priority = parcel.readInt();
        this.sequence = parcel.readInt();
        this.recurring = parcel.readByte() != 0;
        this.duration = parcel.readInt();
        this.cancelled = parcel.readByte() != 0;
        this.archived = parcel.readByte() != 0;
        this.statusReason = parcel.readString();
        this.autoBooked = parcel.readByte() != 0;
        this.locationName = parcel.readString();
        // Slot's class loader is used to find the nested value's CREATOR; a null written earlier
        // reads back as null.
        this.linkedSlot = (Slot) parcel.readParcelable(Slot.class.getClassLoader());
        this.version = parcel.readInt();
        this.slotGuid = parcel.readString();
    }

}
