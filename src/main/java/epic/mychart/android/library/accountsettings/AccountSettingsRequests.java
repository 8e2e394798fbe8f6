package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2016;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.pushnotifications.RegistrationIntentService;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.FirebaseInitializer;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.LoginAvailability;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * A helper class for building account settings request.
 */
public final class AccountSettingsRequests {

    /**
     * Private constructor so this object can't be instantiated.
     */
    private AccountSettingsRequests() {}

    /**
     * Request a user's patient preferences.
     * @param callback The callback for when the request is complete.
     * @return The AsyncTask making the request.
     */
    public static AsyncTask fetchPatientPreferences(final PreferencesCallback callback)
    {
        // The response callback runs after the request finishes and gets the raw XML string. With
        // a null callback, errors are dropped and the response is never parsed.
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback()
        {
            @Override
            public void onError(MyChartError result)
            {
                if (callback != null)
                {
                    callback.onError(result);
                }
            }

            @Override
            public void onResponse(Object obj)
            {
                // The response for this request is always taken as XML text, so a non-String
                // result would throw here.
                String xml = (String) obj;
                if (callback != null)
                {
                    // Only the first GetPrefsResponse element is parsed, and only when someone is
                    // listening for it.
                    GetPatientPreferencesResponse result = XmlUtils.parseFirstObject(xml,
                            "GetPrefsResponse",
                            GetPatientPreferencesResponse.class);
                    callback.onPreferencesLoaded(result);
                }
            }
        });

