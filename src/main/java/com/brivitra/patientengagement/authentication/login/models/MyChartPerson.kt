package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.utilities.ErrorUtil
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import com.google.gson.annotations.SerializedName

/**
 * MyChartPerson wrapper object used to store the modeled person data returned by MyChart.
 * @property accountId Identifier of the person's account.
 * @property homeUrl Patient's home URL used during Interconnect requests.
 */
open class MyChartPerson : IPEPerson {
    /**
     * Stays UNKNOWN until the server payload or setFeatureLoadStatus provides a value.
     */
    @SerializedName("FeatureLoadStatus")
    private var featureLoadStatus: IAuthenticationComponentAPI.FeatureLoadStatus = IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN

    /**
     * A value corresponding to a color.
     */
    @SerializedName("ColorIndex")
    var colorIndex: Int = 0

    /**
     * Raw server value. Gson writes fields by reflection, so it never passes through the
     * displayName setter.
     */
    @SerializedName("DisplayName")
    private var _displayName: String? = null
    /**
     * A custom nickname derived from user input.
     */
    private var displayName: String? = null
        get() {
            // Normalizes the raw value on first read and caches it in the backing field.
            if (field == null && _displayName != null) {
                field = StringUtils.normalize(_displayName ?: "")
            }
            return field
        }
        set(value) {
            // Keeps _displayName in step so that serializing, as toPersonType does, carries the
            // normalized nickname. Null clears both.
            field = value?.let { StringUtils.normalize(it) }
            _displayName = field
        }

    @SerializedName("EncryptedAccountID")
    var encryptedAccountId: String? = null

    @SerializedName("Name")
    var name: String? = null

    /**
     * Falls back to an empty string because the interface requires a non-null value.
     */
    override fun getEncryptedIdentifier(): String = encryptedAccountId ?: ""

    var photo: Bitmap? = null
        get() {
            // Gson fills photoData without calling its setter, so the bitmap is decoded here.
            // The decode runs only while no bitmap is held.
            if (field == null) {
                photoData?.let { data ->
                    field = BitmapFactory.decodeByteArray(data, 0, data.size)
                }
            }
            return field
        }

    /**
     * A resource ticket for the person's photo blob.
     */
    @SerializedName("PhotoBlobResourceTicket")
    var photoBlobResourceTicket: String? = null

    @SerializedName("Photo")
    private var photoData: ByteArray? = null
        set(value) {
            // A null value keeps the current bitmap rather than clearing it.
            field = value
            value?.let {
                photo = BitmapFactory.decodeByteArray(value, 0, value.size)
            }
        }

    override fun getFeatureLoadStatus(): IAuthenticationComponentAPI.FeatureLoadStatus = featureLoadStatus

    fun setFeatureLoadStatus(status: IAuthenticationComponentAPI.FeatureLoadStatus) {
        featureLoadStatus = status
    }

    /**
     * Delegates entirely to featureInformation. A feature missing there counts as disabled.
     */
    override fun hasSecurityPoint(feature: String) =
        featureInformation.featureEnabled(feature)

    override fun getColor(context: Context): Int{
        ErrorUtil.reportNotImplemented()
        return Color.BLACK
    }

    /**
     * A null or empty name falls back to legalName.
     */
    override fun getFullname(): String = StringUtils.nullIfEmpty(name) ?: legalName

    override fun getIdentifier(): String = accountId

    /**
     * The person's nickname, without a context.
     */
    override fun getNickname(): String = getNickname(null, false)

    override fun getNickname(context: Context?, preferRefusalName: Boolean): String {
        // An empty nickname falls back to the full name. Example: nickname "Sam", areas ["A",
        // "B"], preferRefusalName true and a context give the refusal string formatted with "Sam"
        // and "A, B".
        val nickName = StringUtils.nullIfEmpty(displayName) ?: getFullname()
        // All three conditions are needed. Without a context the plain nickname is returned.
        return if (allowedServiceAreas.isNotEmpty() && preferRefusalName && context != null) {
            context.getString(
                R.string.wp_refusal_name,
                nickName,
                allowedServiceAreas.joinToString(", ")
            )
        } else nickName
    }

    override fun getPhoto(context: Context?, useFallback: Boolean, listener: IImageLoaderListener?): Bitmap? = photo

    override fun getPhoto(context: Context?, listener: IImageLoaderListener?): Bitmap? {
        return getPhoto(context, true, listener)
    }

    override fun getTextColor(context: Context): Int {
        ErrorUtil.reportNotImplemented()
        return Color.WHITE
    }

    /**
     * Only Interconnect resolves to homeUrl. Null and every other type give an empty string.
     */
    override fun getWebServiceUrl(urlType: UrlType?): String =
        when (urlType) {
            UrlType.Interconnect -> homeUrl
            else -> ""
        }

    override fun updateColorIndex(colorIndex: Int) {
        this.colorIndex = colorIndex
    }

    override fun updateNickname(nickname: String?) {
        this.displayName = nickname
    }

    override fun updatePhoto(photo: Bitmap?) {
        this.photo = photo
        // The ticket points to the server photo, so it is dropped once a local bitmap replaces it.
        this.photoBlobResourceTicket = null
    }

