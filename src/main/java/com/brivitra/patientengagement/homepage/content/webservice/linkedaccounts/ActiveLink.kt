/*
 * Pairs a linked organization with whether it has alerts, as read from the linked-accounts
 * response.
 */
package com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts

import com.google.gson.annotations.SerializedName

data class ActiveLink(@SerializedName("Organization") val organization: LinkedOrganization,
                      @SerializedName("HasAlerts") val hasAlerts: Boolean)
