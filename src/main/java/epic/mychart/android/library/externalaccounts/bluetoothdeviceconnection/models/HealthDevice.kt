/*
 * Describes a Bluetooth Low Energy health device as a LinkedDevice, with its device-information
 * strings, linked user index, specializations and identifiers. Each of the five device-information
 * setters calls buildDescription, which rebuilds the inherited info string from whichever of those
 * values are present, so info follows every assignment made through Kotlin. Two devices are equal
 * when their ids match, and the linked user index is compared only when both sides have one.
 * toString renders the whole object as JSON through Gson.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import com.brivitra.patientengagement.core.utilities.StringUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.DeviceSpecialization
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.DeviceSubSpecialization
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.SpecializationResolver
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.ThisDevice

/**
 * Bluetooth peripheral device backing bluetooth device
 */
class HealthDevice() : LinkedDevice() {

    /**
     * The manufacturer name, if available.
     */
    @SerializedName("ManufacturerName")
    var manufacturerName: String? = null
        set(value) {
            // Gson sets fields directly when it deserializes, so neither this setter nor the info
            // rebuild runs then.
            field = value
            buildDescription()
        }

    /**
     * The model number, if available.
     */
    @SerializedName("ModelNumber")
    var modelNumber: String? = null
        set(value) {
            field = value
            buildDescription()
        }

    /**
     * The firmware revision, if available.
     */
    @SerializedName("FirmwareRevision")
    var firmwareRevision: String? = null
        set(value) {
            field = value
            buildDescription()
        }

    /**
     * The hardware revision, if available.
     */
    @SerializedName("HardwareRevision")
    var hardwareRevision: String? = null
        set(value) {
            field = value
            buildDescription()
        }

    /**
     * The software revision, if available.
     */
    @SerializedName("SoftwareRevision")
    var softwareRevision: String? = null
        set(value) {
            field = value
            buildDescription()
        }

    /**
     * The index of the user (if any) linked to the device if available.
     */
    @SerializedName("LinkedUserIndex")
    var linkedUserIndex: Int? = null

    /**
     * This is set only through setSpecializations, which takes the first DeviceSpecialization from
     * a mixed list.
     */
    @SerializedName("Specialization")
    var specialization: DeviceSpecialization? = null
        private set

    @SerializedName("SubSpecializations")
    var subSpecializations: List<DeviceSubSpecialization>? = null
        private set

    @SerializedName("EncryptedId")
    var encryptedId: String? = null

    @SerializedName("Address")
    var address: String? = null

    /**
     * Every device built here gets the source BLUETOOTH_LOW_ENERGY. pairedClientId defaults to
     * ThisDevice.getOrCreateDeviceId(), which is evaluated on each call that leaves it out.
     */
    constructor(
        id: String,
        name: String,
        manufacturerName: String? = null,
        modelNumber: String? = null,
        firmwareRevision: String? = null,
        hardwareRevision: String? = null,
        softwareRevision: String? = null,
        linkedUserIndex: Int? = null,
        specializations: List<SpecializationResolver>? = null,
        encryptedId: String? = null,
        address: String? = null,
        pairedClientId: String = ThisDevice.getOrCreateDeviceId()
    ) : this() {
        this.id = id
        this.name = name
        this.source = FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY
        // Each of these five assignments goes through its setter, so buildDescription runs five
        // times and only the last run sees all the values.
        this.manufacturerName = manufacturerName
        this.modelNumber = modelNumber
        this.firmwareRevision = firmwareRevision
        this.hardwareRevision = hardwareRevision
        this.softwareRevision = softwareRevision
        this.linkedUserIndex = linkedUserIndex
        // A null list leaves both specialization fields null, while an empty list gives a null
        // specialization and an empty sub-specialization list.
        specializations?.let { setSpecializations(it) }
        this.encryptedId = encryptedId
        this.address = address
        this.pairedClientId = pairedClientId
    }

    /**
     * Fields are added in a fixed order, each followed by a space; with only manufacturer "X" and
     * model "M1", info becomes "manufacturer/X model/M1 ". Values for which
     * StringUtils.nullIfEmpty returns null are skipped, and if none are left, info is set to an
     * empty string.
     */
    fun buildDescription() {
        var desc = ""
        StringUtils.nullIfEmpty(manufacturerName)?.let {
            desc += "manufacturer/$it "
        }
        StringUtils.nullIfEmpty(modelNumber)?.let {
            desc += "model/$it "
        }
        StringUtils.nullIfEmpty(firmwareRevision)?.let {
            desc += "firmware/$it "
        }
        StringUtils.nullIfEmpty(hardwareRevision)?.let {
            desc += "hardware/$it "
        }
        StringUtils.nullIfEmpty(softwareRevision)?.let {
            desc += "software/$it "
        }

        info = desc
    }

    companion object {}

    override fun equals(other: Any?): Boolean {
        if (other !is HealthDevice) {
            return false
        }

        if (other.id != this.id) {
            return false
        }

        // Indexes are compared only when both are non-null: equal ids with indexes 1 and null
        // match, while indexes 1 and 2 don't.
        other.linkedUserIndex?.let { otherIndex ->
            linkedUserIndex?.let { localIndex ->
                if (otherIndex != localIndex) {
                    return false
                }
            }
        }

        return true
    }

    override fun hashCode(): Int {
        // Only id is used, since equals matches on id and a null linkedUserIndex matches any index.
        return id.hashCode()
    }

    fun setSpecializations(specializations: List<SpecializationResolver>) {
        // Any DeviceSpecialization after the first is dropped, while sub-specializations keep
        // every match in list order.
        specialization = specializations.filterIsInstance<DeviceSpecialization>().firstOrNull()
        specializations.filterIsInstance<DeviceSubSpecialization>().let {
            subSpecializations = it
        }
    }

    override fun toString(): String {
        // Serializes every field Gson reads, including address and encryptedId.
        return Gson().toJson(this)
    }
}
