package epic.mychart.android.library.accountsettings

import com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts.LinkedOrganization
import com.google.gson.annotations.SerializedName

/**
 * The response model from the get MyChart Central link status request.
 */
data class
/**
 * The two Booleans are separate flags, so a response can be linked to a MyChart Central without
 * being activated with it.
 */
GetMyChartCentralLinkStatusResponse(
    /** `true` if the current organization is linked to a MyChart Central, `false` otherwise. */
    @SerializedName("IsLinkedToMyChartCentral")
    private val isLinkedToMyChartCentral: Boolean,

    /** The Organization that represents the MyChart Central linked to the current organization. */
    @SerializedName("MyChartCentralLinkedAuthority")
    private var mychartCentralLinkedAuthority: LinkedOrganization? = null,

    /** `true` if the current organization is connected to the linked MyChart Central, `false` otherwise. */
    @SerializedName("IsActivatedWithMyChartCentral")
    private val isActivatedWithMyChartCentral: Boolean
) {
    // This returns the stored flag as received, with no check against isLinkedToMyChartCentral.
    fun isActivatedWithMyChartCentral(): Boolean = isActivatedWithMyChartCentral

    fun isLinkedToMyChartCentral(): Boolean = isLinkedToMyChartCentral
}
