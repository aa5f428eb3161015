/*
 * Gson-mapped holder for a responsible service's display name, GUID and organisation id; every
 * field is nullable and defaults to null.
 */
package com.beltalia.emismobile.entities.careplan

import com.google.gson.annotations.SerializedName

data class ResponsibleService(@SerializedName("DisplayName") @JvmField var displayName: String? = null,
                              @SerializedName("Guid") @JvmField var guid: String? = null,
                              @SerializedName("OrganisationId") @JvmField var organisationId: Int? = null)
