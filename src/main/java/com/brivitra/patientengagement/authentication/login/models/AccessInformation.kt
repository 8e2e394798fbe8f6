/*
 * Holds feature permissions that Gson fills from AllowRxRefill, EnabledFeatures and
 * DisabledFeatures, and checks a feature string against either list. Equality and hashing look
 * only at the two lists, each reduced to a sorted set of non-blank entries.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

class AccessInformation {
    @get:JvmName("isAllowRxRefill")
    @SerializedName("AllowRxRefill")
    var isAllowRxRefill = false
        private set

    @SerializedName("EnabledFeatures")
    var enabledFeatures: List<String> = emptyList()

    @SerializedName("DisabledFeatures")
    val disabledFeatures: List<String> = emptyList()

    /**
     * Order, duplicates and blank entries are ignored, so ["B","A","A",""] equals ["A","B"].
     * isAllowRxRefill plays no part in the comparison.
     */
    override fun equals(other: Any?): Boolean {
        return other is AccessInformation
                && enabledFeatures.filter { !it.isNullOrBlank() }.toSortedSet() == other.enabledFeatures.filter { !it.isNullOrBlank() }.toSortedSet()
                && disabledFeatures.filter { !it.isNullOrBlank() }.toSortedSet() == other.disabledFeatures.filter { !it.isNullOrBlank() }.toSortedSet()
    }

    /**
     * Uses a case-insensitive substring match, so "rxrefill" matches a listed "RxRefillHistory".
     * An empty list returns false.
     */
    fun featureDisabled(featureString: String) : Boolean {
        if (disabledFeatures.isEmpty()) {
            return false
        }

        for (feature in disabledFeatures) {
            if (feature.contains(featureString, ignoreCase = true)) {
                return true
            }
        }

        return false
    }

    /**
     * Uses the same substring rule as featureDisabled, applied to enabledFeatures.
     */
    fun featureEnabled(featureString: String) : Boolean {
        if (enabledFeatures.isEmpty()) {
            return false
        }

        for (feature in enabledFeatures) {
            if (feature.contains(featureString, ignoreCase = true)) {
                return true
            }
        }

        return false
    }

    /**
     * Built from the same filtered sorted sets as equals, so equal instances always have equal
     * hash codes.
     */
    override fun hashCode(): Int {
        return enabledFeatures.filter { !it.isNullOrBlank() }.toSortedSet().hashCode() + disabledFeatures.filter { !it.isNullOrBlank() }.toSortedSet().hashCode()
    }
}
