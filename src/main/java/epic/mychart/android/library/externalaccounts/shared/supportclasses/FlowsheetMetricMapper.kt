/*
 * Translates integer flowsheet metric codes into the details each external source needs: Google
 * Fit data source IDs, scopes, value types and REST URLs; Health Connect record classes and
 * aggregate metrics; Bluetooth Low Energy eligibility; default and valid units; unit conversion;
 * and display names and icons. Every function is a stateless lookup on the code, so the calls can
 * be made in any order. The availability checks are built on the lookups, so adding a code to
 * getDataSourceId, getRecordClass or isBleMetric is what makes isSupportedBySource accept it. For
 * units, resolveUnit picks a FlowsheetReadingUnit, and convertToStandardUnit then turns a value in
 * that unit into meters, kilograms, Celsius or millimoles per liter, with fallbacks that match in
 * both.
 */
package epic.mychart.android.library.externalaccounts.shared.supportclasses

import android.content.Context
import android.net.Uri

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.BasalBodyTemperatureRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.WheelchairPushesRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord

import com.brivitra.patientengagement.core.utilities.StringUtils

import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitScope
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitValueType
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.UnitConversionUtil

import java.util.Date

import kotlin.reflect.KClass

/**
 * Helper class for mapping metrics to their corresponding values, and for determining supported sources for each metric.
 * Metrics are identified by their flowsheet metric codes (e.g. 32000 is height, 32001 is weight).
 */
object FlowsheetMetricMapper {

    // ---- Data source IDs ----

    @JvmStatic
    fun getDataSourceId(metricCode: Int): String = when (metricCode) {
        // 32007, 32008 and 32105 all get the same blood pressure source, so the ID alone does not
        // tell those rows apart. The empty string returned for unlisted codes means no source:
        // buildGoogleFitUrl returns an empty URL for it and hasGoogleFitSource returns false. The
        // eleven codes listed here are the same eleven that getGoogleFitScope and
        // getGoogleFitValueType cover.
        32000 -> "derived:com.google.height:com.google.android.gms:merge_height"
        32001 -> "derived:com.google.weight:com.google.android.gms:merge_weight"
        32005 -> "derived:com.google.heart_rate.bpm:com.google.android.gms:merge_heart_rate_bpm"
        32006 -> "derived:com.google.body.temperature:com.google.android.gms:merged"
        32007 -> "derived:com.google.blood_pressure:com.google.android.gms:merged"
        32008 -> "derived:com.google.blood_pressure:com.google.android.gms:merged"
        32105 -> "derived:com.google.blood_pressure:com.google.android.gms:merged"
        32010 -> "derived:com.google.oxygen_saturation:com.google.android.gms:merged"
        32012 -> "derived:com.google.blood_glucose:com.google.android.gms:merged"
        32018 -> "derived:com.google.step_count.delta:com.google.android.gms:estimated_steps"
        32019 -> "derived:com.google.distance.delta:com.google.android.gms:merge_distance_delta"
        else -> ""
    }

    /**
     * Covers exactly the eleven codes that have a data source ID and returns null for the rest.
     * Height and weight share BODY_READ, and the three blood pressure codes share
     * BLOOD_PRESSURE_READ. Distance maps to LOCATION_READ, while steps map to ACTIVITY_READ.
     */
    @JvmStatic
    fun getGoogleFitScope(metricCode: Int): GoogleFitScope? = when (metricCode) {
        32000 -> GoogleFitScope.BODY_READ
        32001 -> GoogleFitScope.BODY_READ
        32005 -> GoogleFitScope.HEART_RATE_READ
        32006 -> GoogleFitScope.BODY_TEMPERATURE_READ
        32007 -> GoogleFitScope.BLOOD_PRESSURE_READ
        32008 -> GoogleFitScope.BLOOD_PRESSURE_READ
        32105 -> GoogleFitScope.BLOOD_PRESSURE_READ
        32010 -> GoogleFitScope.OXYGEN_SATURATION_READ
        32012 -> GoogleFitScope.BLOOD_GLUCOSE_READ
        32018 -> GoogleFitScope.ACTIVITY_READ
        32019 -> GoogleFitScope.LOCATION_READ
        else -> null
    }

