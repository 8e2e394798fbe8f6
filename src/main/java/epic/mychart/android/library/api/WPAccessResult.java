package epic.mychart.android.library.api;

/**
 * Result of checking whether a MyChart feature can be accessed.
 */
public enum WPAccessResult {

    /**
     * The user is authorized to access this feature and it is
     * supported by the server.
     */
    ACCESS_ALLOWED,

    /**
     * The user is not authenticated with MyChart and therefore cannot access the feature.
     */
    NOT_AUTHENTICATED,

    /**
     * The feature is not supported by the currently accessed server.
     */
    MISSING_SERVER_UPDATE,

    /**
     * The user is not permitted access to this feature.
     */
    MISSING_SECURITY,
}
