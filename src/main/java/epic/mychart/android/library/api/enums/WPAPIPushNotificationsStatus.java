package epic.mychart.android.library.api.enums;

/**
 * Whether push notifications are on for this device and user.
 */
public enum WPAPIPushNotificationsStatus {
    ON,
    OFF,
    NOT_SUPPORTED
}
