/*
 * Gson-mapped label and details pair, used as care journey subheader entries.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems

import com.google.gson.annotations.SerializedName

data class CareJourneyHeaderPacket(
    @SerializedName("Details") val details: String? = null, 
    @SerializedName("Label") val label: String? = null
)
