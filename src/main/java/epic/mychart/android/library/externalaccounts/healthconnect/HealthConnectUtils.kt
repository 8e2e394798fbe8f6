/*
 * Reads health data from Health Connect for a set of flowsheet row types and turns it into
 * NewFlowsheetReading objects, and also manages permissions, background-access state and SDK
 * availability around that sync. fetchReadings drives the flow. For each row type it reads either
 * raw records or per-day aggregates, using the caller's token map to switch from a full look-back
 * read to change-based reads once a changes token exists. Raw records pass through
 * addChangeReadings and aggregates through addAggregateReadings; both use the convert helpers and
 * FlowsheetMetricMapper.resolveUnit to pick a target unit. Failures are caught per row type and
 * routed through handleSyncException, and the public helpers read and write PreferenceStore and
 * ThisDevice keys that drive prompts and the background-access card.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.RemoteException
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalBodyTemperatureRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.WheelchairPushesRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Power
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.Volume
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit
import epic.mychart.android.library.externalaccounts.shared.healthdata.FlowsheetSyncTask
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataChecker
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataLogger
import epic.mychart.android.library.externalaccounts.shared.models.NewFlowsheetReading
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetMetricMapper
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils
import epic.mychart.android.library.utilities.DateUtil
import epic.mychart.android.library.utilities.NotificationUtil
import epic.mychart.android.library.utilities.PreferenceStore
import epic.mychart.android.library.utilities.ThisDevice
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.Period
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import kotlin.math.max
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Has no instance state; all functions live in the companion object, and the nested enum is the
 * only other member.
 */
class HealthConnectUtils {