    /**
     * Only 32018 is read as an integer value; the other ten Google Fit codes are floating point.
     * The covered set matches getDataSourceId, so null here means the metric has no Google Fit
     * source.
     */
    @JvmStatic
    fun getGoogleFitValueType(metricCode: Int): GoogleFitValueType? = when (metricCode) {
        32018 -> GoogleFitValueType.INTEGER_VALUE
        32000, 32001, 32005, 32006, 32007, 32008,
        32010, 32012, 32019, 32105 -> GoogleFitValueType.FLOAT_POINT_VALUE
        else -> null
    }

    // ---- URL building ----

    @JvmStatic
    fun buildGoogleFitUrl(
        metricCode: Int,
        startDate: Date,
        endDate: Date,
        pageToken: String?
    ): String {
        // An unlisted code gives an empty URL instead of throwing, so an empty result means there
        // is no request to make.
        val dataSourceId = getDataSourceId(metricCode)
        if (StringUtils.isNullOrEmpty(dataSourceId)) return ""

        // Date.time is in milliseconds, and appending six zeros multiplies it by one million to
        // give nanoseconds for the dataset range. For example, a startDate.time of 1500 and an
        // endDate.time of 2500 produce 1500000000-2500000000. A null pageToken and an empty
        // pageToken both take this branch. On the other branch, Uri.encode percent-encodes the
        // token so that reserved characters survive in the query string.
        return if (StringUtils.isNullOrEmpty(pageToken)) {
            // With no page token, read the whole dataset for the time range.
            "https://www.googleapis.com/fitness/v1/users/me/dataSources/$dataSourceId/datasets/" +
                "${startDate.time}000000-${endDate.time}000000"
        } else {
            // With a pageToken, use the paginated dataPointChanges endpoint.
            "https://www.googleapis.com/fitness/v1/users/me/dataSources/$dataSourceId/dataPointChanges?pageToken=" +
                Uri.encode(pageToken)
        }
    }

    // ---- Health Connect records ----

    /**
     * Maps a metric to the corresponding Health Connect record class.
     * Returns null if the metric has no corresponding Health Connect record type.
     */
    @JvmStatic
    fun getRecordClass(metricCode: Int): KClass<out Record>? = when (metricCode) {
        // Several metrics share one record class: 32007, 32008 and 32105 all use BloodPressureRecord, and every
        // nutrient code from 32026 to 32063 uses NutritionRecord. Null here makes hasHealthConnectRecord false
        // and isSupportedBySource false for Health Connect.
        32000 -> HeightRecord::class
        32001 -> WeightRecord::class
        32002 -> LeanBodyMassRecord::class
        32004 -> BodyFatRecord::class
        32005 -> HeartRateRecord::class
        32006 -> BodyTemperatureRecord::class
        32007 -> BloodPressureRecord::class
        32008 -> BloodPressureRecord::class
        32009 -> RespiratoryRateRecord::class
        32010 -> OxygenSaturationRecord::class
        32012 -> BloodGlucoseRecord::class
        32018 -> StepsRecord::class
        32019 -> DistanceRecord::class
        32021 -> BasalMetabolicRateRecord::class
        32022 -> ActiveCaloriesBurnedRecord::class
        32023 -> FloorsClimbedRecord::class
        32026, 32027, 32028, 32029, 32030, 32031, 32032, 32033, 32034, 32035,
        32036, 32037, 32038, 32039, 32040, 32041, 32042, 32043, 32044, 32045,
        32046, 32047, 32048, 32049, 32050, 32051, 32052, 32053, 32054, 32055,
        32056, 32057, 32058, 32059, 32060, 32061, 32062, 32063 -> NutritionRecord::class
        // Codes above 32063 get a record class only where they are listed from here down. For
        // example, 32068 shares the heart rate variability display name with 32104 but returns
        // null, so it is not supported for Health Connect.
        32067 -> RestingHeartRateRecord::class
        32069 -> Vo2MaxRecord::class
        32070 -> WheelchairPushesRecord::class
        32075 -> BasalBodyTemperatureRecord::class
        32079 -> HydrationRecord::class
        32088 -> ExerciseSessionRecord::class
        32104 -> HeartRateVariabilityRmssdRecord::class
        32105 -> BloodPressureRecord::class
        else -> null
    }

