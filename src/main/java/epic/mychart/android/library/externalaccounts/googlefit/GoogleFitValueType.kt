package epic.mychart.android.library.externalaccounts.googlefit

/**
 * How a Google Fit data point holds its value: valueTypeString is the field name of the value in
 * the Fitness REST API's point values.
 */
enum class GoogleFitValueType(val valueTypeString: String) {
    INTEGER_VALUE("intVal"),
    FLOAT_POINT_VALUE("fpVal")
}
