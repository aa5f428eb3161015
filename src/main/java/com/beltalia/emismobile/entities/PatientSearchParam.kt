/*
 * Holds search parameters that Gson writes under capitalized keys: page size and page number as
 * strings, an integer find mode, and patient and address text that default to empty.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class PatientSearchParam {

    @SerializedName("PageSize")
    var pageSize: String? = null

    @SerializedName("RequestedPageNumber")
    var requestedPageNumber: String? = null

    @SerializedName("PatientFindMode")
    var patientFindMode = 0

    @SerializedName("PatientSearchText")
    var patientSearchText = ""

    @SerializedName("AddressSearchText")
    var addressSearchText = ""

}