    // ---- Aggregation ----

    /**
     * Maps a metric to the corresponding [AggregateMetric] for Health Connect.
     * Returns null if the metric has no corresponding aggregate metric.
     */
    fun getAggregateMetric(metricCode: Int): AggregateMetric<*>? = when (metricCode) {
        // Only four codes have an aggregate. Each of them also maps in getRecordClass to the
        // record type that owns the aggregate, so a metric with an aggregate always has a Health
        // Connect record too. Every other code, including all nutrition codes, returns null, which
        // makes hasAggregateMetric false.
        32018 -> StepsRecord.COUNT_TOTAL
        32019 -> DistanceRecord.DISTANCE_TOTAL
        32070 -> WheelchairPushesRecord.COUNT_TOTAL
        32088 -> ExerciseSessionRecord.EXERCISE_DURATION_TOTAL
        else -> null
    }

    // ---- Unit conversion ----

    /**
     * Converts a numeric [value] that Google Fit reports in the metric's standard unit (meters,
     * kilograms, degrees Celsius, millimoles per liter) into the row's [unit].
     *
     * For height, weight, body temperature, blood glucose and distance, a [unit] that is null or not
     * recognised is treated as the metric's usual row unit. Other metrics return [value] unchanged.
     */
    @JvmStatic
    fun convertToStandardUnit(metricCode: Int, value: Double, unit: FlowsheetReadingUnit?): Double {
        // Codes other than 32000, 32001, 32006, 32012 and 32019 reach the final else and come back
        // unchanged, whatever unit is passed. Within each converting branch, the fallback matches
        // getDefaultUnit for that code (Inch, Pound, DegreesFahrenheit, MilligramsPerDeciliter,
        // Mile). As a result, a unit that resolveUnit defaulted converts the same way as a null
        // one.
        return when (metricCode) {
            // A unit that is not a length is not rejected; it reaches the else branch and is
            // converted as inches. For example, 32000 with Kilogram and a value of 70 returns
            // inchesToMeters(70).
            32000 -> when (unit) {
                FlowsheetReadingUnit.Meter -> value
                FlowsheetReadingUnit.Centimeter -> UnitConversionUtil.centimetersToMeters(value)
                FlowsheetReadingUnit.Foot -> UnitConversionUtil.feetToMeters(value)
                FlowsheetReadingUnit.Inch -> UnitConversionUtil.inchesToMeters(value)
                else -> UnitConversionUtil.inchesToMeters(value)
            }
            // Weight comes in kilograms. Ounce is accepted as well as Pound, and anything else
            // is treated as pounds.
            32001 -> when (unit) {
                // Each unit named here is one that isUnitValidFor accepts for 32001, so a Google
                // Fit reading that passed resolveUnit always takes a named branch rather than the
                // pound fallback.
                FlowsheetReadingUnit.Kilogram -> value
                FlowsheetReadingUnit.Ounce -> UnitConversionUtil.ouncesToKilograms(value)
                FlowsheetReadingUnit.Pound -> UnitConversionUtil.poundsToKilograms(value)
                else -> UnitConversionUtil.poundsToKilograms(value)
            }
            // Temperature comes in Celsius, and a missing unit is taken as Fahrenheit. Basal
            // body temperature (32075) is not converted here.
            32006 -> when (unit) {
                // Any unit that is not a temperature, such as Percentage, is also converted as
                // Fahrenheit.
                FlowsheetReadingUnit.DegreesCelsius -> value
                FlowsheetReadingUnit.DegreesFahrenheit -> UnitConversionUtil.fahrenheitToCelsius(value)
                else -> UnitConversionUtil.fahrenheitToCelsius(value)
            }
            // Glucose comes in millimoles per liter, and a missing or unknown unit is taken as
            // milligrams per deciliter.
            32012 -> when (unit) {
                // A unit outside these two, such as Gram reported by Health Connect, is converted
                // as milligrams per deciliter, because resolveUnit only checks validity for Google
                // Fit.
                FlowsheetReadingUnit.MillimolesPerLiter -> value
                FlowsheetReadingUnit.MilligramsPerDeciliter -> UnitConversionUtil.milligramsPerDeciliterToMillimolesPerLiter(value)
                else -> UnitConversionUtil.milligramsPerDeciliterToMillimolesPerLiter(value)
            }
            // Distance comes in meters. A null or unrecognised unit is taken as miles, and
            // Foot is also accepted here because Google Fit may report it.
            32019 -> when (unit) {
                // The four named branches are exactly the units isUnitValidFor lists for 32019, so
                // only a null unit or a unit from a source other than Google Fit reaches the miles
                // fallback. For example, Centimeter from Health Connect is read as miles.
                FlowsheetReadingUnit.Meter -> value
                FlowsheetReadingUnit.Kilometer -> UnitConversionUtil.kilometersToMeters(value)
                FlowsheetReadingUnit.Mile -> UnitConversionUtil.milesToMeters(value)
                FlowsheetReadingUnit.Foot -> UnitConversionUtil.feetToMeters(value)
                else -> UnitConversionUtil.milesToMeters(value)
            }
            else -> value
        }
    }

