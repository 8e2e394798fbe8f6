/*
 * Records an organization whose link failed, whether sign-up is allowed there, and the user's
 * status as a raw integer.
 */
package com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts

import com.google.gson.annotations.SerializedName

data class FailedLink(@SerializedName("Organization") val organization: LinkedOrganization,
                      @SerializedName("IsSignupAllowed") val isSignupAllowed: Boolean,
                      @SerializedName("UserMyChartStatus") val userMyChartStatus: Int)
