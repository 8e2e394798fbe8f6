package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes

/**
 * IEEE 11073-10101 sub-specialization codes (MDC_DEV_SUB_SPEC_PROFILE_*) of activity and fitness devices.
 */
enum class DeviceSubSpecialization(val code: UShort) : SpecializationResolver {
    STEP_COUNTER(4200u),
    FALL_SENSOR(4213u),
    PERSONAL_EMERGENCY_RESPONSE(4214u),
    SMOKE_SENSOR(4215u),
    CO_SENSOR(4216u),
    WATER_SENSOR(4217u),
    GAS_SENSOR(4218u),
    MOTION_SENSOR(4219u),
    PROPERTY_EXIT_SENSOR(4220u),
    ENURESIS_SENSOR(4221u),
    CONTACT_CLOSURE_SENSOR(4222u),
    USAGE_SENSOR(4223u),
    SWITCH_SENSOR(4224u),
    MEDICATION_DOSAGE_SENSOR(4225u),
    TEMPERATURE_SENSOR(4226u);

    companion object {
        /** Null for a code that is no sub-specialization. */
        fun fromCode(code: UShort): DeviceSubSpecialization? = entries.firstOrNull { it.code == code }
    }
}
