package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.HealthObservationType
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit
import epic.mychart.android.library.externalaccounts.shared.models.NewFlowsheetReading
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetMetricMapper
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils
import java.math.MathContext
import java.util.Date

/**
 * A health observation that a Generic Health Sensor sends on its Live Health Observations characteristic: the type of
 * the observation, when it was taken, and its numeric values (one for a simple numeric observation, one a component for
 * a compound one such as a blood pressure).
 *
 * On the wire an observation is its class (1 byte), the length of what follows (2 bytes), flags (2 bytes) saying which
 * optional fields are present, those fields (type, time stamp, ...) and the value of the class. An observation bundle
 * holds further observations, which take the bundle's time stamp when they have none.
 */
class HealthObservation(val type: HealthObservationType?, val date: Date, val values: List<Value>) {

    /** A numeric value: the observation type it measures, its unit (an MDC dimension code) and the number. */
    class Value(val type: HealthObservationType?, val unitCode: UInt, val value: Float)

    /**
     * The flowsheet readings of the values whose type has a flowsheet row and whose unit is known. A blood pressure
     * also gives the combined row (32105) as "systolic/diastolic". A value in its metric's standard unit goes into the
     * unit of the organization's row ([rowUnit]), as Google Fit's readings do (FlowsheetMetricMapper).
     */
    fun toReadings(rowUnit: (Int) -> String? = { null }): List<NewFlowsheetReading> {
        val source = FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY
        val readings = ArrayList<NewFlowsheetReading>()
        val byRow = HashMap<Int, Double>()
        for (value in values) {
            val rowType = value.type?.dataType ?: continue
            var unit = unitOf(value.unitCode) ?: continue
            // The mean pressure shares the combined row, which holds the range below.
            if (value.value.isNaN() || value.value.isInfinite() || rowType == BLOOD_PRESSURE_ROW) continue
            // The decimal the device sent: a FLOAT's mantissa has at most 7 digits, which the float keeps.
            var number = value.value.toDouble().toBigDecimal().round(MathContext(7)).toDouble()
            val target = FlowsheetReadingUnit.fromString(rowUnit(rowType))
            if (target != null && target != unit && STANDARD_UNITS[rowType] == unit) {
                number = FlowsheetMetricMapper.convertToStandardUnit(rowType, number, target)
                unit = target
            }
            byRow[rowType] = number
            readings.add(NewFlowsheetReading.buildNumericReading(number, source, rowType, unit, date.time))
        }
        val systolic = byRow[SYSTOLIC_ROW]
        val diastolic = byRow[DIASTOLIC_ROW]
        if (systolic != null && diastolic != null) {
            readings.add(NewFlowsheetReading.buildStringReading(FlowsheetUtils.formatRange(systolic, diastolic), source,
                BLOOD_PRESSURE_ROW, FlowsheetReadingUnit.MillimetersOfMercury, date))
        }
        return readings
    }

