package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.util.Date

/** A Generic Health Sensor's observation bytes read into flowsheet readings (little-endian, FLOAT = mantissa, exponent). */
@RunWith(RobolectricTestRunner::class)
class HealthObservationTest {
    private val taken = Date.from(Instant.parse("2024-05-01T08:30:00Z"))

    /** The observations' readings as "row type=value@time". */
    private fun readings(hex: String, received: Date = Date(0)) = HealthObservation.parse(bytes(hex), received)
        .flatMap { it.toReadings() }.map { "${it.getDataType()}=${it.getValue()}@${it.getDateTaken()!!.time}" }

    @Test
    fun compoundBloodPressureGivesEachRowAndTheRange() {
        // Class 4 (compound numeric), type MDC_PRESS_BLD_NONINV, UTC time stamp, 3 components in mmHg: systolic 120,
        // diastolic 80, mean 93 (the mean has no row of its own).
        val bloodPressure = "04 34 00 03 00 04 4A 02 00 2A 40 AF 76 C8 B2 00 01 00 03" +
            " 05 4A 02 00 20 0F 04 00 78 00 00 00 06 4A 02 00 20 0F 04 00 50 00 00 00 07 4A 02 00 20 0F 04 00 5D 00 00 00"
        assertEquals(listOf("32007=120.0@${taken.time}", "32008=80.0@${taken.time}", "32105=120/80@${taken.time}"),
            readings(bloodPressure))
    }

    @Test
    fun bundledObservationsTakeTheBundlesTimeStamp() {
        // Bundle with a time stamp holding a weight of 172.4 lb and a pulse rate of 72 bpm, neither with its own.
        val bundle = "FF 2E 00 02 00 2A 40 AF 76 C8 B2 00 01 00 02" +
            " 00 0E 00 01 00 40 E1 02 00 E0 06 04 00 BC 06 00 FF" +
            " 00 0E 00 01 00 2A 48 02 00 A0 0A 04 00 48 00 00 00"
        assertEquals(listOf("32001=172.4@${taken.time}", "32005=72.0@${taken.time}"), readings(bundle))
    }

    @Test
    fun otherClassesUnknownUnitsAndCutBytesGiveNoReading() {
        val received = Date.from(Instant.parse("2024-06-01T10:00:00Z"))
        // A string observation (skipped by its length), a dimensionless value (no unit a row takes), a pulse rate
        // without a time stamp (dated when received), and an observation whose bytes end early.
        val observations = "02 05 00 00 00 61 62 63" +
            " 00 0E 00 01 00 2A 48 02 00 00 02 04 00 05 00 00 00" +
            " 00 0E 00 01 00 2A 48 02 00 A0 0A 04 00 40 00 00 00" +
            " 00 0E 00 01 00 40 E1 02"
        assertEquals(listOf("32005=64.0@${received.time}"), readings(observations, received))
    }

    private fun bytes(hex: String) = hex.split(" ").map { it.toInt(16).toByte() }.toByteArray()
}