    /**
     * The person's account identifier.
     */
    @JvmField
    @SerializedName("AccountID")
    var accountId: String = ""

    /**
     * The service areas from sharing enforced by refusal.
     */
    @SerializedName("AllowedServiceAreas")
    var allowedServiceAreas: List<String> = listOf()

    /**
     * The type of the account identifier.
     */
    @JvmField
    @SerializedName("AccountIDType")
    var accountIdType: IAuthenticationComponentAPI.IDType = IAuthenticationComponentAPI.IDType.UNKNOWN

    override fun getAccountIdType(): IAuthenticationComponentAPI.IDType = accountIdType

    /**
     * Wrapper object containing information for the patient's available features.
     */
    @SerializedName("FeatureInformation")
    var featureInformation: AccessInformation = AccessInformation()

    /**
     * The patient's home URL returned by MyChart for use in Interconnect calls.
     */
    @SerializedName("HomeURL")
    var homeUrl: String = ""

    /**
     * The person's legal name.
     */
    @SerializedName("LegalName")
    var legalName: String = ""

    /**
     * Matched case-insensitively by isLicensedFeatureEnabled. An empty list means no licensed
     * feature is enabled.
     */
    @SerializedName("EnabledLicensedFeatures")
    var enabledLicensedFeatures: List<String> = listOf()
    /**
     * Determines whether a licensed feature is enabled.
     * @param licensedFeature The feature string to check.
     */
    open fun isLicensedFeatureEnabled(licensedFeature: String) =
        enabledLicensedFeatures.any { it.equals(licensedFeature, true) }

    /**
     * Converts this representation of a person into a specified type of person.
     * @param T The supertype of person to convert to. This is used to convert a MyChartUser to
     * a MyChartPerson and vice versa in one call.
     */
    inline fun <reified T> toPersonType(type: Class<T> = T::class.java): T {
        // Copies by writing this object to JSON and parsing it as the target type. Only fields
        // Gson serializes survive, and fields unknown to the target are dropped.
        val gson = GsonUtil.getGson(T::class.java)
        return gson.fromJson(gson.toJson(this), type)
    }

    companion object {
        /**
         * Determines whether a feature is available to a user.
         * @param featureBit The feature bit to check.
         * @param person The user used to check their available features.
         * @return True if their features contain the feature bit, false if not or if the user isn't
         * a MyChartUser.
         */
        @JvmStatic
        fun featureAvailable(featureBit: IFeatureBit, person: IPEUser?): Boolean {
            // Any person that is not a MyChartUser, including null, has no feature bits.
            if (person !is MyChartUser) return false

            // No else branch, so each new IFeatureBit subtype must be added here or this stops
            // compiling. Prelogin bits always report false.
            return when (featureBit) {
                is EpicServicesAvailablePrelogin -> false
                is EpicServicesAvailable2011 -> featureBit in person.available2011Features
                is EpicServicesAvailable2012 -> featureBit in person.available2012Features
                is EpicServicesAvailable2013 -> featureBit in person.available2013Features
                is EpicServicesAvailable2014 -> featureBit in person.available2014Features
                is EpicServicesAvailable2015 -> featureBit in person.available2015Features
                is EpicServicesAvailable2016 -> featureBit in person.available2016Features
                is EpicServicesAvailable2017 -> featureBit in person.available2017Features
                is EpicServicesAvailable2018 -> featureBit in person.available2018Features
                is EpicServicesAvailable2019 -> featureBit in person.available2019Features
                is EpicServicesAvailable2020 -> featureBit in person.available2020Features
                is EpicServicesAvailable2021 -> featureBit in person.available2021Features
                is EpicServicesAvailable2022 -> featureBit in person.available2022Features
                is EpicServicesAvailable2023 -> featureBit in person.available2023Features
                is EpicServicesAvailable2024 -> featureBit in person.available2024Features
                is EpicServicesAvailable2025 -> featureBit in person.available2025Features
                is EpicServicesAvailable2026 -> featureBit in person.available2026Features
            }
        }

        /**
         * Shortcut to check if a person has at least one security point in the list.
         * @param securityPoints The list of security points to check.
         * @param person The person used to check their available security points.
         * @return True if their security points contain at least one of the items in list of enabled security points, false if not or if the person
         * is null.
         */
        @JvmStatic
        fun hasAtLeastOneOf(securityPoints: Collection<String>, person: MyChartPerson?): Boolean {
            // With an empty list there is nothing to match, so the result is false.
            if (securityPoints.isEmpty()) return false
            securityPoints.forEach {
                // A null person never matches, so the loop returns false.
                if (person?.hasSecurityPoint(it) == true) return true
            }
            return false
        }

        /**
         * Shortcut to check if a person has a security point.
         * @param securityPoint A string representing the security point to check.
         * @param person The person used to check their available security points.
         */
        @JvmStatic
        fun hasSecurityPoint(securityPoint: String?, person: IPEPerson?): Boolean = person?.hasSecurityPoint(securityPoint ?: "") ?: false
    }
}
