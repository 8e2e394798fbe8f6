package epic.mychart.android.library.externalaccounts.googlefit

/**
 * Tokens received from Google for a linked Google Fit account. The expiration time is in epoch
 * milliseconds.
 */
class GoogleFitLinkResult(
    val accessToken: String?,
    val expirationTime: Long,
    val refreshToken: String?
)
