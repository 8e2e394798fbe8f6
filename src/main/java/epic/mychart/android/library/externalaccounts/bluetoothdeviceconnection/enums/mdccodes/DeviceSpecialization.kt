package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes

/**
 * IEEE 11073-10101 device specialization codes (MDC_DEV_SPEC_PROFILE_*), as a health device reports them.
 */
enum class DeviceSpecialization(val code: UShort) : SpecializationResolver {
    PULSE_OXIMETER(4100u),
    ECG(4102u),
    BLOOD_PRESSURE_MONITOR(4103u),
    THERMOMETER(4104u),
    RESPIRATION_RATE(4109u),
    WEIGHING_SCALE(4111u),
    GLUCOSE_METER(4113u),
    COAGULATION_METER(4114u),
    INSULIN_PUMP(4115u),
    BODY_COMPOSITION_ANALYZER(4116u),
    PEAK_FLOW_METER(4117u),
    URINE_ANALYZER(4118u),
    SLEEP_APNEA_BREATHING_THERAPY(4120u),
    CARDIO_FITNESS(4137u),
    STRENGTH_FITNESS(4138u),
    ACTIVITY_HUB(4167u),
    MEDICATION_MONITOR(4168u),
    GENERIC(4169u);

    companion object {
        /** Null for a code that is no device specialization. */
        fun fromCode(code: UShort): DeviceSpecialization? = entries.firstOrNull { it.code == code }
    }
}
