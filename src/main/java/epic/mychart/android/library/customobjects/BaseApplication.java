package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import android.view.WindowManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.WPAPIIdleTimer;
import epic.mychart.android.library.api.WPApplication;
import epic.mychart.android.library.open.IWPButtonManager;
import epic.mychart.android.library.open.WPButtonManager;
import epic.mychart.android.library.preferences.WPPreferencesFragmentActivity;
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity.VidyoMessageType;
import epic.mychart.android.library.timer.IdleTimerManager;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import epic.mychart.android.library.utilities.EnvironmentUtil;
import epic.mychart.android.library.utilities.LocaleHelper;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *  Base application class of the library. The implementing application extends it
 *  (through WPApplication).
 *
 */
public class BaseApplication extends Application {
    /**
     * Static state is shared by every instance and persists for the life of the process.
     */
    private static final List<String> HOME_URLS = new ArrayList<>();
    private static String sAppId = "";
    static boolean sSelfSubmittedApp;
    private static String sServerUrl = "";
    private static String sRedirectToHomeUrl = "";
    /**
     * NaN marks "not computed yet". A result that is still NaN is therefore recomputed on every
     * call.
     */
    private static Double sAppVersionNumeric = Double.NaN;
    /**
     * Per-instance guard so a repeated onCreate() on this instance cannot register the lifecycle
     * callbacks twice.
     */
    private boolean _timerCallbackRegistered = false;

    public static final String EPIC_MYCHART_APPID = "EpicMyChart-Android";

    /** Package name of the vanilla app. */
    private static final String EPIC_MYCHART_PACKAGE = "epic.mychart.android";

    /** A flag for whether or not video is supported */
    private static boolean sVideoSupported = false;

    /** Static handler to send message in case of Vidyo app notifications for call status **/
    private static Handler sHandler;

    static {
        // Video is only supported if the Vidyo libraries can be loaded.
        try {
            //Loading the library files at start of the application
            System.loadLibrary("VidyoClientApp");
            // Video counts as supported only if both libraries load. A failure on either one
            // leaves sVideoSupported false.
            System.loadLibrary("ndkVidyoClient");
            sVideoSupported = true;

        } catch (UnsatisfiedLinkError e) {
            // Ignore any error if not loaded
        } catch (Exception e) {
            // Ignore any error if not loaded
        }
    }

    /**
     * Returns if an activity is allowed to take a screenshot.
     * The scope (whole app, one activity, etc) is determined by the implementing app.
     * This function will return FALSE by default.
     *
     * Implementing client applications should check the requirements of the app and override this method as needed.
     */
    protected boolean canTakeScreenshot() { return false; }

    /**
     * Get the class that will be used to initialize the interface used to manipulate WPAPI buttons
     * @return the interface being used to manipulate WPAPI buttons
     */
    public Class<? extends IWPButtonManager> getButtonManagerClass() {
        return epic.mychart.android.library.open.WPButtonManager.class;
    }

    public BaseApplication() {
        super();
    }

