package epic.mychart.android.library.externalaccounts.shared.models

import android.util.Log

import com.brivitra.patientengagement.core.utilities.StringUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.JsonSyntaxException

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer

import java.util.HashSet

/**
 * The link between a patient account and an organization, with the devices linked to it.
 *
 * @param orgId The ID of the organization.
 * @param patientAccountId The account ID of the linked patient.
 * @param linkId The ID of this map.
 * @param dataSyncUrl The URL of the data sync endpoint.
 * @param maxSyncDays The maximum number of days to sync.
 * @param rows The allowed rows and their units.
 * @param proxySubjectName The name of the proxy subject, if any.
 */
data class LinkedOrganizationMap(
        @SerializedName("OrgId") val orgId: String,
        @SerializedName("PatientAccountId") val patientAccountId: String,
        @SerializedName("LinkId") val linkId: String,
        @SerializedName("DataSyncUrl") var dataSyncUrl: String,
        @SerializedName("MaxSyncDays") var maxSyncDays: Int,
        @SerializedName("Rows") var rows: List<AllowedRowInformation>,
        @SerializedName("ProxySubjectName") var proxySubjectName: String? = null
) {
    /**
     * This property and healthDevices are serialized by Gson but left out of equals and hashCode.
     * Maps that differ only in them compare equal.
     */
    @SerializedName("HasFailedBackgroundSyncOnce")
    var hasFailedBackgroundSyncOnce = false

    @SerializedName("HealthDevices")
    var healthDevices: HashSet<HealthDevice> = HashSet()

    /**
     * Tries to get unit for row with ID [type] from the map in this class.
     * @return The unit for this item returned from the server.
     */
    fun unitForType(type: Int): String? {
        // The first row with a matching type wins. The result is null when no row matches or that
        // row's unit is null.
        return rows.find { it.type == type }?.unit
    }

    /**
     * Tests equality between this object and [other].
     * @return true if the constructor fields of both maps are equal.
     */
    override fun equals(other: Any?): Boolean {
        // Compares only the constructor properties, matching hashCode below, so equal maps always
        // hash alike.
        if (this === other) return true
        if (other !is LinkedOrganizationMap) return false

        if (orgId != other.orgId) return false
        if (patientAccountId != other.patientAccountId) return false
        if (linkId != other.linkId) return false
        if (dataSyncUrl != other.dataSyncUrl) return false
        if (maxSyncDays != other.maxSyncDays) return false
        if (rows != other.rows) return false
        if (proxySubjectName != other.proxySubjectName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = orgId.hashCode()
        result = 31 * result + patientAccountId.hashCode()
        result = 31 * result + linkId.hashCode()
        result = 31 * result + dataSyncUrl.hashCode()
        result = 31 * result + maxSyncDays.hashCode()
        result = 31 * result + rows.hashCode()
        // A null proxySubjectName contributes 0. For example, orgId "A" with everything else
        // hashing to 0 gives 65·31⁶.
        result = 31 * result + (proxySubjectName?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns JSON representation of this class.
     */
    override fun toString(): String {
        // The JSON includes healthDevices and hasFailedBackgroundSyncOnce, which equals ignores.
        return Gson().toJson(this)
    }

    /**
     * Gets the current [HealthDevice] for @param:address.
     * @return [HealthDevice] if a match is found, or null if there is none.
     */
    fun getHealthDevice(address: String): HealthDevice? {
        // If StringUtils.nullIfEmpty returns null for the address, no device can match.
        val pairedClientId = StringUtils.nullIfEmpty(address) ?: return null
        for (healthDevice in healthDevices) {
            if (healthDevice.address == pairedClientId) {
                return healthDevice
            }
        }

        return null
     }

    /**
     * Gets the current [LinkedDevice] for @param:deviceId.
     * @param deviceId The ID of the device to return.
     * @param isEncrypted Flag to know if @param:deviceId is an encrypted device ID.
     * @return [LinkedDevice] if a match is found, or null if there is none.
     */
    fun getLinkedDevice(deviceId: String, isEncrypted: Boolean = false): LinkedDevice? {
        for (device in healthDevices) {
            // With isEncrypted, deviceId is compared against encryptedId instead of id. Only
            // healthDevices is searched.
            val match = if (isEncrypted) device.encryptedId == deviceId else device.id == deviceId
            if (match) { return device }
        }

        return null
    }

    /**
     * Gets the user index for a [LinkedDevice], given by @param:deviceId.
     * @param deviceId The ID of the device to get the index for.
     * @return [Int] User index if deviceId exists and is a [HealthDevice], or null.
     */
    fun getLinkedUserIndex(deviceId: String): Int? {
        // Looks up by plain id, since isEncrypted defaults to false.
        val device = getLinkedDevice(deviceId) ?: return null

        return (device as? HealthDevice)?.linkedUserIndex
    }

    /**
     * Checks if there is a [HealthDevice] for @param:address.
     * @return boolean of health device found
     */
    fun isLinkedToAddress(address: String) : Boolean {
        // A null result from StringUtils.nullIfEmpty means no device is linked to the address.
        val pairedClientId = StringUtils.nullIfEmpty(address) ?: return false

        return healthDevices.find { it.address == pairedClientId } != null
    }


    /**
     * Check if this [LinkedOrganizationMap] is referring to the patient that is currently logged in.
     */
    fun isLinkedToCurrentPatient(): Boolean {
        // With no logged-in person the left side is null, which never equals the non-null
        // patientAccountId.
        return WPUser.getSelectedPerson()?.accountId == patientAccountId
    }

    /**
     * Check whether this [LinkedOrganizationMap] is for the organization [orgId].
     */
    fun isLinkedToOrg(orgId: String): Boolean {
        // Only the argument passes through StringUtils.getBaseOrgId. The stored orgId is compared as it
        // stands.
        return StringUtils.getBaseOrgId(orgId) == this.orgId
    }

    /**
     * Check whether this [LinkedOrganizationMap] is for the organization that the user is currently
     * logged in to.
     */
    fun isLinkedToCurrentOrg(): Boolean {
        // False when there is no current server.
        return WebServer.currentServer?.let { isLinkedToOrg(it.organizationId) } ?: false
    }

    /**
     * Sets the linked user's index to @param:linkedUserIndex for [HealthDevice] and @param:deviceId.
     * No-ops if the device for @param:deviceId doesn't exist or isn't a [HealthDevice].
     * @param deviceId The ID of the device to set the index for.
     */
    fun setLinkedUserIndex(linkedUserIndex: Int, deviceId: String) {
        // Looks up by plain id. The index is set on the device held in healthDevices, so every
        // later lookup sees it.
        val device = getLinkedDevice(deviceId)

        if (device == null || device !is HealthDevice) {
            return
        }

        device.linkedUserIndex = linkedUserIndex
    }

    companion object {

        /**
         * Creates a Linked Organization Map from a given JSON string.
         * @param stringValue JSON string to create LinkedOrgMap from
         * @return LinkedOrganizationMap if successful, null if stringValue is malformed
         */
        fun parse(stringValue: String): LinkedOrganizationMap? {
            // Only a JsonSyntaxException is caught and logged. Any other exception reaches the
            // caller.
            return try {
                Gson().fromJson(stringValue, LinkedOrganizationMap::class.java)
            } catch (ex: JsonSyntaxException) {
                Log.e("MyChart", "Error parsing LinkedOrganizationMap from JSON")
                null
            }
        }
    }
}