    /**
     * Holds no fields: lasting state lives in PreferenceStore, ThisDevice and the token map that
     * callers pass into fetchReadings.
     */
    companion object {

        // ------------------------------------------------------------------
        //  Sync orchestration
        // ------------------------------------------------------------------

        private fun securityNotificationKey(patientId: String, rowType: Int): String =
            patientId + "HealthConnectSecurityExceptionNotification" + rowType

        /**
         * Runs when a row had no changes token, so the failure came from a full look-back read; it
         * delegates to handleSyncException and always returns null.
         */
        private fun handleReadError(
            context: Context?,
            e: Exception,
            orgId: String,
            rowType: Int,
            patientId: String
        ): List<Record>? {
            handleSyncException(context, e, orgId, rowType, patientId)
            return null
        }

        /**
         * Stores the status as its integer value in string form under the key that
         * getBackgroundAccessStatus reads back. When immediately is true it uses putStringNow,
         * otherwise putString; requestBackgroundAccess passes fromManualEntry here.
         */
        private fun saveBackgroundStatus(status: HealthConnectBackgroundAccessStatus, immediately: Boolean) {
            if (immediately) {
                PreferenceStore.putStringNow(
                    "epic.mychart.android.library.healthlinks#BACKGROUND_ACCESS_STATUS",
                    status.value.toString()
                )
                return
            }
            PreferenceStore.putString("epic.mychart.android.library.healthlinks#BACKGROUND_ACCESS_STATUS", status.value.toString())
        }

        /**
         * True only when the client reports the background-read feature as
         * FEATURE_STATUS_AVAILABLE. This one check gates checkPermissions and
         * hasBackgroundReadPermission, and it decides between AVAILABLE and UPDATE_REQUIRED in
         * getSdkStatus.
         */
        private fun isBackgroundReadAvailable(healthConnectClient: HealthConnectClient): Boolean =
            healthConnectClient.features.getFeatureStatus(
                HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
            ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

        /**
         * Same handling as handleReadError, used when the row already had a changes token;
         * fetchReadings picks between the two by whether that token existed at the start of the
         * row.
         */
        private fun handleChangesError(
            context: Context?,
            e: Exception,
            orgId: String,
            rowType: Int,
            patientId: String
        ): List<Record>? {
            handleSyncException(context, e, orgId, rowType, patientId)
            return null
        }

        /**
         * Turns an exception from one row type's sync into a log entry or, for some
         * SecurityException cases, a one-time user notification. patientId is used both to look up
         * the row's last reading time and to build the notification key; fetchReadings passes its
         * linkId here.
         */
        private fun handleSyncException(
            context: Context?,
            e: Exception,
            orgId: String,
            rowType: Int,
            patientId: String
        ) {
            // With no context nothing can be logged or shown, so the exception is dropped.
            if (context == null) return

            // Exceptions of types other than these four match no branch and are neither logged nor
            // shown.
            when (e) {
                is IllegalStateException -> {
                    // IllegalStateException and RemoteException are both logged as sync errors
                    // tied to the row type.
                    HealthDataLogger.logSyncError(
                        context,
                        rowType,
                        e,
                        orgId,
                        FlowsheetReadingExternalSource.HEALTH_CONNECT
                    )
                }
                is IOException -> {
                    // Connection failures use a separate logger call that takes no row type.
                    HealthDataLogger.logConnectionFailed(
                        context,
                        e,
                        orgId,
                        FlowsheetReadingExternalSource.HEALTH_CONNECT
                    )
                }
                is RemoteException -> {
                    HealthDataLogger.logSyncError(
                        context,
                        rowType,
                        e,
                        orgId,
                        FlowsheetReadingExternalSource.HEALTH_CONNECT
                    )
                }
                is SecurityException -> {
                    // The last reading time is treated as epoch milliseconds and compared with a
                    // point 90 days before now. For example, a last reading 100 days old counts as
                    // stale, while one 30 days old does not.
                    val lastReadingTime = FlowsheetSyncTask.getLastReadingTime(patientId, rowType)
                    val startDate = Calendar.getInstance()
                    startDate.add(Calendar.DATE, -90)
                    val greaterThan90DaysAgo = Date(lastReadingTime).before(startDate.time)

                    // The key joins patientId, a fixed marker and rowType, so the once-only flag
                    // is kept separately per patient and row; for example "P1" with row 32007
                    // gives P1HealthConnectSecurityExceptionNotification32007.
                    val notificationKey: String = securityNotificationKey(patientId, rowType)

                    // Notify once per key instead of logging when the last reading is stale on older Android versions
                    if (isSdkCheckNeeded() && greaterThan90DaysAgo && !PreferenceStore.getBoolean(notificationKey)) {
                        NotificationUtil.showHealthConnectSecurityNotification(context, rowType, orgId)
                        // Once this flag is set, later SecurityExceptions for the same patient and
                        // row take the logging branch instead.
                        PreferenceStore.putBoolean(notificationKey, true)
                    } else {
                        HealthDataLogger.logSyncError(
                            context,
                            rowType,
                            e,
                            orgId,
                            FlowsheetReadingExternalSource.HEALTH_CONNECT
                        )
                    }
                }
            }
        }

        /**
         * Converts individual records into readings appended to readings and returns the larger of
         * maxLastReadingTime and the newest time added. Most types go through the shared path at
         * the bottom; heart rate and blood pressure build readings inline and yield null so that
         * path skips them. Example: an incoming max of 1000 ms with readings at 900 and 1500
         * returns 1500, and the 900 reading is still added.
         */
        private fun addChangeReadings(
            result: List<Record>,
            rowType: Int,
            orgId: String?,
            readings: MutableList<NewFlowsheetReading>,
            maxLastReadingTime: Long,
            isForBackgroundAccess: Boolean
        ): Long {
            var updatedMax = maxLastReadingTime
            for (change in result) {
                // A fresh map is made for each record, so meal-time or VO2 test-type entries from
                // one record never carry into the next.
                val metadata: MutableMap<MetadataValues.StrictMetadataKey, String> =
                    HashMap<MetadataValues.StrictMetadataKey, String>()
                // Placeholder only: every branch that yields a non-null value overwrites it with
                // the record's time or end time, so Instant.now() never reaches a reading.
                var eventInstant: Instant = Instant.now()
                val source = FlowsheetReadingExternalSource.HEALTH_CONNECT
                // The unit is resolved again for each record. A null unit makes most converters
                // return null, which drops the record, while height falls back to inches.
                val targetUnit: FlowsheetReadingUnit? = FlowsheetMetricMapper.resolveUnit(rowType, orgId, source)

                // Dispatches on the exact runtime class; record types not listed here reach else
                // and add nothing.
                val valueToWrite: Double? = when (change::class) {
                    HeightRecord::class -> {
                        change as HeightRecord
                        eventInstant = change.time
                        // Height defaults to inches when no unit is resolved; for example, 1.8 m
                        // becomes about 70.9 inches.
                        convertLength(change.height, targetUnit, FlowsheetReadingUnit.Inch)
                    }
                    WeightRecord::class -> {
                        change as WeightRecord
                        eventInstant = change.time
                        // Mass is converted only to the resolved unit; for example, 70 kg with a
                        // Pound target gives about 154.3, and a null or non-mass unit gives null.
                        convertMass(change.weight, targetUnit)
                    }
                    LeanBodyMassRecord::class -> {
                        change as LeanBodyMassRecord
                        eventInstant = change.time
                        convertMass(change.mass, targetUnit)
                    }
                    BodyFatRecord::class -> {
                        change as BodyFatRecord
                        eventInstant = change.time
                        // Percentages are written as their raw number with no unit conversion.
                        change.percentage.value
                    }
                    HeartRateRecord::class -> {
                        change as HeartRateRecord
                        // Each sample becomes its own reading at the sample's time, always
                        // labelled beats per minute whatever unit was resolved, and every sample
                        // shares the parent record's metadata. A record with three samples adds
                        // three readings.
                        for (sample in change.samples) {
                            val sampleTime = sample.time.toEpochMilli()
                            val hrReading = NewFlowsheetReading.buildNumericReading(
                                sample.beatsPerMinute.toDouble(),
                                FlowsheetReadingExternalSource.HEALTH_CONNECT,
                                rowType,
                                FlowsheetReadingUnit.BeatsPerMinute,
                                sampleTime,
                                false,
                                null,
                                isForBackgroundAccess
                            )
                            hrReading.setRecordMetadata(change.metadata)
                            readings.add(hrReading)
                            // Sample times, not the record's own times, advance the running
                            // maximum.
                            updatedMax = max(updatedMax, sampleTime)
                        }
                        // Null here makes the shared path below skip this record, since its
                        // readings were already added.
                        null
                    }
                    BodyTemperatureRecord::class -> {
                        change as BodyTemperatureRecord
                        eventInstant = change.time
                        convertTemperature(change.temperature, targetUnit)
                    }
                    BloodPressureRecord::class -> {
                        change as BloodPressureRecord
                        // Systolic and diastolic use the record's single time, and updatedMax
                        // advances by that time in both row layouts.
                        val bpTime = change.time.toEpochMilli()
                        // 32105 is the combined blood pressure row; others get separate systolic (32007) and diastolic (32008) rows
                        if (rowType == 32105) {
                            // formatRange joins the two mmHg values into one string, so the
                            // combined row is stored as a string reading rather than a numeric
                            // one.
                            val combinedBpValue = FlowsheetUtils.formatRange(
                                change.systolic.inMillimetersOfMercury,
                                change.diastolic.inMillimetersOfMercury
                            )

                            val bpReading = NewFlowsheetReading
                                .buildStringReading(
                                    combinedBpValue,
                                    source,
                                    32105,
                                    FlowsheetReadingUnit.MillimetersOfMercury,
                                    Date(bpTime),
                                    null,
                                    isForBackgroundAccess
                                )
                            bpReading.setRecordMetadata(change.metadata)
                            readings.add(bpReading)
                        } else {
                            // Readings go to the fixed rows 32007 and 32008 whatever rowType was
                            // passed, so syncing either of those rows yields both.
                            val sysReading = NewFlowsheetReading.buildNumericReading(
                                change.systolic.inMillimetersOfMercury,
                                source,
                                32007,
                                FlowsheetReadingUnit.MillimetersOfMercury,
                                bpTime,
                                false,
                                null,
                                isForBackgroundAccess
                            )
                            sysReading.setRecordMetadata(change.metadata)
                            readings.add(sysReading)

                            val diaReading = NewFlowsheetReading.buildNumericReading(
                                change.diastolic.inMillimetersOfMercury,
                                source,
                                32008,
                                FlowsheetReadingUnit.MillimetersOfMercury,
                                bpTime,
                                false,
                                null,
                                isForBackgroundAccess
                            )
                            diaReading.setRecordMetadata(change.metadata)
                            readings.add(diaReading)
                        }
                        updatedMax = max(updatedMax, bpTime)
                        null
                    }
                    RespiratoryRateRecord::class -> {
                        change as RespiratoryRateRecord
                        eventInstant = change.time
                        // Respiratory rate is passed through with no conversion.
                        change.rate
                    }
                    OxygenSaturationRecord::class -> {
                        change as OxygenSaturationRecord
                        eventInstant = change.time
                        change.percentage.value
                    }
                    BloodGlucoseRecord::class -> {
                        change as BloodGlucoseRecord
                        eventInstant = change.time
                        // Only millimoles per litre and milligrams per decilitre are handled; any
                        // other resolved unit makes glucose null, and the record is dropped
                        // together with its meal-time metadata.
                        val glucose = convertGlucose(change.level, targetUnit)
                        val mealTime: String? = when (change.relationToMeal) {
                            BloodGlucoseRecord.RELATION_TO_MEAL_FASTING ->
                                MetadataValues.BloodGlucoseMealTime.Fasting.toString()
                            BloodGlucoseRecord.RELATION_TO_MEAL_BEFORE_MEAL ->
                                MetadataValues.BloodGlucoseMealTime.Preprandial.toString()
                            BloodGlucoseRecord.RELATION_TO_MEAL_AFTER_MEAL ->
                                MetadataValues.BloodGlucoseMealTime.Postprandial.toString()
                            else -> null
                        }
                        // Relations other than the three mapped ones add no meal-time metadata,
                        // but the reading is still written.
                        if (mealTime != null) {
                            metadata[MetadataValues.StrictMetadataKey.BloodGlucoseMealTime] = mealTime
                        }
                        glucose
                    }
                    BasalMetabolicRateRecord::class -> {
                        change as BasalMetabolicRateRecord
                        eventInstant = change.time
                        convertPower(change.basalMetabolicRate, targetUnit)
                    }
                    ActiveCaloriesBurnedRecord::class -> {
                        change as ActiveCaloriesBurnedRecord
                        // Interval records such as active calories, floors, nutrition and
                        // hydration are stamped with their end time.
                        eventInstant = change.endTime
                        convertEnergy(change.energy, targetUnit)
                    }
                    FloorsClimbedRecord::class -> {
                        change as FloorsClimbedRecord
                        eventInstant = change.endTime
                        change.floors
                    }
                    NutritionRecord::class -> {
                        change as NutritionRecord
                        eventInstant = change.endTime
                        // Which nutrient is read depends on rowType, so one NutritionRecord yields
                        // at most one reading for each row type being synced.
                        convertNutrition(change, rowType, targetUnit)
                    }
                    RestingHeartRateRecord::class -> {
                        change as RestingHeartRateRecord
                        eventInstant = change.time
                        // The Long bpm value is widened to Double with no unit conversion.
                        change.beatsPerMinute.toDouble()
                    }
                    Vo2MaxRecord::class -> {
                        change as Vo2MaxRecord
                        eventInstant = change.time
                        val vo2Max = change.vo2MillilitersPerMinuteKilogram
                        // Measurement methods not listed add no test-type metadata; the VO2 value
                        // itself is written unconverted.
                        val type: MetadataValues.VO2MaxTestType? = when (change.measurementMethod) {
                            Vo2MaxRecord.MEASUREMENT_METHOD_HEART_RATE_RATIO ->
                                MetadataValues.VO2MaxTestType.PredictionNonExercise
                            Vo2MaxRecord.MEASUREMENT_METHOD_COOPER_TEST,
                            Vo2MaxRecord.MEASUREMENT_METHOD_MULTISTAGE_FITNESS_TEST ->
                                MetadataValues.VO2MaxTestType.MaxExercise
                            Vo2MaxRecord.MEASUREMENT_METHOD_ROCKPORT_FITNESS_TEST ->
                                MetadataValues.VO2MaxTestType.PredictionSubMaxExercise
                            else -> null
                        }
                        if (type != null) {
                            metadata[MetadataValues.StrictMetadataKey.VO2MaxTestType] = type.toString()
                        }
                        vo2Max
                    }
                    BasalBodyTemperatureRecord::class -> {
                        change as BasalBodyTemperatureRecord
                        eventInstant = change.time
                        // Basal body temperature uses the same conversion as body temperature, so
                        // only Fahrenheit and Celsius targets produce a value.
                        convertTemperature(change.temperature, targetUnit)
                    }
                    HydrationRecord::class -> {
                        change as HydrationRecord
                        eventInstant = change.endTime
                        // Only US fluid ounces, millilitres and litres are handled.
                        convertVolume(change.volume, targetUnit)
                    }
                    HeartRateVariabilityRmssdRecord::class -> {
                        change as HeartRateVariabilityRmssdRecord
                        eventInstant = change.time
                        // The HRV value is written in milliseconds, unconverted.
                        change.heartRateVariabilityMillis
                    }
                    else -> null
                }

                // A null value covers three cases: readings already built inline, an unsupported
                // unit or missing nutrient, and record types not listed. None of them adds a
                // reading here.
                if (valueToWrite != null) {
                    // The same epoch-millisecond time stamps the reading and feeds the running
                    // maximum.
                    val millis = eventInstant.toEpochMilli()
                    val singleReading = NewFlowsheetReading
                        .buildNumericReading(
                            valueToWrite,
                            FlowsheetReadingExternalSource.HEALTH_CONNECT,
                            rowType,
                            targetUnit,
                            millis,
                            false,
                            null,
                            isForBackgroundAccess
                        )
                    // Strict metadata carries meal time or VO2 test type; setRecordMetadata then
                    // attaches the Health Connect record's own metadata.
                    singleReading.putAllStrictMetadata(metadata)
                    singleReading.setRecordMetadata(change.metadata)
                    readings.add(singleReading)
                    updatedMax = max(updatedMax, millis)
                }
            }
            // fetchReadings saves this value with saveTemporaryLastReading only when the row
            // produced readings.
            return updatedMax
        }

        /**
         * Turns per-day aggregation results into one reading per period that has a value, and
         * returns the larger of maxLastReadingTime and the newest period start added.
         * dataTypeClass must match the metric fetchReadings chose for the same record type;
         * otherwise each as? cast yields null and nothing is added.
         */
        private fun addAggregateReadings(
            result: List<AggregationResultGroupedByPeriod>,
            aggregateMetric: AggregateMetric<*>,
            dataTypeClass: KClass<*>,
            rowType: Int,
            orgId: String?,
            readings: MutableList<NewFlowsheetReading>,
            maxLastReadingTime: Long,
            isForBackgroundAccess: Boolean
        ): Long {
            // The cast allows aggregation[metric] to be indexed without the metric's type
            // parameter; each branch then checks the returned value's type with as?.
            @Suppress("UNCHECKED_CAST")
            val metric = aggregateMetric as AggregateMetric<Any>
            var updatedMax = maxLastReadingTime
            for (value in result) {
                val aggregation = value.result
                val source = FlowsheetReadingExternalSource.HEALTH_CONNECT
                // The unit is resolved per period, the same way as in addChangeReadings.
                val targetUnit: FlowsheetReadingUnit? = FlowsheetMetricMapper.resolveUnit(rowType, orgId, source)

                val amount: Double? = when (dataTypeClass) {
                    // Step and wheelchair-push totals come back as Long counts and are written as
                    // Double.
                    StepsRecord::class -> (aggregation[metric] as? Long)?.toDouble()
                    // Distance defaults to miles when no unit resolves; for example, a 5 km total
                    // becomes about 3.11 miles.
                    DistanceRecord::class -> (aggregation[metric] as? Length)?.let {
                        convertLength(it, targetUnit, FlowsheetReadingUnit.Mile)
                    }
                    // Exercise duration is cut to whole minutes; for example, 29 minutes 50
                    // seconds becomes 29.
                    ExerciseSessionRecord::class -> (aggregation[metric] as? Duration)?.toMinutes()?.toDouble()
                    WheelchairPushesRecord::class -> (aggregation[metric] as? Long)?.toDouble()
                    else -> null
                }

                if (amount != null) {
                    // Each reading is stamped with its period's start, a local date-time converted
                    // through the device's default zone, so a day starting at local midnight maps
                    // to that midnight's epoch milliseconds.
                    val aggTime = value.startTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    // Unlike record readings, these pass true as the sixth argument and carry
                    // neither record metadata nor strict metadata.
                    val aggReading = NewFlowsheetReading
                        .buildNumericReading(
                            amount,
                            source,
                            rowType,
                            targetUnit,
                            aggTime,
                            true,
                            null,
                            isForBackgroundAccess
                        )
                    readings.add(aggReading)
                    updatedMax = max(updatedMax, aggTime)
                }
            }
            return updatedMax
        }

        // ------------------------------------------------------------------
        //  Unit conversion helpers
        // ------------------------------------------------------------------

        private fun convertNutrition(change: NutritionRecord, rowType: Int, targetUnit: FlowsheetReadingUnit?): Double? {
            // 32035 is the energy row; the other nutrition rows are masses
            if (rowType == 32035) {
                // A record with no energy value yields null, which drops the reading.
                val energy = change.energy
                return if (energy != null) convertEnergy(energy, targetUnit) else null
            }

            // Row types not listed here give a null mass, and so does a listed nutrient that the
            // record lacks; in both cases the result below is null.
            val mass: Mass? = when (rowType) {
                32026 -> change.totalFat
                32027 -> change.polyunsaturatedFat
                32028 -> change.monounsaturatedFat
                32029 -> change.saturatedFat
                32030 -> change.cholesterol
                32031 -> change.sodium
                32032 -> change.totalCarbohydrate
                32033 -> change.dietaryFiber
                32034 -> change.sugar
                32036 -> change.protein
                32037 -> change.vitaminA
                32038 -> change.thiamin
                32039 -> change.riboflavin
                32040 -> change.niacin
                32041 -> change.pantothenicAcid
                32042 -> change.vitaminB6
                32043 -> change.biotin
                32044 -> change.folicAcid
                32045 -> change.vitaminB12
                32046 -> change.vitaminC
                32047 -> change.vitaminD
                32048 -> change.vitaminE
                32049 -> change.vitaminK
                32050 -> change.calcium
                32051 -> change.iron
                32052 -> change.phosphorus
                32053 -> change.iodine
                32054 -> change.magnesium
                32055 -> change.zinc
                32056 -> change.selenium
                32057 -> change.copper
                32058 -> change.manganese
                32059 -> change.chromium
                32060 -> change.molybdenum
                32061 -> change.chloride
                32062 -> change.potassium
                32063 -> change.caffeine
                else -> null
            }
            // Only microgram, milligram and gram targets are converted; for example, 2.5 g of
            // fibre with a Milligram target gives 2500, while a null target gives null even when
            // the mass is present.
            return when (targetUnit) {
                FlowsheetReadingUnit.Microgram -> mass?.inMicrograms
                FlowsheetReadingUnit.Milligram -> mass?.inMilligrams
                FlowsheetReadingUnit.Gram -> mass?.inGrams
                else -> null
            }
        }

        /**
         * Any other unit, including null, returns null and so drops the reading.
         */
        private fun convertGlucose(glucose: BloodGlucose, targetUnit: FlowsheetReadingUnit?): Double? = when (targetUnit) {
            FlowsheetReadingUnit.MillimolesPerLiter -> glucose.inMillimolesPerLiter
            FlowsheetReadingUnit.MilligramsPerDeciliter -> glucose.inMilligramsPerDeciliter
            else -> null
        }

        /**
         * Example: 100 kcal with a Kilojoules target gives about 418.4.
         */
        private fun convertEnergy(energy: Energy, targetUnit: FlowsheetReadingUnit?): Double? = when (targetUnit) {
            FlowsheetReadingUnit.Calories -> energy.inCalories
            FlowsheetReadingUnit.Kilocalories -> energy.inKilocalories
            FlowsheetReadingUnit.Joules -> energy.inJoules
            FlowsheetReadingUnit.Kilojoules -> energy.inKilojoules
            else -> null
        }

        /**
         * defaultUnit applies only when targetUnit is null; a resolved unit that is not a length
         * still yields null rather than the default.
         */
        private fun convertLength(length: Length, targetUnit: FlowsheetReadingUnit?, defaultUnit: FlowsheetReadingUnit): Double? {
            val unit = targetUnit ?: defaultUnit
            return when (unit) {
                FlowsheetReadingUnit.Inch -> length.inInches
                FlowsheetReadingUnit.Foot -> length.inFeet
                FlowsheetReadingUnit.Mile -> length.inMiles
                // Centimetres are derived from metres; for example, 1.75 m gives 175.
                FlowsheetReadingUnit.Centimeter -> length.inMeters * 100
                FlowsheetReadingUnit.Meter -> length.inMeters
                FlowsheetReadingUnit.Kilometer -> length.inKilometers
                else -> null
            }
        }

        /**
         * Unlike convertLength there is no default unit, so a null target always yields null.
         */
        private fun convertMass(mass: Mass, targetUnit: FlowsheetReadingUnit?): Double? = when (targetUnit) {
            FlowsheetReadingUnit.Ounce -> mass.inOunces
            FlowsheetReadingUnit.Pound -> mass.inPounds
            FlowsheetReadingUnit.Microgram -> mass.inMicrograms
            FlowsheetReadingUnit.Milligram -> mass.inMilligrams
            FlowsheetReadingUnit.Gram -> mass.inGrams
            FlowsheetReadingUnit.Kilogram -> mass.inKilograms
            else -> null
        }

        private fun convertPower(power: Power, targetUnit: FlowsheetReadingUnit?): Double? = when (targetUnit) {
            FlowsheetReadingUnit.Watts -> power.inWatts
            // Kilowatts are derived from watts; for example, 100 W gives 0.1.
            FlowsheetReadingUnit.Kilowatts -> power.inWatts / 1_000
            FlowsheetReadingUnit.KilocaloriesPerDay -> power.inKilocaloriesPerDay
            // The per-hour value divides the per-day figure by 24; for example, 2400 kcal/day
            // gives 100 kcal/h.
            FlowsheetReadingUnit.KilocaloriesPerHour -> power.inKilocaloriesPerDay / 24
            else -> null
        }

        /**
         * Any target other than Fahrenheit or Celsius, including null, returns null.
         */
        private fun convertTemperature(temp: Temperature, targetUnit: FlowsheetReadingUnit?): Double? = when (targetUnit) {
            FlowsheetReadingUnit.DegreesFahrenheit -> temp.inFahrenheit
            FlowsheetReadingUnit.DegreesCelsius -> temp.inCelsius
            else -> null
        }

        /**
         * FluidOunce maps to US fluid ounces; for example, 500 mL gives about 16.9.
         */
        private fun convertVolume(volume: Volume, targetUnit: FlowsheetReadingUnit?): Double? = when (targetUnit) {
            FlowsheetReadingUnit.FluidOunce -> volume.inFluidOuncesUs
            FlowsheetReadingUnit.Milliliter -> volume.inMilliliters
            FlowsheetReadingUnit.Liter -> volume.inLiters
            else -> null
        }

        // ------------------------------------------------------------------
        //  Health Connect reads
        // ------------------------------------------------------------------

        /** Reads all records of [recordType] from the last [daysBack] days, following page tokens. */
        private suspend fun readRecords(
            daysBack: Int,
            recordType: KClass<out Record>,
            rowType: Int,
            healthConnectClient: HealthConnectClient,
            tokenMap: HashMap<Int, String>,
            pageToken: String? = null
        ): List<Record> {
            val records = ArrayList<Record>()
            val startDate = Calendar.getInstance()
            // Each call rebuilds its start instant from the current time; for example, daysBack 30
            // keeps records after the moment 30 days before this call.
            startDate.add(Calendar.DATE, -daysBack)
            val startInstant = startDate.time.toInstant()
            val request = ReadRecordsRequest(
                recordType = recordType,
                timeRangeFilter = TimeRangeFilter.after(startInstant),
                pageToken = pageToken
            )
            val response = healthConnectClient.readRecords(request)
            records.addAll(response.records)
            // When a page token comes back, the rest is read by recursion and this call returns
            // right after, so only the call that gets no token reaches the change-token step. With
            // three pages there are three calls, and the third one requests the token.
            if (!StringUtils.isNullOrEmpty(response.pageToken)) {
                records.addAll(
                    readRecords(daysBack, recordType, rowType, healthConnectClient, tokenMap, response.pageToken)
                )
                return records
            }
            // When this call read no records, tokenMap is left untouched and the next sync repeats
            // the full look-back read for this row.
            if (records.isEmpty()) {
                return records
            }
            // Start tracking changes from here so later syncs only read what changed
            tokenMap[rowType] = healthConnectClient.getChangesToken(ChangesTokenRequest(setOf(recordType)))
            return records
        }

        private suspend fun hasBackgroundReadPermission(context: Context): Boolean {
            // The client is got from the context on each call.
            val healthConnectClient = HealthConnectClient.getOrCreate(context)
            // Without the background read feature there is nothing to grant
            if (!isBackgroundReadAvailable(healthConnectClient)) {
                return true
            }
            // Only the background-read permission matters here; other granted permissions are
            // ignored.
            val granted = healthConnectClient.permissionController.getGrantedPermissions()
            return granted.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
        }

        /** Aggregates [aggregateMetric] per day starting [daysBack] days ago. */
        private suspend fun aggregateSince(
            aggregateMetric: AggregateMetric<*>,
            recordType: KClass<out Record>,
            rowType: Int,
            daysBack: Int,
            healthConnectClient: HealthConnectClient,
            tokenMap: HashMap<Int, String>
        ): List<AggregationResultGroupedByPeriod> {
            // The window starts at local midnight daysBack days ago; for example, daysBack 7 on a
            // Friday starts at midnight of the previous Friday, and each period is one calendar
            // day.
            val startOfDay = LocalDate.now().minusDays(daysBack.toLong()).atStartOfDay()
            val request = AggregateGroupByPeriodRequest(
                setOf(aggregateMetric),
                TimeRangeFilter.after(startOfDay),
                Period.ofDays(1)
            )
            val results = healthConnectClient.aggregateGroupByPeriod(request)
            // With no results tokenMap stays unset, so the next sync aggregates the full window
            // again.
            if (results.isEmpty()) {
                return results
            }
            // The token is taken after the aggregate has been read, and later syncs use it for
            // change-based reads of this row.
            tokenMap[rowType] = healthConnectClient.getChangesToken(ChangesTokenRequest(setOf(recordType)))
            return results
        }

        /** Re-aggregates [aggregateMetric] for every day touched by the changed [records]. */
        private suspend fun aggregateForChangedDays(
            records: List<Record>,
            aggregateMetric: AggregateMetric<*>,
            healthConnectClient: HealthConnectClient
        ): List<AggregationResultGroupedByPeriod> {
            val results = ArrayList<AggregationResultGroupedByPeriod>()
            // With no changed records no aggregate request is made.
            if (records.isEmpty()) {
                return results
            }
            // Each record maps to the local date of its end time in the default zone, and the
            // dates are deduplicated. For example, two step records ending at 09:00 and 18:00 on
            // the same day give a single request for that day; unlisted classes map to null and
            // are ignored.
            val changedDays = records.mapNotNull { record ->
                val endTime: Instant? = when (record::class) {
                    StepsRecord::class -> (record as StepsRecord).endTime
                    DistanceRecord::class -> (record as DistanceRecord).endTime
                    ExerciseSessionRecord::class -> (record as ExerciseSessionRecord).endTime
                    WheelchairPushesRecord::class -> (record as WheelchairPushesRecord).endTime
                    else -> null
                }
                endTime?.atZone(ZoneId.systemDefault())?.toLocalDate()
            }.toSet()
            for (day in changedDays) {
                // Each request spans from the start of the day to LocalTime.MAX of the same day,
                // so the day's whole total is recomputed, not only the changed records' share.
                val request = AggregateGroupByPeriodRequest(
                    setOf(aggregateMetric),
                    TimeRangeFilter.between(day.atStartOfDay(), day.atTime(LocalTime.MAX)),
                    Period.ofDays(1)
                )
                results.addAll(healthConnectClient.aggregateGroupByPeriod(request))
            }
            return results
        }

        /** Collects upserted records since [changesToken], renewing an expired token and following further pages. */
        private suspend fun getChangedRecords(
            recordType: KClass<out Record>,
            rowType: Int,
            healthConnectClient: HealthConnectClient,
            changesToken: String,
            tokenMap: HashMap<Int, String>
        ): List<Record> {
            val changedRecords = ArrayList<Record>()
            var response = healthConnectClient.getChanges(changesToken)
            // An expired token is replaced by a new one from getChangesToken, and the read is
            // retried once with it.
            if (response.changesTokenExpired) {
                val newToken = healthConnectClient.getChangesToken(ChangesTokenRequest(setOf(recordType)))
                response = healthConnectClient.getChanges(newToken)
            }
            // Only upsertions are kept; deletion changes are filtered out and produce no reading.
            changedRecords.addAll(response.changes.filterIsInstance<UpsertionChange>().map { it.record })
            // The token is saved only on the final page, so if a later page throws, tokenMap keeps
            // its earlier token and the next sync reads those changes again.
            if (!response.hasMore) {
                tokenMap[rowType] = response.nextChangesToken
                return changedRecords
            }
            // The recursion continues with the next page's token and appends its records after
            // this page's.
            changedRecords.addAll(
                getChangedRecords(recordType, rowType, healthConnectClient, response.nextChangesToken, tokenMap)
            )
            return changedRecords
        }

        // ------------------------------------------------------------------
        //  SDK / source state
        // ------------------------------------------------------------------

        /** Translates FlowsheetReadingExternalSource to the user-facing brand name. */
        @JvmStatic
        fun getSourceName(context: Context, source: FlowsheetReadingExternalSource?): String = when (source) {
            // null and any other source give an empty string.
            FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY -> context.getString(R.string.wp_bluetooth_name)
            FlowsheetReadingExternalSource.HEALTH_CONNECT -> context.getString(R.string.wp_health_connect_name)
            FlowsheetReadingExternalSource.GOOGLE_FIT -> context.getString(R.string.wp_google_fit_name)
            else -> ""
        }

        // ------------------------------------------------------------------
        //  Reading fetch
        // ------------------------------------------------------------------

        @JvmStatic
        fun fetchReadings(
            context: Context?,
            orgId: String,
            linkId: String,
            syncDays: Int,
            isForBackgroundAccess: Boolean,
            dataTypes: IntArray,
            unitMap: Map<Int, String>,
            client: HealthConnectClient,
            tokenMap: HashMap<Int, String>
        ): Map<Int, List<NewFlowsheetReading>> {
            // LinkedHashMap keeps the result in the order of dataTypes.
            val newReadings: MutableMap<Int, List<NewFlowsheetReading>> = LinkedHashMap<Int, List<NewFlowsheetReading>>()
            // Last reading times for all rows are read once, before any Health Connect call is
            // made.
            val lastReadingTimes: Map<Int, Long> = dataTypes.associateWith { FlowsheetSyncTask.getLastReadingTime(linkId, it) }
            // runBlocking blocks the calling thread until every row type has been processed; the
            // work itself runs on Dispatchers.Default.
            runBlocking(Dispatchers.Default) {
                for (dataType in dataTypes) {
                    // Row types with no mapped record class are skipped and get no entry in the
                    // result.
                    val recordType = FlowsheetMetricMapper.getRecordClass(dataType) ?: continue
                    // The stored time seeds the running maximum, so the time saved below is never
                    // earlier than it.
                    val lastReadingTime = lastReadingTimes[dataType] ?: 0L
                    val readings: MutableList<NewFlowsheetReading> = ArrayList<NewFlowsheetReading>()
                    val changesToken = tokenMap[dataType]
                    // Exactly these four record types are aggregated per day; all other types are
                    // read record by record.
                    val aggregateMetric: AggregateMetric<*>? = when (recordType) {
                        StepsRecord::class -> StepsRecord.COUNT_TOTAL
                        DistanceRecord::class -> DistanceRecord.DISTANCE_TOTAL
                        ExerciseSessionRecord::class -> ExerciseSessionRecord.EXERCISE_DURATION_TOTAL
                        WheelchairPushesRecord::class -> WheelchairPushesRecord.COUNT_TOTAL
                        else -> null
                    }
                    try {
                        val updatedTime = if (aggregateMetric != null) {
                            // With no token the row does a full look-back over syncDays; with a
                            // token it reads only changes and then re-aggregates the days they
                            // touched.
                            val results = if (changesToken == null) {
                                aggregateSince(aggregateMetric, recordType, dataType, syncDays, client, tokenMap)
                            } else {
                                val changed = getChangedRecords(recordType, dataType, client, changesToken, tokenMap)
                                aggregateForChangedDays(changed, aggregateMetric, client)
                            }
                            addAggregateReadings(
                                results,
                                aggregateMetric,
                                recordType,
                                dataType,
                                orgId,
                                readings,
                                lastReadingTime,
                                isForBackgroundAccess
                            )
                        } else {
                            // Plain records follow the same split: a full look-back without a
                            // token, changes only with one.
                            val records = if (changesToken == null) {
                                readRecords(syncDays, recordType, dataType, client, tokenMap)
                            } else {
                                getChangedRecords(recordType, dataType, client, changesToken, tokenMap)
                            }
                            // tokenMap may already hold a new token from the read above even if
                            // conversion then adds no readings.
                            addChangeReadings(records, dataType, orgId, readings, lastReadingTime, isForBackgroundAccess)
                        }
                        // Only rows that finished without an exception and found readings get an
                        // entry; their newest time is kept until the readings are posted.
                        if (readings.isNotEmpty()) {
                            newReadings[dataType] = readings
                            FlowsheetSyncTask.saveTemporaryLastReading(linkId, dataType, updatedTime)
                        }
                    } catch (e: Exception) {
                        // An exception is caught per row, so the loop goes on with the next row
                        // type; whether a token existed at the start of the row decides which
                        // handler runs.
                        if (changesToken == null) {
                            handleReadError(context, e, orgId, dataType, linkId)
                        } else {
                            handleChangesError(context, e, orgId, dataType, linkId)
                        }
                    }
                }
            }
            // Token updates were made in the caller's map; the returned map holds only rows that
            // produced readings.
            return newReadings
        }

        // ------------------------------------------------------------------
        //  Background access flow
        // ------------------------------------------------------------------

        @JvmStatic
        fun requestBackgroundAccess(activity: ComponentActivity, fromManualEntry: Boolean) {
            // Requires AVAILABLE, so UNINSTALLED, UPDATE_REQUIRED and UNAVAILABLE all return
            // without doing anything.
            if (getSdkStatus(activity) != HealthConnectSdkStatus.AVAILABLE) return

            // Launched in the activity's lifecycle scope, so the check is cancelled if that
            // lifecycle is destroyed first.
            activity.lifecycle.coroutineScope.launch {
                if (!hasBackgroundReadPermission(activity)) {
                    // A missing permission resets the stored status to UNKNOWN; if the permission
                    // is granted, the stored status is left as it was.
                    saveBackgroundStatus(HealthConnectBackgroundAccessStatus.UNKNOWN, fromManualEntry)
                }
            }
        }

        @JvmStatic
        fun checkPermissions(
            healthConnectClient: HealthConnectClient,
            fragment: Fragment,
            permissionLauncher: ActivityResultLauncher<Set<String>>,
            permissionsResultCallback: ActivityResultCallback<Set<String>>
        ) {
            // When the feature is unavailable, neither the launcher nor the callback is invoked.
            if (!isBackgroundReadAvailable(healthConnectClient)) return

            fragment.lifecycleScope.launch {
                val granted = healthConnectClient.permissionController.getGrantedPermissions()
                // When the permission is already granted, the callback gets the full granted set
                // directly, as if the launcher had returned it.
                if (granted.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)) {
                    permissionsResultCallback.onActivityResult(granted)
                } else {
                    // Only the background-read permission is requested here.
                    permissionLauncher.launch(setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND))
                }
            }
        }

