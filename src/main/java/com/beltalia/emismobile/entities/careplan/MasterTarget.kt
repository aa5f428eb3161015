/*
 * Holds one care-plan target record with the same JSON keys and nullable fields as MasterAction,
 * except that it has no ActionTemplateGuid. Its parcel layout therefore has one string fewer, and
 * a parcel written by one class cannot be read by the other's CREATOR. The full constructor,
 * equals, hashCode and toString all cover the same ten fields.
 */
package com.beltalia.emismobile.entities.careplan

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class MasterTarget() : Parcelable {
	@SerializedName("Id")
	@JvmField var id: String? = null

	@SerializedName("Title")
	@JvmField var title: String? = null

	/**
	 * Code is a Long, so it is parcelled with writeLong and readLong, not with the Int methods
	 * used for the three id fields.
	 */
	@SerializedName("Code")
	@JvmField var code: Long? = null

	@SerializedName("CodeTerm")
	@JvmField var codeTerm: String? = null

	@SerializedName("Reason")
	@JvmField var reason: String? = null

	@SerializedName("OrganisationId")
	@JvmField var organisationId: Int? = null

	@SerializedName("ServiceId")
	@JvmField var serviceId: Int? = null

	@SerializedName("TeamId")
	@JvmField var teamId: Int? = null

	@SerializedName("IsBloodPressure")
	@JvmField var isBloodPressure: Boolean? = null

	@SerializedName("IsNumeric")
	@JvmField var isNumeric: Boolean? = null

	/**
	 * The parameter order is the order createFromParcel reads values in, and isBloodPressure comes
	 * directly after teamId.
	 */
	constructor(
		id: String?,
		title: String?,
		code: Long?,
		codeTerm: String?,
		reason: String?,
		organisationId: Int?,
		serviceId: Int?,
		teamId: Int?,
		isBloodPressure: Boolean?,
		isNumeric: Boolean?
	) : this() {
		this.id = id
		this.title = title
		this.code = code
		this.codeTerm = codeTerm
		this.reason = reason
		this.organisationId = organisationId
		this.serviceId = serviceId
		this.teamId = teamId
		this.isBloodPressure = isBloodPressure
		this.isNumeric = isNumeric
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is MasterTarget) return false

		if (id != other.id) return false
		if (title != other.title) return false
		if (code != other.code) return false
		if (codeTerm != other.codeTerm) return false
		if (reason != other.reason) return false
		if (organisationId != other.organisationId) return false
		if (serviceId != other.serviceId) return false
		if (teamId != other.teamId) return false
		if (isBloodPressure != other.isBloodPressure) return false
		if (isNumeric != other.isNumeric) return false

		return true
	}

	/**
	 * Starts from id's hash, or 0 for null, and for each further field multiplies by 31 and adds
	 * that field's hash.
	 */
	override fun hashCode(): Int {
		var result = id?.hashCode() ?: 0
		result = 31 * result + (title?.hashCode() ?: 0)
		result = 31 * result + (code?.hashCode() ?: 0)
		result = 31 * result + (codeTerm?.hashCode() ?: 0)
		result = 31 * result + (reason?.hashCode() ?: 0)
		result = 31 * result + (organisationId?.hashCode() ?: 0)
		result = 31 * result + (serviceId?.hashCode() ?: 0)
		result = 31 * result + (teamId?.hashCode() ?: 0)
		result = 31 * result + (isBloodPressure?.hashCode() ?: 0)
		result = 31 * result + (isNumeric?.hashCode() ?: 0)
		return result
	}

	override fun toString(): String {
		return "MasterTarget(Id=$id, Title=$title, Code=$code, CodeTerm=$codeTerm, Reason=$reason, OrganisationId=$organisationId, ServiceId=$serviceId, TeamId=$teamId, IsBloodPressure=$isBloodPressure, IsNumeric=$isNumeric)"
	}

	/**
	 * Same marker scheme as MasterAction: int 0 alone for null, or int 1 followed by the value.
	 * For example, a true isNumeric writes 1 and then 1, and a false one writes 1 and then 0.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(id)
		parcel.writeString(title)
		code.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeLong(it) }
		parcel.writeString(codeTerm)
		parcel.writeString(reason)
		organisationId.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeInt(it) }
		serviceId.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeInt(it) }
		teamId.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeInt(it) }
		isBloodPressure.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeInt(if(it) 1 else 0) }
		isNumeric.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeInt(if(it) 1 else 0) }
	}

	companion object CREATOR : Parcelable.Creator<MasterTarget> {
		/**
		 * Reading the two Boolean fields takes two ints each: the presence marker, then the value,
		 * where any non-zero value means true.
		 */
		override fun createFromParcel(parcel: Parcel): MasterTarget {
			return MasterTarget(
				parcel.readString(),
				parcel.readString(),
				if(parcel.readInt() == 0) null else parcel.readLong(),
				parcel.readString(),
				parcel.readString(),
				if(parcel.readInt() == 0) null else parcel.readInt(),
				if(parcel.readInt() == 0) null else parcel.readInt(),
				if(parcel.readInt() == 0) null else parcel.readInt(),
				if(parcel.readInt() == 0) null else parcel.readInt() != 0,
				if(parcel.readInt() == 0) null else parcel.readInt() != 0
			)
		}

		override fun newArray(size: Int): Array<MasterTarget?> {
			return arrayOfNulls(size)
		}
	}
}
