package epic.mychart.android.library.accountsettings;

import android.content.Context;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AsyncCallback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.LoginAvailability;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * A class to perform background queries for changing a user's password.
 */
public class PasswordResetService {
    /**
     * Private constructor.
     */
    private PasswordResetService() {
        // do nothing.
    }

    /**
     * This builds the string for the "SetNewPassword" XML document.
     * @param password A string containing the password to set.
     * @return A string containing an XML document used to make a "SetNewPassword" request.
     */
    private static String buildSetNewPasswordRequest(String password) {
        // Uses the same namespace that setNewPassword sets on the task.
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);

        // Creates the XML body. This is the actual request sent to the server.
        writer.startUtf8Document();
            writer.startTag("SetNewPasswordRequest");
            writer.writeTextElement("NewPassword", password);
            writer.endTag("SetNewPasswordRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * This builds the string for the "ResetPassword" XML document.
     * @param oldPassword A string containing the existing password.
     * @param newPassword A string containing the updated password.
     * @return A string containing an XML document used to make a "ResetPassword" xml request.
     */
    private static String buildResetPasswordRequest(String oldPassword, String newPassword) {
        // Uses the same namespace that resetPassword sets on the task.
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);

        // Creates the XML body. This is the actual request sent to the server.
        writer.startUtf8Document();
            writer.startTag("ResetPasswordRequest");
            writer.writeTextElement("OldPassword", oldPassword);
            writer.writeTextElement("NewPassword", newPassword);
            writer.endTag("ResetPasswordRequest");
        writer.endDocument();
        return writer.toString();
    }

    //region Device Check

    /**
     * Callback interface for a device check.
     * If the device was determined to be added or was added successfully, it will call "onSuccess". If not, "onFailure"
     */
    interface DeviceCheckCallback {
        void onFailure();
        void onSuccess();
    }

    /**
     * Verifies the currently stored device
     * If not stored, attempts to store it and waits for the response
     * @param context Calling context
     * @param organizationId Organization of the current device
     * @param userId The user id to add the device under
     * @param deviceCheckCallback The callback function to use if the device is or is not added successfully
     */
    static void ensureDeviceAdded(final Context context, final String organizationId, String userId, final DeviceCheckCallback deviceCheckCallback){
        // Reads the static current server once, so later checks use the same instance. Null means
        // no server has been selected yet.
        final WebServer webServer = WebServer.currentServer;

        // Won't be able to add device if not set up yet.
        if(webServer == null)
        {
            deviceCheckCallback.onFailure();
            return;
        }

        webServer.prepare();

        // Skips the device check unless the organization matches and a passcode or fingerprint is set up.
        if (!organizationId.equalsIgnoreCase(ThisDevice.getOrganizationId()) || (!ThisDevice.hasPasscodeForCurrent() && !ThisDevice.isFingerprintEnabledForCurrent())){
            deviceCheckCallback.onSuccess();
            return;
        }

        //region Request
        AccountSettingsRequests.addDevice(organizationId, userId, ThisDevice.getDevice(), new AccountSettingsRequests.AddDeviceCallback() {
            @Override
            public void onAddDeviceResponse(String response) {
                // A null or empty response takes the failure path below.
                if (!TextUtil.isNullOrEmpty(response)) {

                    AddDeviceResponse addDeviceResponse = XmlUtils.parseFirstObject(response, "AddDeviceResponse", AddDeviceResponse.class);

                    //If the response is succcess, save the token and return success
                    if (addDeviceResponse.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                        
                        // The token is stored before onSuccess, so the callback already sees the
                        // new token.
                        ThisDevice.setToken(addDeviceResponse.getToken());
                        deviceCheckCallback.onSuccess();
                    }
                    else
                    {
                        // Otherwise clears the stored credentials and reports failure.
                        LoginAvailability.clearAndInitialize(context);
                        deviceCheckCallback.onFailure();
                    }
                } else {
                    LoginAvailability.clearAndInitialize(context);
                    deviceCheckCallback.onFailure();
                }
            }

            @Override
            public void onError(MyChartError error) {
                // A request error takes the same path as a non-success status: login availability
                // is cleared and reset, then failure is reported.
                LoginAvailability.clearAndInitialize(context);
                deviceCheckCallback.onFailure();
            }
        });
        //endregion
    }
    //endregion

