package epic.mychart.android.library.open;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.WPAPIAccountSettings;
import epic.mychart.android.library.api.WPAPIAppointments;
import epic.mychart.android.library.api.WPAPIBilling;
import epic.mychart.android.library.api.WPAPIHealthReminders;
import epic.mychart.android.library.api.WPAPIHealthSummary;
import epic.mychart.android.library.api.WPAPIInsurance;
import epic.mychart.android.library.api.WPAPIMedications;
import epic.mychart.android.library.api.WPAPIMessages;
import epic.mychart.android.library.api.WPAPIPatientPreferences;
import epic.mychart.android.library.api.WPAPIQuestionnaires;
import epic.mychart.android.library.api.WPAPISpringboard;
import epic.mychart.android.library.api.WPAPITestResults;
import epic.mychart.android.library.api.WPAPIWebViewManager;
import epic.mychart.android.library.clinical.ClinicalDataLoader;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.customobjects.AlertResponse;
import epic.mychart.android.library.device.DeviceManager;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.AppInfo;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.ServerInfo;
import com.brivitra.patientengagement.authentication.enums.TermsStatus;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.springboard.Alert;
import epic.mychart.android.library.springboard.CareTeamFragment;
import epic.mychart.android.library.springboard.GoalsFragment;
import epic.mychart.android.library.timer.DeviceTimer;
import epic.mychart.android.library.timer.IdleTimerManager;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.AppSettings;
import epic.mychart.android.library.utilities.EnvironmentUtil;
import epic.mychart.android.library.utilities.ErrorHandler;
import epic.mychart.android.library.utilities.LocaleHelper;
import epic.mychart.android.library.utilities.ServiceCall;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This static class can be used to access general MyChart hybrid features and information when using the API.
 * Use this class to log in and see what features you use need to launch with MyChart hybrid.
 */
public final class WPOpen {
    private WPOpen() {} //prevent instantiation

    /**
     * Currently does nothing.
     *
     * @param context Contextual information from the Application object.
     */
    public static void initialize(Context context) {
    }

    /**
     * Replaces the whole whitelist. It is cleared first, so passing null or an empty set leaves no
     * cookies whitelisted.
     */
    public static void addCookiesToWhiteList(Set<String> cookieNames) {
        WPAPIWebViewManager.clearAllCookiesFromWhiteList();
        if (cookieNames != null) {
            for (String cookieName : cookieNames) {
                WPAPIWebViewManager.addCookieToWhiteList(cookieName);
            }
        }
    }

    /**
     * Makes the patient at index current. The valid range is 0 to patient count minus 1. Outside
     * it nothing changes and false is returned, which is every index when no patients are loaded.
     * Example: with 3 patients, 0 to 2 succeed and 3 or -1 fail.
     */
    public static boolean setPatientIndex(int index) {
        boolean success = false;
        //Check the index is a valid patient
        if (index <= getPatients().size() - 1 && index >= 0) {
            AppSettings.setCurrentPatientIndex(index);
            success = true;
        }
        return success;
    }

    /**
     * Identify a patient to make current.
     * Returns -1 if patient could not be found.
     *
     * @param patient patient IWPPatientAccess
     * @return int index of patient. Index is in the range of 0 to number of patients minus 1
     */
    public static int setPatient(IWPPatientAccess patient) {
        // indexOf matches by equals and returns the first match. It returns -1 when the patient is
        // not in the list, and then the current patient is left as it was.
        int index = getPatients().indexOf(patient);
        if (index >= 0) {
            setPatientIndex(index);
        }
        return index;
    }

    /**
     * Does login using username and password.
     * Returns the WPLoginResultType to report outcome.
     *
     * @param context Context
     * @param username String
     * @param password String
     * @return WPLoginResultType
     *      Success - User logged in successfully. <br>
     *      ShowUpdatedTerms - User logged in but must accept updated terms to continue. <br>
     *      NewTerms - User logged in but must accept new terms to continue. <br>
     *      ShowProxyDisclaimer - User logged in but must see the proxy disclaimer. <br>
     *      Failure - Login failed. <br>
     */
    public static WPLoginResultType doLogin (Context context, String username, String password) {
        return performLogin(context, username, password, true);
    }

