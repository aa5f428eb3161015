/*
 * Holds one care-plan action record, filled by Gson from capitalised JSON keys and passed between
 * Android components as a Parcelable. Every field is nullable and can be set field by field or
 * through the full constructor, which createFromParcel uses. writeToParcel and createFromParcel
 * must visit the fields in the same order, because a Parcel carries no field names.
 */
package com.beltalia.emismobile.entities.careplan

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class MasterAction() : Parcelable {
	@SerializedName("Id")
	@JvmField var id: String? = null

	@SerializedName("Title")
	@JvmField var title: String? = null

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

	@SerializedName("ActionTemplateGuid")
	@JvmField var actionTemplateGuid: String? = null

	/**
	 * Boolean? lets a value that is missing from the JSON stay null instead of becoming false, and
	 * the parcel format keeps that third state.
	 */
	@SerializedName("IsBloodPressure")
	@JvmField var isBloodPressure: Boolean? = null

	@SerializedName("IsNumeric")
	@JvmField var isNumeric: Boolean? = null

	/**
	 * Delegates to the empty constructor so the null defaults run first, then overwrites every
	 * field. The parameter order matches the order in which createFromParcel reads values.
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
		actionTemplateGuid: String?,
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
		this.actionTemplateGuid = actionTemplateGuid
		this.isBloodPressure = isBloodPressure
		this.isNumeric = isNumeric
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Uses == on each nullable field, which treats two nulls as equal, so two empty instances
	 * compare equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is MasterAction) return false

		if (id != other.id) return false
		if (title != other.title) return false
		if (code != other.code) return false
		if (codeTerm != other.codeTerm) return false
		if (reason != other.reason) return false
		if (organisationId != other.organisationId) return false
		if (serviceId != other.serviceId) return false
		if (teamId != other.teamId) return false
		if (actionTemplateGuid != other.actionTemplateGuid) return false
		if (isBloodPressure != other.isBloodPressure) return false
		if (isNumeric != other.isNumeric) return false

		return true
	}

	/**
	 * Combines each field's hash with the multiplier 31, using 0 for null, so the result agrees
	 * with equals. An instance with every field null hashes to 0.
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
		result = 31 * result + (actionTemplateGuid?.hashCode() ?: 0)
		result = 31 * result + (isBloodPressure?.hashCode() ?: 0)
		result = 31 * result + (isNumeric?.hashCode() ?: 0)
		return result
	}

	override fun toString(): String {
		return "MasterAction(Id=$id, Title=$title, Code=$code, CodeTerm=$codeTerm, Reason=$reason, OrganisationId=$organisationId, ServiceId=$serviceId, TeamId=$teamId, ActionTemplateGuid=$actionTemplateGuid, IsBloodPressure=$isBloodPressure, IsNumeric=$isNumeric)"
	}

	/**
	 * writeString also carries null. Every other nullable value is preceded by a marker int, 0 for
	 * null or 1 for present. For example, Code 5 writes 1 and then long 5, while a null Code
	 * writes only 0. A Boolean is written as int 1 or 0 after its marker.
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
		parcel.writeString(actionTemplateGuid)
		isBloodPressure.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeInt(if(it) 1 else 0) }
		isNumeric.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeInt(if(it) 1 else 0) }
	}

	companion object CREATOR : Parcelable.Creator<MasterAction> {
		/**
		 * Each read takes the next value, so the order must match writeToParcel exactly. A marker
		 * of 0 gives null and reads no value. Adding or moving a field means changing both methods
		 * together.
		 */
		override fun createFromParcel(parcel: Parcel): MasterAction {
			return MasterAction(
				parcel.readString(),
				parcel.readString(),
				if(parcel.readInt() == 0) null else parcel.readLong(),
				parcel.readString(),
				parcel.readString(),
				if(parcel.readInt() == 0) null else parcel.readInt(),
				if(parcel.readInt() == 0) null else parcel.readInt(),
				if(parcel.readInt() == 0) null else parcel.readInt(),
				parcel.readString(),
				if(parcel.readInt() == 0) null else parcel.readInt() != 0,
				if(parcel.readInt() == 0) null else parcel.readInt() != 0
			)
		}

		override fun newArray(size: Int): Array<MasterAction?> {
			return arrayOfNulls(size)
		}
	}
}
