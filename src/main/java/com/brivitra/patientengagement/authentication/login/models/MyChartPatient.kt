package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.alerts.IPEAlert
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.utilities.DateUtil
import com.brivitra.patientengagement.core.utilities.ErrorUtil
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * MyChartPerson wrapper object for a patient's non-user information.
 */
open class MyChartPatient
/**
 * Constructor for a new MyChartPatient object.
 */
    : MyChartPerson(), IPEPatient {
    // Kept private so no JVM getter is generated to clash with the getNowContextId/setNowContextId
    // overrides below.
    @SerializedName("NowContextID")
    private var nowContextId: String? = null

    /**
     * The patient's ID.
     */
    @SerializedName("InternalPatientID")
    var internalPatientID: String? = null

    /**
     * A flag indicating if the patient is currently admitted.
     */
    @SerializedName("IsAdmitted")
    private var isAdmitted: Boolean = false

    /**
     * Whether or not the patient has CareCompanion enrolled.
     */
    @SerializedName("IsCareCompanionEnrolled")
    var isCareCompanionEnrolled: Boolean = false

    /**
     * A flag indicating if the patient is in the ED, read from the IsCareCompanionProxy element.
     */
    @SerializedName("IsCareCompanionProxy")
    private var isInED: Boolean = false

    /**
     * Whether the patient is the user's self-proxy patient.
     */
    @SerializedName("IsSelfProxy")
    var isSelfProxy: Boolean = false

    /**
     * A flag indicating whether this patient entry was the context for the redeemed OAuth token.
     */
    @SerializedName("LaunchedForThisContext")
    var isContextForRedeemedOauthToken: Boolean = false

    /**
     * A flag indicating whether the patient needs data from their home deployment.
     */
    @SerializedName("NeedsDataFromHomeDeployment")
    var needsDataFromHomeDeployment: Boolean = false

    @SerializedName("RelationshipID")
    var relationshipID: String? = null

    // Gson skips transient fields, so this delegate is never written to JSON and is rebuilt on
    // each new instance.
    @delegate:Transient
    val accessExpirationDate: Date? by lazy {
        // Parsed once, on first read. A later change to tillDateISO does not update the cached
        // date. A null value is passed as an empty string.
        DateUtil.parseIsoDate(
            tillDateISO ?: ""
        )
    }

    @SerializedName("TillDateISO")
    private var tillDateISO: String? = null

    /**
     * The string value of the proxy status of the patient.
     */
    @SerializedName("Status")
    var proxyRelationshipStatusString: String? = null

    // The IPEPatient accessors below expose the private Gson-backed fields. The interface needs
    // functions, not properties.
    override fun getNowContextId(): String? = nowContextId

    override fun setNowContextId(nowContextId: String?) {
        this.nowContextId = nowContextId
    }

    override fun isAdmitted(): Boolean = isAdmitted

    // Returns the value Gson read from the IsCareCompanionProxy element.
    override fun isInED(): Boolean = isInED

    /**
     * See, [IPEPatient.getAlerts]
     */
    override fun getAlerts(): List<IPEAlert> {
        ErrorUtil.reportNotImplemented()
        return ArrayList()
    }
}
