/*
 * Holds one service record read from JSON, with Gson matching most fields to capitalised keys. The
 * record can also cross Android component boundaries as a Parcel, be compared field by field, and
 * be copied. writeToParcel and the Parcel constructor must list the fields in exactly the same
 * order, because a Parcel carries no field names; CREATOR calls that constructor to rebuild
 * instances.
 */
package com.beltalia.emismobile.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Service implements Parcelable, IDisplayText, Cloneable {
    @SerializedName("AllowsScheduledAppointments")
    public boolean allowsScheduledAppointments;
    @SerializedName("CIDSEnabled")
    public boolean cidsEnabled;
    @SerializedName("DisplayName")
    public String displayName;
    /**
     * displayOrder, isDefault and sortOrder carry no SerializedName, so Gson looks them up under
     * the key its field naming policy derives from these names.
     */
    public int displayOrder;
    @SerializedName("Id")
    public String id;
    public boolean isDefault;
    @SerializedName("IsServicePerson")
    public boolean isServicePerson;
    @SerializedName("Name")
    public String name;
    @SerializedName("OrganisationId")
    public String organisationId;
    @SerializedName("ReferralTarget")
    public int referralTarget;
    @SerializedName("ReferralTargetDescription")
    public String referralTargetDescription;
    @SerializedName("RTTEnabled")
    public boolean rttEnabled;
    public int sortOrder;
    /**
     * Android finds this field by name when unparcelling Service values; newArray only allocates,
     * and createFromParcel reads one instance.
     */
    public static final Creator<Service> CREATOR = new Creator() {
        public Service[] newArray(int size) {
            return new Service[size];
        }

        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }
    };

    /**
     * Returns a shallow copy made by copy, so the String fields are shared, which is harmless
     * because Strings are immutable.
     */
    public Object clone() {
        return copy();
    }

    public Service() {}

    /**
     * Reads fields back in the order writeToParcel wrote them; each boolean arrives as a byte
     * where any non-zero value means true. Adding or moving a field means changing both methods
     * together.
     */
    public Service(Parcel in) {
        this.sortOrder = in.readInt();
        this.name = in.readString();
        this.rttEnabled = in.readByte() != (byte) 0;
        this.allowsScheduledAppointments = in.readByte() != (byte) 0;
        this.isServicePerson = in.readByte() != (byte) 0;
        this.id = in.readString();
        this.displayOrder = in.readInt();
        this.organisationId = in.readString();
        this.displayName = in.readString();
        this.referralTarget = in.readInt();
        this.referralTargetDescription = in.readString();
        this.cidsEnabled = in.readByte() != (byte) 0;
        this.isDefault = in.readByte() != (byte) 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Compares all thirteen fields; a null or non-Service argument is unequal, and name, id and
     * organisationId count as matching when both sides are null.
     */
    public boolean equals(Object that) {
        if (that == null || !(that instanceof Service)) {
            return false;
        }
        Service thatProvider = (Service) that;
        if (this.sortOrder != thatProvider.sortOrder) {
            return false;
        }
        if (this.name == null ? thatProvider.name != null : !this.name.equals(thatProvider.name)) {
            return false;
        }
        if (this.rttEnabled != thatProvider.rttEnabled) {
            return false;
        }
        if (this.allowsScheduledAppointments != thatProvider.allowsScheduledAppointments) {
            return false;
        }
        if (this.isServicePerson != thatProvider.isServicePerson) {
            return false;
        }
        if (this.id == null ? thatProvider.id != null : !this.id.equals(thatProvider.id)) {
            return false;
        }
        if (this.displayOrder != thatProvider.displayOrder) {
            return false;
        }
        if (this.organisationId == null ? thatProvider.organisationId != null : !this.organisationId.equals(thatProvider.organisationId)) {
            return false;
        }
        if (this.displayName != null && !this.displayName.equals(thatProvider.displayName)) {
            return false;
        }
        if (this.referralTarget != thatProvider.referralTarget) {
            return false;
        }
        if (this.referralTargetDescription != null && !this.referralTargetDescription.equals(thatProvider.referralTargetDescription)) {
            return false;
        }
        if (this.cidsEnabled != thatProvider.cidsEnabled) {
            return false;
        }
        if (this.isDefault != thatProvider.isDefault) {
            return false;
        }
        return true;
    }

    /**
     * Booleans are written as one byte each, 1 for true and 0 for false. For example, a service
     * with isDefault set and cidsEnabled clear ends with the bytes 0 then 1.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sortOrder);
        dest.writeString(this.name);
        dest.writeByte((byte) (this.rttEnabled ? 1 : 0));
        dest.writeByte((byte) (this.allowsScheduledAppointments ? 1 : 0));
        dest.writeByte((byte) (this.isServicePerson ? 1 : 0));
        dest.writeString(this.id);
        dest.writeInt(this.displayOrder);
        dest.writeString(this.organisationId);
        dest.writeString(this.displayName);
        dest.writeInt(this.referralTarget);
        dest.writeString(this.referralTargetDescription);
        dest.writeByte((byte) (this.cidsEnabled ? 1 : 0));
        dest.writeByte((byte) (this.isDefault ? 1 : 0));
    }

    public String getDisplayText() {
        return this.name;
    }

    /**
     * Object.clone copies every field of this instance. CloneNotSupportedException cannot occur
     * here because the class implements Cloneable, so it is rethrown unchecked only because clone
     * declares it.
     */
    public final Service copy() {
        try {
            return (Service) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