    //region Set Password

    /**
     * Callback interface for setting a password.
     */
    public interface SetPasswordCallback {
        /**
         * Called with the parsed response even when its status is an error. Only transport or
         * request errors go to onSetPasswordError.
         */
        void onSetPasswordResponse(PasswordResetResponse response);
        void onSetPasswordError(MyChartError error);
    }

    /**
     * Sends the "SetNewPassword" request using the MyChart API.
     * @param newPassword A string containing the password to set.
     * @param callback The listener for the callbacks.
     */
    static void setNewPassword(String newPassword, final SetPasswordCallback callback) {

        // This callback does the actual work of processing the response received
        AsyncCallback asyncCallback = new AsyncCallback() {
            @Override
            public void onError(MyChartError e) {
                // A null callback is allowed. The request is still sent, and its result is
                // dropped.
                if (callback != null) {
                    callback.onSetPasswordError(e);
                }
            }

            public void onResponse(String responseString) {
                if (callback != null) {
                    // Parsing happens only when a callback exists to receive the result.
                    PasswordResetResponse response = XmlUtils.parseFirstObject(
                            responseString, "SetPasswordResponse", PasswordResetResponse.class);
                    callback.onSetPasswordResponse(response);
                }
            }

            @Override
            public void onSuccess(Object result) {
                // The task's result is cast to String. Any other type throws ClassCastException
                // here.
                onResponse((String) result);
            }
        };

        // This task is responsible for receiving the raw response.
        CustomAsyncTask task = new CustomAsyncTask(asyncCallback);
        // Must match the namespace passed to XmlWriter in buildSetNewPasswordRequest.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        // Now that the tasks are setup, we start the request.
        try {
            if (false) {
                throw (IOException) null;
            }
            String relativeUrl = "auth/SetNewPassword";
            String xmlRequest = buildSetNewPasswordRequest(newPassword);
            task.post(relativeUrl, xmlRequest);
        } catch (IOException e) {
            if (callback != null) {
                // Report the error in the callback
                callback.onSetPasswordError(new MyChartError(e));
            }
        }
    }

    //endregion

    //region Reset Password

    /**
     * Callback interface for resetting a password.
     */
    public interface ResetPasswordCallback {
        void onResetPasswordResponse(PasswordResetResponse response);

        void onError(MyChartError error);
    }

    /**
     * Sends the "ResetPassword" request using the MyChart API.
     * @param oldPassword A string containing the existing password.
     * @param newPassword A string containing the new password.
     * @param callback The listener for the callbacks.
     */
    static void resetPassword(String oldPassword, String newPassword, final ResetPasswordCallback callback) {

        // This callback does the actual work of processing the response received
        AsyncCallback asyncCallback = new AsyncCallback() {
            @Override
            public void onError(MyChartError e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

            public void onResponse(String responseString) {
                if (callback != null) {
                    // The reset request also expects a root element named "SetPasswordResponse",
                    // the same as setNewPassword.
                    PasswordResetResponse response = XmlUtils.parseFirstObject(
                            responseString, "SetPasswordResponse", PasswordResetResponse.class);
                    callback.onResetPasswordResponse(response);
                }
            }

            @Override
            public void onSuccess(Object result) {
                onResponse((String) result);
            }
        };

        // This task is responsible for receiving the raw response.
        CustomAsyncTask task = new CustomAsyncTask(asyncCallback);
        // Must match the namespace passed to XmlWriter in buildResetPasswordRequest.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        // Now that the tasks are setup, we start the request.
        try {
            if (false) {
                throw (IOException) null;
            }
            String relativeUrl = "auth/ResetPassword";
            String xmlRequest = buildResetPasswordRequest(oldPassword, newPassword);
            task.post(relativeUrl, xmlRequest);
        } catch (IOException e) {
            if (callback != null) {
                // Report the error in the callback
                callback.onError(new MyChartError(e));
            }
        }
    }

    //endregion

}