    companion object {
        private const val SYSTOLIC_ROW = 32007
        private const val DIASTOLIC_ROW = 32008
        private const val BLOOD_PRESSURE_ROW = 32105

        /** The units in which FlowsheetMetricMapper.convertToStandardUnit takes its rows' values. */
        private val STANDARD_UNITS = mapOf(32000 to FlowsheetReadingUnit.Meter, 32001 to FlowsheetReadingUnit.Kilogram,
            32006 to FlowsheetReadingUnit.DegreesCelsius, 32012 to FlowsheetReadingUnit.MillimolesPerLiter)

        private const val CLASS_NUMERIC = 0x00
        private const val CLASS_COMPOUND_NUMERIC = 0x04
        private const val CLASS_BUNDLE = 0xFF

        // Observation flags: which optional fields follow, in this order.
        private const val HAS_TYPE = 0x0001
        private const val HAS_TIME_STAMP = 0x0002
        private const val HAS_DURATION = 0x0004
        private const val HAS_STATUS = 0x0008
        private const val HAS_OBJECT_ID = 0x0010
        private const val HAS_PATIENT = 0x0020
        private const val HAS_SUPPLEMENTAL_INFO = 0x0040
        private const val HAS_DERIVED_FROM = 0x0080
        private const val HAS_MEMBERS = 0x0100

        /** The unit of an MDC dimension code (partition 4), null for a unit no flowsheet row takes. */
        fun unitOf(unitCode: UInt): FlowsheetReadingUnit? = when (unitCode) {
            0x406C3u -> FlowsheetReadingUnit.Kilogram
            0x406E0u -> FlowsheetReadingUnit.Pound
            0x40F20u -> FlowsheetReadingUnit.MillimetersOfMercury
            0x40AA0u -> FlowsheetReadingUnit.BeatsPerMinute
            0x40AE0u -> FlowsheetReadingUnit.BreathsPerMinute
            0x40220u -> FlowsheetReadingUnit.Percentage
            0x40852u -> FlowsheetReadingUnit.MilligramsPerDeciliter
            0x41272u -> FlowsheetReadingUnit.MillimolesPerLiter
            0x417A0u -> FlowsheetReadingUnit.DegreesCelsius
            0x41140u -> FlowsheetReadingUnit.DegreesFahrenheit
            0x40511u -> FlowsheetReadingUnit.Centimeter
            0x40560u -> FlowsheetReadingUnit.Inch
            else -> null
        }

        /**
         * Reads the observations of a whole (reassembled) Live Health Observations value. An observation of a class
         * without numeric values is skipped by its length; one without a time stamp is dated [received]. Bytes that
         * end before an observation does give the observations read until then.
         */
        fun parse(bytes: ByteArray, received: Date = Date()): List<HealthObservation> {
            val reader = ByteReader(bytes.toUByteArray())
            val observations = ArrayList<HealthObservation>()
            while (reader.position < bytes.size) {
                if (!readObservation(reader, received, observations)) break
            }
            return observations
        }

        private fun readObservation(reader: ByteReader, defaultDate: Date, into: MutableList<HealthObservation>): Boolean {
            if (reader.position + 3 > reader.bytes.size) return false
            val observationClass = reader.readByte().toInt()
            val length = reader.readShort().toInt()
            val end = reader.position + length
            if (end > reader.bytes.size) return false

            val flags = reader.readShort().toInt()
            val type = if (flags and HAS_TYPE != 0) HealthObservationType.fromBytes(reader) else null
            val date = if (flags and HAS_TIME_STAMP != 0) HealthObservationTimeStamp.parse(reader)?.date ?: defaultDate else defaultDate
            if (flags and HAS_DURATION != 0) reader.readFloat()
            if (flags and HAS_STATUS != 0) reader.readShort()
            if (flags and HAS_OBJECT_ID != 0) reader.readInt()
            if (flags and HAS_PATIENT != 0) reader.readShort()
            for (listFlag in intArrayOf(HAS_SUPPLEMENTAL_INFO, HAS_DERIVED_FROM, HAS_MEMBERS)) {
                if (flags and listFlag != 0) reader.position += reader.readByte().toInt() * 4
            }

            when (observationClass) {
                CLASS_NUMERIC -> into.add(HealthObservation(type, date, listOf(Value(type, reader.readInt(), reader.readFloat()))))
                CLASS_COMPOUND_NUMERIC -> {
                    val values = (0 until reader.readByte().toInt()).map {
                        val componentType = HealthObservationType.fromBytes(reader)
                        Value(componentType, reader.readInt(), reader.readFloat())
                    }
                    into.add(HealthObservation(type, date, values))
                }
                CLASS_BUNDLE -> repeat(reader.readByte().toInt()) {
                    if (!readObservation(reader, date, into)) return false
                }
            }
            reader.position = end
            return true
        }
    }
}
