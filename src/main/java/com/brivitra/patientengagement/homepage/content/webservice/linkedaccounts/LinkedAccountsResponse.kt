/*
 * Top-level linked-accounts payload holding active links, failed links and organization names;
 * each list is nullable, so a key missing from the response leaves it null.
 */
package com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts

import com.google.gson.annotations.SerializedName

data class LinkedAccountsResponse(@SerializedName("ActiveLinks") val activeLinks: List<ActiveLink>?,
                                  @SerializedName("FailedLinks") val failedLinks: List<FailedLink>?,
                                  @SerializedName("LinkedOrganizationNames") val linkedOrgNames: List<String>?)
