package epic.mychart.android.library.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader;
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingsSyncResult;
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetMetricMapper;
import epic.mychart.android.library.prelogin.ServerRegistry;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;
import epic.mychart.android.library.pushnotifications.NotificationActivity;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions for working with notifications
 */
public class NotificationUtil {

    /**
     * Group key used when a caller has no organization. Branded apps that are not multi-instance
     * get the fixed default, and so does any app with no current server. Otherwise the current
     * server's ID is returned, normalized so it matches keys normalized elsewhere in this class.
     */
    public static final String getDefaultOrgId() {
        String defaultId = "epic.mychart";
        if (MyChartManager.isBrandedApp() && !MyChartManager.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.MULTI_INSTANCE))
            return defaultId;

        if (WebServer.currentServer == null)
            return defaultId;

        defaultId = WebServer.currentServer.getId();
        return StringUtils.normalize(defaultId);
    }

    /**
     * Extra holding the Intent to launch when the notification is tapped.
     */
    public static final String LaunchIntentExtraKey = "epic.mychart.android.library.utilities.NotificationUtil#launchintent";
    public static final String ActionExtraKey = "epic.mychart.android.libraries.utilities.NotificationUtil#action";
    public static final String RemoteMessageExtraKey = "epic.mychart.android.library.utilities.NotificationUtil#remotemessage";
    public static final String ApplicationErrorKey = "ApplicationError";
    // Identifies the WPR used to initialize the NotificationActivity.
    public static final String WprIdKey = "epic.mychart.android.library.utilities.NotificationUtil#wprid";
    // Identifies the deep link URL to be opened in the NotificationActivity.
    public static final String DeepLinkUrlKey = "epic.mychart.android.library.utilities.NotificationUtil#deeplinkurl";
    public static final String H2GPPAsynNotificationsKey = "H2GPPAsynNotifications";
    public static final String OrgIdExtraKey = "epic.mychart.android.library.utilities.NotificationUtil#orgid";
    public static final String IsGroupSummaryKey = "epic.mychart.android.library.utilities.NotificationUtil#isGroupSummary";


    /**
     * Channel IDs persist on the device. Renaming one creates a second channel and leaves the old
     * one in the system settings.
     */
    private static final String TODO_CHANNEL_ID = "wp_todo_notification_channel";
    private static final String VIDEO_VISIT_CHANNEL_ID = "wp_video_visit_notification_channel";
    /**
     * IDs 50000 to 50006 are fixed. Posting again with the same ID and a null tag replaces the
     * earlier notification instead of adding one. Group summaries use 60000 and up (see
     * notificationIdFor).
     */
    private static final int SYNC_ERROR_NOTIFICATION_ID = 50000;
    private static final int APPLICATION_ERROR_NOTIFICATION_ID = 50004;
    private static final int APPOINTMENT_ARRIVAL_NOTIFICATION_ID = 50005;
    private static final int BLUETOOTH_SERVICE_NOTIFICATION_ID = 50006;
    public static final int VIDEO_CALL_WAITROOM_NOTIFICATION_ID = R.id.wp_VideoCallNotification;


    // Private constructor disables instantiation.
    private NotificationUtil() {
    }

    /**
     * Posts the waiting-room notification under one fixed ID with no tag, so a repeat call
     * replaces it rather than stacking. An empty org falls back to the default before normalizing.
     * The notification is not grouped and gets no summary.
     */
    public static void sendVideoVisitWaitRoomNotification(Context context, Appointment appt) {

        String orgId = appt.getOrganizationInfo().getOrganizationID();

        if (TextUtil.isNullOrEmpty(orgId)) {
            orgId = "epic.mychart";
        }
        orgId = StringUtils.normalize(orgId);
        String channelId = ensureVideoVisitChannel(context);
        int notificationId = NotificationUtil.VIDEO_CALL_WAITROOM_NOTIFICATION_ID;
        // Tapping opens the waiting room. Auto-cancel and the timestamp are both on.
        Notification notification = NotificationUtil.buildNotificationWithoutActions(context,
                channelId, orgId,
                false,
                notificationId, TelehealthWaitingRoomActivity.createIntent(context,appt), Intent.FLAG_ACTIVITY_NEW_TASK,
                MyChartManager.getApplicationName(context), context.getResources().getString(R.string.wp_videovisit_waitroom_backgroundmsg),
                true, true, null);
        NotificationUtil.postNotificationNoGroup(context, notificationId, notification);
    }

    /**
     * Posts nothing when the result yields no error message. Otherwise the metric's unit, if there
     * is one, is appended after a space: message "X" with unit "Y" becomes "X Y". Each call adds a
     * separate notification (see showGeneralNotification).
     */
    public static void showSyncResultNotification(Context context, FlowsheetReadingsSyncResult result, Integer flowsheetMetricId, String orgId, String title) {
        String message = result.getErrorMessage(context, title);
        if (StringUtils.isNullOrEmpty(message))
            return;
        if (flowsheetMetricId != null) {
            String displayUnit = FlowsheetMetricMapper.getEmptyDisplayUnit(flowsheetMetricId, context);
            if (!StringUtils.isNullOrEmpty(displayUnit))
                message += " " + displayUnit;
        }
        showGeneralNotification(context, message, orgId, null);
    }

    /**
     * The app name and the metric's display name are formatted into the message. Tapping opens
     * HealthLinksActivity through NotificationActivity.
     */
    public static void showHealthConnectSecurityNotification(Context context, Integer flowsheetMetricId, String orgId) {
        showHealthLinksError(context, context.getString(R.string.wp_health_connect_sync_security_exception_message,
                MyChartManager.getApplicationName(context),
                FlowsheetMetricMapper.getDisplayName(flowsheetMetricId, context)), orgId);
    }

    /**
     * Uses the fixed sync-error ID with no tag, so a later error replaces the earlier one rather
     * than adding a second. No group summary is posted.
     */
    public static void showHealthLinksNotification(Context context, String errorMessage, String orgId) {
        // Ensure the channel exists.
        String channelId = ensureGeneralChannel(context);

        Intent intent = new Intent(context, HealthLinksActivity.class);
        if (TextUtil.isNullOrEmpty(orgId)) {
            orgId = "epic.mychart";
        }
        orgId = StringUtils.normalize(orgId);


        Notification notification = buildNotificationWithoutActions(context,
                channelId, orgId, false,
                SYNC_ERROR_NOTIFICATION_ID, intent, Intent.FLAG_ACTIVITY_NEW_TASK,
                MyChartManager.getApplicationName(context), errorMessage, true, false, null);



        postNotificationNoGroup(context, SYNC_ERROR_NOTIFICATION_ID, notification);
    }

    public static void showHealthLinksError(Context context, String errorMessage, String orgId) {
        Intent intent = new Intent(context, HealthLinksActivity.class);
        showGeneralNotification(context, errorMessage, orgId, intent);
    }

    /**
     * Every call adds a new notification, so nothing already shown is replaced. A random UUID is
     * the tag and a random int is the ID. A null intentToLaunch leaves the notification with no
     * tap action. The summary for the org's group is refreshed afterwards.
     */
    public static void showGeneralNotification(Context context, String errorMessage, String orgId, Intent intentToLaunch) {
        if (TextUtil.isNullOrEmpty(orgId)) {
            orgId = "epic.mychart";
        }
        orgId = StringUtils.normalize(orgId);
        String id = randomUuid();
        String channelId = ensureHealthDataChannel(context);
        int notificationId = randomRequestCode();
        Notification notification = buildNotificationWithoutActions(context,
                channelId, orgId,
                false,
                notificationId, intentToLaunch, Intent.FLAG_ACTIVITY_NEW_TASK,
                MyChartManager.getApplicationName(context), errorMessage, true, false, null);

            postNotificationWithSummary(context, id, notificationId, notification);
    }

    /**
     * A non-empty orgId is put on the intent. A null one is replaced by the default only for
     * grouping, so the intent then carries no org. An empty one is kept as is. The fixed ID means
     * only one application error shows at a time.
     */
    public static void showApplicationErrorNotification(Context context, String channelId, String errorMessage, String orgId) {
        Intent intent = new Intent(context, NotificationActivity.class); // Always route through NotificationActivity.
        intent.putExtra(NotificationUtil.ApplicationErrorKey, true);
        if (!StringUtils.isNullOrEmpty(orgId)) {
            intent.putExtra(OrgIdExtraKey, orgId);
        }
        if (orgId == null){
            orgId = getDefaultOrgId();
        }

        Notification notification = buildNotificationWithoutActions(context, channelId, orgId, false, APPLICATION_ERROR_NOTIFICATION_ID, intent, Intent.FLAG_ACTIVITY_NEW_TASK,
                MyChartManager.getApplicationName(context), errorMessage, true, false, null);

        NotificationUtil.postNotificationNoGroup(context, APPLICATION_ERROR_NOTIFICATION_ID, notification);
    }

    /**
     * Creates a notification for Phonebook Update complete including messaging with success and error values.
     *
     * @param context            The context.
     * @param totalAccounts      The number of accounts.
     * @param successOrgNames    comma seperated org names that are updated successfully.
     * @param errorOrgNames      comma seperated org names that are not updated.
     * @param applicationName    The application name.
     * @param wpr                The web path root.
     * @param deepLinkUrl        The deep link URL to be opened in the NotificationActivity.
     */
    public static void showCommunityUpdateNotification(Context context, String totalAccounts, String successOrgNames, String errorOrgNames, String applicationName,
                                                       String wpr, String deepLinkUrl) {
        // Both lists empty means nothing was updated and nothing failed, so nothing is posted.
        boolean isSuccessOrgNamesEmpty = StringUtils.isNullOrEmpty(successOrgNames);
        boolean isErrorOrgNamesEmpty = StringUtils.isNullOrEmpty(errorOrgNames);
        if (isSuccessOrgNamesEmpty && isErrorOrgNamesEmpty) {
            return;
        }
        // Ensure the channel exists.
        String category = ensureGeneralChannel(context);

        Intent intentToLaunch = new Intent(context, NotificationActivity.class); // Always route through NotificationActivity.
        String notificationTitle;
        // Success-only title. The other two branches cover error-only and mixed results.
        if (!isSuccessOrgNamesEmpty && isErrorOrgNamesEmpty) {
            notificationTitle = context.getString(R.string.wp_community_update_complete_notification_title,
                    totalAccounts, successOrgNames, applicationName, context.getString(R.string.wp_community_tap_view_view_message));
            // A single org (no comma separation) gets the extra values needed to open its deep link.
            if (!successOrgNames.contains(",") && WebServer.currentServer != null) {
                // These extras are added only when there are no errors and a current server
                // exists. The org extra is the current server's ID, not wpr.
                intentToLaunch.putExtra(H2GPPAsynNotificationsKey, true);
                intentToLaunch.putExtra(WprIdKey, wpr);
                intentToLaunch.putExtra(DeepLinkUrlKey, deepLinkUrl);
                intentToLaunch.putExtra(OrgIdExtraKey, WebServer.currentServer.getId());
            }
        } else if (isSuccessOrgNamesEmpty) {
            notificationTitle = context.getString(R.string.wp_community_update_complete_with_error_notification_title,
                    totalAccounts, errorOrgNames, applicationName, context.getString(R.string.wp_community_tap_view_view_message));
        } else {
            notificationTitle = context.getString(R.string.wp_community_update_complete_with_success_and_error_notification_title,
                    totalAccounts, successOrgNames, errorOrgNames, applicationName, context.getString(R.string.wp_community_tap_view_view_message));
        }
        int notificationId = randomRequestCode();

        // The group follows the default org, not any of the updated orgs.
        String orgId = getDefaultOrgId();

        String id = randomUuid();
        Notification notification = buildNotificationWithoutActions(context,
                category, orgId,
                false,
                notificationId, intentToLaunch, Intent.FLAG_ACTIVITY_NEW_TASK,
                MyChartManager.getApplicationName(context), notificationTitle, true, false, null);

        postNotificationWithSummary(context, id, notificationId, notification);
    }

    /**
     * Any int, negatives included. It serves both as the notification ID and as the PendingIntent
     * request code. PendingIntents whose intents differ only in extras are shared per request
     * code, so distinct codes keep each notification's launch extras apart.
     */
    private static int randomRequestCode() {
        Random random = new Random();
        return random.nextInt();
    }

    /**
     * The caller supplies the ID and channel. The group comes from the payload's customer ID and,
     * unlike other paths here, is not normalized. It is posted without a summary.
     */
    public static void showRemoteMessageNotification(Context context, String channelId, int notificationId, int notificationFlags, String applicationName, String messageBody, RemoteMessage remoteMessage) {
        Intent intentToLaunch = IntentFactory.createRemoteMessageIntent(context, remoteMessage);
        String orgId =  getCustomerIdFromMessage(remoteMessage);
        Notification notification = buildNotification(context, channelId, orgId, notificationId, intentToLaunch, notificationFlags, applicationName, messageBody);
        NotificationUtil.postNotificationNoGroup(context, notificationId, notification);
    }

    /**
     * Reads customerID from the JSON "payload" entry and keeps the part after its last dash. A
     * missing payload, bad JSON or a missing customerID all give the default org.
     */
    private static String getCustomerIdFromMessage(RemoteMessage remoteMessage){
        String payload = remoteMessage.getData().get("payload");
        if (payload != null) {
            try {
                JSONObject jsonObject = new JSONObject(payload);
                String customerId = jsonObject.getString("customerID");
                return getIdSuffix(customerId);
            } catch (JSONException e) {
                System.err.println(e.getMessage());
            }
            return "epic.mychart";
        }
        return "epic.mychart";
    }

    /**
     * Returns the part of the ID after the last dash.
     *
     * @return The suffix, or an empty string if there is none.
     */
    public static String getIdSuffix(String notificationId) {
        // "a-b-42" gives "42". "42" (no dash) and "42-" (nothing after the dash) both give "".
        int dash = notificationId.lastIndexOf('-');

        if (dash >= 0) {
            String id = notificationId.substring(dash + 1);

            if (!StringUtils.isNullOrEmpty(id))
                return id;
        }

        // Else: invalid ID.
        return "";
    }

    private static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds a notification based on the parameters with the specified category.
     *
     * @param context    The context.
     * @param channelId  The notification category.
     * @param notificationTitle The title of the notification.
     * @param text       The description of the notification.
     * @param orgId The org-id to use for looking-up groups and building the group summary.
     */
    public static Notification buildNotification(Context context, String channelId, String orgId, int notificationId, Intent intentToLaunch,int notificationFlags, String notificationTitle, String text) {
        // No actions, not a summary, auto-cancel on, no timestamp, default icon.
        return buildNotificationWithoutActions(context, channelId, orgId, false, notificationId, intentToLaunch, notificationFlags, notificationTitle, text, true, false, null);
    }

    /**
     * Builds the ongoing Bluetooth service notification.
     *
     * @param context       The context.
     * @param orgId         The org-id used as the notification group.
     * @param isBluetoothOn Whether Bluetooth is powered on.
     */
    public static Notification buildBluetoothServiceNotification(Context context, String orgId, boolean isBluetoothOn) {
        // No tap intent is attached and the flags are 0. It is not auto-cancelled and shows a
        // timestamp. The fixed ID lets the caller post the on/off text over the same notification.
        // This method only builds it; the caller posts it.
        if (TextUtil.isNullOrEmpty(orgId)) {
            orgId = "epic.mychart";
        }
        orgId = StringUtils.normalize(orgId);
        String applicationName = MyChartManager.getApplicationName(context);
        String title = context.getString(R.string.wp_bluetooth_service_notification_title);
        String text = isBluetoothOn ? context.getString(R.string.wp_bluetooth_service_notification_message, applicationName)
                : context.getString(R.string.wp_bluetooth_powered_off_notification);
        return buildNotificationWithoutActions(context, ensureBluetoothChannel(context), orgId, false,
                BLUETOOTH_SERVICE_NOTIFICATION_ID, null, 0, title, text, false, true, R.drawable.wp_icon_bluetooth);
    }

    /**
     * Builds the ongoing appointment arrival notification.
     *
     * @param context       The context.
     * @param usesBluetooth Whether arrival is detected via Bluetooth.
     * @param orgId         The org-id used as the notification group.
     */
    public static Notification buildAppointmentArrivalNotification(Context context, boolean usesBluetooth, String orgId) {
        // Same shape as the Bluetooth notification: fixed ID, no tap intent, not auto-cancelled,
        // timestamp shown. Only the text depends on usesBluetooth.
        if (TextUtil.isNullOrEmpty(orgId)) {
            orgId = "epic.mychart";
        }
        orgId = StringUtils.normalize(orgId);
        return buildNotificationWithoutActions(context, ensureAppointmentArrivalChannel(context), orgId, false,
                APPOINTMENT_ARRIVAL_NOTIFICATION_ID, null, 0,
                context.getString(R.string.wp_appointment_arrival_notification_content_title),
                context.getString(usesBluetooth ? R.string.wp_appointment_arrival_notification_content_text_bluetooth
                        : R.string.wp_appointment_arrival_notification_content_text),
                false, true, R.drawable.wp_icon_location);
    }

    /**
     * Builds a notification based on the parameters with the specified category.
     *
     * @param context    The context.
     * @param channelId  The notification category.
     * @param notificationTitle The title of the notification.
     * @param text       The description of the notification.
     * @param groupKey   The group this notification belongs to.
     * @param intentToLaunch (Optional) An Intent that will be launched when clicking on the notification.
     * @param actions (Optional) Dictionary containing actions that should be performed when the user
     *                clicks on the notification in the status bar or on the notification drop-down.
     *                Dictionary keys should match the actions that the NotificationActivity looks for
     *                when starting. Dictionary values should be titles to be display to the user.
     * @param autoCancel Whether the notification should cancel after being selected or not.
     * @param showTimeStamp Whether the notification should show the timestamp.
     * @param icon       An optional icon to use instead of the default.
     */
    private static Notification buildNotificationBuilder(Context context, String channelId, String groupKey, Boolean isGroupSummary, int notificationId, Intent intentToLaunch,
                                                        Integer notificationFlags, String notificationTitle, String text,
                                                        Map<String, String> actions, boolean autoCancel, boolean showTimeStamp, Integer icon) {
        // Only builds the notification; the caller posts it. notificationId doubles as the tap
        // PendingIntent's request code, and action intents take the codes that follow.
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId);

        if (intentToLaunch != null) {
            // Immutable is always set. Caller flags are OR-ed in as given.
            int flags = PendingIntent.FLAG_IMMUTABLE;

            if (notificationFlags != null)
                flags |= notificationFlags;

            // The target intent rides inside as an extra, so NotificationActivity decides how to
            // open it.
            Intent intent = new Intent(context, NotificationActivity.class); // Always route through NotificationActivity.


            intent.putExtra(LaunchIntentExtraKey, intentToLaunch);
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, flags));
        }

        // The Title and Text.
        builder.setContentTitle(notificationTitle);
        builder.setContentText(text);

        // The org extra is left off for an empty key and for the default "epic.mychart" group.
        boolean includeOrganization = !StringUtils.isNullOrEmpty(groupKey) && !groupKey.equals("epic.mychart");

        if (actions != null) {
            // Add "actions" if there are any actions to perform
            for (String action : actions.keySet()) {
                // Entries with an empty action or title are skipped without using up a request
                // code.
                if (StringUtils.isNullOrEmpty(action)) {
                    continue;
                }
                String title = actions.get(action);
                if (StringUtils.isNullOrEmpty(title)) {
                    continue;
                }
                Intent intent = new Intent(context, NotificationActivity.class); // Always route through NotificationActivity.
                intent.putExtra(ActionExtraKey, action);
                if (includeOrganization) {
                    intent.putExtra(OrgIdExtraKey, groupKey);
                }
                // Each action gets its own request code, so its ActionExtraKey is not merged into
                // another action's PendingIntent. FLAG_CANCEL_CURRENT drops any earlier
                // PendingIntent with that code so the new extras apply. For example, ID 10 with
                // two actions uses codes 10 and 11.
                builder.addAction(
                        0,
                        title,
                        PendingIntent.getActivity(context, notificationId++, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
            }
        }

        // A null key leaves the notification ungrouped. An empty key is still set.
        if (groupKey != null) {
            builder.setGroup(groupKey);
        }

        // The summary form is used only when a key is present and the summary flag is true.
        // Everything else takes the other branch.
        if (groupKey != null && Boolean.TRUE.equals(isGroupSummary) ) {
            builder.setGroupSummary(true);
            builder.setStyle(
                    new androidx.core.app.NotificationCompat.InboxStyle()
                            .setBigContentTitle(notificationTitle)
                            .setSummaryText(notificationTitle));
        } else {
            // Large notifications should use text to prevent truncation
            builder.setStyle(
                    new androidx.core.app.NotificationCompat.BigTextStyle()
                            .bigText(text));
        }

        builder.setShowWhen(showTimeStamp);
        builder.setAutoCancel(autoCancel);
        // A null icon falls back to the branding icon.
        builder.setSmallIcon(Objects.requireNonNullElse(icon, R.drawable.branding_notification_icon));

        // The accent color applies only to branded apps, and only when the color resource
        // resolves.
        if (MyChartManager.isBrandedApp()) {
            Integer colorInt = ColorUtil.getColorOrNull(context, R.color.Branding_NotificationColor);

            if (colorInt != null)
                builder.setColor(colorInt);
        }

        return builder.build();
    }

    /**
     * Builds a notification based on the parameters with the specified category.
     *
     * @param context   The context.
     * @param channelId The notification category.
     * @param title     The title of the notification.
     * @param text      The description of the notification.
     * @param groupKey  The group this notification belongs to.
     * @param intentToLaunch (Optional) An Intent that will be launched when clicking on the notification.
     * @param autoCancel Whether the notification should cancel after being selected or not.
     * @param showTimeStamp Whether the notification should show the timestamp.
     * @param icon      An optional icon to use instead of the default.
     */
    private static Notification buildNotificationWithoutActions(Context context, String channelId, String groupKey, Boolean isGroupSummary, int notificationId, Intent intentToLaunch,
                                                        Integer notificationFlags, String title, String text,
                                                        boolean autoCancel, boolean showTimeStamp, Integer icon) {
        // Same as buildNotificationBuilder with no actions.
        return buildNotificationBuilder(context, channelId, groupKey, isGroupSummary, notificationId, intentToLaunch, notificationFlags, title, text, null, autoCancel, showTimeStamp, icon);
    }

    /**
     * Tag plus ID identify a notification, so posting the same pair again replaces it. Nothing is
     * posted when there is no NotificationManager. groupKey is passed as the tag; the actual
     * grouping comes from the notification itself.
     */
    private static void postNotification(
            @NonNull Context context, @Nullable String groupKey, int notificationId, @NonNull Notification notification
    ) {
        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager != null) {
            notificationManager.notify(groupKey, notificationId, notification);
        }
    }

    /**
     * Adds the notification to a group and updates the group summary.
     */
    private static void postNotificationWithSummary(
            @NonNull Context context, @Nullable String groupKey, int notificationId, @NonNull Notification notification
    ) {
        // Posts first so the group count taken for the summary includes this notification.
        postNotification(context, groupKey, notificationId, notification);
        refreshGroupSummary(context, notification);
    }

    private static void postNotificationNoGroup(
            @NonNull Context context, int notificationId, @NonNull Notification notification
    ) {
        // Null tag, so the ID alone identifies it.
        postNotification(context, null, notificationId, notification);
    }

    /**
     * Creates and shows a notification with the specified title and text.
     *
     * @param context            The context.
     * @param notificationTitle  The title of the notification.
     * @param text               The description of the notification.
     * @param intentToLaunch     (Optional) An Intent that will be launched when clicking on the notification.
     */
    public static void showNotification(Context context, int notificationId, Intent intentToLaunch, int notificationFlags, String notificationTitle, String text) {
        // Ensure the channel exists.
        String channelId = ensureGeneralChannel(context);
        // The default org sets the group, but no summary is posted on this path.
        String orgId = getDefaultOrgId();
        showNotificationWithOrg(context, notificationId, channelId, orgId, intentToLaunch, notificationFlags, notificationTitle, text);
    }

    /**
     * Uses the caller's ID with a null tag, so repeat calls with the same ID replace the
     * notification.
     */
    public static void showNotificationWithOrg(Context context, int notificationId,  String channelId, String orgId,Intent intentToLaunch, int notificationFlags, String notificationTitle, String text) {
        Notification notification = buildNotification(context, channelId, orgId, notificationId, intentToLaunch, notificationFlags, notificationTitle, text);
        NotificationUtil.postNotificationNoGroup(context, notificationId, notification);
    }

    /**
     * Creates and shows a notification with the specified text.
     *
     * @param context            The context.
     * @param text               The description of the notification.
     * @param orgId              The org-id used as the notification group.
     * @param actions            (Optional) Dictionary containing actions that should be performed when the user
     *                           clicks on the notification in the status bar or on the notification drop-down.
     *                           Dictionary keys should match the actions that the NotificationActivity looks for
     *                           when starting. Dictionary values should be titles to be display to the user.
     */
    public static void showActionNotification(Context context, String text, String orgId, Map<String, String> actions) {
        // Like showGeneralNotification, each call adds a new notification and refreshes the org's
        // summary. It has no tap intent; only the action buttons open NotificationActivity.
        if (TextUtil.isNullOrEmpty(orgId)) {
            orgId = "epic.mychart";
        }
        orgId = StringUtils.normalize(orgId);

        // Ensure the channel exists.
        String channelId = ensureHealthDataChannel(context);

        String id = randomUuid();
        int notificationId = randomRequestCode();
        Notification notification = buildNotificationBuilder(context,
                channelId, orgId, false,
                notificationId, null, null,
                MyChartManager.getApplicationName(context), text, actions, true, false, null);

        postNotificationWithSummary(context, id, notificationId, notification);
    }

    /**
     * Called for every group found by refreshAllGroups, including null, which postGroupSummary
     * ignores.
     */
    private static void refreshGroup(@NonNull Context context, @Nullable String groupKey) {
            postGroupSummary(context, groupKey);
    }

    /**
     * Post a group summary notification representing the current group.
     */
    private static void postGroupSummary(@NonNull Context context, @Nullable String groupKey) {
        // No group, no summary
        if (TextUtil.isNullOrEmpty(groupKey)) {
            return ;
        }

        // The count covers every active notification in this group, including an existing summary.
        int notificationCount = countGroupNotifications(context, groupKey);

        // A summary is only needed for two or more notifications.
        if (notificationCount < 2) {
            return ;
        }

        // If the summary is up to date, leave it.
        if (hasGroupSummary(context, groupKey)) {
            // An existing summary is kept only while its title still equals the current org name;
            // otherwise it is rebuilt. A title built while no phonebook was cached is "", so it is
            // rebuilt once a name is found.
            Optional<Notification> groupSummary = Arrays.stream(getGroupNotifications(context, groupKey))
                    .filter(NotificationUtil::isGroupSummary)
                    .findFirst();

            if (groupSummary.isPresent() && getOrganizationName(groupKey).equals(groupSummary.get().extras.getString(Notification.EXTRA_TITLE))) {
                return ;
            }
        }

        Notification groupSummary = buildGroupSummary(context, ensureGeneralChannel(context), groupKey);
        // Posted with a null tag and the group's ID, so a rebuilt summary replaces the previous
        // one. It always goes on the general channel.
        postNotification(context, null, notificationIdFor(groupKey), groupSummary);
    }

    /**
     * Returns a phonebook-derived organization name associated with the specified
     * group key.
     */
    private static String getOrganizationName(@Nullable String groupKey) {
        // Branded apps that are not multi-instance, and a missing cached phonebook, both give "".
        // That empty title then also serves as the summary text.
        if (MyChartManager.isBrandedApp() && !MyChartManager.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.MULTI_INSTANCE)) {
            return "";
        }
        ParsedResultList<WebServer> phonebook = PhonebookCache.getCachedPhonebook();

        if (phonebook == null) {
            return "";
        }

        Optional<WebServer> pnidServer = Optional.empty();

        // If the ServerRegistry doesn't contain the exact key that was used as the group,
        // look for a registered ID that matches it.
        if (!ServerRegistry.getRegisteredOrgIds().contains(groupKey)) {
            // Case-insensitive match against registered server IDs, followed by an exact ID match
            // in the phonebook.
            String pnidUrl = ServerRegistry.getRegisteredOrgIds().stream()
                    .filter(server -> NotificationUtil.isSameOrganization(groupKey, server))
                    .findFirst()
                    .orElseGet(String::new);

            // Find that server within the phonebook.
            if (!TextUtil.isNullOrEmpty(pnidUrl)) {
                pnidServer = phonebook.getResults().stream()
                        .filter(server -> NotificationUtil.serverIdEquals(pnidUrl, server))
                        .findFirst();
            }
        }

        // If that didn't work, fall back to matching the group with the phonebook item.
        if (!pnidServer.isPresent()) {
            // Exact match of the group key against phonebook server IDs.
            pnidServer = phonebook.getResults().stream()
                    .filter(server -> NotificationUtil.serverIdMatches(groupKey, server))
                    .findFirst();
        }

        // Another fall-back search.
        if (!pnidServer.isPresent()) {
            // The same search ignoring case.
            pnidServer = phonebook.getResults().stream()
                    .filter(server -> NotificationUtil.serverUrlMatches(groupKey, server))
                    .findFirst();
        }

        // "" when no phonebook entry matches.
        return pnidServer
                .map(WebServer::getOrganizationName)
                .orElse("");
    }

    private static boolean isSameOrganization(@NonNull String groupKey, @NonNull String serverId) {
        return StringUtils.areEqual(serverId, groupKey, true);
    }

    private static boolean serverIdEquals(@NonNull String serverId, @NonNull WebServer server) {
        return server.getId().equals(serverId);
    }

    /**
     * Compares server IDs, ignoring case.
     */
    private static boolean serverUrlMatches(@NonNull String serverUrl, @NonNull WebServer server) {
        return StringUtils.areEqual(server.getId(), serverUrl, true);
    }

    /**
     * Exact, case-sensitive ID comparison.
     */
    private static boolean serverIdMatches(@NonNull String serverId, @NonNull WebServer server) {
        return server.getId().equals(serverId);
    }

    /**
     * Return the notification ID used for a group summary.
     */
    private static int notificationIdFor(@NonNull String key) {
        // Numeric keys map to 60001 + key, so "5" gives 60006. Every non-numeric key shares 60000,
        // so only one such summary can be shown at a time.
        int id;
        try {
            id = Integer.parseInt(key);
        } catch (NumberFormatException ex) {
            // Defaults to 60000 when the key is not a number.
            return 60000;
        }

        return 60001 + id;
    }

    /**
     * Returns a grouped notification for the specified org.
     */
    private static Notification buildGroupSummary(Context context, String channelId, String groupKey) {
        // The summary is titled with the organization registered for this group.
        String title = getOrganizationName(groupKey);

        // Tapping the summary opens NotificationActivity with the group's org and the summary flag
        // set.
        Intent intentToLaunch = new Intent(context, NotificationActivity.class); // Always route through NotificationActivity.
        intentToLaunch.putExtra(OrgIdExtraKey, groupKey);
        intentToLaunch.putExtra(IsGroupSummaryKey, true);

        // Title and text are both the org name, which postGroupSummary compares to decide whether
        // to rebuild. Not auto-cancelled.
        Notification summary = buildNotificationWithoutActions(context,
                channelId, groupKey,
                true,
                notificationIdFor(groupKey), intentToLaunch, Intent.FLAG_ACTIVITY_NEW_TASK,
                title,
                title,
                false, false, null);

        return summary;
    }

    public static NotificationManager getNotificationManager(@NonNull Context context) {
        // May be null. The ensure methods then return an empty channel ID, and posting is skipped.
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * Creates the channels that push notifications are posted on.
     */
    public static void initializeNotifications(Context context) {
        ensureGeneralChannel(context);
        ensureTodoChannel(context);
        ensureHealthDataChannel(context);
    }

    public static String ensureAppointmentArrivalChannel(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return "";
        }

        // Channel settings are applied only when the channel is first created. An existing channel
        // is returned unchanged, since Android keeps the user's choices for it. This channel is
        // silent (no sound, a single zero vibration) and hidden on the lock screen.
        String channelId = "wp_appt_arrival_notification_channel";
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            String name = context.getString(R.string.wp_appointment_arrival_notification_channel_name);
            String description = context.getString(R.string.wp_appointment_arrival_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            channel.setVibrationPattern(new long[]{0L});
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    private static String ensureVideoVisitChannel(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return "";
        }

        String channelId = VIDEO_VISIT_CHANNEL_ID;
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            String name = context.getString(R.string.wp_videovisit_notification_category_name);
            // Low importance, private on the lock screen, no badge.
            int importance = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    public static String ensureBluetoothChannel(Context context) {
        String channelId = "wp_bluetooth_notification_channel";
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return "";
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            String name = context.getString(R.string.wp_bluetooth_service_notification_channel_name);
            String description = context.getString(R.string.wp_bluetooth_service_notification_channel_description);
            // High importance with no lights.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    public static String ensureTodoChannel(Context context) {
        String channelId = TODO_CHANNEL_ID;
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return "";
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            String name = context.getString(R.string.wp_todo_notification_category_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(channelId, name, importance);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    public static String ensureHealthDataChannel(Context context) {
        String channelId = "wp_health_data_notification_channel";
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return "";
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            String name = context.getString(R.string.wp_health_data_notification_category_name);
            // High importance with no lights.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(channelId, name, importance);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    public static String ensureGeneralChannel(Context context) {
        String channelId = "wp_general_notification_channel";
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return "";
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            String name = context.getString(R.string.wp_general_notification_category_name);
            // Default importance. Group summaries are also posted on this channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(channelId, name, importance);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * Returns null in three cases: the app reports no network, DEBUG_url is absent or null, or
     * DEBUG_focusWPR is missing (the JSONException is logged). A missing application API does not
     * block parsing. Failure simulation is on only for exactly "1"; an absent flag counts as "0".
     */
    public static PushNotificationDeepLinkLoader.PushLinkInfo parseDebugDeeplink(JSONObject payload) {
        IApplicationComponentAPI applicationAPI = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        PushNotificationDeepLinkLoader.PushLinkInfo pushLinkInfo = null;
        if (applicationAPI != null && !applicationAPI.isDebugBuild()) {
            return pushLinkInfo;
        }

        try {
            if (!payload.isNull("DEBUG_url")) {
                String url, wpr, simulateFailedHourglass;
                boolean simulateFailed;
                url = payload.getString("DEBUG_url");
                wpr = payload.getString("DEBUG_focusWPR");
                simulateFailedHourglass = !payload.isNull("DEBUG_simulateFailedDetailsService") ? payload.getString("DEBUG_simulateFailedDetailsService") : "0";
                simulateFailed = "1".equals(simulateFailedHourglass);
                pushLinkInfo = new PushNotificationDeepLinkLoader.PushLinkInfo(url, wpr, simulateFailed);
            }
        }
            catch(JSONException eDebug) {
                Log.e("JSONException", eDebug.toString());
            }

        return pushLinkInfo;
    }

    public static void refreshAllGroups(@NonNull Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager == null) {
            return;
        }

        // Determine all groups
        Notification[] allNotifications = getActiveNotifications(context);
        // Ungrouped notifications add null to the set, which is ignored downstream.
        Set<String> allGroups = new HashSet<>();
        for (Notification notification : allNotifications) {
            allGroups.add(notification.getGroup());
        }

        // Refresh each group
        allGroups.forEach(
                group -> refreshGroup(context, group)
        );
    }

    private static void refreshGroupSummary(@NonNull Context context, @NonNull Notification notification) {
        // Ungrouped notifications get no summary.
        if (notification.getGroup() == null ) {
            return ;
        }

        postGroupSummary(context, notification.getGroup());
    }

    /**
     * The Notification objects of this app's active notifications.
     */
    private static Notification[] getActiveNotifications(@NonNull Context context) {
        return Arrays.stream(getNotificationManager(context).getActiveNotifications())
                .map(StatusBarNotification::getNotification)
                .toArray(NotificationUtil::newNotificationBuffer);
    }

    private static Notification[] newNotificationBuffer(int size) {
        return new Notification[size];
    }

    private static Notification[] newNotificationArray(int size) {
        return new Notification[size];
    }

    private static Notification[] getGroupNotifications(Context context, @NonNull String groupKey) {
        return Arrays.stream(getActiveNotifications(context))
                .filter(not -> NotificationUtil.isInGroup(groupKey, not))
                .toArray(NotificationUtil::newNotificationArray);
    }

    private static boolean hasGroupSummary(Context context, @NonNull String groupKey) {
        Notification[] notifications = getGroupNotifications(context, groupKey);
        return Arrays.stream(notifications).anyMatch(NotificationUtil::isGroupSummary);
    }

    private static int countGroupNotifications(Context context, @NonNull String groupKey) {
        return getGroupNotifications(context, groupKey).length;
    }

    private static boolean isInGroup(@NonNull String groupKey, @NonNull Notification notification) {
        return Objects.equals(notification.getGroup(), groupKey);
    }

    private static boolean isGroupSummary(@NonNull Notification notification) {
        return (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    private static void cancelIfSingle(NotificationManager notificationManager, String groupKey, Integer count) {
        // Counts include any summary in the group. Only groups with one or fewer active
        // notifications have their summary cancelled, using the null tag and ID that
        // postGroupSummary used.
        if (count > 1) {
            return ;
        }

        notificationManager.cancel(notificationIdFor(groupKey));
    }

    /**
     * Cancels every notification this app has posted.
     */
    public static void clearAll(@NonNull Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public static void cancelSingleGroupNotifications(@NonNull Context context) {
        Notification[] notifications = getActiveNotifications(context);
        Map<String, Integer> groupCounts = new HashMap<>();
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            return;
        }

        Set<String> summaryGroups = new HashSet<>();
        for (Notification notification : notifications) {
            String groupKey = notification.getGroup();
            groupCounts.merge(groupKey, 1, Integer::sum);
            if (isGroupSummary(notification)) {
                summaryGroups.add(groupKey);
            }
        }

        // Only groups whose own summary is showing are considered, since non-numeric groups share
        // one summary ID.
        groupCounts.forEach(
                (key, count) -> {
                    if (key != null && summaryGroups.contains(key)) {
                        cancelIfSingle(notificationManager, key, count);
                    }
                }
        );
    }
}
