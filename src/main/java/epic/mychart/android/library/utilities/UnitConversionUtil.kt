package epic.mychart.android.library.utilities

/**
 * Converts readings from the units devices report into metric units.
 */
object UnitConversionUtil {
    private const val METERS_PER_INCH = 0.0254
    private const val METERS_PER_FOOT = 0.3048
    private const val METERS_PER_MILE = 1609.344
    private const val KILOGRAMS_PER_POUND = 0.45359237
    private const val KILOGRAMS_PER_OUNCE = KILOGRAMS_PER_POUND / 16

    /** Milligrams of glucose per decilitre in one millimole per litre (glucose: 180.156 g/mol). */
    private const val GLUCOSE_MG_PER_DL_PER_MMOL_PER_L = 18.0156

    @JvmStatic fun centimetersToMeters(value: Double): Double = value / 100

    @JvmStatic fun feetToMeters(value: Double): Double = value * METERS_PER_FOOT

    @JvmStatic fun inchesToMeters(value: Double): Double = value * METERS_PER_INCH

    @JvmStatic fun kilometersToMeters(value: Double): Double = value * 1000

    @JvmStatic fun milesToMeters(value: Double): Double = value * METERS_PER_MILE

    @JvmStatic fun ouncesToKilograms(value: Double): Double = value * KILOGRAMS_PER_OUNCE

    @JvmStatic fun poundsToKilograms(value: Double): Double = value * KILOGRAMS_PER_POUND

    @JvmStatic fun fahrenheitToCelsius(value: Double): Double = (value - 32) * 5 / 9

    @JvmStatic
    fun milligramsPerDeciliterToMillimolesPerLiter(value: Double): Double = value / GLUCOSE_MG_PER_DL_PER_MMOL_PER_L
}