        @JvmStatic
        fun setBackgroundAccessStatus(status: HealthConnectBackgroundAccessStatus) {
            // Always writes through putString, never putStringNow.
            saveBackgroundStatus(status, false)
        }

        @JvmStatic
        fun requestTypePermissions(
            rowTypes: Set<Int>,
            healthConnectClient: HealthConnectClient,
            fragment: Fragment,
            permissionLauncher: ActivityResultLauncher<Set<String>>,
            callback: ActivityResultCallback<Set<String>>
        ) {
            // A set, so row types that share a record class request that permission only once.
            val permissionStrings = HashSet<String>()
            for (rowType in rowTypes) {
                // Row types without a record class add nothing. If none map, the set is empty,
                // containsAll is true, and the callback runs without a prompt.
                val recordType = FlowsheetMetricMapper.getRecordClass(rowType)
                if (recordType != null) {
                    permissionStrings.add(HealthPermission.getReadPermission(recordType))
                }
            }

            fragment.lifecycleScope.launch {
                val granted = healthConnectClient.permissionController.getGrantedPermissions()
                // If any one permission is missing, the whole set is requested again, including
                // those already granted.
                if (!granted.containsAll(permissionStrings)) {
                    permissionLauncher.launch(permissionStrings)
                } else {
                    callback.onActivityResult(granted)
                }
            }
        }

