package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader

/**
 * DeviceSpecialization and DeviceSubSpecialization are returned as this type, so both must
 * implement it.
 */
interface SpecializationResolver {
    companion object DefaultResolver {
        // The same code is tried as a specialization first, then as a sub-specialization.
        fun resolve(array: ByteReader): SpecializationResolver? {
            val code = array.readShort()
            val specialization = DeviceSpecialization.fromCode(code)
            if (specialization != null) {
                return specialization
            }
            // Null when neither table has the code; the reader has already moved past it.
            return DeviceSubSpecialization.fromCode(code)
        }
    }
}
