/*
 * Describes one linked organization as a PEOrganizationInfo, supplying the payer coverage name as
 * the payer name. The logo arrives as a list of bytes and is decoded into a Bitmap only when
 * payerLogo is first read. hasPayerNameAndLogo combines both, so calling it can trigger that
 * decode.
 */
package com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.google.gson.annotations.SerializedName

data class LinkedOrganization(@SerializedName("CELocationId") val ceLocationId: String,
                              @SerializedName("CELocationHSI") val ceLocationHSI: String,
                              @SerializedName("FallbackCELocationId") val fallbackCELocationId: String,
                              @SerializedName("IsPayerOnly") val isPayerOnly: Boolean = false,
                              @SerializedName("IsPayvider") val isPayvider: Boolean = false,
                              @SerializedName("PayerCvgName") val payerCvgName: String?,
                              @SerializedName("PayerCvgLogoData") private val _payerCvgLogoData: List<Byte>?): PEOrganizationInfo() {

    /**
     * Not a constructor property, so it is left out of equals, hashCode and copy; a copy starts
     * with no cached logo.
     */
    private var cachedPayerLogo: Bitmap? = null

    override fun getPayerName() = payerCvgName

    /**
     * A null or empty byte list yields null without decoding. Otherwise the first read decodes and
     * caches the bitmap, but a failed decode stores null, so every later read decodes again.
     */
    val payerLogo: Bitmap?
        get() = _payerCvgLogoData
                ?.takeUnless { it.isEmpty() }
                ?.let { cachedPayerLogo ?: it.toByteArray().let { data -> BitmapFactory.decodeByteArray(data, 0, data.size) }.also { logo -> cachedPayerLogo = logo } }

    // True when both a non-blank payer name and a decodable payer logo are present
    fun hasPayerNameAndLogo(): Boolean = !payerCvgName.isNullOrBlank() && payerLogo != null
}