    /**
     * Resolves the unit to use for a reading, based on what the external source reported and what
     * is valid for this metric.
     *
     * If the source did not report a recognised unit, or Google Fit reported a unit that is not valid
     * for the metric, the metric's default unit is used instead.
     */
    @JvmStatic
    fun resolveUnit(metricCode: Int, externalUnitString: String?, externalSource: FlowsheetReadingExternalSource): FlowsheetReadingUnit? {
        // fromString receives the raw reported text, which may be null; when it yields null, the
        // code's default unit is used below.
        val parsedUnit = FlowsheetReadingUnit.fromString(externalUnitString)
        return when {
            // A parsed unit is kept as it is for every source except Google Fit, where it must
            // also pass isUnitValidFor. Because isUnitValidFor knows only five codes, a Google Fit
            // reading for any other code, such as 32005, always gets its default unit
            // (BeatsPerMinute) even when the string parsed. For example, 32000 from Google Fit
            // with a string that parses to Kilogram resolves to Inch, while the same input from
            // Health Connect stays Kilogram.
            parsedUnit != null && (externalSource != FlowsheetReadingExternalSource.GOOGLE_FIT || isUnitValidFor(metricCode, parsedUnit)) -> parsedUnit
            else -> getDefaultUnit(metricCode)
        }
    }

