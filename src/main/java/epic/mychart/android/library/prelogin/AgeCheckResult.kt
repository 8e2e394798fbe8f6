package epic.mychart.android.library.prelogin

/**
 * Result of the age verification computation.
 */
sealed class AgeCheckResult {
    /**
     * Also returned for self-submitted builds.
     */
    data object Allowed : AgeCheckResult()
    /**
     * Holds the blocking code, 2, 3 or 4.
     */
    data class Blocked(
        val status: Int?
    ) : AgeCheckResult()

    data class Error(
        val exception: Exception
    ) : AgeCheckResult()
}
