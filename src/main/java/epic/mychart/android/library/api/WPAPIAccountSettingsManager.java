package epic.mychart.android.library.api;

import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.device.DeviceManager;
import epic.mychart.android.library.accountsettings.GetPatientPreferencesResponse;

/**
 * Static entry points for reading and saving the patient's preferred email and phone number
 * through DeviceManager. The class cannot be instantiated.
 */
@SuppressWarnings("unused")
public final class WPAPIAccountSettingsManager {

    private WPAPIAccountSettingsManager(){}

    // region API/WebPath Interfaces

    // region Interface: IWPGetPatientPreferencesCallback

    /**
     * Interface to be used for getting a patients preferred email and phone number.
     */
    public interface IWPGetPatientPreferencesCallback {

        /**
         * Called when the patient preferences were successfully received.
         *
         * @param preferences  The available patient preferences.
         */
        void onReceive(IWPPatientPreferences preferences);

        /**
         * Called when getting the patient preferences failed.
         *
         * @param message  User-level error information
         */
        void onFailed(String message);
    }

    // endregion

    // region Interface: IWPPatientPreferences

    /**
     * Interface that the patients preferences can be obtained from.
     */
    public interface IWPPatientPreferences {
        /**
         * Gets the patients provided preferred email address.
         *
         * @return The patients email address.
         */
        public String getEmailAddress();

        /**
         * Gets the patients provided preferred phone number.
         *
         * @return The patients phone number.
         */
        public String getPhoneNumber();
    }

    // endregion

    // region Interface: IWPSetEmailPhoneNumberCallback

    /**
     * Interface to be used for setting a patients preferred email and phone number.
     */
    public interface IWPSetEmailPhoneNumberCallback {

        /**
         * Called when the patient preferences were successfully set.
         */
        void onSuccess();

        /**
         * Called when setting the patient preferences failed.
         *
         * @param message  User-level error information
         */
        void onFail(String message);
    }

    // endregion

    // endregion

    // region API/WebPath Functions

    /**
     * Gets the patient preferences (email and phone number).
     *
     * @param listener The listener to be used when the API/WebPath call completes, either successfully or
     *                 unsuccessfully.
     */
    @SuppressWarnings("unused")
    public static void getPatientPreferences(final IWPGetPatientPreferencesCallback listener) {
        // No login or access check is made here, unlike the intent factories in this package. The
        // caller's listener is wrapped in a DeviceManager listener.
        DeviceManager.getPatientPreferences(new DeviceManager.PatientPreferencesListener() {
            @Override
            public void onGetPatientPreferences(GetPatientPreferencesResponse response) {
                // The response is handed over as the preferences object itself, so
                // GetPatientPreferencesResponse must keep implementing IWPPatientPreferences.
                listener.onReceive(response);
            }

            @Override
            public void onServerError(ErrorInfo error) {
                // The server's ErrorInfo is dropped, so callers only ever receive this fixed
                // message.
                listener.onFailed("Failed to get email and phone number.");
            }
        });
    }
    
    /**
     * Sets the patients preferred email and phone number.
     *
     * @param emailAddress The patients preferred email address.
     * @param phoneNumber The patients preferred phone number.
     * @param listener The listener to be used when the API/WebPath call completes,
     *                 either successfully or unsuccessfully.
     */
    public static void setEmailAndPhoneNumber(
            String emailAddress,
            String phoneNumber,
            final IWPSetEmailPhoneNumberCallback listener) {

        // The listener is not null-checked. A null listener throws only when DeviceManager invokes
        // one of these callbacks, not when this method is called.
        DeviceManager.savePatientPreferences(emailAddress, phoneNumber, new DeviceManager.PreferencesSaveListener() {
            @Override
            public void onPreferencesSave() {
                listener.onSuccess();
            }

            @Override
            public void onFailPreferencesSave() {
                // A rejected save and a server error reach the caller the same way, with the same
                // message.
                listener.onFail("Failed to save email and phone number.");
            }

            @Override
            public void onServerError(ErrorInfo error) {
                // ErrorInfo is not passed on, so the caller cannot tell this case apart from
                // onFailPreferencesSave.
                listener.onFail("Failed to save email and phone number.");
            }
        });
    }

    // endregion
}