    /**
     * Returns null for codes without an entry, such as 32003, so resolveUnit can itself return
     * null. All 38 nutrition codes from 32026 to 32063 are covered: 32035 is kilocalories, and the
     * rest are split among grams, milligrams and micrograms. 32075 defaults to DegreesFahrenheit,
     * but convertToStandardUnit returns its value unchanged.
     */
    private fun getDefaultUnit(metricCode: Int): FlowsheetReadingUnit? = when (metricCode) {
        32000 -> FlowsheetReadingUnit.Inch
        32001 -> FlowsheetReadingUnit.Pound
        32002 -> FlowsheetReadingUnit.Pound
        32007,
        32008,
        32105 -> FlowsheetReadingUnit.MillimetersOfMercury
        32005,
        32067 -> FlowsheetReadingUnit.BeatsPerMinute
        32104 -> FlowsheetReadingUnit.Millisecond
        32069 -> FlowsheetReadingUnit.MillilitersPerKilogramPerMinute
        32019 -> FlowsheetReadingUnit.Mile
        32018 -> FlowsheetReadingUnit.Count
        32070 -> FlowsheetReadingUnit.Count
        32088 -> FlowsheetReadingUnit.Minute
        32023 -> FlowsheetReadingUnit.Count
        32004 -> FlowsheetReadingUnit.Percentage
        32009 -> FlowsheetReadingUnit.BreathsPerMinute
        32010 -> FlowsheetReadingUnit.Percentage
        32006 -> FlowsheetReadingUnit.DegreesFahrenheit
        32012 -> FlowsheetReadingUnit.MilligramsPerDeciliter
        32021 -> FlowsheetReadingUnit.KilocaloriesPerDay
        32022 -> FlowsheetReadingUnit.Kilocalories
        32079 -> FlowsheetReadingUnit.Milliliter
        32035 -> FlowsheetReadingUnit.Kilocalories
        32026, 32027, 32028, 32029, 32030,
        32032, 32033, 32034, 32036 -> FlowsheetReadingUnit.Gram
        32031, 32038, 32039, 32040, 32041, 32042,
        32046, 32050, 32051, 32052, 32054, 32055,
        32057, 32058, 32061, 32062, 32063 -> FlowsheetReadingUnit.Milligram
        32037, 32043, 32044, 32045, 32047, 32048,
        32049, 32053, 32056, 32059, 32060 -> FlowsheetReadingUnit.Microgram
        32075 -> FlowsheetReadingUnit.DegreesFahrenheit
        else -> null
    }

    // ---- Display ----

