package epic.mychart.android.library.utilities

/**
 * Converts readings from the metric units Google Fit reports (meters, kilograms, degrees Celsius, millimoles per litre)
 * into the unit that a flowsheet row takes, the first unit of each name: the caller
 * (FlowsheetMetricMapper.convertToStandardUnit) keeps a metric value as it is and converts it for any other unit. For
 * example centimetersToMeters(1.8) is 180, the centimeters in 1.8 meters.
 */
object UnitConversionUtil {
    private const val METERS_PER_INCH = 0.0254
    private const val METERS_PER_FOOT = 0.3048
    private const val METERS_PER_MILE = 1609.344
    private const val KILOGRAMS_PER_POUND = 0.45359237
    private const val KILOGRAMS_PER_OUNCE = KILOGRAMS_PER_POUND / 16

    /** Milligrams of glucose per decilitre in one millimole per litre (glucose: 180.156 g/mol). */
    private const val GLUCOSE_MG_PER_DL_PER_MMOL_PER_L = 18.0156

    @JvmStatic fun centimetersToMeters(meters: Double): Double = meters * 100

    @JvmStatic fun feetToMeters(meters: Double): Double = meters / METERS_PER_FOOT

    @JvmStatic fun inchesToMeters(meters: Double): Double = meters / METERS_PER_INCH

    @JvmStatic fun kilometersToMeters(meters: Double): Double = meters / 1000

    @JvmStatic fun milesToMeters(meters: Double): Double = meters / METERS_PER_MILE

    @JvmStatic fun ouncesToKilograms(kilograms: Double): Double = kilograms / KILOGRAMS_PER_OUNCE

    @JvmStatic fun poundsToKilograms(kilograms: Double): Double = kilograms / KILOGRAMS_PER_POUND

    @JvmStatic fun fahrenheitToCelsius(celsius: Double): Double = celsius * 9 / 5 + 32

    @JvmStatic
    fun milligramsPerDeciliterToMillimolesPerLiter(millimolesPerLiter: Double): Double = millimolesPerLiter * GLUCOSE_MG_PER_DL_PER_MMOL_PER_L
}