    /**
     * Does login using an authorization token.
     * Returns the WPLoginResultType to report outcome.
     *
     * @param context Context
     * @param username String
     * @param token String
     * @return WPLoginResultType
     *      Success - User logged in successfully. <br>
     *      ShowUpdatedTerms - User logged in but must accept updated terms to continue. <br>
     *      NewTerms - User logged in but must accept new terms to continue. <br>
     *      ShowProxyDisclaimer - User logged in but must see the proxy disclaimer. <br>
     *      Failure - Login failed. <br>
     */
    public static WPLoginResultType doLoginWithToken(Context context, String username, String token) {
        return performLogin(context, username, token, false);
    }

    /**
     * Performs the login request with username and password or authorization token.
     * Returns the WPLoginResultType to report outcome.
     *
     * @param context Context
     * @param username String
     * @param password String
     * @param authWithPassword True if using password, false if using token
     * @return WPLoginResultType
     *      Success - User logged in successfully. <br>
     *      ShowUpdatedTerms - User logged in but must accept updated terms to continue. <br>
     *      NewTerms - User logged in but must accept new terms to continue. <br>
     *      ShowProxyDisclaimer - User logged in but must see the proxy disclaimer. <br>
     *      Failure - Login failed. <br>
     */
    private static WPLoginResultType performLogin(final Context context, String username, String password, boolean authWithPassword) {
        // The login and the patient download are blocking service calls, so this throws
        // IllegalThreadStateException on the main thread. Any UI work below is posted back to the
        // main thread through the handler.
        forceNotMainThread();

        //Used for posting UI work to the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        WPLoginResultType resultType = null;
        ServiceCall serviceCall;
        AuthenticateResponse.ResultCode resultCode;

        // The organization ID is stored and also sent with the login request, so it must be
        // resolved before prepareLogin.
        String orgId = context.getString(R.string.Branding_OrganizationID);
        //If the organization value in Branding is empty, default to use self-submitted
        if (StringUtil.isNullOrEmpty(orgId)) {
            orgId = "self-submitted";
        }
        AppInfo.setOrganizationId(orgId);

        serviceCall = new ServiceCall("open.login");
        serviceCall.prepareLogin(username, password, authWithPassword, UserSession.getDeviceId(), orgId, false);
        // execute() blocks until the server answers, and its result is cast to a ResultCode.
        resultCode = (AuthenticateResponse.ResultCode) serviceCall.execute().getResult();

        //If we didn't log in successfully, and the library is expired, tell the world.
        if (resultCode == AuthenticateResponse.ResultCode.Success) {
            //Update the app settings with the appropriate values from the web server.
            WebServer ws = WebServer.getBrandedServer(context);
            assert ws != null : "doLogin should only be used for custom applications. Verify that the package name is not the MyChart package name.";

            // Server branding, server info and locale are stored before the patients are
            // downloaded. The first patient is selected only after the download, because
            // setPatientIndex checks against the downloaded list; with no patients it changes
            // nothing.
            AppSettings.setSetting("keep_defaultcolor", ws.getDefaultColor());
            AppSettings.setSetting("keep_mychartbrandname", ws.getBrandName());
            AppSettings.setServerInfo(new ServerInfo(context, ws));
            LocaleHelper.updateResources(ws, context.getResources());

            //Download patient accesses
            resultCode = downloadPatients();
            //Select the first patient
            setPatientIndex(0);
        } else if (resultCode == AuthenticateResponse.ResultCode.LibraryExpire) {
            // The dialog must be shown on the main thread, and post() runs it later. The caller
            // still gets Failure, with failureCode set to "LibraryExpire".
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showDialog(context, "Test Library", EnvironmentUtil.getLibraryExpiredMessage());
                }
            });
        }

        // resultCode now holds the patient download's result, so a failed download makes the login
        // fail even though authentication succeeded.
        if (resultCode == AuthenticateResponse.ResultCode.Success) {
            //Show a toast on the main thread if it's a test build
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The toast, both timers and the device status update all run inside the
                    // posted runnable. They happen on the main thread, and they may run after the
                    // caller already has the result.
                    if (EnvironmentUtil.isTestBuild()) {
                        Toast.makeText(context, EnvironmentUtil.getTestBuildMessage(), Toast.LENGTH_LONG).show();
                    }
                    //Start the idle timer and the device timeout timer
                    IdleTimerManager.start();
                    DeviceTimer.start();
                    DeviceManager.updateDeviceStatus(context, false, null);
                }
            });

            //If login succeeded, see if we need to supply new terms & conditions
            TermsStatus termsStatus = AppSettings.getTermsStatus();
            // A null terms status is reported as Failure with failureCode
            // "TermsConditionsStatusUnknown" rather than Success.
            if (termsStatus == null) {
                resultType = makeUnknownLoginResultType();
            } else {
                switch(termsStatus) {
                    case DoNotShow:
                        resultType = WPLoginResultType.Success;
                        break;
                    case NewTerms:
                        resultType = WPLoginResultType.NewTerms;
                        break;
                    case ProxyDisclaimerOnly:
                        resultType = WPLoginResultType.ShowProxyDisclaimer;
                        break;
                    case UpdatedTerms:
                        resultType = WPLoginResultType.ShowUpdatedTerms;
                        break;
                    // Any other TermsStatus value is reported the same way as a null status.
                    default:
                        resultType = makeUnknownLoginResultType();
                        break;
                }
            }
        } else if (resultCode == AuthenticateResponse.ResultCode.Failed) {
            resultType = WPLoginResultType.Failure;
            resultType.failureCode = "";
        } else {
            //For any other failure code, populate the failureCode with the name of the result code
            resultType = WPLoginResultType.Failure;
            // Example: a LibraryExpire code gives Failure with failureCode "LibraryExpire".
            resultType.failureCode = resultCode.name();
        }

        return resultType;
    }

    /**
     * Builds the Failure result used when the terms status cannot be mapped. The failureCode tells
     * it apart from a rejected login.
     */
    @NonNull
    private static WPLoginResultType makeUnknownLoginResultType() {
        WPLoginResultType resultType;
        //Something went wrong trying to get the status of the new terms & conditions. Inform with failure code message.
        resultType = WPLoginResultType.Failure;
        resultType.failureCode = "TermsConditionsStatusUnknown";
        return resultType;
    }

    /**
     * Will download an updated map of alert types to their counts.
     *
     * @return Map<String,Integer> of alert types and their counts
     */
    public static Map<String,Integer> downloadAlerts(){
        // This is a blocking call and throws on the main thread. It fetches alerts for the current
        // patient index, so select the patient before calling it.
        forceNotMainThread();

        // Stays null when the response is not an AlertResponse or has no items. Callers must
        // handle null as well as an empty map.
        Map<String, Integer> alertsMap = null;
        ServiceCall call = new ServiceCall("open.alerts");
        call.prepareRequest("alerts", null, Alert.class, "Alert", ServiceRequest.ServiceType.MyChart_2010_Service, AppSettings.getCurrentPatientIndex());
        Object response = call.execute().getResult();

        if (response instanceof AlertResponse) {
            AlertResponse alertResponse = (AlertResponse) response;
            if (alertResponse.getItems() != null) {
                alertsMap = new HashMap<>(alertResponse.getItems().size());
                for(Alert alert : (ArrayList<Alert>) alertResponse.getItems()) {
                    // If two alerts share a type value, the later count overwrites the earlier
                    // one.
                    alertsMap.put(alert.getTypeValue(), alert.getCount());
                }
            }
        }

        return alertsMap;
    }

    /**
     * Logs the current user out of session.
     *
     * @param context Context of application
     */
    public static void doLogOut(Context context) {
        ActivityUtil.clearActivities(context);
        AppSettings.clearSession();
    }

    /**
     * No longer supported; always throws UnsupportedOperationException.
     *
     * @param onTimeoutListener listener to respond to the timeout
     */
    public static void setTimeOutListener(IWPTimeOutListener onTimeoutListener) {
        throw new UnsupportedOperationException("This method has been deprecated.");
    }

    /**
     * No longer supported; always throws UnsupportedOperationException.
     */
    public static void delayDeviceTimeOut() {
        throw new UnsupportedOperationException("This method has been deprecated.");
    }

    /**
     * No longer supported; always throws UnsupportedOperationException.
     */
    public static long millisToDeviceTimeOut() {
        throw new UnsupportedOperationException("This method has been deprecated.");
    }

    /**
     * No longer supported; always throws UnsupportedOperationException.
     */
    public static void refreshAuthorizationToken(IWPOnAuthorized authorized) {
        throw new UnsupportedOperationException("This method has been deprecated.");
    }

    /**
     * No longer supported; always throws UnsupportedOperationException.
     */
    public static long millisToTokenExpiration() {
        throw new UnsupportedOperationException("This method has been deprecated.");
    }

    /**
     * Creates an Intent to launch the springboard.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start the springboard
     */
    public static Intent makeSpringboardIntent(Context context) {
        return WPAPISpringboard.makeSpringboardIntent(context);
    }

    /**
     * Creates an Intent to launch the appointments list.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start the appointments list
     */
    public static Intent makeAppointmentsIntent(Context context) {
        return WPAPIAppointments.makeAppointmentsListIntent(context);
    }

    /**
     * Creates an Intent to launch the message list.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start the message list
     */
    public static Intent makeMessagesIntent(Context context) {
        return WPAPIMessages.makeMessageListIntent(context);
    }

    /**
     * Creates an Intent to launch the test results list.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start the test results list
     */
    public static Intent makeTestResultsIntent(Context context) {
        return WPAPITestResults.makeTestResultsListIntent(context);
    }

    /**
     * Creates an Intent to launch the billing account list.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start the billing account list
     */
    public static Intent makeBillingIntent(Context context) {
        return WPAPIBilling.makeBillingAccountListIntent(context);
    }

    /**
     * Creates an Intent to launch message composition.
     *
     * @param ctx Application context
     * @return Intent New intent that can be used to start message composition
     */
    public static Intent makeMedAdviceIntent(Context ctx) {
        return WPAPIMessages.makeComposeMessageIntent(ctx);
    }

    /**
     * Creates an Intent to launch message composition.
     *
     * @param ctx Application context
     * @param provider The optional preselected IWPProvider
     * @return Intent New intent that can be used to start message composition
     */
    public static Intent makeMedAdviceIntent(Context ctx, epic.mychart.android.library.api.IWPProvider provider) {
        return WPAPIMessages.makeComposeMessageIntent(ctx, provider);
    }

    /**
     * Creates an Intent to launch health reminders.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start health reminders
     */
    public static Intent makeHealthRemindersIntent(Context context) {
        return WPAPIHealthReminders.makeHealthRemindersIntent(context);
    }

    /**
     * Creates an Intent to launch the health summary.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start the health summary
     */
    public static Intent makeHealthSummaryIntent(Context context) {
        return WPAPIHealthSummary.makeHealthSummaryIntent(context);
    }

    /**
     * Creates an Intent to launch medications.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start medications
     */
    public static Intent makeMedicationsIntent(Context context) {
        return WPAPIMedications.makeMedicationsIntent(context);
    }

    /**
     * Creates an Intent to launch scheduling.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start scheduling
     */
    public static Intent makeSchedulingIntent(Context context) {
        return WPAPIAppointments.makeSchedulingIntent(context);
    }

    /**
     * Creates an Intent to launch account settings.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start account settings
     */
    public static Intent makeSettingsIntent(Context context) {
        return WPAPIAccountSettings.makeAccountSettingsIntent(context);
    }

    /**
     * Creates an Intent to launch questionnaires.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start questionnaires
     */
    public static Intent makeWebQuestionnairesIntent(Context context) {
        return WPAPIQuestionnaires.makeQuestionnairesIntent(context);
    }

    /**
     * Creates an Intent to launch scheduling; same as makeSchedulingIntent.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start scheduling
     */
    public static Intent makeWebSchedulingIntent(Context context) {
        return WPAPIAppointments.makeSchedulingIntent(context);
    }

    /**
     * Creates an Intent to launch insurance.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start insurance
     */
    public static Intent makeInsuranceIntent(Context context) {
        return WPAPIInsurance.makeInsuranceIntent(context);
    }

    /**
     * Creates an Intent to launch TermsConditionsActivity
     *
     * @param context Application context
     * @return Intent New intent that can be used to start TermsConditionsActivity
     */
    public static Intent makeTermsAndConditionsIntent(Context context, WPLoginResultType resultType) {
        return TermsConditionsActivity.makeIntent(context, resultType);
    }

    /**
     * Creates an Intent to launch a future appointment with a given appointmentId
     *
     * @param context Application context
     * @param appointmentId the appointment identifier as a string
     * @return Intent New intent that can be used to start the future appointment
     */
    public static Intent makeFutureAppointmentIntent(Context context, String appointmentId) {
        return WPAPIAppointments.makeFutureAppointmentIntent(context, appointmentId);
    }

    /**
     * Creates an Intent to launch message details with a given messageId.
     *
     * @param context Application context
     * @param messageId the messageId as a string
     * @return Intent New intent that can be used to start message details
     */
    public static Intent makeMessageBodyIntent(Context context, String messageId) {
        return WPAPIMessages.makeMessageDetailsIntent(context, messageId);
    }

    /**
     * Creates an Intent to launch personalization.
     *
     * @param context Application context
     * @return Intent New intent that can be used to start personalization
     */
    public static Intent makePersonalizeIntent(Context context) {
        return WPAPIPatientPreferences.makePersonalizeIntent(context);
    }

    /**
     * Returns an instance of a CareTeamFragment through provided callback interface
     *
     * @param listener Callback interface
     */
    public static void getCareTeamFragment(final IWPCareTeamFragmentCreatedListener listener) {
        // A fragment is created even for an empty care team. contentExists tells the listener
        // whether it has any entries.
        ClinicalDataLoader.loadCareTeam(new ClinicalDataLoader.CareTeamCallback() {
            @Override
            public void onGetCareTeam(List<WPProvider> careTeam) {
                CareTeamFragment fragment = CareTeamFragment.create(careTeam);
                boolean contentExists = !careTeam.isEmpty();
                listener.onCareTeamFragmentCreated(fragment, contentExists);
            }

            @Override
            public void onNotGetCareTeam() {
                listener.onCareTeamFragmentFailed();
            }
        });
    }

    public static void getGoalsFragment(final IWPGoalsFragmentCreatedListener listener) {
        // A fragment is created even for an empty goal list. contentExists tells the listener
        // whether it has any entries.
        ClinicalDataLoader.loadGoals("", new ClinicalDataLoader.GoalsCallback() {
            @Override
            public void onGetGoals(List<Goal> goals, boolean showManualEntryFeature) {
                GoalsFragment fragment = GoalsFragment.create(goals);
                boolean contentExists = !goals.isEmpty();
                listener.onGoalsFragmentCreated(fragment, contentExists);
            }

            @Override
            public void onNotGetGoals() {
                listener.onGoalsFragmentFailed();
            }
        });
    }

    /**
     * Determines whether the specified feature is turned on or not.
     *
     * @param feature MyChart feature name
     * @return Boolean indicating whether the feature is turned on
     */
    public static boolean isFeatureOn(String feature) {
        return AppSettings.isFeatureOn(feature);
    }

    /**
     * Returns the IWPUser representing the currently signed in user.
     *
     * @return IWPUser
     */
    @Nullable
    public static IWPUser getUser() {
        return AppSettings.getUser();
    }

    /**
     * Returns the list of IWPPatientAccesses for the currently signed in user, or an empty list if there are none.
     *
     * @return List of IWPPatientAccess objects
     */
    public static List<IWPPatientAccess> getPatients() {
        // When AppSettings returns null, the caller gets an empty immutable list. Otherwise it
        // gets a copy, so the caller's changes never reach the stored list.
        ArrayList patients = AppSettings.getPatients();
        return patients == null ? Collections.<IWPPatientAccess>emptyList() : new ArrayList<IWPPatientAccess>(patients);
    }

    /**
     * Returns the IWPPatientAccess representing the currently active patient in the app.
     *
     * @return the current patient, or null
     */
    @Nullable
    public static IWPPatientAccess getCurrentPatient() {
        return AppSettings.getCurrentPatient();
    }
    /**
     * Returns the integer index representing the currently set patient selected in the app.
     * The index is in the range of 0 to number of patients -1.
     *
     * @return Integer index of patient
     */
    public static int getCurrentPatientIndex() {
        return AppSettings.getCurrentPatientIndex();
    }

    /**
     * Sets an image (generally, one selected by the user), for the currently selected patient, which
     * will be used as a thumbnail in the UI.
     *
     * @param imageUri A URI to the Android device's user image you wish to use.
     * @return Boolean indicating success or failure of image set.
     */
    public static boolean setPatientImage(Uri imageUri) {
        // Returns false when no patient is current.
        return setPatientImage(getCurrentPatient(), imageUri);
    }

    /**
     * Sets an image (generally, one selected by the user), for the passed in patient, which
     * will be used as a thumbnail in the UI.
     *
     * @param patient Patient to set image for
     * @param imageUri A URI to the Android device's user image you wish to use.
     *
     * @return Boolean indicating success or failure of image set.
     */
    public static boolean setPatientImage(IWPPatientAccess patient, Uri imageUri){
        if (patient == null || imageUri == null) {
            return false;
        }
        return ErrorHandler.setPatientImage(imageUri, patient.getAccountId());
    }

    /**
     * Returns the thumbnail of the currently selected user.
     *
     * @return A drawable object, or null if the request couldn't be completed.
     */
    public static Drawable getPatientImage(Context context) {
        // Returns null when no patient is current.
        return getPatientImage(getCurrentPatient(), context);
    }

    /**
     * Returns the thumbnail of the specified IWPPatientAccess.
     *
     * @return A drawable object, or null if the request couldn't be completed.
     */
    public static Drawable getPatientImage(IWPPatientAccess patient, Context context) {
        if (patient == null) {
            return null;
        }
        return ErrorHandler.getPatientImage(context, patient);
    }

    /**
     * Sets a preferred color to be used in the UI when viewing information about the currently selected patient.
     *
     * @param color Integer in Android Color format, such as android.graphics.Color.YELLOW.
     *
     * @return Boolean indicating success or failure of color set.
     */
    public static boolean setPatientColor(int color) {
        // Returns false when no patient is current.
        return setPatientColor(getCurrentPatient(), color);
    }

    /**
     * Sets a preferred color to be used in the UI when viewing information about the given patient.
     *
     * @param color Integer in Android Color format, such as android.graphics.Color.YELLOW.
     * @param patient Patient to set color for
     *
     * @return Boolean indicating success or failure of color set.
     */
    public static boolean setPatientColor(IWPPatientAccess patient, int color) {
        // Short-circuits, so a null patient returns false without touching the stored colors.
        return patient != null && ErrorHandler.setPatientColor(color, patient.getAccountId());
    }

    /**
     * Returns the currently selected user's color of a specified type, as an Android color integer.
     *
     * @param colorType Purpose of the color.
     *
     * @return Integer in Android Color format, such as android.graphics.Color.YELLOW.
     */
    public static int getPatientColor(Context context, WPPatientColorEnum colorType) {
        // Returns 0 when no patient is current.
        return getPatientColor(getCurrentPatient(), context, colorType);
    }

    /**
     * Returns the given patient's color of a specified type, as an Android color integer.
     *
     * @param patient Patient to get color for
     * @param colorType Purpose of the color.
     *
     * @return Integer in Android Color format, such as android.graphics.Color.YELLOW, or 0 if there is no patient.
     */
    public static int getPatientColor(IWPPatientAccess patient, Context context, WPPatientColorEnum colorType) {
        // As an Android color int, 0 is Color.TRANSPARENT.
        if (patient == null) {
            return 0;
        }
        // NORMAL is the fallback for any value not matched below. A null colorType throws
        // NullPointerException at the switch.
        ErrorHandler.ColorMode colorMode = ErrorHandler.ColorMode.NORMAL;

        // The names do not line up one to one. BACKGROUND maps to DARK and HIGHLIGHT maps to
        // ColorMode.BACKGROUND, so keep this mapping when editing either enum.
        switch (colorType) {
            case NORMAL:
                colorMode = ErrorHandler.ColorMode.NORMAL;
                break;
            case BACKGROUND:
                colorMode = ErrorHandler.ColorMode.DARK;
                break;
            case HIGHLIGHT:
                colorMode = ErrorHandler.ColorMode.BACKGROUND;
                break;
        }

        return ErrorHandler.getPatientColor(context, patient.getAccountId(), colorMode);
    }

    /**
     * Throws an IllegalThreadStateException if running on the main thread.
     */
    private static void forceNotMainThread() {
        // A thread without a Looper has a null myLooper() and passes this check. Only the main
        // thread is rejected.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalThreadStateException("This method must be called off the main thread");
        }
    }

    /**
     * Downloads the list of patients.
     *
     * @return The result code as returned by the server.
     */
    private static AuthenticateResponse.ResultCode downloadPatients() {
        // Checked here as well, so every caller of this method is kept off the main thread, not
        // only performLogin.
        forceNotMainThread();

        ServiceCall call = new ServiceCall("open.patientAccesses");

        call.preparePatientAccesses();
        // performLogin compares this cast code with Success to decide whether login succeeded.
        return (AuthenticateResponse.ResultCode) call.execute().getResult();
    }
}