    @JvmStatic
    fun getDisplayName(metricCode: Int, context: Context): String {
        // Codes without an entry, for example 32081 to 32086, 32090 and 32100, get 0, which serves
        // as the no-string marker below. 32068 and 32104 map to the same string, so two rows can
        // show the same name.
        val resId = when (metricCode) {
            32000 -> R.string.wp_trackmyhealth_link_row_name_height
            32001 -> R.string.wp_trackmyhealth_link_row_name_weight
            32002 -> R.string.wp_trackmyhealth_link_row_name_lean_body_mass
            32003 -> R.string.wp_trackmyhealth_link_row_name_body_mass_index
            32004 -> R.string.wp_trackmyhealth_link_row_name_body_fat_percentage
            32005 -> R.string.wp_trackmyhealth_link_row_name_pulse
            32006 -> R.string.wp_trackmyhealth_link_row_name_body_temperature
            32007 -> R.string.wp_trackmyhealth_link_row_name_blood_pressure_systolic
            32008 -> R.string.wp_trackmyhealth_link_row_name_blood_pressure_diastolic
            32009 -> R.string.wp_trackmyhealth_link_row_name_respiratory_rate
            32010 -> R.string.wp_trackmyhealth_link_row_name_oxygen_saturation
            32011 -> R.string.wp_trackmyhealth_link_row_name_peripheral_perfusion_index
            32012 -> R.string.wp_trackmyhealth_link_row_name_blood_glucose
            32013 -> R.string.wp_trackmyhealth_link_row_name_electrodermal_activity
            32014 -> R.string.wp_trackmyhealth_link_row_name_blood_alcohol_content
            32015 -> R.string.wp_trackmyhealth_link_row_name_forced_vital_capacity
            32016 -> R.string.wp_trackmyhealth_link_row_name_forced_expiratory_volume
            32017 -> R.string.wp_trackmyhealth_link_row_name_peak_expiratory_flow_rate
            32018 -> R.string.wp_trackmyhealth_link_row_name_steps
            32019 -> R.string.wp_trackmyhealth_link_row_name_distance_total
            32020 -> R.string.wp_trackmyhealth_link_row_name_distance_cycling
            32021 -> R.string.wp_trackmyhealth_link_row_name_resting_calories
            32022 -> R.string.wp_trackmyhealth_link_row_name_active_calories
            32023 -> R.string.wp_trackmyhealth_link_row_name_flights_climbed
            32024 -> R.string.wp_trackmyhealth_link_row_name_number_of_times_fallen
            32025 -> R.string.wp_trackmyhealth_link_row_name_inhaler_uses
            32026 -> R.string.wp_trackmyhealth_link_row_name_dietary_total_fat
            32027 -> R.string.wp_trackmyhealth_link_row_name_dietary_polyunsaturated_fat
            32028 -> R.string.wp_trackmyhealth_link_row_name_dietary_monounsaturated_fat
            32029 -> R.string.wp_trackmyhealth_link_row_name_dietary_saturated_fat
            32030 -> R.string.wp_trackmyhealth_link_row_name_dietary_cholesterol
            32031 -> R.string.wp_trackmyhealth_link_row_name_dietary_sodium
            32032 -> R.string.wp_trackmyhealth_link_row_name_dietary_carbohydrates
            32033 -> R.string.wp_trackmyhealth_link_row_name_dietary_fiber
            32034 -> R.string.wp_trackmyhealth_link_row_name_dietary_sugar
            32035 -> R.string.wp_trackmyhealth_link_row_name_dietary_calories
            32036 -> R.string.wp_trackmyhealth_link_row_name_dietary_protein
            32037 -> R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_a
            32038 -> R.string.wp_trackmyhealth_link_row_name_dietary_thiamin
            32039 -> R.string.wp_trackmyhealth_link_row_name_dietary_riboflavin
            32040 -> R.string.wp_trackmyhealth_link_row_name_dietary_niacin
            32041 -> R.string.wp_trackmyhealth_link_row_name_dietary_pantothenic_acid
            32042 -> R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_b6
            32043 -> R.string.wp_trackmyhealth_link_row_name_dietary_biotin
            32044 -> R.string.wp_trackmyhealth_link_row_name_dietary_folic_acid
            32045 -> R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_b12
            32046 -> R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_c
            32047 -> R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_d
            32048 -> R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_e
            32049 -> R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_k
            32050 -> R.string.wp_trackmyhealth_link_row_name_dietary_calcium
            32051 -> R.string.wp_trackmyhealth_link_row_name_dietary_iron
            32052 -> R.string.wp_trackmyhealth_link_row_name_dietary_phosphorus
            32053 -> R.string.wp_trackmyhealth_link_row_name_dietary_iodine
            32054 -> R.string.wp_trackmyhealth_link_row_name_dietary_magnesium
            32055 -> R.string.wp_trackmyhealth_link_row_name_dietary_zinc
            32056 -> R.string.wp_trackmyhealth_link_row_name_dietary_selenium
            32057 -> R.string.wp_trackmyhealth_link_row_name_dietary_copper
            32058 -> R.string.wp_trackmyhealth_link_row_name_dietary_manganese
            32059 -> R.string.wp_trackmyhealth_link_row_name_dietary_chromium
            32060 -> R.string.wp_trackmyhealth_link_row_name_dietary_molybdenum
            32061 -> R.string.wp_trackmyhealth_link_row_name_dietary_chloride
            32062 -> R.string.wp_trackmyhealth_link_row_name_dietary_potassium
            32063 -> R.string.wp_trackmyhealth_link_row_name_dietary_caffeine
            32064 -> R.string.wp_trackmyhealth_basal_insulin_delivery
            32065 -> R.string.wp_trackmyhealth_bolus_insulin_delivery
            32066 -> R.string.wp_trackmyhealth_link_row_name_waist_circumference
            32067 -> R.string.wp_trackmyhealth_link_row_name_resting_heart_rate
            32068 -> R.string.wp_trackmyhealth_link_row_name_heart_rate_variability
            32069 -> R.string.wp_trackmyhealth_link_row_name_vo2_max
            32070 -> R.string.wp_trackmyhealth_link_row_name_pushes
            32071 -> R.string.wp_trackmyhealth_link_row_name_wheelchair_distance
            32072 -> R.string.wp_trackmyhealth_link_row_name_swimming_strokes
            32073 -> R.string.wp_trackmyhealth_link_row_name_swimming_distance
            32074 -> R.string.wp_trackmyhealth_link_row_name_downhill_snow_sports_distance
            32075 -> R.string.wp_trackmyhealth_link_row_name_basal_body_temperature
            32076 -> R.string.wp_trackmyhealth_link_row_name_uv_index
            32077 -> R.string.wp_trackmyhealth_link_row_name_headphone_audio_levels
            32078 -> R.string.wp_trackmyhealth_link_row_name_environmental_sound_levels
            32079 -> R.string.wp_trackmyhealth_link_row_name_water
            32080 -> R.string.wp_trackmyhealth_link_row_name_mindful_minutes
            32087 -> R.string.wp_trackmyhealth_link_row_name_toothbrushing
            32088 -> R.string.wp_trackmyhealth_link_row_name_exercise_minutes
            32089 -> R.string.wp_trackmyhealth_link_row_name_stand_minutes
            32091 -> R.string.wp_trackmyhealth_link_row_name_walking_heart_rate_average
            32092 -> R.string.wp_trackmyhealth_link_row_name_irregular_heart_rhythm_event
            32093 -> R.string.wp_trackmyhealth_link_row_name_low_heart_rate_event
            32094 -> R.string.wp_trackmyhealth_link_row_name_high_heart_rate_event
            32095 -> R.string.wp_trackmyhealth_link_row_name_walking_asymmetry
            32096 -> R.string.wp_trackmyhealth_link_row_name_double_support_time
            32097 -> R.string.wp_trackmyhealth_link_row_name_walking_step_length
            32098 -> R.string.wp_trackmyhealth_link_row_name_walking_speed
            32099 -> R.string.wp_trackmyhealth_link_row_name_walking_steadiness
            32101 -> R.string.wp_trackmyhealth_link_row_name_stair_ascent_speed
            32102 -> R.string.wp_trackmyhealth_link_row_name_stair_descent_speed
            32103 -> R.string.wp_trackmyhealth_link_row_name_six_minute_walk
            32104 -> R.string.wp_trackmyhealth_link_row_name_heart_rate_variability
            32105 -> R.string.wp_trackmyhealth_link_row_name_blood_pressure
            else -> 0
        }
        // 0 is never a valid resource ID, and getString would throw Resources.NotFoundException
        // for it, so unknown codes come back as an empty name instead.
        return if (resId != 0) context.getString(resId) else ""
    }