        // Set the namespace
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        // The request has no body. The namespace set above has to be in place before this call
        // sends it.
        task.getWithTimeout("preferences/getPatientPreferences", -1);
        return task;
    }

    /**
     * Save a patient's review of their notification preferences.
     * @param email The patient's new email.
     * @param phone The patient's new cellular phone.
     * @param callback The callback for when the save is complete.
     * @return The AsyncTask making the save request.
     */
    public static AsyncTask savePreferencesReview(String email, String phone, final SavePreferencesReviewCallback callback)
    {
        // A successful response does not mean the review was saved. The Success flag inside it
        // picks onReviewSaved or onReviewFailed.
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback()
        {
            @Override
            public void onError(MyChartError result)
            {
                if (callback != null)
                {
                    callback.onError(result);
                }
            }

            @Override
            public void onResponse(Object obj)
            {
                String xml = (String) obj;
                if (callback != null)
                {
                    SaveNotificationPreferencesResponse result = XmlUtils.parseFirstObject(xml, "PreferencesReviewAlertResponse",
                            SaveNotificationPreferencesResponse.class);

                    // The result is read without a null check, so a response with no
                    // PreferencesReviewAlertResponse element is not handled here.
                    if (result.getSuccess())
                    {
                        callback.onReviewSaved(result.getHasMismatchedEmail(), result.getHasMismatchedPhone(), result.getContactVerificationDisabled());
                    }
                    else
                    {
                        // On failure only the phone validity is reported. The email mismatch flags
                        // are used only on the success path.
                        callback.onReviewFailed(result.getIsPhoneValid());
                    }
                }
            }
        });

        // Set the namespace
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        // Building the XML can throw before anything is sent. In that case onError is called and
        // null is returned instead of a task.
        try
        {
            // Build the request and execute the AT
            String requestXml = buildSavePreferencesReviewRequest(email, phone);
            task.postWithTimeout("preferences/savePreferencesReview", requestXml, -1);
            return task;
        }
        catch (IOException e)
        {
            if (callback != null)
            {
                callback.onError(new MyChartError(e));
            }
        }

        // Callers must handle null, which comes back only when the request body could not be
        // built.
        return null;
    }

    /**
     * Builds the request used for the Save Notification Preferences request.
     * @param email The user's new email.
     * @param phone The user's new phone number.
     * @return The XML string representation of the Save Notification Preferences request.
     */
    private static String buildSavePreferencesReviewRequest(String email, String phone) throws IOException
    {
        // The writer uses the same 2016 namespace as the task, so the body and the endpoint agree.
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);
        writer.startDocument();

        // Build the root tag.
        writer.startTag("PreferencesReviewAlertRequest");

        // Write the user's email
        writer.writeElement("Email", email);

        // Write the user's phone number
        writer.writeElement("Phone", phone);

        // Global SMTP and SMS notifications are always turned off.
        writer.writeElement("AllSMTPNotifications", Boolean.toString(false));
        // These two flags are written as literal "false" on every save, whatever the current
        // settings are.
        writer.writeElement("AllSMSNotifications", Boolean.toString(false));

        // Close the tag and return the xml string
        writer.endTag("PreferencesReviewAlertRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Builds the body for auth/device/save in the 2016 namespace. Every element except PublicKey
     * is always written.
     */
    private static String buildSaveDeviceRequest(Device device, boolean suppressDeviceCreation) throws IOException
    {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);
        // Begin the xml
        writer.startDocument();
        writer.startTag("SaveDeviceRequest");

        // Add the device ID
        writer.writeElement("ID", device.getId());

        // Add the app ID
        writer.writeElement("AppID", device.getAppId());

        // Add the PN token
        writer.writeElement("PNToken", device.getPnToken());

        // Add the device name
        writer.writeElement("DeviceName", device.getName());

        // Add the PN Status
        if (device.getPnStatus() != Device.PnStatus.UNKNOWN)
        {
            // Known statuses are sent as their backing integer. UNKNOWN is never sent and becomes
            // OFF below.
            writer.writeElement("PNStatus", Integer.toString(device.getPnStatus().getBackingInt()));
        }
        else
        {
            writer.writeElement("PNStatus", Integer.toString(Device.PnStatus.OFF.getBackingInt()));
        }

        // Always reported as a non-development build.
        writer.writeElement("IsDevBuild", "false");

        // Add the OS Version
        writer.writeElement("OSVersion", device.getOsVersion());

        // Add the sender ID
        writer.writeElement("SenderID", device.getSenderId());

        // Add suppress device creation
        writer.writeElement("SuppressDeviceCreation", Boolean.toString(suppressDeviceCreation));

        // Tell the server whether or not arrival is enabled on this device
        writer.writeElement("ArrivalFeatureStatus", Integer.toString(LocationUtil.getArrivalFeatureStatus().getValue()));

        // Add the detailed push notification status
        writer.writeElement("DetailedPNStatus", Integer.toString(device.getDetailedPnStatus().getBackingInt()));

        // The PublicKey element is left out entirely when the key is null or empty, rather than
        // sent as an empty element.
        if (!TextUtil.isNullOrEmpty(device.getPublicKey()))
        {
            writer.writeElement("PublicKey", device.getPublicKey());
        }

        // Tag and return
        writer.endTag("SaveDeviceRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Registers this device for push notifications if push notifications are enabled.
     * @param context The context.
     * @param showErrors Whether a Google Play Services error dialog may be shown.
     * @param callback The callback for when the registration cannot be started.
     */
    public static void registerForPushNotifications(Context context, boolean showErrors, final RegistrationCallback callback)
    {
        // When push notifications are off for this server or brand, nothing happens and the
        // callback is not called.
        if (isPushNotificationsEnabled())
        {
            String senderId;
            if (FirebaseInitializer.hasSenderId(context))
            {
                senderId = FirebaseInitializer.getSenderId(context);
            }
            else
            {
                // Without a configured sender ID this fixed value is used. It is not empty, so the
                // check below passes.
                senderId = "YOUR_SENDER_ID";
            }

            // An empty sender ID ends registration silently, without calling the callback.
            if (!TextUtil.isNullOrEmpty(senderId))
            {
                // The sender ID is stored on the device singleton before the registration work is
                // enqueued.
                ThisDevice.getDevice().setSenderId(senderId);
                // Registration work starts only when Play Services reports success. The check may
                // show a resolution dialog.
                if (isPlayServicesAvailable(context, showErrors))
                {
                    RegistrationIntentService.enqueueWork(context, new Intent(context, RegistrationIntentService.class));
                    NotificationUtil.initializeNotifications(context);
                    return;
                }

                // The failure callback fires only in this one case: push is enabled and a sender
                // ID exists, but Play Services is unavailable.
                if (callback != null)
                {
                    callback.onRegistrationFailed();
                }
            }
        }
    }

    /**
     * Save the device to the server.
     * @param callback The callback for when the save is complete.
     */
    public static void saveDevice(final Device device, final boolean suppressDeviceCreation, final SaveDeviceCallback callback)
    {
        // Execute the thread.
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback()
        {
            @Override
            public void onError(MyChartError result)
            {
                if (callback != null)
                {
                    callback.onError(result);
                }
            }

            @Override
            public void onResponse(Object obj)
            {
                // The response is checked as raw text, not parsed into an object.
                String xml = (String)obj;

                if (callback != null)
                {
                    // Remove any spaces from the xml attributes
                    xml = TextUtil.removeSpaces(xml);

                    // Check if we were successful
                    if (xml.contains(">true</success>"))
                    {
                        callback.onSaveSucceeded();
                    }
                    else
                    {
                        callback.onSaveFailed();
                    }
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        try
        {
            // Build the request
            String requestXml = buildSaveDeviceRequest(device, suppressDeviceCreation);

            // Errors and results come back only through the callback. Nothing is returned to the
            // caller.
            task.postWithTimeout("auth/device/save", requestXml, -1);
        }
        catch (IOException e)
        {
            if (callback != null)
            {
                callback.onError(new MyChartError(e));
            }
        }
    }

    /**
     * List the devices registered on the server.
     * @param callback The callback for when the list is complete.
     */
    public static void listDevices(final DeviceListCallback callback)
    {
        // The list response arrives already parsed, so the result is cast to ParsedResultList
        // instead of being read as XML.
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback()
        {
            @Override
            public void onError(MyChartError result)
            {
                if (callback != null)
                {
                    callback.onError(result);
                }
            }

            @Override
            public void onResponse(Object obj)
            {
                if (callback != null)
                {
                    callback.onDevicesLoaded((ParsedResultList<Device>) obj);
                }
            }
        });

        //- Set the namespace
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);

        // - Execute the thread.
        task.getListWithTimeout("auth/device/list", null, Device.class, "Device", -1);
    }

    /**
     * Builds the body for auth/device/add in the 2015 namespace, matching the task that sends it.
     * The device fields are nested inside a Device element.
     */
    private static String buildAddDeviceRequest(String username, String password, Device device, String ssoUsernameForCache) throws IOException
    {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2015_Service);
        // Begin the xml
        writer.startDocument();
        writer.startTag("AddDeviceRequest");

        // Add the username and password
        writer.writeElement("Username", username);

        // The password goes into the request body as given.
        writer.writeElement("Password", password);

        //Add the device
        writer.startTag("Device");

        writer.writeElement("Name", device.getName());

        // Add the device ID
        writer.writeElement("ID", device.getId());

        // Add the device type
        writer.writeElement("Model", device.getModel());

        // Add the app ID
        writer.writeElement("AppID", device.getAppId());

        writer.endTag("Device");

        // Add SSO Credentials
        writer.writeElement("SsoUsernameForCache", ssoUsernameForCache);

        // Tag and return
        writer.endTag("AddDeviceRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Add the device to the server.
     * @param username The username to send in the request body
     * @param password The password to send in the request body
     * @param device The device to register with the server
     * @param callback The callback for when the save is complete.
     */
    public static void addDevice(final String username, final String password, final Device device, final AddDeviceCallback callback)
    {
        // A null or empty SSO username is turned into "", so the SsoUsernameForCache element is
        // always written.
        String ssoUsernameForCache = WPUser.getCurrentUser().getSsoUsernameForCache();
        if (TextUtil.isNullOrEmpty(ssoUsernameForCache))
        {
            ssoUsernameForCache = "";
        }

        // Execute the thread.
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback()
        {
            @Override
            public void onError(MyChartError result)
            {
                if (callback != null)
                {
                    callback.onError(result);
                }
            }

            @Override
            public void onResponse(Object obj)
            {
                String xml = (String) obj;

                if (callback != null)
                {
                    // The raw XML goes to the caller unparsed. Deciding success is left to the
                    // callback.
                    callback.onAddDeviceResponse(xml);
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);

        try
        {
            // Build the request
            String requestXml = buildAddDeviceRequest(username, password, device, ssoUsernameForCache);

            task.postWithTimeout("auth/device/add", requestXml, -1);
        }
        catch (IOException e)
        {
            if (callback != null)
            {
                callback.onError(new MyChartError(e));
            }
        }
    }

    /**
     * The same uid is written twice: once as the only entry of DeviceIDs and once inside
     * DeviceToDelete, together with the app ID.
     */
    private static String buildRemoveDevicesRequest(String uid, String appId) throws IOException
    {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2015_Service);
        // Begin the xml
        writer.startDocument();
        writer.startTag("RemoveDevicesRequest");

        // Create and add the device IDs
        writer.startTag("DeviceIDs");
        // The ID list is written as array "string" elements in the Arrays serialization namespace,
        // not in the request namespace.
        writer.writeElementWithUri("string", uid, "http://schemas.microsoft.com/2003/10/Serialization/Arrays", false);
        writer.endTag("DeviceIDs");

        //Add the device
        writer.startTag("Devices");
        writer.startTag("DeviceToDelete");

        // Add the device ID
        writer.writeElement("ID", uid);

        // Add the app ID
        writer.writeElement("AppID", appId);

        writer.endTag("DeviceToDelete");

        writer.endTag("Devices");

        // Tag and return
        writer.endTag("RemoveDevicesRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Removes the device with the specified UID from the server.
     * @param uid The uid of the device to remove.
     * @param appId The app ID of the device to remove
     * @param callback The callback for when the save is complete.
     */
    public static void removeDevice(String uid, String appId, final RemoveDeviceCallback callback)
    {
        // Execute the thread.
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback()
        {
            @Override
            public void onError(MyChartError result)
            {
                if (callback != null)
                {
                    callback.onError(result);
                }
            }

            @Override
            public void onResponse(Object obj)
            {
                String xml = (String) obj;

                if (callback != null)
                {
                    // Remove any spaces from the xml attributes
                    xml = TextUtil.removeSpaces(xml);

                    // Check if we were successful
                    if (xml.contains(">true</success>"))
                    {
                        callback.onRemoveSucceeded();
                    }
                    else
                    {
                        callback.onRemoveFailed();
                    }
                }
            }
        });

        // Device removal uses the 2015 namespace, like add and list. Only device save uses 2016.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);

        try
        {
            // Build the request
            String requestXml = buildRemoveDevicesRequest(uid, appId);

            task.postWithTimeout("auth/device/remove", requestXml, -1);
        }
        catch (IOException e)
        {
            if (callback != null)
            {
                callback.onError(new MyChartError(e));
            }
        }
    }

    /**
     * Utility function for whether or not push notifications are available.
     * @return Whether or not push notifications are available.
     */
    public static boolean isPushNotificationAvailable()
    {

		// True if either push notifications or arrival is enabled, even when the other one is off.
		return isPushNotificationsEnabled() || LocationUtil.isArrivalEnabledForAnyUser();
    }

    /**
     * Whether secondary login (and the push set-up offered with it) is enabled: before a login, as the organization
     * chosen (or the app) allows it; after it, as the user's server does.
     */
    public static boolean isSecondaryLoginEnabled() {
        return LoginAvailability.isSecondaryLoginEnabled();
    }

    /**
     * Utility function for determining whether or not biometric login should be allowed.
     * @param context The context.
     * @param currentServer The current web server being communicated with.
     * @return Whether or not biometrics should be used to log in.
     */
    public static boolean isBiometricLoginAvailable(Context context, WebServer currentServer) {
        // Checks run left to right and stop at the first false one. A stored username is required,
        // so biometrics stay off until one is saved for this server. currentServer must not be
        // null.
        return LoginAvailability.isSecondaryLoginEnabled() &&
                BiometricUtils.isBiometricAvailable(context) &&
                ThisDevice.hasFingerprint(currentServer.getOrganizationId()) &&
                !TextUtil.isNullOrEmpty(ThisDevice.getStoredUsername(currentServer.getOrganizationId()));
    }

    /**
     * Whether the required services are available.
     * @param context The context.
     * @param showErrors Whether an error dialog may be shown.
     * @return Whether the required services are available.
     */
    public static boolean isPlayServicesAvailable(Context context, boolean showErrors) {
        boolean isPlayServicesAvailable = false;
        // Returns true only when Play Services reports SUCCESS. Showing the dialog never changes
        // the result to true.
        GoogleApiAvailability notificationService = GoogleApiAvailability.getInstance();
        int connectionResult = notificationService.isGooglePlayServicesAvailable(context);

        if (connectionResult == ConnectionResult.SUCCESS) {
            isPlayServicesAvailable = true;
        } else {
            // If the error can be resolved by the user and errors may be shown, show the error dialog.
            if (notificationService.isUserResolvableError(connectionResult) && context instanceof Activity && showErrors) {
                notificationService.getErrorDialog((Activity) context, connectionResult, 9000).show();
            }
        }
        return isPlayServicesAvailable;
    }

    /**
     * Whether or not a web server is associated with this device.
     * @param currentServer The current web server.
     * @return Whether a web server is associated with this device.
     */
    public static boolean isServerFeatureAvailable(WebServer currentServer)
    {
        // This returns false unless the feature is supported, turned on for this server, and a
        // username is stored for it. currentServer must not be null.
        return LoginAvailability.isPasscodeLoginEnabled() &&
                ThisDevice.hasPasscode(currentServer.getOrganizationId()) &&
                !TextUtil.isNullOrEmpty(ThisDevice.getStoredUsername(currentServer.getOrganizationId()));
    }

    /**
     * Whether or not the Communication Preferences features should be enabled
     * @return True if the required feature bit is enabled and the user has the required security point
     */
    public static boolean isCommunicationPreferencesEnabled() {
        // This needs both the 2022 feature bit and the PATIENTPREFERENCES security point of the
        // current user.
        boolean hasFeatureBits =  WPUser.hasFeatureBit(EpicServicesAvailable2022.MO_COMMUNICATION_PREFERENCES);
        boolean hasSecurityPoints = WPUser.checkUserSecurityPoint("PATIENTPREFERENCES", WPUser.getCurrentUser());
        return hasFeatureBits && hasSecurityPoints;
    }

    /**
     * Whether or not the password change feature should be enabled.
     * @return Whether or not the password change feature should be enabled.
     */
    public static boolean isPasswordChangeEnabled()
    {
        return WPUser.hasFeatureBit(EpicServicesAvailable2017.PASSWORD_SERVICES) && WPUser.checkUserSecurityPoint("PASSWORDCHANGE", WPUser.getCurrentUser());
    }

    /**
     * Whether or not push notifications are enabled for the current web server.
     * @return Whether or not push notifications are enabled for the current web server.
     */
    public static boolean isPushNotificationsEnabled()
    {
        return WPUser.hasFeatureBit(EpicServicesAvailable2016.PUSH_NOTIFICATIONS)
                && (isPushNotificationsSupportedByBrand());
    }

    /**
     * Whether or not the preferences edit feature should be enabled.
     * @return Whether or not the preferences edit feature should be enabled.
     */
    public static boolean isPreferencesEditEnabled()
    {
        // The two preference screens never show together. The newer communication preferences take
        // priority over the old edit screen.
        if (isCommunicationPreferencesEnabled()) {
            // If communication preferences is enabled, never show the old preferences edit screen
            return false;
        }

        // Editing needs both the edit and the get feature bits, because the edit screen depends on
        // loading the current preferences.
        boolean hasFeatureBit = WPUser.hasFeatureBit(EpicServicesAvailable2016.PREFERENCES_EDIT) &&
                WPUser.hasFeatureBit(EpicServicesAvailable2016.GET_PREFERENCES);
        boolean hasSecurityPoint = WPUser.checkUserSecurityPoint("PATIENTPREFERENCES", WPUser.getCurrentUser());
        return hasFeatureBit && hasSecurityPoint;
    }

    /**
     * Whether or not the user can manage their devices.
     * @return Whether or not the user can manage their devices.
     */
    public static boolean canManageDevices() {

        // Make sure there is a user currently logged in
        WPUser currentUser = WPUser.getCurrentUser();

        // Devices can only be managed if arrival is enabled
		if(!LocationUtil.isArrivalEnabledForAnyUser())
        {
            // The arrival check comes first, so a missing user matters only when arrival is
            // enabled.
            return false;
        }
        else
        {
            // A null user means no management. Restricted accounts, demo mode and the audit server
            // are each blocked as well.
            return currentUser != null && !currentUser.isRestrictedToProxySubjectAccess() && !MyChartManager.isDemoModeEnabled()
                    && !MyChartManager.isAppReviewModeEnabled(); // unless running audit server
        }
    }

    /**
     * Non-branded apps always allow push. A branded app decides through its
     * Branding_Supports_Push_Notifications resource.
     */
    public static boolean isPushNotificationsSupportedByBrand()
    {
        if(!MyChartManager.isBrandedApp())
        {
            return true;
        }

        // This reads resources through the shared application context, which must already be set.
        return MyChartManager.applicationContext.getResources().getBoolean(R.bool.Branding_Supports_Push_Notifications);
    }


    /**
     * Callback for when a device registration completes.
     */
    public interface RegistrationCallback
    {
        void onRegistrationFailed();
    }

    /**
     * A callback for when a save preferences request completes.
     */
    public interface SavePreferencesReviewCallback
    {
        void onError(MyChartError error);
        void onReviewSaved(boolean hasMismatchedEmail, boolean hasMismatchedPhone, boolean contactVerificationDisabled);
        void onReviewFailed(boolean isPhoneValid);
    }

    /**
     * A callback for when a fetch preferences request completes.
     */
    public interface PreferencesCallback
    {
        void onError(MyChartError error);
        void onPreferencesLoaded(GetPatientPreferencesResponse result);
    }

    /**
     * A callback for when a save device request completes.
     */
    public interface SaveDeviceCallback
    {
        void onError(MyChartError error);
        void onSaveSucceeded();
        void onSaveFailed();
    }

    /**
     * A callback for when a list devices request completes.
     */
    public interface DeviceListCallback
    {
        void onError(MyChartError error);
        void onDevicesLoaded(ParsedResultList<Device> parsedResultList);
    }

    /**
     * A callback for when an add device request completes.
     */
    public interface AddDeviceCallback
    {
        void onError(MyChartError error);
        void onAddDeviceResponse(String xml);
    }

    /**
     * A callback for when an unregister request completes.
     */
    public interface RemoveDeviceCallback
    {
        void onError(MyChartError error);
        void onRemoveSucceeded();
        void onRemoveFailed();
    }
}