    public BaseApplication(Handler delegate)
    {
        // Zero means no native client has been constructed.
        _address = 0;
        // The handler is static, so the most recently constructed instance sets it for all
        // instances.
        sHandler = delegate;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Disable HTTP keep-alive
        System.setProperty("http.keepAlive", "false");

        // Apps that extend WPApplication are self-submitted.
        sSelfSubmittedApp = this instanceof WPApplication;

        // A non-empty branding URL becomes the server URL, and setting it clears any redirect and
        // organization home URLs.
        String brandingUrl = getString(R.string.Branding_URL);
        if(!StringUtil.isNullOrEmpty(brandingUrl))
        {
            // Use the configured branding URL as the server URL
            setServerUrl(brandingUrl);
        }
        // Sets sAppId from the package name. isVanillaApp() and isEpicSubmittedApp() read it.
        setApplicationVariables(this);


        // Set basic initializers.
        PreferenceStore.initialize(this);

        // Idle timer activity
        IdleTimerManager.initialize(this);

        LocaleHelper.initialize(getResources());

        // We will use timerCallbackRegistered as a dirty bit to prevent callbacks from
        // being registered multiple times.
        if(_timerCallbackRegistered == false) {
            // Callbacks apply to every activity of the app for as long as the process runs.
            this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

                @Override
                public void onActivityPaused(Activity activity) {
                    // Always cancel the running idle timeout check when an activity is paused
                    IdleTimerManager.cancel();
                }

                @Override
                public void onActivityStarted(Activity activity) { }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // FLAG_SECURE is set on every new activity unless canTakeScreenshot() is
                    // overridden to return true. It blocks screenshots and blanks the recent-apps
                    // preview.
                    if(!canTakeScreenshot()) {
                        // Disable screenshot capability
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) { }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

                // Each resume starts a new idle check and each pause cancels it, so only the
                // foreground activity is timed.
                @Override
                public void onActivityResumed(final Activity activity) {
                    // Check for idle timeout whenever an activity is resumed
                    IdleTimerManager.start(new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
                        @Override
                        public void onIdleTimeout() {
                            // Idle timer timed out
                            ActivityUtil.prepareForTimeout(activity);
                            // Launch the idle timeout activity
                            Class idleTimeoutActivityClass = BaseApplication.getApplication(activity).getIdleTimeoutActivityClass();
                            // With no timeout activity class, the activity is prepared for timeout
                            // but no navigation happens.
                            if (idleTimeoutActivityClass != null) {
                                Intent mainIntent = new Intent(activity,idleTimeoutActivityClass);
                                // CLEAR_TOP finishes the activities above an existing instance of
                                // the target in the task.
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(mainIntent);
                            }
                        }
                    });
                }

                @Override
                public void onActivityDestroyed(Activity activity) { }
            });
            _timerCallbackRegistered = true;
        }
    }

    /**
     * Call to initialize the app-specific application variables
     */
    public static void setApplicationVariables(Context context) {
        String packageName = context.getPackageName();
        // The vanilla package gets the fixed id. Any other gets the package name plus "-Android",
        // e.g. "com.example.app" gives "com.example.app-Android".
        if(packageName.equals(EPIC_MYCHART_PACKAGE)){
            sAppId = EPIC_MYCHART_APPID;
        } else {
            sAppId = packageName + "-Android";
        }
    }
    public static String getAppId() {
        // When the environment asks for it, the default id is returned whatever sAppId holds.
        if(EnvironmentUtil.shouldUseDefaultAppId()) {
            return "EpicMyChart-Android";
        } else {
            return sAppId;
        }
    }

    /**
     * Gets the name of the application this applicationContext is linked to
     * @param applicationContext Some Context object
     * @return The name of the app, as displayed in the Settings page with all the labels.
     */
    public static String getApplicationName(Context applicationContext) {
        // This relies on the manifest label being a string resource. labelRes is 0 when the label
        // is a literal.
        int stringId = applicationContext.getApplicationInfo().labelRes;
        return applicationContext.getString(stringId);
    }

    /**
     * Gets the launch intent for the app identified by this applicationContext
     * @param applicationContext Some Context object
     * @return The intent to launch the app this applicationContext is linked to
     */
    public static Intent getLaunchIntent(Context applicationContext) {
        // PackageManager returns null when the package has no launcher activity.
        return applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName());
    }

    /**
     * This functions takes a string of the App version and returns the decimal-formatted value
     * Returns NaN if this cannot be done
     *
     * The App version must be in decimal format first, then subsequent numbers as the decimals of the value.
     *     Ex. "4.3.6" will give 4.30000000006
     * The first number will coincide with the whole value, but subsequent numbers could be misrepresented.
     */
    public static double getAppVersionAsDouble(){
        if(Double.isNaN(sAppVersionNumeric)){
            String currentAppVersion = UserAgentProvider.getInstance().getAppVersion();
            // "0" is treated as no version. NaN is returned without caching, so the next call
            // checks again.
            if(currentAppVersion.equals("0")) return Double.NaN; // There is no version name
            String[] parts = currentAppVersion.split("\\.");
            // split drops trailing empty strings, so only a string made of dots such as "..." gets
            // here. An empty string yields one empty piece and fails in parseDouble instead.
            if(parts.length == 0) return Double.NaN; // There are no version names

            // Only the first three parts are used.
            String versionNumericStr = parts[0];

            // Add the next part, then the third part padded with 0s in front.
            if(parts.length > 1) versionNumericStr += "." + parts[1];
            if(parts.length > 2) versionNumericStr += padWithZeros(parts[2], 10); // Pad to 10 digits

            try {
                // A non-numeric piece such as "4.3-beta" throws here and leaves NaN, so the parse
                // is retried on later calls.
                sAppVersionNumeric = Double.parseDouble(versionNumericStr);
            } catch(NumberFormatException e) {
                sAppVersionNumeric = Double.NaN;
            }
        }
        return sAppVersionNumeric;
    }

    /**
     * Helper to add zeros to the front of a string until it matches the required size
     */
    private static String padWithZeros(String str, int reqSize){
        // padWithZeros("6", 10) returns "0000000006". A string already at or over reqSize is
        // returned unchanged.
        int leftPos = str.length();
        String output = "";

        // Less than required size, so add zeros
        if(leftPos < reqSize) {
            for (int i = reqSize - leftPos; i > 0; i--) {
                output += "0";
            }
        }
        output += str;
        return output;
    }

    /*************************************************************************
     * Dynamic methods/members.
     *************************************************************************/

    private long _address;

    // Getters and setters

    public void setHandler(Handler pHandler)
    {
        sHandler = pHandler;
    }

    // Native method implementation

    /**
     * Initialize the application
     */
    public boolean initialize(String UniqueVideoId, Activity activityForCallBack)
    {
        // The native handle is stored in _address. A value of 0 means construction failed.
        _address = construct(UniqueVideoId, activityForCallBack);
        if(_address != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Disposes the native client and clears the handler if it is the given one
     */
    public void uninitialize(Handler pHandler)
    {
        // The native client is always disposed. The handler is cleared only when it is the same
        // instance that was passed in, so a handler set later by someone else is kept.
        dispose();

        // Null the handler as well
        if(sHandler == pHandler)
            sHandler = null;
    }

    /**
     * A function to send message to the defined handler
     * @param pWhatCode message to be sent to handler
     * @param pObj additional object to send alond with message
     */
    private void sendMessage(VidyoVisitActivity.VidyoMessageType pWhatCode, Object pObj)
    {
        // Messages are dropped silently while no handler is set.
        if(sHandler == null) return;
        Message msg = Message.obtain();
        msg.setTarget(sHandler);
        msg.what = pWhatCode.getValue();
        msg.obj = pObj;
        // Delivered on the thread of the handler's Looper, not the caller's thread.
        msg.sendToTarget();
    }

    /**
     * A function to send message to the defined handler
     * @param pWhatCode message to be sent to handler
     */
    private void sendMessage(VidyoVisitActivity.VidyoMessageType pWhatCode)
    {
        sendMessage(pWhatCode, null);
    }

    /**
     * Verifies if the app is on the given version or later.
     * A decimal version is compared against {@link #getAppVersionAsDouble()}, any other version
     * piece by piece.
     * @param expectedVersion A version string
     * @return True if the current app version number is equal to or larger than the specified version
     */
    public static boolean isValidVersion(String expectedVersion){
        // Input that parses as a number, such as "4.3", is compared as a decimal. Anything else,
        // such as "4.3.6", is compared piece by piece. A negative number also takes the piece
        // path.
        int versionCheck = -1;
        double doubleVersion = -1;
        try{
            doubleVersion = Double.parseDouble(expectedVersion);
        } catch(NumberFormatException e){
            doubleVersion = -1;
        }
        if(doubleVersion < 0){
            // Submission version
            versionCheck = compareByPieces(UserAgentProvider.getInstance().getAppVersion(), expectedVersion);
        }
        else {
            // Decimal version
            double currentVersion = getAppVersionAsDouble();
            // NaN compares false, so an unreadable current version never satisfies a decimal
            // check.
            versionCheck = (currentVersion >= doubleVersion) ? 1 : -1;
        }
        return versionCheck >= 0;
    }

    /**
     * Compares two version number strings.
     * Each piece is compared as an int.
     * This is ONLY for version numbers. Using spaces (even trailing spaces) is not recommended.
     *
     * Example 1: compareByPieces("3.1.5.8", "3.2.2") will return -1
     *   -comparing 1 to 2 returns -1 at the second piece.
     *
     * Example 2: compareByPieces("3.10.3", "3.2.2") will return 1.
     *   -As a string, 10 is less than 2, but we make this into a number before any comparison.
     *
     * Example 3: compareByPieces("3.10.3", "3.10") will return 1.
     *   -When all shared pieces are equal, the longer version is the greater one.
     *
     * @param lhs A version-number string
     * @param rhs A version-number string
     * @return int 0 for =, 1 for >, -1 for <.
     */
     public static int compareByPieces(String lhs, String rhs){
         // Null is compared as an empty version.
         if(lhs == null) lhs = "";
         if(rhs == null) rhs = "";

         String[] lhsArr = lhs.split("\\.");
         String[] rhsArr = rhs.split("\\.");

         // For example, "3.10.3" against "3.2": the second piece gives 10 > 2, so 1 is returned
         // before length matters.
         for(int i = 0; i < lhsArr.length; ++i){
             // lhs is longer
             if(rhsArr.length < i + 1) return 1;

             // Normalize both pieces before parsing.
             lhsArr[i] = StringUtil.normalizeNumber(lhsArr[i]);
             rhsArr[i] = StringUtil.normalizeNumber(rhsArr[i]);

             // Compare the items
             int lhsInt = Integer.parseInt(lhsArr[i]);
             // A piece that is still non-numeric after normalizing throws NumberFormatException to
             // the caller.
             int rhsInt = Integer.parseInt(rhsArr[i]);

             if(lhsInt < rhsInt){
                 return -1;
             }
             else if(lhsInt > rhsInt){
                 return 1;
             }
         }

         // Everything is identical at this point. The longer one must be greater.
         // They could be the same.
         if(lhsArr.length < rhsArr.length) return -1;

         // All shared pieces are equal and rhs is not longer, e.g. "3.10" against "3.10".
         return 0;
    }

    /**
     * Returns an error string resource if video is not supported and 0 if it is supported
     * @return returns a string resource id if not supported and 0 (zero) if supported
     */
    public static int getVideoErrorMessage() {
        // Returns 0 when video is supported, so callers must test for 0 rather than treat any id
        // as an error.
        return !sVideoSupported ? R.string.futureappointment_novideolibrarymsg : 0;
    }

    public static boolean isVideoSupported() {
        return sVideoSupported;
    }

    /**
     * Returns a BaseApplication from a given Activity. The BaseApplication is obtained via the activity's getApplication()
     * method.
     *
     * @param activity The activity you are trying to get the Application for.
     * @return The Application as a BaseApplication
     * @throws java.lang.ClassCastException if the {@link android.app.Activity#getApplication()} returns a different type of Application than BaseApplication.
     */
    public static BaseApplication getApplication(@NonNull Activity activity) {
        Application app = activity.getApplication();
        if(app instanceof BaseApplication) {
            return (BaseApplication) app;
        }
        // Thrown on purpose with a message that names the required base class.
        throw new ClassCastException("Your application class must extend epic.mychart.android.library.api.WPApplication.");
    }

    /**
     * Get the WEBSERVICES URL: the redirect to home URL if set, else the server URL
     */
    public static String getUrlForWebServices() {
        String url = sServerUrl;

        // A redirect URL wins over the server URL unless it is blank or whitespace.
        if (!StringUtil.isNullOrWhitespace(sRedirectToHomeUrl)) {
            url = sRedirectToHomeUrl;
        }
        return url;
    }

    /**
     * Get the WEBSERVICES URL for the organization at the provided index.
     * If that organization does not have a specific URL provided, will check to see if there is a
     * redirectToHomeUrl, and if not will fall back to the server URL
     * @return The URL that should be used for this organization
     */
    public static String getUrlForWebServices(int orgIndex) {
        // Fallback order is the organization URL, then the redirect URL, then the server URL. A
        // blank organization entry falls through.
        String url;

        // If an organization specific URL is present, use that
        if (HOME_URLS.size() > orgIndex) {
            url = HOME_URLS.get(orgIndex);
            if (!StringUtil.isNullOrWhitespace(url)) {
                return url;
            }
        }

        // If there is a redirect for all organizations, use that
        if (!StringUtil.isNullOrWhitespace (sRedirectToHomeUrl)) {
            url = sRedirectToHomeUrl;
        } else {
            // If no URL at all is found, use the server URL.
            url = sServerUrl;
        }
        return url;
    }

    /**
     * Get the URL of the Server that this app points to
     * @return The URL of the server that this app points to
     */
    public static String getServerUrl() {return sServerUrl; }

    /**
     * Sets the server URL and clears the redirect and home URLs
     *
     * @param serverUrl A URL
     */
    public static void setServerUrl(String serverUrl) {
        // Null is stored as "" so getters never return null.
        if (serverUrl == null) {
            sServerUrl = "";
        } else {
            sServerUrl = serverUrl;
        }
        // Setting the server URL wipes the redirect and home URLs. Set the server URL first, then
        // the redirect URL, then the home URLs, or the later setters erase the earlier values.
        clearRedirectAndHomeUrls();
    }

    /**
     * Sets the redirect to home URL and clears the home URLs
     *
     * @param redirectHomeUrl A URL
     */
    public static void setRedirectToHomeUrl(String redirectHomeUrl) {
        if (redirectHomeUrl == null) {
            sRedirectToHomeUrl = "";
        } else {
            sRedirectToHomeUrl = redirectHomeUrl;
        }
        // Setting the redirect URL also wipes the organization home URLs.
        clearHomeUrls();
    }

    /**
     * Replaces the organization home URLs
     *
     * @param homeUrls A list of URLs
     */
    public static void setHomeUrls(List<String> homeUrls) {
        // The given list is copied, so later changes to the caller's list are not seen here.
        HOME_URLS.clear();
        if (homeUrls != null) {
            HOME_URLS.addAll(homeUrls);
        }
    }

    /**
     * Clear the redirect home and org home url lists
     */
    private static void clearRedirectAndHomeUrls() {
        sRedirectToHomeUrl = "";
        clearHomeUrls();
    }

    /**
     * Clear the org home url list
     */
    private static void clearHomeUrls() {
        HOME_URLS.clear();
    }

    public void cameraSwitchCallback(String pCameraDeviceId)
    {
        sendMessage(VidyoVisitActivity.VidyoMessageType.SWITCH_CAMERA, pCameraDeviceId);
    }

    public void messageBox(String pMessageBox)
    {
        if(sHandler != null) {
            // The text travels in the message data Bundle under "text", not in msg.obj.
            Bundle msgBox = new Bundle();
            msgBox.putString("text", pMessageBox);
            Message msg = Message.obtain();
            msg.what = VidyoMessageType.MSG_BOX.getValue();
            msg.setData(msgBox);
            msg.setTarget(sHandler);
            msg.sendToTarget();
        }
    }

    public void callEndedCallback() {
        sendMessage(VidyoMessageType.CALL_ENDED);
    }

    public void callStartedCallback()
    {
        sendMessage(VidyoMessageType.CALL_STARTED);
    }

    public void loginSuccessfulCallback()
    {
        sendMessage(VidyoMessageType.LOGIN_SUCCESSFUL);
    }

    public void linkEndpointSuccessfulCallback()
    {
        sendMessage(VidyoMessageType.LINKENDPOINT_SUCCESSFUL);
    }

    public void logoutCallback()
    {
        sendMessage(VidyoMessageType.LOGOUT);
    }

    public void participantsJoinedCallback()
    {
        sendMessage(VidyoMessageType.SHOW_VIDEO);
    }

    public void singleParticipantCallback()
    {
        sendMessage(VidyoMessageType.SHOW_WAITINGROOM);
    }

    public void muteAudioCallback()
    {
        sendMessage(VidyoMessageType.MUTE_AUDIO);
    }

    public void unmuteAudioCallback()
    {
        sendMessage(VidyoMessageType.UNMUTE_AUDIO);
    }

    public void unmuteVideoCallback()
    {
        sendMessage(VidyoMessageType.UNMUTE_VIDEO);
    }

    public void muteVideoCallback()
    {
        sendMessage(VidyoMessageType.MUTE_VIDEO);
    }

    public void serverMutedAudioCallback(String isMuted)
    {
        sendMessage(VidyoMessageType.SERVER_MUTED_AUDIO, isMuted);
    }

    public void serverMutedVideoCallback(String isMuted)
    {
        sendMessage(VidyoMessageType.SERVER_MUTED_VIDEO, isMuted);
    }

    public void errorCallback()
    {
        sendMessage(VidyoMessageType.VIDYO_ERROR);
    }

    public void kickedOutCallback()
    {
        sendMessage(VidyoMessageType.VIDYO_KICKED_OUT);
    }

    public void lostInternetCallback()
    {
        sendMessage(VidyoVisitActivity.VidyoMessageType.VIDYO_LOST_CONNECTION);
    }

    /**
     * Returns the native handle stored in _address. A return of 0 means failure.
     */
    public native long construct(String apiKey, Activity activityForCallBack);

    public native void dispose();

    public native void render();

    public native void renderRelease();

    public native void login(String token, String refreshToken, String vidyoServerUrl);

    public native void signoff();

    public native void muteCamera(boolean isMuted);

    public native void muteMicrophone(boolean isMuted);

    public native void muteSpeakers(boolean isMuted);

    public native void setOrientation(int orientation);

    public native void resize(int left, int right);

    public native void touchEvent(int type, int x, int y, int id);

    public native void sendToggleCameraEvent();

    public native void toggleCamera();

    public native void enableAllVideoStreams();

    public native void disableAllVideoStreams();

    public native void setCameraDevice(int cameraIndex);

    public native void setPreviewModeOn(boolean isOn);

    /**
     * Accessor for the Redirect To Home URL
     * @return The redirect to home URL
     */
    public static String getRedirectToHomeUrl() {
        return sRedirectToHomeUrl;
    }

    /**
     * Retrieve the list of Organization Home URL's
     * @return The list of organizations home url's
     */
    public static List<String> getHomeUrls() {
        // Returns the live static list. Any change a caller makes alters URL resolution for every
        // organization.
        return HOME_URLS;
    }


    /**
     * Tells you if the app is a branded app.
     * It's branded if the app id is not equal to the value of the EPIC_MYCHART_APPID constant.
     * @return true if the app is not the vanilla app, returns false otherwise.
     */
    public static boolean isBrandedApp() {
        return !isVanillaApp();
    }

    /**
     * @return true if the app is the vanilla/default app, returns false otherwise
     * @see #isBrandedApp()
     */
    public static boolean isVanillaApp() {
        // Until setApplicationVariables runs, sAppId is "", so the app reports as branded.
        return EPIC_MYCHART_APPID.equals(sAppId);
    }

    /**
     * @return true if the application class extends WPApplication.
     *      returns false otherwise.
     */
    public static boolean isSelfSubmittedApp() {
        return sSelfSubmittedApp;
    }

    /**
     * @return true if the app is neither self-submitted nor the vanilla app.
     *      returns false otherwise.
     * @see #isSelfSubmittedApp()
     * @see #isVanillaApp()
     */
    public static boolean isEpicSubmittedApp() {
        // True when the application class does not extend WPApplication and the app id differs
        // from EPIC_MYCHART_APPID.
        return !isSelfSubmittedApp() && !isVanillaApp();
    }

    /**
     * Get the class that will be used to initialize the preferences activity.
     * @return The preferences activity the implementing application wants to use
     * Overrideable.
     */
    public Class<? extends WPPreferencesFragmentActivity> getPreferencesFragmentClass() {
        return WPPreferencesFragmentActivity.class;
    }

    /**
     * Get the class that will be used to launch the main activity
     * @return The activity the implementing application wants to use for its main activity
     * Overrideable.
     */
    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }

    /**
     * Get the class that will be used to initialize the Activity that allows users to log in again
     * when the session times out
     * @return The Logout activity the implementing application wants to use
     * Overrideable.
     */
    public Class<? extends Activity> getIdleTimeoutActivityClass() {
        return LoginActivity.class;
    }
}