    /**
     * Ignores both arguments and returns an empty string for every metric code.
     */
    @JvmStatic
    fun getEmptyDisplayUnit(metricCode: Int, context: Context): String = ""

    /**
     * Returns 0 for codes without an icon, such as 32003, so callers must treat 0 as no drawable.
     * Several metrics share a drawable: 32001, 32002 and 32004 use metric_weight, 32005, 32067 and
     * 32104 use metric_pulse, and all 38 nutrition codes use metric_dietary.
     */
    @JvmStatic
    fun getMetricIcon(metricCode: Int): Int = when (metricCode) {
        32000 -> R.drawable.metric_height
        32001,
        32002,
        32004 -> R.drawable.metric_weight
        32005,
        32067,
        32104 -> R.drawable.metric_pulse
        32006 -> R.drawable.metric_temperature
        32075 -> R.drawable.metric_temperature
        32007 -> R.drawable.metric_bloodpressure
        32008 -> R.drawable.metric_bloodpressure
        32105 -> R.drawable.metric_bloodpressure
        32010 -> R.drawable.metric_blooddrop
        32012 -> R.drawable.metric_glucose
        32018 -> R.drawable.metric_steps
        32070 -> R.drawable.metric_wheelchair
        32019 -> R.drawable.metric_running
        32021,
        32022 -> R.drawable.metric_flame
        32023 -> R.drawable.metric_stairs
        32009,
        32069 -> R.drawable.metric_lungs
        32079 -> R.drawable.metric_water
        32088 -> R.drawable.metric_exercise
        32026, 32027, 32028, 32029, 32030, 32031, 32032, 32033, 32034, 32035,
        32036, 32037, 32038, 32039, 32040, 32041, 32042, 32043, 32044, 32045,
        32046, 32047, 32048, 32049, 32050, 32051, 32052, 32053, 32054, 32055,
        32056, 32057, 32058, 32059, 32060, 32061, 32062, 32063 -> R.drawable.metric_dietary
        else -> 0
    }

