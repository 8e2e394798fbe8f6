/*
 * Models the logged-in user that Gson fills from the login response, and serves the web-service
 * layer as session identity and patient index. The session ticket is built lazily from the raw
 * "Ticket" string and the encryption method. After that, the ticket property reads and writes go
 * through that SessionTicket, which also supplies request tokens and the access version. Yearly
 * feature bitmasks are decoded once into EnumSets. Color, nickname and photo updates go to the
 * first patient access when the user is a patient, then to the base person.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.graphics.Bitmap

import com.brivitra.patientengagement.authentication.models.SessionTicket
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPatientIndex
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.utilities.ErrorUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.google.gson.annotations.SerializedName

import java.util.EnumSet

open class MyChartUser: MyChartPerson(), IPEUser, IPEPatientIndex {

    /**
     * getPatient and patientIndex only ever use element 0 of this list, and only when isPatient is
     * true.
     */
    @SerializedName("PatientAccesses")
    var patientData: MutableList<MyChartPatient> = mutableListOf()

    @JvmField
    @SerializedName("AuthUsername")
    var username: String = ""

    /**
     * Open for subclasses, but getToken reads the field directly, so an override here does not
     * change the legacy ticket string.
     */
    open fun getUsername(): String {
        return username
    }

    // While the ticket is being created, the raw deserialized value is read directly
    @SerializedName("Ticket")
    private var unencryptedTicketValue: String? = null
        get() {
            // While the lazy ticket initializer runs, it reads this property; going through ticket
            // here would re-enter that initializer and recurse. Afterwards the value comes from
            // the ticket, so setToken updates are seen here. If the raw value was null or empty,
            // no ticket exists and this returns null.
            return if (ticketIsInitializing) {
                field
            } else {
                ticket?.unencryptedValue
            }
        }
        set(value) {
            // Reading ticket here creates it from the value just stored if it did not exist yet,
            // then the same value is passed to it.
            field = value
            ticket?.updateTicket(value)
        }

    /**
     * True only for the duration of the ticket's lazy initializer, reset in its finally block.
     */
    private var ticketIsInitializing: Boolean = false

    @SerializedName("BannerLogoFileName")
    var bannerLogoFileName: String? = null

    @SerializedName("LaunchedForTheUserContext")
    var isLaunchedForTheUserContext: Boolean = false

    @SerializedName("IsCareCompanionProxy")
    private var isInED: Boolean = false

    @SerializedName("IsPatient")
    var isPatient: Boolean = false

    /**
     * Read once when the ticket is created; changing it later does not affect an existing ticket.
     */
    @SerializedName("Method")
    internal var selectedEncryptionMethod: TicketEncryptionMethod = TicketEncryptionMethod.NO_ENCRYPTION

    @SerializedName("NowContextID")
    private var nowContextId: String? = null

    @SerializedName("IsRestrictedToProxySubject")
    private var restrictedToProxySubjectAccess: Boolean = false

    @SerializedName("MyChartBrandingConfigurationUrl")
    var myChartBrandingConfigurationUrl: String? = null

    @SerializedName("AllowedHosts")
    var allowedHosts: MutableList<String> = mutableListOf()

    @SerializedName("SsoUsernameForCache")
    var ssoUsernameForCache: String? = null

    @SerializedName("IsAdmitted")
    private var isAdmitted = false

    @SerializedName("IsCareCompanionEnrolled")
    var isCareCompanionEnrolled = false
        private set

    /**
     * Raw bitmasks set by deserialization; each is decoded once into its EnumSet below, so later
     * changes are not reflected there.
     */
    @SerializedName("Available2011Features")
    private var _available2011Features: Long = 0

    @SerializedName("Available2012Features")
    private var _available2012Features: Long = 0

    @SerializedName("Available2013Features")
    private var _available2013Features: Long = 0

    @SerializedName("Available2014Features")
    private var _available2014Features: Long = 0

    @SerializedName("Available2015Features")
    private var _available2015Features: Long = 0

    @SerializedName("Available2016Features")
    private var _available2016Features: Long = 0

    @SerializedName("Available2017Features")
    private var _available2017Features: Long = 0

    @SerializedName("Available2018Features")
    private var _available2018Features: Long = 0

    @SerializedName("Available2019Features")
    private var _available2019Features: Long = 0

    @SerializedName("Available2020Features")
    private var _available2020Features: Long = 0

    @SerializedName("Available2021Features")
    private var _available2021Features: Long = 0

    @SerializedName("Available2022Features")
    private var _available2022Features: Long = 0

    @SerializedName("Available2023Features")
    private var _available2023Features: Long = 0

    @SerializedName("Available2024Features")
    private var _available2024Features: Long = 0

    @SerializedName("Available2025Features")
    private var _available2025Features: Long = 0

    @SerializedName("Available2026Features")
    private var _available2026Features: Long = 0

    /**
     * Returned only while isLoginWithCentral is true.
     */
    private var sessionAffinityCookie: String? = null

    private var isLoginWithCentral: Boolean = false

    /**
     * Switching central login off discards the cookie. If a cookie is set and then this is called
     * with false and later true, getSessionAffinityCookie returns null until the cookie is set
     * again.
     */
    override fun setIsLoginWithCentral(withCentral: Boolean) {
        isLoginWithCentral = withCentral
        if (!isLoginWithCentral) {
            sessionAffinityCookie = null
        }
    }

    /**
     * Transient keeps the Lazy delegate out of serialization. A null or empty raw value yields a
     * null ticket, which makes getToken return "" and setToken do nothing. The finally block
     * clears the flag even if the SessionTicket constructor throws; lazy then runs again on the
     * next access.
     */
    @delegate:Transient
    val ticket: SessionTicket? by lazy {
        ticketIsInitializing = true
        try {
            StringUtils.nullIfEmpty(unencryptedTicketValue)
                ?.let {
                    SessionTicket(
                        it,
                        selectedEncryptionMethod
                    )
                }
        } finally {
            ticketIsInitializing = false
        }
    }

    /**
     * Stored on the ticket; without a ticket this returns null.
     */
    override fun getAccessVersion(): String? = ticket?.accessVersion

    fun setAccessVersion(value: String?) {
        // Dropped silently when there is no ticket.
        ticket?.accessVersion = value
    }

    /**
     * Null when the application component is not available or has no command locale.
     */
    override fun getCommandLocaleString(): String? {
            val appComponentApi: IApplicationComponentAPI? = ComponentAPIProvider
                .getComponentAPI<IApplicationComponentAPI>(
                    ComponentAPIKey.Application,
                    IApplicationComponentAPI::class.java
                ) as IApplicationComponentAPI?
            return appComponentApi?.getCommandLocale()?.identifier
        }

    /**
     * Empty string when the application component is not available.
     */
    override fun getDeviceID(): String {
            return ComponentAPIProvider.getSharedInstance()
                .getComponentAPI<IApplicationComponentAPI>(ComponentAPIKey.Application,
                    IApplicationComponentAPI::class.java)
                ?.getDeviceId() ?: ""
        }

    override fun getFullname(): String {
            // Uses the patient's full name when there is a patient and that name is non-empty;
            // otherwise falls back to legalName.
            return StringUtils.nullIfEmpty(patient?.fullname) ?: legalName
        }

    override fun getPatient(): IPEPatient? {
            return if (isPatient)
                patientData.firstOrNull()
            else
                null
        }

    override val patientIndex: Int
        get() {
            // Matches getPatient, which returns element 0 of patientData for patients and null
            // otherwise.
            return if (isPatient)
                0
            else
                -1
        }

    override fun getSessionAffinityCookie(): String? {
        return if (isLoginWithCentral) {
            sessionAffinityCookie
        } else {
            null
        }
    }

    /**
     * OAuth2 returns the bare ticket value. MyChartLegacyTicket joins username, ticket value and
     * the encryption method's value with colons, for example username "user1" and value "abc" give
     * "user1:abc:" followed by the method value. Every other token type, and a missing ticket,
     * give "".
     */
    override fun getToken(tokenType: TokenType): String {
        if (ticket == null) {
            return ""
        }
        val ticket = ticket ?: return ""
        return when (tokenType) {
            TokenType.OAuth2 -> ticket.value ?: ""
            TokenType.MyChartLegacyTicket -> (this.ticket)?.let {
                "${username}:${it.value}:${it.encryptionMethod.value}"
            } ?: ""
            else -> ""
        }
    }

    /**
     * Reports the call as unexpected and always answers false.
     */
    override fun isTimeout(): Boolean {
            ErrorUtil.reportUnexpectedCall()
            return false
        }

    override fun isRestrictedToProxySubjectAccess() = restrictedToProxySubjectAccess

    override fun setSessionAffinityCookie(affinityCookie: String?) {
        sessionAffinityCookie = affinityCookie
    }

    /**
     * The token type is ignored, so any type replaces the ticket value. Without a ticket, nothing
     * is stored.
     */
    override fun setToken(token: String, tokenType: TokenType) {
        ticket?.updateTicket(token)
    }

    @delegate:Transient
    val available2011Features: EnumSet<EpicServicesAvailable2011> by lazy {
        EpicServicesAvailable2011.toEnumSet(_available2011Features)
    }

    @delegate:Transient
    val available2012Features: EnumSet<EpicServicesAvailable2012> by lazy {
        EpicServicesAvailable2012.toEnumSet(_available2012Features)
    }

    @delegate:Transient
    val available2013Features: EnumSet<EpicServicesAvailable2013> by lazy {
        EpicServicesAvailable2013.toEnumSet(_available2013Features)
    }

    @delegate:Transient
    val available2014Features: EnumSet<EpicServicesAvailable2014> by lazy {
        EpicServicesAvailable2014.toEnumSet(_available2014Features)
    }

    @delegate:Transient
    val available2015Features: EnumSet<EpicServicesAvailable2015> by lazy {
        EpicServicesAvailable2015.toEnumSet(_available2015Features)
    }

    @delegate:Transient
    val available2016Features: EnumSet<EpicServicesAvailable2016> by lazy {
        EpicServicesAvailable2016.toEnumSet(_available2016Features)
    }

    @delegate:Transient
    val available2017Features: EnumSet<EpicServicesAvailable2017> by lazy {
        EpicServicesAvailable2017.toEnumSet(_available2017Features)
    }

    @delegate:Transient
    val available2018Features: EnumSet<EpicServicesAvailable2018> by lazy {
        EpicServicesAvailable2018.toEnumSet(_available2018Features)
    }

    @delegate:Transient
    val available2019Features: EnumSet<EpicServicesAvailable2019> by lazy {
        EpicServicesAvailable2019.toEnumSet(_available2019Features)
    }

    @delegate:Transient
    val available2020Features: EnumSet<EpicServicesAvailable2020> by lazy {
        EpicServicesAvailable2020.toEnumSet(_available2020Features)
    }

    @delegate:Transient
    val available2021Features: EnumSet<EpicServicesAvailable2021> by lazy {
        EpicServicesAvailable2021.toEnumSet(_available2021Features)
    }

    @delegate:Transient
    val available2022Features: EnumSet<EpicServicesAvailable2022> by lazy {
        EpicServicesAvailable2022.toEnumSet(_available2022Features)
    }

    @delegate:Transient
    val available2023Features: EnumSet<EpicServicesAvailable2023> by lazy {
        EpicServicesAvailable2023.toEnumSet(_available2023Features)
    }

    @delegate:Transient
    val available2024Features: EnumSet<EpicServicesAvailable2024> by lazy {
        EpicServicesAvailable2024.toEnumSet(_available2024Features)
    }

    @delegate:Transient
    val available2025Features: EnumSet<EpicServicesAvailable2025> by lazy {
        EpicServicesAvailable2025.toEnumSet(_available2025Features)
    }

    @delegate:Transient
    val available2026Features: EnumSet<EpicServicesAvailable2026> by lazy {
        EpicServicesAvailable2026.toEnumSet(_available2026Features)
    }

    override fun updateColorIndex(colorIndex: Int) {
        // The patient is updated first, and only when the user is a patient with at least one
        // patient access; the base person is always updated.
        patient?.let { it.updateColorIndex(colorIndex) }
        super.updateColorIndex(colorIndex)
    }

    override fun updateNickname(nickname: String?) {
        // Same order as updateColorIndex: the patient first when present, then the base person.
        patient?.let { it.updateNickname(nickname) }
        super.updateNickname(nickname)
    }

    override fun updatePhoto(photo: Bitmap?) {
        // Same order as updateColorIndex: the patient first when present, then the base person.
        patient?.let { it.updatePhoto(photo) }
        super.updatePhoto(photo)
    }
}
