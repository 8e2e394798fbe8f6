/*
 * Holds the AllowUsage flag under its Gson name, defaulting to false.
 */
package com.brivitra.patientengagement.core.utilities

import com.google.gson.annotations.SerializedName

class ValidateMyChartAPIUsageResponse {

	@SerializedName("AllowUsage")
	private var allowUsage: Boolean = false

	fun getAllowUsage(): Boolean = allowUsage
}
