/*
 * Lists measurement units for flowsheet readings, each with a canonical string that toString
 * returns and zero or more synonyms. fromString turns free text into a unit. It compares the raw
 * input with each canonical string while ignoring case, and compares the TextUtil.normalize form
 * of the input with the synonyms by exact match. The constants are checked in declaration order
 * and the first match wins, so a string listed under two constants resolves to the earlier one.
 */
package epic.mychart.android.library.externalaccounts.shared.enums

import epic.mychart.android.library.utilities.TextUtil

/**
 * Represents the unit of measurement for a FlowsheetReading value.
 */
enum class FlowsheetReadingUnit(private val unitString: String, vararg val synonyms: String) {

    // Length and distance measurements
    Inch("in", "inch", "inches"),
    Foot("ft", "foot", "feet"),
    Mile("mi", "mile", "miles"),
    Meter("m", "meter", "meters"),
    Centimeter("cm", "centimeter", "centimeters"),
    Kilometer("km", "kilometer", "kilometers"),

    // Weight and mass measurements
    Ounce("oz", "ounce", "ounces"),
    Pound("lb", "pound", "pounds"),
    /**
     * The escaped synonyms are the micro sign form here and the degree-sign forms for the
     * temperature units.
     */
    Microgram("mcg", "\u03bcg", "microgram", "micrograms"),
    Milligram("mg", "milligram", "milligrams"),
    Gram("g", "gram", "grams"),
    Kilogram("kg", "kilogram", "kilograms"),

    // Temperature measurements
    DegreesFahrenheit("degF", "\u00b0f", "fahrenheit"),
    DegreesCelsius("degC", "\u00b0c", "celsius"),

    // Blood glucose measurements
    MillimolesPerLiter("mmol/L", "mmol", "mmoll"),
    MilligramsPerDeciliter("mg/dL", "mgdl"),

    // Power measurements
    Watts("W", "watt", "watts", "J/s", "J/sec", "joules/second"),
    Kilowatts("kW", "kilowatt", "kilowatts"),

    // Energy measurements
    KilocaloriesPerHour("kcal/hr", "kilocalories/hour"),
    KilocaloriesPerDay("kcal/d", "kilocalories/day"),
    Calories("cal", "calorie", "calories"),
    Joules("J", "joule", "joules"),
    Kilocalories("kcal", "kilocalorie", "kilocalories"),
    Kilojoules("kJ", "kilojoule", "kilojoules"),

    // Volume measurements
    FluidOunce("fl_oz_us", "fl oz", "fluid ounce", "fluid ounces"),
    Milliliter("mL", "milliliter", "milliliters"),
    Liter("L", "liter", "liters"),

    /**
     * Count, BreathsPerMinute and MillimetersOfMercury have no synonyms, so only their canonical
     * string, in any case, resolves to them.
     */
    Count("count"),
    Percentage("%", "percent", "percentage"),
    CountPerMinute("1/min", "count/min"),

    BeatsPerMinute("beats/min", "bpm"),
    BreathsPerMinute("breaths/min"),
    LitersPerMinute("L/min", "liters/min"),
    MillilitersPerKilogramPerMinute("mL/kg/min", "ml/min/kg", "ml/(kg*min)", "ml/(min*kg)"),

    // Blood pressure measurements
    MillimetersOfMercury("mmHg"),

    // Sleep measurements
    Minute("min", "minute", "minutes"),
    Second("s", "sec", "second", "seconds"),
    Millisecond("ms", "millisecond", "milliseconds"),

    // All body composition measurements
    KilogramsPerSquareMeter("kg/m^2", "kg/m2", "kg/(m*m)")
    /**
     * The semicolon ends the constant list before the members.
     */
    ;

    /**
     * Prints the abbreviation instead of the constant name; for example Microgram prints "mcg".
     */
    override fun toString(): String = unitString

    companion object UnitLookup {
        fun fromString(unit: String?): FlowsheetReadingUnit? {
            // Null, empty or whitespace-only input returns null without normalizing.
            if (unit.isNullOrBlank()) return null
            val normalizedUnit = TextUtil.normalize(unit)

            // Canonical checks use full-string equality, so "m" matches Meter and not Minute
            // ("min"); "KG" matches Kilogram because case is ignored.
            FlowsheetReadingUnit.values().forEach { unitValue ->
                if (unitValue.unitString.equals(unit, ignoreCase = true) ||
                    unitValue.synonyms.contains(normalizedUnit)
                ) {
                    return unitValue
                }
            }
            return null
        }
    }
}