        @JvmStatic
        fun setBackgroundCardDismissed(dismissed: Boolean) {
            // The same key is read by isBackgroundCardDismissed and cleared through
            // resetBackgroundAccess.
            PreferenceStore.putBoolean("epic.mychart.android.library.healthlinks#BACKGROUND_ACCESS_CARD_DISMISSED", dismissed)
        }

        /**
         * Reads the flag that setBackgroundCardDismissed writes.
         */
        @JvmStatic
        fun isBackgroundCardDismissed(): Boolean =
            PreferenceStore.getBoolean("epic.mychart.android.library.healthlinks#BACKGROUND_ACCESS_CARD_DISMISSED")

        /** Returns the row types sorted by their display name. */
        @JvmStatic
        fun sortRowTypesByName(context: Context, rowTypes: IntArray): IntArray =
            rowTypes.sortedBy { FlowsheetMetricMapper.getDisplayName(it, context) }.toIntArray()

        /**
         * When nothing has been saved, the stored value defaults to UNKNOWN's code.
         */
        @JvmStatic
        fun getBackgroundAccessStatus(): HealthConnectBackgroundAccessStatus {
            val statusCode = PreferenceStore.getString(
                "epic.mychart.android.library.healthlinks#BACKGROUND_ACCESS_STATUS",
                HealthConnectBackgroundAccessStatus.UNKNOWN.value.toString()
            )
            // The stored string must parse as an integer, as values written by
            // saveBackgroundStatus do; getEnum then maps that code to a status.
            return HealthConnectBackgroundAccessStatus.getEnum(statusCode!!.toInt())
        }