    // ---- Source availability ----

    @JvmStatic
    fun hasGoogleFitSource(metricCode: Int): Boolean =
        !StringUtils.isNullOrEmpty(getDataSourceId(metricCode))

    /**
     * True for exactly the codes listed in getRecordClass, including every nutrition code, so it
     * also decides Health Connect support in isSupportedBySource.
     */
    @JvmStatic
    fun hasHealthConnectRecord(metricCode: Int): Boolean =
        getRecordClass(metricCode) != null

    /**
     * Narrower than hasHealthConnectRecord: only the four codes with an aggregate in
     * getAggregateMetric qualify, and each of them also has a record class.
     */
    @JvmStatic
    fun hasAggregateMetric(metricCode: Int): Boolean =
        getAggregateMetric(metricCode) != null

    /**
     * Support for each source comes from that source's own lookup, so a code can be supported by
     * one source and not another. For example, 32015 is true only for BLUETOOTH_LOW_ENERGY, and
     * 32021 only for HEALTH_CONNECT. Any other source value returns false.
     */
    @JvmStatic
    fun isSupportedBySource(metricCode: Int, source: FlowsheetReadingExternalSource): Boolean = when (source) {
        FlowsheetReadingExternalSource.GOOGLE_FIT -> hasGoogleFitSource(metricCode)
        FlowsheetReadingExternalSource.HEALTH_CONNECT -> hasHealthConnectRecord(metricCode)
        FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY -> isBleMetric(metricCode)
        else -> false
    }

    /**
     * Returns true if the given [unit] is one that Google Fit is expected to report for this metric.
     * Metrics not listed here always return false.
     */
    fun isUnitValidFor(metricCode: Int, unit: FlowsheetReadingUnit?): Boolean = when (metricCode) {
        // A null unit is never in these lists, so it gives false. For each of the five codes, the
        // accepted units are exactly the ones convertToStandardUnit handles by name, so a unit
        // that passes here always converts through a named branch rather than a fallback.
        32000 -> unit in listOf(FlowsheetReadingUnit.Meter, FlowsheetReadingUnit.Centimeter, FlowsheetReadingUnit.Foot, FlowsheetReadingUnit.Inch)
        32001 -> unit in listOf(FlowsheetReadingUnit.Kilogram, FlowsheetReadingUnit.Pound, FlowsheetReadingUnit.Ounce)
        32006 -> unit in listOf(FlowsheetReadingUnit.DegreesCelsius, FlowsheetReadingUnit.DegreesFahrenheit)
        32012 -> unit in listOf(FlowsheetReadingUnit.MillimolesPerLiter, FlowsheetReadingUnit.MilligramsPerDeciliter)
        // Foot is accepted for distance as well as for height, while Centimeter is accepted only
        // for height and Kilometer only for distance.
        32019 -> unit in listOf(FlowsheetReadingUnit.Meter, FlowsheetReadingUnit.Foot, FlowsheetReadingUnit.Kilometer, FlowsheetReadingUnit.Mile)
        else -> false
    }

    /**
     * Returns true if the metric can be read over Bluetooth Low Energy.
     */
    fun isBleMetric(metricCode: Int): Boolean = when (metricCode) {
        // Fifteen codes qualify. 32015, 32016 and 32017 have neither a Google Fit source nor a
        // Health Connect record, so Bluetooth Low Energy is the only source that supports them;
        // each of the other twelve also has a Health Connect record, and most have a Google Fit
        // source as well.
        32000,
        32001,
        32002,
        32004,
        32005,
        32006,
        32007,
        32008,
        32009,
        32010,
        32012,
        32015,
        32016,
        32017,
        32105 -> true
        else -> false
    }
}
