package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Represents notification preferences in the feed.
 */
public class NotificationPreferencesFeedItem extends FeedItem {
    /**
     * The action URI for confirming the notification preferences
     */
    public static final String NOTIFICATION_PREFERENCES_CONFIRM_ACTION_URI = "epichttp://notificationPreferences/confirmAction";

    // region Fields

    @SerializedName("Email")
    private String _email;

    /**
     * Both values are kept as the server sent them; nothing here formats or checks them.
     */
    @SerializedName("Phone")
    private String _phone;

    // endregion Fields

    // region Public API Methods

    /**
     * Gets the email address for notifications
     *
     * @return The email address
     */
    public String getEmail() {
        return _email;
    }

    /**
     * Gets the phone number for notifications
     *
     * @return The phone number
     */
    public String getPhone() {
        return _phone;
    }

    /**
     * Only the standard layout is replaced; promoted layouts still come from FeedItem.
     */
    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_notification_preferences;
    }

    // endregion Public API Methods
}
