package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

/**
 * The object model for a response for getPatientAccesses.
 */
class GetPatientAccessesResponse {
    /** The access version. */
    @JvmField
    @SerializedName("AccessVersion")
    var accessVersion: String? = null

    /** The patient accesses. */
    @JvmField
    @SerializedName("PatientAccesses")
    var patientAccesses = ArrayList<MyChartPatient>()
}
