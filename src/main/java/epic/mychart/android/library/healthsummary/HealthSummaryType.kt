package epic.mychart.android.library.healthsummary

/**
 * The tabs of the health summary, each with the value its "tab" URL query parameter takes.
 */
enum class HealthSummaryType(val urlQueryParameter: String) {
    Allergies("allergies"),
    Immunizations("immunizations"),
    HealthIssues("healthissues"),
}
