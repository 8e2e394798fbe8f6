package com.brivitra.patientengagement.visits.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of the bedside after visit summary service (GetBedsideAVS): the stay's summary snapshots.
 */
data class GetBedsideAfterVisitSummariesResponse(
    @SerializedName("Snapshots") val snapshots: List<BedsideAfterVisitSummary> = emptyList()
)

/**
 * One after visit summary snapshot of a stay: the document (DCS ID) and its organization, and its title.
 */
data class BedsideAfterVisitSummary(
    @SerializedName("DcsID") val dcsID: String? = null,
    @SerializedName("OrgID") val orgID: String? = null,
    @SerializedName("Title") val title: String? = null
)