        @JvmStatic
        fun isAvailable(context: Context?): Boolean {
            // A null context returns false before any preference or SDK check.
            if (context == null) return false
            // The preference defaults to true, so the feature counts as enabled until it is turned
            // off.
            val isEnabled = PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthConnect, true)
            val hasService = WPUser.isFeatureAvailable(EpicServicesAvailable2024.HEALTH_CONNECT)
            // Only UNAVAILABLE fails this check; UNINSTALLED and UPDATE_REQUIRED still count as
            // available.
            val sdkAvailable = getSdkStatus(context) != HealthConnectSdkStatus.UNAVAILABLE
            return isEnabled && hasService && sdkAvailable
        }

        /**
         * Builds a VIEW intent for the store details page of the Health Connect provider package;
         * the caller starts it.
         */
        @JvmStatic
        fun playStoreIntent(): Intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.google.android.apps.healthdata")
        )

        @JvmStatic
        fun shouldShowPrompt(context: Context?): Boolean {
            val isAvailable = isAvailable(context)
            if (!isAvailable) return false

            // Onboarding counts as complete only when the stored string equals "1"; any other
            // value, or none, keeps the prompt eligible.
            val onboardingComplete = ThisDevice.getStoredString(
                "epic.mychart.android.library.healthlinks#ONBOARDING_COMPLETE",
                false
            )
            val hasCompletedOnboarding = "1" == onboardingComplete
            if (hasCompletedOnboarding) return false

            val snoozeDateString = ThisDevice.getStoredString(
                "epic.mychart.android.library.healthlinks#SNOOZE_DATE",
                false
            )
            // A null parse result counts as not snoozed.
            val snoozeDate = DateUtil.parseDate(snoozeDateString, DateUtil.DateFormatType.SERVER)
            // The prompt stays hidden while the snooze date is now or later; for example, a snooze
            // date of tomorrow hides it and one from yesterday shows it.
            val isSnoozed = snoozeDate != null && snoozeDate.compareTo(Date()) >= 0
            return !isSnoozed
        }

        @JvmStatic
        fun resetBackgroundAccess() {
            setBackgroundCardDismissed(false)
            // Only the declined status is cleared; any other stored status is kept.
            if (getBackgroundAccessStatus() == HealthConnectBackgroundAccessStatus.PROMINENT_DISCLOSURE_DECLINED) {
                setBackgroundAccessStatus(HealthConnectBackgroundAccessStatus.UNKNOWN)
            }
        }

        /**
         * True below UPSIDE_DOWN_CAKE; handleSyncException uses it to decide whether a stale
         * SecurityException may raise the notification.
         */
        fun isSdkCheckNeeded(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE

        /** Maps the SDK's availability status into an enum the UI layer can match on. */
        @JvmStatic
        fun getSdkStatus(context: Context): HealthConnectSdkStatus {
            val sdkStatus = HealthConnectClient.getSdkStatus(context)
            return when (sdkStatus) {
                // A provider that needs an update is reported as UNINSTALLED.
                HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> HealthConnectSdkStatus.UNINSTALLED
                HealthConnectClient.SDK_AVAILABLE -> {
                    // An available SDK without the background-read feature is reported as
                    // UPDATE_REQUIRED.
                    if (isBackgroundReadAvailable(HealthConnectClient.getOrCreate(context))) {
                        HealthConnectSdkStatus.AVAILABLE
                    } else {
                        HealthConnectSdkStatus.UPDATE_REQUIRED
                    }
                }
                else -> HealthConnectSdkStatus.UNAVAILABLE
            }
        }

        /** Resolves the FlowsheetReadingExternalSource enum based on device config and checker. */
        @JvmStatic
        fun getSource(context: Context, healthDataChecker: HealthDataChecker? = null): FlowsheetReadingExternalSource {
            // When no checker is supplied, a new HealthDataChecker is built from the context on
            // each call.
            val checker = healthDataChecker ?: HealthDataChecker(context)
            // The signed-in user's own scheduled sync keeps its source (a linked sync always has
            // one).
            if (checker.isLinked()) {
                return checker.source!!
            }
            // Otherwise Google Fit wins when a Google Fit sync is scheduled on the phone or when
            // Health Connect is not available; otherwise Health Connect is used.
            return if (checker.source == FlowsheetReadingExternalSource.GOOGLE_FIT || !isAvailable(context)) {
                FlowsheetReadingExternalSource.GOOGLE_FIT
            } else {
                FlowsheetReadingExternalSource.HEALTH_CONNECT
            }
        }
    }

    /** Health Connect SDK availability, collapsed into a UI-friendly enum. */
    enum class HealthConnectSdkStatus {
        /**
         * Returned for any SDK status other than SDK_AVAILABLE and
         * SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED; this is the only value that makes isAvailable
         * return false.
         */
        UNAVAILABLE,
        /**
         * Returned when the SDK reports that the provider needs an update.
         */
        UNINSTALLED,
        /**
         * Returned when the SDK is available but the background-read feature is not.
         */
        UPDATE_REQUIRED,
        /**
         * The only status that lets requestBackgroundAccess go on.
         */
        AVAILABLE
    }
}
