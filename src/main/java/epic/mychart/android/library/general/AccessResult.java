package epic.mychart.android.library.general;

/**
 * Whether a person may open a feature or deep link, and if not, why not. The first four share their names
 * with the API's WPAccessResult.
 */
public enum AccessResult {
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SERVER_UPDATE,
    MISSING_SECURITY,
    SECURITY_NOT_LOADED,
    MENUS_NOT_LOADED,
    FEATURE_SETTING_DISABLED,
    FEATURE_DEPRECATED,
    MISSING_APP_PERMISSION,
    MISSING_CLIENT_COMPONENT,
    DEVICE_VERSION_NOT_SUPPORTED,
    UNKNOWN_ERROR
}
