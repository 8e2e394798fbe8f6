package epic.mychart.android.library.api.enums;

/**
 * The result of turning push notifications on or off.
 */
public enum WPAPISetPushNotificationsStatusResult {
    TURNED_ON,
    TURNED_OFF,
    FAILED_TO_TURN_ON,
    FAILED_TO_TURN_OFF,
    NOT_SUPPORTED
}
