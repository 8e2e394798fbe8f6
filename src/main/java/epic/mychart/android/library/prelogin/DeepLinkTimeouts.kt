package epic.mychart.android.library.prelogin

/**
 * How long the launch waits for a step before going on without it, the same 20 seconds
 * DeepLinkManager gives a deep link to load.
 */
object DeepLinkTimeouts {
    private const val TIMEOUT_MILLIS = 20 * 1000L

    fun timeoutMillis(): Long = TIMEOUT_MILLIS
}
